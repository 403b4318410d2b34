// Stand-in for Trakt (api.trakt.tv, authorize page on trakt.tv) and Simkl (api.simkl.com,
// authorize page on simkl.com). OAuth is a plain sign-in stand-in: /oauth/authorize shows a
// code (and links back to redirect_uri?code=&state=), POST /oauth/token turns any code not
// starting with "bad" (or a refresh_token it issued) into tokens; every other call needs
// "Authorization: Bearer <issued token>" (else 401). One in-memory user per service.
// Items in request bodies are {movies:[{ids:{imdb},title}], shows:[{ids, seasons:[{number,
// episodes:[{number}]}]}]}; a title is also found by its name when ids carry no imdb id.
// Trakt: GET /users/settings, /users/me; GET /sync/watchlist[/movies|/shows], POST
//   /sync/watchlist[/remove]; GET/POST /users/me/lists, GET /users/me/lists/{id}/items, POST
//   .../items[/remove]; GET /sync/history, POST /sync/history[/remove]; GET /sync/playback;
//   GET /sync/watched/shows; GET /shows/{tt}/progress/watched (next_episode); POST
//   /scrobble/{start|pause|stop} (stop at >= 80% counts as watched, below saves playback).
// Simkl: GET /users/settings; GET /sync/all-items[/{movies|shows}[/{status}]]; POST
//   /sync/add-to-list ({movies:[{to:status, ids}]}), /sync/remove, /sync/history[/remove];
//   GET/POST /users/lists, GET /users/lists/{id}/items, POST /users/lists/{id}/items[/remove];
//   POST /scrobble/{start|pause|stop}.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class Trackers {
  final boolean simkl;
  final Set<String> tokens = new HashSet<>(), refresh = new HashSet<>();
  final List<Map<String, Object>> watchlist = new ArrayList<>(), history = new ArrayList<>();
  final Map<String, String> status = new LinkedHashMap<>();
  final Map<String, Map<String, Object>> playback = new LinkedHashMap<>();
  final Map<Long, Map<String, Object>> lists = new LinkedHashMap<>();
  long nextId = 1;

  Trackers(boolean simkl) { this.simkl = simkl; }

  static void register() {
    Trackers trakt = new Trackers(false), simkl = new Trackers(true);
    StandInServer.host(trakt::api, "api.trakt.tv");
    StandInServer.host(simkl::api, "api.simkl.com");
    StandInServer.host(r -> authorizePage(r, "Trakt"), "trakt.tv");
    StandInServer.host(r -> authorizePage(r, "Simkl"), "simkl.com");
  }

  static Resp authorizePage(Req r, String service) {
    if (!r.path.startsWith("/oauth/authorize")) return Resp.text(200, "text/html", "<html><body>" + service + " stand-in</body></html>");
    String code = "standin-" + UUID.randomUUID().toString().substring(0, 8);
    String back = r.q("redirect_uri") == null ? null : r.q("redirect_uri") + (r.q("redirect_uri").contains("?") ? "&" : "?")
      + "code=" + code + (r.q("state") != null ? "&state=" + java.net.URLEncoder.encode(r.q("state"), java.nio.charset.StandardCharsets.UTF_8) : "");
    return Resp.text(200, "text/html; charset=utf-8", "<html><body><h1>" + service + " (stand-in)</h1><p>Your code: <b id=\"code\">" + code
      + "</b></p>" + (back == null ? "" : "<p><a id=\"continue\" href=\"" + back + "\">Continue to the app</a></p>") + "</body></html>");
  }

  synchronized Resp api(Req r) {
    List<String> s = r.segs();
    String p = String.join("/", s);
    if (p.equals("oauth/token")) return token(r);
    if (p.equals("oauth/revoke")) { tokens.remove(Json.str(r.json().get("token"))); return Resp.json(Json.map()); }
    if (r.bearer() == null || !tokens.contains(r.bearer()))
      return Resp.json(401, Json.map("error", simkl ? "user_token_failed" : "invalid_token", "error_description", "The access token is invalid"));
    Map<String, Object> body = r.json();
    if (p.equals("users/settings") || p.equals("users/me")) {
      Map<String, Object> user = Json.map("username", "standin", "name", "Stand-in User", "ids", Json.map("slug", "standin"), "joined_at", "2024-01-01T00:00:00Z");
      return Resp.json(p.equals("users/me") ? user : Json.map("user", user, "account", Json.map("id", 4242, "timezone", "UTC")));
    }
    if (s.size() >= 2 && s.get(0).equals("scrobble")) return scrobble(s.get(1), body);
    if (simkl) return simklRoute(r, s, p, body);
    if (p.startsWith("sync/watchlist")) {
      if (r.method.equals("GET")) return Resp.json(render(watchlist, s.size() > 2 ? s.get(2) : null));
      return Resp.json(write(watchlist, body, p.endsWith("/remove")));
    }
    if (p.startsWith("sync/history")) {
      if (r.method.equals("GET")) return Resp.json(render(history, s.size() > 2 ? s.get(2) : null));
      return Resp.json(write(history, body, p.endsWith("/remove")));
    }
    // Any sync/playback path lists every saved playback, so a type filter such as /movies is
    // ignored, and DELETE /sync/playback/{id}, which removes an entry on Trakt, removes nothing
    // here.
    if (p.equals("sync/playback") || p.startsWith("sync/playback/")) {
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> e : playback.values()) {
        Map<String, Object> o = entry(e);
        o.put("progress", e.get("progress"));
        o.put("paused_at", e.get("at"));
        o.put("id", Math.abs(e.get("key").hashCode()));
        out.add(o);
      }
      return Resp.json(out);
    }
    if (p.equals("sync/watched/shows")) return Resp.json(watchedShows());
    // Returns only aired, completed, show and next_episode, unlike Trakt, whose watched progress
    // also carries per-season detail, last_episode and last_watched_at.
    if (s.size() == 4 && s.get(0).equals("shows") && s.get(2).equals("progress")) return Resp.json(progress(s.get(1)));
    if (s.size() >= 3 && s.get(0).equals("users") && s.get(2).equals("lists")) return listRoute(r, s.subList(3, s.size()), body);
    return null;
  }

  /**
   * Only the code or refresh_token is checked; client_id, client_secret, redirect_uri and
   * grant_type are ignored here, though the OAuth token exchange on these services requires them.
   */
  Resp token(Req r) {
    Map<String, Object> b = r.json();
    String code = b.containsKey("code") ? Json.str(b.get("code")) : r.form("code");
    String rt = b.containsKey("refresh_token") ? Json.str(b.get("refresh_token")) : r.form("refresh_token");
    if (rt != null ? !refresh.remove(rt) : !StandInServer.goodKey(code))
      return Resp.json(401, Json.map("error", "invalid_grant", "error_description", "The provided authorization grant is invalid"));
    String at = "at-" + UUID.randomUUID(), nrt = "rt-" + UUID.randomUUID();
    tokens.add(at);
    refresh.add(nrt);
    // expires_in is a fixed number and issued access tokens are never expired by this stub, unlike
    // Trakt, whose access tokens do expire.
    return Resp.json(Json.map("access_token", at, "token_type", simkl ? "bearer" : "Bearer", "expires_in", 7776000, "refresh_token", nrt,
      "scope", "public", "created_at", Instant.now().getEpochSecond()));
  }

  // ---- items ----

  /** The title for ids.imdb, or for the item's title/name when no imdb id is given. */
  static Map<String, Object> find(Map<String, Object> media) {
    for (Object v : Json.obj(media.get("ids")).values()) {
      Map<String, Object> t = Catalog.title(Json.str(v));
      if (t != null) return t;
    }
    for (Object k : List.of("imdb_id", "imdb")) { Map<String, Object> t = Catalog.title(Json.str(media.get(k))); if (t != null) return t; }
    String name = Json.str(media.getOrDefault("title", media.get("name")));
    for (Map<String, Object> t : Catalog.titles) if (name != null && Catalog.norm(name).equals(Catalog.norm(Json.str(t.get("name"))))) return t;
    return null;
  }

  static Map<String, Object> item(String type, Map<String, Object> t, long season, long episode) {
    return Json.map("type", type, "imdb", t.get("id"), "season", season > 0 ? season : null, "episode", episode > 0 ? episode : null,
      "at", Instant.now().toString(), "status", null);
  }

  /** Body {movies, shows, episodes} to stored items (shows with seasons become episode items). */
  static List<Map<String, Object>> items(Map<String, Object> body) {
    List<Map<String, Object>> out = new ArrayList<>();
    // Top-level episodes arrays in the body are ignored by this stub, while Trakt sync calls
    // accept them alongside movies and shows.
    for (Object mo : Json.arr(body.get("movies"))) { Map<String, Object> t = find(Json.obj(mo)); if (t != null) out.add(with(item("movie", t, 0, 0), mo)); }
    for (Object so : Json.arr(body.get("shows"))) {
      Map<String, Object> t = find(Json.obj(so));
      if (t == null) continue;
      List<Object> seasons = Json.arr(Json.obj(so).get("seasons"));
      if (seasons.isEmpty()) out.add(with(item("show", t, 0, 0), so));
      for (Object sn : seasons) {
        long n = Json.num(Json.obj(sn).get("number"), 0);
        List<Object> eps = Json.arr(Json.obj(sn).get("episodes"));
        if (eps.isEmpty()) for (Object v : Catalog.videos(t)) { if (Json.num(Json.obj(v).get("season"), 0) == n) eps.add(Json.map("number", Json.obj(v).get("episode"))); }
        for (Object e : eps) out.add(item("episode", t, n, Json.num(Json.obj(e).get("number"), 0)));
      }
    }
    return out;
  }

  /** Keeps "to" (Simkl's target status) from the request item. */
  static Map<String, Object> with(Map<String, Object> it, Object src) {
    Object to = Json.obj(src).get("to");
    if (to != null) it.put("status", to);
    return it;
  }

  static String key(Map<String, Object> i) { return i.get("type") + "|" + i.get("imdb") + "|" + i.get("season") + "|" + i.get("episode"); }

  Map<String, Object> write(List<Map<String, Object>> store, Map<String, Object> body, boolean remove) {
    int movies = 0, shows = 0, episodes = 0;
    for (Map<String, Object> it : items(body)) {
      // Items are matched by type, title, season and episode only; an ids array of history ids,
      // which Trakt's history remove accepts, is ignored here.
      boolean had = store.removeIf(x -> key(x).equals(key(it)) || (remove && it.get("type").equals("show") && it.get("imdb").equals(x.get("imdb"))));
      if (!remove) store.add(it);
      if (remove ? !had : had) continue;
      if (it.get("type").equals("movie")) movies++; else if (it.get("type").equals("show")) shows++; else episodes++;
    }
    return Json.map(remove ? "deleted" : "added", Json.map("movies", movies, "shows", shows, "episodes", episodes),
      "not_found", Json.map("movies", List.of(), "shows", List.of(), "episodes", List.of()));
  }

  Map<String, Object> media(Map<String, Object> t) {
    return Json.map("title", t.get("name"), "year", t.get("year"), "poster", simkl ? Catalog.art(t, "poster") : null,
      "ids", Json.map(simkl ? "simkl" : "trakt", t.get("tmdb"), "slug", Catalog.norm(Json.str(t.get("name"))).replace(' ', '-'), "imdb", t.get("id"), "tmdb", t.get("tmdb")));
  }

  Map<String, Object> entry(Map<String, Object> i) {
    Map<String, Object> t = Catalog.title(Json.str(i.get("imdb")));
    String type = Json.str(i.get("type"));
    // Entries carry no id, rank or action field here, unlike Trakt's watchlist and history items.
    Map<String, Object> o = Json.map("type", type, "listed_at", i.get("at"), "watched_at", i.get("at"));
    o.put(type.equals("movie") ? "movie" : "show", media(t));
    if (type.equals("episode")) {
      Map<String, Object> v = Catalog.episode(t.get("id") + ":" + i.get("season") + ":" + i.get("episode"));
      o.put("episode", Json.map("season", i.get("season"), "number", i.get("episode"), "title", v == null ? null : v.get("title")));
    }
    return o;
  }

  List<Object> render(List<Map<String, Object>> store, String filter) {
    List<Object> out = new ArrayList<>();
    for (Map<String, Object> i : store) {
      String t = Json.str(i.get("type"));
      if (filter == null || filter.startsWith(t) || (filter.equals("shows") && t.equals("show"))) out.add(entry(i));
    }
    return out;
  }

  Resp scrobble(String action, Map<String, Object> body) {
    Map<String, Object> movie = Json.obj(body.get("movie")), show = Json.obj(body.get("show")), ep = Json.obj(body.get("episode"));
    Map<String, Object> t = find(movie.isEmpty() ? show : movie);
    if (t == null) return Resp.json(404, Json.map("error", "not_found"));
    double progress = body.get("progress") instanceof Number ? ((Number) body.get("progress")).doubleValue() : 0;
    Map<String, Object> it = movie.isEmpty() ? item("episode", t, Json.num(ep.get("season"), 0), Json.num(ep.get("number"), 0)) : item("movie", t, 0, 0);
    String k = key(it);
    if (action.equals("stop") && progress >= 80) {
      playback.remove(k);
      history.add(it);
      if (simkl) status.put(Json.str(t.get("id")), movie.isEmpty() ? "watching" : "completed");
    } else {
      it.put("progress", progress);
      it.put("key", k);
      playback.put(k, it);
      if (simkl && movie.isEmpty()) status.putIfAbsent(Json.str(t.get("id")), "watching");
    }
    Map<String, Object> out = entry(it);
    out.put("action", action.equals("stop") && progress >= 80 ? "scrobble" : action);
    out.put("progress", progress);
    out.put("id", Math.abs(k.hashCode()));
    return Resp.json(201, out);
  }

  List<Object> watchedShows() {
    Map<String, List<Map<String, Object>>> byShow = new LinkedHashMap<>();
    for (Map<String, Object> i : history) if ("episode".equals(i.get("type"))) byShow.computeIfAbsent(Json.str(i.get("imdb")), k -> new ArrayList<>()).add(i);
    List<Object> out = new ArrayList<>();
    for (Map.Entry<String, List<Map<String, Object>>> e : byShow.entrySet()) {
      Map<Long, List<Object>> seasons = new LinkedHashMap<>();
      String last = "";
      for (Map<String, Object> i : e.getValue()) {
        seasons.computeIfAbsent(Json.num(i.get("season"), 0), k -> new ArrayList<>()).add(Json.map("number", i.get("episode"), "plays", 1, "last_watched_at", i.get("at")));
        last = Json.str(i.get("at"));
      }
      List<Object> ss = new ArrayList<>();
      seasons.forEach((n, eps) -> ss.add(Json.map("number", n, "episodes", eps)));
      out.add(Json.map("plays", e.getValue().size(), "last_watched_at", last, "show", media(Catalog.title(e.getKey())), "seasons", ss));
    }
    return out;
  }

  boolean watched(String imdb, Object season, Object episode) {
    for (Map<String, Object> i : history)
      if (imdb.equals(i.get("imdb")) && Json.num(i.get("season"), 0) == Json.num(season, 0) && Json.num(i.get("episode"), 0) == Json.num(episode, 0)) return true;
    return false;
  }

  Map<String, Object> progress(String id) {
    Map<String, Object> t = Catalog.title(id);
    if (t == null) t = Catalog.byTmdb(Json.num(id, -1));
    if (t == null) return Json.map("error", "not_found");
    List<Map<String, Object>> aired = Catalog.aired(t);
    int done = 0;
    Map<String, Object> next = null;
    for (Map<String, Object> v : aired) {
      if (watched(Json.str(t.get("id")), v.get("season"), v.get("episode"))) { done++; next = null; }
      else if (next == null) next = v;
    }
    return Json.map("aired", aired.size(), "completed", done, "show", media(t), "next_episode", next == null ? null
      : Json.map("season", next.get("season"), "number", next.get("episode"), "title", next.get("title"), "ids", Json.map("imdb", next.get("id"))));
  }

  Resp listRoute(Req r, List<String> s, Map<String, Object> body) {
    if (s.isEmpty()) {
      if (r.method.equals("GET")) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : lists.values()) out.add(listInfo(l));
        return Resp.json(out);
      }
      String name = Json.str(body.get("name"));
      if (name == null || name.isBlank()) return Resp.json(422, Json.map("error", "name is required"));
      long id = nextId++;
      // Any description or privacy in the request is dropped and every list reports privacy
      // private, unlike Trakt, which stores the privacy it is given.
      Map<String, Object> l = Json.map("id", id, "name", name.trim(), "items", new ArrayList<Map<String, Object>>());
      lists.put(id, l);
      return Resp.json(201, listInfo(l));
    }
    Map<String, Object> l = lists.get(Json.num(s.get(0), -1));
    if (l == null) for (Map<String, Object> x : lists.values()) if (Catalog.norm(Json.str(x.get("name"))).replace(' ', '-').equals(s.get(0))) l = x;
    if (l == null) return Resp.json(404, Json.map("error", "list not found"));
    @SuppressWarnings("unchecked") List<Map<String, Object>> items = (List<Map<String, Object>>) l.get("items");
    if (s.size() == 1) {
      if (r.method.equals("DELETE")) { lists.remove(Json.num(l.get("id"), -1)); return Resp.empty(204); }
      return Resp.json(listInfo(l));
    }
    if (r.method.equals("GET")) return Resp.json(render(items, s.size() > 2 ? s.get(2) : null));
    return Resp.json(write(items, body, s.get(s.size() - 1).equals("remove")));
  }

  Map<String, Object> listInfo(Map<String, Object> l) {
    String slug = Catalog.norm(Json.str(l.get("name"))).replace(' ', '-');
    return Json.map("name", l.get("name"), "id", l.get("id"), "ids", Json.map(simkl ? "simkl" : "trakt", l.get("id"), "slug", slug),
      "item_count", Json.arr(l.get("items")).size(), "privacy", "private");
  }

  // ---- Simkl ----

  Resp simklRoute(Req r, List<String> s, String p, Map<String, Object> body) {
    if (p.startsWith("sync/all-items")) return Resp.json(allItems(s.size() > 2 ? s.get(2) : null, s.size() > 3 ? s.get(3) : null));
    if (p.equals("sync/add-to-list")) {
      int movies = 0, shows = 0;
      for (Map<String, Object> it : items(body)) {
        status.put(Json.str(it.get("imdb")), it.get("status") == null ? "plantowatch" : Json.str(it.get("status")));
        if (it.get("type").equals("movie")) movies++; else shows++;
      }
      return Resp.json(201, Json.map("added", Json.map("movies", movies, "shows", shows), "not_found", Json.map("movies", List.of(), "shows", List.of())));
    }
    if (p.equals("sync/remove")) {
      int movies = 0, shows = 0;
      for (Map<String, Object> it : items(body))
        if (status.remove(Json.str(it.get("imdb"))) != null) { if (it.get("type").equals("movie")) movies++; else shows++; }
      return Resp.json(Json.map("deleted", Json.map("movies", movies, "shows", shows), "not_found", Json.map("movies", List.of(), "shows", List.of())));
    }
    if (p.startsWith("sync/history")) {
      boolean remove = p.endsWith("/remove");
      Map<String, Object> res = write(history, body, remove);
      for (Map<String, Object> it : items(body)) {
        String imdb = Json.str(it.get("imdb"));
        if (remove) { if (!hasHistory(imdb)) status.remove(imdb); }
        else status.put(imdb, it.get("type").equals("movie") || allWatched(imdb) ? "completed" : "watching");
      }
      return Resp.json(201, res);
    }
    if (s.size() >= 2 && s.get(0).equals("users") && s.get(1).equals("lists")) return listRoute(r, s.subList(2, s.size()), body);
    return null;
  }

  String lastWatched(String imdb) {
    String last = null;
    for (Map<String, Object> i : history) if (imdb.equals(i.get("imdb"))) last = Json.str(i.get("at"));
    return last;
  }

  boolean hasHistory(String imdb) { for (Map<String, Object> i : history) if (imdb.equals(i.get("imdb"))) return true; return false; }

  boolean allWatched(String imdb) {
    for (Map<String, Object> v : Catalog.aired(Catalog.title(imdb))) if (!watched(imdb, v.get("season"), v.get("episode"))) return false;
    return true;
  }

  Map<String, Object> allItems(String type, String wanted) {
    List<Object> movies = new ArrayList<>(), shows = new ArrayList<>();
    for (Map.Entry<String, String> e : status.entrySet()) {
      if (wanted != null && !wanted.equals(e.getValue())) continue;
      Map<String, Object> t = Catalog.title(e.getKey());
      if ("movie".equals(t.get("type"))) {
        if (type == null || type.equals("movies")) movies.add(Json.map("status", e.getValue(), "last_watched_at", lastWatched(e.getKey()), "movie", media(t)));
        continue;
      }
      if (type != null && !type.equals("shows")) continue;
      int seen = 0;
      String next = null;
      List<Map<String, Object>> aired = Catalog.aired(t);
      for (Map<String, Object> v : aired) {
        if (watched(e.getKey(), v.get("season"), v.get("episode"))) { seen++; next = null; }
        else if (next == null) next = String.format("S%02dE%02d", Json.num(v.get("season"), 0), Json.num(v.get("episode"), 0));
      }
      shows.add(Json.map("status", e.getValue(), "watched_episodes_count", seen, "total_episodes_count", Catalog.videos(t).size(),
        "not_aired_episodes_count", Catalog.videos(t).size() - aired.size(), "last_watched_at", lastWatched(e.getKey()), "next_to_watch", next, "show", media(t)));
    }
    return Json.map("movies", movies, "shows", shows);
  }
}
