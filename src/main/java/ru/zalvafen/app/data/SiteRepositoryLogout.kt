package ru.zalvafen.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher because the prefs and DAO clears block.
 */
suspend fun SiteRepository.logout(): Unit = withContext(Dispatchers.IO) {
    prefs.clearAccount()
    dao.clearFavorites()
    dao.clearFeed()
}
