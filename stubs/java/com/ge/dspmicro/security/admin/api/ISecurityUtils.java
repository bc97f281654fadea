package com.ge.dspmicro.security.admin.api;

/**
 * Stand-in for the gateway's API (stubs/): the gateway's security utilities.
 */
public interface ISecurityUtils {

    /**
     * Bind the configuration of the given PID to the bundle at the given location.
     */
    void bindConfigurationToBundle(String pid, String location);
}
