/*
 * Stores a chosen language tag under "language" in the private "app_settings" preferences and
 * builds Contexts whose resources use it. wrapWithSavedLocale returns the base Context unchanged
 * when no tag is saved. Otherwise it goes through createLocaleContext, which also changes the
 * JVM-wide default Locale as a side effect.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageHelper {

    public static Context wrapWithSavedLocale(Context base) {
        String language = getSavedLanguage(base);
        // null means no language was saved, for example after clearSavedLanguage, so the system
        // locale stays in effect.
        if (language == null) {
            return base;
        }
        return createLocaleContext(base, language);
    }

    public static void clearSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // apply() writes asynchronously; a getSavedLanguage right afterwards still sees the
        // removal through the same preferences object.
        prefs.edit().remove("language").apply();
    }

    public static String getSavedLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return prefs.getString("language", null);
    }

    public static void saveLanguage(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        prefs.edit().putString("language", language).apply();
    }

    public static Context createLocaleContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Tags such as "zh-TW" are split into language "zh" and country "TW"; any other tag, such
        // as "en", is used whole as the language.
        if (language.contains("zh-")) {
            String[] array = language.split("-");
            locale = new Locale(array[0], array[1]);
        }
        Locale.setDefault(locale);//设置为默认语言，其他地方才有用
        Resources resources = context.getResources();
        // The configuration is copied, so the Resources passed in keep their own configuration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // The layout direction follows the locale, for example right-to-left for "ar".
        configuration.setLayoutDirection(locale);  // 设置布局方向
        // The locale applies only to the returned Context; the one passed in is not changed.
        return context.createConfigurationContext(configuration);
    }

}
