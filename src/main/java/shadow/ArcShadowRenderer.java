/*
 * Paints soft shadows as gradients from a dark tint of one base colour to a transparent one.
 * setBaseColor derives three alpha levels of that colour. drawArcShadow fills a pie slice with a
 * radial gradient, and drawRectShadow fills a rectangle with a vertical linear gradient; both
 * apply the given Matrix between save and restore. The gradient colour and stop arrays are static
 * and rewritten on each call, so all instances share them.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ArcShadowRenderer {

    /**
     * These static arrays are overwritten before each shader is built and shared by every
     * instance.
     */
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = new float[] {0.0f, 0.5f, 1.0f};
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[] {0.0f, 0.0f, 0.5f, 1.0f};

    private int darkColor;
    private int midColor;
    private int lightColor;

    private final Paint arcPaint;

    private final Path arcPath = new Path();

    /**
     * A fully transparent paint, used only on the arc path.
     */
    private Paint clearPaint = new Paint();

    private final Paint rectPaint;

    private final Paint fillPaint = new Paint();

    public ArcShadowRenderer() {
        this(Color.BLACK);
    }

    public ArcShadowRenderer(int baseColor) {
        setBaseColor(baseColor);
        clearPaint.setColor(Color.TRANSPARENT);
        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setStyle(Paint.Style.FILL);
        // Copies arcPaint's dither flag and fill style, so both shadows share the same paint
        // setup.
        rectPaint = new Paint(arcPaint);
    }

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF rect, int rawShadowRadius, float startAngle,
            float sweepAngle) {
        // A negative sweep selects the inside variant: the rect is used unchanged, and colours run
        // from light to dark outward. Otherwise the rect grows by the radius, colours run from
        // dark to light, and the original slice is clipped out.
        final boolean drawInsideEnabled = (sweepAngle < 0);
        final Path ensuredArcPath = arcPath;
        if (drawInsideEnabled) {
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = lightColor;
            radialColors[2] = midColor;
            radialColors[3] = darkColor;
        } else {
            // The path is built from the rect before it grows, so it covers the slice that the
            // shadow must not paint over.
            ensuredArcPath.rewind();
            ensuredArcPath.moveTo(rect.centerX(), rect.centerY());
            ensuredArcPath.arcTo(rect, startAngle, sweepAngle);
            ensuredArcPath.close();
            float inset = -rawShadowRadius;
            // A negative inset grows every side and changes the caller's RectF in place. Radius 8
            // turns a rect 100 wide into one 116 wide.
            rect.inset(inset, inset);
            radialColors[0] = Color.TRANSPARENT;
            radialColors[1] = darkColor;
            radialColors[2] = midColor;
            radialColors[3] = lightColor;
        }

        float radiusInRadialGradient = rect.width() / 2;
        // A width of zero or less draws nothing and avoids dividing by zero below. The canvas has
        // not been saved yet, so no restore is needed.
        if (radiusInRadialGradient <= 0.0f) {

            return;
        }

        // Gives where the shadow band starts, as a fraction of the gradient radius. A rect 116
        // wide has radius 58, and shadow radius 8 gives 1 - 8/58 ≈ 0.862. The next stop lies
        // halfway to the edge, ≈ 0.931.
        float startRatio = 1.0f - (rawShadowRadius / radiusInRadialGradient);
        radialStops[1] = startRatio;
        radialStops[2] = startRatio + ((1.0f - startRatio) / 2.0f);

        final Shader arcShader = new RadialGradient(rect.centerX(), rect.centerY(), radiusInRadialGradient,
                radialColors, radialStops, Shader.TileMode.CLAMP);
        arcPaint.setShader(arcShader);
        canvas.save();
        canvas.concat(matrix);
        // The gradient is circular with radius width/2. This y scale by height/width, applied
        // after the matrix, affects everything drawn below.
        canvas.scale(1, rect.height() / rect.width());

        if (!drawInsideEnabled) {
            // Cuts the original slice out of the drawable area, so the gradient lands only outside
            // it.
            canvas.clipPath(ensuredArcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(ensuredArcPath, clearPaint);
        }

        // useCenter true fills a wedge from the centre instead of just the arc's chord.
        canvas.drawArc(rect, startAngle, sweepAngle, true, arcPaint);
        canvas.restore();
    }

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int rawShadowRadius) {
        // Growing the bottom and then shifting up by the same amount only raises the top. With top
        // 10, bottom 50 and radius 5, the rect becomes top 5, bottom 50.
        rect.bottom += rawShadowRadius;
        rect.offset(0, -rawShadowRadius);

        // Light at the top, dark at the bottom, so the shadow darkens downward.
        linearColors[0] = lightColor;
        linearColors[1] = midColor;
        linearColors[2] = darkColor;
        final Shader verticalShader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP);
        rectPaint.setShader(verticalShader);

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, rectPaint);
        canvas.restore();
    }

    /**
     * Returns the live Paint, so later setBaseColor calls change its colour.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setBaseColor(int baseColor) {
        // Alpha levels out of 255 are 68 for dark, 20 for mid and 0 for light, so the lightest
        // stop is fully transparent. The fill paint takes the dark level.
        darkColor = ColorUtils.setAlphaComponent(baseColor, 68);
        midColor = ColorUtils.setAlphaComponent(baseColor, 20);
        lightColor = ColorUtils.setAlphaComponent(baseColor, 0);
        fillPaint.setColor(darkColor);
    }

}
