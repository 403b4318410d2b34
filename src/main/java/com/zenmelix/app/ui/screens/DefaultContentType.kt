/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.zenmelix.app.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
