/*
 * Creates one shared two-thread scheduled pool on the first call and hands it out as a plain
 * ExecutorService. synchronized keeps concurrent first calls from creating two pools.
 */
package com.zalteza.zapr.basesdk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class RequestPoolExecutor {

    private static ScheduledThreadPoolExecutor executor = null;

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(2);
        }
        return executor;
    }
}
