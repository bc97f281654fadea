package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;

import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway's store and forward, one per factory configuration com.ge.dspmicro.stubs.storeforward
 * (name): keeps in order what add gets and forwards it through its callback, keeping and retrying what fails.
 * Its validate route hands pings to the callback.
 */
@Component(name = "com.ge.dspmicro.stubs.storeforward", provide = IStoreForward.class,
        configurationPolicy = ConfigurationPolicy.require)
public class StoreForwardStub implements IStoreForward {

    private static Logger _logger = LoggerFactory.getLogger(StoreForwardStub.class);
    static long RETRY_MILLIS = 5000;

    private final BlockingDeque<IPersistable> kept = new LinkedBlockingDeque<>();
    private volatile IForwardCallback callback;
    private String name;
    private Thread forwarder;

    @Activate
    public void activate(Map<String, ?> properties) {
        name = (String) properties.get("name");
        forwarder = new Thread(this::forwardKept, "store " + name);
        forwarder.start();
    }

    @Deactivate
    public void deactivate() {
        forwarder.interrupt();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setForwardCallback(IForwardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void add(IPersistable data) {
        kept.add(data);
        _logger.info("Store " + name + " keeps data to forward");
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return ping -> callback.forward(ping);
    }

    private void forwardKept() {
        try {
            while (true) {
                IPersistable data = kept.takeFirst();
                if (!forward(data)) {
                    kept.putFirst(data);
                    Thread.sleep(RETRY_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            // deactivated
        }
    }

    private boolean forward(IPersistable data) {
        IForwardCallback to = callback;
        ForwardStatus status = ForwardStatus.FAILED;
        try {
            if (to != null) {
                data.getData().reset();
                status = to.forward(data);
            }
        } catch (IOException | RuntimeException e) {
            _logger.warn("Store " + name + " failed to forward: " + e.getMessage());
        }
        if (status != ForwardStatus.SUCCESSFUL) {
            _logger.warn("Store " + name + " keeps what it could not forward and tries again in " + RETRY_MILLIS + " ms");
        }
        return status == ForwardStatus.SUCCESSFUL;
    }
}
