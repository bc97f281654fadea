package com.ge.dspmicro.machinegateway.types;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the gateway's API (stubs/): one reading of a machine; its bytes are one JSON object.
 */
public class PDataValue implements ITransferable {

    private final String address;
    private final double value;
    private final long timestamp = System.currentTimeMillis();

    public PDataValue(String address, double value) {
        this.address = address;
        this.value = value;
    }

    @Override
    public byte[] toBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "{\"address\":\"" + address + "\",\"value\":" + value + ",\"timestamp\":" + timestamp + "}";
    }
}
