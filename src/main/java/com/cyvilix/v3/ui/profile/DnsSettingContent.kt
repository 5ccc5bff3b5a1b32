package com.cyvilix.v3.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.cyvilix.v3.networking.AppDns

/**
 * Seção com as opções de DNS protegido do aplicativo.
 *
 * @param context contexto repassado ao AppDns ao selecionar uma opção.
 * @param dnsState estado atual selecionado pela interface.
 */
@Composable
fun ColumnScope.DnsSettingContent(
    context: Context,
    dnsState: MutableState<String>
) {
    SectionTitle(
        title = "DNS protegido",
        subtitle = "Evita bloqueios usando DNS criptografado com troca automática."
    )
    // The options come from AppDns, so the dropdown shows the same list AppDns accepts in select.
    val dnsOptions = AppDns.options
    // Rebuilt only when context changes. The dnsState captured on first composition stays in use
    // until then.
    val selectDns = remember(context) {
        { option: String ->
            dnsState.value = option
            AppDns.select(context, option)
        }
    }
    DropdownSetting(
        title = "DNS do aplicativo",
        selected = dnsState.value,
        options = dnsOptions,
        onSelect = selectDns
    )
}
