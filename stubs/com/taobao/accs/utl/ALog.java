// Stands in for the logger that ships with the Aliyun push SDK (not served).
package com.taobao.accs.utl;

import android.util.Log;

public class ALog {
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
