/*
 * Checks ArcShadowRenderer by drawing into a real bitmap with native graphics and reading pixel
 * alpha. A rect shadow must darken towards the rect, and an arc shadow must shade outside its
 * bounds while leaving the inside clear.
 */
package shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcShadowRendererTest {

    @Test
    public void drawsShadowsThatDarkenTowardsTheShape() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ArcShadowRenderer renderer = new ArcShadowRenderer(Color.BLACK);

        // The rect shadow grows 10 px upwards: light (clear) at y=10, dark (alpha 68) at y=40.
        renderer.drawRectShadow(canvas, new Matrix(), new RectF(0, 20, 50, 40), 10);
        // y=5 lies above the 10 px band that starts at y=10, so it stays clear. At y=39 the alpha
        // must be within 4 of 68, which leaves room for rasterisation.
        assertEquals(0, Color.alpha(bitmap.getPixel(25, 5)));
        assertTrue(Color.alpha(bitmap.getPixel(25, 11)) < Color.alpha(bitmap.getPixel(25, 38)));
        assertTrue(Math.abs(68 - Color.alpha(bitmap.getPixel(25, 39))) <= 4);

        // A quarter arc shadow around (60..90, 60..90) leaves the shape itself clear.
        renderer.drawArcShadow(canvas, new Matrix(), new RectF(60, 60, 90, 90), 8, 0, 90);
        // Angles run clockwise from 3 o'clock, so 0 to 90 is the lower-right quarter around the
        // centre (75, 75). The point (92, 76) lies 2 px right of the bounds and just below the
        // centre, inside that quarter and the 8 px shadow.
        assertEquals(0, Color.alpha(bitmap.getPixel(80, 80)));
        assertTrue(Color.alpha(bitmap.getPixel(92, 76)) > 0);
    }
}
