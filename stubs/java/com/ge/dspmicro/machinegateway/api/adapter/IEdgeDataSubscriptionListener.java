package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the gateway's API (stubs/): receives the edge data of an edge data subscription.
 */
public interface IEdgeDataSubscriptionListener {

    UUID getId();

    void onDataUpdate(ISubscriptionMachineAdapter sender, Map<String, String> transferProperties, EdgeDataList data);

    void onDataError(ISubscriptionMachineAdapter sender);

    void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId);
}
