package com.cyvilix.v3.ui.profile

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvilix.v3.player.MediaRouteManager

/**
 * Alterna o uso de proxy quando a rota local do aplicativo estiver disponível.
 *
 * @param prefs preferências usadas para persistir a escolha.
 * @param proxyState estado observável do switch de proxy.
 */
@Composable
fun ColumnScope.ProxySettingContent(
    prefs: SharedPreferences,
    proxyState: MutableState<Boolean>
) {
    SectionTitle(
        title = "Proxy e rota protegida",
        subtitle = "Melhora a estabilidade e a compatibilidade."
    )
    // Keyed on prefs only. The proxyState captured when prefs last changed is the one updated.
    val onProxyChange = remember(prefs) {
        { enabled: Boolean ->
            proxyState.value = enabled
            // apply() writes to disk asynchronously. The in-memory preference and
            // MediaRouteManager change immediately.
            prefs.edit().putBoolean("proxy", enabled).apply()
            // The switch state, the stored "proxy" flag and MediaRouteManager are updated together
            // so they stay in step.
            MediaRouteManager.setProxyEnabled(enabled)
        }
    }
    SwitchSetting(
        title = "Ativar proxy",
        subtitle = "Usar quando a rota local estiver disponível.",
        checked = proxyState.value,
        onCheckedChange = onProxyChange
    )
}
