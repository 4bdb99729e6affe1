/*
 * Recognizes chords either from recent audio samples or from a list of MIDI note numbers, and both
 * paths score root and template pairs against the shared template table. The audio path measures
 * energy at note frequencies with a Goertzel filter, picks the best tuning grid, folds the
 * energies into twelve pitch classes normalized to the strongest one, and scores them with
 * weighted thresholds. The MIDI path matches exact pitch-class sets. Each path returns a
 * ChordResult with the chord name, its note names and a score clamped to 0..1, or null.
 */
package com.quareto.gigtuner

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object ChordDetector {
    /**
     * Intervals are semitones above the root. Required intervals must be clearly present: at least
     * 0.22 normalized energy in analyze, or sounded in identify.
     */
    private data class Template(val suffix: String, val intervals: List<Int>, val required: List<Int>)

    /**
     * Order matters. In analyze, a later template replaces the best only with a strictly higher
     * score, so earlier entries win ties.
     */
    private val templates = listOf(
        Template("7♯9", listOf(0, 3, 4, 7, 10), listOf(3, 4, 10)),
        Template("7♭9", listOf(0, 1, 4, 7, 10), listOf(1, 4, 10)),
        Template("maj7♯11", listOf(0, 4, 6, 7, 11), listOf(4, 6, 11)),
        Template("m(maj9)", listOf(0, 2, 3, 7, 11), listOf(2, 3, 11)),
        Template("maj9", listOf(0, 2, 4, 7, 11), listOf(2, 4, 11)),
        Template("m9", listOf(0, 2, 3, 7, 10), listOf(2, 3, 10)),
        Template("9", listOf(0, 2, 4, 7, 10), listOf(2, 4, 10)),
        Template("6/9", listOf(0, 2, 4, 7, 9), listOf(2, 4, 9)),
        Template("m11", listOf(0, 2, 3, 5, 7, 10), listOf(2, 3, 5, 10)),
        Template("11", listOf(0, 2, 4, 5, 7, 10), listOf(2, 4, 5, 10)),
        Template("maj13", listOf(0, 4, 7, 9, 11), listOf(4, 9, 11)),
        Template("m13", listOf(0, 3, 7, 9, 10), listOf(3, 9, 10)),
        Template("13", listOf(0, 4, 7, 9, 10), listOf(4, 9, 10)),
        Template("dim7", listOf(0, 3, 6, 9), listOf(3, 6, 9)),
        Template("m7♭5", listOf(0, 3, 6, 10), listOf(3, 6, 10)),
        Template("m(maj7)", listOf(0, 3, 7, 11), listOf(3, 11)),
        Template("maj7♯5", listOf(0, 4, 8, 11), listOf(4, 8, 11)),
        Template("7♯5", listOf(0, 4, 8, 10), listOf(4, 8, 10)),
        Template("7♭5", listOf(0, 4, 6, 10), listOf(4, 6, 10)),
        Template("7sus4", listOf(0, 5, 7, 10), listOf(5, 10)),
        Template("add9", listOf(0, 2, 4, 7), listOf(2, 4)),
        Template("madd9", listOf(0, 2, 3, 7), listOf(2, 3)),
        Template("maj7", listOf(0, 4, 7, 11), listOf(4, 11)),
        Template("m7", listOf(0, 3, 7, 10), listOf(3, 10)),
        Template("7", listOf(0, 4, 7, 10), listOf(4, 10)),
        Template("7(no3)", listOf(0, 7, 10), listOf(10)),
        Template("maj7(no3)", listOf(0, 7, 11), listOf(11)),
        Template("6", listOf(0, 4, 7, 9), listOf(4, 9)),
        Template("m6", listOf(0, 3, 7, 9), listOf(3, 9)),
        Template("aug", listOf(0, 4, 8), listOf(4, 8)),
        Template("dim", listOf(0, 3, 6), listOf(3, 6)),
        Template("sus2", listOf(0, 2, 7), listOf(2)),
        Template("sus4", listOf(0, 5, 7), listOf(5)),
        Template("m", listOf(0, 3, 7), listOf(3)),
        Template("", listOf(0, 4, 7), listOf(4)),
        Template("5", listOf(0, 7), emptyList())
    )

    /**
     * Needs at least 8192 samples and analyzes only the most recent 8192. After the mean is
     * removed, an RMS of 0.009 or less counts as silence.
     */
    fun analyze(samples: FloatArray, sampleRate: Double, concertA: Double): ChordResult? {
        if (samples.size < 8192) return null
        val window = samples.takeLast(8192).toFloatArray()
        val mean = window.average().toFloat()
        for (i in window.indices) window[i] -= mean
        val rms = sqrt(window.sumOf { (it * it).toDouble() } / window.size)
        if (rms <= 0.009) return null

        // Try small tuning offsets and keep the note grid with the strongest energies.
        var bestEnergies = emptyList<Pair<Int, Double>>()
        var bestTotal = 0.0
        // Tries ten grids from -45 to +45 cents. Zero is not among them; the nearest offsets are
        // ±5.
        for (cent in -45..45 step 10) {
            // Covers MIDI 35..88. With concertA 440 and an offset of 0, MIDI 69 would map to 440
            // Hz. Frequencies at or above 0.45 × sampleRate are dropped.
            val energies = (35..88).mapNotNull { midi ->
                val freq = concertA * 2.0.pow((midi - 69) / 12.0) * 2.0.pow(cent / 1200.0)
                if (freq >= sampleRate * 0.45) null else midi to goertzel(window, sampleRate, freq)
            }
            // Sums the eight strongest notes, reduced by 0.3% per cent of offset. At ±45 the
            // factor is 0.865, and at ±5 it is 0.985.
            val total = energies.map { it.second }.sortedDescending().take(8).sum() * (1.0 - abs(cent) * 0.003)
            if (total > bestTotal) {
                bestTotal = total
                bestEnergies = energies
            }
        }

        val pitchEnergy = DoubleArray(12)
        // floorMod folds octaves, so MIDI 60 and 72 both add to pitch class 0.
        for ((midi, energy) in bestEnergies) pitchEnergy[Math.floorMod(midi, 12)] += energy
        val maxEnergy = pitchEnergy.maxOrNull() ?: return null
        // Also catches the case where no grid beat a zero total and bestEnergies stayed empty.
        if (maxEnergy <= 0.000001) return null
        val normalized = pitchEnergy.map { it / maxEnergy }
        val maxNote = bestEnergies.maxOfOrNull { it.second } ?: 0.0
        // The bass is the lowest note from MIDI 40 up whose energy reaches 70% of the single
        // strongest note.
        val bassMidi = bestEnergies.filter { it.first >= 40 && it.second >= maxNote * 0.7 }.minByOrNull { it.first }?.first
        val bassPitch = bassMidi?.let { Math.floorMod(it, 12) }

        data class Match(val root: Int, val template: Template, val score: Double)
        var best: Match? = null
        for (root in 0 until 12) for (template in templates) {
            val pitches = template.intervals.map { (root + it) % 12 }.toSet()
            // On larger chords a weak fifth is left out of the scoring.
            val essential = template.intervals.filterNot { it == 7 && template.intervals.size >= 4 && normalized[(root + it) % 12] < 0.22 }
            val present = essential.map { normalized[(root + it) % 12] }
            val presentCount = present.count { it >= 0.22 }
            // Two-note sets need both notes, and larger sets may miss one. For example, m7 with a
            // weak fifth keeps [0, 3, 10] and needs 2 of them present.
            val minimum = if (essential.size == 2) 2 else essential.size - 1
            if (presentCount < minimum || normalized[root] < 0.10) continue
            if (template.required.any { normalized[(root + it) % 12] < 0.22 }) continue
            // A template spans at most six pitch classes, so at least six lie outside it and three
            // foreign values always exist.
            val foreign = normalized.indices.filter { it !in pitches }.map { normalized[it] }.sortedDescending().take(3)
            // A bare fifth is rejected if any outside pitch class reaches 0.28.
            if (template.intervals.size == 2 && (foreign.maxOrNull() ?: throw NoSuchElementException()) >= 0.28) continue
            val meanScore = foreign.sum() / 3.0
            // With every tone at 1.0, no foreign energy, a triad and the bass on the root, the
            // score is 0.5 + 0.17 + 0.15 + 0.18 + 0.04 = 1.04, which is clamped to 1.0 later. Each
            // interval beyond three adds 0.035.
            val score = present.average() * 0.5 + (present.minOrNull() ?: 0.0) * 0.17 + normalized[root] * 0.15 +
                presentCount.toDouble() / essential.size * 0.18 - meanScore * 0.28 +
                max(0, template.intervals.size - 3) * 0.035 + if (bassPitch == root) 0.04 else 0.0
            if (best == null || score > best.score) best = Match(root, template, score)
        }
        val match = best ?: return null
        if (match.score < 0.42) return null
        // Adds a slash bass only when the bass is a chord tone other than the root.
        val inversion = bassPitch?.takeIf { it != match.root && (it - match.root + 12) % 12 in match.template.intervals }?.let { "/${noteName(it)}" }.orEmpty()
        return ChordResult(
            noteName(match.root) + match.template.suffix + inversion,
            match.template.intervals.map { noteName(match.root + it) },
            match.score.coerceIn(0.0, 1.0)
        )
    }

    /**
     * The first note in the list is taken as the bass, so list order affects the result.
     */
    fun identify(midiNotes: List<Int>): ChordResult? {
        if (midiNotes.size < 2) return null
        val present = midiNotes.map { Math.floorMod(it, 12) }.toSet()
        val bass = Math.floorMod(midiNotes.first(), 12)
        data class Match(val root: Int, val template: Template, val score: Double)
        val matches = mutableListOf<Match>()

        for (root in 0 until 12) {
            // Only a sounded pitch class can be the root.
            if (root !in present) continue
            for (template in templates) {
                val pitches = template.intervals.map { (root + it) % 12 }.toSet()
                val essential = (listOf(0) + template.required).map { (root + it) % 12 }.toSet()
                // The root and every required interval must sound, and no sounded note may fall
                // outside the template.
                if (!present.containsAll(essential)) continue
                if (!pitches.containsAll(present)) continue
                val missing = pitches - present
                // For C, E, G against the empty-suffix template, nothing is missing and C is the
                // bass, so 0.84 + 0.12 + 0.10 = 1.06, clamped to 1.0. Against 9, C, E, G, B♭
                // misses D and scores 0.84 - 0.14 - 0.04 + 0.10 = 0.76.
                val score = 0.84 - missing.size * 0.14 -
                    max(0, template.intervals.size - present.size) * 0.04 +
                    (if (missing.isEmpty()) 0.12 else 0.0) +
                    (if (bass == root) 0.10 else 0.0)
                matches += Match(root, template, score)
            }
        }

        // Equal scores go to the template with more intervals.
        val best = matches.maxWithOrNull(compareBy<Match> { it.score }.thenBy { it.template.intervals.size }) ?: return null
        val useFlats = prefersFlatSpelling(best.root, best.template)
        val inversion = bass.takeIf { it != best.root && Math.floorMod(it - best.root, 12) in best.template.intervals }
            ?.let { "/${noteName(it, useFlats)}" }.orEmpty()
        return ChordResult(
            noteName(best.root, useFlats) + best.template.suffix + inversion,
            best.template.intervals.map { noteName(best.root + it, useFlats) },
            best.score.coerceIn(0.0, 1.0)
        )
    }

    // Goertzel filter over a Hann-windowed signal; returns the magnitude scaled by the signal length.
    private fun goertzel(samples: FloatArray, sampleRate: Double, frequency: Double): Double {
        val coefficient = 2.0 * cos(2.0 * PI * frequency / sampleRate)
        var q1 = 0.0
        var q2 = 0.0
        // Dividing by size - 1 makes the Hann window run from 0 back to 0 across the block. The
        // max avoids division by zero for a single sample.
        val last = max(1, samples.size - 1)
        for (i in samples.indices) {
            val hann = 0.5 - 0.5 * cos(2.0 * PI * i / last)
            val q0 = samples[i] * hann + coefficient * q1 - q2
            q2 = q1
            q1 = q0
        }
        // The max clamps small negative values from rounding before the square root.
        val power = q1 * q1 + q2 * q2 - coefficient * q1 * q2
        return sqrt(max(0.0, power)) / samples.size
    }

    /**
     * Uses sharps except for E♭, A♭ and B♭. This is the spelling analyze uses.
     */
    private fun noteName(midi: Int): String =
        listOf("C", "C♯", "D", "E♭", "E", "F", "F♯", "G", "A♭", "A", "B♭", "B")[Math.floorMod(midi, 12)]

    private fun noteName(midi: Int, useFlats: Boolean): String {
        val names = if (useFlats) listOf("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B")
        else listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
        return names[Math.floorMod(midi, 12)]
    }

    /**
     * A suffix starting with "m" but not "maj" counts as minor, so m(maj7) is minor. Root 3 gives
     * E♭ for major qualities and D♯ for minor ones, and root 10 always gives B♭.
     */
    private fun prefersFlatSpelling(root: Int, template: Template): Boolean {
        val minorQuality = template.suffix.startsWith("m") && !template.suffix.startsWith("maj")
        return when (root) {
            1, 3, 8 -> !minorQuality
            10 -> true
            else -> false
        }
    }
}
