/*
 * Tests ChordDetector on two paths: analyze, which works from raw samples at a given sample rate
 * and concert A, and identify, which works from MIDI note numbers. Both give null when there is no
 * chord.
 */
package com.quareto.gigtuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChordDetectorTest {
    /** Each string sounds 15 ms after the one below it, as a strum does. */
    private fun strum(vararg midiNotes: Int): FloatArray {
        // 0.5 s at 48 kHz is 24,000 samples.
        val out = FloatArray(seconds(0.5))
        midiNotes.forEachIndexed { n, midi ->
            val note = tone(midiFrequency(midi), 0.5, amplitude = 0.05)
            // note[i] is indexed by absolute position, so a later string comes in mid-phase, as if
            // it had been sounding from zero. At 0.05 each, six strings peak at 6 × 0.05 × 1.6 =
            // 0.48.
            for (i in seconds(0.015 * n) until out.size) out[i] += note[i]
        }
        return out
    }

    @Test fun analyzeNamesAStrummedChordFromItsSamples() {
        // MIDI 40, 47, 52, 56, 59, 64 is the open E shape: E2 B2 E3 G♯3 B3 E4.
        assertEquals("E", ChordDetector.analyze(strum(40, 47, 52, 56, 59, 64), 48_000.0, 440.0)!!.name)
    }

    @Test fun analyzeReportsNothingForSilenceOrTooFewSamples() {
        assertNull(ChordDetector.analyze(FloatArray(seconds(0.5)), 48_000.0, 440.0))
        // 8,000 samples is 1/6 s at 48 kHz, which analyze rejects even though it holds sound.
        assertNull(ChordDetector.analyze(strum(40, 47, 52).copyOf(8_000), 48_000.0, 440.0))
    }

    @Test fun identifyNamesRootQualityBassAndSpelling() {
        assertEquals("Am", ChordDetector.identify(listOf(45, 52, 57, 60, 64))!!.name)
        assertEquals("C/E", ChordDetector.identify(listOf(40, 48, 52, 55, 60, 64))!!.name)
        assertEquals("B♭", ChordDetector.identify(listOf(46, 53, 58, 62, 65))!!.name)
        assertNull(ChordDetector.identify(listOf(40)))
    }
}
