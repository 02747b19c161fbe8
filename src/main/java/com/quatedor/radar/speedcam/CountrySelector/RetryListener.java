package com.quatedor.radar.speedcam.CountrySelector;

import x1.k_2;

/**
 * On confirm, repeats the selection of the same list row with the same preferences.
 */
class RetryListener implements k_2.c_2 {

    final CountryCheckCallback callback;

    RetryListener(final CountryCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(k_2 dialog) {
        dialog.i();
        CountrycodeActivity.selectCountryFromListener(callback.activity, callback.index, callback.preferences);
    }
}
