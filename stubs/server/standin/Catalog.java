// Stand-in helper (no outside service of its own): the titles, episodes and people of
// stubs/data/catalog.json, and the Stremio-shaped views of them (previews, metas, videos)
// that the stand-in addons, the search door, TMDB, MDBList and the trackers answer from.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the titles and people of catalog.json into static collections, which each load call
 * replaces wholesale, and builds Stremio-style previews, metas and episode videos from them. A
 * series' videos are rebuilt from its seasons on every call, with ids "id:season:n", where n
 * counts episodes from 1 within each season. Edits made by airEpisode or setReleaseDate therefore
 * show up in later metas, episode lookups and aired lists.
 */
final class Catalog {
  static final String IMG = "https://img.zenmelix.example/";
  static final String MEDIA = "https://media.zenmelix.example/";
  static List<Map<String, Object>> titles = new ArrayList<>();
  static Map<Long, Map<String, Object>> people = new LinkedHashMap<>();

  static void load(Path dir) throws Exception {
    Map<String, Object> root = Json.obj(Json.parse(Files.readString(dir.resolve("catalog.json"))));
    titles = new ArrayList<>();
    for (Object o : Json.arr(root.get("titles"))) titles.add(Json.obj(o));
    people = new LinkedHashMap<>();
    for (Object o : Json.arr(root.get("people"))) people.put(Json.num(Json.obj(o).get("id"), 0), Json.obj(o));
  }

  static String s(Map<String, Object> m, String k) { return Json.str(m.get(k)); }

  /** Title by id; "tt…:S:E" gives its series. */
  static Map<String, Object> title(String id) {
    if (id == null) return null;
    // A TMDB-keyed id ("tmdb:910003"), as the meta door is asked for a TMDB search hit.
    if (id.startsWith("tmdb:")) return byTmdb(Json.num(id.substring(5), -1));
    // Only ids starting with "tt" lose a ":S:E" suffix, so "tt1:2:3" looks up "tt1", while any
    // other id must match a title id whole.
    String base = id.startsWith("tt") && id.indexOf(':') > 0 ? id.substring(0, id.indexOf(':')) : id;
    for (Map<String, Object> t : titles) if (base.equals(s(t, "id"))) return t;
    return null;
  }

  static Map<String, Object> byTmdb(long tmdb) {
    for (Map<String, Object> t : titles) if (Json.num(t.get("tmdb"), -1) == tmdb) return t;
    return null;
  }

  /** Lower-case letters and digits, single spaces: the form names and queries are compared in. */
  static String norm(String s) { return s == null ? "" : s.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim(); }

  static boolean nameMatches(Map<String, Object> t, String query) {
    String q = norm(query);
    return !q.isEmpty() && norm(s(t, "name")).contains(q);
  }

  static List<String> genres(Map<String, Object> t) {
    List<String> g = new ArrayList<>();
    for (Object o : Json.arr(t.get("genres"))) g.add(String.valueOf(o));
    return g;
  }

  static boolean hasGenre(Map<String, Object> t, String genre) {
    for (String g : genres(t)) if (g.equalsIgnoreCase(genre.trim())) return true;
    return false;
  }

  static double rating(Map<String, Object> t) {
    try { return Double.parseDouble(String.valueOf(t.get("imdbRating"))); } catch (NumberFormatException e) { return 0; }
  }

  static double popularity(Map<String, Object> t) { Object p = t.get("popularity"); return p instanceof Number ? ((Number) p).doubleValue() : 0; }

  static Comparator<Map<String, Object>> order(String sort) {
    if ("rating".equals(sort)) return Comparator.comparingDouble(t -> -rating(t));
    if ("year".equals(sort)) return Comparator.comparingLong(t -> -Json.num(t.get("year"), 0));
    return Comparator.comparingDouble(t -> -popularity(t));
  }

  static String art(Map<String, Object> t, String kind) { return IMG + kind + "-" + s(t, "art") + ".png"; }

  static String releaseInfo(Map<String, Object> t) {
    if (t.get("releaseInfo") != null) return s(t, "releaseInfo");
    if (t.get("year") == null) return null;
    return "series".equals(s(t, "type")) ? s(t, "year") + "-" : s(t, "year");
  }

  /** Catalog / search preview of a title. */
  static Map<String, Object> preview(Map<String, Object> t) {
    return Json.map("id", s(t, "id"), "type", s(t, "type"), "name", s(t, "name"),
      "poster", art(t, "poster"), "background", art(t, "bg"), "logo", art(t, "logo"),
      "description", s(t, "description"), "releaseInfo", releaseInfo(t), "year", t.get("year"),
      "imdbRating", t.get("imdbRating"), "genres", genres(t), "popularity", t.get("popularity"));
  }

