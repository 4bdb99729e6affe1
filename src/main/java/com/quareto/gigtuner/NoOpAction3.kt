/*
 * Singleton callback with no fields; calling it returns Unit without any effect.
 */
package com.quareto.gigtuner

private object NoOpAction3 : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
