package app.network2;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

import qo.w_2;
import qo.z_2;

import retrofit2.r;

import sp.g_2;

/**
 * Retrofit 创建工厂
 */
public class RetrofitFactory {

    public static r createRetrofit(w_2 interceptor) {
        z_2.a_2 builder = new z_2.a_2();
        builder.e(10L, TimeUnit.SECONDS);
        builder.i0(90L, TimeUnit.SECONDS);
        builder.S(90L, TimeUnit.SECONDS);
        builder.a(interceptor);  // 添加业务拦截器
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // 不记录请求头，避免 token 等凭据写入日志
        logging.c(HttpLoggingInterceptor.Level.BASIC);
        builder.a(logging);
        z_2 client = builder.c();
        return new r
                .b_2()
                .g(client)
                .a(g_2.d())
                .b(tp.a_2.a())
                .c("http://server.example:8000/")
                .e();
    }
}
