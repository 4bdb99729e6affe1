/*
 * Immutable record of one string's captured note and its pitch readings.
 */
package com.quareto.gigtuner

data class CapturedChordNote(
    val stringNumber: Int,
    val midiNote: Int,
    val name: String,
    val frequency: Double,
    val cents: Double,
    val confidence: Double
)
