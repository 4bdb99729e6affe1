/*
 * Groups saved songs under a name, keyed by a random UUID string.
 */
package com.quareto.gigtuner

import java.util.UUID

data class Setlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val songs: List<SavedSong> = emptyList(),
)
