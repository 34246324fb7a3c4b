/*
 * Application subclass that gathers device and package details at startup and exposes them through
 * a static singleton, together with a main-thread Handler, a display scale and a
 * FlutterEngineGroup. attachBaseContext hands the application to ContextHolder before onCreate
 * runs. onCreate then initialises the SDK, reads build and package info, publishes the instance
 * and sets the scale from screen density. The static accessors return null, or the default scale,
 * until onCreate has run, so callers must not rely on them earlier. The user-agent and locale
 * helpers read the versionName filled in there and the current configuration.
 */
package com.welrerio.wifi.Common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import io.flutter.embedding.engine.FlutterEngineGroup;

import java.io.File;
import java.util.Locale;

import app.util.AppLog;
import app.util.LogFileWriter;
import startup.ContextHolder;
import sdk.SdkInitializer;

public class App extends Application {
    public interface SuccessCallback {
        void onSuccess();
    }

    private static App instance;
    private static Handler handler;
    /**
     * Multiplier used by scale(float); it stays 1.5 until onCreate replaces it with the screen
     * density, e.g. scale(10) returns 15 before that and 27.5 afterwards on a 2.75-density screen.
     */
    private static float scale = 1.5f; public static float scale(float input) { return input * scale; }

    public String osVersion = "";
    public String versionName = "";
    public int versionCode = 0;
    public String model;
    public String packageName;

    public static App getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static String getStringRes(int id) {
        // Throws NullPointerException if called before onCreate has set the instance.
        return instance.getString(id);
    }

    private static void setInstance(App app) {
        instance = app;
    }

    public static void setScale(float scale) {
        App.scale = scale;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextHolder.attach(this);
    }

    public int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    public String getUserAgent() {
        // If building the string throws, for example during the locale lookup, an empty string is
        // returned instead.
        try {
            return "Magic Home/" + versionName + "(ANDROID," + Build.VERSION.RELEASE + "," + getLocale() + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public File getPicturesDir() {
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public String getLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        // The country part can be empty, which gives a tag such as "en-"; on API 24 and above the
        // first configured locale is used.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    @Override
    public void onCreate() {
        SdkInitializer.init(this);
        this.model = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
        // If the package lookup fails, versionName and versionCode keep their defaults and
        // packageName stays null.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);//acess current package or moudle information
            this.versionName = packageInfo.versionName;
            this.versionCode = packageInfo.versionCode;
            this.packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        AppLog.logDebug("Application onCreate");
        setInstance(this);
        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread during onCreate.
        handler = new Handler();
        setScale(getResources().getDisplayMetrics().density);
        super.onCreate();
        // The field stays null until this line runs, so anything that reads it earlier sees null.
        flutterEngineGroup = new FlutterEngineGroup(this);
    }
    public FlutterEngineGroup flutterEngineGroup;
    @Override
    public void onTerminate() {
        LogFileWriter logFileWriter = LogFileWriter.getInstance();
        // Starts file logging as the application terminates, before the superclass hook runs.
        logFileWriter.startLogging();
        super.onTerminate();
    }
}
