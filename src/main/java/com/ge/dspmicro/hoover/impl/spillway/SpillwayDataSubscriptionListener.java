/*
 * Receives machine-adapter data updates for one spillway and hands each batch to that spillway on
 * a worker thread. Each call takes the listener's own lock and waits for the previous batch's task
 * before submitting the next one. As a result, batches reach the spillway one after another in
 * lock order, and the calling thread blocks while an earlier transfer is still running. Errors and
 * subscription deletions are ignored, and close stops the pool.
 */
package com.ge.dspmicro.hoover.impl.spillway;

import com.ge.dspmicro.hoover.api.spillway.ISpillway;
import com.ge.dspmicro.hoover.impl.util.HooverResources;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.ITransferable;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SpillwayDataSubscriptionListener associated a specific spillway
 */
public class SpillwayDataSubscriptionListener implements IDataSubscriptionListener, Closeable  {

    /** Logger */
    static Logger _logger = LoggerFactory.getLogger(SpillwayDataSubscriptionListener.class);
    static HooverResources _resources = HooverResources.getInstance();

	/**
	 * Random identity returned by getId, fixed for the listener's lifetime.
	 */
	private UUID uid = UUID.randomUUID();
    ISpillway spillway;
    /**
     * Worker threads for ProcessDataRunnable; because onDataUpdate waits for the prior task before
     * submitting, tasks run one after another unless that wait is interrupted.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Future of the most recent task, read and replaced only inside synchronized (this).
     */
    private Future<?> prevSubmit = null;

    public SpillwayDataSubscriptionListener(ISpillway spillway) {
    	this.spillway = spillway;
    }
    
    @Override
    public UUID getId() {
        return uid;
    }

    /**
     * @deprecated the onDataUpdate call without subscription properties is deprecated, use the method with subscription properties instead.
     * @param sender
     * @param values
     */
    @Deprecated
	public void onDataUpdate(ISubscriptionMachineAdapter sender, List<PDataValue> values) {
        // Delegates with null transfer properties, which the spillway then receives as its
        // properties map.
        onDataUpdate(sender,null,values);
    }

    @Override
    public void onDataUpdate(ISubscriptionMachineAdapter sender, Map<String, String> transferProperties, List<PDataValue> values) {
        // ignore the null values
        if (values == null)
            return;

        // A listener built without a spillway drops every update.
        if (spillway==null)
            return;

        // kick off a thread that will transfer the data to spillway
        synchronized (this) {
            // The isDone check skips the blocking get when the prior task has already finished.
            if (prevSubmit != null && !prevSubmit.isDone()) {
                // Previous message has not finished.  Wait to start next one.
                try {
                    // An interruption or an exception thrown by the previous task is swallowed
                    // here, and the new batch is still submitted.
                    prevSubmit.get();
                } catch (InterruptedException | ExecutionException e) {
                    // ignore
                }
            }
            // The list and map are passed by reference, not copied, so later changes by the sender
            // are visible to the task.
            prevSubmit = threadPool.submit(new ProcessDataRunnable(transferProperties, values, spillway));
        }
        
	}

    @Override
    public void onDataError(ISubscriptionMachineAdapter sender) {
        // ignore
    }

    /* (non-Javadoc)
     * @see com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener#onSubscriptionDelete(com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter, java.util.UUID)
     */
    @Override
    public void onSubscriptionDelete(ISubscriptionMachineAdapter sender, UUID subscriptionId) {
        // ignore
        
    }
    
    @Override
    public void close() throws IOException {
        // Interrupts a running task and drops queued ones; a later onDataUpdate then gets
        // RejectedExecutionException from submit.
        threadPool.shutdownNow();
    }

    /**
     * Carries one batch, its properties and the spillway captured at submit time.
     */
    private class ProcessDataRunnable implements Runnable {
        List<PDataValue> values;
        ISpillway processSpillway;
    	Map<String, String> properties;
        public ProcessDataRunnable(Map<String, String> transferProperties, List<PDataValue> values, ISpillway spillway) {
            this.values = values;
            this.processSpillway = spillway;
            this.properties = transferProperties;
        }

        @Override
        public void run() {
            // convert the values to transfer objects
            List<ITransferable> data = new ArrayList<>();
            // Copies each PDataValue into a list of ITransferable, the element type that
            // processAndTransferData takes.
            for(int i=0; i< values.size(); i++){
                data.add(values.get(i));
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("SpillwayDataSubscriptionListener.start_processing", values.size()));
            }
            // An exception here ends only this task; it is held in the task's Future, which the
            // next onDataUpdate ignores.
            processSpillway.processAndTransferData(properties, data);
        }
    }
    
   


}
