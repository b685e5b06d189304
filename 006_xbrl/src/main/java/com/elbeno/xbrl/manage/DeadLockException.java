/*
 * Runtime exception that wraps a cause and a counter; checkRaise rethrows this same instance while
 * the counter, after decrement, stays non-negative.
 */
package com.elbeno.xbrl.manage;

/**
 * Signal deadlock exception.
 */
public class DeadLockException extends RuntimeException {
    private static final long serialVersionUID = 2722988288187175326L;
    int deep;

    public DeadLockException(final int deep, final Throwable ex) {
        super(ex);
        this.deep = deep;
    }

    public void checkRaise() throws DeadLockException {
        // Example: starting at deep 1, the first call leaves 0 and throws, the second leaves -1
        // and returns, so deep N throws N+1 times.
        deep--;
        if (deep >= 0) {
            throw this;
        }
    }
}
