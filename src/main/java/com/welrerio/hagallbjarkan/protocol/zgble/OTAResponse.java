/*
 * Holds one decoded reply frame: result code, op code, declared payload length and payload bytes.
 * OTAProtocol.decoder fills it through the four-argument constructor. The result code can only be
 * set there, while the other fields also have setters.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.util.Arrays;

public class OTAResponse {
    private int length;
    private int opCode;
    private byte[] payload;
    private int resultCode;

    public OTAResponse(){
    }

    /**
     * The decoder passes a length equal to payload.length, but nothing here checks that the two
     * agree when the object is built by hand.
     */
    public OTAResponse(int resultCode, int opCode, int length, byte[] payload){
        this.resultCode = resultCode;
        this.opCode = opCode;
        this.length = length;
        this.payload = payload;
    }

    public int getLength(){
        return this.length;
    }

    public int getOpCode(){
        return this.opCode;
    }

    public byte[] getPayload(){
        return this.payload;
    }

    public int getResultCode(){
        return this.resultCode;
    }

    /**
     * Only a result code of exactly 0 counts as success; for example 1 or 255 both return false.
     */
    public boolean isOk(){
        return this.resultCode == 0;
    }

    public void setLength(int length){
        this.length = length;
    }

    public void setOpCode(int opCode){
        this.opCode = opCode;
    }

    public void setPayload(byte[] payload){
        this.payload = payload;
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("OTAResponse{resultCode=");
        stringBuilder.append(this.resultCode);
        stringBuilder.append(", opCode=");
        stringBuilder.append(this.opCode);
        stringBuilder.append(", length=");
        stringBuilder.append(this.length);
        stringBuilder.append(", payload=");
        // Arrays.toString prints "null" for a null payload, which is what the no-argument
        // constructor leaves in place.
        stringBuilder.append(Arrays.toString(this.payload));
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
