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

    private static void apply(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
