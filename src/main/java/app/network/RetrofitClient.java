/*
 * Holds one Retrofit for the whole process and the service it creates, both built on the first
 * getInstance call.
 */
package app.network;

import retrofit2.Retrofit;

/**
 * 全局 Retrofit 单例工具类
 */
public class RetrofitClient {

    private static volatile RetrofitClient instance;
    private Retrofit retrofit;
    private LedDetectApi.LedDetectService service;


    private RetrofitClient() {
        retrofit = RetrofitFactory.createRetrofit(new HeaderInterceptor());
        service = retrofit.create(LedDetectApi.LedDetectService.class);
    }

    public static RetrofitClient getInstance() {
        // The second check inside the lock keeps two threads that both saw null from each building
        // a client. volatile makes the finished instance visible to other threads.
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null) {
                    instance = new RetrofitClient();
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
