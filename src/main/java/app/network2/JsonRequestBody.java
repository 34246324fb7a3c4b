package app.network2;

import qo.b0_2;
import qo.x_2;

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
    public static b0_2 jsonBody(String json) {
        return b0_2.create(x_2.g("application/json; charset=utf-8"), json);
    }
}
