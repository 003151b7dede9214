package com.belnera.server;

import com.belnera.server.BackendStandIn.Exchange;
import com.belnera.server.BackendStandIn.HttpError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belnera.server.Store.text;

/**
 * Stand-in for the app's backend: the users a manager manages (the hierarchy under the caller,
 * adding, editing, invitations, deactivation with reassignment of their users and pins), the pin
 * access levels and each user's notification permissions.
 */
final class UserRoutes {

    /** The UserDetails fields a manager sets on a user, stored as sent. */
    private static final List<String> FIELDS = Arrays.asList("firstName", "lastName", "phoneNumber", "areaCode",
            "title", "team", "managerId", "primaryViewAccess", "primaryEditAccess",
            "secondaryTeamViewAccess", "secondaryTeamEditAccess");
    /** The rights the user form's boxes grant. */
    private static final List<String> FORM_RIGHTS = Arrays.asList("isAdministrator", "canManageUsers",
            "canImportPins", "canShareReports");

    private UserRoutes() {
    }

    static void register(BackendStandIn b) {
        Store store = b.store();
        seed(store);

        b.route("GET", "api/teammemberhierarchies", ex -> hierarchy(ex.company, ex.user, 0));
        b.route("POST", "api/managedusers", ex -> {
            manager(ex);
            JsonObject body = ex.json().getAsJsonObject();
            String email = text(body, "emailAddress");
            if (text(body, "firstName").isEmpty() || text(body, "lastName").isEmpty() || email.isEmpty()) {
                throw new HttpError(400, BackendStandIn.message("First name, last name and email are required."));
            }
            if (Store.user(ex.company, email) != null) {
                throw new HttpError(400, BackendStandIn.message("Email address " + email + " is already used."));
            }
            JsonObject user = new JsonObject();
            user.addProperty("userId", store.nextId());
            user.addProperty("emailAddress", email);
            user.addProperty("password", "");
            user.addProperty("currentStatus", "invited");
            user.addProperty("hasVisitedHomePage", false);
            user.addProperty("invitationsSent", 1);
            user.add("rights", setting(store, ex.company, "newUserRights").deepCopy());
            edit(user, body);
            ex.company.getAsJsonArray("users").add(user);
            return Store.profile(ex.company, user);
        });
        b.route("GET", "api/managedusers/{id}", ex -> Store.profile(ex.company, managed(ex, ex.param("id"))));
        b.route("PUT", "api/managedusers/{id}", ex -> {
            JsonObject user = managed(ex, ex.param("id"));
            JsonObject body = ex.json().getAsJsonObject();
            edit(user, body);
            // Deactivation has its own call; a save only brings an inactive user back.
            if ("inactive".equals(text(user, "currentStatus")) && "active".equals(text(body, "currentStatus"))) {
                user.addProperty("currentStatus", "active");
            }
            return Store.profile(ex.company, user);
        });
        b.route("PUT", "api/managedusers/{id}/resendinvitation", ex -> {
            JsonObject user = invited(ex);
            user.addProperty("invitationsSent", user.get("invitationsSent").getAsInt() + 1);
            return null;
        });
        b.route("PUT", "api/managedusers/{id}/cancelinvitation", ex -> {
            ex.company.getAsJsonArray("users").remove(invited(ex));
            return null;
        });
        b.route("GET", "api/pinaccesslevels", ex -> setting(store, ex.company, "pinAccessLevels"));
        b.route("GET", "api/users/dependencies/{userId}", ex -> {
            JsonObject user = managed(ex, ex.param("userId"));
            JsonObject dependencies = new JsonObject();
            dependencies.addProperty("hasUsers", !reports(ex.company, user).isEmpty());
            dependencies.addProperty("hasPins", !pinsOf(ex.company, user).isEmpty());
            return dependencies;
        });
        b.route("POST", "api/users/deactivate", ex -> deactivate(ex));
        b.route("GET", "api/notifications/permissions", ex -> {
            JsonArray list = new JsonArray();
            JsonObject chosen = notifications(ex.user);
            for (JsonObject type : notificationTypes(store, ex)) {
                String name = text(type, "notificationType");
                JsonObject permission = new JsonObject();
                permission.addProperty("notificationType", name);
                permission.add("enabled", chosen.has(name) ? chosen.get(name) : type.get("enabled"));
                permission.add("name", type.get("name"));
                list.add(permission);
            }
            JsonObject result = new JsonObject();
            result.add("notificationPermissionType", list);
            return result;
        });
        b.route("PUT", "api/notifications/permissions", ex -> {
            List<JsonObject> types = notificationTypes(store, ex);
            JsonObject chosen = notifications(ex.user);
            for (JsonObject permission : Store.objects(ex.json().getAsJsonObject().getAsJsonArray("notificationPermissionType"))) {
                String name = text(permission, "notificationType");
                if (types.stream().noneMatch(t -> text(t, "notificationType").equals(name))) {
                    throw new HttpError(400, BackendStandIn.message("Unknown notification type " + name + "."));
                }
                chosen.add(name, permission.get("enabled"));
            }
            ex.user.add("notifications", chosen);
            return null;
        });
    }

