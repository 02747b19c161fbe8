/*
 * Cancel-button listener for the detected-country dialog. It closes the dialog and opens the
 * country picker from the fragment, so the manual choice comes back through
 * SettingsFragment.onActivityResult.
 */
package app.settings;

import android.content.Intent;

import com.quatedor.radar.speedcam.CountrySelector.CountrycodeActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

class CountryManualDialogListener implements SweetAlertDialog.OnSweetClickListener {
    final CountryClickListener clickListener;

    CountryManualDialogListener(CountryClickListener countryClickListener) {
        this.clickListener = countryClickListener;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        Intent intent = new Intent(this.clickListener.fragment.getContext(), CountrycodeActivity.class);
        intent.putExtra("bundle_update", true);
        // Must keep request code 5 so SettingsFragment.onActivityResult handles the result.
        this.clickListener.fragment.startActivityForResult(intent, 5);
    }
}
