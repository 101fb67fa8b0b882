/*
 * Same behaviour as DismissDialFunction: a no-argument callable that casts its receiver and runs
 * MarketViewModel.dismissDial.
 */
package ru.zalvafen.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DismissDialFunctionAlt(receiver: Any): FunctionReferenceImpl(0, receiver, MarketViewModel::class.java, "dismissDial", "dismissDial()V", 0), ()->Unit {
    override fun invoke() { (receiver as MarketViewModel).dismissDial() }
}
