// Stand-in for the remaining hosts. Hosts marked "chosen here" are not named in the tree (their
// client classes are missing) and are the app's own under .example:
//   account.zenmelix.example (chosen here): Supabase-style account backend. GoTrue /auth/v1:
//     POST signup {email,password,data}, POST token?grant_type=password|refresh_token, POST recover
//     {email} (the 6-digit code goes to the log and to GET /standin/outbox), POST verify
//     {email,token,type:"recovery"}, GET/PUT user, POST logout. PostgREST /rest/v1/{table}: GET with
//     col=eq.value filters and select=, POST (upsert with "Prefer: resolution=merge-duplicates",
//     conflict on ?on_conflict= or user_id), PATCH, DELETE; rows are per signed-in user
//     (e.g. account_backups {user_id, payload, updated_at}, profiles).
//   updates.zenmelix.example (chosen here): GET /latest.json (data/update.json), GET /apk/{file}.
//   introdb.zenmelix.example (chosen here): GET /segments/{tt}.json?season=&episode= ->
//     {segments:[{type: intro|recap|outro|post_credits, start_ms, end_ms}]}; POST /segments adds one.
//   sentry.example: POST /api/{project}/envelope/ (and /store/); GET lists the received event ids.
//   YouTube (www.youtube.com, youtube.com, m.youtube.com, youtu.be, youtubei.googleapis.com,
//     i.ytimg.com): GET /watch?v= (HTML with ytInitialPlayerResponse), POST /youtubei/v1/player
//     {videoId} -> player response; formats play the stand-in clip. Known ids: the titles' trailers.
//   media.zenmelix.example (+ plain http): /clip.mp4 and /v/*, /dl/*, /live/*, /yt/* (the clip),
//     /subs/*.srt; img.zenmelix.example and image.tmdb.org/t/p/{size}/*: the PNGs in data/images;
//     iptv.zenmelix.example/playlist.m3u. Browser-only pages and retired addon hosts get small answers.
package standin;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import standin.StandInServer.Req;
import standin.StandInServer.Resp;

final class Misc {
  static void register() {
    StandInServer.host(Misc::media, "media.zenmelix.example");
    StandInServer.host(Misc::image, "img.zenmelix.example", "image.tmdb.org", "i.ytimg.com");
    StandInServer.host(r -> r.path.equals("/playlist.m3u") ? Resp.file(StandInServer.data.resolve("playlist.m3u")) : null, "iptv.zenmelix.example");
    StandInServer.host(new Account()::handle, "account.zenmelix.example");
    StandInServer.host(Misc::updates, "updates.zenmelix.example");
    StandInServer.host(Misc::intro, "introdb.zenmelix.example");
    StandInServer.host(Misc::sentry, "sentry.example");
    StandInServer.host(Misc::youtube, "www.youtube.com", "youtube.com", "m.youtube.com", "youtu.be", "youtubei.googleapis.com");
    StandInServer.host(r -> Resp.text(200, "text/html; charset=utf-8", "<html><body><h1>" + r.host + "</h1><p>Stand-in page for " + r.path
      + "</p></body></html>"), "www.app-site.example", "zenmelix.example", "real-debrid.com", "torbox.app", "alldebrid.com", "addons.example");
    StandInServer.host(r -> Resp.json(410, Json.map("error", "retired: the app no longer calls " + r.host)), "addon.plavio.site",
      "opensubtitles-v3.strem.io", "subsense.nepiraw.com", "v3-cinemeta.strem.io", "cncverse.dpdns.org", "pengu.uk",
      "pipe.boringways.workers.dev", "meta.plavio.site", "hd.plavio.site", "hd.exampleapp.example", "video-downloads.googleusercontent.com");
  }

  static Resp media(Req r) {
    List<String> s = r.segs();
    if (s.isEmpty()) return null;
    Path media = StandInServer.data.resolve("media");
    if (s.get(0).equals("clip.mp4") || List.of("v", "dl", "live", "yt").contains(s.get(0)) && s.size() > 1) return Resp.file(media.resolve("clip.mp4"));
    Path p = media.resolve(StandInServer.join(s, 0)).normalize();
    return p.startsWith(media) ? Resp.file(p) : null;
  }

