/*
 * Checks that the splash screen shows a picture already cached for the stored "splashScreen"
 * address, and that it closes itself after a while.
 */
package com.welrerio.wifi.SplashScreens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;

import app.util.SettingsStore;
import model.DeviceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void showsTheCachedPictureThenCloses() throws Exception {
        String url = "https://cdn.example/splash/welcome.jpg";
        SettingsStore.getInstance().putString("splashScreen", url);
        // The file name comes from the same DeviceItem.toFileName call on the stored address, so
        // the screen can find this 20×40 bitmap in the app's pictures directory.
        SettingsStore.getInstance().saveImage(DeviceItem.toFileName(url),
                Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888), App.getInstance().getPicturesDir());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.iv_splash_background)).getDrawable());
        assertFalse(splash.isFinishing());

        // Real time passes here. The idle that follows runs whatever has been posted to the main
        // thread before the finishing check.
        Thread.sleep(5200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
