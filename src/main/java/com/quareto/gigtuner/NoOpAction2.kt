/*
 * Stateless function object whose invoke performs no work and changes no state.
 */
package com.quareto.gigtuner

private object NoOpAction2 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