  /** Full meta, with videos for a series. */
  static Map<String, Object> meta(Map<String, Object> t) {
    Map<String, Object> m = preview(t);
    String id = s(t, "id");
    List<Object> cast = new ArrayList<>();
    for (Object o : Json.arr(t.get("cast"))) {
      Map<String, Object> c = Json.obj(o), p = people.get(Json.num(c.get("id"), 0));
      if (p != null) cast.add(Json.map("id", p.get("id"), "name", p.get("name"), "photo", IMG + p.get("photo") + ".png", "character", c.get("character")));
    }
    m.put("cast", cast);
    if (t.get("runtime") != null) m.put("runtime", t.get("runtime") + " min");
    if (id.startsWith("tt")) m.put("imdb_id", id);
    if (t.get("released") != null) m.put("released", t.get("released") + "T00:00:00.000Z");
    for (String k : List.of("status", "certification", "country", "network")) if (t.get(k) != null) m.put(k, t.get(k));
    if (t.get("trailer") != null) {
      m.put("trailerStreams", Json.list(Json.map("ytId", t.get("trailer"), "title", s(t, "name") + " - Trailer")));
      m.put("trailers", Json.list(Json.map("source", t.get("trailer"), "type", "Trailer", "title", s(t, "name") + " - Trailer")));
    }
    if ("series".equals(s(t, "type"))) m.put("videos", videos(t));
    else m.put("behaviorHints", Json.map("defaultVideoId", id));
    return m;
  }

  static List<Object> videos(Map<String, Object> t) {
    List<Object> out = new ArrayList<>();
    for (Object so : Json.arr(t.get("seasons"))) {
      long season = Json.num(Json.obj(so).get("season"), 0);
      int ep = 0;
      for (Object eo : Json.arr(Json.obj(so).get("episodes"))) {
        Map<String, Object> e = Json.obj(eo);
        ep++;
        out.add(Json.map("id", s(t, "id") + ":" + season + ":" + ep, "title", e.get("name"), "season", season, "episode", ep,
          "overview", e.get("overview"), "thumbnail", art(t, "bg"), "released", e.get("released") + "T00:00:00.000Z"));
      }
    }
    return out;
  }

  /** The episode map for "tt…:S:E", or null. */
  static Map<String, Object> episode(String videoId) {
    Map<String, Object> t = title(videoId);
    if (t == null) return null;
    for (Object v : videos(t)) if (videoId.equals(Json.obj(v).get("id"))) return Json.obj(v);
    return null;
  }

  /** True when the id names a title held (movie/channel) or one of a series' episodes. */
  static boolean playable(String videoId) {
    Map<String, Object> t = title(videoId);
    if (t == null) return false;
    return "series".equals(s(t, "type")) ? episode(videoId) != null : videoId.equals(s(t, "id"));
  }

  /** "Blue Harbor" or "Northline S01E02". */
  static String label(String videoId) {
    Map<String, Object> t = title(videoId), e = episode(videoId);
    if (e == null) return s(t, "name");
    return String.format("%s S%02dE%02d", s(t, "name"), Json.num(e.get("season"), 0), Json.num(e.get("episode"), 0));
  }

  static List<Map<String, Object>> creditsOf(long personId) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> t : titles)
      for (Object c : Json.arr(t.get("cast"))) if (Json.num(Json.obj(c).get("id"), 0) == personId) out.add(t);
    return out;
  }

  static String characterIn(Map<String, Object> t, long personId) {
    for (Object c : Json.arr(t.get("cast"))) if (Json.num(Json.obj(c).get("id"), 0) == personId) return s(Json.obj(c), "character");
    return null;
  }

  static String sha1(String s) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @SuppressWarnings("unchecked")
  static synchronized void airEpisode(String seriesId, String name) {
    List<Object> seasons = Json.arr(title(seriesId).get("seasons"));
    Map<String, Object> last = Json.obj(seasons.get(seasons.size() - 1));
    List<Object> eps = new ArrayList<>(Json.arr(last.get("episodes")));
    eps.add(Json.map("name", name, "overview", name, "released", java.time.LocalDate.now().toString()));
    last.put("episodes", eps);
  }

  static synchronized void setReleaseDate(String id, String date) {
    Map<String, Object> t = title(id);
    t.put("released", date);
    t.put("releaseInfo", date);
  }

  /** Episodes that have aired by today, in order. */
  static List<Map<String, Object>> aired(Map<String, Object> t) {
    List<Map<String, Object>> out = new ArrayList<>();
    String today = java.time.LocalDate.now().toString();
    // Comparing the first ten characters as strings works because ISO dates sort the same way as
    // text, and a release dated today counts as aired.
    for (Object v : videos(t)) if (String.valueOf(Json.obj(v).get("released")).substring(0, 10).compareTo(today) <= 0) out.add(Json.obj(v));
    return out;
  }
}
