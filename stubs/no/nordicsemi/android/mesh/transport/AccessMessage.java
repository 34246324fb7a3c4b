// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served): a received access PDU.
package no.nordicsemi.android.mesh.transport;

public class AccessMessage {
    private int src;
    private int dst;
    private int opCode;
    private byte[] accessPdu;
    private byte[] parameters;

    public int getSrc() { return src; }

    public void setSrc(int src) { this.src = src; }

    /**
     * Unlike the library's message, dst has a setter here but no getDst.
     */
    public void setDst(int dst) { this.dst = dst; }

    public int getOpCode() { return opCode; }

    public void setOpCode(int opCode) { this.opCode = opCode; }

    public byte[] getAccessPdu() { return accessPdu; }

    public void setAccessPdu(byte[] accessPdu) { this.accessPdu = accessPdu; }

    public byte[] getParameters() { return parameters; }

    public void setParameters(byte[] parameters) { this.parameters = parameters; }
}
