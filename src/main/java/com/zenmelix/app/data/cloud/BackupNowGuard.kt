package com.zenmelix.app.data.cloud

import kotlin.jvm.internal.Ref

// Compares the local payload with the current cloud backup. Asks for
// confirmation when the cloud payload can't be unwrapped or is richer than the
// local one, unless `force` is set; otherwise marks the restore as verified.
internal suspend fun PlavioAccountManager.guardBackupNow(
    accessToken: String,
    force: Boolean,
    needsConfirmation: Ref.BooleanRef,
    payload: String,
) {
    // If this fetch throws, neither needsConfirmation nor the verified mark is touched.
    val cloudPayload = fetchRawCloudPayload(accessToken)
    // A null here covers both a missing cloud payload and a failed unwrap, so the branch order
    // below matters.
    val cloudInner = cloudPayload?.let { unwrapCloudPayload(it) }
    when {
        cloudPayload == null -> {
            // Nothing in the cloud yet.
            markRestoreVerified()
        }
        cloudInner == null -> {
            // Cloud payload is present but could not be unwrapped; ask before
            // overwriting it unless forced.
            if (!force) needsConfirmation.element = true else markRestoreVerified()
        }
        cloudInner != null -> {
            // Equal richness is treated as safe to overwrite; only a strictly richer cloud backup
            // asks first.
            if (!force &&
                payloadRichness(payload) < payloadRichness(cloudInner)
            ) {
                // The cloud backup is richer than the local payload; ask the
                // user before overwriting it.
                needsConfirmation.element = true
            } else {
                markRestoreVerified()
            }
        }
    }
}
