package com.zenmelix.app.data

/**
 * Result of auditing add-ons for sharing. An empty [risks] list means the set
 * can be shared safely.
 */
data class AddonShareAudit(val risks: List<AddonShareRisk>) {
    /**
     * Derived from risks rather than stored, so the two cannot disagree.
     */
    val isSafe: Boolean get() = risks.isEmpty()
}
