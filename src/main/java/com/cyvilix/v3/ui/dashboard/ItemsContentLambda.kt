package com.cyvilix.v3.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButtonKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SingletonAsyncImageKt
import com.cyvilix.v3.data.FavoriteRepository
import com.cyvilix.v3.data.local.LiveStreamWithCategory
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

/**
 * Draws one channel row of the lazy list: logo or initials, name with a fixed program line, and a
 * favorite button.
 */
class ItemsContentLambda(
    val items: List<LiveStreamWithCategory>,
    val onPlayChannel: Function1<LiveStreamWithCategory, Unit>,
    val scope: CoroutineScope,
    val favoriteRepository: FavoriteRepository,
    val playlistId: String,
    val favoriteIds: HashSet<String>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1-2 of changed carry the itemScope state; when they are 0 the caller left it
        // unknown, so it is compared here (4 = changed, 2 = same).
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        // Bits 4-5 carry the index state in the same way: 32 = changed, 16 = same.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Mask 147 keeps both "same" bits and bit 0; 146 means both inputs are unchanged with bit
        // 0 clear, so the whole row may be skipped if the composer allows it.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index comes from the lazy list, so items must match the count it was given or this
            // throws.
            val category = items[index]
            composer.startReplaceGroup(-1803288943)
            ComposerKt.sourceInformation(composer, "C*744@34755L38,738@34495L3213:PlaylistDashboardScreen.kt#sr7zap")
            val cardModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF171717))

            // Click handler is recreated only when the callback or the channel changes
            composer.startReplaceGroup(1188760523)
            ComposerKt.sourceInformation(composer, "CC(remember):PlaylistDashboardScreen.kt#9igjgp")
            // Plain or is used, not ||, so both changed() calls always run and each records its
            // slot; short-circuiting would shift the slot table on later passes.
            val playInvalid = composer.changed(onPlayChannel) or composer.changed(category)
            var onPlay = composer.rememberedValue()
            // Composer.Empty marks a slot that has never been written, which happens on the first
            // composition of this row.
            if (playInvalid || onPlay === Composer.Empty) {
                onPlay = ChannelClickAction(onPlayChannel, category)
                composer.updateRememberedValue(onPlay)
            }
            composer.endReplaceGroup()
            val rowModifier = cardModifier
                .clickable(onClick = onPlay as Function0<Unit>)
                .padding(horizontal = 14.dp, vertical = 12.dp)

            // Row: channel logo, name and program text, favorite button
            ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            // The trailing 54 is the changed mask for the two layout arguments passed as
            // constants.
            val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.spacedBy(16.dp), Alignment.CenterVertically, composer, 54)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val rowKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val rowLocals = composer.currentCompositionLocalMap
            val rowMaterialized = composer.materializeModifier(rowModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // Nodes here are ComposeUiNode, so any other applier type is rejected before a node is
            // created or reused.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // A node is created only while inserting new content; on recomposition the existing
            // node is reused and only the setters below update it.
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            // Each set call writes only when its value differs from what the node already holds.
            val rowUpdater = Updater<ComposeUiNode>(composer)
            rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
            rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
            rowUpdater.set(rowKeyHash, ComposeUiNode.SetCompositeKeyHash)
            rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            ComposerKt.sourceInformationMarkerStart(composer, 1099339604, "C749@35027L965,771@36009L726,790@36794L382,799@37196L498,789@36752L942:PlaylistDashboardScreen.kt#sr7zap")

            // Channel logo, or the first letters of the name when there is no icon
            val logoModifier = Modifier
                .size(74.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF1F1F1))
            ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val boxLocals = composer.currentCompositionLocalMap
            val boxMaterialized = composer.materializeModifier(logoModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            val boxUpdater = Updater<ComposeUiNode>(composer)
            boxUpdater.set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
            boxUpdater.set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
            boxUpdater.set(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
            boxUpdater.set(boxMaterialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(composer, -1822502127, "C:PlaylistDashboardScreen.kt#sr7zap")
            // A null, empty or whitespace-only icon URL falls back to the initials text instead of
            // loading an image.
            if (!category.stream.streamIcon.isNullOrBlank()) {
                // Each branch sits in its own replace group with a distinct key, so switching
                // between image and text replaces that content instead of mismatching slots.
                composer.startReplaceGroup(-1822467997)
                ComposerKt.sourceInformation(composer, "757@35389L300")
                SingletonAsyncImageKt.AsyncImage_gl8XCv8(
                    category.stream.streamIcon,
                    category.stream.name,
                    Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    null,
                    null,
                    null,
                    ContentScale.Fit,
                    0f,
                    null,
                    0,
                    false,
                    null,
                    composer,
                    1573248,
                    0,
                    4024
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1822119650)
                ComposerKt.sourceInformation(composer, "764@35743L209")
                TextKt.Text__4IGK_g(
                    category.stream.name.take(3).uppercase(),
                    null,
                    Color(0xFF222222),
                    0L,
                    null,
                    FontWeight.Bold,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    196992,
                    0,
                    131034
                )
                composer.endReplaceGroup()
            }
            // Markers and endNode close in reverse of the opens above: the Box content, the Box,
            // the node, then the reusable-node and layout markers.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)

            // Channel name and program description
            val columnModifier = with(rowScope) { Modifier.weight(1f) }
            ComposerKt.sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val columnLocals = composer.currentCompositionLocalMap
            val columnMaterialized = composer.materializeModifier(columnModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(ComposeUiNode.Constructor)
            } else {
                composer.useNode()
            }
            val columnUpdater = Updater<ComposeUiNode>(composer)
            columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
            columnUpdater.set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
            columnUpdater.set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
            columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(composer, -1821767954, "C772@36059L305,780@36385L29,781@36435L282:PlaylistDashboardScreen.kt#sr7zap")
            TextKt.Text__4IGK_g(
                category.stream.name,
                null,
                Color.White,
                17.sp,
                null,
                FontWeight.Bold,
                null,
                0L,
                null,
                null,
                0L,
                TextOverflow.Ellipsis,
                false,
                1,
                0,
                null,
                null,
                composer,
                200064,
                3120,
                120786
            )
            SpacerKt.Spacer(Modifier.height(6.dp), composer, 6)
            // This program line is a fixed text and does not depend on the channel.
            TextKt.Text__4IGK_g(
                "Sem informações sobre o programa atual",
                null,
                Color(0xFF999999),
                14.sp,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                TextOverflow.Ellipsis,
                false,
                1,
                0,
                null,
                null,
                composer,
                3462,
                3120,
                120818
            )
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)

            // Favorite toggle
            composer.startReplaceGroup(-795767166)
            ComposerKt.sourceInformation(composer, "CC(remember):PlaylistDashboardScreen.kt#9igjgp")
            // Non-short-circuit or again keeps all four comparisons recorded on every pass; a new
            // scope, repository, channel or playlist id builds a new click action.
            val favoriteInvalid = composer.changedInstance(scope) or
                composer.changedInstance(favoriteRepository) or
                composer.changed(category) or
                composer.changed(playlistId)
            var onFavoriteClick = composer.rememberedValue()
            if (favoriteInvalid || onFavoriteClick === Composer.Empty) {
                onFavoriteClick = FavoriteClickAction(
                    scope,
                    favoriteRepository,
                    category,
                    playlistId
                )
                composer.updateRememberedValue(onFavoriteClick)
            }
            composer.endReplaceGroup()
            IconButtonKt.IconButton(
                onFavoriteClick as Function0<Unit>,
                null,
                false,
                null,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    -1511811824,
                    true,
                    FavoriteIconContent(favoriteIds, category),
                    composer,
                    54
                ) as Function2<Composer?, Int, Unit>,
                composer,
                196608,
                30
            )
            // Closes, in reverse order, the Row content markers, the Row node and its layout
            // markers opened before the logo.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // Ends the per-item replace group opened right after the item was read.
            composer.endReplaceGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }

}
