/*
 * Lists the three tuner modes, each given a label by TunerConfiguration.displayName.
 */
package com.quareto.gigtuner

enum class TunerMode { GUIDED, CHROMATIC, CHORD }
