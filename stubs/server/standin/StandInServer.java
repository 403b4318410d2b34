// Stand-in server for every outside HTTP host the app calls.
// One process, HTTPS on 127.0.0.1:443 (plus plain HTTP on 127.0.0.1:80 for http:// URLs),
// routed by the Host header to the handlers in this package:
//   Addons   - Stremio addons, remote app config, search door, subtitle sidecar, warm/feedback
//   Tmdb     - api.themoviedb.org, mdblist.com
//   Trackers - Trakt, Simkl (OAuth as plain sign-in stand-ins)
//   Debrid   - Real-Debrid, TorBox, Premiumize, AllDebrid, Debrid-Link, Offcloud
//   Misc     - account backend, update check, intro segments, Sentry, YouTube, media/images/M3U
// System properties: standin.keystore (PKCS12 with the server key + certificate, made by
// stubs/gen-cert.sh), standin.password (default changeit), standin.data (default stubs/data),
// standin.log=true prints one line per request. Only JDK classes are used.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
  private StandInServer() {}

  interface Handler { Resp handle(Req r) throws Exception; }

  /** Host name (lower case, no port) to its handler. */
  static final Map<String, Handler> HOSTS = new ConcurrentHashMap<>();
  static Path data;
  private static final boolean LOG = Boolean.getBoolean("standin.log");
  /** When above 0, files of the media folder are sent at about this many bytes a second. */
  public static volatile long mediaBytesPerSecond;

  /** Starts the servers once per JVM (also across class loaders) and returns when they listen. */
  public static synchronized void start() {
    if (System.getProperty("standin.running") != null) return;
    try {
      data = Paths.get(System.getProperty("standin.data", "stubs/data")).toAbsolutePath();
      if (!Files.isDirectory(data)) throw new IllegalStateException("stand-in data folder not found: " + data);
      Catalog.load(data);
      Addons.register();
      Tmdb.register();
      Trackers.register();
      Debrid.register();
      Misc.register();
      ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-worker");
        t.setDaemon(true);
        return t;
      });
      InetAddress lo = InetAddress.getByName("127.0.0.1");
      HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 128);
      https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
      https.createContext("/", StandInServer::dispatch);
      https.setExecutor(pool);
      startOnDaemon(https);
      try {
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 128);
        http.createContext("/", StandInServer::dispatch);
        http.setExecutor(pool);
        startOnDaemon(http);
      } catch (IOException e) {
        System.err.println("[standin] plain HTTP on port 80 not available: " + e);
      }
      System.setProperty("standin.running", "true");
      System.err.println("[standin] listening on 127.0.0.1:443 for " + HOSTS.size() + " hosts, data " + data);
    } catch (Exception e) {
      throw new IllegalStateException("stand-in server failed to start: " + e, e);
    }
  }

  public static void main(String[] args) throws InterruptedException {
    start();
    Thread.currentThread().join();
  }

  /** HttpServer's dispatcher thread inherits daemon status from the thread that starts it. */
  private static void startOnDaemon(HttpServer s) throws InterruptedException {
    Thread t = new Thread(s::start, "standin-starter");
    t.setDaemon(true);
    t.start();
    t.join();
  }

  private static SSLContext sslContext() throws Exception {
    String file = System.getProperty("standin.keystore", "target/standin/server.p12");
    char[] pw = System.getProperty("standin.password", "changeit").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private static void dispatch(HttpExchange ex) throws IOException {
    Resp resp;
    Req r = null;
    try {
      r = new Req(ex);
      Handler h = HOSTS.get(r.host);
      resp = h == null ? Resp.json(404, Json.map("error", "stand-in has no handler for host " + r.host)) : h.handle(r);
      if (resp == null) resp = Resp.json(404, Json.map("error", "not found", "path", r.path));
    } catch (Exception e) {
      e.printStackTrace();
      resp = Resp.json(500, Json.map("error", String.valueOf(e)));
    }
    if (LOG && r != null) System.err.println("[standin] " + r.method + " " + r.host + r.path + " -> " + resp.code);
    try {
      resp.send(ex, r);
    } catch (IOException e) {
      // client went away (e.g. a player closing a ranged read)
    } finally {
      ex.close();
    }
  }

  // ------------------------------------------------------------------ request

  static final class Req {
    final HttpExchange ex;
    final String method, host, path;
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final byte[] body;
    private Map<String, List<String>> form;

    Req(HttpExchange ex) throws IOException {
      this.ex = ex;
      method = ex.getRequestMethod().toUpperCase();
      String h = ex.getRequestHeaders().getFirst("Host");
      if (h == null) h = "localhost";
      h = h.toLowerCase();
      if (h.startsWith("[")) h = h.substring(0, h.indexOf(']') + 1);
      else if (h.indexOf(':') >= 0) h = h.substring(0, h.indexOf(':'));
      host = h;
      path = ex.getRequestURI().getRawPath();
      parseForm(ex.getRequestURI().getRawQuery(), query);
      try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
    }

    String header(String name) { return ex.getRequestHeaders().getFirst(name); }

    String q(String name) { List<String> v = query.get(name); return v == null || v.isEmpty() ? null : v.get(0); }

    String bodyText() { return new String(body, StandardCharsets.UTF_8); }

    Map<String, Object> json() { return Json.obj(Json.tryParse(bodyText())); }

    Object jsonAny() { return Json.tryParse(bodyText()); }

    /** First value of a form field, from an urlencoded or multipart body, else from the query. */
    String form(String name) {
      List<String> v = forms().get(name);
      return v == null || v.isEmpty() ? q(name) : v.get(0);
    }

    List<String> forms(String name) { return forms().getOrDefault(name, query.getOrDefault(name, List.of())); }

    private Map<String, List<String>> forms() {
      if (form != null) return form;
      form = new LinkedHashMap<>();
      String ct = String.valueOf(header("Content-Type"));
      if (ct.startsWith("multipart/form-data")) {
        Matcher m = Pattern.compile("name=\"([^\"]+)\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(bodyText());
        while (m.find()) form.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(m.group(2));
      } else if (!ct.contains("json")) {
        parseForm(bodyText(), form);
      }
      return form;
    }

    String bearer() {
      String a = header("Authorization");
      return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }

    /** Path segments, URL-decoded, without empty ones. */
    List<String> segs() {
      List<String> out = new ArrayList<>();
      for (String s : path.split("/")) if (!s.isEmpty()) out.add(dec(s));
      return out;
    }
  }

  static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

  static void parseForm(String raw, Map<String, List<String>> into) {
    if (raw == null || raw.isEmpty()) return;
    for (String kv : raw.split("&")) {
      if (kv.isEmpty()) continue;
      int eq = kv.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
      String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
      into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }
  }

  // ----------------------------------------------------------------- response

  static final class Resp {
    int code = 200;
    String type = "application/json; charset=utf-8";
    byte[] body = new byte[0];
    Path file;
    final Map<String, String> headers = new LinkedHashMap<>();

    static Resp json(Object o) { return json(200, o); }

    static Resp json(int code, Object o) { return text(code, "application/json; charset=utf-8", Json.write(o)); }

    static Resp text(int code, String type, String s) {
      Resp r = new Resp();
      r.code = code;
      r.type = type;
      r.body = s.getBytes(StandardCharsets.UTF_8);
      return r;
    }

    static Resp empty(int code) { Resp r = new Resp(); r.code = code; return r; }

    static Resp redirect(String to) { Resp r = empty(302); r.headers.put("Location", to); return r; }

    /** A file from the data folder, with Range support; null if it does not exist. */
    static Resp file(Path p) {
      if (p == null || !Files.isRegularFile(p) || !p.normalize().startsWith(data)) return null;
      Resp r = new Resp();
      r.file = p;
      String n = p.getFileName().toString();
      r.type = n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".png") ? "image/png" : n.endsWith(".srt") ? "application/x-subrip"
        : n.endsWith(".m3u") ? "audio/x-mpegurl" : n.endsWith(".json") ? "application/json" : n.endsWith(".apk")
        ? "application/vnd.android.package-archive" : "application/octet-stream";
      return r;
    }

    Resp header(String k, String v) { headers.put(k, v); return this; }

    void send(HttpExchange ex, Req req) throws IOException {
      var h = ex.getResponseHeaders();
      headers.forEach(h::set);
      h.set("Content-Type", type);
      boolean head = req != null && req.method.equals("HEAD");
      byte[] out = body;
      long from = 0, len = out.length;
      if (file != null) {
        long size = Files.size(file);
        len = size;
        h.set("Accept-Ranges", "bytes");
        h.set("Last-Modified", "Tue, 01 Dec 2026 00:00:00 GMT");
        String range = req == null ? null : req.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
          long a, b;
          if (m.group(1).isEmpty()) { a = Math.max(0, size - Long.parseLong(m.group(2))); b = size - 1; }
          else { a = Long.parseLong(m.group(1)); b = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2))); }
          if (a >= size || a > b) {
            h.set("Content-Range", "bytes */" + size);
            ex.sendResponseHeaders(416, -1);
            return;
          }
          code = 206;
          from = a;
          len = b - a + 1;
          h.set("Content-Range", "bytes " + a + "-" + b + "/" + size);
        }
      }
      if (head || code == 204 || code == 304 || (code >= 300 && code < 400 && len == 0)) {
        if (head) h.set("Content-Length", String.valueOf(len));
        ex.sendResponseHeaders(code, -1);
        return;
      }
      ex.sendResponseHeaders(code, len == 0 ? -1 : len);
      if (len == 0) return;
      try (OutputStream os = ex.getResponseBody()) {
        if (file == null) { os.write(out); return; }
        try (InputStream in = Files.newInputStream(file)) {
          in.skipNBytes(from);
          long rate = file.startsWith(data.resolve("media")) ? mediaBytesPerSecond : 0;
          byte[] buf = new byte[rate > 0 ? (int) Math.max(1, Math.min(16384, rate / 10)) : 16384];
          long left = len;
          while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) break;
            os.write(buf, 0, n);
            left -= n;
            if (rate > 0) { os.flush(); try { Thread.sleep(n * 1000L / rate); } catch (InterruptedException e) { return; } }
          }
        }
      }
    }
  }

  /** The series [seriesId] gains an episode named [name], out today, at the end of its last season. */
  public static void airEpisode(String seriesId, String name) { Catalog.airEpisode(seriesId, name); }

  /** Title [id] gets the release date [date] (yyyy-MM-dd), which its meta then gives in full. */
  public static void setReleaseDate(String id, String date) { Catalog.setReleaseDate(id, date); }

  /** Back to the titles of the data folder (undoes airEpisode and setReleaseDate). */
  public static void reloadCatalog() throws Exception { Catalog.load(data); }

  /** The update check offers [versionName] as [versionCode] (the APK stays data/update's); null, null: back to data/update.json. */
  public static void offerVersion(Integer versionCode, String versionName) { Misc.offered = versionCode == null ? null : Map.of("versionCode", versionCode, "version", versionName); }

  /** Registers one handler under several host names. */
  static void host(Handler h, String... names) { for (String n : names) HOSTS.put(n, h); }

  /** True for keys/tokens the stand-in services accept: anything non-blank not starting with "bad". */
  static boolean goodKey(String k) { return k != null && !k.isBlank() && !k.trim().toLowerCase().startsWith("bad"); }

  static String join(List<String> l, int from) { return String.join("/", l.subList(Math.min(from, l.size()), l.size())); }

  static List<String> list(String... s) { return Arrays.asList(s); }
}
