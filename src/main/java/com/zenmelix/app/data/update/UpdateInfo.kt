package com.zenmelix.app.data.update

/**
 * A newer build offered by the update server: [version] is its version name (shown as
 * "v[version]" and remembered by "Later"), [notes] its release notes (may be blank), and
 * [apkUrl] where [ApkInstaller] downloads it from.
 */
data class UpdateInfo(
    val version: String,
    val notes: String,
    val apkUrl: String,
)
