/*
 * Wraps a JSON string as an OkHttp request body with the application/json UTF-8 media type.
 */
package app.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 网络请求工具
 */
public class JsonRequestBody {
    /**
     * 封装 JSON 请求体
     *
     * @param json JSON字符串
     * @return RequestBody
     */
    public static RequestBody jsonBody(String json) {
        return RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
    }
}
