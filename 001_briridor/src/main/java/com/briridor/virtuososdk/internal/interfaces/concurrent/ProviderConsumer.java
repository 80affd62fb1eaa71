package com.briridor.virtuososdk.internal.interfaces.concurrent;

import java.lang.reflect.Array;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Support of Consumer provider threading models
 */
public final class ProviderConsumer {

    private ProviderConsumer(){}
    
    /**
     * Threading model implementation 
     * An object builder is used to construct a fixed number of IConsumable objects,
     * each served by its own worker thread and LinkedBlockingQueue.
     * A data builder provides the data holders passed to the Consume calls.
     */
    public static final class ProviderConsumerQueueMgr<T extends IConsumable.IConsumableData<Data>, Data> 
        implements IConsumableObjectProvider 
    {
        private AtomicBoolean released = new AtomicBoolean(false);
        
        /**
         * Starts num_writers workers with handles 0 to num_writers-1, each bound to one consumable
         * built from consumable_builder and to its own unbounded queue.
         */
        public ProviderConsumerQueueMgr(int num_writers,
                int max_buffer_size,
                int max_mem_usage_for_buffers,
                IBuilder<IConsumable<T, Data>> consumable_builder,
                IBuilder<Data> data_builder) {

            dataBuilder = data_builder;
            int num_buffers = max_mem_usage_for_buffers / max_buffer_size;
            AtomicInteger writer_with_most_items = new AtomicInteger(0);
            
            // create the queue for handle pool --- is filled with all available handles from workers
            freeHandles = new LinkedBlockingQueue<Integer>(num_writers);
            
            // create a worker thread for each writer
            workers = (QueueWorker[]) Array.newInstance(QueueWorker.class, num_writers);
            
            // One pool thread per worker, because every worker holds its thread until it takes its
            // end marker.
            executor = Executors.newFixedThreadPool(num_writers, new CnCThreadFactory("consumers"));
            
            for (int i = 0; i < num_writers; i++){
            	try {
                // freeHandles has capacity num_writers, so this put always fits. A handle is
                // queued before its worker exists.
                freeHandles.put(i);
	            	workers[i] = new QueueWorker(consumable_builder.build(),  new LinkedBlockingQueue<ProviderConsumerQueueMgr<T, Data>.QueueItem>());
	            	executor.execute(workers[i]);
            	} catch (InterruptedException e) {
            		e.printStackTrace();
            		break;
            	}
            }
        }
        
        /**
         * Request a thread handle for a consumer.
         * blocking call until a consumer is free
         * @return An int which is used by clients as the first param of put, or -1 once released.
         * Must be returned with releaseQueue so the handle can be reused
         * @throws InterruptedException if interrupted while waiting for a free handle 
         */
        public Integer requestQueue() throws InterruptedException {
            // The released check runs under the same lock that Release holds while it refills
            // freeHandles with -1 entries. The take waits outside it so releaseQueue and Release
            // can still run.
            synchronized(lock){
            	if(released.get()){
            		return -1;
            	}
            }
            Integer handle = freeHandles.take();
            if(handle == -1){
                // Keep the -1 entry available for any other waiting requester.
                freeHandles.offer(handle);
            }
            return handle;
        }
        
        /**
         * Release a handle to the queue
         * @param handle The handle to return to the queue for reuse
         * @throws InterruptedException
         */
        public void releaseQueue(int handle) throws InterruptedException {
            synchronized (lock){
            	// A -1 handle, or any handle returned after Release, is dropped. Only the -1
            	// entries stay in freeHandles once released.
            	if(!released.get() && handle!=-1){
            		freeHandles.put(handle);
            	}
            }   
        }
        
        /** Wrap the data and put it onto the queue handled by the thread
         * identified by the specified handle.
         * @param handle
         * @throws InterruptedException
         */
        public void put(int handle, T data) throws InterruptedException {
        	// Data sent with the -1 handle, or sent after Release, is silently dropped.
        	if(!released.get() && handle!=-1){
        		workers[handle].enqueue(new DataItem(data));
        	}
        }
        
        public boolean hasTasks(int handle){
        	// The -1 handle never has pending work.
        	if(handle==-1){
        		return false;
        	} else {
        		return workers[handle].hasPending();
        	}
        }
        
        /** Build the data holder to use as param to iConsumable Consume method 
         * from the dataBuilder
         */
        @Override
        public Data dataHolder() {
            return dataBuilder.build();
        }
        
        /**
         * Frees the resources used by the queue.
         */
        public void Release(){
        	// Set this before queueing the end markers so enqueue rejects any new data items and
        	// admits only the markers.
        	released.set(true);
        	try {
        		synchronized (lock){
                    // Clearing first leaves room for exactly one -1 per worker in the
                    // num_writers-capacity queue, so requesters get -1 instead of a real handle.
                    freeHandles.clear();
		    		for (QueueWorker worker : workers){
		    			freeHandles.put(-1);
		    			// The marker goes behind any data already queued, so each worker consumes
		    			// that data before it stops.
		    			worker.enqueue(new EndMarker());
		    		}
        		}
        	} catch (InterruptedException e){
        		e.printStackTrace();
        	}
        	// shutdown does not interrupt the workers. Their threads end only when they reach
        	// their end markers.
        	executor.shutdown();
        }
        
        /**
         * Returns whether this manager has been released, all workers have stopped
         * and the executor has terminated.
         * @return whether the process is released.
         */
        public boolean isReleased(){
            // True only once every worker has left its loop and the executor has terminated after
            // Release.
            for (QueueWorker worker : workers){
                if (worker.running){
                    return false;
                }
            }
        	return released.get() && executor.isTerminated();
        }
        
        /**
         * Queue entry for a worker. An end marker carries null data and tells the worker to stop.
         */
        private abstract class QueueItem {
        	final T data;
        	final boolean endMarker;
        	
        	protected QueueItem(T data, boolean endMarker){
        		this.data = data;
        		this.endMarker = endMarker;
        	}
        }
        
        private class DataItem extends QueueItem {
        	public DataItem(T data){
        		super(data, false);
        	}
        }
        
        private class EndMarker extends QueueItem {
        	public EndMarker(){
        		super(null, true);
        	}
        }
        
        private class QueueWorker implements Runnable {
        	final IConsumable<T, Data> consumable;
        	final LinkedBlockingQueue<QueueItem> queue;
        	boolean running = true;
        	
        	public QueueWorker(IConsumable<T, Data> consumable, LinkedBlockingQueue<QueueItem> queue) {
        		this.consumable = consumable;
        		this.queue = queue;
        	}
        	
            public void enqueue(QueueItem item) throws InterruptedException{
            	// After release only end markers get through, so a stopping worker sees no new
            	// data.
            	if(!released.get() || item.endMarker){
            		queue.put(item);
            	}
            }
            
            public boolean hasPending(){
            	// Counts only queued items. The item being consumed is already out of the queue.
            	return queue.size() > 0;
            }
        	
			@Override
			public void run() {
				try{
					// The worker blocks here until an item arrives. It stops at an end marker or
					// on interrupt, and in both cases running is then cleared.
					QueueItem item = queue.take();
					while(!item.endMarker){
						consumable.Consume(item.data);
						item = queue.take();
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				running = false;
				
			}
        	
        }
        // handles of workers that are free to be requested
        final LinkedBlockingQueue<Integer> freeHandles;
        // builds the data holders passed to the Consume calls
        final IBuilder<Data> dataBuilder;
        final QueueWorker workers[];
        final Object lock = new Object();
        
        final ExecutorService executor;
    }
        
    /**
     * Simple interface to manage objects to use for provider consumer implementations
     */
    public interface IConsumableObjectProvider <T>{
        T dataHolder(); // Build the object of type T from the specified builder
    }

    /** Methods to build complex objects */
    public interface IBuilder<T> {
        T build();
    }

    /** a consumable object. Clients create a dataHolder object to use as the data
     * parameter to the Consume method */
    public interface IConsumable <T extends IConsumable.IConsumableData<Data>, Data> {
        interface IConsumableData<Data> {
            Data data();
        }
        
        void Consume(T data);
    }   
}
