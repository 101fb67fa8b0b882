/*
 * Gets the device's current position as a one-shot suspend call built on LocationManager listener
 * callbacks. locate checks permissions and enabled providers, then registers one listener for the
 * network and GPS providers on the main looper. It suspends until a fresh fix that is accurate
 * enough arrives, and that fix unregisters the listener and resumes the caller. A 25-second
 * timeout or cancellation unregisters it too, and failed checks throw IllegalArgumentException.
 */
package ru.zalvafen.app.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import ru.zalvafen.app.domain.Coordinates

object DeviceAccess {
    /**
     * The public entry always uses strict mode, which needs fine permission and a fix within 500
     * m.
     */
    suspend fun location(context: Context): Coordinates =
        locate(context, strict = true)

    /**
     * After 25 s withTimeout throws TimeoutCancellationException; strict mode accepts only fine
     * permission, while non-strict mode also accepts coarse.
     */
    private suspend fun locate(context: Context, strict: Boolean): Coordinates = withTimeout(25_000) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val approx = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        require(if (strict) granted else granted || approx) {
            if (strict) "Для подтверждения региона нужна точная геолокация" else "Разрешите приблизительную геолокацию или выберите город вручную"
        }
        val manager = context.getSystemService(LocationManager::class.java)
        // Only providers that exist and are enabled are kept; if there are none, require fails
        // before any listener is registered.
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .filter { manager.allProviders.contains(it) && manager.isProviderEnabled(it) }
        require(providers.isNotEmpty()) { "Включите геолокацию в настройках устройства" }
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        val limit = if (strict) 500 else 50_000
                        // A fix must report an accuracy within the limit and a time less than two
                        // minutes from now in either direction; for example, a 600 m strict fix is
                        // skipped and updates continue. isActive stops a second provider's fix
                        // from resuming twice.
                        if (location.hasAccuracy() &&
                            location.accuracy <= limit &&
                            abs(System.currentTimeMillis() - location.time) < 120_000 &&
                            continuation.isActive
                        ) {
                            manager.removeUpdates(this)
                            continuation.resume(
                                Coordinates(
                                    location.latitude,
                                    location.longitude,
                                    location.accuracy,
                                    location.time
                                )
                            )
                        }
                    }

                    @Deprecated("Legacy API")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    override fun onProviderEnabled(provider: String) = Unit
                    override fun onProviderDisabled(provider: String) = Unit
                }
                // Stops updates when the timeout fires or the caller cancels.
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                try {
                    providers.forEach {
                        manager.requestLocationUpdates(it, 1000L, 0f, listener, Looper.getMainLooper())
                    }
                } catch (error: Exception) {
                    // If registering any provider throws, the listener is removed from the
                    // providers already registered and the error goes to the caller.
                    manager.removeUpdates(listener)
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        }
    }

}
