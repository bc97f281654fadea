package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

/**
 * Stand-in for the gateway's API (stubs/): a named subscription of readings and its listeners.
 */
public interface IDataSubscription {

    String getName();

    List<IDataSubscriptionListener> getDataSubscriptionListeners();

    void addDataSubscriptionListener(IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(IDataSubscriptionListener listener);
}
