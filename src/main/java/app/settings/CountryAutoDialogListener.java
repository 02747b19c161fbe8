/*
 * Handles the confirm button of the detected-country dialog. It saves the detected country as an
 * automatic choice, refreshes the country summary, and passes the country code to the settings
 * fragment. It reaches the fragment, the preferences and the country preference through the
 * CountryClickListener that created it, so it only works as the confirm listener built in that
 * class.
 */
package app.settings;

import android.annotation.TargetApi;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.RadarHelper;
import com.quatedor.radar.speedcam.mapbox.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

class CountryAutoDialogListener implements SweetAlertDialog.OnSweetClickListener {
    final CountryClickListener clickListener;
    final CountrycodeActivity.Country country;

    CountryAutoDialogListener(CountryClickListener countryClickListener, CountrycodeActivity.Country country) {
        this.clickListener = countryClickListener;
        this.country = country;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        // The flag, position and name go into one apply. apply updates the in-memory preferences
        // at once, so the read on the next line already sees the new position. This holds because
        // the fragment passes its default shared preferences here.
        this.clickListener.preferences.edit()
                .putBoolean(this.clickListener.fragment.getString(R.string.pref_key_automatic_country), true)
                .putString(this.clickListener.fragment.getString(R.string.pref_country), this.country.getPosition())
                .putString("countryname", this.country.getName())
                .apply();

        int selected_country = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this.clickListener.fragment.getContext()).getString(this.clickListener.fragment.getString(R.string.pref_country), "0"));
        // The stored position is one-based and the countries array is zero-based, so position 3
        // shows array entry 2, followed by the automatic label in brackets.
        this.clickListener.countryPreference.setSummary(String.format("%s (%s)", this.clickListener.fragment.getResources().getStringArray(R.array.countries)[selected_country - 1], this.clickListener.fragment.getResources().getString(R.string.chooseCountry_automatic)));
        if (SettingsFragment.getServerResponse(this.clickListener.fragment) != null) {
            // The direction flag is set on the response before applyCountry runs, so its
            // visibility update uses the new country.
            SettingsFragment.getServerResponse(this.clickListener.fragment).setDirectionEnabled(RadarHelper.isExcludedCountry(country.getPosition()));
        }
        // true makes applyCountry reload the database for this country instead of taking server
        // details from the response.
        SettingsFragment.applyCountryChange(this.clickListener.fragment, this.country.getPosition(), true);
    }
}
