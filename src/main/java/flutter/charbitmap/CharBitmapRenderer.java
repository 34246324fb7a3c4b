/*
 * Turns one character into a square grid of on/off pixels. renderCharBitmap draws the character in
 * white, with a font from assets, onto a transparent bitmap of textSize by textSize.
 * bitmapToMatrix marks each pixel whose ARGB int is negative. buildCharMap keys each column of the
 * grid by its x index.
 */
package flutter.charbitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class CharBitmapRenderer {

    /**
     * Opaque white has alpha 0xFF, so pixels drawn with it read back as negative ints.
     * bitmapToMatrix depends on this.
     */
    private static final int textColor = Color.parseColor("#FFFFFF");

    private static Bitmap renderCharBitmap(Context context, char character, int textSize) {
        // The font is loaded again from assets on every render.
        final String fontFamilyName = "fonts/12.TTF";
        // 从assets目录下载入字体
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFamilyName);
        //生成位图（目标位图宽、高，配置信息Bitmap.Config.ARGB_8888）
        Bitmap bitmap = Bitmap.createBitmap(textSize, textSize, Bitmap.Config.ARGB_8888);
        //创建绘制Bitmap的Canvas
        Canvas canvas = new Canvas(bitmap);
        //创建画笔
        Paint paint = new Paint();
        // The text size is the same number as the bitmap's side length, so one value scales both
        // glyph and canvas.
        paint.setTextSize(textSize);
        // 设置颜色
        paint.setColor(textColor);
        // 设置字体
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        // Centre alignment makes x = textSize / 2 the middle of the glyph. The baseline at 0.8 of
        // the height leaves the bottom fifth below it; size 16 puts the baseline at y 12.8.
        paint.setTextAlign(Paint.Align.CENTER);
        //将文字绘制到canvas上，指定显示位置为（x,y）
        canvas.drawText(String.valueOf(character), textSize / 2f, textSize * 0.8f, paint);
        return bitmap;
    }

    public static byte[][] bitmapToMatrix(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 首先二值化
        byte[][] arr = new byte[width][height];
        // The outer index is x, so each arr[x] is one column, read from top to bottom.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int grayColor = bitmap.getPixel(x, y);
                // An ARGB int is negative exactly when alpha is 128 or more. Untouched pixels stay
                // 0, so only pixels at least half opaque become 1.
                if (grayColor < 0) {
                    arr[x][y] = 1;
                }
            }
        }
        return arr;
    }
    /**
     * 没有做字符的缓存。优化点
     */
    public static Map<Integer, byte[]> buildCharMap(Context context, char character, int textSize) {
        Bitmap bitmap = renderCharBitmap(context, character, textSize);
        byte[][] matrix = bitmapToMatrix(bitmap);
        Map<Integer, byte[]> resultData = new HashMap<>();
        // Key i is the column's x position, and each value holds height bytes of 0 or 1.
        for (int i = 0; i < matrix.length; i++) {
            resultData.put(i, matrix[i]);
        }
        return resultData;
    }
}
