/*
 * Holds an addon's manifest fields and derives capability flags from its resources list.
 */
package com.zenmelix.app.data

data class AddonManifest(
    val id: String,
    val name: String,
    val version: String,
    val description: String,
    val types: List<String>,
    val catalogs: List<CatalogRef>,
    val resources: List<String>,
    val configurable: Boolean = false,
    val logo: String? = null
) {
    val hasCatalog get() = "catalog" in resources
    val hasMeta get() = "meta" in resources
    val hasStream get() = "stream" in resources
    val hasSubtitles get() = "subtitles" in resources

    /**
     * True only when the resources include all three of catalog, meta and stream; subtitles play
     * no part.
     */
    fun isFullAddon() = hasCatalog && hasMeta && hasStream
}
