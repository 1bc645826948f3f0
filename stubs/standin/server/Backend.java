// Stand-in for the app's own backend servers: answers each endpoint the app calls from the files it keeps in one folder.
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The endpoints, by path (the prod and test hosts of one service share it). What it serves comes
 * from files in its folder that a run may write or change:
 * <ul>
 * <li>{@code config_center.json}: the config data (ConfigCenter);</li>
 * <li>{@code versions/<pid>.json}: the newest version of a product, the {@code data} of a version
 * check (app, so file, recovery), given only when its {@code vid} is above the one asked about;</li>
 * <li>{@code files/packages/<name>.qp} with {@code <name>.qpmd5} (the md5 as the app's assets
 * hold it): resource packages, offered when newer than the app's;</li>
 * <li>{@code gray.json}: {@code appBackendGrayInfo} and {@code packageBackendGrayInfo};</li>
 * <li>{@code log_tasks.json}: pending log upload tasks {@code [{taskId,startTime,endTime}]};</li>
 * <li>{@code files/}: anything fetched by GET (JS bundles, packages, APK and so downloads).</li>
 * </ul>
 * What is posted is kept under {@code posted/<kind>/} (a multipart body as a folder of its parts),
 * gids in {@code gids.properties}, aliases in {@code push_aliases.json} and
 * {@code device_aliases.json}.
 */
final class Backend implements HttpHandler {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final File dir;
    private final AtomicInteger seq = new AtomicInteger();

