/*
 * Robolectric UI tests of the account flows against the site from SiteRule: sign-in by a flash
 * call and logout, a refused phone, the profile's promote and delete actions, the lock on a device
 * without a credential, and favourites synced from the site. appRules chains SiteRule outside the
 * compose rule, so the site is up before the activity launches and closed after it.
 */
package ru.zalvafen.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val site = SiteRule()
    private val rules = appRules(site)
    /**
     * Only the chain is a JUnit rule; the compose rule inside it is kept for the test's calls, so
     * it is not applied twice.
     */
    @get:Rule val chain: TestRule = rules.first
    private val compose = rules.second

    @Test
    fun logsInByFlashCallAndOut() {
        compose.login(site.site)
        compose.awaitText("Олег")
        compose.onNodeWithText("Кабинет⌄").performClick()
        compose.onNodeWithText("Настройки").performClick()
        compose.scrollClick("Выйти из аккаунта")
        compose.awaitText("Войти")
        // After logout the feed listing is still on screen.
        compose.awaitText("Велосипед горный")
    }

    @Test
    fun aPhoneTheSiteRefusesStaysLoggedOut() {
        compose.onNodeWithText("Войти").performClick()
        compose.awaitText("Телефон")
        // 123 is not in the +7XXXXXXXXXX form, so the site's refusal is shown and the login button
        // stays.
        compose.onNode(hasText("Телефон") and hasSetTextAction()).performTextInput("123")
        compose.onNode(hasText("Имя") and hasSetTextAction()).performTextInput("Олег")
        compose.scrollClick("Получить номер")
        compose.awaitText("Укажите номер телефона в формате +7XXXXXXXXXX")
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun profileShowsListingsPromotesAndDeletes() {
        compose.login(site.site)
        compose.awaitText("Баланс: 1250 пихкоинов")
        compose.scrollClick("Продвинуть")
        compose.scrollClick("Поднять за пихкоины")
        // Lifting costs 100 here: 1250 before, 1150 after.
        compose.awaitText("Баланс: 1150 пихкоинов")
        compose.scrollClick("Удалить")
        compose.scrollClick("Удалить в корзину")
        // Substring match, since the status text goes on past these words.
        compose.awaitText("В корзине", substring = true)
    }

    @Test
    fun lockedCabinetStaysHiddenWithoutADeviceCredential() {
        compose.login(site.site)
        // The cabinet's load saves the balance from the main thread; DataStore runs that edit there,
        // so the blocking write below waits until it is done.
        compose.awaitText("Баланс: 1250 пихкоинов")
        // The biometric manager reports it cannot authenticate, so the device has no usable
        // credential.
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The lock is written straight to the preferences, not through the switch, which would ask
        // for authentication first.
        runBlocking { (compose.activity.application as ZalvafenApp).graph.prefs.lock(true) }
        // Leaving the app locks the cabinet again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Instead of the cabinet, the lock screen and its setup hint appear, and the user's name
        // must not be shown.
        compose.awaitText("Кабинет защищён")
        compose.awaitText("Настройте PIN, пароль или биометрию в настройках устройства")
        compose.onNodeWithText("Олег").assertDoesNotExist()
    }

    @Test
    fun starredListingAppearsInFavourites() {
        compose.login(site.site)
        compose.onNodeWithText("Пихнём").performClick()
        compose.scrollClick("Велосипед горный")
        compose.scrollClick("♡В избранное")
        compose.awaitText("В избранном")
        // Starred on the site from elsewhere: the favourites screen syncs it in.
        site.site.sessions.values.single().favorites += 102
        compose.onNodeWithText("Кабинет⌄").performClick()
        compose.onNodeWithText("Избранное").performClick()
        // Both listings are expected: the one starred in the app and the one added on the site.
        compose.awaitText("Велосипед горный")
        compose.awaitText("Диван угловой")
        // Unstarred on the detail, it leaves the favourites.
        compose.scrollClick("Велосипед горный")
        compose.scrollClick("♡В избранное")
        compose.awaitText("Не в избранном")
        compose.onNodeWithText("Кабинет⌄").performClick()
        compose.onNodeWithText("Избранное").performClick()
        compose.awaitText("Диван угловой")
        compose.onNodeWithText("Велосипед горный").assertDoesNotExist()
    }
}
