/*
 * Helpers that build sample arrays at WavMicrophone's 48 kHz rate, start a TunerViewModel
 * listening to them and poll its state until a condition holds.
 */
package com.quareto.gigtuner

import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/** Samples at the microphone stand-in's rate. */
internal fun seconds(duration: Double) = (duration * WavMicrophone.SAMPLE_RATE).toInt()

/**
 * Equal temperament from MIDI 69 at 440 Hz. For example, MIDI 45 gives 440 × 2^(−24/12) = 110 Hz,
 * and cents shift it in hundredths of a semitone.
 */
internal fun midiFrequency(midi: Int, cents: Double = 0.0) = 440.0 * 2.0.pow((midi - 69 + cents / 100) / 12)

/** A steady tone with two weaker harmonics, as a sustained string gives. */
internal fun tone(frequency: Double, duration: Double, amplitude: Double = 0.3) = FloatArray(seconds(duration)) {
    val t = it.toDouble() / WavMicrophone.SAMPLE_RATE
    (amplitude * (sin(2 * PI * frequency * t) + 0.4 * sin(4 * PI * frequency * t) + 0.2 * sin(6 * PI * frequency * t))).toFloat()
}

/** Plucked notes one after another: an attack, a decay, then silence before the next. */
internal fun plucks(vararg frequencies: Double, ring: Double = 0.8, gap: Double = 0.6): FloatArray {
    val note = seconds(ring)
    // A leading gap, then each note followed by a gap. Six notes take 0.6 + 6 × 1.4 = 9.0 s, which
    // is 432,000 samples.
    val out = FloatArray(seconds(gap) + frequencies.size * (note + seconds(gap)))
    frequencies.forEachIndexed { n, frequency ->
        val start = seconds(gap) + n * (note + seconds(gap))
        val sound = tone(frequency, ring)
        // exp(−3·i/note) fades each note to e^−3, about 5 %, by the end of its ring, then the gap
        // stays silent.
        for (i in 0 until note) out[start + i] = (sound[i] * exp(-3.0 * i / note)).toFloat()
    }
    return out
}

internal fun application(): android.app.Application = ApplicationProvider.getApplicationContext()

/** A view model as the app builds it, listening to the microphone stand-in playing samples. */
internal fun listeningTo(samples: FloatArray, configure: TunerViewModel.() -> Unit = {}): TunerViewModel {
    WavMicrophone.install(samples)
    return TunerViewModel(application()).apply {
        // configure runs before startListening, so settings such as the capo or mode are in place
        // before the first sample is read.
        configure()
        startListening(true)
    }
}

/** Waits in real time, as the audio arrives in real time, for a state that passes. */
internal fun TunerViewModel.await(timeoutMillis: Long = 6_000, predicate: (TunerUiState) -> Boolean): TunerUiState {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!predicate(state.value)) {
        // check throws IllegalStateException, and the message carries the last state to show what
        // was reached.
        check(System.currentTimeMillis() < end) { "timed out; last state ${state.value}" }
        Thread.sleep(20)
    }
    return state.value
}
