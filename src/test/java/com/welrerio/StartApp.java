/*
 * Walks the real launch path as one test. The launcher intent picks the first activity, whose
 * latest dialog is saved and agreed to. The looper is then run so the next activity gets started,
 * and that activity is launched as a FlutterActivity, checked for each expected plugin and saved.
 * launch and save serve both screens.
 */
package com.welrerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.briturn.light.R;
import com.welrerio.wifi.MagicHome2FlutterActivityTest;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): Robolectric hosts the app as a phone would - the manifest's application, the
 * launcher activity, "agree" on the consent dialog, then the main Flutter screen with its plugins and servers.
 * Prints each screen and the plugins attached; saves a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // The package manager resolves the launcher activity declared in the manifest.
        Activity consent = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // getLatestDialog returns the last dialog shown, so this expects the consent screen to
        // have shown one during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        save(dialog.getWindow().getDecorView(), "screen-1-consent");
        dialog.findViewById(R.id.policy_agree).performClick();
        // Runs the work the click posted on the main looper, which is where the next activity gets
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the intent the consent screen started; the cast fails if
        // that activity is not a FlutterActivity.
        FlutterActivity main = (FlutterActivity) launch(shadowOf(consent).getNextStartedActivity());
        // Prints attached or not attached for each plugin type rather than asserting, so a missing
        // plugin does not fail the run.
        for (Class<? extends FlutterPlugin> type : MagicHome2FlutterActivityTest.attached()) {
            System.out.println("  plugin " + type.getName() + (main.getFlutterEngine().getPlugins().has(type) ? ": attached" : ": not attached"));
        }
        save(main.getWindow().getDecorView(), "screen-2-main");
    }

    private static Activity launch(Intent intent) throws Exception {
        // asSubclass throws if the named component is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("screen: " + screen.getName());
        return activity;
    }

    private static void save(View view, String name) throws Exception {
        // A width of 0 means the view was never laid out, as with a dialog's decor view. It is
        // then measured within 1080x1920 and laid out at its measured size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // createBitmap rejects zero sizes, hence the 1x1 minimum.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/" + name + ".png");
    }
}
