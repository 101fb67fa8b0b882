/*
 * Account screens. ProfileScreen shows a guest the login prompt; for a signed-in user it shows the
 * profile header and their listings. Each listing card can set the promoting or deleting holder,
 * and Confirm turns each holder into a dialog that calls vm.bump or vm.delete. Protected hides its
 * content behind device authentication while state.lock is set and the screen is not unlocked.
 * WalletScreen loads the profile to show the coin balance.
 */
package ru.zalvafen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.zalvafen.app.MainActivity
import ru.zalvafen.app.domain.Listing

@Composable
internal fun ProfileScreen(
    state: UiState,
    vm: MarketViewModel,
    login: () -> Unit,
    navigate: (String) -> Unit,
    open: (Listing) -> Unit,
) {
    // The function returns before the remember calls below, so a guest holds no dialog state, and
    // signing in starts both holders empty.
    if (!state.loggedIn) { LoginRequired(login); return }
    // Each holder keeps the listing waiting for confirmation, and null means no dialog.
    // ProfileListingCardContent writes to them.
    val promoting = remember { mutableStateOf<Listing?>(null) }
    val deleting = remember { mutableStateOf<Listing?>(null) }
    val profile = state.profile
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (profile == null) {
                    if (state.busy) Text("Загружаем кабинет…", color = muted) else Notice(state.error ?: "Кабинет не загружен")
                } else {
                    Text(profile.name, color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("Баланс: ${profile.balance} пихкоинов", color = inkSoft)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SiteButton({ navigate("sell") }) { Text("Подать объявление") }
                        SiteOutlinedButton({ navigate("wallet") }) { Text("Пихкоины") }
                    }
                    if (profile.listings.isEmpty()) Text("Объявлений пока нет", color = muted)
                }
            }
        }
        // With no profile loaded the list is empty, so only the header item is shown, with its
        // loading or error text.
        items(profile?.listings.orEmpty(), key = { it.path }) { item ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp))) {
                ProfileListingCardContent(item, open, state, promoting, deleting)
            }
        }
    }
    // Both dialogs are composed outside the list, and each appears only while its holder is
    // non-null.
    Confirm(promoting, "Продвинуть объявление?", "Поднять за пихкоины") { vm.bump(it) }
    Confirm(deleting, "Удалить объявление?", "Удалить в корзину") { vm.delete(it) }
}

// Asks before a paid or destructive action on the listing held in [target].
@Composable
private fun Confirm(target: MutableState<Listing?>, title: String, action: String, confirmed: (Listing) -> Unit) {
    // The listing is captured before the dialog opens, so confirming can clear the holder first
    // and still pass the same item on.
    val item = target.value ?: return
    AlertDialog(
        onDismissRequest = { target.value = null },
        confirmButton = { TextButton({ target.value = null; confirmed(item) }) { Text(action) } },
        dismissButton = { TextButton({ target.value = null }) { Text("Отмена") } },
        title = { Text(title) },
        text = { Text(item.title) },
    )
}

@Composable
internal fun Protected(state: UiState, activity: MainActivity, vm: MarketViewModel, content: @Composable () -> Unit) {
    // The content shows directly when no lock is set or unlocking has already succeeded.
    if (!state.lock || state.unlocked) { content(); return }
    var error by remember { mutableStateOf<String?>(null) }
    // On success the callback calls vm.unlock. On failure the message goes into the local error
    // and is shown above the unlock button.
    val ask = { activity.deviceAuthentication({ vm.unlock() }, { error = it }) }
    // Prompts once on first composition; the button repeats the same request.
    LaunchedEffect(Unit) { ask() }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Кабинет защищён", color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Подтвердите, что это вы, чтобы открыть кабинет.", color = muted)
        error?.let { Notice(it) }
        SiteButton(ask) { Text("Разблокировать") }
    }
}

@Composable
internal fun WalletScreen(state: UiState, vm: MarketViewModel) {
    // Keyed on loggedIn, so the profile is fetched on entry and again after signing in. Nothing is
    // fetched while signed out.
    LaunchedEffect(state.loggedIn) { if (state.loggedIn) vm.profile() }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Пихкоины", color = ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        when {
            !state.loggedIn -> Text("Войдите в аккаунт, чтобы увидеть баланс", color = muted)
            // profile is checked before busy, so a loaded balance stays visible while a newer load
            // runs.
            state.profile != null -> Text("Баланс: ${state.profile.balance} пихкоинов", color = inkSoft, fontSize = 18.sp)
            state.busy -> Text("Загружаем баланс…", color = muted)
            else -> Notice(state.error ?: "Баланс не загружен")
        }
    }
}
