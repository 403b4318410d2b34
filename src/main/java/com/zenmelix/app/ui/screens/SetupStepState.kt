package com.zenmelix.app.ui.screens

/** State of a single setup step: idle, adding, added, or failed. */
internal enum class SetupStepState { Idle, Adding, Added, Failed }
