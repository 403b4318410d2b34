package com.zenmelix.app.data.cloud

import kotlin.jvm.internal.Ref

// Reads the cloud payload for the auto-backup comparison. `probeOk` is only
// set once the fetch has returned without throwing.
internal suspend fun PlavioAccountManager.probeCloud(
    accessToken: String,
    probed: Ref.ObjectRef<String?>,
    probeOk: Ref.BooleanRef,
) {
    // If the fetch throws, probeOk stays false; a null payload still counts as a successful probe.
    probed.element = fetchCloudPayload(accessToken)
    probeOk.element = true
}
