package ru.zalvafen.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A listing the user hid after calling its seller; path is the key.
 */
@Entity(tableName = "hidden")
data class HiddenListing(@PrimaryKey val path: String)
