package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway's security utilities: records each binding of a configuration to a bundle in the log.
 */
@Component(provide = ISecurityUtils.class)
public class SecurityUtilsStub implements ISecurityUtils {

    private static Logger _logger = LoggerFactory.getLogger(SecurityUtilsStub.class);

    @Override
    public void bindConfigurationToBundle(String pid, String location) {
        _logger.info("Configuration " + pid + " bound to " + location);
    }
}
