/*
 * Holds one pitch reading against a target; detectedNote defaults to target.
 */
package com.quareto.gigtuner

data class PitchResult(
    val frequency: Double,
    val confidence: Double,
    val target: StringTarget,
    val targetFrequency: Double,
    val cents: Double,
    val detectedNote: StringTarget = target,
)
