/*
 * Renders one cast entry in a lazy list. The invoke function looks up the member at the given
 * index. It draws that member's photo as a 64 dp circle above their name, inside a 72 dp column. A
 * click on the column calls onOpenActor with the member's id and name.
 */
package com.zenmelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmelix.app.data.CastMember
import com.zenmelix.app.ui.components.SafePosterImage
import com.zenmelix.app.ui.components.liquidGlass
import com.zenmelix.app.ui.theme.textPrimary
import com.zenmelix.app.ui.tv.tvFocusRing

internal class CastMemberItemLambda(
    val items: List<CastMember>,
    val query: MutableState<String>,
    val appContext: Context,
    val onOpenActor: (Int, String) -> Unit,
    val history: MutableState<List<String>>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // items.get throws IndexOutOfBoundsException for an index outside the list, so the caller must
    // pass an index below items.size.
    val item: CastMember = this@CastMemberItemLambda.items.get(index)
    // The 72 dp column leaves 4 dp on each side of the 64 dp photo, and the name is centred and
    // limited to two lines. Each click lambda captures its own item, so a column always reports
    // the member it shows.
    Column(modifier = Modifier.width(72.dp).tvFocusRing(shape = RoundedCornerShape(
        12.dp)).clickable(onClick = { this@CastMemberItemLambda.onOpenActor(item.id, item.name) }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.`CenterHorizontally`, content =
        {
          SafePosterImage(url = item.photo, contentDescription = item.name, modifier = Modifier.size(64.dp).clip(shape = CircleShape).liquidGlass(shape = CircleShape))
          Spacer(modifier = Modifier.height(6.dp))
          Text(text = item.name, style = MaterialTheme.typography.labelSmall, color = textPrimary, textAlign = TextAlign.Center, maxLines = 2)
        })
  }
}
