/*
 * Root composable. It reads the view model's state and feed flows as lifecycle-aware state and
 * runs two effects: one sends UI events to the snackbar and navigation, the other follows incoming
 * routes. Resume and stop events are forwarded to the view model. returnHome resets the view
 * model, then pops back to "home", or navigates there if "home" is not on the back stack. The
 * after-dial dialog sits outside the Scaffold, so it appears over any screen.
 */
package ru.zalvafen.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import ru.zalvafen.app.MainActivity

@Composable
fun MarketApp(activity: MainActivity) {
    val vm: MarketViewModel = viewModel()
    // Both flows are collected only while the lifecycle is at least STARTED.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val feed = vm.feed.collectAsStateWithLifecycle()
    val nav = rememberNavController()
    val snack = remember { SnackbarHostState() }
    // Keyed on vm and nav, so the event collector restarts only if one of them is replaced.
    LaunchedEffect(vm, nav) { collectUiEvents(vm, activity, snack, nav) }
    LaunchedEffect(nav) { observeIncomingRoute(activity, nav) }
    // Back from the dialer: offers to hide the listing that was called.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.resumed() }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.backgrounded() }
    val returnHome = {
        vm.home()
        if (!nav.popBackStack("home", false)) nav.navigate("home")
    }
    MaterialTheme(colorScheme = lightColorScheme(primary = Fuchsia, secondary = emerald, surface = Color.White, onSurface = ink)) {
        Scaffold(
            topBar = {
                SiteHeader(uiState.value.loggedIn) { route ->
                    if (route == "home") returnHome() else nav.navigate(route) { launchSingleTop = true }
                }
            },
            snackbarHost = { SnackbarHost(snack) },
            containerColor = Color(0xFFF8FAFC),
        ) { padding ->
            MarketAppScaffoldContent(padding, nav, "home", vm, uiState, feed, returnHome, vm::applyFilter, activity)
        }
        // The dialog shows while afterDial holds a listing. Confirming calls vm.hide; both other
        // exits go through the dismiss function objects.
        uiState.value.afterDial?.let { item ->
            AlertDialog(
                onDismissRequest = DismissDialFunction(vm),
                title = { Text("Вы звонили продавцу") },
                text = { Text("Скрыть «${item.title}» из ленты?") },
                confirmButton = { TextButton({ vm.hide(item) }) { Text("Скрыть объявление") } },
                dismissButton = { TextButton(DismissDialFunctionAlt(vm)) { Text("Закрыть") } },
            )
        }
    }
}
