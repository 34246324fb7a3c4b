/*
 * Maps image names to bundled drawables, and otherwise downloads images in the background, blurs
 * them and saves them to the pictures directory. getDrawableId resolves any name containing one of
 * the known hex strings to its drawable resource, and load skips such URLs entirely. Any other URL
 * is fetched on a new thread by a fresh ImageLoader and decoded to a Bitmap. The Bitmap is then
 * blurred and cached on the main thread through a Handler, under a file name taken from
 * DeviceItem.toFileName of the URL.
 */
package app.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.image.ImageBlur;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;

import model.DeviceItem;

import app.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.SettingsStore;

public class ImageLoader {
    /**
     * Set only on the loader that load creates; the instance load is called on keeps its own url
     * untouched.
     */
    private String url;
    /**
     * Written on the download thread, then read on the main thread by blurAndCache, which replaces
     * it with the blurred copy.
     */
    private Bitmap bitmap;
    //创建一个主线程的hander，hander用于线程之间数据交换
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The order matches the numbered comments and the cases in drawableForHash. A new string has
     * to be added in both places to resolve to a drawable.
     */
    static final List<String> knownHashes = new ArrayList<>(Arrays.asList(
            "87013b926345b2dfb6f21bc29cbd9056", // 0
            "ae4262ae47aba23ba3c2ac95168425d8", // 1
            "741022e9e02204027852da2b02e81435", // 2
            "8a8215f08cd1dcd24c9f92b8023aa99e", // 3
            "363023ab4b71bb84f02d3189e703a7d1", // 4
            "2e309d26075c22948f49cbf536c5507d", // 5
            "d737217e19ad8766c6230334f9b26bb3", // 6
            "2f1f9a9b3a583f0fbd71d761da26660e", // 7
            "a48afa41ad8477e0a75c5811e702783b", // 8
            "cdbdb25c27a1a670ecb39da6a4ec138f", // 9
            "afbae10ec971b2245c5a74d92e7d2fc9", // 10
            "fcc37e31f5be07b448691415e075801f", // 11
            "9e43a28be168e37b1586811cbeab7a36", // 12
            "3b6eabfb8ba7ebad738dedc14e23a9aa", // 13
            "805883aee59cdbf5e1150ea7abb3bb09", // 14
            "9e7bb42c5f37c7ad6b636a98dd8ad685", // 15
            "aec782087d2fa02f69d49294ec442a62", // 16
            "6a96bcaafe917eb936dd855a0a5d0b80", // 17
            "a76ca078c69fb6f2879ec97992e51bd1", // 18
            "08d189d03e3ac9af88fcdea4f3d545ca", // 19
            "65fb5508a45677f9fb0304a4f62a44e9", // 20
            "2b7cb5541c8973038da0f109b5e2c37f", // 21
            "c0dbc1802a2ee8f459ec888678a395f7", // 22
            "7f4cf7c7e13d800921c7224eb52112db"  // 23
    ));

    /**
     * Uses a substring match, so a URL or file name with extra text around the hex string still
     * matches. The first hit in list order is returned, or null when none is found.
     */
    private static String findHash(String name) {
        for (String h : knownHashes) {
            if (name.contains(h)) return h;
        }
        return null;
    }

