/*
 * Serializable region status whose absent fields decode to a null region and allowed_by_ip false.
 */
package ru.zalvafen.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class RegionStatus(val region: String? = null, val allowed_by_ip: Boolean = false)
