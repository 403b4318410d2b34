// Stand-in for the six debrid services (data/debrid/*Api.kt): Real-Debrid
// (api.real-debrid.com/rest/1.0), TorBox (api.torbox.app/v1/api), Premiumize
// (www.premiumize.me/api), AllDebrid (api.alldebrid.com/v4 and /v4.1), Debrid-Link
// (debrid-link.com/api/v2), Offcloud (offcloud.com/api, key as ?apikey=). Any key not starting
// with "bad" is accepted. Every magnet ("magnet:?xt=urn:btih:<40 hex>") counts as cached and is
// ready at once; a torrent holds the main video, a sample and an .nfo, and every file link is a
// https://media.zenmelix.example/dl/... URL that serves the stand-in clip. State is in memory.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

/**
 * Each instance keeps one service's torrents in an insertion-ordered map keyed by the id it hands
 * out. The add method reuses an entry with the same hash, so the same magnet always gets the same
 * id. Each handler is synchronized on its instance, checks the key and answers null for a path it
 * does not handle.
 */
final class Debrid {
  final String svc;
  final Map<String, Map<String, Object>> torrents = new LinkedHashMap<>();
  int next = 1;

  Debrid(String svc) { this.svc = svc; }

  static void register() {
    Debrid rd = new Debrid("rd"), tb = new Debrid("torbox"), pm = new Debrid("pm"), ad = new Debrid("ad"), dl = new Debrid("dl"), oc = new Debrid("oc");
    StandInServer.host(rd::realDebrid, "api.real-debrid.com");
    StandInServer.host(tb::torbox, "api.torbox.app");
    StandInServer.host(pm::premiumize, "www.premiumize.me");
    StandInServer.host(ad::allDebrid, "api.alldebrid.com");
    StandInServer.host(dl::debridLink, "debrid-link.com");
    StandInServer.host(oc::offcloud, "offcloud.com");
  }

  static String hash(String magnet) {
    Matcher m = Pattern.compile("btih:([0-9a-fA-F]{40})").matcher(String.valueOf(magnet));
    return m.find() ? m.group(1).toLowerCase() : null;
  }

  /** Files of a torrent: {id, name, size, link}. The main file is named after the title when the hash came from a stand-in addon. */
  List<Map<String, Object>> files(String id, String hash) {
    String base = Addons.hashLabels.getOrDefault(hash, "Torrent." + hash.substring(0, 8)).replaceAll("[^A-Za-z0-9]+", ".");
    List<Map<String, Object>> out = new ArrayList<>();
    String[][] f = {{base + "/" + base + ".2160p.mkv", "4831838208"}, {base + "/Sample/" + base + ".sample.mkv", "52428800"}, {base + "/" + base + ".nfo", "2048"}};
    for (int i = 0; i < f.length; i++) {
      String name = f[i][0].substring(f[i][0].lastIndexOf('/') + 1);
      out.add(Json.map("id", i + 1, "path", "/" + f[i][0], "name", name, "size", Long.parseLong(f[i][1]),
        "link", Catalog.MEDIA + "dl/" + svc + "/" + id + "/" + (i + 1) + "/" + name));
    }
    return out;
  }

  /** Adds (or finds) the torrent of a magnet; null if the magnet has no btih hash. */
  Map<String, Object> add(String magnet) {
    // Unlike the real services, which may first have to download a torrent they do not hold, here
    // every valid magnet is finished at once with the same three fixed files.
    String h = hash(magnet);
    if (h == null) return null;
    for (Map<String, Object> t : torrents.values()) if (h.equals(t.get("hash"))) return t;
    String id = svc.equals("rd") ? "RD" + (1000 + next++) : String.valueOf(1000 + next++);
    Map<String, Object> t = Json.map("id", id, "hash", h, "name", Addons.hashLabels.getOrDefault(h, "Torrent " + h.substring(0, 8)),
      "files", files(id, h), "selected", new ArrayList<Object>());
    torrents.put(id, t);
    return t;
  }

  @SuppressWarnings("unchecked")
  static List<Map<String, Object>> filesOf(Map<String, Object> t) { return (List<Map<String, Object>>) t.get("files"); }

  long sizeOf(String hash) { long n = 0; for (Map<String, Object> f : files("x", hash)) n += Json.num(f.get("size"), 0); return n; }

  static long total(Map<String, Object> t) { long n = 0; for (Map<String, Object> f : filesOf(t)) n += Json.num(f.get("size"), 0); return n; }

