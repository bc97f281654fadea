package com.ge.dspmicro.validateroute.api;

/**
 * Stand-in for the gateway's API (stubs/): the answer of a hop to a ping.
 */
public final class PongMessage {

    public enum PongStatus {
        COMPLETED, FAILED
    }

    private PongMessage() {
    }
}