  static Resp image(Req r) {
    List<String> s = r.segs();
    if (s.isEmpty()) return null;
    Path img = StandInServer.data.resolve("images");
    if (r.host.equals("i.ytimg.com")) {
      for (Map<String, Object> t : Catalog.titles)
        if (s.size() > 1 && s.get(1).equals(t.get("trailer"))) return Resp.file(img.resolve("bg-" + t.get("art") + ".png"));
      return Resp.file(img.resolve("face-gray.png"));
    }
    Path p = img.resolve(s.get(s.size() - 1)).normalize();
    return p.startsWith(img) ? Resp.file(p) : null;
  }

  // -------------------------------------------------------------- update check

  /** The versionCode and version offered instead of data/update.json's, or null. */
  static volatile Map<String, Object> offered;

  static Resp updates(Req r) throws Exception {
    Map<String, Object> u = Json.obj(Json.parse(java.nio.file.Files.readString(StandInServer.data.resolve("update.json"))));
    if (r.path.equals("/latest.json")) {
      Map<String, Object> out = new LinkedHashMap<>(u);
      out.remove("_comment");
      String apk = Json.str(out.remove("apkFile"));
      out.put("version", u.get("versionName"));
      if (offered != null) out.putAll(offered);
      out.put("apkUrl", "https://updates.zenmelix.example/apk/" + apk);
      out.put("apkSize", java.nio.file.Files.size(StandInServer.data.resolve("update").resolve(apk)));
      return Resp.json(out);
    }
    List<String> s = r.segs();
    return s.size() == 2 && s.get(0).equals("apk") ? Resp.file(StandInServer.data.resolve("update").resolve(s.get(1)).normalize()) : null;
  }

  // ----------------------------------------------------------- intro segments

  static final List<Map<String, Object>> submitted = new ArrayList<>();

  static synchronized Resp intro(Req r) {
    List<String> s = r.segs();
    if (s.isEmpty() || !s.get(0).equals("segments")) return null;
    if (r.method.equals("POST")) {
      Map<String, Object> b = r.json();
      if (Catalog.title(Json.str(b.get("imdb_id"))) == null || b.get("type") == null || Json.num(b.get("end_ms"), 0) <= Json.num(b.get("start_ms"), 0))
        return Resp.json(400, Json.map("error", "need imdb_id of a known title, type, start_ms < end_ms"));
      submitted.add(b);
      return Resp.json(201, b);
    }
    String imdb = s.size() > 1 ? Addons.stripJson(s.get(1)) : r.q("imdb_id");
    Map<String, Object> t = Catalog.title(imdb);
    if (t == null) return Resp.json(404, Json.map("error", "unknown title"));
    long season = Json.num(r.q("season"), 0), episode = Json.num(r.q("episode"), 0);
    boolean series = "series".equals(t.get("type"));
    if (series && Catalog.episode(imdb + ":" + season + ":" + episode) == null) return Resp.json(404, Json.map("error", "unknown episode"));
    List<Object> segs = new ArrayList<>();
    long runtime = Json.num(t.get("runtime"), 0) * 60_000;
    List<Object> intro = Json.arr(t.get("intro"));
    if (series && season > 1 || series && episode > 1) segs.add(Json.map("type", "recap", "start_ms", 0, "end_ms", Json.num(intro.isEmpty() ? 0 : intro.get(0), 0)));
    if (intro.size() == 2) segs.add(Json.map("type", "intro", "start_ms", intro.get(0), "end_ms", intro.get(1)));
    if (runtime > 0) segs.add(Json.map("type", "outro", "start_ms", runtime - 90_000, "end_ms", runtime - 10_000));
    if (runtime > 0 && !series) segs.add(Json.map("type", "post_credits", "start_ms", runtime - 10_000, "end_ms", runtime));
    segs.removeIf(x -> Json.num(Json.obj(x).get("end_ms"), 0) <= Json.num(Json.obj(x).get("start_ms"), 0));
    for (Map<String, Object> b : submitted)
      if (imdb.equals(b.get("imdb_id")) && Json.num(b.get("season"), 0) == season && Json.num(b.get("episode"), 0) == episode)
        segs.add(Json.map("type", b.get("type"), "start_ms", b.get("start_ms"), "end_ms", b.get("end_ms")));
    return Resp.json(Json.map("imdb_id", imdb, "season", series ? season : null, "episode", series ? episode : null, "segments", segs));
  }