    /**
     * Each string maps to a drawable whose name is that string with an a in front, which keeps the
     * name a valid Java identifier. An unknown string gives 0.
     */
    private static int drawableForHash(String hash) {
        switch (hash) {
            case "87013b926345b2dfb6f21bc29cbd9056": return R.drawable.a87013b926345b2dfb6f21bc29cbd9056;
            case "ae4262ae47aba23ba3c2ac95168425d8": return R.drawable.aae4262ae47aba23ba3c2ac95168425d8;
            case "741022e9e02204027852da2b02e81435": return R.drawable.a741022e9e02204027852da2b02e81435;
            case "8a8215f08cd1dcd24c9f92b8023aa99e": return R.drawable.a8a8215f08cd1dcd24c9f92b8023aa99e;
            case "363023ab4b71bb84f02d3189e703a7d1": return R.drawable.a363023ab4b71bb84f02d3189e703a7d1;
            case "2e309d26075c22948f49cbf536c5507d": return R.drawable.a2e309d26075c22948f49cbf536c5507d;
            case "d737217e19ad8766c6230334f9b26bb3": return R.drawable.ad737217e19ad8766c6230334f9b26bb3;
            case "2f1f9a9b3a583f0fbd71d761da26660e": return R.drawable.a2f1f9a9b3a583f0fbd71d761da26660e;
            case "a48afa41ad8477e0a75c5811e702783b": return R.drawable.aa48afa41ad8477e0a75c5811e702783b;
            case "cdbdb25c27a1a670ecb39da6a4ec138f": return R.drawable.acdbdb25c27a1a670ecb39da6a4ec138f;
            case "afbae10ec971b2245c5a74d92e7d2fc9": return R.drawable.aafbae10ec971b2245c5a74d92e7d2fc9;
            case "fcc37e31f5be07b448691415e075801f": return R.drawable.afcc37e31f5be07b448691415e075801f;
            case "9e43a28be168e37b1586811cbeab7a36": return R.drawable.a9e43a28be168e37b1586811cbeab7a36;
            case "3b6eabfb8ba7ebad738dedc14e23a9aa": return R.drawable.a3b6eabfb8ba7ebad738dedc14e23a9aa;
            case "805883aee59cdbf5e1150ea7abb3bb09": return R.drawable.a805883aee59cdbf5e1150ea7abb3bb09;
            case "9e7bb42c5f37c7ad6b636a98dd8ad685": return R.drawable.a9e7bb42c5f37c7ad6b636a98dd8ad685;
            case "aec782087d2fa02f69d49294ec442a62": return R.drawable.aaec782087d2fa02f69d49294ec442a62;
            case "6a96bcaafe917eb936dd855a0a5d0b80": return R.drawable.a6a96bcaafe917eb936dd855a0a5d0b80;
            case "a76ca078c69fb6f2879ec97992e51bd1": return R.drawable.aa76ca078c69fb6f2879ec97992e51bd1;
            case "08d189d03e3ac9af88fcdea4f3d545ca": return R.drawable.a08d189d03e3ac9af88fcdea4f3d545ca;
            case "65fb5508a45677f9fb0304a4f62a44e9": return R.drawable.a65fb5508a45677f9fb0304a4f62a44e9;
            case "2b7cb5541c8973038da0f109b5e2c37f": return R.drawable.a2b7cb5541c8973038da0f109b5e2c37f;
            case "c0dbc1802a2ee8f459ec888678a395f7": return R.drawable.ac0dbc1802a2ee8f459ec888678a395f7;
            case "7f4cf7c7e13d800921c7224eb52112db": return R.drawable.a7f4cf7c7e13d800921c7224eb52112db;
            default: return 0;
        }
    }

    /**
     * Returns 0 when the name contains no known string, and callers must treat 0 as no resource.
     */
    public static int getDrawableId(String name) {
        String h = findHash(name);
        return h != null ? drawableForHash(h) : 0;
    }


    /**
     * 缓存图片
     */
    public void cacheBitmap(Bitmap editedBmp) {
        // Uses this loader's url, so it only works on a loader whose url was set, such as the one
        // load creates.
        String name = DeviceItem.toFileName(url);
        SettingsStore.getInstance().saveImage(name, editedBmp, App.getInstance().getPicturesDir());
    }

    /**
     * A known name returns at once with no download and no callback.
     */
    public void load(String url) {
        if(findHash(url) != null){
            return;
        }
        // Each load runs on a loader of its own, so the next load does not replace its URL.
        ImageLoader loader = new ImageLoader();
        loader.url = url;

        // Each call starts its own thread. The new loader stays reachable until that thread and
        // the blur it posts have finished.
        new Thread(loader.loadTask).start();
    }


    /**
     * 加载网络图片
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            // An empty url does nothing. Only URL and IO errors are caught, so any other runtime
            // exception ends the thread.
            try {
                if (!TextUtils.isEmpty(url)) {
                    java.net.URL netFile = new java.net.URL(url);
                    InputStream is = netFile.openStream();
                    // 将输入流解析成一个Bitmap位图对象
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    //从网络下载完成后，模糊处理并缓存图片
                    mHandler.post(() -> blurAndCache());
                    // The success message is logged once the blur is posted, before blurring or
                    // caching has actually run.
                    AppLog.e("widget", "下载图片成功" + url);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                AppLog.e("widget", "下载图片失败 error: " + e);
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.e("widget", "下载图片失败 error: " + e);
            }
        }

        // Runs on the main thread. The blur radius is 16 dp converted to pixels, so it scales with
        // screen density. An IOException from either call is only printed.
        private void blurAndCache() {
            try {
                bitmap = ImageBlur.blur(bitmap, App.getInstance().dpToPx(16.0F));
                cacheBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
}
