/*
 * Builds a Retrofit instance on a new OkHttpClient with the given interceptor, RxJava2 call
 * adapters, Gson conversion and a fixed base URL.
 */
package app.network;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit 创建工厂
 */
public class RetrofitFactory {

    public static Retrofit createRetrofit(Interceptor interceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The connect timeout is 10 s and the read and write timeouts are 90 s each.
        // HeaderInterceptor can shorten the connect timeout for matching requests.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(90L, TimeUnit.SECONDS);
        builder.writeTimeout(90L, TimeUnit.SECONDS);
        // The interceptor is added before the logger, so the logged request already carries the
        // business headers.
        builder.addInterceptor(interceptor);  // 添加业务拦截器
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // 不记录请求头，避免 token 等凭据写入日志
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);
        OkHttpClient client = builder.build();
        // The converter uses a default Gson, so JsonHelper's date format does not apply to
        // Retrofit responses.
        return new Retrofit
                .Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl("http://server.example:8000/")
                .build();
    }
}