  // ------------------------------------------------------------------- Sentry

  static final List<String> events = new ArrayList<>();

  static synchronized Resp sentry(Req r) {
    if (!r.path.matches("/api/[^/]+/(envelope|store)/?")) return null;
    if (r.method.equals("GET")) return Resp.json(Json.map("count", events.size(), "events", events));
    String firstLine = r.bodyText().split("\n", 2)[0];
    String id = Json.str(Json.obj(Json.tryParse(firstLine)).get("event_id"));
    if (id == null) id = UUID.randomUUID().toString().replace("-", "");
    events.add(id);
    return Resp.json(Json.map("id", id));
  }

  // ------------------------------------------------------------------ YouTube

  static Map<String, Object> player(String id) {
    Map<String, Object> t = null;
    for (Map<String, Object> x : Catalog.titles) if (id != null && id.equals(x.get("trailer"))) t = x;
    if (t == null) return Json.map("playabilityStatus", Json.map("status", "ERROR", "reason", "Video unavailable"));
    List<Object> muxed = new ArrayList<>(), adaptive = new ArrayList<>();
    for (int[] f : new int[][] {{18, 360, 500}, {22, 720, 1500}, {137, 1080, 4000}})  // itag, height, kbit/s; 137 is video-only
      (f[0] == 137 ? adaptive : muxed).add(Json.map("itag", f[0], "url", Catalog.MEDIA + "yt/" + id + "/" + f[0] + ".mp4",
        "mimeType", f[0] == 137 ? "video/mp4; codecs=\"avc1.640028\"" : "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"",
        "bitrate", f[2] * 1000, "averageBitrate", f[2] * 1000, "width", f[1] * 16 / 9, "height", f[1], "qualityLabel", f[1] + "p"));
    return Json.map("playabilityStatus", Json.map("status", "OK"),
      "videoDetails", Json.map("videoId", id, "title", t.get("name") + " - Official Trailer", "lengthSeconds", "2", "author", "Stand-in Trailers"),
      "streamingData", Json.map("expiresInSeconds", "21540", "formats", muxed, "adaptiveFormats", adaptive));
  }


