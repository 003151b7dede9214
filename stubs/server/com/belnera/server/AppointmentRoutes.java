package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the app's backend: appointments (a date range of the chosen users' ones, free time
 * slots of a day, add, edit, delete) and the users' calendars. An appointment of a pin is kept in
 * that pin's "appointments" (the pins PinRoutes keeps); one without a pin in the company's
 * "appointments".
 */
final class AppointmentRoutes {

    /** Time slots are offered from this hour of the asked day up to this one. */
    static final int DAY_FROM_HOUR = 8;
    static final int DAY_TO_HOUR = 18;
    private static final long MINUTE = 60 * 1000;
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");

    private AppointmentRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store, b.gson);

        b.route("GET", "api/appointments", ex -> {
            Date from = queryDate(ex, "dateFrom");
            Date to = queryDate(ex, "dateTo");
            List<Integer> users = userIds(ex);
            boolean anyUser = ex.query("userEmails") == null || ex.query("userEmails").trim().isEmpty();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject a : all(ex.company)) {
                Date start = start(b.gson, a);
                if ((anyUser || users.contains(number(a, "userIdAssignedTo")))
                        && (from == null || !start.before(from)) && (to == null || !start.after(to))) {
                    found.add(a);
                }
            }
            found.sort(Comparator.comparing(a -> start(b.gson, a)));
            JsonArray out = new JsonArray();
            found.forEach(a -> out.add(answer(b.gson, a)));
            return out;
        });
        b.route("GET", "api/appointments/timeslots", ex -> {
            Date day = queryDate(ex, "day");
            int interval = ex.query("interval") == null ? 0 : Integer.parseInt(ex.query("interval"));
            if (day == null || interval <= 0) {
                throw new HttpError(400, BackendStandIn.message("A day and an interval are needed."));
            }
            List<JsonObject> users = new ArrayList<>();
            for (int id : userIds(ex)) {
                users.add(Store.user(ex.company, String.valueOf(id)));
            }
            JsonArray slots = new JsonArray();
            long end = day.getTime() + DAY_TO_HOUR * 60 * MINUTE;
            for (long t = day.getTime() + DAY_FROM_HOUR * 60 * MINUTE; t + interval * MINUTE <= end; t += interval * MINUTE) {
                JsonArray free = new JsonArray();
                for (JsonObject u : users) {
                    if (free(b.gson, ex.company, u.get("userId").getAsInt(), t, t + interval * MINUTE)) {
                        free.add(u.get("emailAddress"));
                    }
                }
                JsonObject slot = new JsonObject();
                slot.addProperty("time", iso(new Date(t)));
                slot.add("users", free);
                slots.add(slot);
            }
            return slots;
        });
        b.route("POST", "api/appointments", ex -> {
            JsonObject a = read(b.gson, ex);
            a.addProperty("id", store.nextId());
            place(ex.company, a);
            return answer(b.gson, a);
        });
        b.route("PUT", "api/appointments/{id}", ex -> {
            JsonObject old = find(ex);
            JsonObject a = read(b.gson, ex);
            a.add("id", old.get("id"));
            JsonArray was = container(ex.company, old);
            place(ex.company, a);
            was.remove(old);
            return answer(b.gson, a);
        });
        b.route("DELETE", "api/appointments/{id}", ex -> {
            JsonObject a = find(ex);
            container(ex.company, a).remove(a);
            return null;
        });
        b.route("GET", "api/calendars", ex -> {
            JsonArray calendars = new JsonArray();
            for (JsonObject u : Store.users(ex.company)) {
                if ("active".equals(u.get("currentStatus").getAsString())) {
                    JsonObject c = new JsonObject();
                    c.add("id", u.get("emailAddress"));
                    c.addProperty("summary", u.get("firstName").getAsString() + " " + u.get("lastName").getAsString());
                    c.add("description", u.get("emailAddress"));
                    calendars.add(c);
                }
            }
            return calendars;
        });
    }

    /** Every appointment of the company: those of its pins, then those without a pin. */
    private static List<JsonObject> all(JsonObject company) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject pin : Store.objects(PinRoutes.pins(company))) {
            if (pin.has("appointments") && pin.get("appointments").isJsonArray()) {
                all.addAll(Store.objects(pin.getAsJsonArray("appointments")));
            }
        }
        all.addAll(Store.objects(loose(company)));
        return all;
    }

    private static JsonArray loose(JsonObject company) {
        if (!company.has("appointments")) {
            company.add("appointments", new JsonArray());
        }
        return company.getAsJsonArray("appointments");
    }

    /** The list that holds this appointment. */
    private static JsonArray container(JsonObject company, JsonObject a) {
        for (JsonObject pin : Store.objects(PinRoutes.pins(company))) {
            if (pin.has("appointments") && pin.getAsJsonArray("appointments").contains(a)) {
                return pin.getAsJsonArray("appointments");
            }
        }
        return loose(company);
    }

    /** Keeps the appointment with its pin, or with the company when it names none. */
    private static void place(JsonObject company, JsonObject a) {
        if (!a.has("pinId")) {
            loose(company).add(a);
            return;
        }
        for (JsonObject pin : Store.objects(PinRoutes.pins(company))) {
            if (pin.get("id").getAsString().equals(a.get("pinId").getAsString())) {
                if (!pin.has("appointments") || !pin.get("appointments").isJsonArray()) {
                    pin.add("appointments", new JsonArray());
                }
                pin.getAsJsonArray("appointments").add(a);
                return;
            }
        }
        throw new HttpError(404, BackendStandIn.message("No such pin."));
    }

    private static JsonObject find(Exchange ex) {
        for (JsonObject a : all(ex.company)) {
            if (has(a, "id") && a.get("id").getAsString().equals(ex.param("id"))) {
                return a;
            }
        }
        throw new HttpError(404, BackendStandIn.message("No such appointment."));
    }

    /**
     * The appointment of the request body as it is kept: a start and a duration are needed; no
     * assignee (or 0) means the caller; the assignee must be one of the company's users.
     */
    private static JsonObject read(Gson gson, Exchange ex) {
        JsonObject body = ex.json().getAsJsonObject();
        if (!has(body, "time") || !has(body, "duration")) {
            throw new HttpError(400, BackendStandIn.message("An appointment needs a start and a duration."));
        }
        JsonObject a = new JsonObject();
        a.addProperty("time", iso(start(gson, body)));
        a.add("duration", body.get("duration"));
        for (String key : new String[]{"name", "location", "description", "pinId"}) {
            if (has(body, key)) {
                a.add(key, body.get(key));
            }
        }
        int assignee = has(body, "userIdAssignedTo") ? body.get("userIdAssignedTo").getAsInt() : 0;
        if (assignee == 0) {
            assignee = ex.user.get("userId").getAsInt();
        } else if (Store.user(ex.company, String.valueOf(assignee)) == null) {
            throw new HttpError(400, BackendStandIn.message("No such user to assign."));
        }
        a.addProperty("userIdAssignedTo", assignee);
        return a;
    }

    /** Whether the user has no appointment overlapping [from, to). */
    private static boolean free(Gson gson, JsonObject company, int userId, long from, long to) {
        for (JsonObject a : all(company)) {
            long start = start(gson, a).getTime();
            long end = start + number(a, "duration") * MINUTE;
            if (number(a, "userIdAssignedTo") == userId && start < to && end > from) {
                return false;
            }
        }
        return true;
    }

    /** The ids of the company's users named by "userEmails" (comma-separated). */
    private static List<Integer> userIds(Exchange ex) {
        List<Integer> ids = new ArrayList<>();
        for (String email : (ex.query("userEmails") == null ? "" : ex.query("userEmails")).split(",")) {
            JsonObject u = email.trim().isEmpty() ? null : Store.user(ex.company, email.trim());
            if (u != null && u.get("emailAddress").getAsString().equalsIgnoreCase(email.trim())) {
                ids.add(u.get("userId").getAsInt());
            }
        }
        return ids;
    }

    /** The start as the app sends it (Gson's date text, or ISO 8601 as kept here). */
    private static Date start(Gson gson, JsonObject a) {
        return gson.fromJson(a.get("time"), Date.class);
    }

    private static JsonObject answer(Gson gson, JsonObject a) {
        JsonObject out = a.deepCopy();
        out.addProperty("time", iso(start(gson, a)));
        return out;
    }

    /** A date of the query, with its offset, e.g. 2024-05-01T00:00:00-0500; null when absent. */
    private static Date queryDate(Exchange ex, String name) {
        String text = ex.query(name);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Date.from(OffsetDateTime.parse(text, QUERY_DATE).toInstant());
        } catch (DateTimeParseException e) {
            throw new HttpError(400, BackendStandIn.message("Bad date: " + text));
        }
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The whole number under the key; 0 when absent, as in an appointment a new pin brought. */
    private static int number(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsInt() : 0;
    }

    private static boolean has(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull();
    }

    /**
     * Adds seed-appointments.json to the companies it names: each appointment "days" days from
     * today at "hour" o'clock here, assigned to the user "assignee" names, with the pin at the
     * "pin" address ("12 Oak Street") when it names one.
     */
    private static void seed(Store store, Gson gson) {
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-appointments.json").entrySet()) {
            JsonObject company = entry.getKey();
            for (JsonObject a : Store.objects(entry.getValue().getAsJsonArray())) {
                Date start = Date.from(LocalDate.now().plusDays(a.remove("days").getAsInt())
                        .atTime(a.remove("hour").getAsInt(), 0).atZone(ZoneId.systemDefault()).toInstant());
                a.addProperty("id", store.nextId());
                a.addProperty("time", iso(start));
                a.add("userIdAssignedTo", Store.user(company, a.remove("assignee").getAsString()).get("userId"));
                JsonElement address = a.remove("pin");
                for (JsonObject pin : Store.objects(PinRoutes.pins(company))) {
                    JsonObject l = pin.getAsJsonObject("location");
                    if (address != null && address.getAsString().equals(l.get("houseNumber").getAsString() + " " + l.get("street").getAsString())) {
                        a.add("pinId", pin.get("id"));
                    }
                }
                place(company, a);
            }
        }
    }
}
