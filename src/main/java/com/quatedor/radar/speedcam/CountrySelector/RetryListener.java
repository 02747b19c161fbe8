/*
 * Confirm handler of the error dialog shown by CountryCheckCallback: it closes the dialog and runs
 * the country selection again with the callback's saved list index and preferences.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import cn.pedant.SweetAlert.SweetAlertDialog;

class RetryListener implements SweetAlertDialog.OnSweetClickListener {

    final CountryCheckCallback callback;

    RetryListener(final CountryCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        CountrycodeActivity.selectCountryFromListener(callback.activity, callback.index, callback.preferences);
    }
}
