package com.ge.dspmicro.machinegateway.api;

/**
 * Stand-in for the gateway's API (stubs/): the end-to-end ping and the hops it passes.
 */
public interface IE2EPingMessage {

    enum DATA_HOP {
        SPILLWAY_PRE_PROCESSOR, SPILLWAY_POST_PROCESSOR
    }
}
