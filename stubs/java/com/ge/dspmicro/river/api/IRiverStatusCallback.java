package com.ge.dspmicro.river.api;

/**
 * Stand-in for the gateway's API (stubs/): told by the rivers how their transfers ended.
 */
public interface IRiverStatusCallback {

    enum ContentCategory {
        REAL
    }

    void transferStatusChange(TransferStatus transferStatus);

    ContentCategory getContentCategory();
}
