package com.zenmelix.app.data

/** Kinds of playback segments. */
enum class SegmentType { INTRO, RECAP, OUTRO, POST_CREDITS }
