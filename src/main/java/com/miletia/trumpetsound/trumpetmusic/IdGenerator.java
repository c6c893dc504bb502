package com.miletia.trumpetsound.trumpetmusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, process-wide.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
