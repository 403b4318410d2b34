/*
 * Picks one file from a list of file entries, matching on a requested source index, a requested
 * path, or both. Paths are compared only after backslashes become slashes and case is folded. When
 * zero or several entries match, the result is null; it never guesses between candidates.
 */
package com.zenmelix.app.data.debrid

object DebridFileSelection {
    private val VIDEO_EXTENSIONS = setOf("", "", "", "", "", "", "")

    /**
     * sourceIndex is the value compared against fileIdx in select; name is both the path compared
     * against filePath and the name whose extension isVideo checks.
     */
    data class FileEntry(val name: String, val size: Long, val sourceIndex: Int)

    fun isVideo(name: String): Boolean {
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    private fun normalizePath(path: String): String =
        path.replace('\\', '/').trim(*charArrayOf()).lowercase()

    /**
     * With neither hint, select succeeds only when exactly one entry is a video. With an index,
     * the entry must be the only one with that sourceIndex, and a given path must also match it.
     * Example: fileIdx 2 with path "Show\\Ep.MKV" returns the index-2 entry only if its name
     * normalizes to "show/ep.mkv".
     */
    fun select(files: List<FileEntry>, fileIdx: Int?, filePath: String?): FileEntry? {
        if (fileIdx == null && filePath.isNullOrBlank()) {
            return files.filter { isVideo(it.name) }.singleOrNull()
        }
        val byIdx = fileIdx?.let { idx -> files.filter { it.sourceIndex == idx }.singleOrNull() }
        // The requested path is normalized once here so each entry's name can be normalized the
        // same way and compared directly.
        val wantPath = filePath?.takeIf { it.isNotBlank() }?.let(::normalizePath)
        return when {
            fileIdx != null -> {
                val hit = byIdx ?: return null
                if (wantPath != null && normalizePath(hit.name) != wantPath) null else hit
            }
            !filePath.isNullOrBlank() -> {
                // A path-only request fails when two entries normalize to the same path, because
                // singleOrNull returns null.
                val byPath = wantPath?.let { path -> files.filter { normalizePath(it.name) == path }.singleOrNull() }
                if (byPath == null) null else byPath
            }
            else -> {
                byIdx
            }
        }
    }
}
