/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton. It exposes typed
 * getters and setters for an auth token, the last successful SSID, not-found counters and a
 * serialized WifiInfo. Each setter builds an editor and commits synchronously, so the value is on
 * disk when the call returns. The image helpers stand apart from preferences: they derive a .png
 * or .jpg file from the name inside a given directory and read or write a Bitmap there.
 */
package app.util;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.WifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;


import org.apache.commons.codec.binary.Base64;

public class SettingsStore {
    private static SettingsStore instance;

    /**
     * Bound once in the constructor from App's context; every accessor reads or writes this one
     * store.
     */
    SharedPreferences prefs;

    private SettingsStore(){
        App app = App.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing threads from both constructing one.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                if (instance == null) {
                    instance = new SettingsStore();
                }
            }
        }
        return instance;
    }

    public String getAuthToken(){
        return getString("Auth_Token","");
    }

    public void setAuthToken(String authToken){
        putString("Auth_Token",authToken);
    }

    public int getInt(String key,int defValue){
        return prefs.getInt(key,defValue);
    }
    public String getRecentSsid(){
        // The default is the literal text "null", not a null reference, so callers must compare
        // against that text to detect that nothing was saved.
        return getString("SSID_LAST_SUCCESS","null");
    }
    public void setLastSuccessSsid(String ssid){
        putString("SSID_LAST_SUCCESS",ssid);
    }
    public int getRecentlyNotFoundCount(){
        return getInt("RecentlyNotFound",0);
    }
    public void setRecentlyNotFoundCount(int count){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RecentlyNotFound",  count);
        // commit writes synchronously and returns a success flag, which is dropped here.
        editor.commit();
    }

    public long getLastNotFoundTime(){
        return prefs.getLong("LastNotFoundTimeMillis",0);
    }
    public void setLastNotFoundTime(long time){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastNotFoundTimeMillis",time);
        editor.commit();
    }

    public void putString(String key,String value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key,value);
        editor.commit();
    }
    public String getString(String key,String defValue){
        return prefs.getString(key,defValue);
    }

    public void saveWifiInfo(WifiInfo wifi) {
        String str="";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream outputStream;
        try {
            // WifiInfo must be Serializable; otherwise writeObject throws
            // NotSerializableException, an IOException, which is swallowed and nothing is saved.
            outputStream = new ObjectOutputStream(byteArrayOutputStream);
            outputStream.writeObject(wifi);
            outputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            // Base64 turns the serialized bytes into text because SharedPreferences stores
            // strings, not byte arrays.
            str = new String(Base64.encodeBase64(data));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("RememberWifiInfo",str);
            editor.commit();
        } catch (IOException e) {
        }
        AppLog.logDebug("");
    }

    public Bitmap loadImage(String imageName, File imgDir) {
        if (imgDir == null){
            return null;
        }
        File imgFile;
        // The extension is chosen by substring, not suffix: a name containing png anywhere, such
        // as "pngIcon", maps to pngIcon.png, while "logo" maps to logo.jpg.
        if (imageName.contains("png")) {
            imgFile = new File(imgDir, imageName + ".png");
        } else {
            imgFile = new File(imgDir, imageName + ".jpg");
        }

        if (!imgFile.exists()) {
            return null;
        }
        // Also returns null when decodeFile cannot decode the file's contents.
        return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    }

    public void saveImage(String imageName, Bitmap bitmap, File imgDir) {
        if (bitmap == null || imgDir == null) {
            return;
        }
        try {
            if (!imgDir.exists()) {
                imgDir.mkdirs();
            }
            FileOutputStream fos = null;
            // This is the same name rule as loadImage, so an image saved here is found again by
            // loadImage given the same name and directory.
            if (imageName.contains("png")) {
                File imgFile = new File(imgDir, imageName + ".png");
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                fos = new FileOutputStream(imgFile);
                // Quality 100 is ignored by lossless PNG; for JPEG it requests maximum quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                File imgFile = new File(imgDir, imageName + ".jpg");
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                fos = new FileOutputStream(imgFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
            fos.flush();
            fos.close();
            AppLog.e("widget", "保存图片成功");
        } catch (FileNotFoundException e) {
            AppLog.e("widget", "" + e);
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.e("widget", "" + e);
            e.printStackTrace();
        }
    }
}
