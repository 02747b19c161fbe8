/*
 * Handles the result of the country database download started by
 * CountrycodeActivity.selectCountryAt. It closes the progress dialog, then either returns the
 * chosen country to the caller with RESULT_OK or shows an error dialog with a retry button. That
 * retry button is a RetryListener that reads this object's fields to run the same selection again.
 * Before finishing, each success path marks the result as sent, so the activity's onDestroy does
 * not replace it with RESULT_CANCELED.
 */
package com.quatedor.radar.speedcam.CountrySelector;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quatedor.radar.speedcam.mapbox.R;

import cn.pedant.SweetAlert.SweetAlertDialog;
import config.AdConfig;

class CountryCheckCallback implements DbDownloader.DownloadCallback {

    final CountrycodeActivity activity;
    final CountrycodeActivity.Country country;
    final SharedPreferences preferences;
    /**
     * Position in the activity's name-sorted list, not the Country's own position string;
     * RetryListener passes it back to selectCountryAt unchanged.
     */
    final int index;

    CountryCheckCallback(final CountrycodeActivity activity, final CountrycodeActivity.Country country, final SharedPreferences preferences, final int index) {
        this.activity = activity;
        this.country = country;
        this.preferences = preferences;
        this.index = index;
    }

    /**
     * Every outcome first calls dismissWithAnimation() on the current progressDialog, then either finishes with
     * RESULT_OK or replaces that dialog with the retry one.
     */
    @Override
    public void onComplete(boolean downloaded, boolean failed, AdConfig adConfig) {
        CountrycodeActivity.getProgressDialog(activity).dismissWithAnimation();
        // Not failed: the result carries name, position and the ad config under "srvrsps".
        if (!failed) {
            // This must happen before finish(), because onDestroy checks resultSent to decide
            // whether to overwrite the result with RESULT_CANCELED.
            CountrycodeActivity.setResultSent(activity,true);
            final Intent data = new Intent();
            data.putExtra("countryname", country.getName());
            data.putExtra("countrycode", country.getPosition());
            data.putExtra("srvrsps", adConfig);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // Failed: it succeeds only if a version above 0 was stored, e.g. under key
            // "dbversion7" for position "7".
            boolean installAvailable = preferences.getInt("dbversion" + country.getPosition(), 0) > 0;
            // This path returns no "srvrsps" extra, so the caller receives only the code and the
            // name.
            if (installAvailable) {
                CountrycodeActivity.setResultSent(activity,true);
                Intent data = new Intent();
                data.putExtra("countrycode", country.getPosition());
                data.putExtra("countryname", country.getName());
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {

                // The error dialog goes into the activity's progressDialog slot, so onStop
                // dismisses it and the next selectCountryAt dismisses it if it is still showing.
                CountrycodeActivity.setProgressDialog(activity, new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(activity.getString(R.string.error))
                        .setContentText(activity.getString(R.string.error_subtitle))
                        .setConfirmText(activity.getString(R.string.retry))
                        .setConfirmClickListener(new RetryListener(this))
                        .setCancelText(activity.getString(R.string.cancel)));
                CountrycodeActivity.getProgressDialog(activity).show();
            }
        }
    }
}
