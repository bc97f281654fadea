package com.ge.dspmicro.storeforward.api;

/**
 * Stand-in for the gateway's API (stubs/): the outcome of a forward.
 */
public enum ForwardStatus {
    SUCCESSFUL, FAILED
}