    /** The user as a HierarchyUser with everyone who reports to them, level by level. */
    private static JsonObject hierarchy(JsonObject company, JsonObject user, int level) {
        JsonObject node = new JsonObject();
        node.add("userId", user.get("userId"));
        node.add("firstName", user.get("firstName"));
        node.add("lastName", user.get("lastName"));
        node.addProperty("hierarchyLevel", level);
        node.add("status", user.get("currentStatus"));
        JsonArray children = new JsonArray();
        reports(company, user).forEach(u -> children.add(hierarchy(company, u, level + 1)));
        node.add("children", children);
        return node;
    }

    /** The users whose manager is this user. */
    private static List<JsonObject> reports(JsonObject company, JsonObject user) {
        List<JsonObject> list = Store.users(company);
        list.removeIf(u -> !u.has("managerId") || u.get("managerId").getAsInt() != user.get("userId").getAsInt());
        return list;
    }

    /** The company's pins assigned to this user. */
    private static List<JsonObject> pinsOf(JsonObject company, JsonObject user) {
        List<JsonObject> list = Store.objects(PinRoutes.pins(company));
        list.removeIf(p -> !text(p, "userName").equalsIgnoreCase(text(user, "emailAddress")));
        return list;
    }

    /** 403 unless the caller may manage users. */
    private static void manager(Exchange ex) {
        if (!Store.profile(ex.company, ex.user).get("canManageUsers").getAsBoolean()) {
            throw new HttpError(403, BackendStandIn.message("You don't have permissions to manage users."));
        }
    }

    /** The company's user with this id, for a caller who may manage users; 404 when there is none. */
    private static JsonObject managed(Exchange ex, String id) {
        manager(ex);
        JsonObject user = Store.user(ex.company, id);
        if (user == null) {
            throw new HttpError(404, BackendStandIn.message("No such user."));
        }
        return user;
    }

    private static JsonObject invited(Exchange ex) {
        JsonObject user = managed(ex, ex.param("id"));
        if (!"invited".equals(text(user, "currentStatus"))) {
            throw new HttpError(400, BackendStandIn.message("The user has no open invitation."));
        }
        return user;
    }

    /** Copies the form's fields and boxes from a UserDetails body onto the stored user. */
    private static void edit(JsonObject user, JsonObject body) {
        for (String field : FIELDS) {
            if (body.has(field)) {
                user.add(field, body.get(field));
            }
        }
        JsonElement held = user.get("rights");
        JsonArray rights = new JsonArray();
        for (String right : Store.RIGHTS) {
            boolean granted = held.isJsonPrimitive() || held.getAsJsonArray().contains(new JsonPrimitive(right));
            if (FORM_RIGHTS.contains(right) && body.has(right)) {
                granted = body.get(right).getAsBoolean();
            }
            if (granted) {
                rights.add(right);
            }
        }
        user.add("rights", rights);
    }

