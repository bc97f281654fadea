package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.Map;

/**
 * Stand-in for the gateway's API (stubs/): a route-validation ping; each hop it reaches answers with a pong.
 */
public interface IPingMessage extends ITransferable {

    Map<String, Object> getParams();

    void pong(String hop, PongMessage.PongStatus status, String message);
}
