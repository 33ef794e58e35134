package fleetstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * The state of one running stub server, made fresh from the seed, plus the JSON shapes built from it.
 * Entities are kept as the Gson objects read from the seed (ids refer to other entities by number).
 */
class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    static final String PROJECT_CODES = "customers,cities,channels,status,locations,manager";
    static final String ACTIVITY_CODES = "project,status,location,city,channel";
    static final String USER_CODES = "role,is_active", CUSTOMER_CODES = "industry,city,country";
    static final String PROMOTER_CODES = "gender,has_car,city,nationality,type";

    final List<JsonObject> countries, nationalities, cities, channels, users, locations, projects, forms, activities, messages;
    final List<JsonObject> files = new ArrayList<>(), submissions = new ArrayList<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    private int seq = 1000;

    Store(JsonObject seed) {
        countries = list(seed, "countries"); nationalities = list(seed, "nationalities"); cities = list(seed, "cities");
        channels = list(seed, "channels"); users = list(seed, "users"); locations = list(seed, "locations");
        projects = list(seed, "projects"); forms = list(seed, "forms");
        activities = list(seed, "activities"); messages = list(seed, "messages");
        for (JsonObject u : users) if (!u.has("is_active")) u.addProperty("is_active", true);
        for (JsonObject m : messages) {
            JsonObject state = new JsonObject();
            for (int r : ids(m, "recipients")) state.add(String.valueOf(r), recipientState());
            m.add("state", state);
            m.addProperty("created", s(m, "sent_time"));
            m.addProperty("modified", s(m, "sent_time"));
        }
    }

    /** Reads stubs/server/seed.json from the working directory. */
    static Store load() {
        try {
            byte[] text = Files.readAllBytes(Paths.get("stubs/server/seed.json"));
            return new Store(JsonParser.parseString(new String(text, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject recipientState() { return obj("read", false, "liked", false, "disliked", false, "deleted", false); }

    int nextId() { return ++seq; }

    static String now() { return TIME.format(Instant.now()); }

    static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    // ---- reading Gson objects leniently ----
    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String k) {
        try { return Integer.parseInt(s(o, k).trim()); } catch (NumberFormatException e) { return (int) d(o, k, 0); }
    }

    static double d(JsonObject o, String k, double dflt) {
        try { return Double.parseDouble(s(o, k).trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static boolean b(JsonObject o, String k) {
        String v = s(o, k);
        return v.equals("true") || v.equals("1");
    }

    static List<Integer> ids(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        JsonElement e = o.get(k);
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsInt());
        return out;
    }

    static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) if (i(o, "id") == id) return o;
        return null;
    }

    static List<JsonObject> assignees(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("assignees")) out.add(e.getAsJsonObject());
        return out;
    }

    static String name(JsonObject u) { return u == null ? "" : (s(u, "first_name") + " " + s(u, "last_name")).trim(); }

    static String nameOf(List<JsonObject> list, int id) { return s(byId(list, id), "name"); }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(1), a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- who sees what ----
    boolean isAdmin(JsonObject u) { return s(u, "role").equals("1_ADMIN"); }

    boolean assigned(JsonObject p, int uid) {
        for (JsonObject a : assignees(p)) if (i(a, "assignee") == uid) return true;
        return false;
    }

    boolean visible(JsonObject p, JsonObject me) {
        int id = i(me, "id");
        return isAdmin(me) || i(p, "manager") == id || i(p, "customer") == id || ids(p, "coordinators").contains(id)
                || ids(p, "supervisors").contains(id) || assigned(p, id);
    }

    List<JsonObject> visibleProjects(JsonObject me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : projects) if (visible(p, me)) out.add(p);
        return out;
    }

    /** Latest activity of a user, in one project or (project 0) in any. */
    JsonObject latest(int uid, int pid) {
        JsonObject last = null;
        for (JsonObject a : activities)
            if (i(a, "assignee") == uid && (pid == 0 || i(a, "project") == pid)) last = a;
        return last;
    }

    static boolean checkedIn(JsonObject a) { return a != null && !s(a, "status").contains("CHECKED_OUT"); }

    /** The monitoring rows: the latest activity of each (promoter, project) pair the user may see. */
    List<JsonObject> monitoringRows(JsonObject me) {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject a : activities) latest.put(i(a, "assignee") + "/" + i(a, "project"), a);
        List<JsonObject> out = new ArrayList<>();
        boolean promoter = s(me, "role").equals("6_PROMOTER");
        for (JsonObject a : latest.values()) {
            JsonObject p = byId(projects, i(a, "project"));
            if (p != null && visible(p, me) && (!promoter || i(a, "assignee") == i(me, "id"))) out.add(a);
        }
        return out;
    }

    // ---- facets: each item maps a facet code to its values {value_id or null, value} ----
    static void fv(Map<String, List<String[]>> m, String code, Object id, String value) {
        if (value == null || value.isEmpty()) return;
        m.computeIfAbsent(code, k -> new ArrayList<>()).add(new String[]{id == null ? null : String.valueOf(id), value});
    }

    void placeFacets(Map<String, List<String[]>> m, int loc, String locCode) {
        JsonObject l = byId(locations, loc);
        if (l == null) return;
        fv(m, locCode, loc, s(l, "name"));
        boolean plural = locCode.equals("locations");
        fv(m, plural ? "cities" : "city", i(l, "city"), nameOf(cities, i(l, "city")));
        fv(m, plural ? "channels" : "channel", i(l, "channel"), nameOf(channels, i(l, "channel")));
    }

    Map<String, List<String[]>> projectFacets(JsonObject p) {
        Map<String, List<String[]>> m = new HashMap<>();
        fv(m, "customers", i(p, "customer"), name(byId(users, i(p, "customer"))));
        fv(m, "manager", i(p, "manager"), name(byId(users, i(p, "manager"))));
        fv(m, "status", null, s(p, "status"));
        fv(m, "channels", i(p, "channel"), nameOf(channels, i(p, "channel")));
        for (int l : ids(p, "locations")) placeFacets(m, l, "locations");
        return m;
    }

    Map<String, List<String[]>> activityFacets(JsonObject a) {
        Map<String, List<String[]>> m = new HashMap<>();
        fv(m, "project", i(a, "project"), nameOf(projects, i(a, "project")));
        fv(m, "status", null, s(a, "status"));
        fv(m, "assignee", i(a, "assignee"), name(byId(users, i(a, "assignee"))));
        placeFacets(m, i(a, "location"), "location");
        return m;
    }

    Map<String, List<String[]>> userFacets(JsonObject u) {
        Map<String, List<String[]>> m = new HashMap<>();
        fv(m, "role", null, s(u, "role"));
        fv(m, "is_active", null, b(u, "is_active") ? "1" : "0");
        fv(m, "industry", null, s(u, "industry"));
        fv(m, "gender", null, s(u, "gender"));
        fv(m, "has_car", null, b(u, "has_car") ? "1" : "0");
        fv(m, "type", null, s(u, "type"));
        fv(m, "city", i(u, "city"), nameOf(cities, i(u, "city")));
        fv(m, "country", i(u, "country"), nameOf(countries, i(u, "country")));
        fv(m, "nationality", i(u, "nationality"), nameOf(nationalities, i(u, "nationality")));
        return m;
    }

    /** Where a promoter is assigned, for /api/promoters/by_project_and_location/. */
    Map<String, List<String[]>> assignmentFacets(JsonObject u) {
        Map<String, List<String[]>> m = new HashMap<>();
        for (JsonObject p : projects)
            for (JsonObject a : assignees(p))
                if (i(a, "assignee") == i(u, "id")) {
                    fv(m, "project", i(p, "id"), s(p, "name"));
                    fv(m, "location", i(a, "location"), nameOf(locations, i(a, "location")));
                }
        return m;
    }

    Map<String, List<String[]>> placeOwnFacets(JsonObject place, String code) {
        Map<String, List<String[]>> m = new HashMap<>();
        fv(m, "id", i(place, "id"), s(place, "name"));
        for (JsonObject l : locations) {
            boolean hit = code.equals("location") ? i(l, "id") == i(place, "id") : i(l, code) == i(place, "id");
            if (!hit) continue;
            if (code.equals("location")) placeFacets(m, i(l, "id"), "location");
            for (JsonObject p : projects) if (ids(p, "locations").contains(i(l, "id"))) fv(m, "project", i(p, "id"), s(p, "name"));
        }
        return m;
    }

    /** Keeps the items matching every filter code given in the query ("a^^b" = either; "all" = no filter). */
    static List<JsonObject> filter(List<JsonObject> items, Map<String, String> q, Function<JsonObject, Map<String, List<String[]>>> f,
                                   String codes) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            Map<String, List<String[]>> m = f.apply(item);
            boolean ok = true;
            for (String code : codes.split(",")) {
                String want = q.get(code);
                if (want == null || want.isEmpty() || want.equals("all")) continue;
                boolean hit = false;
                for (String t : want.split("\\^\\^"))
                    for (String[] v : m.getOrDefault(code, Collections.<String[]>emptyList())) hit |= t.equals(v[0]) || t.equals(v[1]);
                ok &= hit;
            }
            if (ok) out.add(item);
        }
        return out;
    }

    static JsonArray facets(List<JsonObject> items, Function<JsonObject, Map<String, List<String[]>>> f, String codes) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        List<String> wanted = Arrays.asList(codes.split(","));
        for (JsonObject item : items)
            for (Map.Entry<String, List<String[]>> e : f.apply(item).entrySet()) {
                if (!wanted.contains(e.getKey())) continue;
                for (String[] v : e.getValue()) {
                    String key = e.getKey() + "|" + (v[0] != null ? v[0] : v[1]);
                    if (out.containsKey(key)) continue;
                    out.put(key, obj("id", out.size() + 1, "facet_code", e.getKey(), "value", v[1],
                            "value_id", v[0] == null ? null : Integer.valueOf(v[0])));
                }
            }
        JsonArray a = new JsonArray();
        out.values().forEach(a::add);
        return a;
    }

    // ---- JSON shapes served ----
    /** Builds an object from key, value pairs (String, Number, Boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            String key = (String) kv[k];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else if (v == null) o.add(key, JsonNull.INSTANCE);
            else o.addProperty(key, v.toString());
        }
        return o;
    }

    /** Copies the named text fields of src into o ("" when missing). */
    static JsonObject texts(JsonObject o, JsonObject src, String... keys) {
        for (String k : keys) o.addProperty(k, s(src, k));
        return o;
    }

    JsonObject ref(List<JsonObject> list, int id) { return obj("id", id, "name", nameOf(list, id)); }

    JsonObject userJson(JsonObject u) {
        return texts(obj("id", i(u, "id"), "name", name(u), "is_active", b(u, "is_active")), u,
                "first_name", "last_name", "email", "role", "type", "image", "last_login");
    }

    JsonObject personJson(JsonObject u) { return obj("id", i(u, "id"), "name", name(u), "image", s(u, "image"), "role", s(u, "role")); }

    JsonObject promoterJson(JsonObject u) {
        return texts(obj("name", name(u), "country", ref(countries, i(u, "country")), "city", ref(cities, i(u, "city"))),
                u, "image", "phone", "email", "type", "officialID", "gender", "date_of_birth");
    }

    JsonObject projectJson(JsonObject p) {
        return texts(obj("id", i(p, "id"), "start_time", i(p, "start_time"), "end_time", i(p, "end_time"),
                "manager", personJson(byId(users, i(p, "manager")))), p, "name", "status", "start_date", "end_date");
    }

    JsonObject projectInfoJson(JsonObject p) {
        JsonArray cityNames = new JsonArray(), locNames = new JsonArray(), coords = new JsonArray(), sups = new JsonArray();
        JsonArray coordUsers = new JsonArray(), assignee = new JsonArray();
        for (int l : ids(p, "locations")) {
            locNames.add(nameOf(locations, l));
            JsonPrimitive c = new JsonPrimitive(nameOf(cities, i(byId(locations, l), "city")));
            if (!cityNames.contains(c)) cityNames.add(c);
        }
        for (int c : ids(p, "coordinators")) {
            coords.add(name(byId(users, c)));
            coordUsers.add(userJson(byId(users, c)));
        }
        for (int c : ids(p, "supervisors")) sups.add(name(byId(users, c)));
        for (JsonObject a : assignees(p))
            assignee.add(obj("assignee_id", i(a, "assignee"), "location", i(a, "location"), "report_template", i(a, "report_template")));
        return texts(obj("id", i(p, "id"), "title", s(p, "name"), "customer", name(byId(users, i(p, "customer"))),
                "manager", name(byId(users, i(p, "manager"))), "channel", nameOf(channels, i(p, "channel")),
                "start_time", i(p, "start_time"), "end_time", i(p, "end_time"), "update_location_interval", i(p, "update_location_interval"),
                "cities", cityNames, "locations", locNames, "coordinators", coords, "supervisors", sups,
                "project_manager", userJson(byId(users, i(p, "manager"))), "project_coordinators", coordUsers, "assignee", assignee),
                p, "status", "start_date", "end_date");
    }

    JsonObject locationJson(JsonObject l) {
        return obj("id", i(l, "id"), "name", s(l, "name"), "lat", d(l, "lat", 0), "lon", d(l, "lon", 0));
    }

    JsonObject checkInJson(JsonObject a) {
        JsonObject u = byId(users, i(a, "assignee"));
        return obj("id", i(a, "id"), "status", s(a, "status"), "lat", d(a, "lat", 0), "lon", d(a, "lon", 0), "location", i(a, "location"),
                "app_version_dev_info", s(a, "app_version_dev_info"),
                "assignee", texts(obj("id", i(u, "id"), "image_url", s(u, "image")), u, "first_name", "last_name", "type"),
                "project", projectJson(byId(projects, i(a, "project"))));
    }

    JsonObject historyJson(JsonObject a) { return texts(new JsonObject(), a, "status", "time"); }

    JsonObject messageJson(JsonObject m, int me, boolean single) {
        JsonObject state = m.getAsJsonObject("state"), mine = state.getAsJsonObject(String.valueOf(me));
        JsonObject o = texts(obj("id", i(m, "id"), "sender", personJson(byId(users, i(m, "sender"))), "is_sent", true,
                "is_draft", b(m, "is_draft"), "is_push_notification", b(m, "is_push_notification"),
                "is_email_notification", b(m, "is_email_notification"), "liked", b(mine, "liked"), "disliked", b(mine, "disliked"),
                "read", mine == null || b(mine, "read")), m, "subject", "sent_time", "created");
        if (!single) {
            o.addProperty("slug", s(m, "subject").toLowerCase().replaceAll("[^a-z0-9]+", "-") + "-" + i(m, "id"));
            return o;
        }
        int likes = 0, dislikes = 0;
        JsonArray to = new JsonArray();
        for (int r : ids(m, "recipients")) {
            likes += b(state.getAsJsonObject(String.valueOf(r)), "liked") ? 1 : 0;
            dislikes += b(state.getAsJsonObject(String.valueOf(r)), "disliked") ? 1 : 0;
            to.add(personJson(byId(users, r)));
        }
        o.addProperty("liked_count", likes);
        o.addProperty("disliked_count", dislikes);
        o.add("recipient", to);
        return texts(o, m, "content", "modified");
    }

    JsonObject fileJson(JsonObject f, String base) {
        int id = i(f, "id");
        String thumbnail = blobs.containsKey("t" + id) ? base + "/media/t" + id : b(f, "is_image") ? base + "/media/f" + id : "";
        return texts(obj("id", id, "lat", d(f, "lat", -1), "lon", d(f, "lon", -1), "file_thumbnail", thumbnail), f, "caption", "time");
    }

    JsonObject formJson(JsonObject f) {
        JsonObject fields = new JsonObject();
        for (JsonElement e : f.getAsJsonArray("fields")) {
            JsonObject x = e.getAsJsonObject();
            fields.add(String.valueOf(fields.size()), texts(obj("id", i(x, "id"), "field_type", i(x, "field_type"), "order", i(x, "order"),
                    "required", b(x, "required"), "choices", x.has("choices") ? x.get("choices").deepCopy() : new JsonArray()),
                    x, "slug", "label", "help_text", "placeholder_text", "default_value"));
        }
        return texts(obj("id", i(f, "id"), "status", i(f, "status"), "channel_id", i(f, "channel_id"), "fields", fields), f, "title", "header");
    }
}
