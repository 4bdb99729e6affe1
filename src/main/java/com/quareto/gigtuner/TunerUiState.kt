/*
 * Holds the tuner screen's state as one immutable value. Its defaults describe a fresh session:
 * the built-in tunings, no pitch or chord reading, no setlists, and six empty guided-chord slots.
 */
package com.quareto.gigtuner

data class TunerUiState(
    val configuration: TunerConfiguration = TunerConfiguration(),
    val pitch: PitchResult? = null,
    val chord: ChordResult? = null,
    val inputState: InputState = InputState.READY,
    val tunedStringIds: Set<Int> = emptySet(),
    val tunings: List<Tuning> = Tuning.common,
    val setlists: List<Setlist> = emptyList(),
    val stageSetlistId: String? = null,
    val stageSongIndex: Int = 0,
    val guidedChordSlots: List<CapturedChordNote?> = List(6) { null },
    val skippedGuidedChordIndices: Set<Int> = emptySet(),
    val guidedChordIndex: Int = 0
)
