/*
 * Plain immutable holder of a sell form's CSRF token, region, categories and leaves.
 */
package ru.zalvafen.app.domain

/**
 * As a data class, equality compares all four fields, including the CSRF token.
 */
data class SellForm(
    val csrf: String,
    val region: String,
    val categories: List<String>,
    val leaves: List<Leaf>,
)
