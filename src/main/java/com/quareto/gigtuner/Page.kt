/*
 * Two top-level pages the interface can show: tuner and setlists.
 */
package com.quareto.gigtuner

enum class Page { TUNER, SETLISTS }
