/*
 * Turns a response map into a status code, message and payload, where a code of zero means
 * success.
 */
package telink.model;

import java.util.Map;

/**
 * result holding a code, a message and data
 */

public class ApiResponse {

    private int code;

    private String msg;

    private Object data;

    public ApiResponse(Map<Object, Object> params){
        // The code is parsed from its string form and truncated, so 0, 0.0 and "0" all give 0. A
        // missing "code" entry throws NullPointerException.
        this.code = (int)Double.parseDouble(params.get("code").toString());
        this.msg = (String) params.get("msg");
        this.data = params.get("data");
    }


    public int getCode() {
        return code;
    }


    public Object getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess(){
        return code == 0;
    }
}