    Backend(File dir) {
        this.dir = dir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            Object data = answer(ex, ex.getRequestURI().getPath(), form(ex.getRequestURI().getRawQuery()), body);
            if (data != null) {
                send(ex, 200, "application/json; charset=utf-8", data instanceof byte[] ? (byte[]) data : JSON.writeValueAsBytes(data));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Returns the JSON to answer, or null when the answer is already sent. */
    private Object answer(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws Exception {
        switch (path) {
            case "/app/configs/getConfig": // ConfigCenter
                return ok(read("config_center.json"));
            case "/stat/app/gid": // DeviceInfoHelper
                return ok(JSON.createObjectNode().put("gid", gid(JSON.readTree(form(new String(body, StandardCharsets.UTF_8)).get("data")))));
            case "/app/time": // ServerTimeRequester
                return String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            case "/uelog/logging/upload": // BLogUpLoadImpl, URLCLog
            case "/logging/upload":
                keep("uelog", ex, body);
                return ok(null);
            case "/uelog/fe/task/query/v1": // RemoteService, via UELogHelperBlogImpl
                return ok(tasks(JSON.readTree(body)));
            case "/uelog/fe/task/upload/v1":
                return ok(keep("logtask", ex, body).getName());
            case "/uelog/fe/task/complete/upload/v1":
                keep("logtask-complete", ex, body);
                complete(JSON.readTree(body).path("taskId").asText());
                return ok(null);
            case "/crashPlatform/client/v2/report": // CrashSendService
                keep("crash", ex, body);
                return ok(null);
            case "/stat/app/log/v2": // AlarmOPSSendUtils
                keep("alarm", ex, body);
                return ok(null);
            case "/app/update/versionCheck": // UpdateUtil (sdk and kit), soupdate UpdateChecker, RecoveryActivity
                return ok(newerVersion(query.get("pid"), query.get("vid")));
            case "/app/version/check": // reswizard PackageUpdateManager
                return ok(packages(ex, JSON.readTree(body)));
            case "/app/version/backendGrayCheck": // BackendGrayPublishSupporter
                return ok(gray(JSON.readTree(body)));
            case "/notify/bind": // pushcenter HttpApi
            case "/notify/unbind":
                keep("alias", ex, body);
                alias("push_aliases.json", JSON.readTree(body).path("userId").asText(), body, path.endsWith("/bind"));
                return ok(null);
            case "/device-base-info/baseInfo/bind": // DeviceBaseInfo
            case "/device-base-info/baseInfo/unbind":
                keep("alias", ex, body);
                alias("device_aliases.json", JSON.readTree(body).path("alias").asText(), body, path.endsWith("/bind"));
                return ok(null);
            case "/notify/receipt": // PushMessageReceipt, at the clientCallback a message names
                keep("receipt", ex, body);
                return ok(null);
            case "/upload/scanVideo": // HttpUtil.uploadFile from UploadVideoStrategy
                return ok("posted/scanvideo/" + keep("scanvideo", ex, body).getName());
            case "/sso/index.html": // LoginActivity, WebLoginViewManager: sign-in stand-in
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><form action=\"/sso/login\">"
                        + "<input name=\"uid\"><button>Log in</button></form></body></html>").getBytes(StandardCharsets.UTF_8));
                return null;
            case "/sso/login":
                ObjectNode login = JSON.createObjectNode().put("uid", query.getOrDefault("uid", "")).put("token", UUID.randomUUID().toString());
                keep("login", ex, JSON.writeValueAsBytes(login));
                ex.getResponseHeaders().set("Location", "about:blank?&login_success="
                        + URLEncoder.encode(login.toString(), StandardCharsets.UTF_8));
                send(ex, 302, "text/plain", new byte[0]);
                return null;
            default:
                serveFile(ex, path);
                return null;
        }
    }

    private static ObjectNode ok(Object data) {
        ObjectNode answer = JSON.createObjectNode().put("status", 0).put("ret", true).put("msg", "ok");
        answer.set("data", JSON.valueToTree(data));
        return answer;
    }

    private JsonNode read(String name) throws IOException {
        File file = new File(dir, name);
        return file.isFile() ? JSON.readTree(file) : JSON.createObjectNode();
    }

    private void write(String name, JsonNode node) throws IOException {
        JSON.writerWithDefaultPrettyPrinter().writeValue(new File(dir, name), node);
    }

    /** Keeps a posted body under posted/kind/: a multipart body as a folder of its parts, a form as name=value lines. */
    private File keep(String kind, HttpExchange ex, byte[] body) throws IOException {
        File file = new File(dir, "posted/" + kind + "/" + String.format("%d-%04d", System.currentTimeMillis(), seq.incrementAndGet()));
        file.getParentFile().mkdirs();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/") && b > 0) {
            file.mkdirs();
            String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (head > 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
                    Files.write(new File(file, name.group(1).replaceAll("[^A-Za-z0-9_.-]", "_")).toPath(),
                            part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            StringBuilder lines = new StringBuilder();
            form(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> lines.append(k).append('=').append(v).append('\n'));
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            Files.write(file.toPath(), body);
        }
        return file;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The device's gid: the one it already has or was given, else a new one; kept by device_id. */
    private synchronized String gid(JsonNode param) throws IOException {
        File file = new File(dir, "gids.properties");
        Properties gids = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                gids.load(in);
            }
        }
        String device = param.path("device_id").asText("");
        String gid = param.path("gid").asText(gids.getProperty(device, ""));
        if (gid.isEmpty()) {
            gid = UUID.randomUUID().toString().replace("-", "");
        }
        if (!gid.equals(gids.put(device, gid))) {
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                gids.store(out, "device_id = gid");
            }
        }
        return gid;
    }

    /** Pending tasks for this device: those naming no deviceId or gid, or naming its own. */
    private synchronized ArrayNode tasks(JsonNode param) throws IOException {
        ArrayNode answer = JSON.createArrayNode();
        for (JsonNode task : read("log_tasks.json")) {
            if (matches(task, param, "deviceId") && matches(task, param, "gid")) {
                answer.add(task);
            }
        }
        return answer;
    }

    private static boolean matches(JsonNode task, JsonNode param, String key) {
        return !task.has(key) || task.get(key).asText().equals(param.path(key).asText());
    }

    private synchronized void complete(String taskId) throws IOException {
        JsonNode tasks = read("log_tasks.json");
        if (!tasks.isArray()) {
            return;
        }
        for (Iterator<JsonNode> it = tasks.elements(); it.hasNext(); ) {
            if (it.next().path("taskId").asText().equals(taskId)) {
                it.remove();
            }
        }
        write("log_tasks.json", tasks);
    }

