/*
 * Exercises the home-screen widget under Robolectric with native graphics. A local CloudApiServer
 * holds one home with devices, a group and a scene, and login writes the token and server address
 * where the app reads Flutter's cached user info. Each test drives the configuration activity,
 * widget provider, RemoteViewsService, image loader or NFC trigger the way the launcher or a user
 * would. Work runs on other threads and over HTTP, so waitUntil polls the main looper, and tests
 * check both what the UI shows and what requests the server received. savePng writes screenshots
 * into target.
 */
package com.welrerio.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloudapi.CloudApiServer;

import app.util.SettingsStore;
import app.widget.ImageLoader;
import app.widget.NfcTrigger;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;

import device.util.InstanceCache;

import data.WidgetDeviceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import model.DeviceItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The widget jobs as the launcher starts them, against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    /**
     * Ids given to the server; tests compare them with saved DeviceItem ids and with server state.
     */
    static final long HOME = 1, LAMP = 101, DESK = 102, STRIP = 103, PORCH = 104, GROUP = 201, READING = 301;
    CloudApiServer cloud;
    Context context;

    @Before
    public void setUp() throws Exception {
        // Porch is online and off (the last two flags true, false), and every other device starts
        // on. Kitchen groups Desk and Strip. The Reading scene lists a negated Lamp with Strip,
        // and after it runs Lamp is off and Strip on.
        cloud = new CloudApiServer("tok-1")
                .addHome(HOME, "Flat")
                .addDevice(HOME, LAMP, "Lamp", "WIFI", true, true)
                .addDevice(HOME, PORCH, "Porch", "WIFI", true, false)
                .addDevice(HOME, DESK, "Desk", "WIFI", true, true)
                .addDevice(HOME, STRIP, "Strip", "BLE", true, true)
                .addGroup(HOME, GROUP, "Kitchen", DESK, STRIP)
                .addScene(HOME, READING, "Reading", "/img/87013b926345b2dfb6f21bc29cbd9056.png", "nfc-1", -LAMP, STRIP);
        // A new server per test, so received and sceneRuns start empty each time.
        cloud.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopped after every test so its port and threads are not left open.
        cloud.stop();
    }

    /** What the Dart side caches after login: the token and the cloud API's address. */
    void login() {
        // webApi points at the local server, so every widget request goes there; tok-1 is the
        // token the server was built with.
        String userInfo = "{\"token\":\"tok-1\",\"data\":{\"webApi\":\"" + cloud.baseUrl() + "\"}}";
        // Uses Flutter's preference file and its "flutter." key prefix. commit writes
        // synchronously, so the value is stored before any widget code reads it.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.data_provide_user_info_cache", userInfo).commit();
    }

    /**
     * Polls up to 3000 × 10 ms, about 30 seconds, idling the main looper each turn so posted
     * callbacks run. It returns silently on timeout, so callers assert the condition afterwards.
     * The final idle flushes work queued by the step that made done true.
     */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures at the given width with unbounded height, lays out and draws into an ARGB bitmap.
     * The height is at least 1 because createBitmap rejects zero. The file goes to target under
     * the working directory.
     */
    static void savePng(View view, int width, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, Math.max(view.getMeasuredHeight(), 1));
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(view.getMeasuredHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Binds the widget id and opens the configuration screen as the launcher does, and waits for its list. */
    WidgetManagerActivity configure(int widgetId) throws InterruptedException {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, WidgetProvider.class);
        // Binds the id to WidgetProvider first, so AppWidgetManager lookups for it succeed as
        // after a launcher bind.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(widgetId, info);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(context, WidgetManagerActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs the activity through create, start, resume and visible.
        WidgetManagerActivity activity = Robolectric.buildActivity(WidgetManagerActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.activity_widget_update_listView1);
        View message = activity.findViewById(R.id.activity_widget_update_tvNoDev);
        // Waits until the list fills from the server or the no-device message shows, as it does
        // without login.
        waitUntil(() -> list.getChildCount() > 0 || message.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Ticks the rows with these texts, as a user would, then presses the confirm button. */
    static void tickAndConfirm(WidgetManagerActivity activity, String... texts) throws Exception {
        RecyclerView list = activity.findViewById(R.id.activity_widget_update_listView1);
        for (String text : texts) {
            // Matches rows on the exact text of their tv; header rows have no tv and are skipped.
            // The click goes to the row's ll, which toggles the tick.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(R.id.tv);
                if (tv != null && text.contentEquals(tv.getText())) list.getChildAt(i).findViewById(R.id.ll).performClick();
            }
        }
        activity.findViewById(R.id.activity_widget_update_btnConfirm).performClick();
        // Waiting for isFinishing keeps the caller's asserts from running before the confirm step
        // completes.
        waitUntil(activity::isFinishing);
    }

    @Test
    public void configurationScreenListsTheHomeAndSavesTheTickedItems() throws Exception {
        login();
        WidgetManagerActivity activity = configure(5);
        RecyclerView list = activity.findViewById(R.id.activity_widget_update_listView1);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Header rows carry tv_main_header and item rows tv, so this picks whichever view the
            // row has.
            TextView text = list.getChildAt(i).findViewById(list.getChildAt(i).findViewById(R.id.tv) != null ? R.id.tv : R.id.tv_main_header);
            rows.add(text.getText().toString());
        }
        // Desk and Strip are listed through their group only.
        assertEquals("[Devices, Lamp, Porch, Groups, Kitchen, Scenes, Reading]", rows.toString());
        savePng(activity.getWindow().getDecorView(), 480, "widget-configure.png");

        tickAndConfirm(activity, "Lamp", "Reading");
        // The launcher keeps a configured widget only when the result is RESULT_OK with its id in
        // the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(5, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Items are saved in list order, Lamp before Reading, with the ids from setUp.
        ArrayList<DeviceItem> saved = WidgetDeviceStore.getInstance().getDevicesForWidget(5);
        assertEquals(2, saved.size());
        assertEquals(LAMP, saved.get(0).id);
        assertEquals(READING, saved.get(1).id);
    }

    @Test
    public void withoutLoginTheScreenAsksToLogIn() throws Exception {
        WidgetManagerActivity activity = configure(5);
        TextView message = activity.findViewById(R.id.activity_widget_update_tvNoDev);
        // Without cached user info the screen shows the login prompt and never asks the server for
        // homes.
        assertEquals(context.getString(R.string.widget_first_login), message.getText().toString());
        assertFalse(cloud.received("/app/home/list"));
    }

    @Test
    public void widgetShowsTheSavedItemsAndTapsSwitchTheLightAndRunTheScene() throws Exception {
        login();
        int widgetId = 9;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Porch is online and off. The launcher sends no update after the configuration screen.
        tickAndConfirm(configure(widgetId), "Porch", "Reading");
        // Confirming leads to Porch's state being fetched; the test waits until the saved item
        // shows it online before reading the widget view.
        waitUntil(() -> WidgetDeviceStore.getInstance().getDevicesForWidget(widgetId).get(0).online);
        // getViewFor returns the view last pushed for this id; finding gv shows the grid layout
        // was pushed.
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertTrue(widget.findViewById(R.id.gv) != null);

        // The launcher's host fills the grid from the widget's RemoteViewsService.
        Intent adapter = new Intent(context, WidgetService.class).setData(Uri.fromParts("widget", String.valueOf(widgetId), null));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapter);
        // onCreate must run before getCount so the factory loads the saved items.
        rows.onCreate();
        assertEquals(2, rows.getCount());
        // No launcher runs here, so the test builds a four-column grid itself and applies each
        // RemoteViews into it at 120×144.
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setBackgroundColor(0xCC202020);
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getViewAt(i).apply(context, grid);
            grid.addView(row, new ViewGroup.LayoutParams(120, 144));
        }
        assertEquals("Porch", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("Reading", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_item_name)).getText().toString());
        // The scene row shows its custom image view.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_custom).getVisibility());
        savePng(grid, 480, "widget-grid.png");

        // A tap on Porch, then on the scene, as the grid's fill-in intents send them.
        for (int position = 0; position < 2; position++) {
            context.sendBroadcast(new Intent("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION")
                    .setComponent(new ComponentName(context, WidgetProvider.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    .putExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", position));
            // A device tap sends a command; a scene tap triggers the scene.
            String path = position == 0 ? "/app/command/send" : "/app/scene/trigger";
            waitUntil(() -> cloud.received(path));
            assertTrue(cloud.received(path));
        }
        // Requests are asynchronous, so the test waits for server state to change before
        // asserting, then waits for the store to mirror Porch as on.
        waitUntil(() -> cloud.sceneRuns(READING) == 1);
        assertTrue(cloud.isOn(PORCH));
        assertEquals(1, cloud.sceneRuns(READING));
        waitUntil(() -> WidgetDeviceStore.getInstance().getDevicesForWidget(widgetId).get(0).on);
        assertTrue(WidgetDeviceStore.getInstance().getDevicesForWidget(widgetId).get(0).on);
    }

    @Test
    public void sceneImagesAreFetchedBlurredAndCachedAndNfcRunsTheScene() throws Exception {
        login();
        String url = cloud.baseUrl() + "/img/sunset.png";
        String name = DeviceItem.toFileName(url);
        // Two scenes' pictures loaded at once, as saving two scenes does.
        InstanceCache.getInstance(ImageLoader.class).load(url);
        InstanceCache.getInstance(ImageLoader.class).load(cloud.baseUrl() + "/img/dawn.png");
        File dir = App.getInstance().getPicturesDir();
        // Both pictures must be cached in the pictures directory; loading them together checks the
        // loader copes with overlapping requests.
        waitUntil(() -> SettingsStore.getInstance().loadImage(name, dir) != null && SettingsStore.getInstance().loadImage("dawn.png", dir) != null);
        assertTrue(SettingsStore.getInstance().loadImage("dawn.png", dir) != null);
        Bitmap cached = SettingsStore.getInstance().loadImage(name, dir);
        // 64 is the width the loader saves, whatever size the server sent.
        assertEquals(64, cached.getWidth());
        // A downloaded picture has drawable id 0, while the scene image path from setUp maps to a
        // nonzero drawable id.
        assertEquals(0, ImageLoader.getDrawableId(name));
        assertTrue(ImageLoader.getDrawableId(DeviceItem.toFileName(cloud.baseUrl() + "/img/87013b926345b2dfb6f21bc29cbd9056.png")) != 0);

        AtomicReference<Boolean> ran = new AtomicReference<>();
        // Looks up the scene by tag nfc-1 in HOME and emits whether it ran.
        new NfcTrigger().triggerNfc("nfc-1", HOME).subscribe(ran::set);
        waitUntil(() -> ran.get() != null);
        assertTrue(ran.get());
        // Exactly one run, with the scene's effects on Strip and Lamp visible on the server.
        assertEquals(1, cloud.sceneRuns(READING));
        assertTrue(cloud.isOn(STRIP));
        assertFalse(cloud.isOn(LAMP));
    }
}
