/*
 * Forces the target file's written contents to the storage device.
 */
package com.zenmelix.app.data.download

import java.io.File
import java.io.RandomAccessFile

internal fun syncFile(target: File) {
    RandomAccessFile(target, "rw").use { it.fd.sync() }
}
