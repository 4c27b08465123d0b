/*
 * Stands in for the two servers the tablet app talks to, both bound to 127.0.0.1:
 * - the admin server (AdminApiService and the update check) under /server/: the gym server's URL,
 *   each tablet's settings, the update offer and the APK download;
 * - the gym server (ApiService): login, session state, session start/hr/end/history and the BLE
 *   fallback.
 * Everything they serve comes from one data file; sessions and heart-rate points live in memory.
 *
 * Run: java -cp gson-2.10.1.jar stubs/StubServers.java <adminPort> <gymPort> stubs/data.json
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * main loads the data file with Gson and opens two HttpServer instances on the loopback address,
 * each sending every path to one handler. The admin handler takes the path after /server/, accepts
 * only GETs whose first segment is the gym ID, and picks its answer by segment count: the gym URL,
 * the update offer, the APK bytes, or a device's settings. The gym handler issues a random token
 * at login, maps later Bearer tokens back to their Screen, and serves session routes from
 * in-memory lists, where a session's ID is its list position plus one.
 */
public class StubServers {

    // ── Data file ────────────────────────────────────────────────────────────────

    static class Data {
        String gymId;
        String pin;
        String refreshPeriod;
        int showNextClassMinutes;
        float calorieMultiplierMale;
        float calorieMultiplierFemale;
        Update update;
        List<Device> devices;
        List<Screen> screens;
        List<User> users;
        List<ClassEntry> classes;
        List<Reservation> reservations;
    }

    /** apk is a file name beside the data file. */
    static class Update { int versionCode; String versionName; String apk; }

    static class Device { String androidId; String screenId; boolean isLocalMode; }

    /** One screen per piece of equipment; strap is the heart-rate strap's name, or null. */
    static class Screen { String screenId; String password; int equipmentId; String equipmentName; String strap; }

    /** Serialized as is for the start answer's user. */
    static class User { int id; String name; String firstName; int age; String gender; float weight; }

    /** Start and duration in minutes, the start relative to the server's start. */
    static class ClassEntry { int id; String className; String instructor; int startOffsetMinutes; int durationMinutes; }

    static class Reservation { int classId; int equipmentId; int userId; }

    /** An open (endMs null) or closed session; points hold {hr, ts} in arrival order. */
    static class Session {
        int id;
        int equipmentId;
        User user;
        long startMs;
        Long endMs;
        final List<long[]> points = new ArrayList<>();
    }

    static final Gson gson = new Gson();
    static Data data;
    static Path dataDir;
    static Instant started;
    static String adminBase;
    static String gymBase;

    // Gym server state; its HttpServer runs handlers on one thread, so plain collections do.
    static final Map<String, Screen> tokens = new HashMap<>();
    static final List<Session> sessions = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int adminPort = Integer.parseInt(args[0]);
        int gymPort = Integer.parseInt(args[1]);
        Path dataFile = Path.of(args[2]).toAbsolutePath();
        data = gson.fromJson(Files.readString(dataFile), Data.class);
        dataDir = dataFile.getParent();
        // Class times count from the whole minute the server started in.
        started = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        adminBase = "http://127.0.0.1:" + adminPort + "/server/";
        gymBase = "http://127.0.0.1:" + gymPort + "/";

