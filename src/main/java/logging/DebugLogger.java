package logging;

import android.util.Log;

/**
 * Debug log sink of the voice alerts.
 */
public class DebugLogger {

    public static void log(String message) {
        Log.d("DebugLogger", message);
    }
}
