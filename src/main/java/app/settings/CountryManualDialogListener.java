package app.settings;

import android.content.Intent;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;

import dialogs.ActionDialog;

/**
 * Picks the country by hand. It opens the same picker as CountryClickListener does when no country
 * is detected.
 */
class CountryManualDialogListener implements ActionDialog.OnDialogClickListener {
    final CountryClickListener clickListener;

    CountryManualDialogListener(CountryClickListener countryClickListener) {
        this.clickListener = countryClickListener;
    }

    @Override
    public void onClick(ActionDialog dialog) {
        dialog.close();
        Intent intent = new Intent(this.clickListener.fragment.N(), CountrycodeActivity.class);
        intent.putExtra("bundle_update", true);
        // Must keep request code 5 so SettingsFragment.J0 handles the result.
        this.clickListener.fragment.startActivityForResult(intent, 5);
    }
}
