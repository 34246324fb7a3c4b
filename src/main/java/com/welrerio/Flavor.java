/*
 * Logs one info message when the flavor config runs, and sets nothing else up.
 */
package com.welrerio;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.welrerio.wifi.flavor.AbsFlavorConfig;

@Keep
public class Flavor extends AbsFlavorConfig {
    @Override
    public void config(Context context) {
        Log.i("TAG", "magicHome2 Flavor init");
    }
}
