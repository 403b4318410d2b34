/*
 * Returns null for any argument and never reads the argument.
 */
package com.zenmelix.app.ui.screens

private object ServiceTabsDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?) = null
}
