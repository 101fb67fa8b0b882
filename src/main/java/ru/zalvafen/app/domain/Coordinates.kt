/*
 * Holds one location fix and flattens it into a string map.
 */
package ru.zalvafen.app.domain

data class Coordinates(val lat: Double, val lon: Double, val accuracy: Float, val timestamp: Long) {
    /**
     * Each value goes through toString, so a lat of 55.5 becomes "55.5".
     */
    fun fields(): Map<String, String> = mapOf(
        "lat" to lat.toString(),
        "lon" to lon.toString(),
        "accuracy" to accuracy.toString(),
        "timestamp" to timestamp.toString(),
    )
}
