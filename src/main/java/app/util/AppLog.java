/*
 * Thin wrappers over Android Log: two methods use one fixed tag, and one takes the caller's tag.
 */
package app.util;

import android.util.Log;

public class AppLog {

    public static void logError(String msg){
        Log.e("Welrerio",msg);
    }
    public static void logDebug(String msg){
        Log.d("Welrerio",msg);
    }
    public static void e(String tag, String msg){
        Log.e(tag, msg);
    }
}
