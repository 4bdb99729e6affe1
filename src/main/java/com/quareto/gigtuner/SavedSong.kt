/*
 * Stores a song's tuning id and capo, keyed by a random UUID.
 */
package com.quareto.gigtuner

import java.util.UUID

data class SavedSong(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val note: String = "",
    val tuningId: String,
    val capo: Int,
)
