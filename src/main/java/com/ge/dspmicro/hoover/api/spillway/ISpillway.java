package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscription;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A spillway takes the values of its subscriptions, optionally has them processed, and transfers them on a river.
 */
public interface ISpillway {

    UUID getId();

    String getName();

    /**
     * @deprecated use {@link #transferData(List, Map)}
     */
    @Deprecated
    void transferData(List<ITransferable> values);

    /**
     * Transfer the values as they are, with the given transfer properties.
     */
    void transferData(List<ITransferable> values, Map<String, String> properties);

    /**
     * Transfer the edge data as it is, with the given transfer properties.
     */
    void transferData(EdgeDataList edgeDataList, Map<String, String> properties);

    /**
     * @deprecated use {@link #getEdgeDataSubscriptions()}
     */
    @Deprecated
    List<IDataSubscription> getDataSubscriptions();

    List<IEdgeDataSubscription> getEdgeDataSubscriptions();

    /**
     * @deprecated use {@link #processAndTransferData(Map, List)}
     */
    @Deprecated
    void processAndTransferData(List<ITransferable> values);

    /**
     * Hand the values to the processor of the configured process type, else transfer them.
     */
    void processAndTransferData(Map<String, String> properties, List<ITransferable> values);

    /**
     * Hand the edge data to the processor of the configured process type, else transfer it.
     */
    void processAndTransferData(Map<String, String> properties, EdgeDataList edgeDataList);
}
