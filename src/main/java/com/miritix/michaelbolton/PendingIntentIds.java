package com.miritix.michaelbolton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that no PendingIntent reuses another's extras.
 */
final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIntentIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
