/*
 * Checks DrawableCompat. createTintFilter must pick the tint colour for the drawable's current
 * state and give null without a tint, and setRippleRadius must set a ripple's radius.
 */
package ui.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableCompatTest {

    @Test
    public void tintFilterFollowsTheDrawableStateAndRippleTakesItsRadius() {
        ColorDrawable drawable = new ColorDrawable(Color.WHITE);
        drawable.setState(new int[] {android.R.attr.state_pressed});
        // ColorStateList takes the first spec that matches. The drawable is pressed, so RED wins;
        // the empty spec {} matches any state and gives BLUE otherwise.
        ColorStateList tint = new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.RED, Color.BLUE});
        PorterDuffColorFilter filter = DrawableCompat.createTintFilter(drawable, tint, PorterDuff.Mode.SRC_IN);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), filter);
        // A null tint list must yield no filter at all, not a filter with some default colour.
        assertNull(DrawableCompat.createTintFilter(drawable, null, PorterDuff.Mode.SRC_IN));

        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, null);
        DrawableCompat.setRippleRadius(ripple, 24);
        assertEquals(24, ripple.getRadius());
    }
}
