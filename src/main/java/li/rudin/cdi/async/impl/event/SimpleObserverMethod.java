/*
 * Observer method whose notify hands each event to a thread pool instead of running the observer
 * on the firing thread. create builds it from one annotated parameter. Qualifiers on that
 * parameter other than AsyncEvent become the observed qualifiers, and the @Observes attributes
 * give the reception and transaction phase. A static observer runs as one task with no target. An
 * instance observer runs as one task per bean the bean manager resolves for the declaring type.
 * Errors thrown in a task are logged, never passed back to whoever fired the event.
 */
package li.rudin.cdi.async.impl.event;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Observes;
import javax.enterprise.event.Reception;
import javax.enterprise.event.TransactionPhase;
import javax.enterprise.inject.spi.AnnotatedMethod;
import javax.enterprise.inject.spi.AnnotatedParameter;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.ObserverMethod;

import li.rudin.cdi.async.AsyncEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleObserverMethod<T> implements ObserverMethod<T> {
	private static final Logger logger = LoggerFactory.getLogger(SimpleObserverMethod.class);
	private ExecutorService pool;
	private BeanManager bm;
	private AnnotatedType<?> type;
	private AnnotatedMethod<?> method;
	private AnnotatedParameter<?> param;
	private Set<Annotation> qualifiers;
	private Reception reception;
	private TransactionPhase txnPhase;
	
	/**
	 * Instances only come from create, which sets every field.
	 */
	private SimpleObserverMethod() {
	}
	
	public static <T> ObserverMethod<T> create(ExecutorService pool, BeanManager bm, AnnotatedType<?> type, AnnotatedMethod<?> method, AnnotatedParameter<?> param) {
		SimpleObserverMethod<T> som = new SimpleObserverMethod<>();
		som.pool = pool;
		som.bm = bm;
		som.type = type;
		som.method = method;
		som.param = param;
		som.qualifiers = new HashSet<>();
		for(Annotation annotation : param.getAnnotations()) {
			if(bm.isQualifier(annotation.annotationType())) {
				// If AsyncEvent is a qualifier it is left out, so the observer also matches events
				// fired without it.
				if(!annotation.annotationType().equals(AsyncEvent.class)) {
					som.qualifiers.add(annotation);
				}
			}
			// The extension only passes parameters carrying @Observes; without one, reception and
			// txnPhase would stay null.
			if(annotation.annotationType().equals(Observes.class)) {
				Observes observes = (Observes)annotation;
				som.reception = observes.notifyObserver();
				som.txnPhase = observes.during();
			}
		}
		return som;
	}

	@Override
	public Class<?> getBeanClass() {
		return type.getJavaClass();
	}

	@Override
	public Type getObservedType() {
		// The parameter's declared type decides which events match, e.g. a String parameter
		// observes String events.
		return param.getBaseType();
	}

	@Override
	public Set<Annotation> getObservedQualifiers() {
		return qualifiers;
	}

	@Override
	public Reception getReception() {
		return reception;
	}

	@Override
	public TransactionPhase getTransactionPhase() {
		return txnPhase;
	}

	@Override
	public void notify(T event) {
		if(method.isStatic()) {
			// Static methods need no bean instance, so the target and the context to release are
			// both null.
			notify(null, null, method.getJavaMember(), event);
		} else {
			// One pool task is queued per bean matching the declaring type. Each task gets its own
			// contextual reference as the target, and releases its creational context when done.
			for(Bean<?> bean : bm.getBeans(type.getBaseType())) {
				CreationalContext<?> ctx = bm.createCreationalContext(bean);
				Object target = bm.getReference(bean, type.getBaseType(), ctx);
				notify(target, ctx, method.getJavaMember(), event);
			}
		}
	}
	
	private void notify(final Object target, final CreationalContext<?> ctx, final Method method, final T event) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Lets observers that are not public be invoked by reflection.
					if (!method.isAccessible()) method.setAccessible(true);
					// Only the event is passed, so the observer must take exactly one parameter;
					// otherwise invoke fails and the error is logged.
					method.invoke(target, event);
				} catch(Exception e) {
					// The firing thread has already moved on, so logging is the only place the
					// failure shows up.
					logger.error("Exception while dispatching event:", e);
				} finally {
					if(ctx != null) ctx.release();
				}
			}
		});
	}
}
