/*
 * Shows the settings switches and actions, each wired to a MarketViewModel method, and reads the
 * whole UiState from the passed State on each composition. Turning the cabinet lock on goes
 * through the activity's device authentication first, while the other controls call the ViewModel
 * directly.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.MainActivity

@Composable
internal fun SettingsScreen(activity: MainActivity, vm: MarketViewModel, uiState: State<UiState>) {
    // Reading value here subscribes this composable, so any UiState change redraws the screen.
    val state = uiState.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Настройки", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Turning the lock on first proves that the device owner is here.
        Setting("Блокировать кабинет", state.lock) { on ->
            if (on) activity.deviceAuthentication({ vm.setLock(true) }, vm::message) else vm.setLock(false)
        }
        Setting("Показывать баланс на виджете", state.widgetBalance, vm::showBalance)
        SiteOutlinedButton(vm::restoreHidden, Modifier.fillMaxWidth()) { Text("Вернуть скрытые объявления") }
        // Server check and logout are disabled while busy, and logout is offered only when logged
        // in.
        SiteOutlinedButton(vm::checkConnection, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Проверить сервер") }
        if (state.loggedIn) SiteOutlinedButton(vm::logout, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Выйти из аккаунта") }
        TextButton({ vm.link("https://market.example/rules") }) { Text("Правила сайта") }
        TextButton({ vm.link("https://market.example/privacy") }) { Text("Политика конфиденциальности") }
    }
}

/**
 * The label takes all spare width through weight, pushing the switch to the right edge; the switch
 * shows checked as given and only reports taps through change, so the caller decides the new
 * state.
 */
@Composable
private fun Setting(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = ink)
        Switch(checked, change)
    }
}
