/*
 * Detected frequency in hertz with the correlation score behind it.
 */
package com.quareto.gigtuner

data class PitchEstimate(val frequency: Double, val confidence: Double)
