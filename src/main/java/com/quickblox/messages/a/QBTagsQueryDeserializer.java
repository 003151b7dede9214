/*
 * Gson deserializer for QBTagsQuery: deserialize hands its input to parseTagsQuery, which maps a
 * JSON object through a separate default Gson instance.
 */
package com.quickblox.messages.a;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.quickblox.messages.model.QBTagsQuery;

import java.lang.reflect.Type;

public class QBTagsQueryDeserializer implements JsonDeserializer<QBTagsQuery> {
    @Override
    public QBTagsQuery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return parseTagsQuery(json, typeOfT, context);
    }

    public QBTagsQuery parseTagsQuery(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        QBTagsQuery tagsQuery = null;

        // Only JSON objects are mapped; arrays, primitives and JSON null skip this branch, so the
        // method returns null.
        if (json.isJsonObject()) {
            // A new Gson has no adapters registered, so parsing here never calls back into this
            // deserializer.
            Gson gson = new Gson();
            tagsQuery = gson.fromJson(json.toString(), QBTagsQuery.class);
        }

        return tagsQuery;
    }
}
