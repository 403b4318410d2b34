// Stand-in for the Stremio-protocol addon servers and the app's own "doors":
//   addons (stubs/data/addons.json): meta.mediadoor.example (PMeta), hd.mediaaddon.example and
//   hd.mediadoor.example (PlavioHD, preinstalled / plaviohd door), hdhub.thevolecitor.qzz.io
//   (bundled), addon.example (an addon a user installs by URL), subs.sidecar.example (subtitle
//   sidecar), and the legacy hosts the app migrates from.
//   Paths: /manifest.json, /catalog/{type}/{id}[/{extra}].json (extra: search=, genre=, skip=,
//   '&'-joined; the same names also work as ?query), /meta/{type}/{id}.json,
//   /stream/{type}/{id}.json, /subtitles/{type}/{id}[/{extra}].json, and the non-standard
//   /related/{type}/{id}.json -> {sections[]}, /person/{personId}.json -> {person, movies, series},
//   /people/search={q}.json (or /people.json?q=) -> {people[]}. Any path before the resource is
//   ignored (configured addon URLs), /configure answers a small HTML page.
//   meta.streamhub.example/app-config.json: the remote app config (data/app-config.json).
//   Search door: /search.json?q= on meta.mediadoor.example and door.example -> {results[]}.
//   PlavioHD door extras: /warm/{type}/{id}.json, POST /feedback (also on feedback.zenmelix.example).
package standin;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class Addons {
  static final int PAGE = 50;
  static final List<String> RESOURCES = List.of("catalog", "meta", "stream", "subtitles", "related", "person", "people");
  static final Map<String, Integer> warmed = new LinkedHashMap<>();
  static final List<Object> feedback = new ArrayList<>();
  /** Torrent hashes handed out in streams -> "Title S01E02", so the debrid stand-ins can name files. */
  static final Map<String, String> hashLabels = new java.util.concurrent.ConcurrentHashMap<>();

  static void register() throws Exception {
    Map<String, Object> all = Json.obj(Json.parse(Files.readString(StandInServer.data.resolve("addons.json"))));
    for (Map.Entry<String, Object> e : all.entrySet()) {
      if (e.getKey().startsWith("_")) continue;
      Map<String, Object> def = Json.obj(e.getValue());
      if (def.containsKey("alias")) def = Json.obj(all.get(Json.str(def.get("alias"))));
      Map<String, Object> d = def;
      String host = e.getKey();
      StandInServer.host(r -> handle(r, host, d), host);
    }
    StandInServer.host(r -> r.path.equals("/app-config.json") ? Resp.file(StandInServer.data.resolve("app-config.json")) : null,
      "meta.streamhub.example");
    StandInServer.host(r -> r.path.equals("/search.json") ? search(r) : extras(r), "door.example");
    StandInServer.host(Addons::extras, "feedback.zenmelix.example");
  }

  static Resp handle(Req r, String host, Map<String, Object> def) {
    if (r.path.equals("/search.json")) return search(r);
    List<String> segs = r.segs();
    List<String> raw = new ArrayList<>();
    for (String s : r.path.split("/")) if (!s.isEmpty()) raw.add(s);
    int k = 0;
    while (k < segs.size() && !RESOURCES.contains(segs.get(k)) && !segs.get(k).equals("manifest.json")
      && !segs.get(k).equals("configure") && !segs.get(k).equals("people.json")) k++;
    if (k == segs.size()) return extras(r);
    Map<String, Object> manifest = Json.obj(def.get("manifest"));
    String res = segs.get(k);
    if (res.equals("manifest.json")) return Resp.json(manifest(manifest)).header("Access-Control-Allow-Origin", "*");
    if (res.equals("configure")) return Resp.text(200, "text/html; charset=utf-8", "<html><body><h1>" + manifest.get("name")
      + "</h1><p>Stand-in configure page. Install: <a href=\"stremio://" + host + "/lang=en/manifest.json\">stremio://" + host
      + "/lang=en/manifest.json</a></p></body></html>");
    String resName = res.equals("people.json") ? "people" : res;
    if (!Json.arr(manifest.get("resources")).contains(resName)) return Resp.json(404, Json.map("err", "resource not offered: " + resName));
    List<String> rest = segs.subList(k + 1, segs.size());
    List<String> restRaw = raw.subList(Math.min(k + 1, raw.size()), raw.size());
    switch (resName) {
      case "catalog": return catalog(r, manifest, rest, restRaw);
      case "meta": {
        Map<String, Object> t = rest.size() < 2 ? null : Catalog.title(stripJson(rest.get(1)));
        return t == null ? Resp.json(404, Json.map("meta", null, "err", "unknown id")) : Resp.json(Json.map("meta", Catalog.meta(t)));
      }
      case "stream": return Resp.json(Json.map("streams", rest.size() < 2 ? List.of() : streams(host, def, stripJson(rest.get(1)))));
      case "subtitles": {
        String id = rest.size() < 2 ? "" : stripJson(rest.get(1));
        return Resp.json(Json.map("subtitles", Catalog.playable(id) ? fill(Json.arr(def.get("subtitles")), host, id) : List.of()));
      }
      case "related": return Resp.json(Json.map("sections", rest.size() < 2 ? List.of() : related(stripJson(rest.get(1)))));
      case "person": {
        Map<String, Object> p = rest.isEmpty() ? null : Catalog.people.get(Json.num(stripJson(rest.get(rest.size() - 1)), -1));
        return p == null ? Resp.json(404, Json.map("err", "unknown person")) : Resp.json(person(p));
      }
      default: {
        Map<String, List<String>> ex = extra(rest.isEmpty() ? "" : rest.get(rest.size() - 1).endsWith(".json") ? restRaw.get(restRaw.size() - 1) : "", r);
        String q = first(ex, "search") != null ? first(ex, "search") : first(ex, "q");
        return Resp.json(Json.map("people", people(q)));
      }
    }
  }

  /** The manifest as served: genre extras get the genres held for that type as options. */
  static Map<String, Object> manifest(Map<String, Object> m) {
    Map<String, Object> out = new LinkedHashMap<>(m);
    List<Object> cats = new ArrayList<>();
    for (Object co : Json.arr(m.get("catalogs"))) {
      Map<String, Object> c = new LinkedHashMap<>(Json.obj(co));
      c.remove("sort");
      List<Object> extras = new ArrayList<>();
      for (Object eo : Json.arr(c.get("extra"))) {
        Map<String, Object> e = new LinkedHashMap<>(Json.obj(eo));
        if ("genre".equals(e.get("name"))) {
          List<Object> opts = new ArrayList<>();
          for (Map<String, Object> t : Catalog.titles)
            if (t.get("type").equals(c.get("type"))) for (String g : Catalog.genres(t)) if (!opts.contains(g)) opts.add(g);
          e.put("options", opts);
        }
        extras.add(e);
      }
      c.put("extra", extras);
      cats.add(c);
    }
    out.put("catalogs", cats);
    return out;
  }

  static String stripJson(String s) { return s.endsWith(".json") ? s.substring(0, s.length() - 5) : s; }

  static String first(Map<String, List<String>> m, String k) { List<String> v = m.get(k); return v == null || v.isEmpty() ? null : v.get(0); }

  /** Extras from a raw path segment "genre=Drama&skip=50.json" plus the query string. */
  static Map<String, List<String>> extra(String rawSeg, Req r) {
    Map<String, List<String>> m = new LinkedHashMap<>(r.query);
    StandInServer.parseForm(stripJson(rawSeg), m);
    return m;
  }

  static Resp catalog(Req r, Map<String, Object> manifest, List<String> rest, List<String> restRaw) {
    if (rest.size() < 2) return Resp.json(404, Json.map("err", "catalog path is /catalog/{type}/{id}.json"));
    String type = rest.get(0), id = stripJson(rest.get(1));
    Map<String, Object> cat = null;
    for (Object co : Json.arr(manifest.get("catalogs")))
      if (type.equals(Json.obj(co).get("type")) && id.equals(Json.obj(co).get("id"))) cat = Json.obj(co);
    if (cat == null) return Resp.json(404, Json.map("err", "no catalog " + type + "/" + id));
    Map<String, List<String>> ex = extra(rest.size() > 2 ? restRaw.get(2) : "", r);
    String search = first(ex, "search"), genre = first(ex, "genre");
    long skip = Json.num(first(ex, "skip"), 0);
    List<Map<String, Object>> hits = new ArrayList<>();
    for (Map<String, Object> t : Catalog.titles) {
      if (!type.equals(t.get("type"))) continue;
      if (search != null && !Catalog.nameMatches(t, search)) continue;
      if (genre != null && !Catalog.hasGenre(t, genre)) continue;
      hits.add(t);
    }
    hits.sort(Catalog.order(Json.str(cat.get("sort"))));
    List<Object> metas = new ArrayList<>();
    for (int i = (int) Math.max(0, skip); i < hits.size() && metas.size() < PAGE; i++) metas.add(Catalog.preview(hits.get(i)));
    return Resp.json(Json.map("metas", metas));
  }

  /** Fills a list of stream/subtitle templates for one video id. */
  static List<Object> fill(List<Object> templates, String host, String videoId) {
    String label = Catalog.label(videoId);
    long bytes = 0;
    try { bytes = Files.size(StandInServer.data.resolve("media/clip.mp4")); } catch (Exception ignored) { }
    String hash = Catalog.sha1(host + "|" + videoId);
    hashLabels.put(hash, label);
    Map<String, String> vars = Map.of("{title}", label, "{file}", label.replaceAll("[^A-Za-z0-9]+", "."),
      "{hash}", hash, "{bytes}", String.valueOf(bytes));
    String json = Json.write(templates);
    for (Map.Entry<String, String> v : vars.entrySet()) json = json.replace(v.getKey(), v.getValue());
    return Json.arr(Json.parse(json));
  }

  static List<Object> streams(String host, Map<String, Object> def, String videoId) {
    return Catalog.playable(videoId) ? fill(Json.arr(def.get("streams")), host, videoId) : List.of();
  }

  static List<Object> related(String id) {
    Map<String, Object> t = Catalog.title(id);
    List<Object> sections = new ArrayList<>();
    if (t == null) return sections;
    for (String g : Catalog.genres(t)) {
      List<Object> metas = new ArrayList<>();
      for (Map<String, Object> o : Catalog.titles)
        if (o != t && !"tv".equals(o.get("type")) && Catalog.hasGenre(o, g)) metas.add(Catalog.preview(o));
      if (!metas.isEmpty()) sections.add(Json.map("id", "genre-" + Catalog.norm(g).replace(' ', '-'), "title", "More " + g, "metas", metas));
    }
    for (Object c : Json.arr(t.get("cast"))) {
      Map<String, Object> p = Catalog.people.get(Json.num(Json.obj(c).get("id"), 0));
      List<Object> metas = new ArrayList<>();
      for (Map<String, Object> o : Catalog.creditsOf(Json.num(p.get("id"), 0))) if (o != t) metas.add(Catalog.preview(o));
      if (!metas.isEmpty()) sections.add(Json.map("id", "cast-" + p.get("id"), "title", "With " + p.get("name"), "metas", metas));
    }
    return sections;
  }

  static Map<String, Object> person(Map<String, Object> p) {
    List<Object> movies = new ArrayList<>(), series = new ArrayList<>();
    for (Map<String, Object> t : Catalog.creditsOf(Json.num(p.get("id"), 0)))
      ("series".equals(t.get("type")) ? series : movies).add(Catalog.preview(t));
    return Json.map("person", Json.map("id", p.get("id"), "name", p.get("name"), "photo", Catalog.IMG + p.get("photo") + ".png",
      "biography", p.get("bio"), "birthday", p.get("birthday"), "placeOfBirth", p.get("place")), "movies", movies, "series", series);
  }

  static List<Object> people(String q) {
    List<Object> out = new ArrayList<>();
    String n = Catalog.norm(q);
    if (n.isEmpty()) return out;
    for (Map<String, Object> p : Catalog.people.values()) {
      if (!Catalog.norm(Json.str(p.get("name"))).contains(n)) continue;
      List<String> known = new ArrayList<>();
      for (Map<String, Object> t : Catalog.creditsOf(Json.num(p.get("id"), 0))) known.add(Json.str(t.get("name")));
      out.add(Json.map("id", p.get("id"), "name", p.get("name"), "photo", Catalog.IMG + p.get("photo") + ".png", "knownFor", String.join(", ", known)));
    }
    return out;
  }

  /** The keyless search door: GET /search.json?q= -> {results[]} ("tv" is the series type here). */
  static Resp search(Req r) {
    List<Map<String, Object>> hits = new ArrayList<>();
    for (Map<String, Object> t : Catalog.titles)
      if (!"tv".equals(t.get("type")) && Catalog.nameMatches(t, r.q("q"))) hits.add(t);
    hits.sort(Catalog.order("popularity"));
    List<Object> results = new ArrayList<>();
    for (Map<String, Object> t : hits) {
      Map<String, Object> p = Catalog.preview(t);
      if ("series".equals(p.get("type"))) p.put("type", "tv");
      results.add(p);
    }
    return Resp.json(Json.map("query", r.q("q"), "results", results));
  }

  /** Warm hints and playback feedback of the PlavioHD door (and the feedback host). */
  static Resp extras(Req r) {
    List<String> segs = r.segs();
    if (segs.size() == 3 && segs.get(0).equals("warm")) {
      String id = stripJson(segs.get(2)) + (r.q("season") != null ? ":" + r.q("season") + ":" + r.q("episode") : "");
      synchronized (warmed) {
        warmed.merge(id, 1, Integer::sum);
        return Resp.json(Json.map("ok", true, "id", id, "known", Catalog.playable(id), "warmed", warmed.get(id)));
      }
    }
    if (segs.size() == 1 && segs.get(0).equals("feedback")) {
      synchronized (feedback) {
        if (r.method.equals("GET")) return Resp.json(Json.map("count", feedback.size(), "items", feedback));
        Object body = r.jsonAny();
        if (!(body instanceof Map)) return Resp.json(400, Json.map("error", "expected a JSON object"));
        feedback.add(body);
        return Resp.json(202, Json.map("ok", true, "received", feedback.size()));
      }
    }
    return null;
  }
}
