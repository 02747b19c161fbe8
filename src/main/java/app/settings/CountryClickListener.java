/*
 * Starts the country choice when the country preference is clicked. It asks CountryUpdater for a
 * detected country. If one is found, it shows a two-button dialog whose confirm and cancel
 * listeners keep this object, so they can reach the fragment, the preferences and the preference.
 * If none is found, it opens the country picker directly. The fragment then finishes the change,
 * either through CountryAutoDialogListener or in its onActivityResult.
 */
package app.settings;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.Preference;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;
import com.quatedor.radar.speedcam.CountrySelector.CountryUpdater;
import com.quatedor.radar.speedcam.mapbox.R;

import cn.pedant.SweetAlert.SweetAlertDialog;

class CountryClickListener implements Preference.OnPreferenceClickListener {
    /**
     * These three fields are read directly by both dialog listeners and are set once here.
     */
    final SettingsFragment fragment;
    final SharedPreferences preferences;
    final Preference countryPreference;

    CountryClickListener(SettingsFragment settingsFragment, SharedPreferences sharedPreferences, Preference preference) {
        this.fragment = settingsFragment;
        this.preferences = sharedPreferences;
        this.countryPreference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A null result means no country was detected, and the code falls through to the manual
        // picker.
        CountrycodeActivity.Country detectedCountry = new CountryUpdater(this.fragment.getContext()).detectCountry();
        if (detectedCountry != null) {
            SweetAlertDialog dialog = new SweetAlertDialog(this.fragment.getContext(), SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(this.fragment.getString(R.string.chooseCountry))
                    .setContentText(String.format("%s %s", this.fragment.getString(R.string.chooseCountry_text), detectedCountry.getName()))
                    .setConfirmText(this.fragment.getString(R.string.chooseCountry_automatic))
                    .setCancelText(this.fragment.getString(R.string.chooseCountry_manual))
                    .setCancelClickListener(new CountryManualDialogListener(this))
                    .setConfirmClickListener(new CountryAutoDialogListener(this, detectedCountry));

            dialog.show();
        } else {
            Intent intent = new Intent(this.fragment.getContext(), CountrycodeActivity.class);
            // bundle_update is sent the same way on this path and on the cancel path of
            // CountryManualDialogListener.
            intent.putExtra("bundle_update", true);
            // Request code 5 routes the picker's result to the country branch in
            // SettingsFragment.onActivityResult.
            this.fragment.startActivityForResult(intent, 5);
        }
        // Returning false lets the preference's own click handling run too. The stored country
        // changes only through the dialog or the picker result.
        return false;
    }
}
