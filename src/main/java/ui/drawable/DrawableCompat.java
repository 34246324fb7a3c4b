/*
 * Drawable helpers that set a RippleDrawable's radius across API levels and build a tint color
 * filter for a drawable's current state.
 */
package ui.drawable;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

public final class DrawableCompat {

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void setRippleRadius(RippleDrawable dr, int radius) {
    // From API 23 the public setter is used and reflection is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      dr.setRadius(radius);
      return;
    }
    // Below API 23 there is no public setRadius, so the hidden setMaxRadius is called.
    try {
      RippleDrawable.class
        .getDeclaredMethod("setMaxRadius", int.class)
        .invoke(dr, radius);
    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
      // Reflection failures are rethrown unchecked with the cause attached, so a failure surfaces
      // instead of leaving the ripple silently unchanged.
      throw new IllegalStateException("Couldn't set RippleDrawable radius", e);
    }
  }

  public static PorterDuffColorFilter createTintFilter(Drawable dr, ColorStateList tint, PorterDuff.Mode mode) {
    // Without both a tint list and a mode, there is no filter to build.
    if (tint == null || mode == null) return null;
    // The color matches the drawable's current state set, falling back to transparent when the
    // list has no entry for it.
    return new PorterDuffColorFilter(tint.getColorForState(dr.getState(), Color.TRANSPARENT), mode);
  }
}
