/*
 * Immutable value pairing a chord name with note names and confidence.
 */
package com.quareto.gigtuner

data class ChordResult(
    val name: String,
    val notes: List<String>,
    val confidence: Double
)
