package com.zenmelix.app.data

/** An installed addon's base URL and enabled flag, as carried between devices in a backup. */
data class PortableAddonUrlConfig(
    val baseUrl: String,
    val enabled: Boolean = true,
)
