/*
 * Returns RxJava's shared io scheduler, whose pool grows for blocking work.
 */
package com.dordavio.blueprint.commons.rx.schedulers;

import rx.Scheduler;
import rx.schedulers.Schedulers;

/** The scheduler for the app's background work. */
public class BackgroundScheduler {

    public static Scheduler instance() {
        return Schedulers.io();
    }
}
