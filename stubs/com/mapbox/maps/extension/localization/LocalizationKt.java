// Stand-in for the Mapbox localization extension (com.mapbox.extension:maps-localization, not served):
// the plain renderer draws no labels, so there is nothing to translate.
package com.mapbox.maps.extension.localization;

import com.mapbox.maps.Style;

import java.util.Locale;

public final class LocalizationKt {
    /**
     * Does nothing, unlike Mapbox, which rewrites the style's label text for the locale.
     */
    public static void localizeLabels(Style style, Locale locale) {
    }
}
