/*
 * Stand-in for the app's backend ("TravelSNServer"): a small working replacement in plain Java
 * (the JDK's HttpServer and org.json) that keeps its data in memory and its uploaded files in a
 * temporary data folder. Context path /TravelSNServer/: POST <name>.do (form-urlencoded or
 * multipart), GET files/<name>, avatars/<name> and shahu.html. Every reply is the envelope
 * {"code":"ok"|"error","msg":...,"data":...}; a refusal carries no data. What only an operator
 * would enter (ads, the latest version, prizes, the store page) comes from data.json beside this file.
 * The endpoints live in Users, Travels, Journals and Extras; the same process serves the stand-in
 * of WeChat's sign-in API (WeChat) at weChatUrl(). Each request is served on a thread of its own
 * pool, off the HttpServer's dispatcher thread, so a busy handler never leaves another request unread.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

    static final String CONTEXT = "/TravelSNServer/";
    static final int PAGE = 10;

    /** One endpoint: reads the request and returns the reply's data (null: no data key). */
    interface Endpoint {
        Object run(Req r) throws Exception;
    }

    /** A refusal, answered as {"code":"error","msg":...} with no data. */
    @SuppressWarnings("serial")
    static class Refused extends RuntimeException {
        Refused(String msg) {
            super(msg);
        }
    }

    /** The form fields and uploaded files of one POST. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        String need(String k) {
            if (!has(k))
                throw new Refused("请填写" + k);
            return s(k);
        }

        int i(String k) {
            return has(k) ? Integer.parseInt(s(k)) : 0;
        }

        long l(String k) {
            return has(k) ? Long.parseLong(s(k)) : 0;
        }

        double d(String k) {
            return has(k) ? Double.parseDouble(s(k)) : 0;
        }
    }

    final Map<String, Endpoint> routes = new HashMap<>();
    final Map<String, JSONArray> records = new HashMap<>();
    final JSONObject operator;
    final Path dir, files, avatars;
    final Users users;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long lastTime;

    private StubServer(int port) throws IOException, JSONException {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            operator = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        dir = Files.createTempDirectory("travelsns-server");
        files = Files.createDirectories(dir.resolve("files"));
        avatars = Files.createDirectories(dir.resolve("avatars"));
        users = new Users(this);
        new Travels(this);
        new Journals(this);
        new Extras(this);
        // Plain placeholders for the art the operator would upload: the system messages' icon and the ads.
        placeholder(avatars.resolve("msg_icon.png"), 0);
        JSONArray ads = operator.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++)
            placeholder(files.resolve(ads.getJSONObject(i).getString("img")), i + 1);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(CONTEXT, this::handle);
        http.createContext(WeChat.CONTEXT, new WeChat(this)::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        try {
            return new StubServer(port);
        } catch (JSONException e) {
            throw new IOException("bad data.json", e);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + s.baseUrl());
        System.out.println("WeChat sign-in stand-in on " + s.weChatUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
    }

    /** The address of the WeChat sign-in stand-in: the app's setting travelsns.wechat. */
    public String weChatUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Stops the server and deletes its data folder. */
    public void stop() {
        http.stop(0);
        pool.shutdown();
        try (Stream<Path> all = Files.walk(dir)) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The stored record of a user (live), or null. */
    public synchronized JSONObject user(int userId) {
        return users.byId.get(userId);
    }

    /** The verification code last sent to a mobile, or null. */
    public synchronized String vcode(String mobile) {
        return users.vcode(mobile);
    }

    /** What was logged of one kind: message, report, feedback, advClick, lottery, reserve. */
    public synchronized JSONArray records(String kind) {
        return records.computeIfAbsent(kind, k -> new JSONArray());
    }

    /** The operator's data loaded from data.json (live). */
    public JSONObject operator() {
        return operator;
    }

    void on(String name, Endpoint e) {
        routes.put(name, e);
    }

    void record(String kind, JSONObject entry) throws JSONException {
        records(kind).put(entry.put("indate", now()));
    }

    /** The current time in ms, strictly increasing so that indate bounds page exactly. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** A url as the app needs it: one not starting with http is on this server. */
    String abs(String url) {
        return url.startsWith("http") ? url : baseUrl() + url;
    }

    static String city(String c) {
        return c == null ? "" : c.replace("市", "").trim();
    }

    static long date(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            throw new Refused("日期格式有误");
        }
    }

    /** Saves an uploaded file under dir with a fresh name and returns that name, or null if none came. */
    String save(Req r, String field, Path dir) throws IOException {
        byte[] data = r.files.get(field);
        if (data == null)
            return null;
        String orig = r.fileNames.get(field);
        int dot = orig.lastIndexOf('.');
        String name = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                + (dot > 0 ? orig.substring(dot) : ".jpg");
        Files.write(dir.resolve(name), data);
        return name;
    }

    static void placeholder(Path p, int n) throws IOException {
        if (Files.exists(p))
            return;
        BufferedImage img = new BufferedImage(n == 0 ? 96 : 640, n == 0 ? 96 : 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB(0.53f + n * 0.21f, 0.6f, 0.8f)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ImageIO.write(img, "png", p.toFile());
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(CONTEXT.length());
        try {
            if (name.endsWith(".do") && "POST".equals(ex.getRequestMethod())) {
                Endpoint e = routes.get(name.substring(0, name.length() - 3));
                if (e == null) {
                    send(ex, 404, "text/plain", "no such endpoint".getBytes(UTF_8));
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    Object data;
                    synchronized (this) {
                        data = e.run(parse(ex));
                    }
                    reply.put("code", "ok").put("msg", "");
                    if (data != null)
                        reply.put("data", data);
                } catch (Exception err) {
                    if (!(err instanceof Refused))
                        err.printStackTrace();
                    reply.put("code", "error").put("msg", err instanceof Refused ? err.getMessage() : "请求有误: " + err);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
            } else if (name.equals("shahu.html")) {
                send(ex, 200, "text/html; charset=utf-8", operator.getString("storePage").getBytes(UTF_8));
            } else {
                Path p = null;
                if (name.startsWith("files/"))
                    p = files.resolve(name.substring(6));
                else if (name.startsWith("avatars/"))
                    p = avatars.resolve(name.substring(8));
                if (p == null || name.indexOf('/') != name.lastIndexOf('/') || name.contains("..") || !Files.isRegularFile(p))
                    send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else
                    send(ex, 200, String.valueOf(URLConnection.guessContentTypeFromName(name)), Files.readAllBytes(p));
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && b.find()) {
            multipart(body, ("--" + b.group(1)).getBytes(ISO_8859_1), r);
            return r;
        }
        String query = ex.getRequestURI().getRawQuery();
        String form = new String(body, UTF_8) + (query == null ? "" : "&" + query);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                r.p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return r;
    }

    private static void multipart(byte[] body, byte[] delim, Req r) {
        byte[] headEnd = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, headEnd, start);
            if (head < 0 || (next >= 0 && head > next))
                break;
            String headers = new String(body, start, head - start, UTF_8);
            // The app's HTTP client ends the body right after the last part, with no closing delimiter.
            byte[] content = Arrays.copyOfRange(body, head + 4, next < 0 ? body.length : next - 2);
            String name = attr(headers, "name"), file = attr(headers, "filename");
            if (name != null && file != null) {
                r.files.put(name, content);
                r.fileNames.put(name, file);
            } else if (name != null) {
                r.p.put(name, new String(content, UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** A copy of a record that the caller may add keys to. */
    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }
}
