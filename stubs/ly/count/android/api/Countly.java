/*
 * Stand-in for the Countly analytics SDK of the old ly.count.android.api package, which no registry
 * serves. It sends nothing: it keeps each recorded event (key, segmentation, count) and logs it.
 */
package ly.count.android.api;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Countly {
    private static final String TAG = "Countly";
    private static final Countly instance = new Countly();

    public static class Event {
        public final String key;
        public final Map<String, String> segmentation;
        public final int count;

        Event(String key, Map<String, String> segmentation, int count) {
            this.key = key;
            this.segmentation = segmentation;
            this.count = count;
        }
    }

    /**
     * This public list is not part of the Countly SDK; tests read it and clear it.
     */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static Countly sharedInstance() {
        return instance;
    }

    public void init(Context context, String serverURL, String appKey) {
        Log.v(TAG, "init " + serverURL);
    }

    public void onStart() {
        Log.v(TAG, "onStart");
    }

    public void onStop() {
        Log.v(TAG, "onStop");
    }

    public void recordEvent(String key, int count) {
        recordEvent(key, null, count);
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count) {
        // Events are only kept and logged here, whereas the Countly SDK queues them and sends them
        // to the server passed to init.
        events.add(new Event(key, segmentation, count));
        Log.v(TAG, key + " " + segmentation + " x" + count);
    }
}
