package com.zenmelix.app.ui.screens

/**
 * Private, so these modes are visible only inside this file.
 */
private enum class Mode { SignIn, Create, ResetRequest, ResetVerify, SignedIn, WelcomeBack }
