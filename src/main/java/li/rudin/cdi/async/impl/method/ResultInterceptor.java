package li.rudin.cdi.async.impl.method;

import java.lang.reflect.Method;
import java.util.concurrent.Future;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Intercepts calls to any objects returned from an async method (proxy) and awaits the result future to replace the objects on first method access.
 */
public class ResultInterceptor<T> implements MethodInterceptor {

	private final Future<T> future;
	private T result;
	
	public ResultInterceptor(Future<T> future) {
		this.future = future;
	}
	
	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		// The first call blocks until the async invocation ends. A failure there surfaces as an
		// ExecutionException from this call.
		if(result == null) {
			result = future.get();
		}
		// Forwarded to the real result, so the proxy's own fields are never used.
		return proxy.invoke(result, args);
	}

}
