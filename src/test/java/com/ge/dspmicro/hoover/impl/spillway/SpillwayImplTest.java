/*
 * Drives SpillwayImpl through the host's order of calls: the gateway, security utils, adapter and,
 * optionally, a river are set, and then activate runs with the baseline from SpillwayConfigTest.
 * Readings enter through the gateway stub, through the adapter's listeners, or straight through
 * processAndTransferData and forward. Each test then checks what the recording river wrote, which
 * hops a recording ping ponged, or which subscriptions hold a listener. Delivery may happen on
 * other threads, so the recorders use thread-safe collections, and sent() and await() poll with a
 * bound instead of reading at once.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.api.spillway.SpillwayException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.storeforward.api.ForwardStatus;
import com.ge.dspmicro.storeforward.api.IForwardCallback;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.PersistenceObject;
import com.ge.dspmicro.storeforward.api.StoreForwardException;
import com.ge.dspmicro.stubs.MachineGatewayStub;
import com.ge.dspmicro.stubs.ProcessorStub;
import com.ge.dspmicro.stubs.RiverSendStub;
import com.ge.dspmicro.stubs.SecurityUtilsStub;
import com.ge.dspmicro.stubs.StoreForwardStub;
import com.ge.dspmicro.stubs.SubscriptionAdapterStub;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.component.ComponentContext;

/**
 * The spillway's jobs, joined as the host joins them: references set, then activation with the configuration;
 * values come through the listeners that the gateway was given.
 */
public class SpillwayImplTest {

    /**
     * Each RecordingRiver gets its own folder; its transfer reads every payload back from the
     * <uuid>.bin file in that folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MachineGatewayStub gateway = new MachineGatewayStub();
    /**
     * Offers the data subscriptions temps and pressures and the edge subscription vibration, which
     * matches the baseline's "temps|pressures" and "vibration", so each one is watched by default.
     */
    private final SubscriptionAdapterStub adapter = adapter("temps|pressures", "vibration");
    private final SpillwayImpl spillway = new SpillwayImpl();
    /**
     * Set by river() to the newest river, so sent() and river.pings always look at the last river
     * created, even after a second river is bound.
     */
    private RecordingRiver river;

    /** A river stand-in that records what it sends and the pings it gets; it can stay silent or have no route. */
    static class RecordingRiver extends RiverSendStub {
        /**
         * Each entry is the properties map's toString, a space, and the payload decoded as
         * ISO-8859-1, which maps each byte to one char, so protobuf bytes survive and can be
         * re-encoded with the same charset.
         */
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        final List<IPingMessage> pings = new CopyOnWriteArrayList<>();
        final File folder;
        /**
         * When false, transfer returns a new UUID and neither sends nor records anything, so no
         * status ever arrives for that transfer; lastSilent is volatile so the test thread sees a
         * UUID written on whichever thread called transfer.
         */
        boolean answers = true;
        boolean validates = true;
        volatile UUID lastSilent;

        RecordingRiver(File folder) {
            this.folder = folder;
            Map<String, Object> properties = new HashMap<>();
            properties.put("name", "cloud");
            properties.put("folder", folder.getPath());
            activate(properties);
        }

