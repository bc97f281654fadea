package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionAdapterListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Stand-in for a machine adapter (the devices' side of the gateway), one per factory configuration
 * com.ge.dspmicro.stubs.adapter: dataSubscriptions and edgeDataSubscriptions name its subscriptions ("a|b").
 * A changed configuration adds and removes subscriptions and tells the adapter's listeners.
 */
@Component(name = "com.ge.dspmicro.stubs.adapter", provide = IMachineAdapter.class,
        configurationPolicy = ConfigurationPolicy.require)
public class SubscriptionAdapterStub implements ISubscriptionMachineAdapter {

    private final List<DataSubscription> subscriptions = new CopyOnWriteArrayList<>();
    private final List<EdgeDataSubscription> edgeDataSubscriptions = new CopyOnWriteArrayList<>();
    private final List<ISubscriptionAdapterListener> listeners = new CopyOnWriteArrayList<>();

    @Activate
    @Modified
    public synchronized void configure(Map<String, ?> properties) {
        update(subscriptions, properties.get("dataSubscriptions"), DataSubscription::new,
                ISubscriptionAdapterListener::subscriptionAdded, ISubscriptionAdapterListener::subscriptionRemoved);
        update(edgeDataSubscriptions, properties.get("edgeDataSubscriptions"), EdgeDataSubscription::new,
                ISubscriptionAdapterListener::subscriptionAdded, ISubscriptionAdapterListener::subscriptionRemoved);
    }

    private <S extends Subscription<?>> void update(List<S> current, Object configured, Function<String, S> create,
            BiConsumer<ISubscriptionAdapterListener, S> added, BiConsumer<ISubscriptionAdapterListener, S> removed) {
        List<String> names = new ArrayList<>();
        for (String name : configured instanceof String[] ? (String[]) configured : String.valueOf(configured == null ? "" : configured).split("\\s*\\|\\s*")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        for (S subscription : current) {
            if (!names.remove(subscription.getName())) {
                current.remove(subscription);
                listeners.forEach(listener -> removed.accept(listener, subscription));
            }
        }
        for (String name : names) {
            S subscription = create.apply(name);
            current.add(subscription);
            listeners.forEach(listener -> added.accept(listener, subscription));
        }
    }

    @Override
    public List<IDataSubscription> getSubscriptions() {
        return new ArrayList<>(subscriptions);
    }

    @Override
    public List<IEdgeDataSubscription> getEdgeDataSubscriptions() {
        return new ArrayList<>(edgeDataSubscriptions);
    }

    @Override
    public void addSubscriptionAdapterListener(ISubscriptionAdapterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeSubscriptionAdapterListener(ISubscriptionAdapterListener listener) {
        listeners.remove(listener);
    }

    /** A named subscription and its listeners. */
    static class Subscription<L> {
        private final String name;
        private final List<L> listeners = new CopyOnWriteArrayList<>();

        Subscription(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<L> getDataSubscriptionListeners() {
            return listeners;
        }

        public void addDataSubscriptionListener(L listener) {
            listeners.add(listener);
        }

        public void removeDataSubscriptionListener(L listener) {
            listeners.remove(listener);
        }
    }

    static class DataSubscription extends Subscription<IDataSubscriptionListener> implements IDataSubscription {
        DataSubscription(String name) {
            super(name);
        }
    }

    static class EdgeDataSubscription extends Subscription<IEdgeDataSubscriptionListener> implements IEdgeDataSubscription {
        EdgeDataSubscription(String name) {
            super(name);
        }
    }
}
