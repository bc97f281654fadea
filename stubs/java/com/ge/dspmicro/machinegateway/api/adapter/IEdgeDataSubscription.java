package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

/**
 * Stand-in for the gateway's API (stubs/): a named subscription of edge data and its listeners.
 */
public interface IEdgeDataSubscription {

    String getName();

    List<IEdgeDataSubscriptionListener> getDataSubscriptionListeners();

    void addDataSubscriptionListener(IEdgeDataSubscriptionListener listener);

    void removeDataSubscriptionListener(IEdgeDataSubscriptionListener listener);
}