        @Override
        public UUID transfer(InputStream data, Map<String, String> properties) {
            // A silent transfer never writes a file, so it must return here, before the read-back
            // below.
            if (!answers) {
                return lastSilent = UUID.randomUUID();
            }
            UUID uuid = super.transfer(data, properties);
            try {
                // If the payload file can't be read, as when the river's folder is really a file,
                // "FAILED" is recorded instead of the payload, so sent() still returns.
                sent.add(properties + " " + new String(Files.readAllBytes(new File(folder, uuid + ".bin").toPath()), StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                sent.add(properties + " FAILED");
            }
            return uuid;
        }

        @Override
        public IValidateRoute getValidateRoute() {
            // Returning null is the "river has no route" case; otherwise the route records the
            // ping and then passes it on. Inside the lambda, super means RecordingRiver's
            // superclass, so the stub's own route still handles it.
            return !validates ? null : ping -> {
                pings.add(ping);
                super.getValidateRoute().ping(ping);
            };
        }
    }

    /** A store stand-in that records its callback and what it is given, and can have no route. */
    static class RecordingStore extends StoreForwardStub {
        final List<IPersistable> added = new CopyOnWriteArrayList<>();
        /**
         * Holds whatever the spillway last set, so a test can check that it is the spillway after
         * binding and null after deactivate.
         */
        IForwardCallback callback;
        boolean validates = true;

        RecordingStore() {
            activate(Collections.singletonMap("name", "store"));
        }

        @Override
        public void setForwardCallback(IForwardCallback callback) {
            this.callback = callback;
            super.setForwardCallback(callback);
        }

        @Override
        public void add(IPersistable data) {
            // Records first and then delegates, so the stub still stores and forwards what it is
            // given.
            added.add(data);
            super.add(data);
        }

        @Override
        public IValidateRoute getValidateRoute() {
            return validates ? super.getValidateRoute() : null;
        }
    }

    /** A ping published on a data subscription that records its pongs. */
    static class RecordingPing extends PingMessage {
        /**
         * Each pong is kept as "hop status", for example "RIVER COMPLETED"; the message argument
         * is dropped.
         */
        final List<String> pongs = new CopyOnWriteArrayList<>();

        RecordingPing(String spillway) {
            super(UUID.randomUUID(), new HashMap<>());
            // The spillway parameter names the spillway the ping is meant for; a null leaves it
            // out, which the spillway answers with a failed pre-processor pong.
            if (spillway != null) {
                getParams().put("spillway", spillway);
            }
        }

        @Override
        public void pong(String hop, PongMessage.PongStatus status, String message) {
            pongs.add(hop + " " + status);
        }
    }

    /**
     * configure can be called again later to add or remove subscriptions on the same adapter,
     * which is how the attach and detach tests work.
     */
    private static SubscriptionAdapterStub adapter(String dataSubscriptions, String edgeDataSubscriptions) {
        SubscriptionAdapterStub adapter = new SubscriptionAdapterStub();
        Map<String, Object> properties = new HashMap<>();
        properties.put("dataSubscriptions", dataSubscriptions);
        properties.put("edgeDataSubscriptions", edgeDataSubscriptions);
        adapter.configure(properties);
        return adapter;
    }

    /** Bind the gateway, the security utils, the adapter and the river (unless null), then activate; a null setting is left out. */
    private void activate(RecordingRiver withRiver, String... settings) throws Exception {
        Hashtable<String, Object> properties = SpillwayConfigTest.properties();
        // Settings come in name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at settings[i + 1]. For example, ("destination", null)
        // removes com.ge.dspmicro.hoover.spillway.destination.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] == null) {
                properties.remove("com.ge.dspmicro.hoover.spillway." + settings[i]);
            } else {
                properties.put("com.ge.dspmicro.hoover.spillway." + settings[i], settings[i + 1]);
            }
        }
        // Deep stubs let the chain getBundleContext().getBundle().getLocation() be stubbed in one
        // line, without building a mock for each link.
        ComponentContext context = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(context.getProperties()).thenReturn(properties);
        when(context.getBundleContext().getBundle().getLocation()).thenReturn("spillway.jar");
        // The adapter is registered with the gateway as well as with the spillway, so
        // gateway.publish and the spillway's queries both see it; every reference is set before
        // activate, as the host does it.
        gateway.addMachineAdapter(adapter);
        spillway.setMachineGateway(gateway);
        spillway.setSecurityUtils(new SecurityUtilsStub());
        spillway.addMachineAdapter(adapter);
        if (withRiver != null) {
            bind(withRiver);
        }
        spillway.activate(context);
    }

    /**
     * Registers the spillway for the river's status callbacks before the river is added, so
     * transfer statuses, which forward waits on, reach transferStatusChange.
     */
    private void bind(RecordingRiver newRiver) {
        newRiver.addRiverStatusCallback(spillway);
        spillway.addRiverSend(newRiver);
    }

    private RecordingRiver river() throws IOException {
        return river = new RecordingRiver(folder.newFolder());
    }

    private String sent() throws InterruptedException {
        // Waits up to 5 seconds because transfers may finish on another thread; a null result
        // fails with a readable message.
        String sent = river.sent.poll(5, TimeUnit.SECONDS);
        assertTrue("nothing reached the river", sent != null);
        return sent;
    }

