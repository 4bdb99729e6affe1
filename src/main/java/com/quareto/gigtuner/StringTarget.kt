/*
 * Names a MIDI pitch and derives its frequency; capo adds semitones.
 */
package com.quareto.gigtuner

import kotlin.math.pow

/** One instrument position and the pitch it should reach. */
data class StringTarget(
    val position: Int,
    val noteName: String,
    val octave: Int,
    val midiNote: Int,
) {
    val id: Int get() = position

    val scientificName: String get() = "$noteName$octave"

    /**
     * Equal temperament from MIDI 69: midiNote 64 at 440 gives 440·2^(-5/12) ≈ 329.6 Hz.
     */
    fun frequency(concertA: Double, capo: Int = 0): Double =
        2.0.pow((midiNote + capo - 69) / 12.0) * concertA

    companion object {
        private val names = listOf("C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B")
        fun fromMidi(midi: Int, position: Int = midi): StringTarget {
            // Double modulo keeps the index in 0..11 even for negative MIDI.
            val normalised = ((midi % 12) + 12) % 12
            return StringTarget(position, names[normalised], (midi / 12) - 1, midi)
        }
    }
}
