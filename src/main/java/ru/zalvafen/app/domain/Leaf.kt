/*
 * Value record whose equality compares id, name and category together.
 */
package ru.zalvafen.app.domain

data class Leaf(val id: String, val name: String, val category: String)
