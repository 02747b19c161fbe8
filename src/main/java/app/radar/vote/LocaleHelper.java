package app.radar.vote;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.mapbox.R;

import java.util.Locale;

/**
 * The language the user chose for the app, kept in the preferences and applied to the resources.
 */
public class LocaleHelper {

    // the settings' language list (pref_language) stores its language code under this key
    private static final String PREF_LANGUAGE = "pref_language";

    public static void applySavedLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, null);
        if (language != null) {
            apply(context, language);
        }
    }

    /** Keeps the chosen language (a code of the pref_language list) and applies it at once */
    public static void setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LANGUAGE, language).commit();
        apply(context, language);
        apply(context.getApplicationContext(), language);
    }

    /** The title in the language list of the language in use (the device's while none is chosen) */
    public static String getDisplayLanguage(Context context) {
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, Locale.getDefault().getLanguage());
        String[] codes = context.getResources().getStringArray(R.array.pref_language_values);
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                return context.getResources().getStringArray(R.array.pref_language_titles)[i];
            }
        }
        Locale locale = new Locale(code);
        return locale.getDisplayLanguage(locale);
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
