/*
 * Declares the gateway calls for attaching or detaching listeners by subscription name and listing
 * adapters.
 */
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;

import java.util.List;

/**
 * Stand-in for the gateway's API (stubs/): the machine gateway over its machine adapters.
 */
public interface IMachineGateway {

    void addDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(List<String> subscriptionNames, IDataSubscriptionListener listener);

    void addEdgeDataSubscriptionListener(List<String> subscriptionNames, IEdgeDataSubscriptionListener listener);

    void removeEdgeDataSubscriptionListener(List<String> subscriptionNames, IEdgeDataSubscriptionListener listener);

    List<IMachineAdapter> getMachineAdapters();
}
