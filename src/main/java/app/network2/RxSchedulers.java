package app.network2;

import yk.h_2;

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
    public static <T> h_2<T> applySchedulers(h_2<T> upstream) {
        return upstream
                .B(om.a_2.b())
                .H(om.a_2.b())
                .r(al.a_2.a());  // 接收事件在主线程
    }
}
