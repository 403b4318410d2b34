// Stand-in for TMDB (api.themoviedb.org/3, images on image.tmdb.org are served by Misc) and
// MDBList (mdblist.com/api), answering from stubs/data/catalog.json.
// TMDB: key as ?api_key= or "Authorization: Bearer"; a key starting with "bad" gets 401.
//   /configuration, /find/{tt}, /search/multi, /search/person, /trending/all/week,
//   /{movie|tv}/{id}[?append_to_response=credits,images,release_dates,content_ratings],
//   /{movie|tv}/{id}/credits|recommendations|similar, /tv/{id}/season/{n},
//   /person/{id}, /person/{id}/combined_credits.
// MDBList: ?apikey=; /?i={tt} ratings (derived from the title's imdbRating), /lists/user,
//   /lists/create, /lists/{id}/items, /lists/{id}/items/add|remove (kept in memory).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class Tmdb {
  static void register() {
    StandInServer.host(Tmdb::tmdb, "api.themoviedb.org");
    StandInServer.host(Tmdb::mdblist, "mdblist.com");
  }

  static String tmdbType(Map<String, Object> t) { return "series".equals(t.get("type")) ? "tv" : "movie"; }

  static String file(String kind, Object art) { return "/" + kind + "-" + art + ".png"; }

  /** The list entry shape TMDB uses in search/trending/recommendations. */
  static Map<String, Object> item(Map<String, Object> t) {
    boolean tv = "series".equals(t.get("type"));
    double r = Catalog.rating(t);
    return Json.map("id", t.get("tmdb"), "media_type", tmdbType(t), tv ? "name" : "title", t.get("name"),
      tv ? "original_name" : "original_title", t.get("name"), tv ? "first_air_date" : "release_date", t.get("released"),
      "poster_path", file("poster", t.get("art")), "backdrop_path", file("bg", t.get("art")), "overview", t.get("description"),
      "vote_average", r, "vote_count", (long) (r * 137), "popularity", t.get("popularity"), "adult", false);
  }

  /**
   * known_for_department is always Acting in this stub, for people lists and person details alike,
   * whereas TMDB reports each person's own department.
   */
  static Map<String, Object> personItem(Map<String, Object> p) {
    List<Object> known = new ArrayList<>();
    for (Map<String, Object> t : Catalog.creditsOf(Json.num(p.get("id"), 0))) known.add(item(t));
    return Json.map("id", p.get("id"), "media_type", "person", "name", p.get("name"), "profile_path", "/" + p.get("photo") + ".png",
      "known_for_department", "Acting", "popularity", 10.0 * known.size(), "known_for", known);
  }

  static List<Object> cast(Map<String, Object> t) {
    List<Object> out = new ArrayList<>();
    int order = 0;
    for (Object co : Json.arr(t.get("cast"))) {
      Map<String, Object> c = Json.obj(co), p = Catalog.people.get(Json.num(c.get("id"), 0));
      out.add(Json.map("id", p.get("id"), "name", p.get("name"), "character", c.get("character"),
        "profile_path", "/" + p.get("photo") + ".png", "order", order++, "known_for_department", "Acting"));
    }
    return out;
  }

  static Resp page(List<Object> results) {
    return Resp.json(Json.map("page", 1, "results", results, "total_pages", 1, "total_results", results.size()));
  }

  static Resp tmdb(Req r) {
    String key = r.bearer() != null ? r.bearer() : r.q("api_key");
    if (!StandInServer.goodKey(key))
      return Resp.json(401, Json.map("success", false, "status_code", 7, "status_message", "Invalid API key: You must be granted a valid key."));
    List<String> s = r.segs();
    if (s.isEmpty() || !s.get(0).equals("3")) return null;
    s = s.subList(1, s.size());
    String a = s.isEmpty() ? "" : s.get(0);
    // Returns only secure_base_url, unlike TMDB, whose configuration response also carries
    // base_url, the image size arrays and change_keys.
    if (a.equals("configuration")) return Resp.json(Json.map("images", Json.map("secure_base_url", "https://image.tmdb.org/t/p/")));
    // The external_source query parameter is ignored in this stub, while TMDB's find endpoint
    // requires it; the path segment is simply looked up as a catalog title.
    if (a.equals("find") && s.size() == 2) {
      Map<String, Object> t = Catalog.title(s.get(1));
      List<Object> movies = new ArrayList<>(), tv = new ArrayList<>();
      if (t != null && !"tv".equals(t.get("type"))) ("series".equals(t.get("type")) ? tv : movies).add(item(t));
      return Resp.json(Json.map("movie_results", movies, "tv_results", tv, "person_results", List.of()));
    }
    if (a.equals("search") && s.size() == 2) {
      List<Object> out = new ArrayList<>();
      String q = r.q("query");
      if (!s.get(1).equals("person"))
        for (Map<String, Object> t : Catalog.titles) {
          boolean typeOk = s.get(1).equals("multi") || s.get(1).equals(tmdbType(t));
          if (typeOk && !"tv".equals(t.get("type")) && Catalog.nameMatches(t, q)) out.add(item(t));
        }
      if (s.get(1).equals("person") || s.get(1).equals("multi"))
        for (Map<String, Object> p : Catalog.people.values())
          if (!Catalog.norm(q).isEmpty() && Catalog.norm(Json.str(p.get("name"))).contains(Catalog.norm(q))) out.add(personItem(p));
      // Every match comes back on page 1 with total_pages 1 and any page parameter is ignored,
      // unlike TMDB, which splits search results into pages of 20.
      return page(out);
    }
    // The time window segment (day or week) is ignored here, unlike TMDB, where it selects the
    // trending period; paging is likewise not applied.
    if (a.equals("trending")) {
      List<Map<String, Object>> ts = new ArrayList<>();
      for (Map<String, Object> t : Catalog.titles) if (t.get("tmdb") != null) ts.add(t);
      ts.sort(Catalog.order("popularity"));
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> t : ts) if (s.size() < 2 || s.get(1).equals("all") || s.get(1).equals(tmdbType(t))) out.add(item(t));
      return page(out);
    }
    if (a.equals("person") && s.size() >= 2) {
      Map<String, Object> p = Catalog.people.get(Json.num(s.get(1), -1));
      if (p == null) return Resp.json(404, Json.map("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));
      if (s.size() == 2) return Resp.json(Json.map("id", p.get("id"), "name", p.get("name"), "profile_path", "/" + p.get("photo") + ".png",
        "biography", p.get("bio"), "birthday", p.get("birthday"), "place_of_birth", p.get("place"), "known_for_department", "Acting"));
      List<Object> credits = new ArrayList<>();
      for (Map<String, Object> t : Catalog.creditsOf(Json.num(p.get("id"), 0))) {
        Map<String, Object> c = item(t);
        c.put("character", Catalog.characterIn(t, Json.num(p.get("id"), 0)));
        credits.add(c);
      }
      // crew is always an empty list here and in the title credits, whereas TMDB also returns crew
      // credits.
      return Resp.json(Json.map("id", p.get("id"), "cast", credits, "crew", List.of()));
    }
    if ((a.equals("movie") || a.equals("tv")) && s.size() >= 2) {
      Map<String, Object> t = Catalog.byTmdb(Json.num(s.get(1), -1));
      if (t == null || !tmdbType(t).equals(a)) return Resp.json(404, Json.map("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));
      String sub = s.size() > 2 ? s.get(2) : "";
      if (sub.equals("credits")) return Resp.json(Json.map("id", t.get("tmdb"), "cast", cast(t), "crew", List.of()));
      // Unlike TMDB's own ranking, recommendations here lists every other catalog title of the
      // same media type and similar lists those sharing a genre; neither is paged.
      if (sub.equals("recommendations") || sub.equals("similar")) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> o : Catalog.titles) {
          if (o == t || !tmdbType(o).equals(a) || "tv".equals(o.get("type"))) continue;
          boolean shared = false;
          for (String g : Catalog.genres(t)) shared |= Catalog.hasGenre(o, g);
          if (shared || sub.equals("recommendations")) out.add(item(o));
        }
        return page(out);
      }
      if (sub.equals("season") && s.size() > 3) {
        long n = Json.num(s.get(3), -1);
        List<Object> eps = new ArrayList<>();
        for (Object vo : Catalog.videos(t)) {
          Map<String, Object> v = Json.obj(vo);
          if (Json.num(v.get("season"), 0) != n) continue;
          eps.add(Json.map("episode_number", v.get("episode"), "season_number", n, "name", v.get("title"), "overview", v.get("overview"),
            "air_date", Json.str(v.get("released")).substring(0, 10), "still_path", file("bg", t.get("art")), "runtime", t.get("runtime")));
        }
        // This 404 body has no status_message, unlike the other not-found replies here and TMDB's
        // error bodies.
        if (eps.isEmpty()) return Resp.json(404, Json.map("success", false, "status_code", 34));
        return Resp.json(Json.map("id", n, "season_number", n, "name", "Season " + n, "episodes", eps));
      }
      return Resp.json(detail(t, String.valueOf(r.q("append_to_response"))));
    }
    return null;
  }

  static Map<String, Object> detail(Map<String, Object> t, String append) {
    Map<String, Object> d = item(t);
    d.remove("media_type");
    List<Object> genres = new ArrayList<>();
    // Genre ids are derived from the genre name's hash in this stub, unlike TMDB, which uses fixed
    // ids from its genre list, so they will not match ids from TMDB's genre endpoints.
    for (String g : Catalog.genres(t)) genres.add(Json.map("id", Math.abs(g.hashCode() % 10000), "name", g));
    d.put("genres", genres);
    d.put("status", t.getOrDefault("status", "Released"));
    d.put("production_countries", Json.list(Json.map("name", t.get("country"))));
    d.put("production_companies", Json.list(Json.map("name", t.get("company"))));
    d.put("external_ids", Json.map("imdb_id", t.get("id")));
    if ("series".equals(t.get("type"))) {
      d.put("episode_run_time", Json.list(t.get("runtime")));
      d.put("networks", Json.list(Json.map("name", t.get("network"))));
      d.put("number_of_seasons", Json.arr(t.get("seasons")).size());
    } else {
      d.put("runtime", t.get("runtime"));
      d.put("imdb_id", t.get("id"));
    }
    if (append.contains("credits")) d.put("credits", Json.map("cast", cast(t), "crew", List.of()));
    if (append.contains("images")) d.put("images", Json.map(
      "logos", Json.list(Json.map("file_path", file("logo", t.get("art")), "iso_639_1", "en", "width", 200, "height", 60)),
      "backdrops", Json.list(Json.map("file_path", file("bg", t.get("art")), "width", 320, "height", 180)),
      "posters", Json.list(Json.map("file_path", file("poster", t.get("art")), "width", 100, "height", 150))));
    if (append.contains("release_dates")) d.put("release_dates", Json.map("results", Json.list(Json.map("iso_3166_1", "US",
      "release_dates", Json.list(Json.map("certification", t.get("certification"), "release_date", t.get("released") + "T00:00:00.000Z", "type", 3))))));
    if (append.contains("content_ratings")) d.put("content_ratings", Json.map("results", Json.list(Json.map("iso_3166_1", "US", "rating", t.get("certification")))));
    return d;
  }

  // ------------------------------------------------------------------ MDBList

  static final Map<String, Map<String, Object>> mdbLists = new LinkedHashMap<>();
  static int mdbNextId = 1001;

  static Resp mdblist(Req r) {
    List<String> s = r.segs();
    if (s.isEmpty() || !s.get(0).equals("api")) return Resp.text(200, "text/html", "<html><body>MDBList stand-in</body></html>");
    if (!StandInServer.goodKey(r.q("apikey"))) return Resp.json(403, Json.map("error", "Invalid API key!", "response", false));
    s = s.subList(1, s.size());
    if (s.isEmpty() && r.q("i") != null) {
      Map<String, Object> t = Catalog.title(r.q("i"));
      if (t == null) return Resp.json(Json.map("response", false, "error", "Title not found"));
      double x = Catalog.rating(t);
      List<Object> ratings = Json.list(
        Json.map("source", "imdb", "value", x, "votes", (long) (x * 1500)),
        Json.map("source", "tmdb", "value", Math.round(x * 10), "votes", (long) (x * 137)),
        Json.map("source", "trakt", "value", Math.round(x * 10 - 2)),
        Json.map("source", "tomatoes", "value", Math.min(100, Math.round(x * 11))),
        Json.map("source", "tomatoesaudience", "value", Math.round(x * 10 + 3)),
        Json.map("source", "metacritic", "value", Math.round(x * 10 - 6)),
        Json.map("source", "letterboxd", "value", Math.round(x * 5) / 10.0));
      return Resp.json(Json.map("title", t.get("name"), "year", t.get("year"), "type", "series".equals(t.get("type")) ? "show" : "movie",
        "imdbid", t.get("id"), "tmdbid", t.get("tmdb"), "score", Math.round(x * 10), "ratings", ratings));
    }
    synchronized (mdbLists) {
      if (s.size() == 2 && s.get(0).equals("lists") && s.get(1).equals("user")) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : mdbLists.values())
          out.add(Json.map("id", l.get("id"), "name", l.get("name"), "slug", Catalog.norm(Json.str(l.get("name"))).replace(' ', '-'),
            "items", Json.arr(l.get("items")).size(), "item_count", Json.arr(l.get("items")).size()));
        return Resp.json(out);
      }
      if (s.size() == 2 && s.get(0).equals("lists") && s.get(1).equals("create")) {
        String name = Json.str(r.json().get("name"));
        if (name == null || name.isBlank()) return Resp.json(400, Json.map("error", "name is required"));
        Map<String, Object> l = Json.map("id", mdbNextId++, "name", name.trim(), "items", new ArrayList<>());
        mdbLists.put(String.valueOf(l.get("id")), l);
        return Resp.json(Json.map("success", true, "list", l));
      }
      if (s.size() >= 3 && s.get(0).equals("lists") && s.get(2).equals("items")) {
        Map<String, Object> l = mdbLists.get(s.get(1));
        if (l == null) return Resp.json(404, Json.map("error", "list not found"));
        List<Object> items = Json.arr(l.get("items"));
        if (s.size() == 3) return Resp.json(items);
        int changed = 0;
        for (Object io : Json.arr(r.json().get("items"))) {
          String imdb = Json.str(Json.obj(io).get("imdb_id"));
          Map<String, Object> t = Catalog.title(imdb);
          boolean had = items.removeIf(x -> imdb != null && imdb.equals(Json.obj(x).get("imdb_id")));
          if (s.get(3).equals("add")) {
            items.add(Json.map("imdb_id", imdb, "mediatype", Json.obj(io).getOrDefault("mediatype", "movie"),
              "title", t == null ? imdb : t.get("name"), "ids", Json.map("imdb", imdb)));
            if (!had) changed++;
          } else if (had) changed++;
        }
        String verb = s.get(3).equals("add") ? "added" : "removed";
        return Resp.json(Json.map(verb, Json.map("items", changed), "success", true));
      }
    }
    return null;
  }
}
