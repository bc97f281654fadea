package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a river, the gateway's link to the cloud, one per factory configuration com.ge.dspmicro.stubs.river
 * (name, folder): writes each transfer's bytes to a file in its folder, logs it with its properties, then reports
 * SUCCESSFUL, or FAILED when the write fails, to every IRiverStatusCallback from another thread. Its validate route pongs.
 */
@Component(name = "com.ge.dspmicro.stubs.river", provide = IRiverSend.class, immediate = true,
        configurationPolicy = ConfigurationPolicy.require)
public class RiverSendStub implements IRiverSend {

    private static Logger _logger = LoggerFactory.getLogger(RiverSendStub.class);

    private final List<IRiverStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService reporter = Executors.newSingleThreadExecutor();
    private String name;
    private File folder;

    @Activate
    public void activate(Map<String, ?> properties) {
        name = (String) properties.get("name");
        folder = new File((String) properties.get("folder"));
    }

    @Deactivate
    public void deactivate() {
        reporter.shutdown();
    }

    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public String getRiverName() {
        return name;
    }

    @Override
    public IValidateRoute getValidateRoute() {
        return ping -> ping.pong("RIVER", PongMessage.PongStatus.COMPLETED, "River " + name + " received the ping.");
    }

    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        UUID uuid = UUID.randomUUID();
        File file = new File(folder, uuid + ".bin");
        TransferStatus.State state = TransferStatus.State.SUCCESSFUL;
        try {
            Files.createDirectories(folder.toPath());
            Files.copy(data, file.toPath());
            _logger.info("River " + name + " wrote " + file + " (" + file.length() + " bytes) with properties " + properties);
        } catch (IOException e) {
            _logger.error("River " + name + " failed to write " + file + ": " + e);
            state = TransferStatus.State.FAILED;
        }
        TransferStatus status = new TransferStatus(uuid, state);
        reporter.execute(() -> callbacks.forEach(callback -> callback.transferStatusChange(status)));
        return uuid;
    }
}
