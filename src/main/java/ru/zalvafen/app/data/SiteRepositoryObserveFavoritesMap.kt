package ru.zalvafen.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.zalvafen.app.domain.Listing

/**
 * Rows whose JSON fails to decode are skipped, not errors in the flow.
 */
fun SiteRepository.observeFavorites(): Flow<List<Listing>> =
    dao.observeFavorites().map { rows ->
        rows.mapNotNull { runCatching { json.decodeFromString<Listing>(it.json) }.getOrNull() }
    }
