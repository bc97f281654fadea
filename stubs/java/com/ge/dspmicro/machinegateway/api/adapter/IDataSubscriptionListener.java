package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the gateway's API (stubs/): receives the readings of a data subscription.
 */
public interface IDataSubscriptionListener {

    UUID getId();

    void onDataUpdate(ISubscriptionMachineAdapter sender, Map<String, String> transferProperties, List<PDataValue> values);

    void onDataError(ISubscriptionMachineAdapter sender);

    void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId);
}
