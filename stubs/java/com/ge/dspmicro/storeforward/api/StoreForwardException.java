package com.ge.dspmicro.storeforward.api;

/**
 * Stand-in for the gateway's API (stubs/): data can't be stored or forwarded.
 */
public class StoreForwardException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StoreForwardException(String message) {
        super(message);
    }
}
