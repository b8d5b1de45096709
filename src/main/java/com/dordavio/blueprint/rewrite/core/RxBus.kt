/*
 * One serialized publish subject shared by the whole process. Publishing from several threads is
 * allowed, and listeners get only events published after they subscribe.
 */
package com.dordavio.blueprint.rewrite.core

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's event bus: events published here reach every listener of their class. */
object RxBus {
    private val publisher = PublishSubject.create<Any>().toSerialized()

    fun publish(event: Any) = publisher.onNext(event)

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