  String key(Req r) { return r.bearer() != null ? r.bearer() : r.q(svc.equals("torbox") ? "token" : "apikey"); }

  // ---------------------------------------------------------------- Real-Debrid

  synchronized Resp realDebrid(Req r) {
    if (!StandInServer.goodKey(key(r))) return Resp.json(401, Json.map("error", "bad_token", "error_code", 8));
    List<String> s = r.segs();
    if (s.size() < 2 || !s.get(0).equals("rest")) return null;
    s = s.subList(2, s.size());
    String p = String.join("/", s);
    // The account answer is fixed and does not depend on which accepted key was sent.
    if (p.equals("user")) return Resp.json(Json.map("id", 4242, "username", "standin", "type", "premium", "expiration", "2027-12-31T00:00:00.000Z"));
    if (p.startsWith("torrents/instantAvailability/")) {
      Map<String, Object> out = new LinkedHashMap<>();
      for (String h : s.subList(2, s.size())) {
        if (!h.matches("[0-9a-fA-F]{40}")) { out.put(h, List.of()); continue; }
        Map<String, Object> variant = new LinkedHashMap<>();
        for (Map<String, Object> f : files("x", h.toLowerCase())) variant.put(String.valueOf(f.get("id")), Json.map("filename", f.get("name"), "filesize", f.get("size")));
        out.put(h.toLowerCase(), Json.map("rd", Json.list(variant)));
      }
      return Resp.json(out);
    }
    if (p.equals("torrents/addMagnet")) {
      Map<String, Object> t = add(r.form("magnet"));
      if (t == null) return Resp.json(400, Json.map("error", "magnet_invalid", "error_code", 30));
      return Resp.json(201, Json.map("id", t.get("id"), "uri", "https://api.real-debrid.com/rest/1.0/torrents/info/" + t.get("id")));
    }
    Map<String, Object> t = s.size() == 3 ? torrents.get(s.get(2)) : null;
    if (p.startsWith("torrents/info/")) return t == null ? Resp.json(404, Json.map("error", "unknown_ressource", "error_code", 7)) : Resp.json(rdInfo(t));
    if (p.startsWith("torrents/selectFiles/")) {
      if (t == null) return Resp.json(404, Json.map("error", "unknown_ressource", "error_code", 7));
      List<Object> sel = Json.arr(t.get("selected"));
      sel.clear();
      String want = String.valueOf(r.form("files"));
      for (Map<String, Object> f : filesOf(t)) if (want.equals("all") || List.of(want.split(",")).contains(String.valueOf(f.get("id")))) sel.add(f.get("id"));
      return Resp.empty(204);
    }
    if (p.equals("unrestrict/link")) {
      String link = String.valueOf(r.form("link"));
      for (Map<String, Object> x : torrents.values())
        for (Map<String, Object> f : filesOf(x))
          if (link.equals(rdLink(x, f)))
            return Resp.json(Json.map("id", x.get("id") + "-" + f.get("id"), "filename", f.get("name"), "filesize", f.get("size"), "link", link, "download", f.get("link")));
      return Resp.json(503, Json.map("error", "hoster_unavailable", "error_code", 19));
    }
    return null;
  }

  static String rdLink(Map<String, Object> t, Map<String, Object> f) { return "https://real-debrid.com/d/" + t.get("id") + "F" + f.get("id"); }

  Map<String, Object> rdInfo(Map<String, Object> t) {
    List<Object> sel = Json.arr(t.get("selected")), files = new ArrayList<>(), links = new ArrayList<>();
    for (Map<String, Object> f : filesOf(t)) {
      boolean on = sel.contains(f.get("id"));
      files.add(Json.map("id", f.get("id"), "path", f.get("path"), "bytes", f.get("size"), "selected", on ? 1 : 0));
      if (on) links.add(rdLink(t, f));
    }
    // Status goes straight from waiting_files_selection to downloaded once any file is selected,
    // whereas real Real-Debrid can pass through queued and downloading states for torrents it does
    // not hold.
    return Json.map("id", t.get("id"), "filename", t.get("name"), "hash", t.get("hash"), "bytes", total(t), "progress", sel.isEmpty() ? 0 : 100,
      "status", sel.isEmpty() ? "waiting_files_selection" : "downloaded", "files", files, "links", links);
  }

  // ---------------------------------------------------------------------- TorBox

