package com.cyvilix.v3.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.cyvilix.v3.data.PlayerPreferences

/**
 * Alterna a reprodução em segundo plano para continuar áudio ao sair do player.
 *
 * @param playerPrefs preferências do player e da reprodução em segundo plano.
 * @param backgroundState estado atual do switch de reprodução em segundo plano.
 */
@Composable
fun ColumnScope.PlayerSettingContent(
    playerPrefs: PlayerPreferences,
    backgroundState: State<Boolean>
) {
    SectionTitle(
        title = "Reprodução / Player",
        subtitle = "Ajuste a experiência de reprodução."
    )
    // A bound method reference, kept stable per playerPrefs. It never writes backgroundState, so
    // the switch reflects only what backgroundState reports.
    val onBackgroundChange = remember(playerPrefs) { playerPrefs::setContinuePlayingInBackground }
    SwitchSetting(
        title = "Reprodução em segundo plano",
        subtitle = "Mantém o áudio ao sair do player.",
        checked = backgroundState.value,
        onCheckedChange = onBackgroundChange
    )
}
