/*
 * Builds the app's shared objects once from an Application: session and preference stores, the
 * Room database with its 1→2 migration, the site gateway, and a repository wired from all of them.
 */
package ru.zalvafen.app

import android.app.Application
import androidx.room.Room
import ru.zalvafen.app.data.DataMigrations
import ru.zalvafen.app.data.MarketDatabase
import ru.zalvafen.app.data.Preferences
import ru.zalvafen.app.data.SessionStore
import ru.zalvafen.app.data.SiteGateway
import ru.zalvafen.app.data.SiteRepository

class AppGraph(app: Application) {
    val session = SessionStore(app)
    val prefs = Preferences(app)
    val db: MarketDatabase = Room.databaseBuilder(app, MarketDatabase::class.java, "zalvafen.db")
        .addMigrations(DataMigrations.REMOVE_RADARS)
        .build()
    /**
     * The site base URL comes from the system property zalvafen.site and falls back to the given
     * default when that property is unset.
     */
    val gateway = SiteGateway(System.getProperty("zalvafen.site", "https://market.example/"), session)
    val repository = SiteRepository(gateway, db.dao(), session, prefs)
}
