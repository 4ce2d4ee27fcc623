package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The scheduler that blocking network and disk work runs on.
 */
final class SchedulerProvider {
    private SchedulerProvider() {
    }

    /**
     * Rx's shared io pool, which adds threads for blocking work as needed.
     */
    static Scheduler io() {
        return Schedulers.io();
    }
}
