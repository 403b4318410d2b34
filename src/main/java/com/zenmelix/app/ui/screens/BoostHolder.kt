package com.zenmelix.app.ui.screens

import android.media.audiofx.LoudnessEnhancer

// Holds the volume-boost enhancer and the audio session it is attached to.
class BoostHolder { var enhancer: LoudnessEnhancer? = null; var sessionId = -1 }