    /** The stored newest version of pid, when it is above vid (or no vid is asked about); else null. */
    private JsonNode newerVersion(String pid, String vid) throws IOException {
        JsonNode version = read("versions/" + pid + ".json");
        if (version.size() == 0 || (vid != null && !vid.isEmpty() && compare(version.path("vid").asText(), vid) <= 0)) {
            return null;
        }
        return version;
    }

    /** Compares versions number by number, e.g. 8010025 &lt; 8010033 and 1.9 &lt; 1.10. */
    static int compare(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The app's update, and each stored package newer than the app's copy or that it lacks. */
    private ObjectNode packages(HttpExchange ex, JsonNode request) throws IOException {
        Map<String, Integer> has = new LinkedHashMap<>();
        for (JsonNode pkg : request.path("packageList")) {
            has.put(pkg.path("packageId").asText(), pkg.path("version").asInt());
        }
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + "/packages/";
        ArrayNode offered = JSON.createArrayNode();
        File[] files = new File(dir, "files/packages").listFiles((d, name) -> name.endsWith(".qp"));
        for (File qp : files == null ? new File[0] : files) {
            File md5 = new File(qp.getPath() + "md5");
            JsonNode header = qpHeader(qp);
            String id = header.path("hybridid").asText();
            int version = header.path("version").asInt();
            if (md5.isFile() && version > has.getOrDefault(id, Integer.MIN_VALUE)) {
                offered.addObject().put("packageId", id).put("version", version)
                        .put("url", base + URLEncoder.encode(qp.getName(), StandardCharsets.UTF_8).replace("+", "%20"))
                        .put("md5", new String(Files.readAllBytes(md5.toPath()), StandardCharsets.UTF_8).trim())
                        .put("type", 0).put("length", qp.length()).put("force", false);
            }
        }
        ObjectNode data = JSON.createObjectNode();
        data.set("appUpdateInfo", newerVersion(request.path("pid").asText(), request.path("vid").asText()));
        data.set("packageUpdateInfo", offered);
        return data;
    }

    /** A qp file starts with "qp", a little-endian int length and that many bytes of header JSON. */
    private static JsonNode qpHeader(File qp) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(qp))) {
            byte[] magic = new byte[2];
            in.readFully(magic);
            if (magic[0] != 'q' || magic[1] != 'p') {
                return JSON.createObjectNode();
            }
            byte[] header = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(header);
            return JSON.readTree(header);
        }
    }

    /** The stored gray release, its package entries limited to the packages the app has loaded. */
    private JsonNode gray(JsonNode request) throws IOException {
        ObjectNode gray = read("gray.json").deepCopy();
        JsonNode packages = gray.path("packageBackendGrayInfo");
        if (packages.isObject()) {
            StringBuilder loaded = new StringBuilder(",");
            for (JsonNode pkg : request.path("packageList")) {
                loaded.append(pkg.path("packageId").asText()).append(',');
            }
            ((ObjectNode) packages).put("pid", request.path("pid").asText()).put("gid", request.path("gid").asText());
            for (Iterator<JsonNode> it = packages.path("packageGrayInfoList").elements(); it.hasNext(); ) {
                if (loaded.indexOf("," + it.next().path("packageId").asText() + ",") < 0) {
                    it.remove();
                }
            }
        }
        return gray;
    }

    private synchronized void alias(String name, String alias, byte[] body, boolean bind) throws IOException {
        ObjectNode aliases = (ObjectNode) read(name);
        if (bind) {
            aliases.set(alias, JSON.readTree(body));
        } else {
            aliases.remove(alias);
        }
        write(name, aliases);
    }

    /** GET of a file under files/, with a byte range when asked (DownloadTool, PartialInterceptor resume). */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        File root = new File(dir, "files");
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.getCanonicalFile().toPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", ("No " + path + " in " + root).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from >= bytes.length && from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(ex, 416, "text/plain", new byte[0]);
        } else if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(bytes, from, bytes.length));
        } else {
            send(ex, 200, "application/octet-stream", bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) {
            ex.getResponseBody().write(bytes);
        }
    }
}
