package com.zenmelix.app.ui.screens

/**
 * Private data class; two entries are equal only when name, license and url all match.
 */
private data class OssLibrary(val name: String, val license: String, val url: String)
