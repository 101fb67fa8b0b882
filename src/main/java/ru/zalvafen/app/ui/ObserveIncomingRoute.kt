/*
 * Navigates to each route arriving through the activity's incoming route holder unless it is
 * already current, then resets the holder to null.
 */
package ru.zalvafen.app.ui

import androidx.navigation.NavHostController

import ru.zalvafen.app.MainActivity

internal suspend fun observeIncomingRoute(activity: MainActivity, nav: NavHostController) {
    activity.incomingRoute.collect { destination ->
        if (destination != null) {
            val current = nav.currentBackStackEntry
            if (current?.destination?.route != destination) {
                nav.navigate(destination) { launchSingleTop = true }
            }
            // Mark the route as consumed
            activity.incomingRoute.value = null
        }
    }
}
