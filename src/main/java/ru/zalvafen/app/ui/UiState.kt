/*
 * Holds the screen's whole state as one immutable value in which every field has a default, so
 * UiState() is the starting state and each change is made with copy() naming only the fields to
 * alter.
 */
package ru.zalvafen.app.ui

import ru.zalvafen.app.domain.CallAttempt
import ru.zalvafen.app.domain.City
import ru.zalvafen.app.domain.Listing
import ru.zalvafen.app.domain.ListingDetail
import ru.zalvafen.app.domain.Profile
import ru.zalvafen.app.domain.Region
import ru.zalvafen.app.domain.SearchFilter
import ru.zalvafen.app.domain.SellForm

/**
 * With the defaults, settings are not ready, nothing is busy, loggedIn is false, the region and
 * city lists are empty, cityPage starts at 1 and cityQuery is empty, while each nullable field
 * stays null until it is set.
 */
data class UiState(
    val settingsReady: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false,
    val filter: SearchFilter = SearchFilter(),
    val nextPath: String? = null,
    val groupPath: String? = null,
    val regionNotice: String? = null,
    val sellerSummary: String? = null,
    val detail: ListingDetail? = null,
    val phone: String? = null,
    val profile: Profile? = null,
    val regions: List<Region> = emptyList(),
    val cities: List<City> = emptyList(),
    val cityHasMore: Boolean = false,
    val cityPage: Int = 1,
    val cityQuery: String = "",
    val cityRegion: String = "",      // регион, для которого загружены 'cities'
    val cityError: String? = null,
    val call: CallAttempt? = null,
    val lock: Boolean = false,
    val widgetBalance: Boolean = false,
    val unlocked: Boolean = false,
    val sell: SellForm? = null,
    val photos: List<ByteArray> = emptyList(),
    val afterDial: Listing? = null
)
