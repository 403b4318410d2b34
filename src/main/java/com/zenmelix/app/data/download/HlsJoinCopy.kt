package com.zenmelix.app.data.download

import java.io.File

/** Copies the joined HLS file to its final location, overwriting any existing file. */
internal fun hlsJoinCopy(joined: File, target: File): File =
    joined.copyTo(target, overwrite = true)
