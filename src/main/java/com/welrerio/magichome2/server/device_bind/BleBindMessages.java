package com.welrerio.magichome2.server.device_bind;

/**
 * Messages of the BLE bind pigeon API (BleBindDeviceServer, BindResponses).
 */
public class BleBindMessages {

    public static class Response {
        private Long code;
        private String msg;
        private String data;

        public void setCode(long setterArg) {
            this.code = setterArg;
        }

        public void setMsg(String setterArg) {
            this.msg = setterArg;
        }

        public void setData(String setterArg) {
            this.data = setterArg;
        }
    }
}
