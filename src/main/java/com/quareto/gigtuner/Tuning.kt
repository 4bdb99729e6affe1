/*
 * Defines a tuning as a named list of per-string targets, along with six built-in tunings and a
 * factory for user-made ones. Built-in ids come from each tuning's number, so they are the same on
 * every run, while custom tunings get a random UUID and are flagged custom. Both paths number the
 * strings from zero in the order given.
 */
package com.quareto.gigtuner

import java.util.UUID

data class Tuning(
    val id: String,
    val name: String,
    val strings: List<StringTarget>,
    val isCustom: Boolean = false
) {
    companion object {
        /**
         * In every built-in tuning, the third value of each triple rises from string to string, so
         * index 0 always holds the lowest note number.
         */
        val common: List<Tuning> = listOf(
            tuning(1, "Standard",
                Triple("E", 2, 40), Triple("A", 2, 45), Triple("D", 3, 50),
                Triple("G", 3, 55), Triple("B", 3, 59), Triple("E", 4, 64)),
            tuning(2, "Drop D",
                Triple("D", 2, 38), Triple("A", 2, 45), Triple("D", 3, 50),
                Triple("G", 3, 55), Triple("B", 3, 59), Triple("E", 4, 64)),
            tuning(3, "E♭ Standard",
                Triple("E♭", 2, 39), Triple("A♭", 2, 44), Triple("D♭", 3, 49),
                Triple("G♭", 3, 54), Triple("B♭", 3, 58), Triple("E♭", 4, 63)),
            tuning(4, "DADGAD",
                Triple("D", 2, 38), Triple("A", 2, 45), Triple("D", 3, 50),
                Triple("G", 3, 55), Triple("A", 3, 57), Triple("D", 4, 62)),
            tuning(5, "Open G",
                Triple("D", 2, 38), Triple("G", 2, 43), Triple("D", 3, 50),
                Triple("G", 3, 55), Triple("B", 3, 59), Triple("D", 4, 62)),
            tuning(6, "Open D",
                Triple("D", 2, 38), Triple("A", 2, 45), Triple("D", 3, 50),
                Triple("F♯", 3, 54), Triple("A", 3, 57), Triple("D", 4, 62))
        )

        // Built-in tunings get stable UUID-shaped ids derived from their number.
        private fun tuning(id: Int, name: String, vararg notes: Triple<String, Int, Int>): Tuning {
            // For example, id 3 is padded to twelve digits, which gives
            // 00000000-0000-0000-0000-000000000003.
            return Tuning(
                id = "00000000-0000-0000-0000-${id.toString().padStart(12, '0')}",
                name = name,
                strings = notes.mapIndexed { index, note ->
                    StringTarget(index, note.first, note.second, note.third)
                }
            )
        }

        /**
         * An empty midiNotes list yields a tuning with no strings. Each call makes a new id, even
         * when the name and notes are identical.
         */
        fun custom(name: String, midiNotes: List<Int>): Tuning {
            return Tuning(
                id = UUID.randomUUID().toString(),
                name = name,
                strings = midiNotes.mapIndexed { index, midi -> StringTarget.fromMidi(midi, index) },
                isCustom = true
            )
        }
    }
}
