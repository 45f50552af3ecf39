/*
 * Produces request ids by atomically stepping one shared, randomly seeded counter per call.
 */
package com.dianping.nvnetwork;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class RequestIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger(new Random(System.nanoTime()).nextInt());

    public static String nextId() {
        // Keeps the low 28 bits, so ids are non-negative; a counter value of -1 gives "268435455".
        return Integer.toString(0x0fffffff & counter.getAndIncrement());
    }
}
