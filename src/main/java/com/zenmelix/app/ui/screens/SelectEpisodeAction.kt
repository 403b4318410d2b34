package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.Video

/** Per-episode click action that selects {@code video} on {@code vm}. */
class SelectEpisodeAction(private val vm: DetailViewModel, private val video: Video) :
    Function0<Unit> {
    /**
     * Holds its own vm and video, so each episode row gets a distinct action.
     */
    override fun invoke() {
        vm.selectEpisode(video)
    }
}
