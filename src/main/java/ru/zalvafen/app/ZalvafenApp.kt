package ru.zalvafen.app

import android.app.Application
import androidx.work.Configuration
import ru.zalvafen.app.background.LegacyWorkCleanup

/**
 * Holds the app's single AppGraph. WorkManager is initialised on demand from the configuration
 * below, so it needs no startup provider.
 */
class ZalvafenApp : Application(), Configuration.Provider {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        // Старые фоновые задания прошлых версий больше не нужны.
        LegacyWorkCleanup.cancel(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
