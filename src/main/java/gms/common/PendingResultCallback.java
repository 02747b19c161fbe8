/*
 * Turns a stored status code and extras into a ConnectionResult when deliverResult runs. A zero
 * code counts as success unless hasResolution reports false; any other code is a failure. Before
 * onResultFailure is called, every failure sets the AddressStore state to 1 with null.
 */
package gms.common;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Callback that reports a {@link ConnectionResult} built from a status code and its extras.
 */
abstract class PendingResultCallback extends ClientCallback {

    protected abstract boolean hasResolution();

    protected abstract void onResultFailure(ConnectionResult connectionResult);

    public final int statusCode;
    public final Bundle extras;
    final AddressStore client;

    protected PendingResultCallback(AddressStore addressStore, int statusCode, Bundle extras) {
        super(addressStore, true);
        client = addressStore;
        this.statusCode = statusCode;
        this.extras = extras;
    }

    @Override
    protected final void deliverResult(Object result) {

        PendingIntent pendingIntent = null;

        // With status 0, a true from hasResolution ends the call with nothing done; a false
        // reports code 8 with no PendingIntent.
        if (statusCode == 0) {

            if (!hasResolution()) {
                AddressStore.updateState(client, 1, null);
                onResultFailure(new ConnectionResult(8, null));
            }

        } else {

            AddressStore.updateState(client, 1, null);
            if (extras != null) {
                // The PendingIntent comes from the "pendingIntent" extra; null extras or a missing
                // key leave it null.
                pendingIntent = extras.getParcelable("pendingIntent");
            }
            onResultFailure(new ConnectionResult(statusCode, pendingIntent));
        }
    }

    /**
     * Cancelling needs no cleanup here.
     */
    @Override
    protected final void onCancel() {
    }
}
