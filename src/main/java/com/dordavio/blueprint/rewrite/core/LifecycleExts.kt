/*
 * Ties an Rx disposable to an Android lifecycle through an observer that disposes it at the chosen
 * event and then removes itself.
 */
package com.dordavio.blueprint.rewrite.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.disposables.Disposable

/**
 * Disposes this when [owner] leaves the state it is in: on pause when attached while started or
 * resumed, else on destroy.
 */
fun Disposable.attachToLifecycle(owner: LifecycleOwner) {
    val lifecycle = owner.lifecycle
    val end = if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) Lifecycle.Event.ON_PAUSE else Lifecycle.Event.ON_DESTROY
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == end || event == Lifecycle.Event.ON_DESTROY) {
                dispose()
                // Removing the observer lets the lifecycle drop its reference to it and to this
                // disposable, and stops a later destroy from disposing twice.
                lifecycle.removeObserver(this)
            }
        }
    })
}
