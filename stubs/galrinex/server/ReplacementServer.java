/*
 * Replacement for the GalriNex app's REST server, for tests and the start example. It keeps farms,
 * users and records in memory and answers every request the app sends (RestClient, Volley's
 * checkVersion, image fetches) from what it was sent. It runs on loopback, inside the app's JVM
 * (Robolectric) or standalone (main). Only the JDK's com.sun.net.httpserver and org.json are used.
 */
package galrinex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    /** Same path as GalriNexApp.getBaseUrl(); the app appends the service name to it. */
    public static final String SERVICE_PATH = "/platform/rest/publicService/galrinex/galrinex/";
    /** Image URLs handed to the app use this path; GalriNexApp.getImage rewrites it to the public one. */
    public static final String IMAGE_PATH = "/platform/rest/imageService/";
    public static final String PUBLIC_IMAGE_PATH = "/platform/rest/publicImageService/";

    /** getData: an item counts as changed if modified > last_date - this clock-skew margin. */
    private static final long MARGIN_MS = 60_000L;
    private static final int PAGE_SIZE = 100;

    private static final Set<String> GET_SERVICES = Set.of("checkVersion", "getUser", "getFarmUsers",
            "deleteAnimal", "deleteAction", "deleteSession", "updateDashboardSummary");
    private static final Set<String> POST_SERVICES = Set.of("login", "register", "updateUser", "saveAnimal",
            "addAction", "addActionLamb", "addGroup", "addSession", "updateSession", "finishSession",
            "CreateSensorLogs", "SetSettingsValues", "addInventory", "getData");

    /** Action keys that JsonHelper.getAction(json, true) reads as {"key": value}. */
    private static final Set<String> ACTION_ENUM_KEYS = Set.of("type", "suckletype", "udder_conformation",
            "birth_type", "death_type", "weight_type", "extra_hormone", "ovarian_examination",
            "corpus_luteum_suitability", "transfer_side", "pregnancy_method", "superovulation_response",
            "embryo_development_stage", "hormone_type", "hormone_type_vaginal", "brucella",
            "mothering_ability", "udders_health", "vacc_type");
    /** Stored action keys that are not sent back as they are. */
    private static final Set<String> ACTION_INTERNAL_KEYS = Set.of("farm_id", "device_id", "animal_id",
            "group_id", "group", "modified");

    private static final String[] ANIMAL_TEXT = {"official_ear_tag_id", "rfid2", "ear_tag_id", "plastic_tag",
            "notes", "gender", "breed_type"};
    private static final String[] ANIMAL_NUMBERS = {"birth_date", "birth_weight", "score",
            "post_weaning_daily_gain_weight", "daily_gain_weight_weaning"};
    private static final String[] ANIMAL_FLAGS = {"on_sale", "is_purebred", "is_crossbred", "is_fatling",
            "is_breeding", "udder_healthy"};
    private static final String[] TAG_FIELDS = {"ear_tag_id", "rfid2", "official_ear_tag_id", "plastic_tag"};
    /** getData step-2 kinds in delivery order, with the query cursor of each. */
    private static final String[][] KINDS = {{"animals", "lastAnimalId"}, {"sessions", "lastSessionId"},
            {"attributes", "lastSessionAttributeId"}, {"actions", "lastActionId"}, {"farms", "lastFarmId"},
            {"inventorys", "lastInventoryId"}};

    /** One kind of record: id -> record, ids assigned by the server, ascending, never reused. */
    private static final class Table {
        final TreeMap<Integer, JSONObject> rows = new TreeMap<>();
        int nextId = 1;

        JSONObject create(JSONObject record) throws JSONException {
            int id = nextId++;
            record.put("id", id);
            rows.put(id, record);
            return record;
        }

        JSONObject get(int id) {
            return rows.get(id);
        }
    }

    /** A refused request: answered with this HTTP status (the app's own requests get one only from a
     *  service set to fail). */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private int version = 0;

    private final Table farms = new Table();
    private final Table users = new Table();
    private final Table groups = new Table();
    private final Table animals = new Table();
    private final Table actions = new Table();
    private final Table sessions = new Table();
    private final Table attributes = new Table();
    private final Table inventories = new Table();
    /** {kind, id, farm_id, deleted} of deleted animals, actions and sessions. */
    private final List<JSONObject> tombstones = new ArrayList<>();
    /** "animal/<id>" or "user/<id>" -> JPEG bytes as uploaded. */
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    /** Services answered with HTTP 500, as a failing server answers. */
    private final Set<String> failing = new HashSet<>();

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The URL to use in place of GalriNexApp.getBaseUrl(), ending in "/". */
    public String getBaseUrl() {
        return origin() + SERVICE_PATH;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** From now on answers the service with HTTP 500 and an error body. */
    public synchronized void fail(String service) {
        failing.add(service);
    }

    /** The version checkVersion reports (default 0, which never asks for an update). */
    public synchronized void setVersion(int version) {
        this.version = version;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ReplacementServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getBaseUrl());
    }

    // ---------------------------------------------------------------- read accessors for tests

    /** Sends one request in-process, with the same rules as over HTTP (e.g. to seed another device's
     *  data: send("POST", "saveAnimal?animalId=0&farm_id=1&device_id=x", "{...}")). */
    public JSONObject send(String method, String endpoint, String body) throws Exception {
        int q = endpoint.indexOf('?');
        String name = q < 0 ? endpoint : endpoint.substring(0, q);
        try {
            return dispatch(method, name, parseQuery(q < 0 ? null : endpoint.substring(q + 1)),
                    body == null ? "" : body, origin());
        } catch (HttpError e) {
            throw new IllegalArgumentException(e.status + " " + e.getMessage());
        }
    }

    /** Every request received over HTTP, as "METHOD name?query" (images: "GET publicImageService/animal/3");
     *  send() calls are not listed. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    public synchronized List<JSONObject> farms() throws JSONException {
        return copies(farms, 0, null);
    }

    public synchronized List<JSONObject> users(int farmId) throws JSONException {
        return copies(users, farmId, "farm_id");
    }

    /** Stored animals: upload keys renamed (fraternitySize -> birth_type, birthEase -> birth_ease,
     *  dam_id/sire_id tags -> dam_tag/sire_tag, group name -> group_id). */
    public synchronized List<JSONObject> animals(int farmId) throws JSONException {
        return copies(animals, farmId, "farm_id");
    }

    /** Stored actions: the upload body plus type, animal_id, group_id. */
    public synchronized List<JSONObject> actions(int farmId) throws JSONException {
        return copies(actions, farmId, "farm_id");
    }

    /** Stored sessions: user_id, date, type, group_id, action_names, animal_ids, finished, sensor_logs. */
    public synchronized List<JSONObject> sessions(int farmId) throws JSONException {
        return copies(sessions, farmId, "farm_id");
    }

    public synchronized List<JSONObject> inventories(int farmId) throws JSONException {
        return copies(inventories, farmId, "farm_id");
    }

    /** The stored image bytes of "animal" or "user" id, or null. */
    public synchronized byte[] image(String kind, int id) {
        byte[] b = images.get(kind + "/" + id);
        return b == null ? null : b.clone();
    }

    private static List<JSONObject> copies(Table table, int owner, String ownerKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : table.rows.values())
            if (ownerKey == null || r.optInt(ownerKey) == owner)
                list.add(new JSONObject(r.toString()));
        return list;
    }

    // ---------------------------------------------------------------- HTTP

    private String origin() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = host != null && !host.isEmpty() ? "http://" + host : origin();
            if (path.startsWith(IMAGE_PATH) || path.startsWith(PUBLIC_IMAGE_PATH)) {
                serveImage(ex, method, path);
                return;
            }
            if (!path.startsWith(SERVICE_PATH)) {
                reply(ex, 404, "{\"message\":\"error_not_found\"}");
                return;
            }
            String name = path.substring(SERVICE_PATH.length());
            synchronized (this) {
                requestLog.add(method + " " + name + (query == null ? "" : "?" + query));
            }
            int status = 200;
            String text;
            try {
                text = dispatch(method, name, parseQuery(query), body, origin).toString();
            } catch (HttpError e) {
                status = e.status;
                text = "{\"message\":" + JSONObject.quote(e.getMessage()) + "}";
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                text = "{\"message\":" + JSONObject.quote("error_server: " + e) + "}";
            }
            reply(ex, status, text);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET (or HEAD) .../imageService/<animal|user>/<id> and .../publicImageService/...: the stored JPEG,
     *  or 200 with an empty body when none is stored (the app then uses a blank bitmap). */
    private void serveImage(HttpExchange ex, String method, String path) throws IOException {
        String rest = path.substring(path.startsWith(IMAGE_PATH) ? IMAGE_PATH.length() : PUBLIC_IMAGE_PATH.length());
        byte[] bytes;
        synchronized (this) {
            requestLog.add(method + " " + path.substring("/platform/rest/".length()));
            bytes = images.get(rest);
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            reply(ex, 405, "{\"message\":\"error_method\"}");
            return;
        }
        if (!rest.matches("(animal|user)/[0-9]+")) {
            reply(ex, 404, "{\"message\":\"error_not_found\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        boolean empty = bytes == null || bytes.length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(200, empty ? -1 : bytes.length);
        if (!empty)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private JSONObject dispatch(String method, String name, Map<String, String> q, String body, String origin)
            throws Exception {
        boolean get = GET_SERVICES.contains(name);
        if (!get && !POST_SERVICES.contains(name))
            throw new HttpError(404, "error_unknown_service " + name);
        if (!method.equals(get ? "GET" : "POST"))
            throw new HttpError(405, "error_method " + method + " " + name);
        JSONObject b = new JSONObject();
        if (!get && !name.equals("CreateSensorLogs")) {
            try {
                b = new JSONObject(body);
            } catch (JSONException e) {
                throw new HttpError(400, "error_body " + e.getMessage());
            }
        }
        synchronized (this) {
            if (failing.contains(name))
                throw new HttpError(500, "error_server " + name);
            switch (name) {
                case "checkVersion": return new JSONObject().put("version", String.valueOf(version));
                case "login": return login(b, origin);
                case "register": return register(b, origin);
                case "getUser": return getUser(q, origin);
                case "updateUser": return updateUser(b);
                case "getFarmUsers": return getFarmUsers(q, origin);
                case "saveAnimal": return saveAnimal(q, b, origin);
                case "deleteAnimal": return deleteAnimal(q);
                case "addAction": case "addActionLamb": return addAction(name, q, b);
                case "deleteAction": return deleteAction(q);
                case "addGroup": return addGroup(q, b);
                case "addSession": return addSession(b);
                case "updateSession": return updateSession(b);
                case "finishSession": return finishSession(q, b);
                case "CreateSensorLogs": return createSensorLogs(q, body);
                case "deleteSession": return deleteSession(q);
                case "SetSettingsValues": return setSettings(b);
                case "addInventory": return addInventory(b);
                case "updateDashboardSummary": return dashboardSummary(q);
                default: return getData(q, b, origin);
            }
        }
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject login(JSONObject b, String origin) throws Exception {
        JSONObject u = userByName(str(b, "username"));
        String password = str(b, "password");
        if (u == null || password == null || !password.equals(u.optString("password")))
            return message("error");
        if (str(b, "token") != null)
            u.put("token", str(b, "token"));
        return message("success").put("user", userJson(u, origin));
    }

    private JSONObject register(JSONObject b, String origin) throws Exception {
        String username = str(b, "username");
        if (username == null || username.isEmpty() || userByName(username) != null)
            return message("error_user");
        JSONObject farm;
        int farmId = toInt(b.opt("farm_id"), 0);
        if (farmId != 0) {
            farm = farms.get(farmId);
            if (farm == null)
                return message("error_farm");
        } else {
            String farmName = str(b, "farm");
            if (farmName == null || farmName.isEmpty() || farmByName(farmName) != null)
                return message("error_farm");
            farm = farms.create(new JSONObject().put("name", farmName).put("farm_country", str(b, "farm_country"))
                    .put("farm_city", str(b, "farm_city")).put("modified", now()));
        }
        JSONObject u = new JSONObject().put("farm_id", farm.getInt("id")).put("is_admin", bool(b, "isAdmin"));
        for (String k : new String[]{"firstname", "lastname", "username", "password", "phone", "email", "token"})
            u.put(k, str(b, k));
        users.create(u);
        storeImage("user", u.getInt("id"), str(b, "userimage"));
        return message("success").put("user", userJson(u, origin));
    }

    private JSONObject getUser(Map<String, String> q, String origin) throws Exception {
        JSONObject u = users.get(toInt(q.get("id"), 0));
        if (u == null)
            return message("error_user");
        JSONObject farm = farms.get(u.getInt("farm_id"));
        JSONObject f = new JSONObject().put("id", u.getInt("farm_id"))
                .put("name", farm == null ? "" : farm.optString("name", ""))
                .put("farm_country", farm == null ? "" : farm.optString("farm_country", ""))
                .put("farm_city", farm == null ? "" : farm.optString("farm_city", ""));
        return message("success").put("user", userJson(u, origin).put("password", u.optString("password", "")))
                .put("farm", f);
    }

    /** The body carries no user id: the username (not editable in the app) names the user. */
    private JSONObject updateUser(JSONObject b) throws Exception {
        JSONObject u = userByName(str(b, "username"));
        if (u == null)
            return message("error_user");
        JSONObject farm = farms.get(u.getInt("farm_id"));
        String farmName = str(b, "farm");
        if (farm != null && u.optBoolean("is_admin") && farmName != null && !farmName.isEmpty()
                && !farmName.equals(farm.optString("name"))) {
            if (farmByName(farmName) != null)
                return message("error_farm");
            farm.put("name", farmName).put("modified", now());
        }
        for (String k : new String[]{"firstname", "lastname", "phone", "email", "password"})
            if (str(b, k) != null)
                u.put(k, str(b, k));
        storeImage("user", u.getInt("id"), str(b, "userimage"));
        return message("success");
    }

    private JSONObject getFarmUsers(Map<String, String> q, String origin) throws Exception {
        int farmId = toInt(q.get("id"), 0);
        JSONObject farm = farms.get(farmId);
        JSONArray list = new JSONArray();
        for (JSONObject u : users.rows.values())
            if (u.getInt("farm_id") == farmId)
                list.put(userJson(u, origin));
        return message(farm == null ? "error_farm" : "success")
                .put("farm", new JSONObject().put("id", farmId).put("name", farm == null ? "" : farm.optString("name", "")))
                .put("users", list);
    }

    private JSONObject userJson(JSONObject u, String origin) throws JSONException {
        int id = u.getInt("id");
        JSONObject j = new JSONObject().put("id", id);
        for (String k : new String[]{"firstname", "lastname", "username", "phone", "email"})
            j.put(k, u.optString(k, ""));
        return j.put("is_admin", u.optBoolean("is_admin")).put("farm_id", u.getInt("farm_id"))
                .put("userimage", images.containsKey("user/" + id) ? imageUrl(origin, "user", id) : JSONObject.NULL);
    }

    // ---------------------------------------------------------------- uploads

    private JSONObject saveAnimal(Map<String, String> q, JSONObject b, String origin) throws Exception {
        int farmId = toInt(q.get("farm_id"), 0);
        if (farms.get(farmId) == null)
            return message("error_farm");
        JSONObject a = new JSONObject().put("farm_id", farmId);
        for (String k : ANIMAL_TEXT)
            a.put(k, str(b, k));
        for (String k : ANIMAL_NUMBERS)
            a.put(k, b.opt(k) instanceof Number ? b.opt(k) : number(b.opt(k)));
        for (String k : ANIMAL_FLAGS)
            if (b.has(k))
                a.put(k, bool(b, k));
        a.put("birth_type", str(b, "fraternitySize")).put("birth_ease", str(b, "birthEase"))
                .put("dam_tag", str(b, "dam_id")).put("sire_tag", str(b, "sire_id"))
                .put("group", str(b, "group")).put("group_id", groupId(farmId, str(b, "group")))
                .put("modified", now());
        int id = toInt(q.get("animalId"), 0);
        JSONObject old = animals.get(id);
        if (old != null && old.getInt("farm_id") == farmId) {
            a.put("id", id);
            animals.rows.put(id, a);
        } else {
            id = animals.create(a).getInt("id");
        }
        storeImage("animal", id, str(b, "imageBase64"));
        return message("success").put("animal", new JSONObject().put("id", id).put("image", imageUrl(origin, "animal", id)));
    }

    /** animalID is taken as the animal's server id; it is deleted only if it belongs to farm_id. */
    private JSONObject deleteAnimal(Map<String, String> q) throws Exception {
        int id = toInt(q.get("animalID"), 0);
        JSONObject a = animals.get(id);
        if (a != null && a.getInt("farm_id") == toInt(q.get("farm_id"), 0)) {
            animals.rows.remove(id);
            images.remove("animal/" + id);
            tombstone("animal", id, a.getInt("farm_id"));
        }
        return message("success");
    }

    private JSONObject addAction(String service, Map<String, String> q, JSONObject b) throws Exception {
        int farmId = toInt(b.opt("farm_id"), 0);
        if (farms.get(farmId) == null)
            return message("error_farm");
        String type = q.get("actionType");
        if (type == null || type.isEmpty())
            type = service.equals("addActionLamb") ? "lamb" : "ram_score";
        JSONObject a = new JSONObject(b.toString());
        a.remove("device_id");
        int animalId = toInt(q.get("animalId"), 0);
        a.put("farm_id", farmId).put("type", type).put("animal_id", animalId > 0 ? animalId : null)
                .put("group_id", groupId(farmId, str(b, "group"))).put("modified", now());
        int id = toInt(q.get("actionId"), 0);
        JSONObject old = actions.get(id);
        if (old != null && old.getInt("farm_id") == farmId) {
            a.put("id", id);
            actions.rows.put(id, a);
            touchAnimal(old);
        } else {
            id = actions.create(a).getInt("id");
        }
        touchAnimal(a);
        return message("success").put("action", new JSONObject().put("id", id));
    }

    private JSONObject deleteAction(Map<String, String> q) throws Exception {
        int id = toInt(q.get("actionId"), 0);
        JSONObject a = actions.get(id);
        if (a != null && a.getInt("farm_id") == toInt(q.get("farm_id"), 0)) {
            actions.rows.remove(id);
            tombstone("action", id, a.getInt("farm_id"));
            touchAnimal(a);
        }
        return message("success");
    }

    /** The app never learns group ids (id is always 0), so a group is also matched by farm and name. */
    private JSONObject addGroup(Map<String, String> q, JSONObject b) throws Exception {
        int farmId = toInt(q.get("farm_id"), 0);
        String name = str(b, "name");
        if (farms.get(farmId) == null)
            return message("error_farm");
        if (name == null || name.isEmpty())
            return message("error_name");
        JSONObject g = groups.get(toInt(q.get("id"), 0));
        if (g == null || g.getInt("farm_id") != farmId)
            g = groupByName(farmId, name);
        if (g == null)
            g = groups.create(new JSONObject().put("farm_id", farmId));
        g.put("name", name).put("description", str(b, "description")).put("modified", now());
        return message("success").put("group", new JSONObject().put("id", g.getInt("id")));
    }

    private JSONObject addSession(JSONObject b) throws Exception {
        int farmId = toInt(b.opt("farm_id"), 0);
        if (farms.get(farmId) == null)
            return message("error_farm");
        JSONArray names = new JSONArray();
        JSONArray sent = b.optJSONArray("actionNames");
        for (int i = 0; sent != null && i < sent.length(); i++)
            names.put(sent.optString(i));
        JSONObject s = sessions.create(new JSONObject().put("farm_id", farmId)
                .put("user_id", toInt(b.opt("user_id"), 0)).put("date", toLong(b.opt("date"), now()))
                .put("type", str(b, "type")).put("group", str(b, "group"))
                .put("group_id", groupId(farmId, str(b, "group"))).put("action_names", names)
                .put("animal_ids", new JSONArray()).put("finished", false).put("sensor_logs", new JSONArray())
                .put("modified", now()));
        return message("success").put("session", new JSONObject().put("id", s.getInt("id")));
    }

    /** Upserts each {key, value, action_order} by (key, action_order). Unknown session: nothing to do. */
    private JSONObject updateSession(JSONObject b) throws Exception {
        JSONObject s = sessions.get(toInt(b.opt("sessionId"), 0));
        JSONArray sent = b.optJSONArray("attributes");
        if (s != null && sent != null) {
            int sessionId = s.getInt("id");
            for (int i = 0; i < sent.length(); i++) {
                JSONObject in = sent.optJSONObject(i);
                if (in == null || str(in, "key") == null)
                    continue;
                JSONObject match = null;
                for (JSONObject at : attributes.rows.values())
                    if (at.getInt("session_id") == sessionId && at.getString("key").equals(str(in, "key"))
                            && at.getInt("action_order") == toInt(in.opt("action_order"), 0))
                        match = at;
                if (match == null)
                    addAttribute(sessionId, in);
                else
                    match.put("value", str(in, "value")).put("modified", now());
            }
            s.put("modified", now());
        }
        return message("success");
    }

    /** Sets the session's animals (0 and unknown ids dropped) and replaces its attributes with results. */
    private JSONObject finishSession(Map<String, String> q, JSONObject b) throws Exception {
        JSONObject s = sessions.get(toInt(q.get("sessionId"), 0));
        if (s != null) {
            int sessionId = s.getInt("id");
            JSONArray ids = new JSONArray();
            JSONArray sent = b.optJSONArray("ids");
            for (int i = 0; sent != null && i < sent.length(); i++) {
                int id = toInt(sent.opt(i), 0);
                if (id > 0 && animals.get(id) != null)
                    ids.put(id);
            }
            attributes.rows.values().removeIf(at -> at.optInt("session_id") == sessionId);
            JSONArray results = b.optJSONArray("results");
            for (int i = 0; results != null && i < results.length(); i++) {
                JSONObject in = results.optJSONObject(i);
                if (in != null && str(in, "key") != null)
                    addAttribute(sessionId, in);
            }
            s.put("animal_ids", ids).put("finished", true).put("modified", now());
        }
        return message("success");
    }

    private void addAttribute(int sessionId, JSONObject in) throws JSONException {
        attributes.create(new JSONObject().put("session_id", sessionId).put("key", str(in, "key"))
                .put("value", str(in, "value")).put("action_order", toInt(in.opt("action_order"), 0))
                .put("modified", now()));
    }

    private JSONObject createSensorLogs(Map<String, String> q, String body) throws Exception {
        JSONArray logs;
        try {
            logs = new JSONArray(body);
        } catch (JSONException e) {
            throw new HttpError(400, "error_body " + e.getMessage());
        }
        JSONObject s = sessions.get(toInt(q.get("sessionId"), 0));
        int stored = 0;
        for (int i = 0; s != null && i < logs.length(); i++, stored++)
            s.getJSONArray("sensor_logs").put(logs.optString(i));
        return message("success").put("count", stored);
    }

    /** Removes the session and its attributes; its actions move to session new_id if that is known. */
    private JSONObject deleteSession(Map<String, String> q) throws Exception {
        int id = toInt(q.get("id"), 0);
        JSONObject s = sessions.rows.remove(id);
        if (s != null) {
            attributes.rows.values().removeIf(at -> at.optInt("session_id") == id);
            tombstone("session", id, s.getInt("farm_id"));
            int newId = toInt(q.get("new_id"), 0);
            for (JSONObject a : actions.rows.values())
                if (toInt(a.opt("id_session"), 0) == id) {
                    a.put("id_session", newId > 0 && sessions.get(newId) != null ? newId : null);
                    a.put("modified", now());
                }
        }
        return message("success");
    }

    private JSONObject setSettings(JSONObject b) throws Exception {
        JSONObject farm = farms.get(toInt(b.opt("farm_id"), 0));
        if (farm == null)
            return message("error_farm");
        JSONObject settings = new JSONObject();
        for (String k : new String[]{"threshold", "weaning", "market", "lambing", "number_groups", "currency"})
            settings.put(k, str(b, k));
        farm.put("settings", settings);
        return message("success");
    }

    private JSONObject addInventory(JSONObject b) throws Exception {
        int farmId = toInt(b.opt("farm_id"), 0);
        if (farms.get(farmId) == null)
            return message("error_farm");
        JSONObject inv = new JSONObject().put("farm_id", farmId).put("count", toInt(b.opt("count"), 0))
                .put("inventory_list", str(b, "inventory_list")).put("quantity_type_list", str(b, "quantity_type_list"))
                .put("description", str(b, "description")).put("modified", now());
        int id = toInt(b.opt("id"), 0);
        JSONObject old = inventories.get(id);
        if (old != null && old.getInt("farm_id") == farmId) {
            inv.put("id", id);
            inventories.rows.put(id, inv);
        } else {
            id = inventories.create(inv).getInt("id");
        }
        return message("success").put("inventory", new JSONObject().put("id", id));
    }

    private JSONObject dashboardSummary(Map<String, String> q) throws Exception {
        int farmId = toInt(q.get("farmId"), 0);
        int animalCount = 0, available = 0;
        for (JSONObject a : animals.rows.values())
            if (a.getInt("farm_id") == farmId) {
                animalCount++;
                if (lastAction(a.getInt("id"), "death", "sale", "slaughter") == null)
                    available++;
            }
        return message(farms.get(farmId) == null ? "error_farm" : "success").put("farm_id", farmId)
                .put("animals", animalCount).put("available_animals", available)
                .put("groups", copies(groups, farmId, "farm_id").size())
                .put("actions", copies(actions, farmId, "farm_id").size())
                .put("sessions", copies(sessions, farmId, "farm_id").size());
    }

    // ---------------------------------------------------------------- download

    /**
     * step=1: settings, tombstones, changed groups and dataCount. step=2: one page (<= 100, ids ascending,
     * all above the kind's cursor) of the first kind with items left, as {"message":"full", kind:[...]},
     * else {"message":"empty"}. Changed = modified > last_date - 60 s.
     */
    private JSONObject getData(Map<String, String> q, JSONObject b, String origin) throws Exception {
        int farmId = toInt(q.get("farm_id"), 0);
        long since = toLong(b.opt("last_date"), 0) - MARGIN_MS;
        if (toInt(q.get("step"), 1) != 1) {
            for (String[] kind : KINDS) {
                List<JSONObject> items = pending(kind[0], farmId, since, toInt(q.get(kind[1]), 0));
                if (items.isEmpty())
                    continue;
                JSONArray page = new JSONArray();
                for (JSONObject item : items.subList(0, Math.min(PAGE_SIZE, items.size())))
                    page.put(downloadShape(kind[0], item, origin));
                return message("full").put(kind[0], page);
            }
            return message("empty");
        }
        JSONObject r = message("success");
        JSONArray groupList = new JSONArray();
        for (JSONObject g : groups.rows.values())
            if (g.getInt("farm_id") == farmId && g.getLong("modified") > since)
                groupList.put(new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
                        .put("description", g.opt("description")));
        int count = groupList.length();
        for (String[] kind : KINDS)
            count += pending(kind[0], farmId, since, toInt(q.get(kind[1]), 0)).size();
        r.put("dataCount", count).put("groups", groupList);
        for (String kind : new String[]{"action", "animal", "session"}) {
            JSONArray ids = new JSONArray();
            for (JSONObject t : tombstones)
                if (t.getString("kind").equals(kind) && t.getInt("farm_id") == farmId && t.getLong("deleted") > since)
                    ids.put(t.getInt("id"));
            r.put("deleted" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "s", ids);
        }
        JSONObject farm = farms.get(farmId);
        JSONObject settings = farm == null ? null : farm.optJSONObject("settings");
        if (settings != null) {
            // The app reads lambing_frequency, weaning_weight, market_weight and threshold with getDouble.
            Double lambing = number(settings.opt("lambing"));
            if (lambing != null)
                r.put("lambing_frequency", lambing).put("number_of_groups", settings.optString("number_groups", ""))
                        .put("currency", settings.optString("currency", ""));
            Double weaning = number(settings.opt("weaning")), market = number(settings.opt("market")),
                    threshold = number(settings.opt("threshold"));
            if (weaning != null && market != null && threshold != null)
                r.put("weaning_weight", weaning).put("market_weight", market).put("threshold", threshold);
        }
        return r;
    }

    /** Changed records of one kind with id > after, in id order, as delivered by step 2. */
    private List<JSONObject> pending(String kind, int farmId, long since, int after) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Table table = kind.equals("animals") ? animals : kind.equals("sessions") ? sessions
                : kind.equals("attributes") ? attributes : kind.equals("actions") ? actions
                : kind.equals("farms") ? farms : inventories;
        for (JSONObject r : table.rows.tailMap(after, false).values()) {
            if (kind.equals("farms")) {
                if (r.getLong("modified") > since)
                    list.add(r);
            } else if (kind.equals("attributes")) {
                // The app deletes a re-sent session's attributes, so all of a changed session's come along.
                // Skipped: null values (stored as the text "null"), and values the app's parser would throw
                // on: action_order > 0 in a session without action names, a non-numeric "date".
                JSONObject s = sessions.get(r.getInt("session_id"));
                if (s == null || s.getInt("farm_id") != farmId || !r.has("value")
                        || Math.max(s.getLong("modified"), r.getLong("modified")) <= since)
                    continue;
                int order = r.getInt("action_order");
                int names = s.getJSONArray("action_names").length();
                if (order > 0 && names == 0)
                    continue;
                if (order > 0 && order <= names && r.getString("key").equals("date") && number(r.opt("value")) == null)
                    continue;
                list.add(r);
            } else if (r.getInt("farm_id") == farmId && r.getLong("modified") > since) {
                list.add(r);
            }
        }
        return list;
    }

    private JSONObject downloadShape(String kind, JSONObject r, String origin) throws JSONException {
        switch (kind) {
            case "animals": return animalShape(r, origin);
            case "sessions": return sessionShape(r);
            case "attributes":
                return new JSONObject().put("id", r.getInt("id"))
                        .put("id_session", new JSONObject().put("id", r.getInt("session_id")))
                        .put("key2", r.getString("key")).put("value", r.getString("value"))
                        .put("action_order", r.getInt("action_order"));
            case "actions": return actionShape(r);
            case "farms": return new JSONObject().put("id", r.getInt("id")).put("name", r.opt("name"));
            default:
                return new JSONObject().put("id", r.getInt("id")).put("farm_id", r.getInt("farm_id"))
                        .put("inventory_list", keyed(r.opt("inventory_list")))
                        .put("quantity_type_list", keyed(r.opt("quantity_type_list")))
                        .put("count", r.getInt("count")).put("description", r.opt("description"));
        }
    }

    /** JsonHelper.getAnimal's shape; available, unavailable_date, pregnant and animal_weight are derived
     *  from the animal's actions, because the app never uploads them. */
    private JSONObject animalShape(JSONObject a, String origin) throws JSONException {
        int id = a.getInt("id");
        JSONObject j = new JSONObject().put("id", id);
        for (String k : new String[]{"official_ear_tag_id", "rfid2", "ear_tag_id", "plastic_tag", "notes", "dam_tag", "sire_tag"})
            j.put(k, a.opt(k));
        for (String k : new String[]{"gender", "breed_type", "birth_type", "birth_ease"})
            j.put(k, keyed(a.opt(k)));
        for (String k : ANIMAL_NUMBERS)
            j.put(k, a.opt(k));
        for (String k : ANIMAL_FLAGS)
            j.put(k, a.opt(k));
        j.put("dam_id", animalByTag(a.getInt("farm_id"), a.optString("dam_tag", ""), id))
                .put("sire_id", animalByTag(a.getInt("farm_id"), a.optString("sire_tag", ""), id))
                .put("image", imageUrl(origin, "animal", id));
        JSONObject end = lastAction(id, "death", "sale", "slaughter");
        j.put("available", end == null);
        if (end != null)
            j.put("unavailable_date", end.opt("date"));
        else if (a.has("group_id"))
            j.put("groupid", new JSONObject().put("id", a.getInt("group_id")));
        JSONObject scan = lastAction(id, "ultrasound");
        JSONObject lambing = lastAction(id, "lamb");
        j.put("pregnant", scan != null && scan.optBoolean("pregnant") && (lambing == null || !later(lambing, scan)));
        JSONObject weighing = lastAction(id, "weight");
        if (weighing != null)
            j.put("animal_weight", weighing.opt("action_weight"));
        return j;
    }

    private JSONObject sessionShape(JSONObject s) throws JSONException {
        JSONArray names = new JSONArray();
        JSONArray stored = s.getJSONArray("action_names");
        for (int i = 0; i < stored.length(); i++)
            names.put(new JSONObject().put("name", stored.getString(i)));
        JSONArray ids = new JSONArray();
        JSONArray animalIds = s.getJSONArray("animal_ids");
        for (int i = 0; i < animalIds.length(); i++)
            ids.put(new JSONObject().put("animalid", animalIds.getInt(i)));
        JSONObject j = new JSONObject().put("id", s.getInt("id")).put("date", s.getLong("date"))
                .put("user_id", s.getInt("user_id")).put("session_type", s.opt("type"))
                .put("action_names", names).put("animals_ids", ids);
        if (s.has("group_id"))
            j.put("groupid", new JSONObject().put("id", s.getInt("group_id")).put("farm_id", s.getInt("farm_id")));
        return j;
    }

    /** The upload body back in JsonHelper.getAction(json, true)'s shape: enums as {"key"}, references as
     *  {"id"}, ram_list as [{"animalid"}], parent_id plain; references of 0 are left out. */
    private JSONObject actionShape(JSONObject a) throws JSONException {
        JSONObject j = new JSONObject();
        for (Iterator<String> it = a.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = a.opt(k);
            if (ACTION_INTERNAL_KEYS.contains(k))
                continue;
            if (ACTION_ENUM_KEYS.contains(k)) {
                j.put(k, keyed(v));
            } else if (k.equals("id_session") || k.equals("donor") || k.equals("sire_for_donor")) {
                if (toInt(v, 0) > 0)
                    j.put(k, new JSONObject().put("id", toInt(v, 0)));
            } else if (k.equals("parent_id")) {
                if (toInt(v, 0) > 0)
                    j.put(k, toInt(v, 0));
            } else if (k.equals("ram_list")) {
                JSONArray rams = new JSONArray();
                JSONArray sent = a.optJSONArray(k);
                for (int i = 0; sent != null && i < sent.length(); i++)
                    if (toInt(sent.opt(i), 0) > 0)
                        rams.put(new JSONObject().put("animalid", toInt(sent.opt(i), 0)));
                j.put(k, rams);
            } else {
                j.put(k, v);
            }
        }
        if (a.has("animal_id"))
            j.put("action_animal", new JSONObject().put("id", a.getInt("animal_id")));
        if (a.has("group_id"))
            j.put("groupid", new JSONObject().put("id", a.getInt("group_id")));
        return j;
    }

    // ---------------------------------------------------------------- store helpers

    private JSONObject userByName(String username) {
        for (JSONObject u : users.rows.values())
            if (username != null && username.equals(u.optString("username", null)))
                return u;
        return null;
    }

    private JSONObject farmByName(String name) {
        for (JSONObject f : farms.rows.values())
            if (name.equals(f.optString("name", null)))
                return f;
        return null;
    }

    private JSONObject groupByName(int farmId, String name) {
        for (JSONObject g : groups.rows.values())
            if (g.optInt("farm_id") == farmId && name.equals(g.optString("name", null)))
                return g;
        return null;
    }

    /** The id of the farm's group with that name, created when missing; null for no name. */
    private Integer groupId(int farmId, String name) throws JSONException {
        if (name == null || name.isEmpty())
            return null;
        JSONObject g = groupByName(farmId, name);
        if (g == null)
            g = groups.create(new JSONObject().put("farm_id", farmId).put("name", name).put("modified", now()));
        return g.getInt("id");
    }

    /** The farm's other animal carrying this tag in one of its tag fields, or null. */
    private Integer animalByTag(int farmId, String tag, int self) {
        if (tag.isEmpty())
            return null;
        for (JSONObject a : animals.rows.values())
            if (a.optInt("farm_id") == farmId && a.optInt("id") != self)
                for (String k : TAG_FIELDS)
                    if (tag.equals(a.optString(k, null)))
                        return a.optInt("id");
        return null;
    }

    /** The animal's latest action (by date, then id) of one of these types, or null. */
    private JSONObject lastAction(int animalId, String... types) {
        JSONObject last = null;
        for (JSONObject a : actions.rows.values())
            if (a.optInt("animal_id") == animalId && List.of(types).contains(a.optString("type"))
                    && (last == null || later(a, last)))
                last = a;
        return last;
    }

    private static boolean later(JSONObject a, JSONObject b) {
        long da = toLong(a.opt("date"), 0), db = toLong(b.opt("date"), 0);
        return da != db ? da > db : a.optInt("id") > b.optInt("id");
    }

    /** An action change re-sends its animal, whose derived fields may have changed. */
    private void touchAnimal(JSONObject action) throws JSONException {
        JSONObject animal = animals.get(action.optInt("animal_id"));
        if (animal != null)
            animal.put("modified", now());
    }

    private void tombstone(String kind, int id, int farmId) throws JSONException {
        tombstones.add(new JSONObject().put("kind", kind).put("id", id).put("farm_id", farmId).put("deleted", now()));
    }

    private void storeImage(String kind, int id, String base64) {
        if (base64 == null || base64.isEmpty())
            return;
        try {
            images.put(kind + "/" + id, Base64.getMimeDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            // not Base64: nothing stored, the image route then answers with an empty body
        }
    }

    private static String imageUrl(String origin, String kind, int id) {
        return origin + IMAGE_PATH + kind + "/" + id;
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A wrapped enum value {"key": v}, or null (key left out) when there is none. */
    private static JSONObject keyed(Object v) throws JSONException {
        return v == null || v == JSONObject.NULL ? null : new JSONObject().put("key", String.valueOf(v));
    }

    /** The text of a key, or null when it is absent or JSON null. */
    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? null : String.valueOf(v);
    }

    private static boolean bool(JSONObject o, String key) {
        Object v = o.opt(key);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** A finite number from a JSON number or numeric text, else null. */
    private static Double number(Object v) {
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                double d = Double.parseDouble(((String) v).trim());
                return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static long toLong(Object v, long fallback) {
        if (v instanceof Number)
            return ((Number) v).longValue();
        Double d = number(v);
        return d == null ? fallback : d.longValue();
    }

    private static int toInt(Object v, int fallback) {
        return (int) toLong(v, fallback);
    }
}
