/*
 * Writes the HLS init segment bytes to initFile, replacing any earlier contents.
 */
package com.zenmelix.app.data.download

import java.io.File

internal suspend fun writeHlsInit(initFile: File, bytes: ByteArray) {
    initFile.writeBytes(bytes)
}
