package li.rudin.cdi.async.impl.method;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

import li.rudin.cdi.async.AsyncMethod;

import net.sf.cglib.proxy.Enhancer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts all calls for async methods and returns immediately after scheduling the real work with the thread pool.
 */
@Interceptor
@AsyncMethod
@Priority(Interceptor.Priority.PLATFORM_BEFORE + 100)
public class AsyncInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(AsyncInterceptor.class);
	
	@Inject
	ThreadPool pool;
	
	@AroundInvoke
	public Object intercept(InvocationContext ctx) throws Exception {
		Class<?> type = ctx.getMethod().getDeclaringClass();
		Method method = ctx.getMethod();
		logger.trace("Intercepting: {}.{}", type.getName(), method.getName());
		// Set only while a ThreadPool task runs, so async methods called from inside one run
		// inline on that thread instead of queuing another task.
		if(pool.isAsync()) {
			logger.trace("Thread already marked as async/active");
			// thread is marked async and active let the call through
			Object result = ctx.proceed();
			logger.trace("Got result: {}", result);
			return result;
		} else {
			// activate thread as async call and push the current invocation on the thread pool, keep the future for the result interceptor
			Future<Object> future = pool.submit(ctx);
			
			Class<?> returnType = method.getReturnType();
			if(returnType != Void.TYPE && returnType != Void.class) {
				// Callers get a cglib subclass of the declared return type, which waits on the
				// future at its first method call. The return type must be a class cglib can
				// subclass.
				return Enhancer.create(returnType, new ResultInterceptor<>(future));
			}
			// Void methods give the caller null at once.
			return null; // no result
		}
	}
}
