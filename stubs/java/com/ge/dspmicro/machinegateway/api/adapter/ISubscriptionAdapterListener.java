package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Stand-in for the gateway's API (stubs/): told when an adapter adds or removes a subscription.
 */
public interface ISubscriptionAdapterListener {

    void subscriptionAdded(IDataSubscription subscription);

    void subscriptionRemoved(IDataSubscription subscription);

    void subscriptionAdded(IEdgeDataSubscription subscription);

    void subscriptionRemoved(IEdgeDataSubscription subscription);
}
