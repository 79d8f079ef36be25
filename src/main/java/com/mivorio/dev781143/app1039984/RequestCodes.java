package com.mivorio.dev781143.app1039984;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents differing only in extras do not match.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A code no earlier call returned.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
