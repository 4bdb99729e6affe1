/*
 * Five audio input states: ready, starting, live, denied and error.
 */
package com.quareto.gigtuner

enum class InputState { READY, STARTING, LIVE, DENIED, ERROR }
