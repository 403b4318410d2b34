/*
 * Adds a "Cast" section to a lazy list as one item holding a header, a horizontal row of cast
 * cards and a bottom spacer. The cast list is deduplicated once per distinct `meta.cast` value,
 * and each card shows a circular photo or an initials placeholder, the actor's name and, when
 * present, the character. Tapping a card with a non-blank name passes that actor's id and name to
 * `onOpenActor`.
 */
package com.zenmelix.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmelix.app.data.CastMember
import com.zenmelix.app.data.MetaDetail
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.theme.textSecondary

internal fun LazyListScope.castRowItem(
  meta: MetaDetail,
  onOpenActor: (tmdbId: Int, name: String) -> Unit,
) {
  item(key = "section_cast") {
    Text(
      "Cast",
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
    // Drop duplicate cast entries before display.
    val castDeduped = remember(meta.cast) { dedupeCastMembers(meta.cast) }
    LazyRow(
      contentPadding = PaddingValues(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Lazy keys must be unique. A positive id gives "person_42"; otherwise name, character and
        // index are joined, so two id-0 entries named "A" with no character at indices 3 and 5
        // become "person_A__3" and "person_A__5". Repeated positive ids would still collide.
        itemsIndexed(
          castDeduped,
          key = { index: Int, actor: CastMember ->
            if (actor.id > 0) "person_${actor.id}"
            else "person_${actor.name}_${actor.character ?: ""}_$index"
          },
        ) { _, actor ->
          Column(
            modifier = Modifier
              .width(72.dp)
              .then(
                if (actor.name.isNotBlank()) {
                  // The click passes `actor.id` unchanged, so entries without a positive id reach
                  // the callback with that non-positive id.
                  Modifier.clickable {
                    onOpenActor(actor.id, actor.name)
                  }
                } else Modifier,
              ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // Blank or null photos fall back to a box of the same 64dp circle and glass styling,
            // so every card keeps the same avatar footprint.
            if (!actor.photo.isNullOrBlank()) {
              SafePosterImage(
                url = actor.photo,
                contentDescription = actor.name,
                  modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .liquidGlass(CircleShape),
              )
            } else {
              Box(
                modifier = Modifier
                  .size(64.dp)
                  .clip(CircleShape)
                    .liquidGlass(CircleShape),
                contentAlignment = Alignment.Center,
              ) {
                Text(
                  actorInitials(actor.name),
                  color = textPrimary,
                  style = MaterialTheme.typography.titleMedium,
                  fontWeight = FontWeight.Bold,
                )
              }
            }
            Spacer(Modifier.height(6.dp))
            // The name is kept to one ellipsized line to fit the fixed 72dp card width.
            Text(
              actor.name,
              style = MaterialTheme.typography.labelSmall,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              textAlign = TextAlign.Center,
            )
            // When the character is blank its line is dropped, so cards can differ in height;
            // `Arrangement.Top` keeps them top-aligned.
            if (!actor.character.isNullOrBlank()) {
              Text(
                actor.character,
                style = MaterialTheme.typography.labelSmall,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
              )
            }
          }
        }
      }
    // This adds space below the row inside the same list item.
    Spacer(Modifier.height(8.dp))
  }
}
