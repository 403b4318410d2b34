package com.zenmelix.app.ui.screens

import com.zenmelix.app.data.CastMember

// Click action of a cast tile: opens the actor by id and name.
private fun actorClickAction(
    onOpenActor: (Int, String) -> Unit,
    actor: CastMember,
): () -> Unit = { onOpenActor(actor.id, actor.name) }
