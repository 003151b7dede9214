package com.onesignal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/** Stand-in for the OneSignal SDK: keeps the tags it is sent and logs them; no push service. */
public class OneSignal {

    private static final String TAG = "OneSignal";
    private static final JSONObject sTags = new JSONObject();

    /** Merges the given tags into the kept ones. */
    public static void sendTags(JSONObject tags) {
        synchronized (sTags) {
            try {
                Iterator<String> keys = tags.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    sTags.put(key, tags.get(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to keep tags " + e.getLocalizedMessage());
            }
            Log.i(TAG, "tags " + sTags);
        }
    }
}