    /**
     * Polls up to 100 times 50 ms, so at most 5 seconds, and returns quietly if the size is never
     * reached, so the assertion that follows shows the list's actual contents.
     */
    private static void await(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Calls the data listeners directly, with the adapter as the source, because gateway.publish
     * only takes strings and a ping object has to travel as a value.
     */
    private void publish(String subscription, PDataValue value) {
        for (IDataSubscription data : adapter.getSubscriptions()) {
            if (data.getName().equals(subscription)) {
                for (IDataSubscriptionListener listener : data.getDataSubscriptionListeners()) {
                    listener.onDataUpdate(adapter, null, Collections.singletonList(value));
                }
            }
        }
    }

    private static <S> List<String> names(List<S> subscriptions, Function<S, String> name) {
        List<String> names = new ArrayList<>();
        subscriptions.forEach(subscription -> names.add(name.apply(subscription)));
        return names;
    }

    /**
     * The data is UTF-8 bytes, and the properties are an empty map rather than null.
     */
    private static PersistenceObject persistable(String data) {
        PersistenceObject persistable = new PersistenceObject();
        persistable.setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        persistable.setProperties(new HashMap<>());
        return persistable;
    }

    @Test
    public void activationAttachesToTheConfiguredSubscriptions() throws Exception {
        activate(river(), "dataSubscriptions", "temps");
        assertEquals("spillway1", spillway.getName());
        for (IDataSubscription subscription : adapter.getSubscriptions()) {
            // Only temps, the one name configured, gets the spillway's listener; pressures, which
            // the adapter also offers, gets none.
            assertEquals(subscription.getName(), subscription.getName().equals("temps") ? 1 : 0, subscription.getDataSubscriptionListeners().size());
        }
        assertEquals(1, adapter.getEdgeDataSubscriptions().get(0).getDataSubscriptionListeners().size());
    }

    @Test
    public void activationFailsWithoutADestination() throws Exception {
        try {
            // Removing the destination makes activate throw, and the message names the missing
            // property.
            activate(river(), "destination", null);
            fail("activated without a destination");
        } catch (SpillwayException e) {
            assertTrue(e.getMessage().contains("destination"));
        }
    }

    @Test
    public void readingsReachTheRiverAsOneJsonArrayWithTheSpillwayName() throws Exception {
        activate(river());
        gateway.publish("temps", new String[] {"21.5", "22.0"});
        String sent = sent();
        // Two readings become one transfer: the properties carry the spillway name and the
        // subscription, and the values are written as doubles in one JSON array. Only a prefix and
        // a fragment are matched, so the fields after "value" can vary.
        assertTrue(sent, sent.startsWith("{name=spillway1, subscription=temps} [{\"address\":\"temps\",\"value\":21.5,"));
        assertTrue(sent, sent.contains("},{\"address\":\"temps\",\"value\":22.0,") && sent.endsWith("}]"));
    }

    @Test
    public void edgeDataReachesTheRiverAsProtobufBytes() throws Exception {
        activate(river());
        gateway.publishedge("vibration", new String[] {"0.4", "0.7"});
        String sent = sent();
        assertTrue(sent, sent.startsWith("{name=spillway1, subscription=vibration} "));
        // Everything after the "} " that ends the properties is the raw payload, re-encoded with
        // ISO-8859-1 to get back the exact protobuf bytes.
        EdgeDataList list = EdgeDataList.parseFrom(sent.substring(sent.indexOf("} ") + 2).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(2, list.getEdgeDataCount());
        assertEquals(0.7, list.getEdgeData(1).getValue(), 0);
    }

    @Test
    public void withAStoreValuesAndPingsGoThroughItToTheRiver() throws Exception {
        RecordingStore store = new RecordingStore();
        // The store is bound before activation, and the storeforward setting names it "store", the
        // name RecordingStore activates with.
        spillway.addStoreForward(store);
        activate(river(), "storeforward", "store");
        assertSame(spillway, store.callback);

        gateway.publish("temps", new String[] {"1"});
        assertTrue(sent().contains("\"value\":1.0"));
        // The reading went through the store, which is why one item was added, and then on to the
        // river.
        assertEquals(1, store.added.size());

        RecordingPing ping = new RecordingPing("spillway1");
        publish("temps", ping);
        await(ping.pongs, 4);
        // With a store, the ping is ponged at four hops in this order, and the river's name,
        // cloud, is written into the ping's parameters.
        assertEquals(Arrays.asList("SPILLWAY_PRE_PROCESSOR COMPLETED", "SPILLWAY_POST_PROCESSOR COMPLETED",
                "STOREFORWARD_FORWARD COMPLETED", "RIVER COMPLETED"), ping.pongs);
        assertEquals("cloud", ping.getParams().get("river"));
    }

    @Test
    public void withAProcessTypeTheProcessorHandsTheValuesBackUntilItIsUnset() throws Exception {
        List<String> processed = new CopyOnWriteArrayList<>();
        // Records each call and then delegates to the stub; sent() below only succeeds because the
        // stub hands the values back to the spillway.
        spillway.setProcessor(new ProcessorStub() {
            @Override
            public void processValues(String processType, Map<String, String> properties, List<ITransferable> values, ISpillway to) {
                processed.add(processType + " values");
                super.processValues(processType, properties, values, to);
            }

            @Override
            public void processValues(String processType, Map<String, String> properties, EdgeDataList values, ISpillway to) {
                processed.add(processType + " edge data");
                super.processValues(processType, properties, values, to);
            }
        });
        activate(river(), "processType", "average");
        gateway.publish("temps", new String[] {"1"});
        assertTrue(sent().contains("\"value\":1.0"));
        gateway.publishedge("vibration", new String[] {"2"});
        sent();
        assertEquals(Arrays.asList("average values", "average edge data"), processed);

        // After the processor is unset, values are transferred directly, so the list stays at the
        // two earlier calls.
        spillway.unsetProcessor(null);
        gateway.publish("temps", new String[] {"3"});
        assertTrue(sent().contains("\"value\":3.0"));
        assertEquals(2, processed.size());
    }

    @Test
    public void pingsArePongedAndPassedToTheRiverInBothForms() throws Exception {
        activate(river());
        RecordingPing ping = new RecordingPing("spillway1");
        publish("temps", ping);
        await(ping.pongs, 3);
        assertEquals(Arrays.asList("SPILLWAY_PRE_PROCESSOR COMPLETED", "SPILLWAY_POST_PROCESSOR COMPLETED", "RIVER COMPLETED"), ping.pongs);

        // A ping in edge form, aimed at spillway1, is passed to the river's route; index 1 because
        // the temps ping above was the first that the river recorded.
        gateway.pingedge("vibration", new String[] {"spillway1"});
        await(river.pings, 2);
        Map<String, Object> params = river.pings.get(1).getParams();
        assertEquals("spillway1", params.get("spillway"));
        assertEquals("cloud", params.get("river"));
        // Pings only go to the route; they are never sent as data.
        assertTrue(river.sent.isEmpty());
    }

    @Test
    public void pingsForNoSpillwayOrAnotherOneGoNoFurther() throws Exception {
        activate(river());
        RecordingPing unnamed = new RecordingPing(null);
        RecordingPing other = new RecordingPing("spillway2");
        // A ping with no spillway name is ponged FAILED at the pre-processor, while one for
        // another spillway is ignored without any pong.
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(unnamed));
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(other));
        assertEquals(Collections.singletonList("SPILLWAY_PRE_PROCESSOR FAILED"), unnamed.pongs);
        assertEquals(Collections.emptyList(), other.pongs);

        gateway.pingedge("vibration", new String[0]);
        gateway.pingedge("vibration", new String[] {"spillway2"});
        // There is nothing to wait for when nothing should arrive, so a fixed pause stands in for
        // a poll.
        Thread.sleep(300);
        assertTrue(river.pings.isEmpty() && river.sent.isEmpty());
    }

