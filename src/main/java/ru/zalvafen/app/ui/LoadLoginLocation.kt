/*
 * Fetches device coordinates into gps while the locating flag is raised, and reports the outcome
 * as a view model message.
 */
package ru.zalvafen.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.zalvafen.app.domain.Coordinates
import ru.zalvafen.app.platform.DeviceAccess

internal suspend fun loadLoginLocation(
    context: Context,
    vm: MarketViewModel,
    locating: MutableState<Boolean>,
    gps: MutableState<Coordinates?>
) {
    locating.value = true
    try {
        gps.value = DeviceAccess.location(context)
        vm.message("Регион будет подтверждён сервером по координатам")
    } catch (error: Exception) {
        // Cancellation must propagate instead of being shown as an error
        if (error is CancellationException) throw error
        vm.message(error.message ?: "Не удалось определить координаты")
    } finally {
        // This runs on success, failure and cancellation alike, so the flag never stays stuck on;
        // on failure gps keeps its previous value.
        locating.value = false
    }
}