        HttpServer admin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), adminPort), 0);
        admin.createContext("/", StubServers::admin);
        admin.start();
        HttpServer gym = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), gymPort), 0);
        gym.createContext("/", StubServers::gym);
        gym.start();
        System.out.println("admin server " + adminBase + " · gym server " + gymBase);
    }

    // ── Admin server ─────────────────────────────────────────────────────────────

    static void admin(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] parts = path.startsWith("/server/") ? path.substring(8).split("/") : new String[0];
        if (!ex.getRequestMethod().equals("GET") || parts.length == 0 || !parts[0].equals(data.gymId)) {
            send(ex, 404, Map.of("error", "not found"));
            return;
        }
        if (parts.length == 1) {
            send(ex, 200, gymBase);
        } else if (parts.length == 2 && parts[1].equals("update")) {
            Map<String, Object> update = new LinkedHashMap<>();
            update.put("versionCode", data.update.versionCode);
            update.put("versionName", data.update.versionName);
            update.put("url", adminBase + data.gymId + "/update/" + data.update.apk);
            send(ex, 200, update);
        } else if (parts.length == 3 && parts[1].equals("update") && parts[2].equals(data.update.apk)) {
            byte[] apk = Files.readAllBytes(dataDir.resolve(data.update.apk));
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        } else if (parts.length == 2) {
            Device device = data.devices.stream().filter(d -> d.androidId.equals(parts[1])).findFirst().orElse(null);
            if (device == null) {
                send(ex, 404, Map.of("error", "unknown device"));
                return;
            }
            Screen screen = screen(device.screenId);
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("adminUrl", adminBase);
            settings.put("refreshPeriod", data.refreshPeriod);
            settings.put("devicePassword", screen.password);
            settings.put("screenId", screen.screenId);
            settings.put("bluetoothDevice", screen.strap);
            settings.put("pin", data.pin);
            settings.put("gymId", data.gymId);
            settings.put("isLocalMode", device.isLocalMode);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("localUrl", gymBase);
            answer.put("screenName", screen.equipmentName);
            answer.put("settings", settings);
            send(ex, 200, answer);
        } else {
            send(ex, 404, Map.of("error", "not found"));
        }
    }

    // ── Gym server ───────────────────────────────────────────────────────────────

    static void gym(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        if (route.equals("POST /api/auth/login")) {
            JsonObject body = body(ex);
            Screen screen = screen(body.get("screenId").getAsString());
            if (screen == null || !screen.password.equals(body.get("password").getAsString())) {
                send(ex, 401, Map.of("error", "invalid screenId or password"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, screen);
            send(ex, 200, Map.of("token", token, "screenId", screen.screenId, "equipmentName", screen.equipmentName));
            return;
        }
        if (!route.startsWith("GET /api/session") && !route.startsWith("POST /api/session") && !route.equals("POST /api/ble")) {
            send(ex, 404, Map.of("error", "not found"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Screen screen = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (screen == null) {
            send(ex, 401, Map.of("error", "unauthorized"));
            return;
        }
        switch (route) {
            case "GET /api/session" -> sessionState(ex, screen);
            case "POST /api/session/start" -> startSession(ex, screen);
            case "POST /api/session/hr" -> {
                JsonObject body = body(ex);
                Session session = session(body.get("sessionId").getAsInt());
                if (session == null || session.endMs != null) {
                    send(ex, 404, Map.of("error", "no open session"));
                    return;
                }
                var points = body.getAsJsonArray("data");
                points.forEach(p -> session.points.add(new long[] {
                    p.getAsJsonObject().get("hr").getAsLong(), p.getAsJsonObject().get("ts").getAsLong() }));
                send(ex, 200, Map.of("success", true, "count", points.size()));
            }
            case "POST /api/session/end" -> {
                Session session = session(body(ex).get("sessionId").getAsInt());
                if (session == null) {
                    send(ex, 404, Map.of("error", "no session"));
                    return;
                }
                if (session.endMs == null) session.endMs = System.currentTimeMillis();
                send(ex, 200, summary(session));
            }
            case "GET /api/session/history" -> {
                String query = ex.getRequestURI().getQuery();
                Session session = query != null && query.startsWith("sessionId=")
                    ? session(Integer.parseInt(query.substring(10))) : null;
                if (session == null) {
                    send(ex, 404, Map.of("error", "no session"));
                    return;
                }
                List<Map<String, Object>> history = new ArrayList<>();
                for (long[] p : session.points) {
                    history.add(Map.of("t", (int) ((p[1] - session.startMs) / 1000), "hr", (int) p[0]));
                }
                send(ex, 200, Map.of("sessionId", session.id, "data", history));
            }
            case "POST /api/ble" -> {
                String action = body(ex).get("action").getAsString();
                // No radio here: the answer says whether the equipment has a strap to act on.
                if (screen.strap != null) {
                    send(ex, 200, Map.of("success", true, "status", action + " " + screen.strap));
                } else {
                    send(ex, 200, Map.of("success", false, "status", "no strap"));
                }
            }
            default -> send(ex, 404, Map.of("error", "not found"));
        }
    }

    static void sessionState(HttpExchange ex, Screen screen) throws IOException {
        ClassEntry running = runningClass();
        Map<String, Object> state = new LinkedHashMap<>();
        Session open = openSession(screen.equipmentId);
        if (open != null) {
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("id", open.id);
            session.put("startTime", isoTime(Instant.ofEpochMilli(open.startMs)));
            session.put("userId", open.user.id);
            if (!open.points.isEmpty()) {
                int hr = (int) open.points.get(open.points.size() - 1)[0];
                session.put("hr", hr);
                session.put("effort", effort(hr, open.user.age));
            }
            session.put("calories", calories(open));
            state.put("session", session);
        }
        state.put("class", classInfo(running));
        state.put("nextClass", classInfo(nextClass()));
        Map<String, Object> equipment = new LinkedHashMap<>();
        equipment.put("id", screen.equipmentId);
        equipment.put("name", screen.equipmentName);
        equipment.put("bluetoothDevice", screen.strap);
        state.put("equipment", equipment);
        state.put("sensor", screen.strap);
        User reserved = reservedUser(running, screen.equipmentId);
        if (reserved != null) state.put("reservedUser", Map.of("id", reserved.id, "name", reserved.name));
        state.put("showNextClassMinutes", data.showNextClassMinutes);
        state.put("calorieMultiplierMale", data.calorieMultiplierMale);
        state.put("calorieMultiplierFemale", data.calorieMultiplierFemale);
        send(ex, 200, state);
    }

    static void startSession(HttpExchange ex, Screen screen) throws IOException {
        ClassEntry running = runningClass();
        if (running == null) {
            send(ex, 400, Map.of("error", "no active class"));
            return;
        }
        User user = reservedUser(running, screen.equipmentId);
        if (user == null) {
            send(ex, 404, Map.of("error", "no reservation"));
            return;
        }
        if (openSession(screen.equipmentId) != null) {
            send(ex, 409, Map.of("error", "session already active"));
            return;
        }
        Session session = new Session();
        session.id = sessions.size() + 1;
        session.equipmentId = screen.equipmentId;
        session.user = user;
        session.startMs = System.currentTimeMillis();
        sessions.add(session);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sessionId", session.id);
        answer.put("user", user);
        answer.put("sensor", screen.strap);
        answer.put("class", classInfo(running));
        send(ex, 200, answer);
    }

    // ── Figures, as the app's calculateEffort and calculateCaloriesIncrement do them ──

    static int effort(int hr, int age) {
        int maxHr = Math.max((int) (205.8 - 0.685 * age), 150);
        return Math.max(0, Math.min(100, (int) ((float) hr / maxHr * 100)));
    }

    /** Per-minute rate × multiplier over the time since the previous point (2 s for the first). */
    static int calories(Session s) {
        boolean male = s.user.gender.equalsIgnoreCase("male");
        float multiplier = male ? data.calorieMultiplierMale : data.calorieMultiplierFemale;
        double total = 0;
        long previousTs = 0;
        for (long[] p : s.points) {
            long deltaMs = previousTs > 0 ? p[1] - previousTs : 2000L;
            previousTs = p[1];
            double perMinute = male
                ? (-55.0969 + 0.6309 * p[0] + 0.1988 * s.user.weight + 0.2017 * s.user.age) / 4.184
                : (-20.4022 + 0.4472 * p[0] - 0.1263 * s.user.weight + 0.074 * s.user.age) / 4.184;
            total += Math.max(0.0, perMinute * (deltaMs / 60000.0) * multiplier);
        }
        return (int) total;
    }

    static Map<String, Object> summary(Session s) {
        int sum = 0, max = 0, effortSum = 0;
        for (long[] p : s.points) {
            sum += (int) p[0];
            max = Math.max(max, (int) p[0]);
            effortSum += effort((int) p[0], s.user.age);
        }
        int n = s.points.size();
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("duration", (int) ((s.endMs - s.startMs) / 60000));
        summary.put("avgHR", n == 0 ? 0 : sum / n);
        summary.put("maxHR", max);
        summary.put("calories", calories(s));
        summary.put("avgEffort", n == 0 ? 0 : effortSum / n);
        return summary;
    }

    // ── Look-ups ─────────────────────────────────────────────────────────────────

    static Screen screen(String screenId) {
        return data.screens.stream().filter(s -> s.screenId.equals(screenId)).findFirst().orElse(null);
    }

    static Session session(int id) {
        return id >= 1 && id <= sessions.size() ? sessions.get(id - 1) : null;
    }

    static Session openSession(int equipmentId) {
        return sessions.stream().filter(s -> s.equipmentId == equipmentId && s.endMs == null).findFirst().orElse(null);
    }

    static Instant start(ClassEntry c) {
        return started.plus(c.startOffsetMinutes, ChronoUnit.MINUTES);
    }

    static ClassEntry runningClass() {
        Instant now = Instant.now();
        return data.classes.stream()
            .filter(c -> !now.isBefore(start(c)) && now.isBefore(start(c).plus(c.durationMinutes, ChronoUnit.MINUTES)))
            .findFirst().orElse(null);
    }

    static ClassEntry nextClass() {
        Instant now = Instant.now();
        return data.classes.stream().filter(c -> start(c).isAfter(now))
            .min((a, b) -> start(a).compareTo(start(b))).orElse(null);
    }

    static User reservedUser(ClassEntry c, int equipmentId) {
        if (c == null) return null;
        return data.reservations.stream().filter(r -> r.classId == c.id && r.equipmentId == equipmentId)
            .flatMap(r -> data.users.stream().filter(u -> u.id == r.userId)).findFirst().orElse(null);
    }

    static Map<String, Object> classInfo(ClassEntry c) {
        if (c == null) return null;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", c.id);
        info.put("className", c.className);
        info.put("instructor", c.instructor);
        info.put("startTime", isoTime(start(c)));
        info.put("durationMinutes", c.durationMinutes);
        return info;
    }

    /** ISO 8601 local time with offset, e.g. 2025-01-17T09:30:00+01:00, as HomeScreen parses it. */
    static String isoTime(Instant instant) {
        return OffsetDateTime.ofInstant(instant.truncatedTo(ChronoUnit.SECONDS), ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────

    static JsonObject body(HttpExchange ex) throws IOException {
        return gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** A String goes out as plain text, anything else as JSON. */
    static void send(HttpExchange ex, int code, Object body) throws IOException {
        boolean text = body instanceof String;
        byte[] bytes = (text ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text ? "text/plain; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
