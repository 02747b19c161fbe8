package app.radar.vote;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The language the user chose for the app, kept in the preferences and applied to the resources.
 */
public class LocaleHelper {

    private static final String PREF_LANGUAGE = "app_language";

    public static void applySavedLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, null);
        if (language != null) {
            apply(context, language);
        }
    }

    /** The language the app speaks: the one the user chose, else the device's. */
    public static String getLanguageCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, Locale.getDefault().getLanguage());
    }

    private static void apply(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
