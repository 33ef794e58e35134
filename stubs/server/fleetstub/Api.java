/*
 * Each HTTP request is routed by method and path to a handler that reads and changes the shared
 * in-memory Store, and each handler returns a Res carrying a status, body bytes and content type.
 * handle serves the few calls that need no session first. It then resolves the session id to an
 * active user in Req.me, which every later handler relies on. Any path that matches no route gives
 * 404. Errors are thrown as Fail, with a JSON body of status, message and optional per-field
 * codes. List answers go through page.
 */
package fleetstub;

import static fleetstub.Store.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Routes one request to its handler; every answer is computed from the Store. See FleetServer for the shapes. */
class Api {
    static final class Req {
        String method, path, rawQuery, base, contentType, session;
        Map<String, String> q;
        byte[] body;
        JsonObject me;

        String q(String k) { return q.getOrDefault(k, ""); }

        int qi(String k, int dflt) { return (int) num(q(k), dflt); }
    }

    static double num(String text, double dflt) {
        try { return Double.parseDouble(text.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static final class Res {
        final int code;
        final byte[] body;
        final String type;

        Res(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonObject body;

        Fail(int code, JsonObject body) {
            // The stack trace is turned off, so throwing Fail to end a request costs no stack
            // walk.
            super(body.toString(), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private final Store st;

    Api(Store st) { this.st = st; }

    // ---- small helpers ----
    static Res json(int code, JsonElement e) {
        return new Res(code, FleetServer.GSON.toJson(e).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Res ok(JsonElement e) { return json(200, e); }

    static final Res NO_CONTENT = new Res(204, new byte[0], "application/json");

    /** Error body: {"status":"error","message":…,"errors":{field:[code]}}; fieldAndCode is optional. */
    static Fail fail(int code, String message, String... fieldAndCode) {
        JsonObject o = obj("status", "error", "message", message);
        if (fieldAndCode.length == 2) o.add("errors", fieldError(new JsonObject(), fieldAndCode[0], fieldAndCode[1]));
        return new Fail(code, o);
    }

    /** True when the text starts with a yyyy-MM-dd date. */
    static boolean isDate(String t) {
        try {
            LocalDate.parse(t.substring(0, Math.min(10, t.length())));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static JsonObject fieldError(JsonObject errors, String field, String code) {
        if (!errors.has(field)) errors.add(field, new JsonArray());
        errors.getAsJsonArray(field).add(code);
        return errors;
    }

    static Fail invalid(String message, JsonObject errors) { return new Fail(400, obj("status", "error", "message", message, "errors", errors)); }

    static Fail notFound() { return fail(404, "Not found."); }

    static JsonElement body(Req r) {
        try {
            JsonElement e = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
            return e == null ? JsonNull.INSTANCE : e;
        } catch (JsonParseException e) {
            throw fail(400, "The request body is not valid JSON.");
        }
    }

    static JsonObject bodyObj(Req r) {
        JsonElement e = body(r);
        if (!e.isJsonObject()) throw fail(400, "A JSON object is expected.");
        return e.getAsJsonObject();
    }

    /** The ids in a body like ["3","5"]. */
    static List<Integer> bodyIds(Req r) {
        JsonElement e = body(r);
        if (!e.isJsonArray()) throw fail(400, "A JSON array of ids is expected.");
        List<Integer> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            try { out.add(Integer.parseInt(x.getAsString().trim())); } catch (RuntimeException ex) { throw fail(400, "Bad id: " + x); }
        }
        return out;
    }

    /** One page of a list: {"count","next","results"}; next is the URL of the following page or null. */
    static Res page(Req r, List<JsonObject> items) {
        // page is clamped to at least 1 and per_page to 1..500. For example, 45 items with page=3
        // and per_page=20 give from 40 and to 45, so next is null. A page past the end gives empty
        // results with next null. next keeps every query term except page=.
        int page = Math.max(1, r.qi("page", 1)), per = Math.max(1, Math.min(500, r.qi("per_page", 20)));
        int from = Math.min(items.size(), (page - 1) * per), to = Math.min(items.size(), from + per);
        StringBuilder next = new StringBuilder(r.base + r.path + "?page=" + (page + 1));
        if (r.rawQuery != null)
            for (String t : r.rawQuery.split("&")) if (!t.isEmpty() && !t.startsWith("page=")) next.append('&').append(t);
        JsonArray results = new JsonArray();
        for (JsonObject x : items.subList(from, to)) results.add(x);
        return ok(obj("count", items.size(), "next", to < items.size() ? next.toString() : null, "results", results));
    }

    static List<JsonObject> map(List<JsonObject> in, Function<JsonObject, JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : in) out.add(f.apply(x));
        return out;
    }

    static Integer id(String path, String prefix, String suffix) {
        // A path of exactly prefix plus suffix, with nothing between them, gives null rather than
        // an empty id.
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() <= prefix.length() + suffix.length()) return null;
        String mid = path.substring(prefix.length(), path.length() - suffix.length());
        // Only 1 to 9 digits are accepted, so Integer.valueOf cannot overflow. A word segment such
        // as "by_assignee" gives null, and the route falls through to the next check.
        return mid.matches("\\d{1,9}") ? Integer.valueOf(mid) : null;
    }

    boolean may(JsonObject me, String... roles) {
        for (String role : roles) if (s(me, "role").equals(role)) return true;
        return false;
    }

    // ---- routing ----
    Res handle(Req r) {
        String p = r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        // calls that need no session
        if (get && p.equals("/m_csrf_token/")) return ok(obj("csrftoken", token()));
        if (post && p.equals("/mobile-login/")) return login(r);
        if (post && p.equals("/forgot-password/")) return forgotPassword(r);
        if (post && p.equals("/api/mpromoters/")) return register(r);
        if (get && p.equals("/api/countries/")) return page(r, map(st.countries, x -> st.ref(st.countries, i(x, "id"))));
        if (get && p.equals("/api/nationalities/")) return page(r, map(st.nationalities, x -> st.ref(st.nationalities, i(x, "id"))));
        if (get && p.equals("/api/cities/")) return places(r, st.cities, "city");
        if (get && p.startsWith("/media/")) return media(p.substring(7, p.length() - 1));

        Integer uid = r.session == null ? null : st.sessions.get(r.session);
        r.me = uid == null ? null : byId(st.users, uid);
        // A session that still maps to a user is refused once that user is no longer active, for
        // example after suspend.
        if (r.me == null || !b(r.me, "is_active")) throw fail(403, "Authentication credentials were not provided.");
        Integer id;
        if (get && p.equals("/api/users/me/")) return ok(st.userJson(r.me));
        if (get && p.equals("/logout/")) {
            st.sessions.remove(r.session);
            return ok(obj("status", "ok"));
        }
        if (post && p.equals("/change-password/")) return changePassword(r);
        if (post && p.equals("/update-device/")) return updateDevice(r);
        if (get && p.equals("/api/projects/")) return projects(r, st.visibleProjects(r.me));
        if (get && p.equals("/api/projects/by_assignee/")) {
            List<JsonObject> ps = new ArrayList<>();
            for (JsonObject x : st.visibleProjects(r.me)) if (st.assigned(x, r.qi("assignee", -1))) ps.add(x);
            return projects(r, ps);
        }
        if ((id = id(p, "/api/projects/", "/")) != null && (get || r.method.equals("PUT"))) return get ? projectInfo(r, id) : signOff(r, id);
        if (get && p.equals("/api/locations/get_by_project_and_current_user/")) return myLocations(r);
        if (get && p.equals("/api/locations/")) return places(r, st.locations, "location");
        if (get && p.equals("/api/channels/")) return places(r, st.channels, "channel");
        if (get && p.equals("/api/users/")) return people(r, null, USER_CODES);
        if (get && p.equals("/api/promoters/")) return people(r, "6_PROMOTER", PROMOTER_CODES);
        if (get && p.equals("/api/customers/")) return people(r, "5_CUSTOMER", CUSTOMER_CODES);
        if (get && p.equals("/api/promoters/by_project/")) return projectPromoters(r, false);
        if (get && p.equals("/api/promoters/by_project_and_location/")) return projectPromoters(r, true);
        if (get && (id = id(p, "/api/promoters/", "/")) != null) {
            JsonObject u = byId(st.users, id);
            if (u == null || !s(u, "role").equals("6_PROMOTER")) throw notFound();
            return ok(st.promoterJson(u));
        }
        if (r.method.equals("DELETE") && (id = id(p, "/api/promoters/", "/remove_from_project/")) != null) return removeFromProject(r, id);
        if (post && p.equals("/api/users/suspend/")) return suspend(r);
        if (get && p.startsWith("/facets/") && p.endsWith("/facts/")) return facetList(r, p.substring(8, p.length() - 7));
        if (post && p.equals("/api/comments/")) return comment(r);
        if (post && p.equals("/api/monitoring/activities/")) return checkIn(r);
        if (get && p.equals("/api/monitoring/activities/is_checkedin/")) return isCheckedIn(r);
        if (get && p.equals("/api/monitoring/promoters/")) return monitoring(r);
        if (get && p.equals("/api/monitoring/promoters/history/")) return history(r);
        if ((id = id(p, "/forms/", "/")) != null && (get || post)) return get ? form(r, id) : submitForm(r, id);
        if (post && p.equals("/upload/")) return upload(r);
        if (get && p.equals("/api/project_files/")) return files(r);
        if (post && p.equals("/api/project_files/delete/")) return deleteFiles(r);
        if (post && p.equals("/api/messages/")) return sendMessage(r);
        if (get && p.equals("/api/messages/inbox/")) return messages(r, true);
        if (get && p.equals("/api/messages/sent/")) return messages(r, false);
        if (get && p.equals("/api/messages/count/")) return messageCount(r);
        if (get && (id = id(p, "/api/messages/", "/")) != null) return message(r, id);
        if (post && (p.equals("/api/messages/like/") || p.equals("/api/messages/dislike/"))) return rate(r, p.contains("/like/"));
        if (post && p.equals("/api/messages/delete/")) return deleteMessages(r);
        throw notFound();
    }

    // ---- sessions and accounts ----
    Res login(Req r) {
        JsonObject b = bodyObj(r);
        String name = s(b, "username").trim(), pass = s(b, "pass");
        for (JsonObject u : st.users) {
            boolean same = !name.isEmpty() && (s(u, "username").equalsIgnoreCase(name) || s(u, "email").equalsIgnoreCase(name));
            if (!same || pass.isEmpty() || !s(u, "password").equals(pass)) continue;
            if (!b(u, "is_active")) throw fail(401, "This account is not active.");
            String sid = token();
            st.sessions.put(sid, i(u, "id"));
            u.addProperty("last_login", now());
            return ok(obj("sessionid", sid, "csrftoken", token()));
        }
        throw fail(401, "Invalid username or password.");
    }

    Res forgotPassword(Req r) {
        String email = s(bodyObj(r), "email").trim();
        for (JsonObject u : st.users)
            if (!email.isEmpty() && s(u, "email").equalsIgnoreCase(email)) return ok(obj("status", "ok"));
        return ok(obj("status", "fail", "message", "No account is registered with this e-mail."));
    }

    Res changePassword(Req r) {
        JsonObject b = bodyObj(r);
        if (!s(r.me, "password").equals(s(b, "current_password")))
            throw fail(400, "The current password is wrong.", "current_password", "invalid");
        if (s(b, "new_password").length() < 6) throw fail(400, "The new password needs 6 characters or more.", "new_password", "min_length");
        r.me.addProperty("password", s(b, "new_password"));
        return ok(obj("status", "ok"));
    }

    Res updateDevice(Req r) {
        // The token is checked for presence and then dropped. Nothing about the device is stored
        // here.
        if (s(bodyObj(r), "token").isEmpty()) throw fail(400, "A device token is required.", "token", "required");
        return ok(obj("status", "ok"));
    }

    Res register(Req r) {
        Map<String, Multipart.Part> parts = Multipart.parse(r.contentType, r.body);
        if (parts == null) throw fail(400, "A multipart form is expected.");
        Function<String, String> text = k -> parts.containsKey(k) ? parts.get(k).text() : "";
        JsonObject errors = new JsonObject(), u = new JsonObject();
        for (String k : new String[]{"first_name", "last_name", "email", "phone", "gender", "date_of_birth", "officialID", "mobile_type"}) {
            if (text.apply(k).isEmpty()) fieldError(errors, k, "required");
            u.addProperty(k, text.apply(k));
        }
        String email = text.apply("email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) fieldError(errors, "email", "invalid");
        for (JsonObject x : st.users) if (!email.isEmpty() && s(x, "email").equalsIgnoreCase(email)) fieldError(errors, "email", "unique");
        if (!text.apply("gender").isEmpty() && !text.apply("gender").matches("[mf]")) fieldError(errors, "gender", "invalid_choice");
        if (!text.apply("date_of_birth").isEmpty() && !isDate(text.apply("date_of_birth"))) fieldError(errors, "date_of_birth", "date");
        Map<String, List<JsonObject>> refs = new LinkedHashMap<>();
        refs.put("country", st.countries);
        refs.put("city", st.cities);
        refs.put("nationality", st.nationalities);
        for (Map.Entry<String, List<JsonObject>> ref : refs.entrySet()) {
            String v = text.apply(ref.getKey());
            int refId = -1;
            try { refId = v.startsWith("{") ? i(JsonParser.parseString(v).getAsJsonObject(), "id") : Integer.parseInt(v); } catch (RuntimeException ignored) { }
            if (v.isEmpty()) fieldError(errors, ref.getKey(), "required");
            else if (byId(ref.getValue(), refId) == null) fieldError(errors, ref.getKey(), "invalid_choice");
            u.addProperty(ref.getKey(), refId);
        }
        for (String k : new String[]{"job_source", "language", "social_media_used"}) {
            String v = text.apply(k);
            try { if (!v.isEmpty()) JsonParser.parseString(v).getAsJsonObject(); } catch (RuntimeException e) { fieldError(errors, k, "invalid"); }
            if (v.isEmpty() && !k.equals("social_media_used")) fieldError(errors, k, "required");
        }
        Multipart.Part photo = parts.get("file");
        if (photo == null || photo.data.length == 0) fieldError(errors, "file", "required");
        if (errors.size() > 0) throw invalid("Please correct the marked fields.", errors);
        int id = st.nextId();
        st.blobs.put("u" + id, photo.data);
        // The account starts inactive, so its first login throws 401 until is_active is set.
        obj("id", id, "username", email, "role", "6_PROMOTER", "type", "9_NEW_APPLICANT", "is_active", false,
                "has_car", text.apply("has_car").equals("true"), "image", r.base + "/media/u" + id).entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        st.users.add(u);
        return json(201, st.promoterJson(u));
    }

    Res media(String key) {
        byte[] data = st.blobs.get(key);
        if (data == null) throw notFound();
        return new Res(200, data, "application/octet-stream");
    }

    // ---- projects, places, people ----
    Res projects(Req r, List<JsonObject> ps) {
        ps = filter(ps, r.q, st::projectFacets, PROJECT_CODES);
        String sort = r.q("sort_by");
        Comparator<JsonObject> by = sort.equals("status") ? Comparator.comparing(x -> s(x, "status"))
                : sort.equals("manager") ? Comparator.comparing(x -> name(byId(st.users, i(x, "manager"))))
                : sort.equals("customers") ? Comparator.comparing(x -> name(byId(st.users, i(x, "customer"))))
                : Comparator.comparing(x -> i(x, "id"));
        ps.sort(by);
        return page(r, map(ps, st::projectJson));
    }

    JsonObject visibleProject(Req r, int id) {
        JsonObject p = byId(st.projects, id);
        if (p == null || !st.visible(p, r.me)) throw notFound();
        return p;
    }

    Res projectInfo(Req r, int id) { return ok(st.projectInfoJson(visibleProject(r, id))); }

    Res signOff(Req r, int id) {
        JsonObject p = visibleProject(r, id);
        // Manager ids are compared as ints from i(), so an admin or the project's own manager
        // passes. A body without status closes the project.
        if (!st.isAdmin(r.me) && i(p, "manager") != i(r.me, "id")) throw fail(400, "Only the project manager can sign off this project.");
        String status = s(bodyObj(r), "status");
        status = status.isEmpty() ? "CLOSED" : status.toUpperCase();
        if (!Arrays.asList("NEW", "ACTIVE", "CLOSED").contains(status)) throw fail(400, "Unknown project status.", "status", "invalid_choice");
        p.addProperty("status", status);
        return ok(st.projectInfoJson(p));
    }

    Res myLocations(Req r) {
        JsonObject p = visibleProject(r, r.qi("project", -1));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : assignees(p))
            if (i(a, "assignee") == i(r.me, "id")) {
                JsonObject l = byId(st.locations, i(a, "location"));
                if (l != null && !out.contains(l)) out.add(l);
            }
        return page(r, map(out, st::locationJson));
    }

    /** Cities, channels and locations; filters: project, city, channel, id (locations), "all" = any. */
    Res places(Req r, List<JsonObject> list, String kind) {
        List<JsonObject> items = filter(list, r.q, x -> st.placeOwnFacets(x, kind), kind.equals("location") ? "id,project,city,channel" : "project");
        return page(r, map(items, kind.equals("location") ? st::locationJson : x -> st.ref(list, i(x, "id"))));
    }

    Res people(Req r, String role, String codes) {
        String search = r.q("search").toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : filter(st.users, r.q, st::userFacets, codes)) {
            String hay = (name(u) + " " + s(u, "email") + " " + s(u, "username")).toLowerCase();
            if ((role == null || s(u, "role").equals(role)) && hay.contains(search)) out.add(u);
        }
        return page(r, map(out, st::userJson));
    }

    Res projectPromoters(Req r, boolean byPlace) {
        List<JsonObject> out = new ArrayList<>();
        if (!byPlace) {
            JsonObject p = visibleProject(r, r.qi("project", -1));
            for (JsonObject a : assignees(p)) {
                JsonObject u = byId(st.users, i(a, "assignee"));
                if (u != null && !out.contains(u)) out.add(u);
            }
        } else {
            for (JsonObject u : filter(st.users, r.q, st::assignmentFacets, "project,location"))
                for (JsonObject p : st.visibleProjects(r.me)) if (st.assigned(p, i(u, "id")) && !out.contains(u)) out.add(u);
        }
        return page(r, map(out, st::userJson));
    }

    Res removeFromProject(Req r, int uid) {
        JsonObject p = visibleProject(r, r.qi("project", -1));
        int me = i(r.me, "id");
        if (!st.isAdmin(r.me) && i(p, "manager") != me && !ids(p, "coordinators").contains(me))
            throw fail(400, "Only the project's manager or coordinators can remove promoters.");
        JsonArray kept = new JsonArray();
        for (JsonObject a : assignees(p)) if (i(a, "assignee") != uid) kept.add(a);
        // If no assignment was dropped, the kept array has the old size, and that equal size is
        // how a promoter who is not on the project is detected.
        if (kept.size() == p.getAsJsonArray("assignees").size()) throw fail(404, "This promoter is not on the project.");
        p.add("assignees", kept);
        return ok(obj("status", "ok"));
    }

    Res suspend(Req r) {
        if (!may(r.me, "1_ADMIN", "2_PM", "3_COORDINATOR")) throw fail(400, "You may not suspend users.");
        for (int uid : bodyIds(r)) {
            JsonObject u = byId(st.users, uid);
            if (u == null) throw fail(404, "Unknown user " + uid + ".");
            u.addProperty("is_active", false);
            // All of the suspended user's sessions are removed at once, so open requests fail on
            // their next call.
            st.sessions.values().removeIf(v -> v == uid);
        }
        return NO_CONTENT;
    }

    Res facetList(Req r, String kind) {
        switch (kind) {
            case "projects":
                return ok(facets(filter(st.visibleProjects(r.me), r.q, st::projectFacets, PROJECT_CODES), st::projectFacets, PROJECT_CODES));
            case "activities": {
                List<JsonObject> rows = filter(st.monitoringRows(r.me), r.q, st::activityFacets, ACTIVITY_CODES);
                for (JsonObject p : st.visibleProjects(r.me))
                    for (int l : ids(p, "locations")) rows.add(obj("project", i(p, "id"), "location", l));
                return ok(facets(rows, st::activityFacets, ACTIVITY_CODES));
            }
            case "users":
                return ok(facets(filter(st.users, r.q, st::userFacets, USER_CODES), st::userFacets, USER_CODES));
            case "customers":
            case "promoters": {
                String role = kind.equals("customers") ? "5_CUSTOMER" : "6_PROMOTER", codes = kind.equals("customers") ? CUSTOMER_CODES : PROMOTER_CODES;
                List<JsonObject> some = new ArrayList<>();
                for (JsonObject u : filter(st.users, r.q, st::userFacets, codes)) if (s(u, "role").equals(role)) some.add(u);
                return ok(facets(some, st::userFacets, codes));
            }
            default:
                throw notFound();
        }
    }

    Res comment(Req r) {
        JsonObject b = bodyObj(r);
        JsonElement pe = b.get("project");
        int pid = pe != null && pe.isJsonObject() ? i(pe.getAsJsonObject(), "id") : i(b, "project");
        if (s(b, "content").trim().isEmpty()) throw fail(400, "The comment is empty.", "content", "required");
        JsonObject p = byId(st.projects, pid);
        if (p == null || !st.visible(p, r.me)) throw fail(400, "Unknown project.", "project", "invalid_choice");
        // The comment is validated and answered with 201 but not stored by this stub.
        return json(201, obj("status", "ok"));
    }

    // ---- check-ins and monitoring ----
    Res checkIn(Req r) {
        JsonObject b = bodyObj(r);
        int me = i(r.me, "id"), pid = i(b, "project");
        JsonObject p = byId(st.projects, pid);
        if (p == null || !st.assigned(p, me)) throw fail(400, "You are not assigned to this project.", "project", "invalid_choice");
        double lat = d(b, "lat", Double.NaN), lon = d(b, "lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) throw fail(400, "The position is missing.", "lat", "required");
        String status = s(b, "status").isEmpty() ? "OK" : s(b, "status");
        JsonObject cur = st.latest(me, 0);
        // A location query parameter wins over the body's location. For CHECKED_OUT and OK, the
        // location of the current check-in replaces it.
        int loc = r.qi("location", i(b, "location"));
        if (status.equals("CHECKED_IN")) {
            if (!s(p, "status").equals("ACTIVE")) throw fail(400, "This project is not active.", "project", "invalid");
            if (checkedIn(cur)) throw fail(400, "You are already checked in to " + nameOf(st.projects, i(cur, "project")) + ".");
            boolean mine = false;
            for (JsonObject a : assignees(p)) mine |= i(a, "assignee") == me && i(a, "location") == loc;
            if (!mine) throw fail(400, "Choose one of your assigned locations.", "location", "invalid_choice");
        } else if (status.equals("CHECKED_OUT") || status.equals("OK")) {
            if (!checkedIn(cur) || i(cur, "project") != pid) throw fail(400, "You are not checked in to this project.");
            loc = i(cur, "location");
        } else {
            throw fail(400, "Unknown status.", "status", "invalid_choice");
        }
        JsonObject l = byId(st.locations, loc);
        // A location without coordinates measures as 0 m away. The radius defaults to 300 m.
        // Outside the radius, OK becomes OUT_OF_REACH, and CHECKED_IN becomes
        // CHECKED_IN_WRONG_LOCATION.
        if (meters(lat, lon, d(l, "lat", lat), d(l, "lon", lon)) > d(l, "radius", 300))
            status = status.equals("OK") ? "OUT_OF_REACH" : status + "_WRONG_LOCATION";
        JsonObject a = obj("id", st.nextId(), "assignee", me, "project", pid, "location", loc, "status", status, "lat", lat, "lon", lon,
                "time", now(), "app_version_dev_info", (s(b, "app_version") + " " + s(b, "device_software_version")).trim());
        st.activities.add(a);
        return json(201, st.checkInJson(a));
    }

    Res isCheckedIn(Req r) {
        JsonObject a = st.latest(i(r.me, "id"), Math.max(0, r.qi("project", 0)));
        JsonObject o = obj("status", a == null ? null : s(a, "status"), "location", i(a, "location"),
                "location_name", a == null ? "" : nameOf(st.locations, i(a, "location")), "time", s(a, "time"));
        if (a != null) o.add("project", obj("id", i(a, "project"), "title", nameOf(st.projects, i(a, "project"))));
        return ok(o);
    }

    Res monitoring(Req r) {
        List<JsonObject> rows = filter(st.monitoringRows(r.me), r.q, st::activityFacets, ACTIVITY_CODES + ",assignee");
        String search = r.q("search").toLowerCase();
        rows.removeIf(a -> !(name(byId(st.users, i(a, "assignee"))) + " " + nameOf(st.projects, i(a, "project")) + " "
                + nameOf(st.locations, i(a, "location"))).toLowerCase().contains(search));
        String sort = r.q("sort_by");
        double lat = num(r.q("lat"), Double.NaN), lon = num(r.q("lon"), Double.NaN);
        if (sort.equalsIgnoreCase("project")) rows.sort(Comparator.comparing(a -> nameOf(st.projects, i(a, "project"))));
        else if (sort.equals("status")) rows.sort(Comparator.comparing(a -> s(a, "status")));
        else if (!Double.isNaN(lat) && !Double.isNaN(lon)) rows.sort(Comparator.comparingDouble(a -> meters(lat, lon, d(a, "lat", 0), d(a, "lon", 0))));
        else rows.sort(Comparator.comparing((JsonObject a) -> s(a, "time")).reversed());
        return page(r, map(rows, st::checkInJson));
    }

    /** One promoter's activities in one project, optionally on one local day (date=yyyy-MM-dd, z=offset minutes). */
    Res history(Req r) {
        JsonObject p = visibleProject(r, r.qi("project", -1));
        int who = r.qi("assignee", -1), z = r.qi("z", 0);
        String day = r.q("date");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : st.activities) {
            if (i(a, "assignee") != who || i(a, "project") != i(p, "id")) continue;
            // The activity time is moved to the client's offset before its date is taken. With
            // z=120, an activity at 23:30Z is counted on the next day.
            String local = Instant.from(TIME.parse(s(a, "time"))).atOffset(ZoneOffset.ofTotalSeconds(z * 60)).toLocalDate().toString();
            if (day.isEmpty() || day.equals(local)) out.add(a);
        }
        return page(r, map(out, st::historyJson));
    }

    // ---- forms ----
    JsonObject submitted(Req r, int formId) {
        for (JsonObject x : st.submissions)
            if (i(x, "form") == formId && i(x, "user") == i(r.me, "id") && i(x, "project") == r.qi("project", 0)
                    && i(x, "location") == r.qi("location", 0)) return x;
        return null;
    }

    Res form(Req r, int id) {
        JsonObject f = byId(st.forms, id);
        if (f == null) throw notFound();
        if (submitted(r, id) != null) throw fail(400, "This form has already been submitted.");
        return ok(obj("form", st.formJson(f)));
    }

    Res submitForm(Req r, int id) {
        JsonObject f = byId(st.forms, id), b = bodyObj(r), errors = new JsonObject();
        if (f == null) throw notFound();
        if (submitted(r, id) != null) throw fail(400, "This form has already been submitted.");
        List<String> missing = new ArrayList<>();
        for (JsonElement e : f.getAsJsonArray("fields")) {
            JsonObject x = e.getAsJsonObject();
            int type = i(x, "field_type");
            String slug = s(x, "slug");
            List<String> vals = new ArrayList<>();
            JsonElement v = b.get(slug);
            if (v != null && v.isJsonArray()) for (JsonElement y : v.getAsJsonArray()) vals.add(y.getAsString());
            else if (v != null && !v.isJsonNull()) vals.add(v.isJsonPrimitive() ? v.getAsString() : v.toString());
            vals.removeIf(t -> t.trim().isEmpty());
            // Type 999 fields are skipped after their values are read, so they are neither
            // required nor checked.
            if (type == 999) continue;
            if (vals.isEmpty()) {
                if (b(x, "required")) {
                    fieldError(errors, slug, "required");
                    missing.add(s(x, "label"));
                }
                continue;
            }
            List<String> choices = new ArrayList<>();
            if (x.has("choices")) for (JsonElement c : x.getAsJsonArray("choices")) choices.add(c.getAsString());
            for (String t : vals) {
                boolean good = (type != 13 || !Double.isNaN(num(t, Double.NaN))) && (type != 10 && type != 15 || isDate(t));
                if (type == 3) good = t.matches("[^@\\s]+@[^@\\s]+");
                if (type == 5 || type == 6 || type == 8) good &= choices.contains(t);
                // Types 6, 8 and 88 allow one value only. Two values mark every value invalid.
                if ((type == 6 || type == 8 || type == 88) && vals.size() > 1) good = false;
                if (!good) fieldError(errors, slug, type == 5 || type == 6 || type == 8 ? "invalid_choice" : "invalid");
            }
        }
        if (errors.size() > 0)
            throw invalid(missing.isEmpty() ? "Some answers are not valid: " + String.join(", ", errors.keySet())
                    : "Please fill in: " + String.join(", ", missing), errors);
        st.submissions.add(obj("form", id, "user", i(r.me, "id"), "project", r.qi("project", 0), "location", r.qi("location", 0)));
        return json(201, obj("status", "ok"));
    }

    // ---- files ----
    Res upload(Req r) {
        Map<String, Multipart.Part> parts = Multipart.parse(r.contentType, r.body);
        if (parts == null) throw fail(400, "A multipart form is expected.");
        Multipart.Part f = parts.get("f"), t = parts.get("t");
        if (f == null || f.data.length == 0) throw fail(400, "The file is missing.", "f", "required");
        int pid = parts.containsKey("project") ? (int) num(parts.get("project").text(), 0) : 0;
        JsonObject p = byId(st.projects, pid);
        if (p == null || !st.visible(p, r.me)) throw fail(400, "Unknown project.", "project", "invalid_choice");
        String name = f.filename == null ? "upload" : f.filename;
        int id = st.nextId();
        String caption = parts.containsKey("caption") ? parts.get("caption").text() : "";
        JsonObject x = obj("id", id, "project", pid, "owner", i(r.me, "id"), "caption", caption.isEmpty() ? name : caption, "time", now(),
                "is_image", t == null && name.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)"));
        for (String k : new String[]{"lat", "lon"}) if (parts.containsKey(k)) x.addProperty(k, num(parts.get(k).text(), -1));
        st.blobs.put("f" + id, f.data);
        if (t != null && t.data.length > 0) st.blobs.put("t" + id, t.data);
        st.files.add(x);
        return json(201, st.fileJson(x, r.base));
    }

    Res files(Req r) {
        List<JsonObject> out = new ArrayList<>();
        String img = r.q("is_image");
        for (JsonObject x : st.files) {
            JsonObject p = byId(st.projects, i(x, "project"));
            if (!st.visible(p, r.me) || (!r.q("project").isEmpty() && i(x, "project") != r.qi("project", -1))) continue;
            // Inserting at index 0 lists files newest first. A thumbnail part makes a file count
            // as not an image.
            if (img.isEmpty() || b(x, "is_image") == (img.equals("1") || img.equals("true"))) out.add(0, x);
        }
        return page(r, map(out, x -> st.fileJson(x, r.base)));
    }

    Res deleteFiles(Req r) {
        List<JsonObject> gone = new ArrayList<>();
        for (int id : bodyIds(r)) {
            JsonObject x = byId(st.files, id);
            if (x == null) throw fail(404, "Unknown file " + id + ".");
            JsonObject p = byId(st.projects, i(x, "project"));
            if (i(x, "owner") != i(r.me, "id") && !st.isAdmin(r.me) && i(p, "manager") != i(r.me, "id"))
                throw fail(400, "You may not delete file " + id + ".");
            gone.add(x);
        }
        // Everything is checked before anything is removed, so one unknown or forbidden id leaves
        // every file in place.
        for (JsonObject x : gone) { // all checked: a refused request removes none
            st.files.remove(x);
            st.blobs.remove("f" + i(x, "id"));
            st.blobs.remove("t" + i(x, "id"));
        }
        return NO_CONTENT;
    }

    // ---- messages ----
    JsonObject myState(JsonObject m, Req r) {
        return m.getAsJsonObject("state").getAsJsonObject(String.valueOf(i(r.me, "id")));
    }

    Res sendMessage(Req r) {
        JsonObject b = bodyObj(r), errors = new JsonObject();
        if (s(b, "subject").trim().isEmpty()) fieldError(errors, "subject", "required");
        if (s(b, "content").trim().isEmpty()) fieldError(errors, "content", "required");
        JsonArray to = new JsonArray();
        JsonElement rec = b.get("recipient");
        List<String> raw = new ArrayList<>();
        if (rec != null && rec.isJsonArray()) for (JsonElement e : rec.getAsJsonArray()) raw.add(e.getAsString());
        else for (String t : s(b, "recipient").split(",")) raw.add(t);
        for (String t : raw) {
            if (t.trim().isEmpty()) continue;
            try {
                int uid = Integer.parseInt(t.trim());
                if (byId(st.users, uid) == null) fieldError(errors, "recipient", "invalid_choice");
                else if (!to.contains(new com.google.gson.JsonPrimitive(uid))) to.add(uid);
            } catch (NumberFormatException e) {
                fieldError(errors, "recipient", "invalid");
            }
        }
        if (to.size() == 0 && !errors.has("recipient")) fieldError(errors, "recipient", "required");
        if (errors.size() > 0) throw invalid("The message cannot be sent.", errors);
        JsonObject state = new JsonObject();
        for (JsonElement e : to) state.add(e.getAsString(), recipientState());
        JsonObject m = obj("id", st.nextId(), "sender", i(r.me, "id"), "recipients", to, "subject", s(b, "subject"), "content", s(b, "content"),
                "is_draft", b(b, "is_draft"), "is_push_notification", b(b, "is_push_notification"),
                "is_email_notification", b(b, "is_email_notification"), "sent_time", now(), "created", now(), "modified", now(), "state", state);
        st.messages.add(m);
        return json(201, st.messageJson(m, i(r.me, "id"), true));
    }

    List<JsonObject> box(Req r, boolean inbox) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : st.messages) {
            JsonObject mine = myState(m, r);
            boolean in = mine != null && !b(mine, "deleted") && !b(m, "is_draft");
            boolean sent = i(m, "sender") == i(r.me, "id") && !b(m, "sender_deleted");
            // Inserting at index 0 puts the newest message first. A message that is also sent to
            // its own sender appears in both boxes.
            if (inbox ? in : sent) out.add(0, m);
        }
        return out;
    }

    Res messages(Req r, boolean inbox) { return page(r, map(box(r, inbox), m -> st.messageJson(m, i(r.me, "id"), false))); }

    Res messageCount(Req r) {
        int unread = 0;
        for (JsonObject m : box(r, true)) if (!b(myState(m, r), "read")) unread++;
        return ok(obj("inbox", unread));
    }

    Res message(Req r, int id) {
        JsonObject m = byId(st.messages, id);
        if (m == null || !(box(r, true).contains(m) || box(r, false).contains(m))) throw notFound();
        if (myState(m, r) != null) myState(m, r).addProperty("read", true);
        return ok(st.messageJson(m, i(r.me, "id"), true));
    }

    /** Like or dislike toggles the user's mark; setting one clears the other. */
    Res rate(Req r, boolean like) {
        for (int id : bodyIds(r)) {
            JsonObject m = byId(st.messages, id), mine = m == null ? null : myState(m, r);
            if (mine == null) throw fail(400, "Only recipients can rate message " + id + ".");
            String k = like ? "liked" : "disliked", other = like ? "disliked" : "liked";
            // The chosen mark flips. If it becomes true, the other mark is cleared. So liking a
            // disliked message sets liked true and disliked false, and liking it again clears
            // liked.
            mine.addProperty(k, !b(mine, k));
            if (b(mine, k)) mine.addProperty(other, false);
        }
        return NO_CONTENT;
    }

    Res deleteMessages(Req r) {
        for (int id : bodyIds(r)) {
            JsonObject m = byId(st.messages, id);
            if (m == null) throw fail(404, "Unknown message " + id + ".");
            if (myState(m, r) != null) myState(m, r).addProperty("deleted", true);
            // The sender's copy and the recipient's copy are hidden independently. A message is
            // never removed from the Store.
            if (i(m, "sender") == i(r.me, "id")) m.addProperty("sender_deleted", true);
        }
        return NO_CONTENT;
    }
}
