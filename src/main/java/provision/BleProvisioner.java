/*
 * Provisions a BLE mesh device with a mesh name, password and long-term key by running a blocking
 * connect-and-provision routine inside an RxJava Observable. provision() wraps a ProvisionTask
 * built from the stored keys. On subscription the task opens a GattConnection and waits on a
 * ResultFuture until the listener reports onPrepared or onDisconnect. It then runs ProvisionerImpl
 * under a process-wide lock and returns the boolean outcome, retrying on OperationException while
 * its retry count lasts. cancel() sets a flag that each task checks before every connection
 * attempt.
 */
package provision;

import com.welrerio.hagallbjarkan.utils.ResultFuture;

import android.content.Context;
import android.util.Log;

import com.telink.util.Strings;

import com.telink.jisedai.BleDevice;
import com.telink.jisedai.gatt.exception.ErrorCode;
import com.telink.jisedai.gatt.exception.OperationException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BleProvisioner {
    private static final String logTag = "bg.a";
    private static ExecutorService executor = new ThreadPoolExecutor(3, 4, 64, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1024));
    private Context context;
    private byte[] meshName;
    private byte[] meshPassword;
    private byte[] longTermKey;
    /**
     * Read by every task of this instance through BleProvisioner.this and only ever set to true,
     * so after cancel() later subscriptions emit just onComplete with no value.
     */
    private boolean cancelled = false;

    /**
     * Each string is converted with Strings.stringToBytes at length 16, and every task created by
     * this instance shares these same arrays.
     */
    public BleProvisioner(Context context, String meshName, String meshPassword, String longTermKey) {
        this.context = context;
        this.meshName = Strings.stringToBytes(meshName, 16);
        this.meshPassword = Strings.stringToBytes(meshPassword, 16);
        this.longTermKey = Strings.stringToBytes(longTermKey, 16);
    }

    private <T> Observable<T> createTask(ObservableOnSubscribe<T> source) {
        // The blocking subscribe runs on the Schedulers.io() scheduler, and values reach
        // observers on AndroidSchedulers.mainThread().
        return Observable.create(source).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void sleep(int timeout) {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing connects until the Observable is subscribed. attempts becomes the task's retry
     * count: with 2, a run that keeps failing with OperationException makes three connections in
     * all. Every subscription reuses the same task object, so retries spent by one are not
     * restored for the next.
     */
    public Observable<Boolean> provision(BleDevice device, int attempts, int timeout, ProvisionCallback callback) {
        synchronized (this) {
            return this.createTask(new ProvisionTask(this.context, this.meshName, this.meshPassword, this.longTermKey, callback, device, attempts, timeout));
        }
    }

    public void cancel() {
        synchronized (this) {
            this.cancelled = true;
        }
    }

    public interface ProvisionCallback {
        int getTimeout();

        void onSuccess(BleDevice device);
    }

    public class ProvisionTask implements ObservableOnSubscribe<Boolean> {
        private final Context context;
        private final byte[] meshName;
        private final byte[] meshPassword;
        private final byte[] longTermKey;
        private final ProvisionCallback callback;
        private final BleDevice device;
        private int retryCount;
        private final int timeout;

        public ProvisionTask(Context context, byte[] meshName, byte[] meshPassword, byte[] longTermKey, ProvisionCallback callback, BleDevice device, int retryCount, int timeout) {
            this.context = context;
            this.meshName = meshName;
            this.meshPassword = meshPassword;
            this.longTermKey = longTermKey;
            this.callback = callback;
            this.device = device;
            this.retryCount = retryCount;
            this.timeout = timeout;
        }

        /**
         * Builds a fresh GattConnection, connects, then blocks on the future until onPrepared or
         * onDisconnect completes it or the wait ends. The attempt value is only logged and passed
         * to setAttempt, and a retry passes it on unchanged.
         */
        private Boolean attempt(final int attempt) {
            Log.i(BleProvisioner.logTag, "provisionDevice : " + attempt);
            if (!BleProvisioner.this.cancelled && callback != null) {
                final BleConnection connection = new GattConnection(this.context);
                final ResultFuture<Boolean> result = new ResultFuture<Boolean>();
                connection.setListener(new ConnectionListener() {
                    @Override
                    public void onPrepared() {
                        Log.i(BleProvisioner.logTag, "provisionDevice onPrepared " + attempt);
                        // Locking the class object lets only one provisioning exchange run at a
                        // time across all BleProvisioner instances in the process.
                        synchronized (BleProvisioner.class) {
                            try {
                                Provisioner provisioner = new ProvisionerImpl(connection);
                                // A provisioner that is not ready gives a plain false, not an
                                // exception, so this case is never retried.
                                if (provisioner.isReady()) {
                                    provisioner.setAttempt(attempt);
                                    provisioner.setKeys(meshName, meshPassword, longTermKey);
                                    BleProvisioner.this.sleep(300);
                                    boolean success = provisioner.provision(meshName, meshPassword, longTermKey);
                                    result.setValue(success);
                                } else {
                                    result.setValue(false);
                                    return;
                                }
                            } catch (Throwable t) {
                                // Any throwable from ProvisionerImpl is handed to the future and
                                // rethrown by await in the waiting thread, where only an
                                // OperationException leads to a retry.
                                result.setThrowable(t);
                            }
                        }
                    }

                    @Override
                    public void onDisconnect() {
                        Log.i(BleProvisioner.logTag, "onDisconnect");
                        // DISCONNECT is an OperationException, so a link dropped during the wait
                        // counts as retryable.
                        result.setThrowable(new OperationException(ErrorCode.DISCONNECT));
                    }
                });

                try {
                    connection.connect(this.device);
                    // A null result is returned as is; subscribe turns it into a TIME_OUT error.
                    Boolean success = result.await(this.timeout);
                    // GattConnection.disconnect clears its listener first, so this call does not
                    // send onDisconnect into the future that has already completed.
                    connection.disconnect();
                    BleProvisioner.this.sleep(200);
                    return success;
                } catch (Throwable t) {
                    connection.disconnect();
                    BleProvisioner.this.sleep(200);
                    Log.e(BleProvisioner.logTag, " throwable " + t.getMessage() + " retry "  + retryCount);
                    // Only operation failures are retried, while retries remain
                    if (this.retryCount > 0 && t instanceof OperationException) {
                        --this.retryCount;
                        Log.i(BleProvisioner.logTag, "retry : " + attempt);
                        // The retry opens a new connection, because a GattConnection that has been
                        // disconnected ignores further connect calls.
                        return this.attempt(attempt);
                    }
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void subscribe(ObservableEmitter<Boolean> emitter) {
            Log.i(BleProvisioner.logTag, " subscribe : " + this.device.toString());
            try {
                if (!BleProvisioner.this.cancelled && this.callback != null) {
                    Boolean success = this.attempt(this.callback.getTimeout());
                    if (success == null) {
                        throw new OperationException(ErrorCode.TIME_OUT);
                    }
                    if (success) {
                        this.callback.onSuccess(this.device);
                    }
                    emitter.onNext(success);
                    emitter.onComplete();
                    return;
                } else {
                    emitter.onComplete();
                    return;
                }
            } catch (Throwable t) {
                Log.i(BleProvisioner.logTag, " throwable " + t.getMessage());
                emitter.onError(t);
                emitter.onComplete();
            }
        }
    }
}
