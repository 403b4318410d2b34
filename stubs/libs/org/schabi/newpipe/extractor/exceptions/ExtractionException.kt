// Stand-in for NewPipe Extractor's exception types (see ../NewPipe.kt).
package org.schabi.newpipe.extractor.exceptions

/** Extraction failed: the page or the player response could not be read. */
open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The video exists but cannot be played (removed, private, region-locked). */
class ContentNotAvailableException(message: String) : ExtractionException(message)

/** The site answered with a captcha instead of content. */
class ReCaptchaException(message: String, val url: String) : ExtractionException(message)
