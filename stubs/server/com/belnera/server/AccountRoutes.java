package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static com.belnera.server.Store.text;

/** Stand-in for the app's backend: sign-in look-ups, registration, the caller's profile and the company data fetched at home start-up. */
final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();

        b.openRoute("GET", "configuration/mobile", ex -> {
            JsonObject envs = new JsonObject();
            store.envs.forEach(env -> envs.addProperty(env, b.baseUrl()));
            JsonObject result = new JsonObject();
            result.add("envs", envs);
            result.addProperty("supportedAndroidVersion", store.supportedAndroidVersion);
            return result;
        });
        b.openRoute("GET", "hosts/mobile", ex -> {
            JsonArray hosts = new JsonArray();
            if (knownEnv(store, ex)) {
                companiesOf(store, ex.query("email"), false).forEach(c -> hosts.add(host(b, c)));
            }
            return hosts;
        });
        b.openRoute("GET", "host/mobile", ex -> {
            for (JsonObject c : companiesOf(store, ex.query("email"), false)) {
                if (knownEnv(store, ex) && c.get("companyName").getAsString().equalsIgnoreCase(ex.query("companyName"))) {
                    return host(b, c);
                }
            }
            throw new HttpError(404, BackendStandIn.message("No such company for this email."));
        });
        b.openRoute("GET", "api/company/activecompanies", ex -> {
            JsonArray names = new JsonArray();
            companiesOf(store, ex.query("login"), true).forEach(c -> names.add(c.get("companyName")));
            return names;
        });
        b.openRoute("POST", "api/company/register", ex -> registerCompany(store, ex));

        // login() sends the same request with a forceAuth header; both answer the caller's profile.
        b.route("GET", "api/me", ex -> Store.profile(ex.company, ex.user));
        b.route("GET", "api/users", ex -> {
            JsonArray users = new JsonArray();
            Store.users(ex.company).forEach(u -> users.add(Store.profile(ex.company, u)));
            return users;
        });
        b.route("GET", "api/statuses", ex -> Store.ordered(ex.company.getAsJsonArray("statuses")));
        b.route("GET", "api/fielddefinitions", ex -> Store.ordered(ex.company.getAsJsonArray("fields")));
        b.route("GET", "api/settings", ex -> ex.company.get("settings"));
        b.route("GET", "api/teams", ex -> {
            JsonArray teams = new JsonArray();
            for (JsonObject t : Store.objects(ex.company.getAsJsonArray("teams"))) {
                JsonObject team = t.deepCopy();
                JsonObject manager = Store.user(ex.company, t.get("managerId").getAsString());
                if (manager != null) {
                    team.add("managerFirstName", manager.get("firstName"));
                    team.add("managerLastName", manager.get("lastName"));
                }
                teams.add(team);
            }
            return teams;
        });
        b.route("GET", "api/usertracking/configuration", ex -> {
            JsonObject period = new JsonObject();
            period.add("trackingTimePeriodInSeconds", ex.company.get("trackingTimePeriodInSeconds"));
            return period;
        });
        b.route("GET", "api/usertracking/configuration/{userName}", ex -> {
            JsonElement config = ex.company.getAsJsonObject("userTracking").get(trackedUser(ex));
            if (config != null) {
                return config;
            }
            JsonObject off = new JsonObject();
            off.addProperty("enabled", false);
            off.add("daysConfiguration", new JsonArray());
            return off;
        });
        b.route("POST", "api/usertracking/configuration/{userName}", ex -> {
            ex.company.getAsJsonObject("userTracking").add(trackedUser(ex), ex.json());
            return null;
        });
        // Keeps each user's last reported location (Lat, Lon, UserName, Date) by email.
        b.route("POST", "api/usertracking", ex -> {
            if (!ex.company.has("locations")) {
                ex.company.add("locations", new JsonObject());
            }
            ex.company.getAsJsonObject("locations").add(ex.user.get("emailAddress").getAsString().toLowerCase(), ex.json());
            return null;
        });
    }

    /** The companies where this email has a user (only active users when activeOnly). */
    private static List<JsonObject> companiesOf(Store store, String email, boolean activeOnly) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : store.companies) {
            JsonObject u = email == null ? null : Store.user(c, email);
            if (u != null && (!activeOnly || "active".equals(u.get("currentStatus").getAsString()))) {
                found.add(c);
            }
        }
        return found;
    }

    private static boolean knownEnv(Store store, Exchange ex) {
        String env = ex.query("environment");
        return env == null || store.envs.contains(env);
    }

    private static JsonObject host(BackendStandIn b, JsonObject company) {
        JsonObject host = new JsonObject();
        host.add("companyName", company.get("companyName"));
        host.addProperty("apiAddress", b.baseUrl());
        return host;
    }

    /** The email of the {userName} path user (an email or a user id) in the caller's company, or 404. */
    private static String trackedUser(Exchange ex) {
        JsonObject u = Store.user(ex.company, ex.param("userName"));
        if (u == null) {
            throw new HttpError(404, BackendStandIn.message("No such user."));
        }
        return u.get("emailAddress").getAsString().toLowerCase();
    }

    /**
     * Creates a company (with the first company's settings, statuses and fields under new ids)
     * and its first user with every right. Answers RegistrationResult: companyLogin, and on a
     * 400 the problems in message.
     */
    private static JsonObject registerCompany(Store store, Exchange ex) {
        JsonObject info = ex.json().isJsonObject() ? ex.json().getAsJsonObject() : new JsonObject();
        List<String> problems = new ArrayList<>();
        String[][] required = {{"firstName", "First name"}, {"lastName", "Last name"},
                {"companyName", "Company name"}, {"emailAddress", "Email address"}, {"password", "Password"}};
        for (String[] r : required) {
            if (text(info, r[0]).isEmpty()) {
                problems.add(r[1] + " is required.");
            }
        }
        String email = text(info, "emailAddress");
        String companyName = text(info, "companyName");
        if (!email.isEmpty() && !companiesOf(store, email, false).isEmpty()) {
            problems.add("Email address " + email + " is already used.");
        }
        if (!companyName.isEmpty() && store.company(companyName) != null) {
            problems.add("Company name " + companyName + " is already taken.");
        }
        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        problems.forEach(messages::add);
        result.add("message", messages);
        if (!problems.isEmpty()) {
            throw new HttpError(400, result);
        }

        JsonObject template = store.companies.get(0);
        JsonObject company = new JsonObject();
        company.addProperty("companyName", companyName);
        company.add("settings", template.get("settings").deepCopy());
        for (String list : new String[] {"statuses", "fields"}) {
            JsonArray copy = template.getAsJsonArray(list).deepCopy();
            copy.forEach(item -> item.getAsJsonObject().addProperty("id", store.nextId()));
            company.add(list, copy);
        }
        company.add("teams", new JsonArray());
        JsonObject user = new JsonObject();
        user.addProperty("userId", store.nextId());
        user.addProperty("firstName", text(info, "firstName"));
        user.addProperty("lastName", text(info, "lastName"));
        user.addProperty("emailAddress", email);
        user.addProperty("password", info.get("password").getAsString());
        user.addProperty("phoneNumber", text(info, "phone"));
        user.addProperty("title", text(info, "jobRole"));
        user.addProperty("managerId", 0);
        user.addProperty("currentStatus", "active");
        user.addProperty("hasVisitedHomePage", false);
        user.addProperty("rights", "all");
        JsonArray users = new JsonArray();
        users.add(user);
        company.add("users", users);
        company.add("userTracking", new JsonObject());
        store.companies.add(company);
        result.addProperty("companyLogin", companyName);
        return result;
    }
}
