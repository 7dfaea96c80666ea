package scanapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in for the show's web service, which cannot be had here. It serves every path
 * NetworkClient calls (/ws/mobile/..., /devices/updateUuid, /app/.../) on 127.0.0.1, answers from
 * the seed file (events, registration codes, attendees, tags, settings) and from its own state
 * (devices, activated codes, profiles, accounts, tags, leads, images, received mails and files),
 * which it keeps in memory and in the state directory (state.json plus files).
 *
 * <p>Usage: {@code ScanAppServer <port> <stateDir> [seedFile]}; the seed defaults to
 * stubs/seed.json below the working directory.
 */
public final class ScanAppServer {

    private static final String BOUNDARY = "--Asrf456BGe4h";
    private static final Set<String> PATHS = Set.of("/app/mailLeads", "/app/debugPhone", "/app/logsOnSync",
            "/devices/updateUuid", "/ws/mobile/activation", "/ws/mobile/activate", "/ws/mobile/activation/data",
            "/ws/mobile/db/version", "/ws/mobile/db", "/ws/mobile/scan", "/ws/mobile/image", "/ws/mobile/active/image",
            "/ws/mobile/tag", "/ws/mobile/tag/hide", "/ws/mobile/lead", "/ws/mobile/lead/image",
            "/ws/mobile/master/all", "/ws/mobile/master", "/ws/mobile/master/unlink");
    private static final Pattern LEAD_IMAGE = Pattern.compile("/ws/mobile/lead/image/(-?\\d+)(/delete)?");

    /** One reply: status, content type, body (null for none) and an optional Content-Disposition. */
    private record Reply(int status, String type, byte[] body, String disposition) {
    }

    /** An activated registration as seen by a request: seed event, seed registration, device|token. */
    private record Ctx(Map<String, Object> event, Map<String, Object> reg, String key) {
        String code() {
            return Json.str(reg, "code");
        }
    }

    /** Ends a request with the given status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final File dir;
    private final List<Object> events;
    private final Map<String, Object> state;

    /** Loads the seed (resolving relative day offsets against today) and any saved state. */
    ScanAppServer(File seedFile, File dir) throws IOException {
        this.dir = dir;
        Map<String, Object> seed = Json.map(Json.parse(Files.readString(seedFile.toPath(), StandardCharsets.UTF_8)));
        events = Json.list(seed.get("events"));
        for (Object o : events) {
            Map<String, Object> e = Json.map(o);
            e.put("startMs", date(e.get("start"), false));
            e.put("endMs", date(e.get("end"), true));
        }
        File saved = new File(dir, "state.json");
        state = saved.exists()
                ? Json.map(Json.parse(Files.readString(saved.toPath(), StandardCharsets.UTF_8)))
                : new LinkedHashMap<>();
    }

