/*
 * Application-scoped holder of the cached pool for intercepted async method calls. submit wraps an
 * invocation context in a callable that sets a per-thread marker while it proceeds. isAsync reads
 * that marker, so a call made while the marker is set runs directly instead of being queued again.
 * The pool shuts down when this bean is destroyed.
 */
package li.rudin.cdi.async.impl.method;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the thread pool for async invocations.
 */
@ApplicationScoped
public class ThreadPool {
	private ExecutorService pool = Executors.newCachedThreadPool();

	@PreDestroy
	void shutdown() {
		pool.shutdown();
	}
	
	/**
	 * Static and per-thread, defaulting to false, so any thread never marked reports not async.
	 */
	private static final ThreadLocal<Boolean> asyncMarker = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};
	
	/**
	 * Wraps the invocation context into a Callable which marks itself as an async invocation and then executes it.
	 */
	public Future<Object> submit(final InvocationContext ctx) throws Exception {
		// The method's result or thrown exception comes back through the Future's get.
		return pool.submit(new AsyncCallable(ctx));
	}
	
	public boolean isAsync() {
		return asyncMarker.get();
	}
	
	private static class AsyncCallable implements Callable<Object> {
		private static final Logger logger = LoggerFactory.getLogger(AsyncCallable.class);
		private final InvocationContext ctx;
		
		public AsyncCallable(InvocationContext ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public Object call() throws Exception {
			// Set before proceeding, so async methods called from inside this one run directly on
			// this thread.
			asyncMarker.set(true);
			try {
				Object result = ctx.proceed();
				logger.trace("Got result: {}", result);
				return result;
			} finally {
				// Cleared even when proceed throws, so the marker is true only while a call is
				// running.
				asyncMarker.set(false);
			}
		}
	}
}
