/*
 * Wraps a MarketViewModel as a zero-argument callable whose invoke calls its dismissDial, carrying
 * reflection metadata for that method.
 */
package ru.zalvafen.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MarketViewModel.dismissDial
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissDialFunction(receiver: Any): FunctionReferenceImpl(0, receiver, MarketViewModel::class.java, "dismissDial", "dismissDial()V", 0), ()->Unit {
    /**
     * A receiver that is not a MarketViewModel makes this cast throw.
     */
    override fun invoke() { (receiver as MarketViewModel).dismissDial() }
}
