package com.ge.dspmicro.validateroute.api;

/**
 * Stand-in for the gateway's API (stubs/): the next hop of a route-validation ping.
 */
public interface IValidateRoute {

    void ping(IPingMessage pingMessage);
}
