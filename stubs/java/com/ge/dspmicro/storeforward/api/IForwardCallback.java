package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IPingMessage;

/**
 * Stand-in for the gateway's API (stubs/): where a store forwards what it keeps.
 */
public interface IForwardCallback {

    /**
     * @return SUCCESSFUL when sent; FAILED when the store is to keep the data and try again
     */
    ForwardStatus forward(IPersistable data) throws StoreForwardException;

    void forward(IPingMessage pingMessage) throws StoreForwardException;
}
