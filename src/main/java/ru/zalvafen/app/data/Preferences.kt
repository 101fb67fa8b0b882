/*
 * Keeps app settings and small account state in one Preferences DataStore, exposing each key as a
 * Flow that falls back to a default or null when the value is missing or unreadable. Scalar keys
 * are written directly, while filter, call and dial are stored as JSON text: written with the
 * default Json and read back through StoredData. upgradeStoredData rewrites old filter and dial
 * values and sets the flag that compatibilityReady reports. clearAccount removes the
 * account-related keys but leaves lock and filter in place.
 */
package ru.zalvafen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.zalvafen.app.domain.CallAttempt
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.SearchFilter

/**
 * The delegate yields one DataStore per process for this file name, so every Preferences instance
 * reads and writes the same data.
 */
val Context.settings: DataStore<Preferences> by preferencesDataStore("zalvafen_settings")

class Preferences(context: Context) {
    private val store = context.settings
    // Missing booleans read as false, so a lock or widget flag that was never set means off.
    val lock = store.data.map { it[booleanPreferencesKey("lock")] ?: false }
    val widgetBalance = store.data.map { it[booleanPreferencesKey("widget_balance")] ?: false }
    // Null until balance() first stores a value, and null again after clearAccount.
    val balance = store.data.map { it[longPreferencesKey("balance")] }
    val call = store.data.map {
        // A stored value that no longer decodes reads as null instead of failing the flow.
        it[stringPreferencesKey("call")]?.let { value ->
            runCatching { Json.decodeFromString<CallAttempt>(value) }.getOrNull()
        }
    }
    val filter = store.data.map {
        // Missing and unreadable filters both fall back to a default SearchFilter.
        it[stringPreferencesKey("filter")]?.let { value -> runCatching { StoredData.filter(value) }.getOrNull() }
            ?: SearchFilter()
    }
    val dialContext = store.data.map {
        it[stringPreferencesKey("dial")]?.let { value ->
            runCatching { StoredData.json.decodeFromString<Listing>(value) }.getOrNull()
        }
    }
    val compatibilityReady = store.data.map {
        // Turns true once upgradeStoredData has run, and stays true because clearAccount leaves
        // this key alone.
        it[booleanPreferencesKey("compatibility_03")] ?: false
    }

    // Re-encodes stored filter and dial entries in the current format and marks the migration as done.
    suspend fun upgradeStoredData() {
        // All changes happen in one edit, so readers see either the old values or the fully
        // upgraded set.
        store.edit {
            val currentFilter = it[stringPreferencesKey("filter")]
            if (currentFilter != null) {
                // An unreadable filter is replaced with SearchFilter(locationSelectionRequired = true) rather
                // than removed, so after the upgrade the key always holds a readable value.
                it[stringPreferencesKey("filter")] = Json.encodeToString(runCatching { StoredData.filter(currentFilter) }.getOrElse {
                    SearchFilter(locationSelectionRequired = true)
                })
            }
            val currentDial = it[stringPreferencesKey("dial")]
            if (currentDial != null) {
                // Unlike the filter, an unreadable dial entry is removed, so dialContext then
                // emits null.
                val normalized = runCatching { StoredData.json.decodeFromString<Listing>(currentDial) }.getOrNull()
                val key = stringPreferencesKey("dial")
                if (normalized == null) it.remove(key) else it[key] = Json.encodeToString(normalized)
            }
            // Set even when neither key was present, so the upgrade counts as done on a fresh
            // store.
            it[booleanPreferencesKey("compatibility_03")] = true
        }
    }

    suspend fun lock(value: Boolean) {
        store.edit { it[booleanPreferencesKey("lock")] = value }
    }

    suspend fun widgetBalance(value: Boolean) {
        store.edit { it[booleanPreferencesKey("widget_balance")] = value }
    }

    suspend fun balance(value: Long) {
        store.edit { it[longPreferencesKey("balance")] = value }
    }

    suspend fun filter(value: SearchFilter) {
        store.edit { it[stringPreferencesKey("filter")] = Json.encodeToString(value) }
    }

    suspend fun call(value: CallAttempt?) {
        store.edit {
            val key = stringPreferencesKey("call")
            // Passing null removes the key, which makes call emit null; dial below works the same
            // way for dialContext.
            if (value == null) it.remove(key) else it[key] = Json.encodeToString(value)
        }
    }

    suspend fun dial(value: Listing?) {
        store.edit {
            val key = stringPreferencesKey("dial")
            if (value == null) it.remove(key) else it[key] = Json.encodeToString(value)
        }
    }

    suspend fun clearAccount() {
        store.edit {
            it.remove(longPreferencesKey("balance"))
            it.remove(stringPreferencesKey("call"))
            it.remove(stringPreferencesKey("dial"))
            // widget_balance is written as false rather than removed, and readers see false either
            // way.
            it[booleanPreferencesKey("widget_balance")] = false
        }
    }
}
