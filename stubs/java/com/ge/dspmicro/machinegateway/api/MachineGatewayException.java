package com.ge.dspmicro.machinegateway.api;

/**
 * Stand-in for the gateway's API (stubs/): a machine gateway failure.
 */
public class MachineGatewayException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
