package com.zenmelix.app.data

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Password encryption of backup files: the backup JSON is gzipped and sealed with AES-256-GCM under
 * a key derived from the password with PBKDF2 (HMAC-SHA256, a fresh salt per file). The file is a
 * small JSON envelope holding the parameters and the ciphertext, so it can be recognised before a
 * password is asked for.
 */
object BackupCrypto {
    /** The shortest password an encrypted backup may be made with. */
    const val MIN_PASSWORD_LENGTH = 10

    private const val FORMAT = "plavio-encrypted-backup"
    private const val VERSION = 1
    private const val KDF = "PBKDF2WithHmacSHA256"
    private const val ITERATIONS = 210_000
    private const val MAX_ITERATIONS = 2_000_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    private const val MAX_PLAIN_BYTES = 10 * 1024 * 1024

    private val random = SecureRandom()

    /** True when [payload] is an encrypted backup envelope (whatever its password). */
    fun isEncrypted(payload: String): Boolean = runCatching {
        JSONObject(payload.trim()).optString("format") == FORMAT
    }.getOrDefault(false)

    /** Encrypts [json] with [password]; a password shorter than [MIN_PASSWORD_LENGTH] is refused. */
    fun encrypt(json: String, password: CharArray): String {
        require(password.size >= MIN_PASSWORD_LENGTH) {
            "Use a backup password with at least $MIN_PASSWORD_LENGTH characters."
        }
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, ITERATIONS), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(FORMAT.toByteArray(Charsets.UTF_8))
        val sealed = cipher.doFinal(gzip(json.toByteArray(Charsets.UTF_8)))
        return JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("kdf", KDF)
            .put("iterations", ITERATIONS)
            .put("salt", b64(salt))
            .put("iv", b64(iv))
            .put("data", b64(sealed))
            .toString()
    }

    /** Decrypts an envelope made by [encrypt]; a wrong password or a damaged file throws. */
    fun decrypt(encoded: String, password: CharArray): String {
        val root = runCatching { JSONObject(encoded.trim()) }.getOrNull()
        require(root != null && root.optString("format") == FORMAT) { "This file is not an encrypted Plavio backup." }
        require(root.optInt("version") == VERSION && root.optString("kdf") == KDF) { "This backup was made by a newer version of the app." }
        val iterations = root.optInt("iterations")
        require(iterations in 1..MAX_ITERATIONS) { "The backup file is damaged." }
        val salt = unb64(root.optString("salt"))
        val iv = unb64(root.optString("iv"))
        val sealed = unb64(root.optString("data"))
        require(salt.size == SALT_BYTES && iv.size == IV_BYTES && sealed.isNotEmpty()) { "The backup file is damaged." }
        val packed = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt, iterations), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(FORMAT.toByteArray(Charsets.UTF_8))
            cipher.doFinal(sealed)
        } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("Wrong password, or the backup file is damaged.")
        }
        return gunzip(packed).toString(Charsets.UTF_8)
    }

    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            val key = SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded
            return SecretKeySpec(key, "AES")
        } finally {
            spec.clearPassword()
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }

    /** Inflates with a cap, so a crafted file can't expand without limit. */
    private fun gunzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                require(out.size() + read <= MAX_PLAIN_BYTES) { "Backup exceeds the 10 MiB safety limit." }
                out.write(buf, 0, read)
            }
        }
        return out.toByteArray()
    }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(text: String): ByteArray =
        runCatching { Base64.decode(text, Base64.NO_WRAP) }.getOrElse { throw IllegalArgumentException("The backup file is damaged.") }
}
