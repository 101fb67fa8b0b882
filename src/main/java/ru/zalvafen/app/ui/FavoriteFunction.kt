/*
 * Wraps a view model as a one-argument function object whose invoke forwards a listing to that
 * model's favorite method.
 */
package ru.zalvafen.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.zalvafen.app.domain.Listing

// Bound reference to MarketViewModel.favorite
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class FavoriteFunction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, MarketViewModel::class.java, "favorite", "favorite(Lru/zalvafen/app/domain/Listing;)V", 0), Function1<Listing, Unit> {
    override fun invoke(listing: Listing) {
        // The cast throws if the receiver passed at construction is not a MarketViewModel.
        return (receiver as MarketViewModel).favorite(listing)
    }
}
