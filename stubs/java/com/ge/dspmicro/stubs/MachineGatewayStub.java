package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.machinegateway.api.IMachineGateway;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.predixmachine.datamodel.datacomm.DataCategory;
import com.ge.predixmachine.datamodel.datacomm.EdgeData;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the machine gateway, the host program of the adapters: the gateway over the bound machine adapters.
 * Its Gogo commands (scope gateway) stand in for the devices: they publish readings and route-validation pings
 * on the adapters' subscriptions.
 */
@Component(provide = IMachineGateway.class,
        properties = {"osgi.command.scope=gateway", "osgi.command.function=publish|publishedge|ping|pingedge"})
public class MachineGatewayStub implements IMachineGateway {

    private final List<IMachineAdapter> adapters = new CopyOnWriteArrayList<>();

    @Reference(type = '*')
    public void addMachineAdapter(IMachineAdapter adapter) {
        adapters.add(adapter);
    }

    public void removeMachineAdapter(IMachineAdapter adapter) {
        adapters.remove(adapter);
    }

    @Override
    public List<IMachineAdapter> getMachineAdapters() {
        return adapters;
    }

    @Override
    public void addDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IDataSubscription subscription : adapter.getSubscriptions()) {
                if (subscriptionNames.contains(subscription.getName()) && !subscription.getDataSubscriptionListeners().contains(listener)) {
                    subscription.addDataSubscriptionListener(listener);
                }
            }
        }
    }

    @Override
    public void removeDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener) {
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IDataSubscription subscription : adapter.getSubscriptions()) {
                if (subscriptionNames.contains(subscription.getName())) {
                    subscription.removeDataSubscriptionListener(listener);
                }
            }
        }
    }

    @Override
    public void addEdgeDataSubscriptionListener(List<String> subscriptionNames, IEdgeDataSubscriptionListener listener) {
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IEdgeDataSubscription subscription : adapter.getEdgeDataSubscriptions()) {
                if (subscriptionNames.contains(subscription.getName()) && !subscription.getDataSubscriptionListeners().contains(listener)) {
                    subscription.addDataSubscriptionListener(listener);
                }
            }
        }
    }

    @Override
    public void removeEdgeDataSubscriptionListener(List<String> subscriptionNames, IEdgeDataSubscriptionListener listener) {
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IEdgeDataSubscription subscription : adapter.getEdgeDataSubscriptions()) {
                if (subscriptionNames.contains(subscription.getName())) {
                    subscription.removeDataSubscriptionListener(listener);
                }
            }
        }
    }

    /** Gogo: publish readings to a data subscription, e.g. {@code gateway:publish temps 21.5 22.0}. */
    public String publish(String subscription, String[] values) {
        List<PDataValue> readings = new ArrayList<>();
        for (String value : values) {
            readings.add(new PDataValue(subscription, Double.parseDouble(value)));
        }
        return publish(subscription, readings);
    }

    /** Gogo: publish readings to an edge data subscription, e.g. {@code gateway:publishedge vibration 0.4 0.7}. */
    public String publishedge(String subscription, String[] values) {
        EdgeDataList.Builder edgeDataList = EdgeDataList.newBuilder();
        for (String value : values) {
            edgeDataList.addEdgeData(EdgeData.newBuilder().setNodeId(subscription).setValue(Double.parseDouble(value)));
        }
        return publish(subscription, edgeDataList.build());
    }

    /** Gogo: send a route-validation ping on a data subscription to the named spillway (none named: no spillway param). */
    public String ping(String subscription, String[] spillway) {
        Map<String, Object> params = new HashMap<>();
        if (spillway.length > 0) {
            params.put("spillway", spillway[0]);
        }
        return publish(subscription, Collections.<PDataValue>singletonList(new PingMessage(UUID.randomUUID(), params)));
    }

    /** Gogo: send a route-validation ping as edge data of category PING to the named spillway. */
    public String pingedge(String subscription, String[] spillway) {
        EdgeData.Builder ping = EdgeData.newBuilder().setNodeId(UUID.randomUUID().toString()).setCategory(DataCategory.PING);
        if (spillway.length > 0) {
            ping.putCustom("spillway", spillway[0]);
        }
        return publish(subscription, EdgeDataList.newBuilder().addEdgeData(ping).build());
    }

    private String publish(String name, List<PDataValue> values) {
        int listeners = 0;
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IDataSubscription subscription : adapter.getSubscriptions()) {
                if (subscription.getName().equals(name)) {
                    for (IDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
                        listener.onDataUpdate(adapter, transferProperties(name), values);
                        listeners++;
                    }
                }
            }
        }
        return "published " + values.size() + " values to " + listeners + " listeners";
    }

    private String publish(String name, EdgeDataList edgeDataList) {
        int listeners = 0;
        for (ISubscriptionMachineAdapter adapter : subscriptionAdapters()) {
            for (IEdgeDataSubscription subscription : adapter.getEdgeDataSubscriptions()) {
                if (subscription.getName().equals(name)) {
                    for (IEdgeDataSubscriptionListener listener : subscription.getDataSubscriptionListeners()) {
                        listener.onDataUpdate(adapter, transferProperties(name), edgeDataList);
                        listeners++;
                    }
                }
            }
        }
        return "published " + edgeDataList.getEdgeDataCount() + " edge data to " + listeners + " listeners";
    }

    private static Map<String, String> transferProperties(String subscription) {
        Map<String, String> properties = new HashMap<>();
        properties.put("subscription", subscription);
        return properties;
    }

    private List<ISubscriptionMachineAdapter> subscriptionAdapters() {
        List<ISubscriptionMachineAdapter> subscriptionAdapters = new ArrayList<>();
        for (IMachineAdapter adapter : adapters) {
            if (adapter instanceof ISubscriptionMachineAdapter) {
                subscriptionAdapters.add((ISubscriptionMachineAdapter) adapter);
            }
        }
        return subscriptionAdapters;
    }
}
