/*
 * Turns one-shot events from the view model into snackbars, external intents launched through the
 * activity, or navigation jumps, for as long as the calling scope runs. Events are handled one at
 * a time in arrival order. Only plain messages get a child coroutine; the other snackbars are
 * awaited inline and hold back the next event until they are dismissed.
 */
package ru.zalvafen.app.ui

import android.content.Intent
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.zalvafen.app.MainActivity

internal suspend fun CoroutineScope.collectUiEvents(
    vm: MarketViewModel,
    activity: MainActivity,
    snack: SnackbarHostState,
    nav: NavHostController
) {
    vm.events.collect { event ->
        when (event) {
            // Plain messages are shown in a separate coroutine so collection is not blocked
            is UiEvent.Message -> launch { snack.showSnackbar(event.text) }
            is UiEvent.Dial -> if (!activity.dial(event.number)) {
                // When no dialer accepts the number, the view model is told to dismiss the dial
                // before the error is shown.
                vm.dismissDial()
                snack.showSnackbar("На устройстве нет приложения для звонков")
            }
            is UiEvent.Link -> if (!activity.external(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))) {
                snack.showSnackbar("Нет приложения для открытия ссылки")
            }
            is UiEvent.Share -> {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(
                        Intent.EXTRA_TEXT,
                        "${event.item.title}\n${event.item.price}\nhttps://market.example${event.item.path}"
                    )
                }
                activity.startActivity(Intent.createChooser(intent, "Поделиться объявлением"))
            }
            UiEvent.LoggedIn -> {
                nav.navigate("profile") {
                    // Popping the login screen inclusively means Back from the profile does not
                    // return to the login form.
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
                snack.showSnackbar("Вы вошли в аккаунт")
            }
            UiEvent.Published -> {
                nav.navigate("profile") {
                    popUpTo("sell") { inclusive = true }
                    launchSingleTop = true
                }
                snack.showSnackbar("Объявление отправлено на модерацию.")
            }
            UiEvent.LoggedOut -> nav.navigate("home") {
                // Popping up to the graph root inclusively empties the whole back stack, so home
                // becomes its only entry.
                popUpTo(nav.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