    /** Starts the server and blocks. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ScanAppServer <port> <stateDir> [seedFile]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]).getAbsoluteFile();
        dir.mkdirs();
        ScanAppServer app = new ScanAppServer(new File(args.length > 2 ? args[2] : "stubs/seed.json"), dir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", app::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("ScanAppServer listening on http://127.0.0.1:" + port + ", state in " + dir);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        int semi = path.indexOf(';');
        if (semi >= 0) path = path.substring(0, semi); // "/lead/image/<id>/delete;"
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        Reply r;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new Fail(405, "POST only");
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(path, ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
        } catch (Fail f) {
            r = text(f.status, f.getMessage());
        } catch (IllegalArgumentException | ClassCastException e) {
            r = text(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, String.valueOf(e));
        }
        System.out.println(r.status + " " + path);
        if (r.disposition != null) ex.getResponseHeaders().set("Content-Disposition", r.disposition);
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.body == null || r.status == 204) {
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        }
        ex.close();
    }

    private Reply route(String path, String contentType, byte[] body) throws Exception {
        if (!PATHS.contains(path) && !LEAD_IMAGE.matcher(path).matches()) throw new Fail(404, "no such path");
        switch (path) {
            case "/app/mailLeads":
                return upload(new File(dir, "outbox"), contentType, body, "emailTo");
            case "/app/debugPhone":
                return upload(new File(dir, "received/debugPhone"), contentType, body, "deviceId");
            case "/app/logsOnSync":
                return upload(new File(dir, "received/logsOnSync"), contentType, body, "deviceId");
            case "/ws/mobile/lead/image":
                return saveLeadImage(contentType, body);
            default:
                break;
        }
        Map<String, Object> req = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
        switch (path) {
            case "/devices/updateUuid": {
                Map<String, String> fields = new LinkedHashMap<>();
                req.forEach((k, v) -> fields.put(k, String.valueOf(v)));
                saveBundle(new File(dir, "received/updateUuid"), fields, List.of());
                return ok();
            }
            case "/ws/mobile/activation":
                return activationList(need(req, "deviceId"));
            case "/ws/mobile/activate":
                return activate(need(req, "regCode"), need(req, "deviceId"));
            case "/ws/mobile/active/image":
                return activeImage(need(req, "deviceId"));
            case "/ws/mobile/image": {
                Map<String, Object> e = event(need(req, "token"));
                return new Reply(200, "image/png", png(Json.str(e, "logoColor")),
                        "attachment; filename=\"" + Json.str(e, "token") + "\"");
            }
            default:
                break;
        }
        Ctx ctx = activation(need(req, "deviceId"), need(req, "token"));
        switch (path) {
            case "/ws/mobile/activation/data": {
                Map<String, Object> d = Json.map(req.get("data"));
                Map<String, Object> profile = new LinkedHashMap<>();
                for (String k : new String[]{"firstName", "lastName", "phone", "aisle", "booth"}) {
                    profile.put(k, d.get(k) == null ? "" : Json.str(d, k));
                }
                table("profiles").put(ctx.key, profile);
                return saved(ok());
            }
            case "/ws/mobile/db/version":
                return json(Json.obj("data", Json.str(ctx.event, "dbVersion")));
            case "/ws/mobile/db":
                return database(ctx);
            case "/ws/mobile/scan":
                return scan(ctx, need(req, "scanCode"));
            case "/ws/mobile/tag":
                return exportTags(ctx, Json.list(req.get("tagList")));
            case "/ws/mobile/tag/hide":
                for (Object o : Json.list(req.get("tagList"))) {
                    Map<String, Object> t = find(tags(ctx), Json.num(Json.map(o), "serverId", -1));
                    if (t != null) t.put("hidden", 1);
                }
                return saved(ok());
            case "/ws/mobile/lead":
                return saveLeads(ctx, Json.list(req.get("leadList")));
            case "/ws/mobile/master/all": {
                List<Object> out = new ArrayList<>();
                for (Object a : accounts(ctx)) out.add(Json.obj("data", a));
                return json(Json.obj("data", out));
            }
            case "/ws/mobile/master":
            case "/ws/mobile/master/unlink": {
                Map<String, Object> d = Json.map(req.get("data"));
                String user = need(d, "userName");
                boolean removed = accounts(ctx).removeIf(a -> user.equals(Json.str(Json.map(a), "userName")));
                if (path.endsWith("/master")) {
                    accounts(ctx).add(Json.obj("note", d.get("note") == null ? "" : Json.str(d, "note"), "userName", user));
                } else if (!removed) {
                    throw new Fail(404, "no such account");
                }
                return saved(ok());
            }
            default:
                break;
        }
        Matcher m = LEAD_IMAGE.matcher(path);
        m.matches();
        return leadImage(ctx, m.group(1), m.group(2) != null);
    }

    // ---------------------------------------------------------------- activation and events

    private Reply activate(String regCode, String deviceId) throws IOException {
        Ctx found = registration(regCode);
        if (found == null) throw new Fail(403, "unknown registration code");
        String code = found.code();
        Map<String, Object> acts = table("activations");
        if (acts.containsKey(code)) throw new Fail(409, "registration code already activated");
        String token = Json.str(found.event, "token");
        acts.put(code, Json.obj("deviceId", deviceId, "token", token, "time", System.currentTimeMillis()));
        return saved(json(Json.obj("data", eventJson(found.event, found.reg, table("profiles").get(deviceId + "|" + token)))));
    }

    private Reply activationList(String deviceId) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Object> a : table("activations").entrySet()) {
            Map<String, Object> act = Json.map(a.getValue());
            if (!deviceId.equals(Json.str(act, "deviceId"))) continue;
            Ctx found = registration(a.getKey());
            out.add(eventJson(found.event, found.reg, table("profiles").get(deviceId + "|" + Json.str(act, "token"))));
        }
        return out.isEmpty() ? new Reply(204, null, null, null) : json(Json.obj("data", out));
    }

    /** The event object NetworkClient.getEventFromJsonObject reads, plus the saved profile as "data". */
    private static Map<String, Object> eventJson(Map<String, Object> e, Map<String, Object> reg, Object profile) {
        Map<String, Object> out = Json.obj(
                "token", Json.str(e, "token"),
                "key", Json.str(e, "key"),
                "event", Json.obj(
                        "name", Json.str(e, "name"),
                        "startDate", Json.str(e, "startMs"),
                        "endDate", Json.str(e, "endMs"),
                        "location", Json.str(e, "location"),
                        "description", Json.str(e, "description"),
                        "contactInfo", Json.str(e, "contactInfo")),
                "registration", Json.obj(
                        "regCode", Json.str(reg, "code"),
                        "rentalType", Json.num(reg, "rentalType", 1),
                        "isTestAccount", "1".equals(EventDb.flag(reg, "test", false)),
                        "isInConsignment", "1".equals(EventDb.flag(reg, "consignment", false)),
                        "customQualifiersEnabled", "1".equals(EventDb.flag(reg, "customQualifiers", true)),
                        "customSurveyQuestionsEnabled", "1".equals(EventDb.flag(reg, "customSurveys", true))));
        if (profile != null) out.put("data", profile);
        return out;
    }

