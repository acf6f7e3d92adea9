/*
 * Stand-in for the app's store server, run on loopback (127.0.0.1) for tests and the start.
 *
 * Every answer is computed from the request and the data file (store-data.json): categories,
 * app lists with sort_id paging, app details, version checks and phone info. The files the
 * answers point to (logos, pictures, posters, apk and zip downloads) are served from
 * placeholder PNGs next to the data file and from deterministic placeholder bytes, with
 * "Range: bytes=N-" support so downloads can be resumed.
 */
package storeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StoreServer {

    /** Params of every phone/info request, in arrival order. */
    public static final List<Map<String, String>> PHONE_INFO = Collections.synchronizedList(new ArrayList<>());

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Pattern IMAGE = Pattern.compile("(logo|poster|pic)/(\\d+)(?:_(\\d+))?\\.png");
    private static final Pattern DOWNLOAD = Pattern.compile("(apk|zip)/([\\w.]+)\\.\\1");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final long ZIP_TIME = 1451606400000L; // fixed entry time: same zip bytes on every run

    private String base; // "http://127.0.0.1:<port>/", set once the port is bound, before serving
    private final List<JsonObject> categories;
    private final List<JsonObject> apps;
    private final List<JsonObject> selsaro;
    private final byte[][] pngs = new byte[3][];
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private StoreServer(File dataFile) throws IOException {
        JsonObject data;
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        categories = objects(data, "categories");
        apps = objects(data, "apps");
        selsaro = objects(data, "selsaro");
        File files = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        for (int i = 0; i < pngs.length; i++) {
            pngs[i] = Files.readAllBytes(new File(files, "placeholder" + i + ".png").toPath());
        }
    }

    /** Binds 127.0.0.1:port (0 picks a free port), loads the data file and serves. Stop with stop(0). */
    public static HttpServer start(int port, File dataFile) throws IOException {
        StoreServer store = new StoreServer(dataFile); // load first: a bad data file leaves no port bound
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        store.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", store::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/store-data.json");
        HttpServer server = start(port, data);
        System.out.println("Store server running at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = path(ex.getRequestURI());
            if (path.startsWith("files/")) {
                serveFile(ex, file(path.substring("files/".length())));
                return;
            }
            Map<String, String> p = params(ex);
            Object answer = switch (path) {
                case "app/cate-list" -> categories.stream().map(c -> fields(c, "sub_cate_id", "name")).toList();
                case "app/recommended-list" -> inCategory(p.get("cate_id")).stream()
                        .filter(a -> a.has("recommended") && a.get("recommended").getAsBoolean())
                        .map(this::app).toList();
                case "app/list" -> list(p);
                case "app/show" -> apps.stream().filter(a -> str(a, "app_id").equals(p.get("app_id")))
                        .map(this::detail).toList();
                case "version-check/apps" -> versionCheckApps(p.get("packs"));
                case "version-check/selsaro" -> selsaro.stream().filter(s -> str(s, "pack").equals(p.get("pack")))
                        .map(this::selsaroEntry).toList();
                case "phone/info" -> phoneInfo(p);
                default -> null;
            };
            if (answer == null) send(ex, 404, TEXT, "Not found");
            else send(ex, 200, JSON, GSON.toJson(answer));
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The request path without leading or trailing slashes; "//app/list" (parsed by URI as an authority) too. */
    private static String path(URI uri) {
        String raw = uri.getScheme() == null ? uri.toString() : uri.getRawPath();
        return raw.replaceAll("[?#].*$", "").replaceAll("^/+|/+$", "");
    }

    /** Query-string params, then form-encoded body params (the body wins on a clash). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || type.toLowerCase().contains("x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    // ---- JSON answers ----

    /** Apps of one category, highest sort_id first. */
    private List<JsonObject> inCategory(String cateId) {
        return apps.stream().filter(a -> str(a, "cate_id").equals(cateId))
                .sorted(Comparator.comparingLong((JsonObject a) -> num(str(a, "sort_id"), 0)).reversed())
                .toList();
    }

    /** One page: apps below the given sort_id (all when 0 or missing), at most item_count. */
    private List<Map<String, Object>> list(Map<String, String> p) {
        long below = num(p.get("sort_id"), 0);
        long count = num(p.get("item_count"), 12);
        return inCategory(p.get("cate_id")).stream()
                .filter(a -> below <= 0 || num(str(a, "sort_id"), 0) < below)
                .limit(Math.max(count, 0)).map(this::app).toList();
    }

    private List<Map<String, Object>> versionCheckApps(String packs) {
        Set<String> wanted = new HashSet<>();
        if (packs != null) Arrays.stream(packs.split(",")).map(String::trim).forEach(wanted::add);
        return apps.stream().filter(a -> wanted.contains(str(a, "pack"))).map(this::app).toList();
    }

    private Map<String, Object> phoneInfo(Map<String, String> p) {
        PHONE_INFO.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version_code", "0");
        m.put("url", "");
        m.put("update_status", "0");
        m.put("desc", "ok");
        m.put("pack", p.getOrDefault("pack", ""));
        return m;
    }

    private Map<String, Object> app(JsonObject a) {
        String id = str(a, "app_id"), pack = str(a, "pack");
        Map<String, Object> m = fields(a, "app_id", "name", "cate_id", "sort_id");
        m.put("logo_url", base + "files/logo/" + id + ".png");
        m.put("poster_url", base + "files/poster/" + id + ".png");
        m.putAll(fields(a, "comment", "pack", "size", "score", "version_code", "developer",
                "update_time", "file_ext", "desc", "download_count"));
        m.put("download_url", base + ("zip".equals(str(a, "file_ext"))
                ? "files/zip/" + pack + ".zip" : "files/apk/" + pack + ".apk"));
        return m;
    }

    private Map<String, Object> detail(JsonObject a) {
        Map<String, Object> m = app(a);
        List<String> pics = new ArrayList<>();
        for (int n = 1; n <= num(str(a, "pics"), 0); n++) {
            pics.add(base + "files/pic/" + str(a, "app_id") + "_" + n + ".png");
        }
        m.put("big_pic", pics);
        m.put("version", str(a, "version"));
        return m;
    }

    private Map<String, Object> selsaroEntry(JsonObject s) {
        Map<String, Object> m = fields(s, "pack", "version_code");
        m.put("url", base + "files/apk/" + str(s, "pack") + ".apk");
        m.putAll(fields(s, "update_status", "desc"));
        return m;
    }

    // ---- files ----

    /** A placeholder file named in an answer, or null when the name points at nothing. */
    private Blob file(String name) {
        Matcher m = IMAGE.matcher(name);
        if (m.matches()) {
            JsonObject a = find(apps, "app_id", m.group(2));
            boolean pic = m.group(1).equals("pic");
            long n = pic ? num(m.group(3), 0) : m.group(3) == null ? 0 : -1;
            if (a == null || n < 0 || (pic && (n < 1 || n > num(str(a, "pics"), 0)))) return null;
            long pick = num(m.group(2), 0) + n + (m.group(1).equals("poster") ? 1 : 0);
            return new Blob("image/png", pngs[(int) (pick % pngs.length)]);
        }
        m = DOWNLOAD.matcher(name);
        if (!m.matches()) return null;
        String pack = m.group(2);
        JsonObject entry = Optional.ofNullable(find(apps, "pack", pack)).orElseGet(() -> find(selsaro, "pack", pack));
        if (entry == null) return null;
        long size = num(str(entry, "size"), 0);
        return m.group(1).equals("apk")
                ? new Blob("application/vnd.android.package-archive", placeholder(size))
                : new Blob("application/zip", zips.computeIfAbsent(pack, k -> zip(k, placeholder(size))));
    }

    /** Sends the whole file, or with "Range: bytes=N-" (or N-M) just that part as 206 Partial Content. */
    private static void serveFile(HttpExchange ex, Blob file) throws IOException {
        if (file == null) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        byte[] bytes = file.bytes();
        ex.getResponseHeaders().set("Content-Type", file.type());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = RANGE.matcher(range == null ? "" : range.trim());
        if (!r.matches()) {
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            return;
        }
        long start = num(r.group(1), 0);
        long end = r.group(2).isEmpty() ? bytes.length - 1 : Math.min(num(r.group(2), 0), bytes.length - 1);
        if (start >= bytes.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        ex.sendResponseHeaders(206, end - start + 1);
        ex.getResponseBody().write(bytes, (int) start, (int) (end - start + 1));
    }

    /** Deterministic stand-in for an apk: a repeated 0..250 byte pattern of the given length. */
    private static byte[] placeholder(long size) {
        byte[] b = new byte[(int) size];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i % 251);
        return b;
    }

    private static byte[] zip(String pack, byte[] apk) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                ZipEntry entry = new ZipEntry(pack + ".apk");
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(apk);
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private record Blob(String type, byte[] bytes) {}

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static List<JsonObject> objects(JsonObject data, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (data.has(key)) data.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        return list.stream().filter(o -> str(o, key).equals(value)).findFirst().orElse(null);
    }

    /** The named fields of o as strings, in the given order. */
    private static Map<String, Object> fields(JsonObject o, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, str(o, k));
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
