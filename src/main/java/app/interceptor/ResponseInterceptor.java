/*
 * Lets the request through, then reads the response's Date header to update the clock offset that
 * ClientInfo subtracts.
 */
package app.interceptor;

import app.network.ServerTime;

import java.io.IOException;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Keeps ServerTime in step with the server's clock, from each response's Date header, so that the
 * signed request time matches the server's.
 */
public class ResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Date serverDate = response.headers().getDate("Date");
        if (serverDate != null) {
            // The offset in seconds by which local time runs ahead of the server; local
            // 1700000100000 ms and server 1700000000000 ms give 100.
            ServerTime.baseTimestamp = (System.currentTimeMillis() - serverDate.getTime()) / 1000;
        }
        return response;
    }
}
