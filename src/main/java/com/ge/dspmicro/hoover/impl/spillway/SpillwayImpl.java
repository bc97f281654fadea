/*
 * Collects machine data from gateway subscriptions and sends it on toward a named river, either
 * straight away or through a store-and-forward service. Value lists and edge-data lists come in
 * through the processAndTransferData overloads. If a processor is bound and a process type is set,
 * they are handed to that processor; otherwise they go to transferData, which wraps the bytes and
 * properties in a PersistenceObject. When a store-forward is selected, transferData queues that
 * object there. When none is selected, forward sends it over the river and blocks on
 * transferStatusLock until transferStatusChange reports the outcome or the send timeout passes.
 * Reference binders fill name-keyed maps of rivers and store-forwards, and activate picks the
 * configured ones from those maps. A list holding a single ping is answered with pongs and relayed
 * along the validate route instead of being sent as data.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.IE2EPingMessage;
import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.MachineGatewayException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionAdapterListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.predixmachine.datamodel.datacomm.DataCategory;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * bundle that converts ITransferable data into binary format
 */
@Component(name = "com.ge.dspmicro.hoover.spillway",
        provide = {IRiverStatusCallback.class, ISpillway.class},
        designateFactory = SpillwayImpl.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require
        )
public class SpillwayImpl implements ISpillway,
        IForwardCallback,
        IRiverStatusCallback,
        ISubscriptionAdapterListener
{
    // Shared by every instance of the component.
    private static Logger _logger = LoggerFactory.getLogger(SpillwayImpl.class);
    // Localized message lookup; each message is fetched by key, with any extra arguments passed
    // along for the text.
    private static HooverResources _resources = HooverResources.getInstance();
    // Optional reference; while it is null, incoming data skips processing and goes straight to
    // transferData.
    private IProcessor processor;
    private ISecurityUtils securityUtils;
    
    // Mandatory reference that supplies subscriptions and machine adapters; it is cleared again in
    // deactivate.
    private IMachineGateway machineGateway;
    // Built in activate and nulled in deactivate; the binders and subscription callbacks test it
    // for null to tell whether the component is active.
    private SpillwayConfig spillwayConfig;
    // Listener objects that hold a reference back to this spillway; they are attached to every
    // subscription whose name appears in the configuration.
    private SpillwayDataSubscriptionListener spillwayListener;
    private SpillwayEdgeDataSubscriptionListener spillwayEdgeDataListener;

    // Read from configuration in activate; forward waits this many seconds times 1000 ms for a
    // transfer status.
    private int spillwaySendTimeoutSecs;     // river send timeout in seconds

    //Spillway bundle deployed as river based.
    private IRiverSend riverSend;
    // Random per instance and returned unchanged by getId.
    private UUID id = UUID.randomUUID();
    // Every bound river, keyed by river name. It is filled even before activation, so activate can
    // look up the configured destination here.
    private Map<String, IRiverSend> riverSendBuf = new HashMap<String, IRiverSend>();
     
    //Spillway bundle deployed as sf based.
    private IStoreForward storeforward;
    // Every bound store-forward, keyed by its name; activate and addStoreForward select the
    // configured one from here.
    private Map<String, IStoreForward> mapStoreforward = new HashMap<String, IStoreForward>();
    // Outcome of the latest finished transfer; it is written by transferStatusChange and read by
    // forward, both while holding transferStatusLock.
    private ForwardStatus forwardstatus;
    // Monitor shared by forward, transferStatusChange and the cleanup thread; all of them touch
    // these fields only inside synchronized (transferStatusLock).
    private class TransferStatusLock {
        /**
         * Map of transfersPending.
         * Key: transfer UUID.
         * Value: transfer submission time.
         */
        Map<UUID, Long> transfersPending = new HashMap<>();
        
        /**
         * Set by transferStatusChange when a pending transfer ends, and reset by forward once it
         * has seen the flag.
         */
        boolean done = false;              // transfer done flag
    };
    private TransferStatusLock transferStatusLock = new TransferStatusLock();
    // In milliseconds, 30 000. It is both the pause between cleanup sweeps and the age at which a
    // pending entry is dropped. Because sweeps are 30 s apart, an entry can remain for nearly 60 s
    // before a sweep finds it old enough.
    long TIMEOUT_CLEANUP_INTERVAL = 30 * 1000;
    // Created only when activate finds no configured store-forward; deactivate stops it.
    private TimeoutCleanupThread timeoutCleanupThread = null;
    
    // The steps run in order. Configuration and listeners must exist before addMachineAdapter is
    // called, because that method does nothing while spillwayConfig is null. Adapters bound before
    // activation are therefore walked again here.
    @SuppressWarnings("deprecation")
    @Activate
    public void activate(ComponentContext ctx)
    {
        // Bind it to location
        String servicePid = (String)ctx.getProperties().get(Constants.SERVICE_PID);
        // Binds this configuration's service PID to the location of this bundle.
        this.securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());

        this.spillwayConfig = new SpillwayConfig(ctx.getProperties());
        this.spillwayListener = new SpillwayDataSubscriptionListener(this);

        // Asks the gateway to feed the configured data subscriptions to the spillway listener; the
        // edge-data listener is registered the same way just below.
        machineGateway.addDataSubscriptionListener(Arrays.asList(spillwayConfig.getDataSubscriptions()), spillwayListener);

        this.spillwayEdgeDataListener = new SpillwayEdgeDataSubscriptionListener(this);
        machineGateway.addEdgeDataSubscriptionListener(Arrays.asList(spillwayConfig.getEdgeDataSubscriptions()), spillwayEdgeDataListener);
        // Adapters bound earlier were skipped because spillwayConfig was still null; replaying
        // them now attaches the listeners and registers this object as a subscription-adapter
        // listener.
        for (IMachineAdapter adapter : machineGateway.getMachineAdapters()) addMachineAdapter(adapter);
        
        // set river send if found based on configuration
        this.riverSend = riverSendBuf.get(spillwayConfig.getDestination());
        spillwaySendTimeoutSecs = spillwayConfig.getSpillwaySendTimeoutSecs();
        
        if (_logger.isDebugEnabled()) _logger.debug("Spillway service started.");

        // With a configured store-forward found, data is queued there and sent back through the
        // forward callback. Without one, the cleanup thread is started to expire pending direct
        // sends.
        this.storeforward = mapStoreforward.get(spillwayConfig.getStoreForwardName());
        if (this.storeforward != null) {
            this.storeforward.setForwardCallback(this);
        } else {
            timeoutCleanupThread = new TimeoutCleanupThread();
            timeoutCleanupThread.start();
        }
    }

    // Reverses activate: detaches listeners, stops the cleanup thread, and clears the
    // configuration, gateway and store-forward callback.
    @SuppressWarnings("deprecation")
    @Deactivate
    public void deactivate(ComponentContext ctx)
    {
        // Both objects are needed to name the subscriptions the listeners were registered for.
        if (this.machineGateway != null && this.spillwayConfig != null)
        {
            // Remove spillway data listeners
            machineGateway.removeDataSubscriptionListener(Arrays.asList(spillwayConfig.getDataSubscriptions()), spillwayListener);
            machineGateway.removeEdgeDataSubscriptionListener(Arrays.asList(spillwayConfig.getEdgeDataSubscriptions()), spillwayEdgeDataListener);
        }

        // Remove from listening to machine gateway subscriptions lifecycle
        for (IMachineAdapter adapter : machineGateway.getMachineAdapters())
        {
            // Only subscription adapters had this object added as a listener in addMachineAdapter.
            if (adapter instanceof ISubscriptionMachineAdapter)
            {
                ((ISubscriptionMachineAdapter)adapter).removeSubscriptionAdapterListener(this);
            }
        }

        // stopExecution also interrupts the thread, so its sleep ends early.
        if (timeoutCleanupThread != null) {
            timeoutCleanupThread.stopExecution();
            timeoutCleanupThread = null;
        }

        this.spillwayListener = null;
        this.spillwayConfig = null;
        this.machineGateway = null;
        // Detaches the callback so the store-forward stops calling into this instance.
        if (this.storeforward != null) {
            this.storeforward.setForwardCallback(null);
        }
        this.storeforward = null;
        if (_logger.isDebugEnabled()) _logger.debug("Spillway service deactivated.");
    }

    // Optional reference that allows at most one processor.
    @Reference(type = '?')
    public void setProcessor(IProcessor processor) {
        this.processor = processor;
    }

    // Clears the processor no matter which one is being removed.
    public void unsetProcessor(IProcessor processorRemoved) {
        this.processor = null;
    }

    // Mandatory single gateway reference.
    @Reference
    public void setMachineGateway(IMachineGateway machineGatewaySet) {
        this.machineGateway = machineGatewaySet;
    }
    
    public void unsetMachineGateway(IMachineGateway machineGatewayUnset)
    {
        this.machineGateway = null;
    }

    /**
     * river -> spillway registration
     * 
     * @param dataSendSet datasend service reference
     */
    @Reference(type = '*')
    public void addRiverSend(IRiverSend dataSendSet) {
        // Every river is remembered by name. If the component is active and the name equals the
        // configured destination, the river also becomes the current riverSend. Example: with
        // destination "riverA", a river named "riverB" is only stored in the map.
        riverSendBuf.put(dataSendSet.getRiverName(), dataSendSet);
        if (this.spillwayConfig != null) {
            if (dataSendSet.getRiverName().equals(this.spillwayConfig.getDestination())) {
                // save the destination config, later river can also be attached dynamically
                this.riverSend = dataSendSet;
            }
        }
    }

    /**
     * river -> spillway de-registration
     *
     * @param dataSendSet datasend service reference
     */
    public void removeRiverSend(IRiverSend dataSendSet) {
        // A river without a name is ignored and the map is left untouched.
        if (dataSendSet.getRiverName() == null) {
            return;
        }
        riverSendBuf.remove(dataSendSet.getRiverName());
        if (this.spillwayConfig != null) {
            if (dataSendSet.getRiverName().equals(this.spillwayConfig.getDestination())) {
                // Until a river with the destination name is bound again, forward throws and pings
                // are answered with a sender-not-found pong.
                this.riverSend = null;
            }
        }
    }
    
    // Delegates with no extra send properties.
    @Override
    @Deprecated
    public void transferData(List<ITransferable> values) {
        transferData(values, null);
    }

    // Null or empty input is dropped. A single ping goes to transferPing. Otherwise the values are
    // serialized, wrapped with a timestamp and properties, and either queued on the store-forward
    // or sent directly.
    @Override
    public void transferData(List<ITransferable> values, Map<String, String> properties) {

        if(values == null || values.size() == 0) {
            return;
        }

        // check if we received a command packet as a ping
        if ( values.size() == 1 && (values.get(0) instanceof IPingMessage) ) {
            transferPing(values);
            return;
        }


        // A list made up only of nulls gives null, and nothing is sent.
        byte[] dataBytes = toByteArray(values);
        if (null == dataBytes) {
            return;
        }

        // "name" is put first, so a caller property with the same key replaces it.
        Map<String, String> sendProperties = new HashMap<>();

        // Add service name as property
        sendProperties.put("name", getName());
        if (properties != null) {
            sendProperties.putAll(properties);
        }

        PersistenceObject dataObj = new PersistenceObject();
        dataObj.setTimestamp(Calendar.getInstance().getTimeInMillis());
        dataObj.setData(new ByteArrayInputStream(dataBytes));
        dataObj.setProperties(sendProperties);

        // Queued data reaches the river later through the forward callback. The direct path blocks
        // this thread until the transfer status arrives or the wait times out, and the returned
        // status is not used here.
        if (this.storeforward != null) {
            this.storeforward.add(dataObj);
        } else {
            // delivery mechanism: send bytes on river
            forward(dataObj);
        }
    }

    //create byte array from list of ITransferables for writing thru river
    private byte[] toByteArray(List<ITransferable> values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('[');
        for(int i=0;i<values.size();i++) {
            ITransferable entity = values.get(i);
            if (entity != null)
                try {
                    // A size above 1 means at least one element has already been written after the
                    // '['.
                    if (out.size() > 1) out.write(',');
                    out.write(entity.toBytes());
                } catch(IOException e) {
                    String msg = _resources.getString("SpillwayImpl.failed.to.assemble.values");
                    _logger.error(msg, e);
                    // SpillwayException is unchecked, since no throws clause names it. It escapes
                    // transferData, and processAndTransferData catches and logs it.
                    throw new SpillwayException(msg, e);
                }
        }
        out.write(']');
        // check if empty list
        if (out.size() == 2)
            return null;
        else
            return out.toByteArray();
    }

    // Handles the post-processor hop of a ping. In direct-river mode, a missing river or missing
    // validate route gives a FAILED pong. Otherwise the river name is added to the params, a
    // COMPLETED pong is sent for this hop, and the ping goes to the river's route. In
    // store-forward mode, the ping goes to the store-forward's route instead.
    private void transferPing(List<ITransferable> values) {
        IPingMessage pingMessage = (IPingMessage) values.get(0);

        // check configuration to see if we went thru store and forward
        if (this.storeforward == null) {
            // we are a riversend; send ping msg

            if (riverSend == null) {
                String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");

                // cant forward ping as we dont know where to send; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            // add river to params if we have it
            pingMessage.getParams().put("river", riverSend.getRiverName());

            // ping our destination and ask for a ping back
            if (riverSend.getValidateRoute() == null) {
                String msg = _resources.getString("SpillwayImpl.pong.route_not_found");

                // cant forward ping on river; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            // The COMPLETED pong is sent before the ping is passed on; it reports that this hop
            // accepted the ping, not that the ping was delivered.
            String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());

            // the spillway has our ping now so notify of pending pong
            pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);

            // send the ping to our destination river
            riverSend.getValidateRoute().ping(pingMessage);

        } else { // we are a spillway
            // ping through store and notify the ping pending

            if (storeforward.getValidateRoute() == null) {
                String msg = _resources.getString("SpillwayImpl.pong.storeforward_route_not_found");

                // cant forward ping on stf; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            // Matches the river branch, but the ping now travels the store-forward's route;
            // forward(IPingMessage) repeats the river-side steps under the hop name
            // STOREFORWARD_FORWARD.
            String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());

            // the spillway has our ping now so notify of pending pong
            pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);


            storeforward.getValidateRoute().ping(pingMessage);
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        // Null while inactive; transferData would then store a null "name" property.
        return this.spillwayConfig != null ? this.spillwayConfig.getName() : null;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public List<IDataSubscription> getDataSubscriptions() {
        // Requires an active component, because it dereferences spillwayConfig and machineGateway.
        List<IDataSubscription> subscriptionList = new ArrayList<>();
        List<String> subscriptionNameList = Arrays.asList(spillwayConfig.getDataSubscriptions());

        // examine all machine adapters and subscriptions.
        // Find all subscriptions specified in this spillway.
        for (IMachineAdapter adapter : machineGateway.getMachineAdapters()) {
            if (adapter instanceof ISubscriptionMachineAdapter) {
                for (IDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getSubscriptions()) {
                    // Subscriptions without a name are skipped; the rest are kept when their name
                    // is in the configured list.
                    if (subscription.getName() != null && subscriptionNameList.contains(subscription.getName())) {
                        subscriptionList.add(subscription);
                    }
                }
            }
        }
        return subscriptionList;
    }

    @Override
    public List<IEdgeDataSubscription> getEdgeDataSubscriptions() {
        // Works like getDataSubscriptions but reads the adapters' edge-data subscriptions and the
        // configured edge-data names.
        List<IEdgeDataSubscription> subscriptionList = new ArrayList<IEdgeDataSubscription>();
        List<String> subscriptionNameList = Arrays.asList(spillwayConfig.getEdgeDataSubscriptions());

        // examine all machine adapters and subscriptions.
        // Find all subscriptions specified in this spillway.
        for (IMachineAdapter adapter : machineGateway.getMachineAdapters()) {
            if (adapter instanceof ISubscriptionMachineAdapter) {
                for (IEdgeDataSubscription subscription : ((ISubscriptionMachineAdapter) adapter).getEdgeDataSubscriptions()) {
                    if (subscription.getName() != null) {
                        if (subscriptionNameList.contains(subscription.getName())) {
                            subscriptionList.add(subscription);
                        }
                    }
                }
            }
        }
        return subscriptionList;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void processAndTransferData(List<ITransferable> values) {
        // Delegates with null properties; the argument order is reversed compared with the
        // two-argument overload.
        processAndTransferData(null, values);
    }

    @Override
    public void processAndTransferData(Map<String, String> properties, List<ITransferable> values) {

        if (values == null || values.isEmpty()) {
            return;
        }

        // check if we received a command packet as a ping
        if (values.size() == 1 && (values.get(0) instanceof IPingMessage)) {
            IPingMessage pingMessage = (IPingMessage) values.get(0);
            String spillwayParam = (String) pingMessage.getParams().get("spillway");

            if (spillwayParam == null || spillwayParam.isEmpty()) {
                String msg = _resources.getString("SpillwayImpl.pong.missing_spillway_name", "spillway");
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
                return;

            }
            if (!spillwayParam.equals(getName())) {
                return;
            }

            String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name());
            pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);
        } // values are not ping's to process, lets continue on
        try {
            String processType = spillwayConfig.getProcessType();
            // The processor is used only when it is bound and the process type is non-empty; it
            // receives this spillway as its last argument.
            if (this.processor != null && null != processType && !processType.isEmpty()) {
                this.processor.processValues(processType, properties, values, this);
            } else {
                transferData(values, properties);
            }
        } catch (Exception e) {
            StringBuffer valueString = new StringBuffer();
            if (values != null) {
                for (ITransferable value : values) {
                    if (value == null) {
                        continue;
                    }
                    valueString.append(value.toString());
                }
            }
            String msg = _resources.getString("SpillwayImpl.failed.to.process.transfer", valueString.toString());
            if (_logger.isDebugEnabled()) {
                _logger.debug(msg, e);
            } else {
                _logger.error(msg);
            }
        }
    }

    // Returns null before activation and after deactivation.
    public SpillwayConfig getSpillwayConfig() {
        return spillwayConfig;
    }

    // Synchronized with removeMachineAdapter. It does nothing while inactive. Otherwise it
    // registers for future subscription add and remove events, then attaches the listeners to
    // existing subscriptions whose names are configured. The contains checks stop a listener from
    // being added twice when an adapter is seen both at bind time and during the activate replay.
    @SuppressWarnings("deprecation")
    @Reference(type = '*')
    public synchronized void addMachineAdapter(IMachineAdapter adapter) throws MachineGatewayException {
        
        if (adapter instanceof ISubscriptionMachineAdapter && spillwayConfig != null) {
            List<String> subList = Arrays.asList(spillwayConfig.getDataSubscriptions());
            ISubscriptionMachineAdapter subscriptionAdapter = (ISubscriptionMachineAdapter) adapter;
            subscriptionAdapter.addSubscriptionAdapterListener(this);
            
            for (IDataSubscription subscription : subscriptionAdapter.getSubscriptions()) {
                if (subscription.getName() != null && subList.contains(subscription.getName())) {
                    if (!subscription.getDataSubscriptionListeners().contains(spillwayListener)) {
                        subscription.addDataSubscriptionListener(spillwayListener);
                    }
                }
            }

            List<String> edgeSubList = Arrays.asList(spillwayConfig.getEdgeDataSubscriptions());
            for(IEdgeDataSubscription subscription: subscriptionAdapter.getEdgeDataSubscriptions()) {
                if(subscription.getName() != null && edgeSubList.contains(subscription.getName()) ) {
                    if(!subscription.getDataSubscriptionListeners().contains(spillwayEdgeDataListener)) {
                        subscription.addDataSubscriptionListener(spillwayEdgeDataListener);
                    }
                }
            }
        }
    }

    public synchronized void removeMachineAdapter(IMachineAdapter adapter) {
        // Mirrors addMachineAdapter: it unregisters the adapter listener and detaches both
        // listeners from the matching subscriptions.
        if (adapter instanceof ISubscriptionMachineAdapter && spillwayConfig != null) {
            List<String> subList = Arrays.asList(spillwayConfig.getDataSubscriptions());
            ISubscriptionMachineAdapter subscriptionAdapter = (ISubscriptionMachineAdapter) adapter;
            
            // remove machine adapter subscription listener
            subscriptionAdapter.removeSubscriptionAdapterListener(this);

            // remove spillway subscription listeners
            for (IDataSubscription subscription : subscriptionAdapter.getSubscriptions()) {
                if (subscription.getName() != null && subList.contains(subscription.getName())) {
                    subscription.removeDataSubscriptionListener(spillwayListener);
                }
            }

            List<String> edgeSubList = Arrays.asList(spillwayConfig.getEdgeDataSubscriptions());
            for(IEdgeDataSubscription subscription: subscriptionAdapter.getEdgeDataSubscriptions()) {
                if(subscription.getName() != null && edgeSubList.contains(subscription.getName()) ) {
                    subscription.removeDataSubscriptionListener(spillwayEdgeDataListener);
                }
            }
        }
    }

    // Stores the service by name. When the component is active, the configured store-forward is
    // looked up again on every bind, so binding an unrelated one keeps the current selection.
    @Reference(type = '*')
    public synchronized void addStoreForward(IStoreForward storefwd) throws StoreForwardException {
        
        this.mapStoreforward.put(storefwd.getName(), storefwd);
        
        if (spillwayConfig != null) {
            this.storeforward = mapStoreforward.get(spillwayConfig.getStoreForwardName());
            if (storeforward != null) {
                storeforward.setForwardCallback(this);
            }
        }

    }

    // If the removed service is the configured one, the spillway falls back to sending directly
    // through forward.
    public synchronized void removeStoreForward(IStoreForward storefwd) {
            
        if (spillwayConfig != null) {
            if (storefwd.getName().equals(spillwayConfig.getStoreForwardName())) {
                this.storeforward = null;
            }
        }

        this.mapStoreforward.remove(storefwd.getName());
    }
    
    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils)
    {
        this.securityUtils = securityUtils;
    }
    
    public void unsetSecurityUtils(ISecurityUtils securityUtilsService)
    {
        this.securityUtils = null;
    }

    // Sends one stored item over the river and blocks until its status arrives. The UUID is
    // recorded while the monitor is held, and transferStatusChange needs that monitor, so a status
    // from another thread cannot arrive before the UUID is pending. Example: with a 10 s timeout,
    // a SUCCESSFUL callback after 2 s returns SUCCESSFUL; with no callback for 10 s, the result is
    // FAILED.
    @Override
    /**
     * stf -> spillway forward callback
     */
    public ForwardStatus forward(IPersistable data) throws StoreForwardException {

        // Reading the destination for the message assumes spillwayConfig is non-null.
        if (riverSend == null) {
            String msg = _resources.getString("SpillwayImpl.failed.to.find.river.send",
                    this.spillwayConfig.getDestination());

            throw new StoreForwardException(msg);
        }

        UUID uuid;
        ForwardStatus status;
        synchronized (transferStatusLock) {
            // make transfer call
            uuid = riverSend.transfer(data.getData(), data.getProperties());
            // place transfer token in transfer pending map
            transferStatusLock.transfersPending.put(uuid, System.currentTimeMillis());

            // wait for the transfer status callback
            boolean doneWithoutInterrupt = false;
            while (!doneWithoutInterrupt) {
                try {
                    // wait releases the monitor so the callback can run. A timeout setting of 0
                    // makes it wait until notified.
                    transferStatusLock.wait(spillwaySendTimeoutSecs * 1000);
                    // if transfer completed
                    if (transferStatusLock.done) {
                        // done is read and reset together while holding the lock, so the next send
                        // starts from false.
                        doneWithoutInterrupt = true;
                        transferStatusLock.done = false;
                    } else {
                        //timed out. clear pending transfers if using stf
                        if (storeforward != null) {
                            transferStatusLock.transfersPending.clear();
                        }

                        // Any wake-up without done counts as FAILED, whether it came from a
                        // timeout or from a notify without done set.
                        return ForwardStatus.FAILED;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged, and the loop waits again for a full timeout period.
                    String msg = _resources.getString("SpillwayImpl.transfer.interrupted", uuid);

                    _logger.warn(msg);
                }
            }

            // Read before leaving the monitor, so it is the value written by the callback that set
            // done.
            status = this.forwardstatus;
        }
        return status;
    }

    // Ping path of the forward callback. It repeats the river branch of transferPing, using
    // STOREFORWARD_FORWARD as the hop name in its pongs.
    @Override
    public void forward(IPingMessage pingMessage) throws StoreForwardException {
        // pong pending and ping

        if (riverSend == null) {
            String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");

            // cant forward ping; respond directly with pong denoting fail
            pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);

            return;
        }

        // set river we are pinging
        pingMessage.getParams().put("river", riverSend.getRiverName());

        // ping our destination and ask for a ping back
        if (riverSend.getValidateRoute() == null) {
            String msg = _resources.getString("SpillwayImpl.pong.route_not_found");

            // cant forward ping on river; respond directly with pong denoting fail
            pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.FAILED, msg);

            return;
        }

        String msg = _resources.getString("SpillwayImpl.pong.success_message", "STOREFORWARD_FORWARD");

        // the stf has our ping now so notify of pending pong
        pingMessage.pong("STOREFORWARD_FORWARD", PongMessage.PongStatus.COMPLETED, msg);

        if (!pingMessage.getParams().containsKey("river")) {
            //add river to params if not set yet
            pingMessage.getParams().put("river", riverSend.getRiverName());
        }

        // send the ping to our destination river
        riverSend.getValidateRoute().ping(pingMessage);
    }

    // Acts only on UUIDs that are still pending. Ones already expired by the cleanup thread or
    // cleared on a timeout are ignored.
    @Override
    /**
     * River status callback from riversend - spillway -> riversend
     * 
     * @param transferStatus  river data transfer status object
     */
    public void transferStatusChange(TransferStatus transferStatus) {
        synchronized (transferStatusLock) {
            // check all outstanding transfer candidates if they match the callback status
            if (transferStatusLock.transfersPending.get(transferStatus.getTransferUuid()) != null) {
                _logger.debug("Processing spillway transferStatusChange with status: " + transferStatus + " state:" + transferStatus.getState());
                // FAILED and SUCCESSFUL end a transfer. Any other state returns at once and leaves
                // the entry pending and the sender still waiting.
                if (TransferStatus.State.FAILED == transferStatus.getState()) {
                    String msg = _resources.getString("SpillwayImpl.transfer.failed", transferStatus.toString());

                    _logger.warn(msg);
                    this.forwardstatus = ForwardStatus.FAILED;
                } else if (TransferStatus.State.SUCCESSFUL == transferStatus.getState()) {
                    this.forwardstatus = ForwardStatus.SUCCESSFUL;
                } else {
                    return;
                }
                // remove transfer status uuid from transfer pending map
                transferStatusLock.transfersPending.remove(transferStatus.getTransferUuid());
                // set done flag
                transferStatusLock.done = true;
                // notify waiting thread
                transferStatusLock.notifyAll();
            }
        }
    }

    @Override
    public ContentCategory getContentCategory() {
        // Always reports the REAL category.
        return ContentCategory.REAL;
    }
 
    
    // Called for subscriptions that appear after registration. The spillway listener is attached
    // only if the name is configured and the listener is not yet present.
    @Override
    @Deprecated
    public void subscriptionAdded(IDataSubscription subscription) {
        if (spillwayConfig != null) {
            List<String> subscriptions = Arrays.asList(spillwayConfig.getDataSubscriptions());
            if (null != subscriptions && subscriptions.contains(subscription.getName())) {
                if (!subscription.getDataSubscriptionListeners().contains(spillwayListener)) {
                    subscription.addDataSubscriptionListener(spillwayListener);
                }
            }
        }
    }

    @Override
    @Deprecated
    public void subscriptionRemoved(IDataSubscription subscription) {
        if (null != subscription && null != subscription.getDataSubscriptionListeners()) {
            if (subscription.getDataSubscriptionListeners().contains(spillwayListener)) {
                subscription.removeDataSubscriptionListener(spillwayListener);
            }
        }
    }

    @Override
    public void subscriptionAdded(IEdgeDataSubscription subscription) {
        if(spillwayConfig != null) {
            List<String> subscriptions = Arrays.asList(spillwayConfig.getEdgeDataSubscriptions());

            if(null != subscriptions && subscriptions.contains(subscription.getName())) {
                if(!subscription.getDataSubscriptionListeners().contains(spillwayEdgeDataListener)) {
                    subscription.addDataSubscriptionListener(spillwayEdgeDataListener);
                }
            }
        }
    }

    @Override
    public void subscriptionRemoved(IEdgeDataSubscription subscription) {
        if(null != subscription && null != subscription.getDataSubscriptionListeners()){
            if(subscription.getDataSubscriptionListeners().contains(spillwayEdgeDataListener)) {
                subscription.removeDataSubscriptionListener(spillwayEdgeDataListener);
            }
        }
    }

    // Sweeps pending transfers every TIMEOUT_CLEANUP_INTERVAL and removes entries that are old
    // enough, so status callbacks for them are ignored afterwards.
    private class TimeoutCleanupThread extends Thread {

        private boolean active = true;

        public TimeoutCleanupThread() {

        }

        /**
         * The interrupt ends the sleep early, so the loop rechecks active without waiting out the
         * interval.
         */
        public void stopExecution() {
            active = false;
            interrupt();
        }

        @Override
        public void run() {

            if (_logger.isDebugEnabled()) _logger.debug("Spillway: started timeoutcleanup thread");

            while (active) {
                // Taken once before the lock, so every entry in one sweep is compared against the
                // same time.
                long currentTime = System.currentTimeMillis();
                synchronized (transferStatusLock) {
                    Map<UUID, Long> transferIds = transferStatusLock.transfersPending;

                    Iterator<UUID> iter = transferIds.keySet().iterator();
                    while (iter.hasNext()) {
                        UUID uuid = iter.next();
                        if (_logger.isDebugEnabled()) _logger.debug("Spillway timeoutcleanup thread: checking " + uuid);
                        // Example: an entry stored at 1 000 ms and checked at 31 000 ms is 30 000
                        // ms old, which meets the limit, so it is removed.
                        if (currentTime - transferIds.get(uuid) >= TIMEOUT_CLEANUP_INTERVAL) {
                            String msg = _resources.getString("SpillwayImpl.semaphore.timeout", uuid);
                            _logger.warn(msg);

                            // Removing through the iterator keeps the HashMap iteration valid
                            // during the sweep.
                            iter.remove();
                        }
                    }
                }
                try {
                    Thread.sleep(TIMEOUT_CLEANUP_INTERVAL);
                } catch (InterruptedException ie) {
                    // continue
                }
            }
        }
    }

    @Override
    public void processAndTransferData(Map<String, String> props, EdgeDataList edgeDataList) {


        if(null == edgeDataList || edgeDataList.getEdgeDataCount() == 0) {
            return;
        }

        EdgeData firstEdgeData = edgeDataList.getEdgeData(0);

        // check if we received a command packet as a ping
        if (edgeDataList.getEdgeDataCount() == 1 && firstEdgeData.getCategory() == DataCategory.PING) {
            PingMessage pingMessage = null;
            try {
                Map<String, Object> params = firstEdgeData.getCustomMap().entrySet().stream()
                        .collect( Collectors.toMap( entry -> entry.getKey(), entry -> entry.getValue()));
                pingMessage = new PingMessage(UUID.fromString(firstEdgeData.getNodeId()), params);
                String spillwayParam = (String) pingMessage.getParams().get("spillway");

                if (spillwayParam == null || spillwayParam.isEmpty()) {
                    String msg = _resources.getString("SpillwayImpl.pong.missing_spillway_name", "spillway");
                    pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
                    return;

                }
                if (!spillwayParam.equals(getName())) {
                    return;
                }

                String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name());
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);
            } catch (Throwable thr) {
                String msg = _resources.getString("SpillwayImpl.encountered.exception.ping", "spillway", thr.getLocalizedMessage());
                if (pingMessage != null) {
                    pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_PRE_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);
                }
                _logger.error(msg + pingMessage);
                return;
            }
        } // values are not ping's to process, lets continue on
        try {
            String processType = spillwayConfig.getProcessType();
            // Same processor choice as the list overload, but failures here are always logged with
            // the stack trace.
            if (this.processor != null && null != processType && !processType.isEmpty()) {
                // processType property is not null, lets forward the values to processor impl which fulfills the processType requested and continue processing
                this.processor.processValues(processType, props, edgeDataList, this);
            } else {
                //pre and post processors are not configured so lets just send it out for tranfere
                transferData(edgeDataList,props);
            }
        } catch (Exception e) {
            String msg = _resources.getString("SpillwayImpl.failed.to.process.transfer", edgeDataList.toString());
            _logger.error(msg, e);
        }
    }

    // Edge-data counterpart of transferData. The payload is the list's own byte serialization, and
    // the ping check and send path work the same way.
    public void transferData(EdgeDataList edgeDataList, Map<String, String> properties) {

        if(null == edgeDataList || edgeDataList.getEdgeDataCount() == 0) {
            return;
        }

        EdgeData firstEdgeData = edgeDataList.getEdgeData(0);

        // post processed ping
        if(edgeDataList.getEdgeDataCount() == 1 && firstEdgeData.getCategory() == DataCategory.PING) {
            transferPing(edgeDataList);
            return;
        }

        Map<String, String> sendProperties = new HashMap<>();

        // Add service name as property
        sendProperties.put("name", getName());
        if (properties != null) {
            sendProperties.putAll(properties);
        }

        PersistenceObject dataObj = new PersistenceObject();
        dataObj.setTimestamp(Calendar.getInstance().getTimeInMillis());
        dataObj.setData(new ByteArrayInputStream(edgeDataList.toByteArray()));
        dataObj.setProperties(sendProperties);

        if(null != this.storeforward) {
            this.storeforward.add(dataObj);
        } else {
            forward(dataObj);
        }
    }

    // Builds a new PingMessage from the first entry and then follows the same two branches as the
    // list version of transferPing. Parsing errors propagate to the caller.
    private void transferPing(EdgeDataList edgeDataPing) {
        EdgeData firstEdgeData = edgeDataPing.getEdgeData(0);
        Map<String, Object> params = firstEdgeData.getCustomMap().entrySet().stream()
                .collect( Collectors.toMap( entry -> entry.getKey(), entry -> entry.getValue()));
        IPingMessage pingMessage = new PingMessage(UUID.fromString(firstEdgeData.getNodeId()), params);
        // check configuration to see if we went thru store and forward
        if(this.storeforward == null) {
            // we are a riversend; send ping msg

            if (riverSend == null) {
                String msg = _resources.getString("SpillwayImpl.pong.sender_not_found");

                // cant forward ping as we dont know where to send; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            // add river to params if we have it
            pingMessage.getParams().put("river", riverSend.getRiverName());

            // ping our destination and ask for a ping back
            if (riverSend.getValidateRoute() == null) {
                String msg = _resources.getString("SpillwayImpl.pong.route_not_found");

                // cant forward ping on river; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());

            // the spillway has our ping now so notify of pending pong
            pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);

            // send the ping to our destination river
            riverSend.getValidateRoute().ping(pingMessage);

        } else { // we are a spillway
            // ping through store and notify the ping pending

            if (storeforward.getValidateRoute() == null) {
                String msg = _resources.getString("SpillwayImpl.pong.storeforward_route_not_found");

                // cant forward ping on stf; respond directly with pong denoting fail
                pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.FAILED, msg);

                return;
            }

            String msg = _resources.getString("SpillwayImpl.pong.success_message", IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name());

            // the spillway has our ping now so notify of pending pong
            pingMessage.pong(IE2EPingMessage.DATA_HOP.SPILLWAY_POST_PROCESSOR.name(), PongMessage.PongStatus.COMPLETED, msg);


            storeforward.getValidateRoute().ping(pingMessage);
        }
    }

    // Metatype for factory configurations; each factory configuration yields its own component
    // instance, and the labels come from the bundle's localization file.
    @Meta.OCD(name = "%component.name", factory=true, localization = "OSGI-INF/l10n/bundle")
    interface Configuration {
        /**
         * Required; this name is returned by getName, added as the "name" send property, and
         * compared with a ping's "spillway" param.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.name",
                description = "%name.description",
                name = "%name.name",
                required = true,
                deflt = "")
        public String name();

        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.description",
                description = "%description.description",
                name = "%description.name",
                required = false,
                deflt = "")
        public String description();

        /**
         * Names of data subscriptions whose data this spillway picks up.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.dataSubscriptions",
                description = "%dataSubscriptions.description",
                name = "%dataSubscriptions.name",
                required = true,
                deflt = "")
        public String[] dataSubscriptions();

        /**
         * Names of edge-data subscriptions whose data this spillway picks up.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.edgeDataSubscriptions",
                description = "%edgeDataSubscriptions.description",
                name = "%edgeDataSubscriptions.name",
                required = false,
                deflt = "")
        public String[] edgeDataSubscriptions();

        /**
         * River name compared with the name of each bound river.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.destination",
                description = "%destination.description",
                name = "%destination.name",
                required = true,
                deflt = "")
        public String destination();

        /**
         * An empty value means values bypass the processor.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.processType",
                description = "%processType.description",
                name = "%processType.name",
                required = false,
                deflt = "")
        public String processType();

        /**
         * Name of the store-forward service to route through; when no bound store-forward matches,
         * data goes directly over the river.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.storeforward",
                description = "%storeforward.description",
                name = "%storeforward.name",
                required = false,
                deflt = "")
        public String storeforward();

        /**
         * Seconds forward waits for a transfer status, 10 by default.
         */
        @Meta.AD(id = "com.ge.dspmicro.hoover.spillway.sendTimeoutSecs",
                description = "%sendtimeout.description",
                name = "%sendtimeout.name",
                required = false,
                deflt = "10")
        public int spillwaySendTimeoutSecs();

    }

}
