package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Stand-in for the gateway's API (stubs/): a machine adapter.
 */
public interface IMachineAdapter {
}
