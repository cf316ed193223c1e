package com.eldevan.semongko;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives, so that PendingIntents which
 * differ only in their extras are not merged.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1, and concurrent callers never get the same code.
        return lastCode.incrementAndGet();
    }
}