  synchronized Resp torbox(Req r) {
    if (!StandInServer.goodKey(key(r))) return Resp.json(403, Json.map("success", false, "error", "BAD_TOKEN", "detail", "Invalid API token.", "data", null));
    List<String> s = r.segs();
    String p = StandInServer.join(s, 2);
    if (p.equals("user/me")) return Resp.json(Json.map("success", true, "detail", "User found.", "data",
      Json.map("id", 4242, "email", "standin@zenmelix.example", "plan", 2, "premium_expires_at", "2027-12-31T00:00:00Z")));
    if (p.equals("torrents/checkcached")) {
      List<Object> list = new ArrayList<>();
      for (String h : String.valueOf(r.q("hash")).toLowerCase().split(","))
        if (h.matches("[0-9a-f]{40}")) list.add(Json.map("name", Addons.hashLabels.getOrDefault(h, h), "size", sizeOf(h), "hash", h));
      return Resp.json(Json.map("success", true, "detail", "Found cached torrent(s).", "data", list));
    }
    if (p.equals("torrents/createtorrent")) {
      Map<String, Object> t = add(r.form("magnet"));
      if (t == null) return Resp.json(400, Json.map("success", false, "error", "INVALID_OPTION", "detail", "Magnet link is invalid."));
      return Resp.json(Json.map("success", true, "detail", "Found Cached Torrent. Using Cached Torrent.", "data",
        Json.map("torrent_id", Long.parseLong(String.valueOf(t.get("id"))), "hash", t.get("hash"), "auth_id", "standin")));
    }
    if (p.equals("torrents/mylist")) {
      Map<String, Object> t = torrents.get(r.q("id"));
      return t == null ? Resp.json(404, Json.map("success", false, "error", "NOT_FOUND", "detail", "Torrent not found.")) : Resp.json(Json.map("success", true, "data", tbInfo(t)));
    }
    if (p.equals("torrents/requestdl")) {
      Map<String, Object> t = torrents.get(String.valueOf(r.q("torrent_id")));
      if (t != null) for (Map<String, Object> f : filesOf(t))
        if (String.valueOf(f.get("id")).equals(r.q("file_id")) || (r.q("file_id") == null && Json.num(f.get("id"), 0) == 1))
          return "true".equals(r.q("redirect")) ? Resp.redirect(Json.str(f.get("link"))) : Resp.json(Json.map("success", true, "detail", "Download link generated.", "data", f.get("link")));
      return Resp.json(404, Json.map("success", false, "error", "NOT_FOUND", "detail", "File not found."));
    }
    return null;
  }

  Map<String, Object> tbInfo(Map<String, Object> t) {
    List<Object> files = new ArrayList<>();
    for (Map<String, Object> f : filesOf(t))
      files.add(Json.map("id", f.get("id"), "name", Json.str(f.get("path")).substring(1), "short_name", f.get("name"), "size", f.get("size"), "mimetype", "video/x-matroska"));
    return Json.map("id", Long.parseLong(String.valueOf(t.get("id"))), "hash", t.get("hash"), "name", t.get("name"), "size", total(t),
      "download_state", "cached", "download_finished", true, "download_present", true, "progress", 1, "files", files);
  }

  // ------------------------------------------------------------------ Premiumize

  synchronized Resp premiumize(Req r) {
    if (!StandInServer.goodKey(key(r))) return Resp.json(401, Json.map("status", "error", "code", "authentication_failed", "message", "Not logged in."));
    String p = StandInServer.join(r.segs(), 1);
    if (p.equals("account/info")) return Resp.json(Json.map("status", "success", "customer_id", "4242", "premium_until", 1830297600L, "limit_used", 0.01, "space_used", 0));
    if (p.equals("cache/check")) {
      List<Object> resp = new ArrayList<>();
      // The answer is true for any item that is, or contains, a 40-hex hash, whereas the real
      // Premiumize checks its own cache.
      for (String it : r.forms("items[]")) resp.add(String.valueOf(hash(it) != null ? hash(it) : it).toLowerCase().matches("[0-9a-f]{40}"));
      return Resp.json(Json.map("status", "success", "response", resp));
    }
    if (p.equals("transfer/directdl")) {
      Map<String, Object> t = add(r.form("src"));
      if (t == null) return Resp.json(Json.map("status", "error", "message", "Could not add the transfer: invalid source."));
      List<Object> content = new ArrayList<>();
      for (Map<String, Object> f : filesOf(t))
        content.add(Json.map("path", Json.str(f.get("path")).substring(1), "size", f.get("size"), "link", f.get("link"), "stream_link", f.get("link"), "transcode_status", "finished"));
      return Resp.json(Json.map("status", "success", "location", Json.arr(content).isEmpty() ? null : Json.obj(content.get(0)).get("link"),
        "filename", t.get("name"), "filesize", total(t), "content", content));
    }
    return null;
  }

