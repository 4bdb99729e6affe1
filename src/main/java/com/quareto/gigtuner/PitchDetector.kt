/*
 * Estimates the fundamental frequency of a sample block by normalised autocorrelation over lags
 * matching a frequency range. It removes the DC offset, rejects quiet blocks, scores each lag,
 * takes the shortest strong peak and refines it by parabolic interpolation. It returns null when
 * no confident pitch is found.
 */
package com.quareto.gigtuner

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

object PitchDetector {
    fun estimate(
        samples: FloatArray,
        sampleRate: Double,
        range: ClosedFloatingPointRange<Double>
    ): PitchEstimate? {
        if (samples.size < 1024 || sampleRate <= 0) return null

        val mean = samples.average().toFloat()
        val zeroCentered = FloatArray(samples.size) { samples[it] - mean }
        val rms = sqrt(zeroCentered.sumOf { (it * it).toDouble() } / zeroCentered.size)
        if (rms <= 0.008) return null

        // Higher frequencies mean shorter lags: at 48000 Hz with an upper bound of 1000 Hz, minLag
        // is 48, never below 2.
        val minLag = max(2, (sampleRate / range.endInclusive).toInt())
        // Capped at half the block so every lag still compares at least half the samples.
        val maxLag = min(zeroCentered.size / 2, (sampleRate / range.start).toInt())
        if (minLag >= maxLag) return null

        var bestLag = minLag
        var bestCorrelation = -1.0
        val correlations = DoubleArray(maxLag + 1)

        for (lag in minLag..maxLag) {
            var numerator = 0.0
            var leftEnergy = 0.0
            var rightEnergy = 0.0
            for (index in 0 until zeroCentered.size - lag) {
                val left = zeroCentered[index].toDouble()
                val right = zeroCentered[index + lag].toDouble()
                numerator += left * right
                leftEnergy += left * left
                rightEnergy += right * right
            }

            // Dividing by both windows' energy keeps the score within -1..1; the floor avoids
            // dividing by zero.
            val correlation = numerator / max(sqrt(leftEnergy * rightEnergy), 1e-6)
            correlations[lag] = correlation
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation
                bestLag = lag
            }
        }
        // Every multiple of the period correlates about as well as the period itself, so the
        // shortest lag that peaks within 3% of the best is the period.
        for (lag in (minLag + 1) until bestLag) {
            val correlation = correlations[lag]
            if (correlation >= bestCorrelation * 0.97 && correlation >= correlations[lag - 1] && correlation >= correlations[lag + 1]) {
                bestLag = lag
                bestCorrelation = correlation
                break
            }
        }
        if (bestCorrelation <= 0.55) return null

        // Parabolic interpolation around the peak for sub-sample lag precision.
        var refinedLag = bestLag.toDouble()
        // Both neighbours must exist, so peaks at minLag or maxLag stay unrefined.
        if (bestLag in (minLag + 1)..<maxLag) {
            val left = correlations[bestLag - 1]
            val center = correlations[bestLag]
            val right = correlations[bestLag + 1]
            val denominator = left - (2.0 * center) + right
            if (abs(denominator) > 1e-6) {
                // Example: left 0.8, center 0.9, right 0.6 gives denominator -0.4 and shift -0.25
                // samples.
                refinedLag += (left - right) * 0.5 / denominator
            }
        }

        return PitchEstimate(
            frequency = sampleRate / refinedLag,
            confidence = bestCorrelation
        )
    }
}
