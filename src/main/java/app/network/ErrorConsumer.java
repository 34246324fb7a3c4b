/*
 * Turns any Throwable from an Rx stream into a RequestErrorException with a numeric code and a
 * user-facing message, then hands it to the subclass's onError. HTTP failures keep their status
 * code. Network failures get negative codes: -1 for an unknown host or a refused connection, -2
 * for a timeout, and -99 for anything else. A 401 also clears the stored auth token, so later
 * requests carry an empty token header.
 */
package app.network;

import android.util.Log;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.util.SettingsStore;

import retrofit2.adapter.rxjava2.HttpException;

/**
 * 统一错误处理
 */
public abstract class ErrorConsumer implements Consumer<Throwable> {

    /**
     * The checks run in order and the first matching type wins. An exception that is already a
     * RequestErrorException passes through unchanged, so codes set by the API unwrap helpers reach
     * onError as they are.
     */
    @Override
    public void accept(Throwable throwable) {
        Log.e("RequestError", "exception = " + throwable.toString());
        RequestErrorException exception;

        if (throwable instanceof RequestErrorException) {
            exception = (RequestErrorException) throwable;

        } else if (throwable instanceof HttpException) {
            // Both HttpException classes are mapped with the same table. The rxjava2 adapter class
            // is tested first and the retrofit2 class second. For example, a 503 becomes code 503
            // with the ERROR_CODE_503 text, while a 500 falls to the last branch and keeps the
            // exception's own message.
            int code = ((HttpException) throwable).code();

            if (code == 401) {
                // The token is set to the empty string rather than null, so HeaderInterceptor
                // still sends a token header, only an empty one.
                SettingsStore.getInstance().setAuthToken("");
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_UNAUTHORIZED));

            } else if (code == 400) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_REQUEST));

            } else if (code == 404) {
                // A 404 reuses the same message resource as a 400; only the code tells them apart.
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_REQUEST));

            } else if (code == 502) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_502));

            } else if (code == 503) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_503));

            } else {
                exception = new RequestErrorException(code, throwable.getMessage());
            }

        } else if (throwable instanceof retrofit2.HttpException) {
            // This branch has the same code-to-message table as the branch above, so a change to
            // one table has to be made in both.
            int code = ((retrofit2.HttpException) throwable).code();

            if (code == 401) {
                SettingsStore.getInstance().setAuthToken("");
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_UNAUTHORIZED));

            } else if (code == 400) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_REQUEST));

            } else if (code == 404) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_BAD_REQUEST));

            } else if (code == 502) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_502));

            } else if (code == 503) {
                exception = new RequestErrorException(code,
                        App.getInstance().getString(R.string.ERROR_CODE_503));

            } else {
                exception = new RequestErrorException(code, throwable.getMessage());
            }

        } else if (throwable instanceof UnknownHostException) {
            // Code -1 is shared with ConnectException below, so onError cannot tell an unknown
            // host from a refused connection by code alone.
            exception = new RequestErrorException(
                    -1, App.getInstance().getString(R.string.share_network_error));

        } else if (throwable instanceof SocketTimeoutException) {
            exception = new RequestErrorException(
                    -2, App.getInstance().getString(R.string.ERROR_TIMEOUT));

        } else if (throwable instanceof ConnectException) {
            exception = new RequestErrorException(
                    -1, App.getInstance().getString(R.string.share_network_error));

        } else {
            // 兜底异常
            exception = new RequestErrorException(-99, throwable.getMessage());
        }

        // Every branch assigns exception before this call, so onError runs exactly once per
        // accept. In the catch-all case its message is the throwable's own message, which can be
        // null.
        onError(exception);
    }

    /**
     * 提供给调用方自定义的错误处理
     */
    public abstract void onError(RequestErrorException e);
}
