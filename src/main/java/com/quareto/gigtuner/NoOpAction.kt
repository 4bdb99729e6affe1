/*
 * Singleton callback taking no arguments; invoking it does nothing and returns Unit.
 */
package com.quareto.gigtuner

private object NoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
