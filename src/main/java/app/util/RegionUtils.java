/*
 * Reads the default locale's country code; a locale with no country gives an empty string.
 */
package app.util;

import java.util.Locale;

/**
 * The phone's region: the country of its locale, such as "CN" or "US".
 */
public class RegionUtils {

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }
}
