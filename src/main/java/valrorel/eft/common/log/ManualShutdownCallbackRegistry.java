/*
 * Implements Log4j's ShutdownCallbackRegistry so that the callbacks Log4j registers can be fired
 * on demand through the static execute(). Each constructed instance is kept in a static list, and
 * execute runs each one. An instance runs its hooks only when it moves from STARTED to STOPPING
 * and then ends STOPPED, so a second execute does nothing for it. Callbacks can be added only
 * while the instance is STARTED. Each callback is wrapped in a Cancellable receipt that holds it
 * through a SoftReference.
 */
package valrorel.eft.common.log;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.util.Cancellable;
import org.apache.logging.log4j.core.util.ShutdownCallbackRegistry;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * JVM shutdown callback that can be manually triggered without JVM shutdown.
 */
public class ManualShutdownCallbackRegistry implements ShutdownCallbackRegistry, LifeCycle, Runnable, Serializable
{

	private static final long serialVersionUID = 1L;

	protected static final Logger LOGGER = StatusLogger.getLogger();

	private final AtomicReference<State> state = new AtomicReference<State>(State.INITIALIZED);
	/**
	 * A copy-on-write list lets cancel remove a receipt while run is iterating over its snapshot.
	 */
	private final Collection<Cancellable> hooks = new CopyOnWriteArrayList<Cancellable>();

	/**
	 * Filled by every constructor call; nothing in this class removes entries.
	 */
	private static final Collection<ManualShutdownCallbackRegistry> instances = new CopyOnWriteArrayList<ManualShutdownCallbackRegistry>();

	/**
	 * Constructor.
	 */
	public ManualShutdownCallbackRegistry()
	{
		instances.add(this);
	}

	@Override
	public void initialize()
	{
	}

	/**
	 * Executes all registered shutdown hooks.
	 */
	public static void execute()
	{
		// A failing instance is logged and the loop moves on to the next one.
		for(Runnable instance : instances)
			try
			{
				instance.run();
			}
			catch (final Throwable t)
			{
				LOGGER.error(SHUTDOWN_HOOK_MARKER, "Caught exception executing shutdown hook {}", instance, t);
			}
	}

	@Override
	public void start()
	{
		// compareAndSet lets only the first call made in INITIALIZED move the state; later calls
		// do nothing.
		if (state.compareAndSet(State.INITIALIZED, State.STARTING))
		{
			try
			{
				state.set(State.STARTED);
			}
			catch (final Exception e)
			{
				LOGGER.catching(e);
				state.set(State.STOPPED);
			}
		}
	}

	@Override
	public void stop()
	{
		// Stopping this way runs no hooks, and since the state is no longer STARTED, a later
		// execute skips this instance.
		if (state.compareAndSet(State.STARTED, State.STOPPING))
		{
			state.set(State.STOPPED);
		}
	}

	@Override
	public void run()
	{
		// The compareAndSet makes the hooks run at most once even if run is called from several
		// threads. A hook that throws is logged and the remaining hooks still run.
		if (state.compareAndSet(State.STARTED, State.STOPPING))
		{
			for (final Runnable hook : hooks) {
				try {
					hook.run();
				} catch (final Throwable t) {
					LOGGER.error(SHUTDOWN_HOOK_MARKER, "Caught exception executing shutdown hook {}", hook, t);
				}
			}
			state.set(State.STOPPED);
		}
	}

	@Override
	public State getState()
	{
		return state.get();
	}

	@Override
	public boolean isStarted()
	{
		return state.get() == State.STARTED;
	}

	@Override
	public boolean isStopped()
	{
		return state.get() == State.STOPPED;
	}

	@Override
	public Cancellable addShutdownCallback(final Runnable callback) {
		// Throws before start and after stop or run, because in those states the hooks would never
		// fire.
		if (!isStarted())
		{
			throw new IllegalStateException(
					"Cannot add new shutdown hook as this is not started. Current state: " + state.get().name());
		}
		final Cancellable receipt = new Cancellable()
		{
			// Held softly, so the callback may be reclaimed under memory pressure, and run then
			// does nothing.
			private final Reference<Runnable> hook = new SoftReference<Runnable>(callback);

			@Override
			public void cancel()
			{
				hook.clear();
				hooks.remove(this);
			}

			@Override
			public void run()
			{
				final Runnable runnableHook = hook.get();
				if (runnableHook != null)
				{
					runnableHook.run();
					// Cleared after running, so a receipt fires its callback at most once.
					hook.clear();
				}
			}

			@Override
			public String toString()
			{
				return String.valueOf(hook.get());
			}
		};
		hooks.add(receipt);
		return receipt;
	}

}
