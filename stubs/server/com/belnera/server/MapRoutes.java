package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.belnera.server.Store.text;

/**
 * Stand-in for the app's backend: the map's pins and clusters of a box, bulk actions on the pins
 * inside a drawn polygon, and the team's last positions. Pins are the company's "pins" array that
 * PinRoutes keeps.
 */
final class MapRoutes {

    /** From this zoom level on every pin is sent on its own. */
    private static final int PINS_FROM_ZOOM = 16;
    /** Below it, pins closer than one cell of this many pixels (256 px world at zoom 0) form a cluster. */
    private static final int CELL_PX = 64;

    private MapRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store);

        b.route("GET", "api/v3/pins/clusters", ex -> {
            JsonObject result = new JsonObject();
            JsonArray hidden = new JsonArray();
            result.add("clusters", clusters(ex, hidden));
            result.add("nonVisiblePins", hidden);
            return result;
        });
        b.route("GET", "api/v2/pins/clusters", ex -> clusters(ex, new JsonArray()));

        b.route("POST", "api/groupactions/pin/delete/count", ex -> inside(ex).size());
        b.route("PUT", "api/groupactions/pin/delete", ex -> {
            for (JsonObject pin : inside(ex)) {
                PinRoutes.pins(ex.company).remove(pin);
            }
            return null;
        });
        b.route("PUT", "api/groupactions/pin/reassign", ex -> {
            JsonObject user = ex.query("username") == null ? null : Store.user(ex.company, ex.query("username"));
            if (user == null) {
                throw new HttpError(400, BackendStandIn.message("No such user."));
            }
            for (JsonObject pin : inside(ex)) {
                pin.add("userName", user.get("emailAddress"));
                pin.addProperty("updateDate", PinRoutes.format(new Date()));
            }
            return null;
        });
        b.route("PUT", "api/groupactions/pin/changestatus", ex -> {
            String status = status(ex.company, ex.query("status"));
            for (JsonObject pin : inside(ex)) {
                pin.addProperty("status", status);
                pin.addProperty("updateDate", PinRoutes.format(new Date()));
                PinRoutes.addHistory(pin, ex.user, new JsonObject());
            }
            return null;
        });

        b.route("GET", "api/usertracking/activeusers", ex -> {
            if (!Store.profile(ex.company, ex.user).get("canAccessFindMyTeam").getAsBoolean()) {
                throw new HttpError(403, BackendStandIn.message("You don't have permission to find your team."));
            }
            JsonObject locations = ex.company.has("locations") ? ex.company.getAsJsonObject("locations") : new JsonObject();
            JsonArray active = new JsonArray();
            for (JsonObject u : Store.users(ex.company)) {
                String email = text(u, "emailAddress").toLowerCase();
                if (u != ex.user && "active".equals(text(u, "currentStatus")) && locations.has(email)) {
                    active.add(locations.get(email));
                }
            }
            return active;
        });
    }

    /**
     * The pins of the asked box that pass the filter (statuses, users, update dates), as single
     * pins and clusters with the total and the count per status; the box's pins the filter leaves
     * out go to hidden.
     */
    private static JsonObject clusters(Exchange ex, JsonArray hidden) {
        double north = number(ex, "nelat");
        double east = number(ex, "nelon");
        double south = number(ex, "swlat");
        double west = number(ex, "swlon");
        int zoom = (int) number(ex, "zoomLevel");
        List<String> statuses = PinRoutes.list(ex.query("statuses"));
        List<String> users = PinRoutes.list(ex.query("users"));
        Date from = PinRoutes.date(ex.query("startDate"));
        Date to = PinRoutes.date(ex.query("endDate"));

        Map<String, List<JsonObject>> cells = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject status : Store.objects(Store.ordered(ex.company.getAsJsonArray("statuses")))) {
            counts.put(text(status, "name"), 0);
        }
        int count = 0;
        for (JsonObject pin : Store.objects(PinRoutes.pins(ex.company))) {
            double lat = pin.get("latitude").getAsDouble();
            double lon = pin.get("longitude").getAsDouble();
            boolean inBox = lat >= south && lat <= north && (west <= east ? lon >= west && lon <= east : lon >= west || lon <= east);
            if (!inBox) {
                continue;
            }
            Date updated = PinRoutes.date(text(pin, "updateDate"));
            boolean shown = (statuses.isEmpty() || statuses.contains(text(pin, "status").toLowerCase()))
                    && (users.isEmpty() || users.contains(text(pin, "userName").toLowerCase()))
                    && (from == null || !updated.before(from)) && (to == null || !updated.after(to));
            if (!shown) {
                hidden.add(nonVisible(ex, pin));
                continue;
            }
            count++;
            counts.merge(text(pin, "status"), 1, Integer::sum);
            double world = 256 * Math.pow(2, zoom);
            double sin = Math.sin(Math.toRadians(lat));
            long x = (long) ((lon + 180) / 360 * world / CELL_PX);
            long y = (long) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world / CELL_PX);
            String cell = zoom >= PINS_FROM_ZOOM ? text(pin, "id") : x + ":" + y;
            cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(pin);
        }

        JsonArray markers = new JsonArray();
        for (List<JsonObject> cell : cells.values()) {
            JsonObject marker = new JsonObject();
            marker.addProperty("count", cell.size());
            if (cell.size() == 1) {
                JsonObject pin = cell.get(0);
                marker.add("id", pin.get("id"));
                marker.add("location", pin.get("location"));
                marker.add("lat", pin.get("latitude"));
                marker.add("lon", pin.get("longitude"));
                marker.add("status", pin.get("status"));
                marker.add("statusNumberOfChanges", pin.get("statusNumberOfChanges"));
            } else {
                double lat = 0;
                double lon = 0;
                for (JsonObject pin : cell) {
                    lat += pin.get("latitude").getAsDouble() / cell.size();
                    lon += pin.get("longitude").getAsDouble() / cell.size();
                }
                marker.addProperty("lat", lat);
                marker.addProperty("lon", lon);
            }
            markers.add(marker);
        }
        JsonArray statusCounts = new JsonArray();
        counts.forEach((status, n) -> {
            if (n > 0) {
                JsonObject sc = new JsonObject();
                sc.addProperty("status", status);
                sc.addProperty("count", n);
                statusCounts.add(sc);
            }
        });
        JsonObject metadata = new JsonObject();
        metadata.add("statusCounts", statusCounts);
        JsonObject result = new JsonObject();
        result.addProperty("count", count);
        result.add("markers", markers);
        result.add("metadata", metadata);
        return result;
    }

    private static JsonObject nonVisible(Exchange ex, JsonObject pin) {
        JsonObject l = pin.getAsJsonObject("location");
        JsonObject p = new JsonObject();
        p.add("pinID", pin.get("id"));
        p.addProperty("canView", true);
        p.addProperty("canEdit", PinRoutes.canEdit(ex.company, ex.user, pin));
        for (String part : new String[] {"houseNumber", "street", "unit", "city"}) {
            p.add(part, l.get(part));
        }
        return p;
    }

    /** The pins inside the request's "boundingpoligon" that the caller may change. */
    private static List<JsonObject> inside(Exchange ex) {
        JsonElement body = ex.json();
        JsonArray polygon = body.isJsonObject() && body.getAsJsonObject().has("boundingpoligon")
                ? body.getAsJsonObject().getAsJsonArray("boundingpoligon") : new JsonArray();
        if (polygon.size() < 3) {
            throw new HttpError(400, BackendStandIn.message("The polygon needs three points or more."));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject pin : Store.objects(PinRoutes.pins(ex.company))) {
            if (Store.contains(polygon, "latitude", "longitude", pin.get("latitude").getAsDouble(), pin.get("longitude").getAsDouble())
                    && PinRoutes.canEdit(ex.company, ex.user, pin)) {
                found.add(pin);
            }
        }
        return found;
    }

    /** The company's status of that name, or 400. */
    private static String status(JsonObject company, String name) {
        for (JsonObject status : Store.objects(company.getAsJsonArray("statuses"))) {
            if (text(status, "name").equalsIgnoreCase(name == null ? "" : name.trim())) {
                return text(status, "name");
            }
        }
        throw new HttpError(400, BackendStandIn.message("No such status."));
    }

    /**
     * Adds seed-map.json to the companies it names: pins dated "daysAgo" days back, each with one
     * history item by its user, and users' last positions dated "minutesAgo" minutes back.
     */
    private static void seed(Store store) {
        long now = System.currentTimeMillis();
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-map.json").entrySet()) {
            JsonObject company = entry.getKey();
            JsonObject seed = entry.getValue().getAsJsonObject();
            for (JsonObject pin : Store.objects(seed.getAsJsonArray("pins"))) {
                String date = PinRoutes.format(new Date(now - pin.remove("daysAgo").getAsInt() * 24L * 60 * 60 * 1000));
                PinRoutes.create(store, company, pin, Store.user(company, text(pin, "userName")), date);
            }
            if (!company.has("locations")) {
                company.add("locations", new JsonObject());
            }
            SimpleDateFormat iso = PinRoutes.utc("yyyy-MM-dd'T'HH:mm:ss'Z'");
            for (Map.Entry<String, JsonElement> location : seed.getAsJsonObject("locations").entrySet()) {
                JsonObject l = location.getValue().getAsJsonObject();
                l.addProperty("Date", iso.format(new Date(now - l.remove("minutesAgo").getAsInt() * 60L * 1000)));
                company.getAsJsonObject("locations").add(location.getKey(), l);
            }
        }
    }

    private static double number(Exchange ex, String name) {
        if (ex.query(name) == null) {
            throw new HttpError(400, BackendStandIn.message(name + " is required."));
        }
        return Double.parseDouble(ex.query(name));
    }
}
