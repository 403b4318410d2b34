/*
 * Exception holding a message and a flag that marks authentication failures.
 */
package com.zenmelix.app.data.debrid

class DebridLinkException(message: String, val isAuthError: Boolean = false) : Exception(message)
