package ru.zalvafen.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per file, as DataStore requires.
 */
val Context.settings: DataStore<Preferences> by preferencesDataStore("zalvafen_settings")
