package com.ge.dspmicro.hoover.api.processor;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.List;
import java.util.Map;

/**
 * Processes a spillway's values for a process type and hands the result back to the spillway for transfer.
 */
public interface IProcessor {

    void processValues(String processType, Map<String, String> properties, List<ITransferable> values, ISpillway spillway);

    void processValues(String processType, Map<String, String> properties, EdgeDataList edgeDataList, ISpillway spillway);
}
