package com.teldatix.remixs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    /** Return a request code not returned before in this process. */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
