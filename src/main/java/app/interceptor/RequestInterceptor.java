/*
 * Rewrites each outgoing request with one header per common parameter. It builds a new ClientInfo
 * each time, so the time and sign values are current.
 */
package app.interceptor;

import app.network.ClientInfo;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the signed common parameters (ClientInfo) to every cloud request as headers.
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> param : new ClientInfo().buildCommonParams().entrySet()) {
            // header() replaces any earlier header of the same name.
            builder.header(param.getKey(), param.getValue());
        }
        return chain.proceed(builder.build());
    }
}
