package com.briridor.virtuososdk.internal.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A wrapping class to handle the incoming broadcasted intents to the {@link BroadcastReceiver}
 * <p>Here is where other handlers of incoming broadcasts should add their objects (implementations
 * of {@link BaseBroadcastHandler}.
 * It is worth noting that this class is not responsible of registering or unregistering the receiver
 * as it operates within its scope of {@link BroadcastReceiver#onReceive(Context, Intent)}
 * The incoming messages are handled on a thread pool; the optional constructor
 * {@link #BroadcastReceiverMessageHandler(int)} sets the maximum number of threads of that pool.</p>
 * <p>Each handler registers the intents it is interested in, and is only notified of broadcasts
 * matching them,
 * for instance, if we have <u>Handler1</u> with actions <i>A</i> and <i>B</i>,<br/> and <u>Handler2</u> with actions <i>B</i> and <i>C</i>,<br/>
 * then when a broadcast with action <i>C</i> takes place, this class will only
 * notify <u>Handler2</u>.</p>
 */
@SuppressWarnings("javadoc")
public final class BroadcastReceiverMessageHandler
{
	/**
	 * A Base implementation for an abstract handler of messages broadcasted via a {@link BroadcastReceiver}.
	 * <p>This base implementation will hold a local list of unique hash-codes for the {@link android.content.IntentFilter}
	 * of the intents we register to. This implementation will {@link #handleMessage(Context, Intent)} impl method an action iff the incoming
	 * intent matches the one from which we created our hash code.<br/>
	 * The hash-code registration takes two states. At construction or via the public method {@link #registerIntent(Intent...)}. See these methods 
	 * for more</p> 
	 */
	public static abstract class BaseBroadcastHandler
	{
		/**
		 * The default receiver component, or null; it is stamped onto registered intents that
		 * carry no component of their own.
		 */
		private final ComponentName _component;
		/**
		 * Holds Intent.filterHashCode values. Duplicates collapse, so registering the same filter
		 * twice counts once. It is read on executor threads while it may be changed from others.
		 */
		private final Set<Integer> _handledIntentCodes = new ConcurrentHashSet<Integer>();
		
		/**
		 * Calling this Constructor is like registering all intents here.
		 * @param intents the intents that this handler should be notified for.
		 */
		public BaseBroadcastHandler(Intent... intents)
		{
			// With a null default component, registered intents keep whatever component they
			// already carry, and ones without a component stay without one.
			this(null, intents);
		}


		/**
		 * By calling this constructor, we store the filter information that will help in filtering out incoming broadcasts that 
		 * pertain to us.
		 * @param packageContext Context of application
		 * @param component of the receiver to handle all our broadcasts
		 * @param intents the intents that this handler should be notified for.
		 */
		public BaseBroadcastHandler(@NonNull Context packageContext, @NonNull Class<?> component, Intent... intents)
		{
			this(new ComponentName(packageContext, component), intents);
		}
		
		/**
		 * By calling this constructor, we store the filter information that will help in filtering out incoming broadcasts that 
		 * pertain to us. The component is set on every registered intent that has none.
		 * @param defaultReceiver component of the receiver to handle all our broadcast intents, may be null
		 * @param intents the intents that this handler should be notified for.
		 */
		public BaseBroadcastHandler(ComponentName defaultReceiver, Intent... intents)
		{
			Logger.dev("Constructing");
			_component = defaultReceiver;
			registerIntent(intents);
		}
		
		/**
		 * This is to be overridden and to handle any incoming message. When our {@link BroadcastReceiver} receives 
		 * a broadcast 
		 * <p><i>it is the subclass responsibility to inspect the extras of the intents for incoming message types</i></p>
		 * @param context
		 * @param msg
		 */
		protected abstract void handleMessage(Context context, final Intent msg);
		
		/**
		 * Unregister existing intent filters
		 * @param intents
		 */
		public void unregisterIntent(Intent... intents)
		{
			// A null array is ignored, but a null element in it throws when filterHashCode is
			// called.
			if(intents != null)
			{
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v("%s Trying to remove [%s] intents.", getClass().getSimpleName(), intents.length);
				}
				int added = 0;
				for(int i = 0; i < intents.length; i++)
				{
					Intent intent = intents[i];
					// The default component is applied as in registerIntent, on a copy, because
					// filterHashCode includes it.
					if(intent.getComponent() == null && _component != null)
					{
						intent = new Intent(intent).setComponent(_component);
					}
					int hash = intent.filterHashCode();
					if(_handledIntentCodes.remove(hash))
					{
						added++;
						Logger.dev("%s removed hash[%s] for %s.", getClass().getSimpleName(), hash, intent);
					}
					else
					{
						Logger.w("%s Failed removing hash[%s] for %s. Registered????", getClass().getSimpleName(), hash, intent);
					}
				}
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v("%s Managed to remove [%s] intents.",getClass().getSimpleName(), added);
				}
			}
		}
		
		/**
		 * Register a new intent filter if not already existing
		 * @param intents
		 */
		public void registerIntent(Intent... intents)
		{
			if(intents != null)
			{
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v("%s Trying to add [%s] intents.",getClass().getSimpleName(), intents.length);
				}
				int added = 0;
				for(int i = 0; i < intents.length; i++)
				{
					Intent intent = intents[i];
					// The component must be set before hashing because filterHashCode includes it.
					// This mutates the caller's intent object.
					if(intent.getComponent() == null)
					{
						intent.setComponent(_component);
					}
					int hash = intent.filterHashCode();
					if(_handledIntentCodes.add(hash))
					{
						added++;
						Logger.dev("%s Added hash[%s] for %s.",getClass().getSimpleName(), hash, intent);
					}
					else
					{
						Logger.dev("%s Ignored hash %s for %s.", getClass().getSimpleName(), hash, intent);
					}
				}
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v("%s Managed to add [%s] intents.", getClass().getSimpleName(), added);
				}
			}
		}
		
		/**
		 * Clear all my stored filter codes without removing them from the system.
		 */
		public void clear()
		{
			// The handler stays in any BroadcastReceiverMessageHandler it was added to, but it
			// matches no intent until it registers again.
			_handledIntentCodes.clear();
		}
		
		/**
		 * Map {@link Intent#filterHashCode()} to the list of the handled codes of this client. An intent whose 
		 * filterHashCode is registered to this handler will be passed to {@link #handleMessage(Context, Intent)}.
		 * @param intent
		 * @return returns true if this intent is my responsibility, false otherwise.
		 */
		public boolean canHandleIntent(Intent intent)
		{
			if(intent == null)
			{
				Logger.w("%s intent is null - cannot handle.", getClass().getSimpleName());
				return false;
			}
			// Matching compares hash codes only. Extras are not part of the filter hash, so
			// intents differing only in extras match alike.
			int requestedHash = intent.filterHashCode();
			if(!_handledIntentCodes.contains(requestedHash))
			{
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v("%s cannot handle %s with code: %s.", getClass().getSimpleName(), intent, requestedHash);
				}
				return false;
			}
			return true;
			
		}
		
		private void handleReceive(Context context, Intent msg) 
		{
			  if(msg == null)
			  {
				  if(Logger.shouldLog(Log.DEBUG))
				  {
					  Logger.d("%s Cannot handle a null intent", getClass().getSimpleName());
				  }
				  return;
			  }
			  // This is checked again on the executor thread because codes may have been
			  // unregistered after the task was submitted. Such an intent is then skipped.
			  int recievedHash = msg.filterHashCode();
			  if(!_handledIntentCodes.contains(recievedHash))
			  {
				  Logger.w("%s intent hashcode [%s] for %s is not registered.", getClass().getSimpleName(), recievedHash, msg.getAction());
			  }
			  else
			  {
				  Logger.dev("intent hashcode [%s] okay, calling impl [%s] to handle message for %s .", recievedHash, getClass().getSimpleName(), msg.getAction());
				  handleMessage(context, msg);
				  Logger.dev("intent hashcode [%s] %s handled by %s.", recievedHash, msg.getAction(), getClass().getSimpleName());
			  }
		}
	}
	
	/**
	 * A task run on the executor for one handler that can handle an incoming intent. The last task to finish
	 * finishes the pending broadcast result.
	 */
	private abstract class HandlerTask implements Runnable
	{
		private BaseBroadcastHandler handler;
		private BroadcastReceiver.PendingResult result;
		private AtomicInteger pendingCount;
		private HandlerTask(@NonNull BaseBroadcastHandler h, @NonNull BroadcastReceiver.PendingResult result, AtomicInteger pendingCount)
		{
			this.handler = h;
			this.result = result;
			this.pendingCount = pendingCount;
			// The count goes up at construction, before submit. Every created task is therefore
			// counted before onReceive drops its own hold.
			pendingCount.incrementAndGet();
		}
		
		abstract Intent getIntent();
		abstract Context getContext();
		
		@Override
		public void run() 
		{
			if(Logger.shouldLog(Log.VERBOSE))
			{
				Logger.v( "trying task for [%s] handler.", handler.getClass().getSimpleName());
			}
			try
			{
				handler.handleReceive(getContext(), getIntent());
			}
			catch(Throwable ex)
			{
				// Any Throwable from the handler is caught so one failing handler cannot skip the
				// countdown or escape into the executor.
				Logger.e("handler[%s] failed handling intent: %s", handler.getClass().getSimpleName(),  getIntent().getAction(), ex);
			}
			finally
			{
				try
				{
					// Only the task that brings the shared count to zero finishes the result, so
					// it is finished once per broadcast.
					if(pendingCount.decrementAndGet() == 0)
					{
						if(Logger.shouldLog(Log.VERBOSE))
						{
							Logger.v("Finishing pending result " + result.toString());
						}
						result.finish();
					}
				}
				catch (IllegalStateException e)
				{
					// A failure of finish is logged and not rethrown, so it cannot escape the
					// executor thread.
					Logger.w("Illegal state on broadcast finishing broadcast receiver");
				}
			}
		}
	}
	
	private final CnCThreadPoolExecutor executor;
	/**
	 * Handlers are kept as a set, so adding the same handler object twice leaves it registered
	 * once.
	 */
	private final Set<BaseBroadcastHandler> handlers = new ConcurrentHashSet<BaseBroadcastHandler>();
	private final int maxConcurrency;
	
	
	/**
	 * Constructs with a default MAX thread pool of concurrency of 1.
	 */
	public BroadcastReceiverMessageHandler()
	{
		//single threading by default
		this(1);
	}
	
	/**
	 * Construct with a threaded pool for N input messages
	 * @param threadingConcurrency maximum allowed threaded clients to handle the incoming broadcast messages, at least 1.
	 */
	public BroadcastReceiverMessageHandler(int threadingConcurrency)
	{
		// Values below 1 are raised to 1; for example 0 or -3 both give a single thread.
		this.maxConcurrency = Math.max(1, threadingConcurrency);
		executor = new CnCThreadPoolExecutor(
				1, 
				this.maxConcurrency, 
				new CnCThreadFactory("msg_handler"));
	}
	
	/**
	 * to be called by the handling {@link BroadcastReceiver#onReceive(Context, Intent)} method.
	 * <p>This method submits the intent to every registered handler that can handle it. The handlers run on the executor,
	 * and the given pending result is finished once all of them are done, or at once if no handler can handle the intent.
	 * </p> 
	 * @param context
	 * @param aIntent
	 * @param pending result of {@link BroadcastReceiver#goAsync()}
	 */
	public void onReceive(@NonNull Context context, @NonNull Intent aIntent, BroadcastReceiver.PendingResult pending) 
	{
		Logger.dev("checking handlers[total:%s] for handling of : %s ", handlers.size(), aIntent);
		// Starts at 1 as a hold by this method, so no task can reach zero and finish the result
		// while handlers are still being submitted.
		final AtomicInteger pendingCount = new AtomicInteger(1);
		BaseBroadcastHandler handler;
		for (Iterator<BaseBroadcastHandler> iterator = handlers.iterator(); iterator.hasNext();)
		{
			handler = iterator.next();
			if(handler.canHandleIntent(aIntent))
			{
				if(Logger.shouldLog(Log.VERBOSE))
				{
					Logger.v( "found handler[%s] for intent : %s", handler.getClass().getSimpleName(), aIntent.getAction());
				}
				// Each matching handler gets its own task, but all tasks share the same context
				// and intent objects and may run concurrently.
				executor.submit(new HandlerTask(handler, pending, pendingCount)
				{
					@Override
					Context getContext() 
					{
						return context;
					}
					
					@Override
					Intent getIntent() 
					{
						return aIntent;
					}

					
				});
			}
		}
		// Example: two matching handlers take the count from 1 to 3, this drop leaves 2, and the
		// second task to end finishes the result. With no match, 1 drops to 0 and the result is
		// finished here. The pending result is dereferenced on both paths.
		if(pendingCount.decrementAndGet() == 0)
		{
			if(Logger.shouldLog(Log.DEBUG))
			{
				Logger.d("no handler found for intent : %s", aIntent);
			}
			pending.finish();
		}
	}

	/**
	 * 
	 * @param handlers {@link BaseBroadcastHandler} subclasses that are to be added to our handling list.
	 */
	public void registerMessageHandler(BaseBroadcastHandler... handlers)
	{
		if(handlers != null)
		{
			if(Logger.shouldLog(Log.VERBOSE))
			{
				Logger.v( "Trying to add [%s] handlers.", handlers.length);
			}
			int added = 0;
			for(int i = 0; i < handlers.length; i++)
			{
				BaseBroadcastHandler handler = handlers[i];
				// An already registered handler is ignored and not counted in added.
				if(this.handlers.add(handler))
				{
					added++;
					Logger.dev( "Added handler[%s].", handler.getClass().getSimpleName());
				}
				else
				{
					Logger.dev( "Ignored handler[%s].", handler.getClass().getSimpleName());
				}
			}
			if(Logger.shouldLog(Log.VERBOSE))
			{
				Logger.v( "Managed to add [%s] handlers. Total registered now %s", added, this.handlers.size());
			}
		}
	}
	
	/**
	 * 
	 * @param handlers {@link BaseBroadcastHandler} subclasses that are to be removed from our handling list.
	 */
	public void unregisterMessageHandler(BaseBroadcastHandler... handlers)
	{
		if(handlers != null)
		{
			if(Logger.shouldLog(Log.VERBOSE))
			{
				Logger.v( "Trying to remove [%s] handlers.", handlers.length);
			}
			int removed = 0;
			for(int i = 0; i < handlers.length; i++)
			{
				BaseBroadcastHandler handler = handlers[i];
				if(this.handlers.remove(handler))
				{
					removed++;
					Logger.dev( "removed handler[%s].", handler.getClass().getSimpleName());
				}
				else
				{
					Logger.w( "Failed removing handler[%s]. Registered????", handler.getClass().getSimpleName());
				}
			}
			if(Logger.shouldLog(Log.VERBOSE))
			{
				Logger.v( "Managed to remove [%s] handlers. Total registered now %s", removed, this.handlers.size());
			}
		}
	}
	
	/**
	 * Clear all clients and reset their state
	 */
	public void clear()
	{
		// Each handler's codes are cleared before it is dropped, so references held elsewhere no
		// longer match any intent.
		for (Iterator<BaseBroadcastHandler> iterator = handlers.iterator(); iterator.hasNext();)
		{
			BaseBroadcastHandler handler = iterator.next();
			handler.clear();
		}
		handlers.clear();
	}

}
