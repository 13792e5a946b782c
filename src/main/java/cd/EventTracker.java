package cd;

import android.app.Activity;
import android.util.Log;

/**
 * Page-view measurement (Gemius-style audience tracking). The Gemius SDK is not served here: each
 * page view goes to the log under the tag "EventTracker".
 */
public class EventTracker {

    public static void trackScreen(String label, Activity activity) {
        Log.i("EventTracker", "page view " + label + " (" + activity.getClass().getSimpleName() + ")");
    }
}
