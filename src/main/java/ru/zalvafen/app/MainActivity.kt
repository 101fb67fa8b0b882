/*
 * Hosts the Compose UI and gives it device helpers: deep-link routing, owner authentication,
 * dialing and launching external intents. Both onCreate and onNewIntent pass the intent through
 * route. Route publishes an allowed screen name, or null, in incomingRoute for the UI to observe.
 */
package ru.zalvafen.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import ru.zalvafen.app.ui.MarketApp

class MainActivity : FragmentActivity() {
    val incomingRoute = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Состояние, сохранённое другой версией, не восстанавливается
        val safeState = savedInstanceState
            ?.takeIf { it.getInt("zalvafen.version", 0) == 6 }
        // Saved state is passed to the superclass only when it carries the marker 6 written by
        // onSaveInstanceState; otherwise the activity starts fresh.
        super.onCreate(safeState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        route(intent)
        setContent { MarketApp(this) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("zalvafen.version", 6)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        route(intent)
    }

    private fun route(intent: Intent) {
        val url = intent.data?.takeIf { it.scheme == "zalvafen" && it.host == "app" }
        incomingRoute.value = url?.path?.trim('/')?.takeIf { it in setOf("sell", "search", "profile") }
    }

    fun deviceAuthentication(success: () -> Unit, error: (String) -> Unit) {
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Stops with a readable message when neither weak biometrics nor a device PIN, pattern or
        // password can be used.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            error("Настройте PIN, пароль или биометрию в настройках устройства"); return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = success()
            override fun onAuthenticationError(code: Int, message: CharSequence) = error(message.toString())
        })
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle("Доступ к кабинету Пихнём")
            .setSubtitle("Подтвердите владельца устройства")
            .setAllowedAuthenticators(authenticators)
            .build())
    }

    fun dial(number: String): Boolean {
        val clean = number.filter { it.isDigit() || it == '+' }
        // Example: "+7 (912) 345-67-89" filters to +79123456789, which has eleven digits and
        // passes. Fewer than 10 or more than 15 digits returns false without dialing.
        if (Regex("\\+?[0-9]{10,15}").matches(clean).not()) return false
        return external(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", clean, null)))
    }

    fun external(intent: Intent): Boolean = try {
        // Returns true only when some activity resolves the intent and startActivity does not
        // throw ActivityNotFoundException.
        intent.resolveActivity(packageManager)?.also { startActivity(intent) } != null
    } catch (_: ActivityNotFoundException) { false }
}
