/*
 * Draws one channel card for a lazy list from the item at the given index. The card is a clickable
 * row with a logo or name initials, the channel name, a fixed second line and a favorite button.
 * The instance holds the list, the play callback, the coroutine scope, the repository, the
 * playlist id and the favorite id set. invoke takes a LazyItemScope and an index, so it matches a
 * per-item lambda of a lazy list. Both click handlers are remembered action objects, so
 * recompositions reuse them until their inputs change.
 */
package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

class LiveChannelRowContent(
    val items: List<LiveStreamWithCategory>,
    val onPlayChannel: (LiveStreamWithCategory) -> Unit,
    val scope: CoroutineScope,
    val favoriteRepository: FavoriteRepository,
    val playlistId: String,
    val favoriteIds: HashSet<String>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items is read without a bounds check, so an index outside items.size throws from
        // List.get.
        val channel = items[index]
        // Padding comes before clip and background, so the 14 dp side margin stays outside the
        // dark rounded card.
        val cardModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF171717))

        // Click handler is recreated only when the callback or the channel changes
        val onPlay = remember(onPlayChannel, channel) { ChannelClickAction(onPlayChannel, channel) }
        // clickable sits after the card's clip, so the ripple stays inside the rounded shape. The
        // padding that follows keeps the padded area tappable.
        val rowModifier = cardModifier
            .clickable(onClick = onPlay)
            .padding(horizontal = 14.dp, vertical = 12.dp)

        // Row: channel logo, name and program text, favorite button
        Row(rowModifier, Arrangement.spacedBy(16.dp), Alignment.CenterVertically) {
            // Channel logo, or the first letters of the name when there is no icon
            Box(
                Modifier
                    .size(74.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF1F1F1)),
                contentAlignment = Alignment.Center,
            ) {
                // isNullOrBlank sends null, empty and whitespace-only icons to the text fallback
                // instead of loading them.
                if (!channel.stream.streamIcon.isNullOrBlank()) {
                    AsyncImage(
                        model = channel.stream.streamIcon,
                        contentDescription = channel.stream.name,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // take(3) accepts shorter names: "TV" gives "TV", while "news" gives "NEW".
                    Text(channel.stream.name.take(3).uppercase(), color = Color(0xFF222222), fontWeight = FontWeight.Bold)
                }
            }

            // Channel name and program description
            Column(Modifier.weight(1f)) {
                // One line with an ellipsis keeps long names from growing the row. The column's
                // weight gives the text whatever width the logo and button leave.
                Text(
                    channel.stream.name,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(6.dp))
                // This text is a constant, so every channel shows the same second line.
                Text(
                    "Sem informações sobre o programa atual",
                    color = Color(0xFF999999),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Favorite toggle: a new scope, repository, channel or playlist id builds a new click
            // action.
            val onFavoriteClick = remember(scope, favoriteRepository, channel, playlistId) {
                FavoriteClickAction(scope, favoriteRepository, channel, playlistId)
            }
            // The icon content is built again on each composition and called at once, so it reads
            // favoriteIds as it is at that moment.
            IconButton(onFavoriteClick) { FavoriteIconContent(favoriteIds, channel)() }
        }
    }

}
