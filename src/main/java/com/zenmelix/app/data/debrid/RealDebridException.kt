/*
 * Exception that carries only a message, with no authentication flag.
 */
package com.zenmelix.app.data.debrid

class RealDebridException(message: String) : Exception(message)
