/*
 * Decides whether the process should use cellular data or Wi-Fi, and binds the process to match.
 * checkNetwork asks NetworkUtils.isTargetDevice about the current WifiHelper. If that returns true
 * while Wi-Fi is active, it requests a cellular network and binds the process to it when one
 * arrives; otherwise it clears any binding. Every path ends by calling the stored listener's
 * onNetworkReady, including when no cellular network arrives or binding fails. Because the process
 * may be bound to cellular, bindSocket pins single sockets to Wi-Fi.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

import com.welrerio.wifi.Common.App;

import app.util.NetworkUtils;

import app.wifi.WifiHelper;

import device.util.InstanceCache;

/**
 * 绑定网络切换管理器
 */
public class NetworkBinder extends RxSchedulers {
    /**
     * Fetched once in the constructor from the application context.
     */
    final ConnectivityManager connectivityManager;
    /**
     * Created lazily by getNetworkCallback and reused. unbindNetwork unregisters it and sets it
     * back to null.
     */
    private ConnectivityManager.NetworkCallback callback;

    /**
     * Replaced on every checkNetwork call. The callback reads it only when a result arrives, so
     * the most recent caller is the one notified.
     */
    private NetworkReadyListener listener;

    /** The one instance, the one LedIdentificationActivity gets from InstanceCache. */
    public static NetworkBinder getInstance() {
        return InstanceCache.getInstance(NetworkBinder.class);
    }

    /**
     * The Wi-Fi network, so that device sockets stay on the LAN while the process is bound to
     * mobile data; null when there is none.
     */
    private Network getWifiNetwork() {
        // Returns the first network whose legacy type is TYPE_WIFI, in the order getAllNetworks
        // gives.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return network;
            }
        }
        return null;
    }

    /**
     * With no Wi-Fi network the socket is left unbound and follows the process default. A bind
     * failure is only logged.
     */
    public void bindSocket(Socket socket) {
        Network wifi = getWifiNetwork();
        try {
            if (wifi != null) {
                wifi.bindSocket(socket);
            }
        } catch (IOException e) {
            Log.i("NetworkBinder", "bindSocket: " + e);
        }
    }

    /**
     * Same as the Socket overload, but for UDP sockets.
     */
    public void bindSocket(DatagramSocket socket) {
        Network wifi = getWifiNetwork();
        try {
            if (wifi != null) {
                wifi.bindSocket(socket);
            }
        } catch (IOException e) {
            Log.i("NetworkBinder", "bindSocket: " + e);
        }
    }

    public NetworkBinder() {
        connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 是否使用移动数据
     */
    private boolean isMobileDataOn() {
        // A new WifiHelper is built on every check.
        return NetworkUtils.isTargetDevice(new WifiHelper(App.getInstance()));
    }

    /**
     * 请求绑定移动网络
     */
    private void requestMobileNetwork() {
        // A request left from an earlier check is released first: its callback cannot be
        // registered twice (one that timed out is released already).
        unbindNetwork();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        // The 10000 ms timeout exists only from API 26. On older versions the listener is notified
        // only once a cellular network becomes available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With a timeout, onUnavailable comes when no cellular network turns up.
            connectivityManager.requestNetwork(request, getNetworkCallback(), 10000);
        } else {
            connectivityManager.requestNetwork(request, getNetworkCallback());
        }

    }


    private ConnectivityManager.NetworkCallback getNetworkCallback() {
        if (callback == null) {
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    try {
                        // Binding sends all new process traffic over cellular. If it throws, the
                        // binding is cleared and the listener is still told to go ahead on the
                        // default network.
                        connectivityManager.bindProcessToNetwork(network);
                        listener.onNetworkReady();
                    } catch (Exception e) {
                        Log.i("LedDetectApService", "使用蜂窝网络失败: error: " + e.getMessage());
                        unbindNetwork();
                        listener.onNetworkReady();
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Log.i("LedDetectApService", "使用蜂窝网络失败");
                    // The listener is notified on failure too, so callers carry on over the
                    // default network instead of waiting.
                    listener.onNetworkReady();
                }
            };
        }
        return callback;
    }


    /**
     * The listener must be stored before requestMobileNetwork runs, because the callback calls it
     * asynchronously.
     */
    public void checkNetwork(NetworkReadyListener listener) {
        this.listener = listener;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (isMobileDataOn()) {
            Log.i("http", "使用移动数据");
            // Cellular is requested only while Wi-Fi is the active network. If mobile data is
            // already active, the listener fires at once.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.i("http", "开启使用移动数据");
                requestMobileNetwork();
            } else {
                Log.i("http", "已经使用移动数据");
                listener.onNetworkReady();
            }
        } else {
            Log.i("http", "使用wifi");
            // Clears any earlier cellular binding so that traffic goes back to the default
            // network.
            unbindNetwork();
            listener.onNetworkReady();
        }
    }

    /**
     * 解绑网络监听
     */
    public void unbindNetwork() {
        // Exceptions from unregistering or unbinding are swallowed, so callers can invoke this at
        // any time, and more than once.
        try {
            if (null != callback) {
                connectivityManager.unregisterNetworkCallback(callback);
                callback = null;
            }
            connectivityManager.bindProcessToNetwork(null);
            Log.i("TAG", "unregisterNetwork: ");
        } catch (Exception e) {
        }
    }

    public interface NetworkReadyListener {
        void onNetworkReady();
    }
}
