package com.zenmelix.app.data.cloud

// Runs an auth network call, wrapping any failure in a Result with a readable
// message.
internal suspend fun <T> authCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: PlavioAccountManager.AuthException) {
    // Auth errors keep their own message as is; the fallback text applies only to other
    // exceptions.
    Result.failure(Exception(e.message))
} catch (e: Exception) {
    Result.failure(Exception(e.message ?: "Something went wrong. Please try again."))
}
