/*
 * Blurs by replacing each channel of each pixel with its average over a window of 2r+1 pixels
 * along a line. It works first along rows into buffer, then along columns back into pixels, and
 * repeats that pair three times. The caller's bitmap is only read, and the result is a new
 * ARGB_8888 bitmap. Each pass costs up to 2r+1 reads per pixel.
 */
package app.image;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Blurs a bitmap with a box blur of the given radius in pixels (three passes, close to a
 * Gaussian), returning a new bitmap of the same size.
 */
public class ImageBlur {

    public static Bitmap blur(Bitmap source, int radius) throws IOException {
        if (source == null) {
            throw new IOException("no image to blur");
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                // The window is clipped to the line, so edge pixels average fewer samples: with r
                // = 2, i = 0 reads k = 0..2, so n = 3.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    // The unsigned shift keeps alpha in 0..255 even when the sign bit is set.
                    a += p >>> 24;
                    red += (p >> 16) & 0xFF;
                    green += (p >> 8) & 0xFF;
                    blue += p & 0xFF;
                    n++;
                }
                // Integer division truncates, so a sum of 10 over n = 3 gives 3; with r = 0, every
                // pixel is copied unchanged.
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
            }
        }
    }
}
