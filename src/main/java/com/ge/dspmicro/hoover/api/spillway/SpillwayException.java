package com.ge.dspmicro.hoover.api.spillway;

/**
 * Raised when a spillway can't be configured or can't assemble its values.
 */
public class SpillwayException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SpillwayException(String message) {
        super(message);
    }

    public SpillwayException(String message, Throwable cause) {
        super(message, cause);
    }
}
