package image.callback;

import android.graphics.Bitmap;

/**
 * 位图加载回调
 */
public interface ImageLoadCallback {

  /**
   * 加载成功回调
   *
   * @param icon              位图
   */
  void onSuccess(Bitmap icon, ImageInfo serverImageDetail, String callbackParam, String imageUrl);

  /**
   * 加载失败回调
   *
   * @param e                 异常
   */
  void onFailure(Exception e);
}
