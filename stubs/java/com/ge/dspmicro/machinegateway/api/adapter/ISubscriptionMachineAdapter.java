package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;

/**
 * Stand-in for the gateway's API (stubs/): a machine adapter that publishes on named subscriptions.
 */
public interface ISubscriptionMachineAdapter extends IMachineAdapter {

    List<IDataSubscription> getSubscriptions();

    List<IEdgeDataSubscription> getEdgeDataSubscriptions();

    void addSubscriptionAdapterListener(ISubscriptionAdapterListener listener);

    void removeSubscriptionAdapterListener(ISubscriptionAdapterListener listener);
}
