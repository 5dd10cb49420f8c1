/*
 * At container startup, each processed type's method parameters are scanned for ones carrying both
 * @Observes and @AsyncEvent, and each match becomes an observer method backed by one shared thread
 * pool. The container delivers every type event before AfterBeanDiscovery, so the collected list
 * is complete when it is registered. The pool is shut down before the container stops.
 */
package li.rudin.cdi.async.impl.event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.AnnotatedMethod;
import javax.enterprise.inject.spi.AnnotatedParameter;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.BeforeShutdown;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ObserverMethod;
import javax.enterprise.inject.spi.ProcessAnnotatedType;

import li.rudin.cdi.async.AsyncEvent;

/**
 * Searches for async observers and registers observer methods for them.
 */
public class AsyncEventExtension implements Extension {

	/**
	 * Cached pool that grows threads on demand, handed to every observer created here.
	 */
	private ExecutorService pool = Executors.newCachedThreadPool();
	private List<ObserverMethod<?>> asyncObservers = new ArrayList<>();

	public <X> void onProcessAnnotatedType(@Observes ProcessAnnotatedType<X> event, BeanManager beanManager) {
		AnnotatedType<X> type = event.getAnnotatedType();
		for(AnnotatedMethod<?> method : type.getMethods()) {
			for(AnnotatedParameter<?> param : method.getParameters()) {
				if(param.isAnnotationPresent(Observes.class) && param.isAnnotationPresent(AsyncEvent.class)) {
					// A method with two qualifying parameters yields two observers.
					asyncObservers.add(SimpleObserverMethod.create(pool, beanManager, type, method, param));
				}
			}
		}
	}

	public void onAfterBeanDiscovery(@Observes AfterBeanDiscovery event) {
		for(ObserverMethod<?> om : asyncObservers) {
			event.addObserverMethod(om);
		}
	}

	public void onBeforeShutdown(@Observes BeforeShutdown event) {
		// Queued deliveries still finish, but the executor rejects any event fired after this.
		pool.shutdown();
	}
}
