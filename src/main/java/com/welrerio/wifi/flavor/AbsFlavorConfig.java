/*
 * Declares the single hook a build flavor implements to apply its own setup given a Context.
 */
package com.welrerio.wifi.flavor;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
public abstract class AbsFlavorConfig {
    @Keep
    public abstract void config(Context context);
}
