package com.zenmelix.app.ui.screens

/**
 * Internal, so the account section and its helper files share these modes.
 */
internal enum class Mode { SignIn, Create, ResetRequest, ResetVerify, SignedIn, WelcomeBack }
