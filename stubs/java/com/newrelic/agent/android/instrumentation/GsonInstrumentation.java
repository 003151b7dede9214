package com.newrelic.agent.android.instrumentation;

import com.google.gson.Gson;

/** Stand-in for the New Relic agent's Gson instrumentation: hands the call on to Gson. */
public class GsonInstrumentation {

    public static <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