    /**
     * FromUserId becomes inactive; the users reporting to them move to ToUserId (and into the team
     * that user leads, whose own team goes), and their pins to PinsToUserId. A target is needed only
     * for what the user has, and must be another active user.
     */
    private static Object deactivate(Exchange ex) {
        JsonObject body = ex.json().getAsJsonObject();
        JsonObject from = managed(ex, text(body, "FromUserId"));
        if (from == ex.user) {
            throw new HttpError(400, BackendStandIn.message("You can't deactivate yourself."));
        }
        List<JsonObject> reports = reports(ex.company, from);
        List<JsonObject> pins = pinsOf(ex.company, from);
        JsonObject manager = reports.isEmpty() ? null : target(ex, from, body, "ToUserId", "a manager to take over the users");
        JsonObject pinsTo = pins.isEmpty() ? null : target(ex, from, body, "PinsToUserId", "a user to take over the pins");
        JsonArray teams = ex.company.getAsJsonArray("teams");
        for (JsonObject u : reports) {
            u.add("managerId", manager.get("userId"));
            for (JsonObject team : Store.objects(teams)) {
                if (team.get("managerId").getAsInt() == manager.get("userId").getAsInt()) {
                    u.add("team", team.get("teamName"));
                }
            }
        }
        for (JsonObject team : Store.objects(teams)) {
            if (team.get("managerId").getAsInt() == from.get("userId").getAsInt()) {
                teams.remove(team);
            }
        }
        pins.forEach(p -> p.add("userName", pinsTo.get("emailAddress")));
        from.addProperty("currentStatus", "inactive");
        return null;
    }

    private static JsonObject target(Exchange ex, JsonObject from, JsonObject body, String key, String what) {
        JsonObject user = Store.user(ex.company, text(body, key));
        if (user == null || user == from || !"active".equals(text(user, "currentStatus"))) {
            throw new HttpError(400, BackendStandIn.message("Choose " + what + "."));
        }
        return user;
    }

    /** The notification types this user may choose: the managers' ones only for those who manage users. */
    private static List<JsonObject> notificationTypes(Store store, Exchange ex) {
        boolean manages = Store.profile(ex.company, ex.user).get("canManageUsers").getAsBoolean();
        List<JsonObject> types = Store.objects(setting(store, ex.company, "notificationTypes").getAsJsonArray());
        types.removeIf(t -> t.get("forManagers").getAsBoolean() && !manages);
        return types;
    }

    /** The company's list under this key; a company registered here has the first company's. */
    private static JsonElement setting(Store store, JsonObject company, String key) {
        return company.has(key) ? company.get(key) : store.companies.get(0).get(key);
    }

    /** The user's own choices by notification type. */
    private static JsonObject notifications(JsonObject user) {
        return user.has("notifications") ? user.getAsJsonObject("notifications") : new JsonObject();
    }

    /** Adds seed-users.json to its companies: fields of seeded users, more users and teams, the levels and notification types. */
    private static void seed(Store store) {
        for (Map.Entry<JsonObject, JsonElement> entry : store.seed("seed-users.json").entrySet()) {
            JsonObject company = entry.getKey();
            JsonObject seed = entry.getValue().getAsJsonObject();
            for (String key : Arrays.asList("pinAccessLevels", "newUserRights", "notificationTypes")) {
                company.add(key, seed.get(key));
            }
            for (Map.Entry<String, JsonElement> user : seed.getAsJsonObject("users").entrySet()) {
                JsonObject stored = Store.user(company, user.getKey());
                user.getValue().getAsJsonObject().entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
            }
            for (JsonObject user : Store.objects(seed.getAsJsonArray("newUsers"))) {
                user.addProperty("userId", store.nextId());
                user.add("managerId", Store.user(company, user.remove("manager").getAsString()).get("userId"));
                company.getAsJsonArray("users").add(user);
            }
            for (JsonObject team : Store.objects(seed.getAsJsonArray("teams"))) {
                team.add("managerId", Store.user(company, team.remove("manager").getAsString()).get("userId"));
                company.getAsJsonArray("teams").add(team);
            }
        }
    }
}
