/*
 * Renders the speed-test section: a title with its description, then a full-width primary button
 * whose click hands the scope, both state holders, the context and the playlist to runSpeedTest.
 */
package com.cyvilix.v3.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.cyvilix.v3.model.Playlist
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.MobileSettingsSpeedTestAction(
    scope: CoroutineScope,
    context: Context,
    speedTesting: MutableState<Boolean>,
    speedTestResult: MutableState<ConnectionResult?>,
    playlist: Playlist,
) {
    SectionTitle("Teste de velocidade", "Meça a velocidade e a latência deste dispositivo.")
    IzAction(
        text = "Iniciar teste",
        icon = Icons.Default.Speed,
        primary = true,
        modifier = Modifier.fillMaxWidth()
    ) {
        // The MutableState holders themselves are passed, not their values, so runSpeedTest can
        // write the running flag and result back.
        runSpeedTest(scope, speedTesting, speedTestResult, context, playlist)
    }
}