    /** Seed event and registration of a code in any letter case (key null), or null. */
    private Ctx registration(String code) {
        for (Object o : events) {
            Map<String, Object> e = Json.map(o);
            for (Object r : Json.list(e.get("registrations"))) {
                if (code.equalsIgnoreCase(Json.str(Json.map(r), "code"))) return new Ctx(e, Json.map(r), null);
            }
        }
        return null;
    }

    private Map<String, Object> event(String token) {
        for (Object o : events) {
            if (token.equals(Json.str(Json.map(o), "token"))) return Json.map(o);
        }
        throw new Fail(403, "unknown event token");
    }

    /** The registration this device activated for the event of token; 403 when there is none. */
    private Ctx activation(String deviceId, String token) {
        event(token);
        for (Map.Entry<String, Object> a : table("activations").entrySet()) {
            Map<String, Object> act = Json.map(a.getValue());
            if (deviceId.equals(Json.str(act, "deviceId")) && token.equals(Json.str(act, "token"))) {
                Ctx found = registration(a.getKey());
                return new Ctx(found.event, found.reg, deviceId + "|" + token);
            }
        }
        throw new Fail(403, "event not activated on this device");
    }

    // ---------------------------------------------------------------- event data

    private Reply database(Ctx ctx) throws Exception {
        Map<String, Object> polls = table("dbPolls");
        int asked = polls.containsKey(ctx.key) ? Json.num(polls, ctx.key, 0) : 0;
        if (asked < Json.num(ctx.event, "notReady", 0)) {
            polls.put(ctx.key, asked + 1);
            return saved(new Reply(202, null, null, null));
        }
        File file = new File(dir, "db/" + Json.str(ctx.event, "token") + "-" + System.nanoTime() + ".sqlite");
        file.getParentFile().mkdirs();
        EventDb.build(file, ctx.event, ctx.reg, tags(ctx));
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return new Reply(200, "application/octet-stream", bytes,
                "attachment; filename=\"" + Json.str(ctx.event, "dbVersion") + "\"");
    }

    private Reply scan(Ctx ctx, String scanCode) {
        String scanColumn = EventDb.scanColumn(ctx.event);
        for (Object o : Json.list(ctx.event.get("attendees"))) {
            Map<String, Object> a = Json.map(o);
            if (!scanCode.equals(Json.str(a, scanColumn))) continue;
            Map<String, Object> data = new LinkedHashMap<>();
            for (String col : EventDb.viewColumns(ctx.event)) {
                String v = Json.str(a, col);
                data.put(col, EventDb.encrypt(v == null ? "" : v, Json.str(ctx.event, "key")));
            }
            return json(Json.obj("data", data));
        }
        throw new Fail(403, "unknown badge");
    }

    /** This registration's tags: a copy of the event's seed tags on first use, then kept in state. */
    private List<Object> tags(Ctx ctx) {
        Map<String, Object> all = table("tags");
        if (!all.containsKey(ctx.code())) {
            List<Object> copy = Json.list(Json.parse(Json.write(ctx.event.get("tags"))));
            for (Object t : copy) Json.map(t).put("hidden", 0);
            all.put(ctx.code(), copy);
        }
        return Json.list(all.get(ctx.code()));
    }

