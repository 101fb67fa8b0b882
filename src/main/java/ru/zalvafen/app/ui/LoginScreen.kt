/*
 * Sign-in by placing a phone call. Before a call is issued, the screen collects phone and name,
 * mirrors them into the view model, and can refine the region by GPS after a permission prompt. It
 * then asks vm.requestCall for a number. Once state.call is set, it shows that number and a
 * countdown to call.expiresAt, polls vm.checkCall, and offers dialing, a manual check and
 * cancelling. Errors from either stage appear at the bottom.
 */
package ru.zalvafen.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.zalvafen.app.domain.Coordinates

@Composable
internal fun LoginScreen(state: UiState, vm: MarketViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields start from the view model's values. Every edit below writes both the local state
    // and the view model copy, so typed text outlives this composable.
    var phone by remember { mutableStateOf(vm.loginPhone) }
    var name by remember { mutableStateOf(vm.loginName) }
    // These are plain MutableState objects, so loadLoginLocation can update them from its
    // coroutine, and the button reads the changes.
    val locating = remember { mutableStateOf(false) }
    val gps = remember { mutableStateOf<Coordinates?>(null) }
    // Location is asked for only when the user wants the region refined by GPS.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The grant result is ignored; loadLoginLocation gets only the context and the two state
        // holders, whatever the user answered.
        scope.launch { loadLoginLocation(context, vm, locating, gps) }
    }
    // Runs once when the screen enters composition; any message from it arrives as
    // state.regionNotice.
    LaunchedEffect(Unit) { vm.loginRegion() }
    val call = state.call
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Вход по звонку", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (call == null) {
            SiteTextField(phone, { phone = it; vm.loginPhone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            SiteTextField(name, { name = it; vm.loginName = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
            state.regionNotice?.let { Notice(it) }
            SiteOutlinedButton(
                { permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                Modifier.fillMaxWidth(), enabled = !locating.value,
            ) {
                Text(when {
                    locating.value -> "Определяем координаты…"
                    gps.value != null -> "Координаты получены"
                    else -> "Уточнить регион по GPS"
                })
            }
            // gps.value stays null unless a GPS lookup has finished, so by default the request is
            // sent without coordinates.
            SiteButton({ vm.requestCall(phone, name, gps.value) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Получить номер") }
        } else {
            // now is remembered inside the call branch, so it restarts whenever a call appears.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // The countdown ticks every second; the site is asked every five while the screen shows.
            LaunchedEffect(call) {
                var tick = 0
                while (true) {
                    now = System.currentTimeMillis()
                    // tick starts at 0, so the first check runs at once, then on ticks 5, 10 and
                    // so on. A new call restarts the effect and the count. The loop ends only when
                    // the effect is cancelled.
                    if (tick++ % 5 == 0) vm.checkCall()
                    delay(1000)
                }
            }
            Text("Позвоните на номер", color = muted)
            Text(call.number, color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            // Remaining time is truncated to whole seconds and clamped at zero. For example, 12900
            // ms left shows 12 s, and an expired call shows 0 s instead of a negative number.
            Text("Звонок бесплатный и сбрасывается сам. Осталось ${((call.expiresAt - now) / 1000).coerceAtLeast(0)} с", color = muted)
            SiteButton(vm::dialAuth, Modifier.fillMaxWidth()) { Text("Позвонить") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SiteOutlinedButton(vm::checkNow, enabled = !state.busy) { Text("Я позвонил") }
                TextButton(vm::cancelCall) { Text("Отмена") }
            }
        }
        state.error?.let { Notice(it) }
    }
}
