/*
 * Account snapshot: name, a Long balance, a csrf string and a list of listings.
 */
package ru.zalvafen.app.domain

data class Profile(
    val name: String,
    val balance: Long,
    val csrf: String,
    val listings: List<Listing>
)
