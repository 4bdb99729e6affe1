/*
 * Holds tuner settings; defaults are guided mode, first common tuning, 440 Hz.
 */
package com.quareto.gigtuner

data class TunerConfiguration(
    val tuning: Tuning = Tuning.common.first(),
    val mode: TunerMode = TunerMode.GUIDED,
    val capo: Int = 0,
    val concertA: Double = 440.0,
    val tolerance: Double = 3.0,
    val selectedString: Int? = null,
) {
    /**
     * Guided mode shows the tuning name; other modes use fixed labels.
     */
    val displayName: String get() = when (mode) {
        TunerMode.GUIDED -> tuning.name
        TunerMode.CHROMATIC -> "Chromatic"
        TunerMode.CHORD -> "Chord ID"
    }
}
