package app.radar.vote;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.radar.ParcelableLatLng;

/**
 * Looks up the street address of a position with the platform Geocoder, off the main thread. The
 * lookup starts in the constructor; the listener gets the Address, or null when none is found, on
 * the main thread, unless cancel() came first. Found addresses are kept for the app's lifetime;
 * force looks up again.
 */
public class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {

    private static final Map<String, Address> found = new HashMap<>();

    public interface AddressListener {
        void onAddress(Address address);
    }

    public interface PreExecuteListener {
        void onPreExecute();
    }

    private final Context context;
    private final ParcelableLatLng position;
    private final PreExecuteListener preListener;
    private final AddressListener listener;
    private final String key;

    public ReverseGeocodeTask(Context context, ParcelableLatLng position, PreExecuteListener preListener, AddressListener listener, boolean force) {
        this.context = context.getApplicationContext();
        this.position = position;
        this.preListener = preListener;
        this.listener = listener;
        key = position.getLatitude() + "," + position.getLongitude();
        if (!force && found.containsKey(key)) {
            listener.onAddress(found.get(key));
        } else {
            execute();
        }
    }

    @Override
    protected void onPreExecute() {
        if (preListener != null) preListener.onPreExecute();
    }

    @Override
    protected Address doInBackground(Void... voids) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            // no geocoder service or no network: no address
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address != null) found.put(key, address);
        listener.onAddress(address);
    }

    public void cancel() {
        cancel(true);
    }
}
