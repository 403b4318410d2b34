package com.zenmelix.app.ui.components

/** How the trailer player is presented: hidden, shrunk to a mini player, or full. */
enum class TrailerPlayerState { Hidden, Mini, Full }
