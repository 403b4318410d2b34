/*
 * Runs a small HTTP server on the TV's LAN address so a phone browser can add addons by manifest
 * URL. A GET to /pair with the right code returns a form, which posts the code and the pasted URLs
 * to /add. handleAdd checks the code again, splits the text into URLs, adds each one through the
 * repository in turn, and reports every outcome through onEvent. Every response is an HTML page
 * built by page, and any exception during handling becomes a 500 error page. Port 0 lets the
 * system choose a port when the server binds, so pairUrl gives a usable address only after the
 * server has started.
 */
package com.zenmelix.app.ui.tv

import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.db.InstalledAddon
import fi.iki.elonen.NanoHTTPD
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class TvPairServer(
    private val lanIp: String,
    private val repo: StreamRepository,
    private val onEvent: (String) -> Unit
) : NanoHTTPD(lanIp, 0) {

    /**
     * The range is 100000 to 999999 inclusive, so the code always has six digits; it is drawn from
     * SecureRandom and stays fixed for the life of this server.
     */
    val code: String = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()

    fun pairUrl(): String = "http://$lanIp:$listeningPort/pair?code=$code"

    /**
     * Routing matches both path and method, so a wrong method on a known path falls through to Not
     * found; for example, GET /add returns 404.
     */
    override fun serve(session: IHTTPSession): Response = try {
        when {
            session.uri == "/pair" && session.method == Method.GET -> {
                // A missing code parameter gives null, which never equals code, so it is rejected
                // the same way as a wrong code.
                val supplied = session.parameters["code"]?.firstOrNull()
                if (supplied != code) newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", errorPage("Wrong pairing code."))
                else newFixedLengthResponse(Response.Status.OK, "text/html", formPage())
            }
            session.uri == "/add" && session.method == Method.POST -> handleAdd(session)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", errorPage("Not found."))
        }
    } catch (e: Exception) {
        newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", errorPage("Something went wrong."))
    }

    private fun handleAdd(session: IHTTPSession): Response {
        // parseBody must run before parameters are read so that the POST form fields are merged
        // into them; the file map it fills is not used.
        session.parseBody(HashMap())
        val params = session.parameters
        if (params["code"]?.firstOrNull() != code)
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/html", errorPage("Wrong pairing code."))

        val raw = params["urls"]?.firstOrNull().orEmpty()
        // For example, "a, b\n\nc;" splits into a, " b", "", "c" and "", and trimming and dropping
        // blanks leaves a, b, c.
        val urls = raw.split("\n", ",", ";").map { it.trim() }.filter { it.isNotBlank() }
        if (urls.isEmpty())
            // Blank input shows the form again with a notice instead of a result page.
            return newFixedLengthResponse(Response.Status.OK, "text/html", formPage("Paste at least one manifest URL."))

        val added = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (u in urls) {
            // runBlocking holds this request's thread until each add finishes, so URLs are added
            // one at a time in order, and each Result is sorted into added or failed.
            runBlocking(Dispatchers.IO) { repo.addAddonFromUrl(u) }
                .onSuccess { a ->
                    val name = a.name.ifBlank { u }
                    added += name
                    onEvent("Added: $name")
                }
                .onFailure { e ->
                    failed += "$u — ${e.message ?: "couldn't add"}"
                    onEvent("Failed: $u")
                }
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html", resultPage(added, failed))
    }

    // ── HTML pages ─────────────────────

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Wraps body in the shared dark-themed document; only title is escaped here, so callers escape
     * any text they place in body.
     */
    private fun page(title: String, body: String) = """
        <!DOCTYPE html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1">
        <title>${esc(title)}</title>
        <style>
          body{background:#0b0b12;color:#f2f2f7;font-family:system-ui,sans-serif;
               margin:0;padding:24px;max-width:640px}
          h1{font-size:22px} p{color:#a7a7b8;line-height:1.5}
          textarea{width:100%;min-height:120px;background:#17171f;color:#f2f2f7;
                   border:1px solid #33333f;border-radius:12px;padding:12px;font-size:16px}
          button{background:#22d3ee;border:0;border-radius:999px;padding:14px 28px;
                 font-size:17px;font-weight:700;color:#0a0a12;margin-top:16px;width:100%}
          .err{color:#ff6b6b} .ok{color:#4ade80}
          li{margin:6px 0;line-height:1.4}
        </style></head><body>$body</body></html>
    """.trimIndent()

    /**
     * The hidden field carries the pairing code into the POST, where handleAdd checks it again; a
     * notice, if given, appears escaped in red.
     */
    private fun formPage(notice: String? = null) = page("Add to Plavio TV", """
        <h1>Add addons to Plavio TV</h1>
        <p>Paste one or more addon manifest URLs below (one per line — they
        usually end with <b>/manifest.json</b>), then tap <b>Send to TV</b>.
        The TV will fetch and validate each one.</p>
        ${notice?.let { """<p class="err">${esc(it)}</p>""" } ?: ""}
        <form method="post" action="/add">
          <input type="hidden" name="code" value="$code">
          <textarea name="urls" placeholder="https://…/manifest.json"></textarea>
          <button type="submit">Send to TV</button>
        </form>
        """.trimIndent())

    private fun resultPage(added: List<String>, failed: List<String>): String {
        // The heading depends only on failures, so it reads as done even when nothing was added;
        // each list is rendered only when it is non-empty.
        val head = if (failed.isEmpty()) "All done ✓" else "Finished with errors"
        val okHtml = if (added.isNotEmpty())
            "<p class=\"ok\">Added:</p><ul>" + added.joinToString("") { "<li class=\"ok\">${esc(it)}</li>" } + "</ul>" else ""
        val errHtml = if (failed.isNotEmpty())
            "<p class=\"err\">Couldn't add:</p><ul>" + failed.joinToString("") { "<li class=\"err\">${esc(it)}</li>" } + "</ul>" else ""
        return page("Done", """
        <h1>$head</h1>
        $okHtml
        $errHtml
        <p>You can close this page — check your TV for confirmation.</p>
        <p><a href="/pair?code=$code" style="color:#22d3ee">Add more</a></p>
        """.trimIndent())
    }

    private fun errorPage(msg: String) = page("Error", "<h1>Oops</h1><p class=\"err\">${esc(msg)}</p>")
}
