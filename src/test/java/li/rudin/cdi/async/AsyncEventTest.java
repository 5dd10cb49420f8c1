/*
 * Starts a fresh Weld SE container for each test, fires Message events and checks the async
 * observers through each Message's latches and queues. Every gate opens only after fire has
 * returned, so an observer run on the firing thread would time out and leave done uncounted. Each
 * done count equals the number of observers that call reach.
 */
package li.rudin.cdi.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.enterprise.event.Event;
import javax.enterprise.util.AnnotationLiteral;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fires events to async observers in Weld SE, which finds the extension through its service file.
 */
public class AsyncEventTest {
	private WeldContainer container;
	private Event<Message> events;

	@Before
	public void start() {
		container = new Weld().initialize();
		events = container.event().select(Message.class);
	}

	@After
	public void stop() {
		// Checked because shutdownEndsBothPools has already shut the container down.
		if(container.isRunning()) {
			container.shutdown();
		}
	}

	@Test
	public void eventReachesObserversOnPool() throws Exception {
		Message message = new Message(2, false);
		events.fire(message);
		message.gate.countDown();
		assertTrue(message.done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("instance", "static"), message.reached());
		assertFalse(message.threads.contains(Thread.currentThread()));
	}

	@Test
	public void qualifierFiltersEvents() throws Exception {
		Message plain = new Message(2, false);
		// Count 3, because the urgent event also matches the two unqualified observers that call
		// reach, plus the Urgent one.
		Message urgent = new Message(3, false);
		events.fire(plain);
		events.select(new AnnotationLiteral<Urgent>() {}).fire(urgent);
		plain.gate.countDown();
		urgent.gate.countDown();
		assertTrue(plain.done.await(5, TimeUnit.SECONDS));
		assertTrue(urgent.done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("instance", "static"), plain.reached());
		assertEquals(Arrays.asList("instance", "static", "urgent"), urgent.reached());
	}

	@Test
	public void observerExceptionDoesNotReachFirer() throws Exception {
		// With fail set, one observer throws, yet fire must still return normally and the other
		// two observers must still be reached.
		Message message = new Message(2, true);
		events.fire(message);
		message.gate.countDown();
		assertTrue(message.done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("instance", "static"), message.reached());
	}

	@Test
	public void shutdownEndsBothPools() throws Exception {
		Thread[] thread = new Thread[1];
		CountDownLatch done = new CountDownLatch(1);
		// A gate with count zero is already open, so run finishes without waiting.
		container.select(AsyncBean.class).get().run(new CountDownLatch(0), done, thread);
		Message message = new Message(2, false);
		events.fire(message);
		message.gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(message.done.await(5, TimeUnit.SECONDS));
		container.shutdown();
		// Joining with a timeout and then checking isAlive shows that the pool threads ended after
		// shutdown.
		thread[0].join(5000);
		assertFalse(thread[0].isAlive());
		for(Thread observerThread : message.threads) {
			observerThread.join(5000);
			assertFalse(observerThread.isAlive());
		}
	}
}
