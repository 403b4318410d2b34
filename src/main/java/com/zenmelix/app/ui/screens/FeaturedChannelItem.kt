/*
 * Renders the featured channel as one lazy-list entry with no section header. The class only
 * stores its constructor arguments and, when invoked, passes all of them to FeaturedChannelCard
 * and then adds a 14dp gap. The five mutable state holders are the same instances the caller owns,
 * so anything the card writes to them is seen by every other card given those holders.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CatalogRow
import com.zenmelix.app.data.MetaPreview
import com.zenmelix.app.data.PlaybackRequest
import com.zenmelix.app.data.StreamRepository
import com.zenmelix.app.data.TvChannelRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The featured channel card item, shown without a header. */
class FeaturedChannelItem(
    private val featuredRow: CatalogRow,
    private val featuredChannel: MetaPreview,
    private val vm: LiveViewModel,
    private val repository: StreamRepository,
    private val onPlay: (PlaybackRequest) -> Unit,
    private val scope: CoroutineScope,
    private val flatList: List<TvChannelRef>,
    private val resolvingKey: MutableState<String?>,
    private val favVersion: MutableIntState,
    private val resolvingJob: MutableState<Job?>,
    private val resolveGeneration: MutableIntState,
    private val resolveError: MutableState<String?>,
) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item's
     * content block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Arguments are positional: this call passes vm before repository, and passes the row and
        // the preview last.
        FeaturedChannelCard(
            vm, repository, onPlay, scope, flatList, resolvingKey, favVersion,
            resolvingJob, resolveGeneration, resolveError, featuredRow, featuredChannel,
        )
        Spacer(Modifier.height(14.dp))
    }
}