  // ------------------------------------------------------------------- AllDebrid

  synchronized Resp allDebrid(Req r) {
    if (!StandInServer.goodKey(key(r))) return Resp.json(401, Json.map("status", "error", "error", Json.map("code", "AUTH_BAD_APIKEY", "message", "The auth apikey is invalid")));
    String p = StandInServer.join(r.segs(), 1);
    if (p.equals("user")) return Resp.json(Json.map("status", "success", "data", Json.map("user", Json.map("username", "standin", "email", "standin@zenmelix.example",
      "isPremium", true, "premiumUntil", 1830297600L))));
    if (p.equals("magnet/upload")) {
      List<Object> out = new ArrayList<>();
      for (String m : r.forms("magnets[]")) {
        Map<String, Object> t = add(m);
        out.add(t == null ? Json.map("magnet", m, "error", Json.map("code", "MAGNET_INVALID_URI", "message", "This magnet is not valid"))
          : Json.map("magnet", m, "hash", t.get("hash"), "name", t.get("name"), "size", total(t), "ready", true, "id", Long.parseLong(Json.str(t.get("id")))));
      }
      return Resp.json(Json.map("status", "success", "data", Json.map("magnets", out)));
    }
    if (p.equals("magnet/status")) {
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> t : torrents.values())
        if (r.form("id") == null || r.form("id").equals(t.get("id")))
          out.add(Json.map("id", Long.parseLong(Json.str(t.get("id"))), "filename", t.get("name"), "size", total(t), "status", "Ready", "statusCode", 4));
      return Resp.json(Json.map("status", "success", "data", Json.map("magnets", out)));
    }
    if (p.equals("magnet/files")) {
      List<Object> out = new ArrayList<>();
      for (String id : r.forms("id[]")) {
        Map<String, Object> t = torrents.get(id);
        if (t == null) { out.add(Json.map("id", id, "error", Json.map("code", "MAGNET_INVALID_ID", "message", "This magnet ID does not exists"))); continue; }
        List<Object> top = new ArrayList<>(), sample = new ArrayList<>();
        for (Map<String, Object> f : filesOf(t))
          (Json.str(f.get("path")).contains("/Sample/") ? sample : top).add(Json.map("n", f.get("name"), "s", f.get("size"), "l", f.get("link")));
        top.add(Json.map("n", "Sample", "e", sample));
        out.add(Json.map("id", id, "files", Json.list(Json.map("n", t.get("name"), "e", top))));
      }
      return Resp.json(Json.map("status", "success", "data", Json.map("magnets", out)));
    }
    if (p.equals("magnet/delete")) {
      boolean ok = torrents.remove(String.valueOf(r.form("id"))) != null;
      return Resp.json(ok ? Json.map("status", "success", "data", Json.map("message", "Magnet was successfully deleted"))
        : Json.map("status", "error", "error", Json.map("code", "MAGNET_INVALID_ID", "message", "This magnet ID does not exists")));
    }
    return null;
  }

  // ----------------------------------------------------------------- Debrid-Link

  synchronized Resp debridLink(Req r) {
    if (!StandInServer.goodKey(key(r))) return Resp.json(401, Json.map("success", false, "error", "badToken"));
    List<String> s = r.segs();
    if (s.size() < 2 || !s.get(0).equals("api")) return Resp.text(200, "text/html", "<html><body>Debrid-Link stand-in</body></html>");
    String p = StandInServer.join(s, 2);
    if (p.equals("account/infos")) return Resp.json(Json.map("success", true, "value", Json.map("pseudo", "standin", "email", "standin@zenmelix.example",
      "accountType", 1, "premiumLeft", 31536000)));
    if (p.equals("seedbox/cached")) {
      Map<String, Object> value = new LinkedHashMap<>();
      // Every magnet carrying a btih hash is listed as cached, whereas the real Debrid-Link
      // answers only for torrents it holds.
      for (Object u : Json.arr(r.json().get("urls"))) {
        String h = hash(Json.str(u));
        if (h == null) continue;
        List<Object> files = new ArrayList<>();
        for (Map<String, Object> f : files("x", h)) files.add(Json.map("name", f.get("name"), "size", f.get("size")));
        value.put(Json.str(u), Json.map("name", Addons.hashLabels.getOrDefault(h, h), "hashString", h, "files", files));
      }
      return Resp.json(Json.map("success", true, "value", value));
    }
    if (p.equals("seedbox/add")) {
      Map<String, Object> t = add(Json.str(r.json().get("url")));
      return t == null ? Resp.json(400, Json.map("success", false, "error", "badArguments", "error_description", "url is missing or not a magnet"))
        : Resp.json(Json.map("success", true, "value", dlInfo(t)));
    }
    if (p.equals("seedbox/list")) {
      List<Object> out = new ArrayList<>();
      List<String> ids = new ArrayList<>(r.forms("ids[]"));
      if (r.q("ids") != null) ids.addAll(List.of(r.q("ids").split(",")));
      for (Map<String, Object> t : torrents.values()) if (ids.isEmpty() || ids.contains(Json.str(t.get("id")))) out.add(dlInfo(t));
      return Resp.json(Json.map("success", true, "value", out));
    }
    if (s.size() >= 4 && s.get(2).equals("seedbox") && r.method.equals("DELETE")) {
      boolean ok = torrents.remove(s.get(3)) != null;
      return Resp.json(ok ? 200 : 404, ok ? Json.map("success", true, "value", Json.list(s.get(3))) : Json.map("success", false, "error", "notFound"));
    }
    return null;
  }

  Map<String, Object> dlInfo(Map<String, Object> t) {
    List<Object> files = new ArrayList<>();
    for (Map<String, Object> f : filesOf(t))
      files.add(Json.map("id", t.get("id") + "-" + f.get("id"), "name", f.get("name"), "size", f.get("size"), "downloadUrl", f.get("link"), "downloadPercent", 100));
    return Json.map("id", t.get("id"), "name", t.get("name"), "hashString", t.get("hash"), "totalSize", total(t), "downloadPercent", 100,
      "downloaded", true, "error", 0, "errorString", "", "status", 6, "files", files);
  }

  // -------------------------------------------------------------------- Offcloud

  synchronized Resp offcloud(Req r) {
    if (!r.path.startsWith("/api/")) return Resp.text(200, "text/html", "<html><body>Offcloud stand-in</body></html>");
    if (!StandInServer.goodKey(r.q("apikey") != null ? r.q("apikey") : r.bearer())) return Resp.json(401, Json.map("error", "NOAUTH"));
    String p = StandInServer.join(r.segs(), 1);
    if (p.equals("cache")) {
      List<Object> out = new ArrayList<>();
      // Any magnet with a btih hash counts as cached here, whereas the real Offcloud reports on
      // its own cache.
      for (Object u : Json.arr(r.json().get("urls"))) out.add(hash(Json.str(u)) == null ? Json.map("url", u, "cached", false, "error", "invalid magnet") : Json.map("url", u, "cached", true));
      return Resp.json(out);
    }
    if (p.equals("cloud")) {
      Map<String, Object> t = add(r.form("url"));
      return t == null ? Resp.json(Json.map("error", "Invalid URL")) : Resp.json(Json.map("requestId", t.get("id"), "fileName", t.get("name"),
        "site", "BitTorrent", "status", "downloaded", "originalLink", r.form("url")));
    }
    if (p.equals("cloud/history")) {
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> t : torrents.values()) out.add(Json.map("requestId", t.get("id"), "fileName", t.get("name"), "status", "downloaded"));
      return Resp.json(out);
    }
    Map<String, Object> t = torrents.get(String.valueOf(r.form("requestId")));
    if (t == null && (p.equals("cloud/status") || p.equals("cloud/explore"))) return Resp.json(Json.map("error", "Request not found"));
    if (p.equals("cloud/status")) return Resp.json(Json.map("requestId", t.get("id"), "status", "downloaded", "fileName", t.get("name"),
      "requests", Json.list(Json.map("requestId", t.get("id"), "status", "downloaded"))));
    if (p.equals("cloud/explore")) {
      List<Object> files = new ArrayList<>();
      for (Map<String, Object> f : filesOf(t)) files.add(Json.map("path", Json.str(f.get("path")).substring(1), "name", f.get("name"), "size", f.get("size"), "url", f.get("link")));
      return Resp.json(Json.map("files", files));
    }
    return null;
  }
}
