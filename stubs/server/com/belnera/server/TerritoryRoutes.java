package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Stand-in for the app's backend: territories. A company keeps them in its "territories" array in
 * the app's Territory JSON shape (id, name, color, polygon of {latitude, longitude}, userIds).
 */
final class TerritoryRoutes {

    private TerritoryRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store);

        b.route("GET", "api/territories", ex -> territories(ex.company));
        b.route("POST", "api/territories", ex -> {
            JsonObject t = fields(ex, new JsonObject());
            t.addProperty("id", store.nextId());
            territories(ex.company).add(t);
            return t;
        });
        b.route("PUT", "api/territories/{id}", ex -> fields(ex, territory(ex)));
        b.route("DELETE", "api/territories/{id}", ex -> {
            territories(ex.company).remove(territory(ex));
            return null;
        });
    }

    static JsonArray territories(JsonObject company) {
        if (!company.has("territories")) {
            company.add("territories", new JsonArray());
        }
        return company.getAsJsonArray("territories");
    }

    /** The {id} territory of the caller's company, or 404. */
    private static JsonObject territory(Exchange ex) {
        for (JsonObject t : Store.objects(territories(ex.company))) {
            if (t.get("id").getAsString().equals(ex.param("id"))) {
                return t;
            }
        }
        throw new HttpError(404, BackendStandIn.message("No such territory."));
    }

    /** Copies name, color, polygon and userIds from the request body into t. */
    private static JsonObject fields(Exchange ex, JsonObject t) {
        JsonObject body = ex.json().getAsJsonObject();
        for (String key : new String[] {"name", "color", "polygon", "userIds"}) {
            if (body.has(key)) {
                t.add(key, body.get(key));
            }
        }
        return t;
    }

    private static void seed(Store store) {
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-territories.json").entrySet()) {
            JsonObject company = entry.getKey();
            for (JsonObject t : Store.objects(entry.getValue().getAsJsonArray())) {
                t.addProperty("id", store.nextId());
                territories(company).add(t);
            }
        }
    }
}
