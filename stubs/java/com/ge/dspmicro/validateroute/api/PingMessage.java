package com.ge.dspmicro.validateroute.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway's API (stubs/): a ping that travels a data subscription as its one value; its pongs are logged.
 */
public class PingMessage extends PDataValue implements IPingMessage {

    private static Logger _logger = LoggerFactory.getLogger(PingMessage.class);

    private final UUID id;
    private final Map<String, Object> params;

    public PingMessage(UUID id, Map<String, Object> params) {
        super("ping", 0);
        this.id = id;
        this.params = params;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public void pong(String hop, PongMessage.PongStatus status, String message) {
        _logger.info("pong " + id + " " + hop + " " + status + ": " + message);
    }
}
