/*
 * One-off events from the ViewModel to the screen: a message, a number to dial, a link, a listing
 * to share, or a login, publish or logout outcome.
 */
package ru.zalvafen.app.ui

import ru.zalvafen.app.domain.Listing

/** Одноразовые события ViewModel для экрана. */
sealed interface UiEvent {
    data class Message(val text: String) : UiEvent
    data class Dial(val number: String) : UiEvent
    data class Link(val url: String) : UiEvent
    data class Share(val item: Listing) : UiEvent
    data object LoggedIn : UiEvent
    data object Published : UiEvent
    data object LoggedOut : UiEvent
}
