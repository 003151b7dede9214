package com.belnera.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the app's backend: the in-memory store of companies (settings, statuses, fields, teams, users, userTracking and its period), seeded from JSON. */
public class Store {

    /** The Me flags a user's "rights" grant; "all" grants every one. */
    public static final List<String> RIGHTS = Arrays.asList("isAdministrator", "canManageUsers",
            "canImportPins", "canShareReports", "canAccessTerritories", "canAccessCompanyHierarchy",
            "canAccessTeamPinPermissions", "canAccessLeaderboard", "canAccessSettings", "canAccessChat",
            "canAccessLocationVerification", "canAccessLeadMachine", "canAccessCalendar",
            "canAccessFindMyTeam", "canAccessIntegrations", "canAccessTapOnRoof");

    public final String supportedAndroidVersion;
    public final List<String> envs = new ArrayList<>();
    public final List<JsonObject> companies = new ArrayList<>();
    private int lastId;

    Store(InputStream seed) {
        JsonObject root = parse(seed);
        supportedAndroidVersion = root.get("supportedAndroidVersion").getAsString();
        for (JsonElement env : root.getAsJsonArray("envs")) {
            envs.add(env.getAsString());
        }
        companies.addAll(objects(root.getAsJsonArray("companies")));
        lastId = maxId(root);
    }

    private static JsonObject parse(InputStream json) {
        return new JsonParser().parse(new InputStreamReader(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The parts of a seed file beside this class by the company each is named after; parts naming no company are left out. */
    public Map<JsonObject, JsonElement> seed(String file) {
        Map<JsonObject, JsonElement> parts = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : parse(Store.class.getResourceAsStream(file)).entrySet()) {
            JsonObject company = company(entry.getKey());
            if (company != null) {
                parts.put(company, entry.getValue());
            }
        }
        return parts;
    }

    /** A fresh id, above every id in the store. */
    public int nextId() {
        return ++lastId;
    }

    public JsonObject company(String name) {
        for (JsonObject c : companies) {
            if (c.get("companyName").getAsString().equalsIgnoreCase(name.trim())) {
                return c;
            }
        }
        return null;
    }

    public static List<JsonObject> users(JsonObject company) {
        return objects(company.getAsJsonArray("users"));
    }

    /** The company's user with this email or user id, or null. */
    public static JsonObject user(JsonObject company, String emailOrId) {
        for (JsonObject u : users(company)) {
            if (u.get("emailAddress").getAsString().equalsIgnoreCase(emailOrId.trim())
                    || u.get("userId").getAsString().equals(emailOrId)) {
                return u;
            }
        }
        return null;
    }

    /** The active user of that company with that email and password, or null. */
    public JsonObject authenticate(JsonObject company, String email, String password) {
        JsonObject u = company == null ? null : user(company, email);
        boolean ok = u != null && u.get("password").getAsString().equals(password)
                && "active".equals(u.get("currentStatus").getAsString());
        return ok ? u : null;
    }

    /** The user as Me and UserDetails read it: no password, every right as a flag, derived fields filled. */
    public static JsonObject profile(JsonObject company, JsonObject user) {
        JsonObject p = user.deepCopy();
        p.remove("password");
        JsonElement rights = p.remove("rights");
        for (String right : RIGHTS) {
            boolean granted = rights != null && ((rights.isJsonPrimitive() && "all".equals(rights.getAsString()))
                    || (rights.isJsonArray() && rights.getAsJsonArray().contains(new JsonPrimitive(right))));
            p.addProperty(right, granted);
        }
        p.addProperty("isActive", "active".equals(user.get("currentStatus").getAsString()));
        boolean manages = false;
        for (JsonObject u : users(company)) {
            manages |= u.has("managerId") && u.get("managerId").getAsInt() == user.get("userId").getAsInt();
        }
        p.addProperty("hasManagedUsers", manages);
        if (company.has("externalPaymentsSystemId")) {
            p.add("externalPaymentsSystemId", company.get("externalPaymentsSystemId"));
        }
        if (!p.has("integrations")) {
            p.add("integrations", new JsonArray());
        }
        return p;
    }

    public static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** The value under the key as trimmed text; "" when the object or the value is missing or null. */
    public static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    /** Where a pin or lead is, as one key: its location's house number, street, city and unit in lower case. */
    public static String addressKey(JsonObject item) {
        JsonObject l = item.has("location") && item.get("location").isJsonObject() ? item.getAsJsonObject("location") : null;
        StringBuilder key = new StringBuilder();
        for (String part : Arrays.asList("houseNumber", "street", "city", "unit")) {
            key.append(text(l, part).toLowerCase()).append('|');
        }
        return key.toString();
    }

    /**
     * Whether the point is inside the polygon of points with these coordinate keys. Even-odd rule:
     * a ray going east from the point crosses the polygon's edges an odd number of times.
     */
    public static boolean contains(JsonArray polygon, String latKey, String lonKey, double lat, double lon) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            JsonObject a = polygon.get(i).getAsJsonObject();
            JsonObject b = polygon.get(j).getAsJsonObject();
            double aLat = a.get(latKey).getAsDouble();
            double bLat = b.get(latKey).getAsDouble();
            if ((aLat > lat) != (bLat > lat)) {
                double aLon = a.get(lonKey).getAsDouble();
                double bLon = b.get(lonKey).getAsDouble();
                if (lon < aLon + (lat - aLat) / (bLat - aLat) * (bLon - aLon)) {
                    in = !in;
                }
            }
        }
        return in;
    }

    /** The array's objects sorted by their "order". */
    public static JsonArray ordered(JsonArray array) {
        List<JsonObject> list = objects(array);
        list.sort(Comparator.comparingInt(o -> o.get("order").getAsInt()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static int maxId(JsonElement e) {
        int max = 0;
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                max = Math.max(max, maxId(item));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                boolean id = entry.getKey().equals("id") || entry.getKey().equals("userId");
                max = Math.max(max, id ? entry.getValue().getAsInt() : maxId(entry.getValue()));
            }
        }
        return max;
    }
}
