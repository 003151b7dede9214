package com.belnera.server;

import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the leaderboard. A user's units are, by the metric, the pin
 * status changes they made in the period (the items of the company's pins' histories) or the
 * pins of theirs created in it; users rank by units,
 * equal units sharing a rank, and the previous rank is the one of the period of the same
 * length just before.
 */
final class HomeRoutes {

    /** The metrics the app offers: status changes, and new pins. */
    private static final int METRIC_UNITS = 0;
    private static final int METRIC_NEW_PINS = 1;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private HomeRoutes() {
    }

    static void register(BackendStandIn b) {
        b.route("GET", "api/userranks", ex -> {
            int metric = ex.query("metric") == null ? METRIC_UNITS : Integer.parseInt(ex.query("metric"));
            if (metric != METRIC_UNITS && metric != METRIC_NEW_PINS) {
                throw new HttpError(400, BackendStandIn.message("Unknown metric " + metric + "."));
            }
            Date start = day(ex.query("startDate"));
            Date end = new Date(day(ex.query("endDate")).getTime() + DAY);
            Map<String, Integer> units = units(ex.company, metric, start, end);
            Map<String, Integer> ranks = ranks(units);
            Map<String, Integer> previous = ranks(units(ex.company, metric, new Date(2 * start.getTime() - end.getTime()), start));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject user : Store.users(ex.company)) {
                String email = user.get("emailAddress").getAsString().toLowerCase();
                if (!units.containsKey(email)) {
                    continue;
                }
                JsonObject rank = new JsonObject();
                rank.addProperty("curerrentRank", ranks.get(email));
                rank.addProperty("previousRank", previous.get(email));
                rank.add("firstName", user.get("firstName"));
                rank.add("lastName", user.get("lastName"));
                rank.addProperty("units", units.get(email));
                rows.add(rank);
            }
            rows.sort((a, c) -> a.get("curerrentRank").getAsInt() - c.get("curerrentRank").getAsInt());
            JsonArray out = new JsonArray();
            rows.forEach(out::add);
            return out;
        });
    }

    /** Each active user's (by lower-case email) status changes or new pins made in [from, to). */
    private static Map<String, Integer> units(JsonObject company, int metric, Date from, Date to) {
        Map<String, Integer> units = new HashMap<>();
        for (JsonObject user : Store.users(company)) {
            if ("active".equals(user.get("currentStatus").getAsString())) {
                units.put(user.get("emailAddress").getAsString().toLowerCase(), 0);
            }
        }
        JsonElement pins = company.get("pins");
        for (JsonObject pin : pins == null ? new ArrayList<JsonObject>() : Store.objects(pins.getAsJsonArray())) {
            if (metric == METRIC_NEW_PINS) {
                count(units, pin.get("userName"), pin.get("creationDate"), from, to);
                continue;
            }
            for (JsonObject change : Store.objects(pin.getAsJsonArray("history"))) {
                count(units, change.get("updateUserName"), change.get("updateDate"), from, to);
            }
        }
        return units;
    }

    /** Adds one to the user's units if the date is in [from, to). */
    private static void count(Map<String, Integer> units, JsonElement user, JsonElement date, Date from, Date to) {
        String who = user.getAsString().toLowerCase();
        Date when = PinRoutes.date(date.getAsString());
        if (units.containsKey(who) && !when.before(from) && when.before(to)) {
            units.put(who, units.get(who) + 1);
        }
    }

    /** 1 for the most units; equal units share a rank, and the next rank counts them all. */
    private static Map<String, Integer> ranks(Map<String, Integer> units) {
        Map<String, Integer> ranks = new HashMap<>();
        for (Map.Entry<String, Integer> user : units.entrySet()) {
            int ahead = 0;
            for (int other : units.values()) {
                ahead += other > user.getValue() ? 1 : 0;
            }
            ranks.put(user.getKey(), ahead + 1);
        }
        return ranks;
    }

    /** A "yyyy-MM-dd" day at its UTC midnight. */
    private static Date day(String text) {
        try {
            return PinRoutes.utc("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new HttpError(400, BackendStandIn.message("Bad date: " + text));
        }
    }
}
