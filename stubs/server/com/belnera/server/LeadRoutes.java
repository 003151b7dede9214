package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.belnera.server.Store.text;

/**
 * Stand-in for the app's backend: the lead machine. A company keeps the leads it can buy
 * ("leads", each with a position, an address, contact details and attributes), the criteria they
 * are searched by, named presets of criteria and the history of its imports. An import turns the
 * matching leads into pins in the company's "pins" (see PinRoutes), and a territory in its
 * "territories" (see TerritoryRoutes) when asked.
 */
final class LeadRoutes {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private LeadRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store);

        b.route("GET", "api/leads/history", ex -> array(ex.company, "leadHistory"));
        b.route("GET", "api/leads/metadata", ex -> array(ex.company, "leadCriteria"));
        b.route("POST", "api/leads/count", ex -> matching(ex.company, ex.json().getAsJsonObject()).size());
        b.route("GET", "api/leads/metadata/criteria", ex -> {
            JsonArray names = new JsonArray();
            presets(ex.company).keySet().forEach(names::add);
            return names;
        });
        b.route("GET", "api/leads/metadata/criteria/{name}", ex -> {
            JsonElement preset = presets(ex.company).get(ex.param("name"));
            if (preset == null) {
                throw new HttpError(404, BackendStandIn.message("No preset named " + ex.param("name") + "."));
            }
            return preset;
        });
        b.route("POST", "api/leads/metadata/criteria/{name}", ex -> {
            JsonArray params = ex.json().getAsJsonArray();
            for (JsonObject param : Store.objects(params)) {
                criterion(ex.company, text(param, "code"));
            }
            presets(ex.company).add(ex.param("name"), params);
            return null;
        });
        b.route("POST", "api/leads", ex -> importLeads(store, ex));
    }

    /**
     * Makes a pin of each matching lead, owned by the assigned user with the target status, then
     * the territory when asked, and records the import (newest first). Refuses with a message when
     * the Do Not Call agreement is not signed, the status or user is unknown, the territory has no
     * name or no lead matches.
     */
    private static JsonObject importLeads(Store store, Exchange ex) {
        JsonObject input = ex.json().getAsJsonObject();
        if (!input.has("agreementSigned") || !input.get("agreementSigned").getAsBoolean()) {
            throw new HttpError(400, BackendStandIn.message("Please accept the Do Not Call agreement to import leads."));
        }
        String status = text(input, "targetStatus");
        boolean knownStatus = false;
        for (JsonObject s : Store.objects(ex.company.getAsJsonArray("statuses"))) {
            knownStatus |= text(s, "name").equals(status);
        }
        JsonObject owner = Store.user(ex.company, text(input, "userAssignedTo"));
        if (!knownStatus || owner == null) {
            throw new HttpError(400, BackendStandIn.message("Unknown status or user."));
        }
        boolean territory = input.has("createTerritory") && input.get("createTerritory").getAsBoolean();
        if (territory && text(input, "territoryName").isEmpty()) {
            throw new HttpError(400, BackendStandIn.message("Please name the territory."));
        }
        List<JsonObject> leads = matching(ex.company, input);
        if (leads.isEmpty()) {
            throw new HttpError(400, BackendStandIn.message("No leads match this area and criteria."));
        }

        String now = format(new Date());
        for (JsonObject lead : leads) {
            JsonObject pin = new JsonObject();
            pin.add("latitude", lead.get("lat"));
            pin.add("longitude", lead.get("lon"));
            pin.add("location", lead.get("location").deepCopy());
            pin.addProperty("status", status);
            pin.add("userName", owner.get("emailAddress"));
            JsonArray values = new JsonArray();
            for (String[] field : new String[][] {{"Name", "name"}, {"Phone", "phone"}, {"Email", "email"}}) {
                for (JsonObject f : Store.objects(ex.company.getAsJsonArray("fields"))) {
                    if (text(f, "name").equals(field[0])) {
                        JsonObject value = new JsonObject();
                        value.add("definitionId", f.get("id"));
                        value.add("stringValue", lead.get(field[1]));
                        value.add("value", lead.get(field[1]));
                        values.add(value);
                    }
                }
            }
            pin.add("customValues", values);
            pin.add("appointments", new JsonArray());
            PinRoutes.create(store, ex.company, pin, ex.user, now);
        }

        if (territory) {
            JsonObject t = new JsonObject();
            t.addProperty("id", store.nextId());
            t.addProperty("name", text(input, "territoryName"));
            t.addProperty("color", "#FF0000");
            JsonArray polygon = new JsonArray();
            for (JsonObject point : Store.objects(input.getAsJsonArray("polygon"))) {
                JsonObject vertex = new JsonObject();
                vertex.add("latitude", point.get("lat"));
                vertex.add("longitude", point.get("lon"));
                polygon.add(vertex);
            }
            t.add("polygon", polygon);
            JsonArray userIds = new JsonArray();
            userIds.add(owner.get("userId"));
            t.add("userIds", userIds);
            TerritoryRoutes.territories(ex.company).add(t);
        }

        JsonObject entry = historyEntry(store, ex.company, now, leads.size());
        JsonArray history = new JsonArray();
        history.add(entry);
        history.addAll(array(ex.company, "leadHistory"));
        ex.company.add("leadHistory", history);
        return entry;
    }

    /**
     * The company's leads inside the input's polygon that meet every search param and are not a pin
     * yet (no pin at the same address). A param naming no criterion is refused.
     */
    private static List<JsonObject> matching(JsonObject company, JsonObject input) {
        JsonArray polygon = input.getAsJsonArray("polygon");
        List<JsonObject> params = input.has("searchParams") && input.get("searchParams").isJsonArray()
                ? Store.objects(input.getAsJsonArray("searchParams")) : new ArrayList<>();
        List<String> taken = new ArrayList<>();
        for (JsonObject pin : Store.objects(PinRoutes.pins(company))) {
            taken.add(Store.addressKey(pin));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject lead : Store.objects(array(company, "leads"))) {
            boolean ok = Store.contains(polygon, "lat", "lon", lead.get("lat").getAsDouble(), lead.get("lon").getAsDouble())
                    && !taken.contains(Store.addressKey(lead));
            for (JsonObject param : params) {
                ok &= meets(criterion(company, text(param, "code")), lead.getAsJsonObject("attributes"), param);
            }
            if (ok) {
                found.add(lead);
            }
        }
        return found;
    }

    /** The lead's value of the param's criterion is value1 or one of its comma-separated codes. */
    private static boolean meets(JsonObject criterion, JsonObject attributes, JsonObject param) {
        return Arrays.asList(text(param, "value1").split(",")).contains(text(attributes, text(criterion, "code")));
    }

    private static JsonObject criterion(JsonObject company, String code) {
        for (JsonObject c : Store.objects(array(company, "leadCriteria"))) {
            if (text(c, "code").equals(code)) {
                return c;
            }
        }
        throw new HttpError(400, BackendStandIn.message("Unknown criterion " + code + "."));
    }

    /** The company's list under this key; a company that was not seeded has none of its own yet. */
    private static JsonArray array(JsonObject company, String key) {
        if (!company.has(key)) {
            company.add(key, new JsonArray());
        }
        return company.getAsJsonArray(key);
    }

    private static JsonObject presets(JsonObject company) {
        if (!company.has("leadPresets")) {
            company.add("leadPresets", new JsonObject());
        }
        return company.getAsJsonObject("leadPresets");
    }

    /** An import record as LeadImport reads it; each lead costs the company's leadCost credits. */
    private static JsonObject historyEntry(Store store, JsonObject company, String date, int leads) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", String.valueOf(store.nextId()));
        entry.addProperty("date", date);
        entry.addProperty("numberOfItems", leads);
        entry.addProperty("cost", leads * company.get("leadCost").getAsInt());
        entry.addProperty("progress", 100);
        return entry;
    }

    /**
     * Adds seed-leads.json to the companies it names: leads, criteria, presets, the cost of a lead
     * and earlier imports dated "daysAgo" days back.
     */
    private static void seed(Store store) {
        long now = System.currentTimeMillis();
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-leads.json").entrySet()) {
            JsonObject company = entry.getKey();
            JsonObject seed = entry.getValue().getAsJsonObject();
            company.add("leadCost", seed.get("leadCost"));
            company.add("leads", seed.get("leads"));
            company.add("leadCriteria", seed.get("criteria"));
            company.add("leadPresets", seed.get("presets"));
            JsonArray history = new JsonArray();
            for (JsonObject item : Store.objects(seed.getAsJsonArray("history"))) {
                JsonObject e = historyEntry(store, company, format(new Date(now - item.get("daysAgo").getAsInt() * DAY)),
                        item.get("numberOfItems").getAsInt());
                e.add("progress", item.get("progress"));
                history.add(e);
            }
            company.add("leadHistory", history);
        }
    }

    /** ISO 8601 in UTC with the zone, which the app's Gson reads into a Date. */
    private static String format(Date date) {
        return PinRoutes.utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date);
    }
}