    /**
     * Gives new tags (serverId -1) and new values server ids, makes every exported tag visible and
     * answers each tag with the client's own ids and the server ids, all numbers as strings.
     */
    private Reply exportTags(Ctx ctx, List<Object> tagList) throws IOException {
        List<Object> tags = tags(ctx);
        List<Object> out = new ArrayList<>();
        for (Object o : tagList) {
            Map<String, Object> t = Json.map(o);
            Map<String, Object> stored = find(tags, Json.num(t, "serverId", -1));
            if (stored == null) {
                stored = Json.obj("id", nextId(), "type", Json.num(t, "type", 1), "name", need(t, "name"),
                        "reportType", Json.num(t, "reportType", 0), "hidden", 0, "values", new ArrayList<>());
                tags.add(stored);
            }
            stored.put("hidden", 0);
            List<Object> values = Json.list(stored.get("values"));
            List<Object> outValues = new ArrayList<>();
            Object sent = t.get("tagValueList");
            for (Object vo : sent == null ? List.of() : Json.list(sent)) {
                Map<String, Object> v = Json.map(vo);
                Map<String, Object> sv = find(values, Json.num(v, "serverId", -1));
                if (sv == null) {
                    sv = Json.obj("id", nextId(), "type", Json.num(v, "type", 1), "value", need(v, "value"));
                    values.add(sv);
                }
                outValues.add(Json.obj("id", Json.str(v, "id"), "serverId", Json.str(sv, "id"),
                        "type", Json.str(sv, "type"), "value", Json.str(sv, "value")));
            }
            out.add(Json.obj("id", Json.str(t, "id"), "serverId", Json.str(stored, "id"),
                    "type", Json.str(stored, "type"), "name", Json.str(stored, "name"),
                    "reportType", Json.str(stored, "reportType"), "tagValueList", outValues));
        }
        return saved(json(Json.obj("data", out)));
    }

    /** Stores leads as received (values stay encrypted), one per scan code; answers the stored count. */
    private Reply saveLeads(Ctx ctx, List<Object> leadList) throws IOException {
        Map<String, Object> all = table("leads");
        Map<String, Object> leads = Json.map(all.computeIfAbsent(ctx.key, k -> new LinkedHashMap<String, Object>()));
        for (Object o : leadList) {
            Map<String, Object> lead = Json.map(o);
            Map<String, Object> data = Json.map(lead.get("data"));
            leads.put(need(data, "_scan_code"), Json.obj("received", System.currentTimeMillis(),
                    "tagList", lead.get("tagList"), "data", data));
        }
        return saved(json(Json.obj("data", String.valueOf(leads.size()))));
    }

    private List<Object> accounts(Ctx ctx) {
        return Json.list(table("accounts").computeIfAbsent(ctx.key, k -> new ArrayList<>()));
    }

    // ---------------------------------------------------------------- images

    /** The contractor logo of the device's current activated event (else its latest one); 204 without any. */
    private Reply activeImage(String deviceId) throws IOException {
        Map<String, Object> chosen = null;
        long now = System.currentTimeMillis();
        for (Object o : table("activations").values()) {
            Map<String, Object> act = Json.map(o);
            if (!deviceId.equals(Json.str(act, "deviceId"))) continue;
            Map<String, Object> e = event(Json.str(act, "token"));
            if (chosen == null || isCurrent(e, now) || !isCurrent(chosen, now)) chosen = e;
        }
        if (chosen == null) return new Reply(204, null, null, null);
        return new Reply(200, "image/png", png(Json.str(chosen, "contractorColor")),
                "attachment; filename=\"" + Json.str(chosen, "contractorUrl") + "\"");
    }

    private static boolean isCurrent(Map<String, Object> e, long now) {
        return Long.parseLong(Json.str(e, "startMs")) <= now && now <= Long.parseLong(Json.str(e, "endMs"));
    }