  static Resp youtube(Req r) {
    if (r.host.equals("youtu.be")) return Resp.redirect("https://www.youtube.com/watch?v=" + StandInServer.join(r.segs(), 0));
    if (r.path.startsWith("/youtubei/v1/player")) {
      Map<String, Object> p = player(Json.str(r.json().get("videoId")));
      return Resp.json(p);
    }
    if (r.path.equals("/watch") || r.path.startsWith("/embed/") || r.path.startsWith("/shorts/")) {
      String id = r.path.equals("/watch") ? r.q("v") : StandInServer.join(r.segs(), 1);
      Map<String, Object> p = player(id);
      String title = Json.str(Json.obj(p.get("videoDetails")).getOrDefault("title", "YouTube"));
      return Resp.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title + " - YouTube</title></head><body>"
        + "<script>var ytInitialPlayerResponse = " + Json.write(p) + ";</script>"
        + "<script>ytcfg.set({\"INNERTUBE_API_KEY\":\"standin-key\",\"INNERTUBE_CLIENT_VERSION\":\"2.20261201.00.00\"});</script></body></html>");
    }
    return null;
  }

  // ------------------------------------------------------------------ account

  static final class Account {
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();   // email -> user (+password)
    final Map<String, String> access = new LinkedHashMap<>(), refresh = new LinkedHashMap<>(), codes = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    final List<Object> outbox = new ArrayList<>();
    final SecureRandom rnd = new SecureRandom();

    static Resp err(int code, String errorCode, String msg) { return Resp.json(code, Json.map("code", code, "error_code", errorCode, "msg", msg)); }

    Map<String, Object> publicUser(Map<String, Object> u) {
      Map<String, Object> o = new LinkedHashMap<>(u);
      o.remove("password");
      return o;
    }

    Map<String, Object> session(Map<String, Object> u) {
      // Tokens here are random opaque strings kept in maps, not the signed JWTs Supabase issues.
      // An access token stays valid until logout removes it, whatever expires_in and expires_at
      // say.
      String at = "sb-at-" + UUID.randomUUID(), rt = "sb-rt-" + UUID.randomUUID();
      access.put(at, Json.str(u.get("email")));
      refresh.put(rt, Json.str(u.get("email")));
      return Json.map("access_token", at, "token_type", "bearer", "expires_in", 3600, "expires_at", Instant.now().getEpochSecond() + 3600,
        "refresh_token", rt, "user", publicUser(u));
    }

    Map<String, Object> me(Req r) { String e = r.bearer() == null ? null : access.get(r.bearer()); return e == null ? null : users.get(e); }

    synchronized Resp handle(Req r) {
      List<String> s = r.segs();
      if (r.path.equals("/standin/outbox")) return Resp.json(outbox);
      if (s.size() < 3) return null;
      String area = s.get(0) + "/" + s.get(1), op = s.get(2);
      Map<String, Object> b = r.json();
      String email = Json.str(b.get("email")) == null ? null : Json.str(b.get("email")).trim().toLowerCase();
      if (area.equals("auth/v1")) {
        switch (op) {
          case "signup": {
            if (email == null || !email.contains("@")) return err(400, "validation_failed", "Unable to validate email address: invalid format");
            if (String.valueOf(b.get("password")).length() < 6 || b.get("password") == null) return err(422, "weak_password", "Password should be at least 6 characters.");
            if (users.containsKey(email)) return err(422, "user_already_exists", "User already registered");
            Map<String, Object> u = Json.map("id", UUID.randomUUID().toString(), "aud", "authenticated", "role", "authenticated", "email", email,
              "email_confirmed_at", Instant.now().toString(), "user_metadata", new LinkedHashMap<>(Json.obj(b.get("data"))),
              "app_metadata", Json.map("provider", "email"), "created_at", Instant.now().toString(), "password", b.get("password"));
            users.put(email, u);
            return Resp.json(session(u));
          }
          case "token": {
            if ("refresh_token".equals(r.q("grant_type"))) {
              String e = refresh.remove(Json.str(b.get("refresh_token")));
              return e == null ? Resp.json(400, Json.map("error", "invalid_grant", "error_description", "Invalid Refresh Token: Refresh Token Not Found",
                "error_code", "refresh_token_not_found")) : Resp.json(session(users.get(e)));
            }
            Map<String, Object> u = email == null ? null : users.get(email);
            if (u == null || !u.get("password").equals(b.get("password")))
              return Resp.json(400, Json.map("error", "invalid_grant", "error_description", "Invalid login credentials", "error_code", "invalid_credentials", "msg", "Invalid login credentials"));
            return Resp.json(session(u));
          }
          case "recover":
          case "otp": {
            if (email != null && users.containsKey(email)) {
              String code = String.format("%06d", rnd.nextInt(1_000_000));
              codes.put(email, code);
              outbox.add(Json.map("to", email, "subject", "Reset your password", "code", code, "at", Instant.now().toString()));
              System.err.println("[standin] password reset code for " + email + ": " + code);
            }
            return Resp.json(Json.map());
          }
          case "verify": {
            String code = codes.get(email);
            // The request's type field is not checked, and the one stored code per email serves
            // any verify call, unlike GoTrue, which checks the token against the given type.
            if (code == null || !code.equals(Json.str(b.get("token")))) return err(403, "otp_expired", "Token has expired or is invalid");
            codes.remove(email);
            return Resp.json(session(users.get(email)));
          }
          case "logout": {
            String who = r.bearer() == null ? null : access.remove(r.bearer());
            if (who != null) refresh.values().removeIf(who::equals);
            return Resp.empty(204);
          }
          case "user": {
            Map<String, Object> u = me(r);
            if (u == null) return err(401, "no_authorization", "This endpoint requires a valid Bearer token");
            if (r.method.equals("PUT")) {
              if (b.get("password") != null) {
                if (Json.str(b.get("password")).length() < 6) return err(422, "weak_password", "Password should be at least 6 characters.");
                if (b.get("password").equals(u.get("password"))) return err(422, "same_password", "New password should be different from the old password.");
                u.put("password", b.get("password"));
              }
              if (b.get("data") != null) Json.obj(u.get("user_metadata")).putAll(Json.obj(b.get("data")));
              if (email != null && !email.equals(u.get("email")) && !users.containsKey(email)) {
                String old = Json.str(u.get("email"));
                users.remove(old);
                u.put("email", email);
                users.put(email, u);
                access.replaceAll((k, v) -> v.equals(old) ? email : v);
                refresh.replaceAll((k, v) -> v.equals(old) ? email : v);
              }
              u.put("updated_at", Instant.now().toString());
            }
            return Resp.json(publicUser(u));
          }
          default: return null;
        }
      }
      if (area.equals("rest/v1")) return rest(r, op, me(r));
      return null;
    }

    Resp rest(Req r, String table, Map<String, Object> u) {
      if (u == null) return Resp.json(401, Json.map("code", "PGRST301", "message", "JWT expired or missing"));
      String uid = Json.str(u.get("id"));
      List<Map<String, Object>> rows = tables.computeIfAbsent(table, k -> new ArrayList<>());
      List<Map<String, Object>> mine = new ArrayList<>();
      for (Map<String, Object> row : rows) if (!row.containsKey("user_id") || uid.equals(row.get("user_id"))) if (matches(row, r)) mine.add(row);
      String prefer = String.valueOf(r.header("Prefer"));
      switch (r.method) {
        case "GET": return Resp.json(project(mine, r.q("select"), r.q("limit")));
        case "DELETE": rows.removeAll(mine); return prefer.contains("return=representation") ? Resp.json(mine) : Resp.empty(204);
        case "PATCH": {
          Map<String, Object> b = r.json();
          b.remove("user_id");
          for (Map<String, Object> row : mine) { row.putAll(b); row.put("updated_at", Instant.now().toString()); }
          return prefer.contains("return=representation") ? Resp.json(mine) : Resp.empty(204);
        }
        case "POST": {
          Object body = r.jsonAny();
          List<Object> in = body instanceof List ? Json.arr(body) : Json.list(body);
          // Without on_conflict the upsert matches rows on user_id, whereas PostgREST falls back
          // to the table's primary key.
          String conflict = r.q("on_conflict") != null ? r.q("on_conflict") : "user_id";
          List<Object> out = new ArrayList<>();
          for (Object o : in) {
            Map<String, Object> row = new LinkedHashMap<>(Json.obj(o));
            row.put("user_id", uid);
            row.put("updated_at", Instant.now().toString());
            Map<String, Object> existing = null;
            for (Map<String, Object> x : rows) if (row.get(conflict) != null && row.get(conflict).equals(x.get(conflict)) && uid.equals(x.get("user_id"))) existing = x;
            if (existing != null && !prefer.contains("merge-duplicates")) return Resp.json(409, Json.map("code", "23505", "message", "duplicate key value violates unique constraint"));
            if (existing != null) { existing.putAll(row); out.add(existing); }
            else { row.putIfAbsent("id", rows.size() + 1); row.putIfAbsent("created_at", row.get("updated_at")); rows.add(row); out.add(row); }
          }
          return prefer.contains("return=representation") ? Resp.json(201, out) : Resp.empty(201);
        }
        default: return Resp.json(405, Json.map("message", "method not allowed"));
      }
    }

    /**
     * Only eq. and neq. filters are applied. Any other PostgREST operator such as gt., lt., like.
     * or in. is ignored and the row passes, where PostgREST would filter by it.
     */
    static boolean matches(Map<String, Object> row, Req r) {
      for (Map.Entry<String, List<String>> q : r.query.entrySet()) {
        if (List.of("select", "limit", "order", "on_conflict", "offset").contains(q.getKey())) continue;
        for (String v : q.getValue()) {
          if (v.startsWith("eq.") && !v.substring(3).equals(String.valueOf(row.get(q.getKey())))) return false;
          if (v.startsWith("neq.") && v.substring(4).equals(String.valueOf(row.get(q.getKey())))) return false;
        }
      }
      return true;
    }

    /**
     * order and offset are not applied here: rows come back in insertion order, and limit counts
     * from the first one. select takes only plain comma-separated column names, without
     * PostgREST's renaming, casts or embedded resources.
     */
    static List<Object> project(List<Map<String, Object>> rows, String select, String limit) {
      List<Object> out = new ArrayList<>();
      for (Map<String, Object> row : rows) {
        if (out.size() >= Json.num(limit, Long.MAX_VALUE)) break;
        if (select == null || select.equals("*")) { out.add(row); continue; }
        Map<String, Object> o = new LinkedHashMap<>();
        for (String c : select.split(",")) o.put(c.trim(), row.get(c.trim()));
        out.add(o);
      }
      return out;
    }
  }
}
