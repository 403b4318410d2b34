package com.zenmelix.app.ui.screens

import android.content.Context
import android.net.Uri
import com.zenmelix.app.data.StreamRepository

/** Saves the picked image as the profile photo in the repository's settings. */
class SavePhotoCoroutine(
  private val context: Context,
  private val uri: Uri,
  private val repository: StreamRepository,
) {
  /**
   * Returns whatever saveProfilePhoto reports and adds no handling of its own.
   */
  suspend fun invoke(): Boolean {
    return saveProfilePhoto(context, uri, repository.settings)
  }
}
