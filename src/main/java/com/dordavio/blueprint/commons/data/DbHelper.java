/*
 * Wraps a Callable so it runs only on subscription, any exception going to onError.
 */
package com.dordavio.blueprint.commons.data;

import java.util.concurrent.Callable;

import rx.Single;

/** Runs database work when the returned Single is subscribed. */
public class DbHelper {

    public static <T> Single<T> wrap(Callable<T> work) {
        return Single.fromCallable(work);
    }
}
