package com.ge.dspmicro.machinegateway.types;

/**
 * Stand-in for the gateway's API (stubs/): a value that can be transferred as bytes.
 */
public interface ITransferable {

    byte[] toBytes();
}
