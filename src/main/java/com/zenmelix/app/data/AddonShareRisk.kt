package com.zenmelix.app.data

/** One add-on flagged by the share audit, with the reasons it was flagged. */
data class AddonShareRisk(val addonName: String, val reasons: List<String>)
