package app.network2;

import retrofit2.Retrofit;

/**
 * 全局 Retrofit 单例工具类
 */
public class ApiClient {

    private static volatile ApiClient instance;
    private Retrofit retrofit;
    private LedDetectApi.LedDetectService service;


    private ApiClient() {
        retrofit = RetrofitFactory.createRetrofit(new HeaderInterceptor());
        service = retrofit.create(LedDetectApi.LedDetectService.class);
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public LedDetectApi.LedDetectService getService(Class<LedDetectApi.LedDetectService> c) {
        if (service == null) {
            service = retrofit.create(c);
        }
        return service;
    }
}
