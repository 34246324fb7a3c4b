/*
 * Helpers for integer ARGB colours built on Android's HSV conversion, plus a linear range map and
 * a black-body temperature approximation clamped to valid channel values.
 */
package color;

import android.graphics.Color;

/**
 * Colour helpers for the device swatches.
 */
public class ColorUtils {

    /** The colour with its HSV value set to brightness (0..1). */
    public static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Hue and saturation are kept. The result is fully opaque, because HSVToColor without an
        // alpha argument sets alpha to 255.
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }

    /** The HSV value of the colour, 0..1. */
    public static float brightnessOf(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }

    /** Linear map of value from [inMin, inMax] to [outMin, outMax]. */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float value) {
        // Example: mapping 25 from [0, 100] to [0, 1] gives 0.25. Values outside the input range
        // extrapolate, and an equal inMin and inMax divide by zero.
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /**
     * Approximate RGB of black-body light at the given colour temperature in kelvin.
     */
    public static int fromTemperature(int kelvin) {
        double t = kelvin / 100.0;
        double red = t <= 66 ? 255 : 329.698727446 * Math.pow(t - 60, -0.1332047592);
        double green = t <= 66 ? 99.4708025861 * Math.log(t) - 161.1195681661 : 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        // Example at 6500 K: t is 65, so red is 255, green about 254.1 and blue about 250.0 before
        // clamping.
        double blue = t >= 66 ? 255 : (t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307);
        return Color.rgb(clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(double value) {
        // Limits the value to 0..255, then the cast truncates toward zero, so 254.9 becomes 254.
        return (int) Math.max(0, Math.min(255, value));
    }
}
