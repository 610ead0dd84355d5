package com.solledor.cache;

/**
 * Unchecked exception thrown when {@link BlockStateCache} fails its
 * population audit.
 */
public final class StateStreamCacheException extends RuntimeException {

    /**
     * Thrown by the populate audit and caught by populate's own catch, so it does not escape
     * populate.
     */
    public StateStreamCacheException(final String message) {
        super(message);
    }
}
