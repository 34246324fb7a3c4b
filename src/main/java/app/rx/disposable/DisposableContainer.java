/*
 * Contract for a container of Disposables that can be added, removed, or removed and disposed.
 */
package app.rx.disposable;

import androidx.annotation.NonNull;

/***保存Disposable
 * */
public interface DisposableContainer {

    /**
     * 删除HashSet数组里面的
     */
    boolean remove(@NonNull Disposable disposable);

    boolean delete(@NonNull Disposable disposable);

    //添加HashSet数组
    boolean add(@NonNull Disposable disposable);

}
