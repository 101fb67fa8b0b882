package ru.zalvafen.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.zalvafen.app.domain.Listing

/**
 * A missing cache row or undecodable JSON both emit an empty list.
 */
fun SiteRepository.observeFeed(): Flow<List<Listing>> =
    dao.observeFeed().map { cache ->
        cache?.let { row -> runCatching { json.decodeFromString<List<Listing>>(row.json) }.getOrDefault(emptyList()) } ?: emptyList()
    }
