package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenmelix.app.data.CastMember

/** Records the current query as a settled search first, then opens the actor. */
internal class OpenActorAction(
    private val onOpenActor: (Int, String) -> Unit,
    private val person: CastMember,
    private val appContext: Context,
    private val query: MutableState<String>,
    private val history: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Runs before opening the actor, so the query is recorded even though the actor screen
        // then opens.
        recordSettledSearch(appContext, query, history)
        onOpenActor.invoke(person.id, person.name)
    }
}
