package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.hoover.api.processor.IProcessor;
import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a processor: hands the values back to the spillway unchanged, whatever the process type.
 */
@Component(provide = IProcessor.class)
public class ProcessorStub implements IProcessor {

    private static Logger _logger = LoggerFactory.getLogger(ProcessorStub.class);

    @Override
    public void processValues(String processType, Map<String, String> properties, List<ITransferable> values, ISpillway spillway) {
        _logger.info("Processor " + processType + " passes " + values.size() + " values back to spillway " + spillway.getName());
        spillway.transferData(values, properties);
    }

    @Override
    public void processValues(String processType, Map<String, String> properties, EdgeDataList edgeDataList, ISpillway spillway) {
        _logger.info("Processor " + processType + " passes " + edgeDataList.getEdgeDataCount() + " edge data back to spillway " + spillway.getName());
        spillway.transferData(edgeDataList, properties);
    }
}
