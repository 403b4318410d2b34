package com.zenmelix.app.data

import java.io.File

/** A subtitle together with its local file and MIME type. */
data class ResolvedSubtitle(
    val sub: Subtitle,
    val file: File,
    val mimeType: String,
)