    @Test
    public void pingsWithoutARouteArePongedFailed() throws Exception {
        // The store is named in the configuration but not bound, and no river is bound yet.
        activate(null, "storeforward", "store");
        RecordingPing noRiver = new RecordingPing("spillway1");
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(noRiver));
        RecordingPing noRiverForward = new RecordingPing("spillway1");
        // Forwarding a ping with no river gives a single STOREFORWARD_FORWARD FAILED pong.
        spillway.forward(noRiverForward);

        bind(river());
        river.validates = false;
        RecordingPing noRiverRoute = new RecordingPing("spillway1");
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(noRiverRoute));
        RecordingPing noRiverRouteForward = new RecordingPing("spillway1");
        spillway.forward(noRiverRouteForward);

        // The river still has no route here, so noStoreRoute lacks both the store's route and the
        // river's route.
        RecordingStore store = new RecordingStore();
        store.validates = false;
        spillway.addStoreForward(store);
        RecordingPing noStoreRoute = new RecordingPing("spillway1");
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(noStoreRoute));

        for (RecordingPing ping : Arrays.asList(noRiver, noRiverRoute, noStoreRoute)) {
            assertEquals(Arrays.asList("SPILLWAY_PRE_PROCESSOR COMPLETED", "SPILLWAY_POST_PROCESSOR FAILED"), ping.pongs);
        }
        assertEquals(Collections.singletonList("STOREFORWARD_FORWARD FAILED"), noRiverForward.pongs);
        assertEquals(Collections.singletonList("STOREFORWARD_FORWARD FAILED"), noRiverRouteForward.pongs);
    }

    @Test
    public void forwardFailsWithoutARiverAndReportsTheRiversStatus() throws Exception {
        activate(null);
        try {
            // Without a river, forward throws instead of returning FAILED, and the message names
            // the configured destination, cloud.
            spillway.forward(persistable("x"));
            fail("forwarded without a river");
        } catch (StoreForwardException e) {
            assertTrue(e.getMessage().contains("cloud"));
        }
        bind(river());
        assertEquals(ForwardStatus.SUCCESSFUL, spillway.forward(persistable("x")));

        // Its folder is a file, so the payload can't be written there. Binding this second river
        // named cloud makes forward use it, and forward now returns FAILED.
        RecordingRiver failing = new RecordingRiver(folder.newFile());
        bind(failing);
        assertEquals(ForwardStatus.FAILED, spillway.forward(persistable("x")));
    }

    @Test
    public void emptyOrNullValuesSendNothing() throws Exception {
        activate(river());
        // A null list, an empty list, a list holding only null, a null edge list, an empty edge
        // list and a direct transfer of an empty edge list must each send nothing.
        spillway.processAndTransferData(null, (List<ITransferable>) null);
        spillway.processAndTransferData(null, new ArrayList<ITransferable>());
        spillway.processAndTransferData(null, Collections.<ITransferable>singletonList(null));
        spillway.processAndTransferData(null, (EdgeDataList) null);
        spillway.processAndTransferData(null, EdgeDataList.getDefaultInstance());
        spillway.transferData(EdgeDataList.getDefaultInstance(), null);
        assertNull(river.sent.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void riversStoresAndAdaptersBoundAfterActivationAreUsedUntilRemoved() throws Exception {
        activate(null, "storeforward", "store");
        // The river is bound only after activation and is still picked up.
        bind(river());
        gateway.publish("temps", new String[] {"1"});
        sent();
        // Once the river is removed, forward throws as if none had ever been bound; binding it
        // again restores sending.
        spillway.removeRiverSend(river);
        try {
            spillway.forward(persistable("x"));
            fail("forwarded on a removed river");
        } catch (StoreForwardException e) {
            // expected
        }
        bind(river);

        RecordingStore store = new RecordingStore();
        spillway.addStoreForward(store);
        assertSame(spillway, store.callback);
        // While the store is bound, transferData goes through it; after it is removed, the next
        // value goes straight to the river, so the store keeps one item.
        spillway.transferData(Collections.<ITransferable>singletonList(new PDataValue("temps", 2)), null);
        sent();
        spillway.removeStoreForward(store);
        spillway.transferData(Collections.<ITransferable>singletonList(new PDataValue("temps", 3)), null);
        assertTrue(sent().contains("\"value\":3.0"));
        assertEquals(1, store.added.size());

        // An adapter added after activation gets listeners only on configured names: pressures and
        // vibration, but not other.
        SubscriptionAdapterStub second = adapter("pressures|other", "vibration");
        spillway.addMachineAdapter(second);
        assertEquals(1, second.getSubscriptions().get(0).getDataSubscriptionListeners().size());
        assertEquals(0, second.getSubscriptions().get(1).getDataSubscriptionListeners().size());
        assertEquals(1, second.getEdgeDataSubscriptions().get(0).getDataSubscriptionListeners().size());
        spillway.removeMachineAdapter(second);
        assertEquals(0, second.getSubscriptions().get(0).getDataSubscriptionListeners().size());
        assertEquals(0, second.getEdgeDataSubscriptions().get(0).getDataSubscriptionListeners().size());
        // Once the adapter is removed, reconfiguring it to offer temps attaches nothing, because
        // the spillway no longer watches it.
        second.configure(Collections.singletonMap("dataSubscriptions", "pressures|temps"));
        assertEquals(0, second.getSubscriptions().get(1).getDataSubscriptionListeners().size());
    }

    @Test
    public void subscriptionsAddedAndRemovedByAnAdapterAreAttachedAndDetached() throws Exception {
        activate(river(), "dataSubscriptions", "temps|flow", "edgeDataSubscriptions", "vibration|shock");
        Map<String, Object> properties = new HashMap<>();
        properties.put("dataSubscriptions", "temps|flow|other");
        properties.put("edgeDataSubscriptions", "vibration|shock");
        adapter.configure(properties);
        // flow and shock are kept here because the next reconfigure drops them from the adapter's
        // lists, and the test still has to check their listeners.
        IDataSubscription flow = adapter.getSubscriptions().get(1);
        IEdgeDataSubscription shock = adapter.getEdgeDataSubscriptions().get(1);
        assertEquals(1, flow.getDataSubscriptionListeners().size());
        // other is offered but not configured, so it stays without a listener.
        assertEquals(0, adapter.getSubscriptions().get(2).getDataSubscriptionListeners().size());
        assertEquals(1, shock.getDataSubscriptionListeners().size());

        properties.put("dataSubscriptions", "temps");
        properties.put("edgeDataSubscriptions", "vibration");
        adapter.configure(properties);
        assertEquals(0, flow.getDataSubscriptionListeners().size());
        assertEquals(0, shock.getDataSubscriptionListeners().size());
    }

    @Test
    public void queriesListTheAdaptersSubscriptionsThatAreConfigured() throws Exception {
        // This adapter is registered with the gateway before activate adds the default one, so its
        // pressures comes first. Each adapter contributes its own matching subscription, so
        // pressures appears twice; shock isn't configured and is left out.
        gateway.addMachineAdapter(adapter("flow|pressures", "shock"));
        activate(river());
        assertEquals(Arrays.asList("pressures", "temps", "pressures"), names(spillway.getDataSubscriptions(), IDataSubscription::getName));
        assertEquals(Collections.singletonList("vibration"), names(spillway.getEdgeDataSubscriptions(), IEdgeDataSubscription::getName));
    }

    @Test(timeout = 30000)
    public void forwardGivesUpAfterTheSendTimeoutAndTheCleanupDropsThePendingTransfer() throws Exception {
        // Lowered so that the cleanup of timed-out transfers runs within the 300 ms pause below.
        spillway.TIMEOUT_CLEANUP_INTERVAL = 100;
        activate(river());
        river.answers = false;
        long start = System.currentTimeMillis();
        assertEquals(ForwardStatus.FAILED, spillway.forward(persistable("x")));
        // The river never answers, so forward waits the whole default send timeout of 10 seconds
        // before giving FAILED.
        assertTrue(System.currentTimeMillis() - start >= 10000);

        // a status that comes after the cleanup is ignored, so the next silent transfer fails too
        Thread.sleep(300);
        spillway.transferStatusChange(new TransferStatus(river.lastSilent, TransferStatus.State.SUCCESSFUL));
        // This second silent forward also waits 10 seconds, so the test needs about 20 of its 30
        // seconds.
        assertEquals(ForwardStatus.FAILED, spillway.forward(persistable("x")));
    }

    @Test
    public void deactivateDetachesTheListenersAndTheStoreCallback() throws Exception {
        RecordingStore store = new RecordingStore();
        spillway.addStoreForward(store);
        activate(river(), "storeforward", "store");
        // Deactivation must remove every listener the spillway attached and clear the store's
        // callback.
        spillway.deactivate(null);
        for (IDataSubscription subscription : adapter.getSubscriptions()) {
            assertTrue(subscription.getDataSubscriptionListeners().isEmpty());
        }
        assertTrue(adapter.getEdgeDataSubscriptions().get(0).getDataSubscriptionListeners().isEmpty());
        assertNull(store.callback);
    }
}
