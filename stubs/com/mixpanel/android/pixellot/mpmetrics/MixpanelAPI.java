// Stand-in for Mixpanel's MixpanelAPI: keeps super properties and tracked events; flush() logs and empties them.
package com.mixpanel.android.pixellot.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    private static final String TAG = "MixpanelAPI";
    private static final Map<List<Object>, MixpanelAPI> INSTANCES = new HashMap<>();

    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> queue = new ArrayList<>();

    /** One instance per token (and application). */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        List<Object> key = Arrays.asList(context.getApplicationContext(), token);
        MixpanelAPI api = INSTANCES.get(key);
        if (api == null) {
            api = new MixpanelAPI();
            INSTANCES.put(key, api);
        }
        return api;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    public void track(String event) {
        track(event, null);
    }

    /** Queues {"event": event, "properties": super properties overlaid by the given ones}. */
    public synchronized void track(String event, JSONObject properties) {
        JSONObject merged = new JSONObject();
        copy(superProperties, merged);
        copy(properties, merged);
        try {
            queue.add(new JSONObject().put("event", event).put("properties", merged));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot queue " + event, e);
        }
    }

    /** Hands every queued event to the log (tag MixpanelAPI, one line each) and empties the queue. */
    public synchronized void flush() {
        for (JSONObject event : queue) {
            Log.i(TAG, event.toString());
        }
        queue.clear();
    }

    private static void copy(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                Log.e(TAG, "Cannot copy " + key, e);
            }
        }
    }
}