    /** A 64x64 PNG of one colour ("#RRGGBB"). */
    private static byte[] png(String color) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(color.replace("#", ""), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Reply saveLeadImage(String contentType, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Multipart.Part image = null;
        for (Multipart.Part p : Multipart.parse(body, Multipart.boundary(contentType, BOUNDARY))) {
            if (p.fileName() == null) fields.put(p.name(), p.text());
            else if (p.name().equals("image")) image = p;
        }
        if (image == null) throw new Fail(400, "no image part");
        Ctx ctx = activation(need(fields, "deviceId"), need(fields, "token"));
        int id = nextId();
        File file = new File(dir, "images/" + id + ".jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), image.data());
        table("images").put(String.valueOf(id), Json.obj("key", ctx.key, "scanCode", need(fields, "scanCode"),
                "fileName", image.fileName(), "file", file.getName()));
        return saved(json(Json.obj("data", id)));
    }

    private Reply leadImage(Ctx ctx, String id, boolean delete) throws IOException {
        Object img = table("images").get(id);
        boolean mine = img != null && ctx.key.equals(Json.str(Json.map(img), "key"));
        File file = mine ? new File(dir, "images/" + Json.str(Json.map(img), "file")) : null;
        if (!delete) {
            if (!mine) throw new Fail(404, "no such image");
            return new Reply(200, "image/jpeg", Files.readAllBytes(file.toPath()), null);
        }
        if (!mine) return json(Json.obj("response", "not found"));
        file.delete();
        table("images").remove(id);
        return saved(json(Json.obj("response", "success")));
    }

    // ---------------------------------------------------------------- uploads

    /** Multipart upload: fields and files go to a new numbered folder under parent. */
    private Reply upload(File parent, String contentType, byte[] body, String required) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        List<Multipart.Part> files = new ArrayList<>();
        for (Multipart.Part p : Multipart.parse(body, Multipart.boundary(contentType, BOUNDARY))) {
            if (p.fileName() == null) fields.put(p.name(), p.text());
            else files.add(p);
        }
        need(fields, required);
        saveBundle(parent, fields, files);
        return ok();
    }

    /**
     * Writes parent/N/fields.properties (the fields, plus "attachment.&lt;part&gt;=&lt;file name&gt;" for
     * each file part) and each file under its own name (last path segment).
     */
    private static void saveBundle(File parent, Map<String, String> fields, List<Multipart.Part> files) throws IOException {
        int n = 1;
        while (new File(parent, String.valueOf(n)).exists()) n++;
        File d = new File(parent, String.valueOf(n));
        d.mkdirs();
        Properties p = new Properties();
        p.putAll(fields);
        for (Multipart.Part f : files) {
            String name = f.fileName().replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            if (name.isEmpty() || name.equals("fields.properties")) name = f.name();
            p.setProperty("attachment." + f.name(), name);
            Files.write(new File(d, name).toPath(), f.data());
        }
        try (FileOutputStream out = new FileOutputStream(new File(d, "fields.properties"))) {
            p.store(out, null);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> table(String name) {
        return Json.map(state.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>()));
    }

    private int nextId() {
        int id = state.containsKey("nextId") ? Json.num(state, "nextId", 5000) : 5000;
        state.put("nextId", id + 1);
        return id;
    }

    private static Map<String, Object> find(List<Object> items, int id) {
        for (Object o : items) {
            if (Json.num(Json.map(o), "id", Integer.MIN_VALUE) == id) return Json.map(o);
        }
        return null;
    }

    private static String need(Map<String, ?> m, String key) {
        Object v = m.get(key);
        if (v == null) throw new Fail(400, "missing " + key);
        return String.valueOf(v);
    }

    /** Writes state.json (atomically) and passes the reply through. */
    private Reply saved(Reply r) throws IOException {
        File tmp = new File(dir, "state.json.tmp");
        Files.writeString(tmp.toPath(), Json.write(state), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), new File(dir, "state.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return r;
    }

    private static Reply json(Object v) {
        return new Reply(200, "application/json", Json.write(v).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply ok() {
        return json(Json.obj("response", "success"));
    }

    private static Reply text(int status, String msg) {
        return new Reply(status, "text/plain", String.valueOf(msg).getBytes(StandardCharsets.UTF_8), null);
    }

    /** Epoch ms of a seed date: a number, or "+Nd"/"-Nd" days from today (start or end of that day). */
    private static long date(Object v, boolean end) {
        String s = String.valueOf(v).trim();
        if (!s.endsWith("d")) return Long.parseLong(s);
        LocalDate day = LocalDate.now().plusDays(Long.parseLong(s.substring(0, s.length() - 1).replace("+", "")));
        ZoneId zone = ZoneId.systemDefault();
        return end ? day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1
                : day.atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
