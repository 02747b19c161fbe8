/*
 * Callback for code that receives location updates one Location at a time.
 */
package reroute;

import android.location.Location;

public interface LocationConsumer {
    void onLocation(Location location);
}
