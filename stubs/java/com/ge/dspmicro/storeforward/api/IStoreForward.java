package com.ge.dspmicro.storeforward.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

/**
 * Stand-in for the gateway's API (stubs/): a store that keeps data and forwards it through its callback.
 */
public interface IStoreForward {

    String getName();

    void setForwardCallback(IForwardCallback callback);

    void add(IPersistable data);

    /**
     * @return where the store's route-validation pings go, or null when it has none
     */
    IValidateRoute getValidateRoute();
}
