/*
 * A base class that supplies applySchedulers, which LedDetectApi and NetworkBinder inherit.
 */
package app.network;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * RxJava 调度器工具
 */
public class RxSchedulers {
    /**
     * 为 Observable 添加统一的线程调度
     * - 订阅事件在 IO 线程
     * - 观察者接收事件在主线程
     *
     * @param upstream 上游 Observable
     * @param <T>      泛型
     * @return 已处理好线程的 Observable
     */
    public static <T> Observable<T> applySchedulers(Observable<T> upstream) {
        // Subscription and disposal run on the IO pool. Operators added after this call, such as
        // LedDetectApi's map, run on the main thread.
        return upstream
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());  // 接收事件在主线程
    }
}
