package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the gateway's API (stubs/): a river, the link that sends data to the cloud.
 */
public interface IRiverSend {

    String getRiverName();

    /**
     * @return where the river's route-validation pings go, or null when it has none
     */
    IValidateRoute getValidateRoute();

    /**
     * Start a transfer; its outcome comes later through {@link IRiverStatusCallback#transferStatusChange}.
     *
     * @return the transfer's id
     */
    UUID transfer(InputStream data, Map<String, String> properties);
}
