package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belnera.server.Store.text;

/**
 * Stand-in for the app's backend: pins (add, details, edit, delete, the paged list), their status
 * history, their images and the company documents. A company keeps its pins in its "pins" array
 * in the app's Pin JSON shape; each pin also holds its "history" (newest first) and "images",
 * which are answered on their own paths.
 */
final class PinRoutes {

    /** A status set from within this many feet of the pin counts as verified. */
    static final double VERIFIED_FEET = 500;
    private static final double EARTH_RADIUS_FEET = 20908137.152;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private PinRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store);

        b.route("POST", "api/v3/pins", ex -> {
            JsonObject pin = ex.json().getAsJsonObject();
            checkAddress(ex, pin, null);
            pin.remove("canEdit");
            numberAppointments(store, pin);
            create(store, ex.company, pin, ex.user, now());
            return answer(ex, pin);
        });
        b.route("GET", "api/v2/pins/paged", ex -> paged(ex));
        b.route("GET", "api/v2/pins/{id}", ex -> answer(ex, pin(ex)));
        b.route("PUT", "api/v2/pins/{id}", ex -> {
            JsonObject pin = editable(ex);
            JsonObject edit = ex.json().getAsJsonObject();
            checkAddress(ex, edit, pin);
            boolean sameStatus = "true".equalsIgnoreCase(ex.headers.getFirst("SaveTheSameStatus"));
            boolean changed = !text(pin, "status").equals(text(edit, "status"));
            for (String key : Arrays.asList("latitude", "longitude", "location", "status", "userName",
                    "userCurrentLatitude", "userCurrentLongitude", "customValues", "appointments")) {
                if (edit.has(key)) {
                    pin.add(key, edit.get(key));
                }
            }
            pin.addProperty("updateDate", now());
            numberAppointments(store, pin);
            if (changed || sameStatus) {
                addHistory(pin, ex.user, edit);
            }
            return answer(ex, pin);
        });
        b.route("DELETE", "api/v2/pins/{id}", ex -> {
            pins(ex.company).remove(editable(ex));
            return null;
        });
        b.route("GET", "api/v2/pins/{id}/history", ex -> pin(ex).get("history"));

        b.route("GET", "api/v2/pins/{id}/images", ex -> docs(pin(ex).getAsJsonArray("images")));
        b.route("POST", "api/v2/pins/{id}/images", ex -> upload(store, ex, pin(ex).getAsJsonArray("images")));
        b.route("DELETE", "api/v2/pins/images/{id}", ex -> {
            for (JsonObject pin : Store.objects(pins(ex.company))) {
                if (removeDoc(pin.getAsJsonArray("images"), ex.param("id"))) {
                    return null;
                }
            }
            throw new HttpError(404, BackendStandIn.message("No such image."));
        });

        b.route("GET", "api/account/docs", ex -> docs(companyDocs(ex.company)));
        b.route("POST", "api/account/docs", ex -> upload(store, ex, companyDocs(ex.company)));
        b.route("DELETE", "api/account/docs/{id}", ex -> {
            if (!removeDoc(companyDocs(ex.company), ex.param("id"))) {
                throw new HttpError(404, BackendStandIn.message("No such document."));
            }
            return null;
        });
    }

    /** The company's pins, the one place every route reads and writes them. */
    static JsonArray pins(JsonObject company) {
        if (!company.has("pins")) {
            company.add("pins", new JsonArray());
        }
        return company.getAsJsonArray("pins");
    }

    /**
     * Records a status set on the pin by this user from where "from" says the user stood, and
     * counts it.
     */
    /** Stores a new pin made by the user at this date: a fresh id, no images, its creation as its only change. */
    static void create(Store store, JsonObject company, JsonObject pin, JsonObject user, String date) {
        pin.addProperty("id", String.valueOf(store.nextId()));
        pin.addProperty("creationDate", date);
        pin.addProperty("updateDate", date);
        pin.addProperty("statusNumberOfChanges", 0);
        pin.add("history", new JsonArray());
        pin.add("images", new JsonArray());
        addHistory(pin, user, pin);
        pins(company).add(pin);
    }

    static void addHistory(JsonObject pin, JsonObject user, JsonObject from) {
        JsonObject item = new JsonObject();
        item.add("newStatus", pin.get("status"));
        item.add("updateUserName", user.get("emailAddress"));
        item.addProperty("updateDate", pin.get("updateDate").getAsString());
        double lat = number(from, "userCurrentLatitude");
        double lon = number(from, "userCurrentLongitude");
        item.addProperty("userCurrentLatitude", lat);
        item.addProperty("userCurrentLongitude", lon);
        item.addProperty("isUserLocationVerified", (lat != 0 || lon != 0)
                && feet(lat, lon, number(pin, "latitude"), number(pin, "longitude")) <= VERIFIED_FEET);
        JsonArray history = new JsonArray();
        history.add(item);
        history.addAll(pin.getAsJsonArray("history"));
        pin.add("history", history);
        pin.addProperty("statusNumberOfChanges", (int) number(pin, "statusNumberOfChanges") + 1);
    }

    /** Whether this user may change the pin: its own pins, or every pin for an administrator. */
    static boolean canEdit(JsonObject company, JsonObject user, JsonObject pin) {
        return Store.profile(company, user).get("isAdministrator").getAsBoolean()
                || text(user, "emailAddress").equalsIgnoreCase(text(pin, "userName"));
    }

    /** The pin as the app reads it: without the server's own lists, with the caller's right to edit. */
    private static JsonObject answer(Exchange ex, JsonObject pin) {
        JsonObject out = pin.deepCopy();
        out.remove("history");
        out.remove("images");
        out.addProperty("canEdit", canEdit(ex.company, ex.user, pin));
        return out;
    }

    private static JsonObject pin(Exchange ex) {
        for (JsonObject pin : Store.objects(pins(ex.company))) {
            if (text(pin, "id").equals(ex.param("id"))) {
                return pin;
            }
        }
        throw new HttpError(404, BackendStandIn.message("No such pin."));
    }

    private static JsonObject editable(Exchange ex) {
        JsonObject pin = pin(ex);
        if (!canEdit(ex.company, ex.user, pin)) {
            throw new HttpError(403, BackendStandIn.message("You don't have permission to edit this pin."));
        }
        return pin;
    }

    /** Refuses a second pin at the same address and unit, naming the pin already there. */
    private static void checkAddress(Exchange ex, JsonObject pin, JsonObject self) {
        String address = Store.addressKey(pin);
        for (JsonObject other : Store.objects(pins(ex.company))) {
            if (other != self && Store.addressKey(other).equals(address)) {
                JsonObject conflict = new JsonObject();
                conflict.add("pinId", other.get("id"));
                conflict.addProperty("hasPermissions", canEdit(ex.company, ex.user, other));
                throw new HttpError(409, conflict);
            }
        }
    }

    /** Gives each new appointment of the pin an id and the pin's id. */
    private static void numberAppointments(Store store, JsonObject pin) {
        if (!pin.has("appointments") || !pin.get("appointments").isJsonArray()) {
            pin.add("appointments", new JsonArray());
        }
        for (JsonObject a : Store.objects(pin.getAsJsonArray("appointments"))) {
            if (!a.has("id") || a.get("id").isJsonNull()) {
                a.addProperty("id", store.nextId());
            }
            a.add("pinId", pin.get("id"));
        }
    }

    /**
     * One page of the company's pins matching the search text and the filter (statuses, users,
     * update dates), in the asked order, each with only the asked custom values.
     */
    private static JsonObject paged(Exchange ex) {
        List<String> statuses = list(ex.query("statuses"));
        List<String> users = list(ex.query("users"));
        Date from = date(ex.query("startDate"));
        Date to = date(ex.query("endDate"));
        String search = ex.query("search") == null ? "" : ex.query("search").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject pin : Store.objects(pins(ex.company))) {
            Date updated = date(text(pin, "updateDate"));
            boolean ok = (statuses.isEmpty() || statuses.contains(text(pin, "status").toLowerCase()))
                    && (users.isEmpty() || users.contains(text(pin, "userName").toLowerCase()))
                    && (from == null || !updated.before(from)) && (to == null || !updated.after(to))
                    && (search.isEmpty() || searchText(pin).contains(search));
            if (ok) {
                found.add(pin);
            }
        }

        String[] order = (ex.query("orderBy") == null ? "UpdateDate desc" : ex.query("orderBy")).split(" ");
        Comparator<JsonObject> comparator;
        if (order[0].equalsIgnoreCase("Location.Address")) {
            comparator = Comparator.comparing((JsonObject p) -> text(p.getAsJsonObject("location"), "street").toLowerCase())
                    .thenComparingInt(p -> houseNumber(text(p.getAsJsonObject("location"), "houseNumber")));
        } else if (order[0].equalsIgnoreCase("Status")) {
            comparator = Comparator.comparing(p -> text(p, "status").toLowerCase());
        } else {
            comparator = Comparator.comparing(p -> date(text(p, "updateDate")));
        }
        found.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);

        int size = ex.query("pageSize") == null ? 100 : Integer.parseInt(ex.query("pageSize"));
        int page = ex.query("pageNumber") == null ? 1 : Integer.parseInt(ex.query("pageNumber"));
        List<String> ids = list(ex.query("definitionIds"));
        JsonArray results = new JsonArray();
        for (JsonObject pin : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            JsonObject out = answer(ex, pin);
            JsonArray values = new JsonArray();
            for (JsonObject cv : Store.objects(pin.getAsJsonArray("customValues"))) {
                if (ids.isEmpty() || ids.contains(text(cv, "definitionId"))) {
                    values.add(cv);
                }
            }
            out.add("customValues", values);
            results.add(out);
        }
        JsonObject result = new JsonObject();
        result.addProperty("totalCount", found.size());
        result.addProperty("totalPages", (found.size() + size - 1) / size);
        result.add("results", results);
        return result;
    }

    /** The address, the custom values and the status, lower case, for the list's search. */
    private static String searchText(JsonObject pin) {
        StringBuilder s = new StringBuilder(text(pin, "status"));
        for (Map.Entry<String, JsonElement> part : pin.getAsJsonObject("location").entrySet()) {
            s.append(' ').append(part.getValue().isJsonNull() ? "" : part.getValue().getAsString());
        }
        for (JsonObject cv : Store.objects(pin.getAsJsonArray("customValues"))) {
            s.append(' ').append(text(cv, "stringValue"));
        }
        return s.toString().toLowerCase();
    }

    private static int houseNumber(String number) {
        Matcher m = Pattern.compile("\\d+").matcher(number);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static JsonArray companyDocs(JsonObject company) {
        if (!company.has("docs")) {
            company.add("docs", new JsonArray());
        }
        return company.getAsJsonArray("docs");
    }

    /** The documents as the app reads them, without their content. */
    private static JsonArray docs(JsonArray docs) {
        JsonArray out = new JsonArray();
        for (JsonObject doc : Store.objects(docs)) {
            JsonObject d = doc.deepCopy();
            d.remove("content");
            out.add(d);
        }
        return out;
    }

    /** Keeps the file of a multipart upload with its name and content; answers the new Doc. */
    private static JsonObject upload(Store store, Exchange ex, JsonArray docs) {
        String type = ex.headers.getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        Matcher part = Pattern.compile("filename=\"([^\"]*)\"[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n").matcher(ex.body);
        if (!boundary.find() || !part.find()) {
            throw new HttpError(400, BackendStandIn.message("No file was sent."));
        }
        int end = ex.body.indexOf("\r\n--" + boundary.group(1), part.end());
        JsonObject doc = new JsonObject();
        int id = store.nextId();
        doc.addProperty("id", id);
        doc.addProperty("fileId", "file" + id);
        doc.addProperty("fileName", part.group(1));
        doc.addProperty("addedBy", text(ex.user, "firstName") + " " + text(ex.user, "lastName"));
        doc.addProperty("dateAdded", now());
        doc.addProperty("isImage", !part.group(1).toLowerCase().endsWith(".pdf"));
        doc.addProperty("content", ex.body.substring(part.end(), end < 0 ? ex.body.length() : end));
        docs.add(doc);
        JsonObject out = doc.deepCopy();
        out.remove("content");
        return out;
    }

    private static boolean removeDoc(JsonArray docs, String id) {
        for (JsonObject doc : Store.objects(docs)) {
            if (text(doc, "id").equals(id)) {
                docs.remove(doc);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds seed-pins.json to the companies it names: per user, their integrations; the pins,
     * dated "daysAgo" days back, with their history items dated the same way; the company docs.
     */
    private static void seed(Store store) {
        long now = System.currentTimeMillis();
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-pins.json").entrySet()) {
            JsonObject company = entry.getKey();
            JsonObject seed = entry.getValue().getAsJsonObject();
            for (Map.Entry<String, JsonElement> user : seed.getAsJsonObject("integrations").entrySet()) {
                Store.user(company, user.getKey()).add("integrations", user.getValue());
            }
            for (JsonObject pin : Store.objects(seed.getAsJsonArray("pins"))) {
                String date = format(new Date(now - pin.remove("daysAgo").getAsInt() * DAY));
                pin.addProperty("id", String.valueOf(store.nextId()));
                pin.addProperty("creationDate", date);
                pin.addProperty("updateDate", date);
                JsonArray history = new JsonArray();
                for (JsonObject item : Store.objects(pin.getAsJsonArray("history"))) {
                    item.addProperty("updateDate", format(new Date(now - item.remove("daysAgo").getAsInt() * DAY)));
                    item.addProperty("isUserLocationVerified", feet(number(item, "userCurrentLatitude"),
                            number(item, "userCurrentLongitude"), number(pin, "latitude"), number(pin, "longitude")) <= VERIFIED_FEET);
                    history.add(item);
                }
                pin.add("history", history);
                pin.addProperty("statusNumberOfChanges", history.size());
                pin.add("images", new JsonArray());
                pins(company).add(pin);
            }
            for (JsonObject doc : Store.objects(seed.getAsJsonArray("docs"))) {
                doc.addProperty("id", store.nextId());
                doc.addProperty("fileId", "file" + doc.get("id").getAsInt());
                doc.addProperty("dateAdded", format(new Date(now)));
                companyDocs(company).add(doc);
            }
        }
    }

    /** Great-circle distance in feet. */
    static double feet(double lat1, double lon1, double lat2, double lon2) {
        double u = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        double v = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        return 2 * EARTH_RADIUS_FEET * Math.asin(Math.sqrt(u * u
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * v * v));
    }

    private static String now() {
        return format(new Date());
    }

    /** The server's date format, in UTC, to the millisecond. */
    static String format(Date date) {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date);
    }

    /** A server date, with or without milliseconds; null when absent. */
    static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return utc("yyyy-MM-dd'T'HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new HttpError(400, BackendStandIn.message("Bad date: " + text));
        }
    }

    /** A date format of this pattern in UTC. */
    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** "a|b" as lower-case items; empty when absent. */
    static List<String> list(String joined) {
        List<String> items = new ArrayList<>();
        if (joined != null) {
            for (String item : joined.split("\\|")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim().toLowerCase());
                }
            }
        }
        return items;
    }

    private static double number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }
}
