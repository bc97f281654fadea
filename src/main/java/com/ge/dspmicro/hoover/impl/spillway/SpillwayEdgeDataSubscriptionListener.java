/*
 * Passes each EdgeDataList update for one spillway to that spillway on a worker thread, as an
 * edge-data counterpart of the plain data listener. Inside synchronized (this), each call first
 * waits for the previously submitted task. Transfers therefore run one after another, and callers
 * block behind a running transfer. Errors and subscription deletions are ignored, and close shuts
 * the pool down.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.predixmachine.datamodel.datacomm.EdgeDataList;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpillwayEdgeDataSubscriptionListener implements IEdgeDataSubscriptionListener, Closeable {

    private static Logger _logger = LoggerFactory.getLogger(SpillwayEdgeDataSubscriptionListener.class);

	/**
	 * Random id created per instance and returned by getId.
	 */
	private UUID uid;
    ISpillway spillway;
    private ExecutorService threadPool;
    /**
     * Future of the last submitted task, read and replaced only under the listener's monitor.
     */
    private Future<?> prevSubmit;

    public SpillwayEdgeDataSubscriptionListener(ISpillway spillway) {
        this.uid = UUID.randomUUID();
        this.threadPool = Executors.newCachedThreadPool();
        this.prevSubmit = null;
        this.spillway = spillway;
    }


    /* (non-Javadoc)
     * @see com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener#getId()
     */
    @Override
    public UUID getId() {
        return this.uid;
    }

    /* (non-Javadoc)
     * @see com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener#onDataError(com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter)
     */
    @Override
    public void onDataError(ISubscriptionMachineAdapter sender) {
        
    }

    /* (non-Javadoc)
     * @see com.ge.dspmicro.machinegateway.api.adapter.IEdgeDataSubscriptionListener#onSubscriptionDelete(com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter, java.util.UUID)
     */
    @Override
    public void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId) {
        
    }

    
    @Override
    public void close() throws IOException {
        // shutdownNow interrupts a running transfer; submitting after this throws
        // RejectedExecutionException.
        this.threadPool.shutdownNow();
    }
    

    @Override
    public void onDataUpdate(ISubscriptionMachineAdapter sender, Map<String, String> transferProperties, EdgeDataList data) {
        // The message calls data.toString(), so it is built only when debug logging is enabled.
        if (_logger.isDebugEnabled()) {
        	_logger.info(this.getClass().getSimpleName() + " received data in onDataUpdate: " + data.toString());
        }
        // wait for the previous transfer before submitting the next one
        synchronized (this) {
            // There is no isDone check, but get on a finished future returns at once;
            // interruptions and failures of the previous task are swallowed.
            if (prevSubmit != null) {
                try {
                    prevSubmit.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
            }
            // Data and properties are handed to the task by reference, without copying.
            this.prevSubmit = this.threadPool.submit(new ProcessDataRunnable(data, transferProperties));
        }
    	
    }
    
    /**
     * Holds one batch; run reads the outer listener's spillway field when it executes, not at
     * submit time.
     */
    private class ProcessDataRunnable implements Runnable {
        private EdgeDataList edgeDataList;
    	private Map<String, String> props;

    	ProcessDataRunnable(final EdgeDataList edgeDataList, final Map<String, String> props) {
            this.edgeDataList = edgeDataList;
            this.props = props;
        }


		@Override
        public void run() {
        	spillway.processAndTransferData(this.props, this.edgeDataList);
        }
    }

}
