/*
 * Actions go into a PublishSubject, so any dispatched before a subclass subscribes are lost.
 * States go into a BehaviorSubject, so each new observer first gets the latest state. Subclasses
 * add their subscriptions to disposables, which onCleared clears.
 */
package com.dordavio.blueprint.rewrite.mvi.core.ui

import androidx.lifecycle.ViewModel

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/** A view model driven by dispatched actions [A], publishing each new state [S]. */
abstract class BaseViewModel<A : Any, S : Any>(initialState: S) : ViewModel() {
    private val actionSubject = PublishSubject.create<A>()
    private val stateSubject = BehaviorSubject.createDefault(initialState)

    protected val actions: Observable<A> = actionSubject
    protected val disposables = CompositeDisposable()

    /** The latest state first, then each update. */
    val state: Observable<S> = stateSubject

    abstract fun getInitialState(): S

    fun dispatch(action: A) = actionSubject.onNext(action)

    protected fun updateState(state: S) = stateSubject.onNext(state)

    override fun onCleared() = disposables.clear()
}
