/*
 * Writes the plain bytes to out, replacing any earlier contents of the file.
 */
package com.zenmelix.app.data.download

import java.io.File

private suspend fun writeHlsPlain(out: File, plain: ByteArray) {
    out.writeBytes(plain)
}
