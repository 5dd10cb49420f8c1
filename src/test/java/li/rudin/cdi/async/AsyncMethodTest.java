/*
 * Calls AsyncBean through a fresh Weld SE container for each test and checks the interception from
 * outside. Calls return before their bodies run, results come back as forwarding proxies, failures
 * surface later, and nested calls stay on one thread.
 */
package li.rudin.cdi.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs @AsyncMethod methods in Weld SE, which finds the library on the classpath.
 */
public class AsyncMethodTest {
	private WeldContainer container;
	private AsyncBean bean;

	@Before
	public void start() {
		container = new Weld().initialize();
		bean = container.select(AsyncBean.class).get();
	}

	@After
	public void stop() {
		container.shutdown();
	}

	@Test
	public void voidMethodReturnsAtOnceAndRunsOnPool() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread[] thread = new Thread[1];
		bean.run(gate, done, thread);
		// Opened only after run returned; if run had executed inline, it would have timed out and
		// left done uncounted.
		gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), thread[0]);
	}

	@Test
	public void resultProxyForwardsToResult() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		Result result = bean.compute(gate);
		// compute is still blocked on its gate, so the returned object is a proxy subclass, and
		// getValue waits for the real Result.
		assertNotSame(Result.class, result.getClass());
		gate.countDown();
		assertEquals("computed", result.getValue());
		assertNotSame(Thread.currentThread(), result.getThread());
	}

	@Test
	public void failureSurfacesAtFirstCall() {
		Result result = bean.fail();
		try {
			result.getValue();
			fail("no exception");
		} catch(Exception e) {
			// The body's exception arrives wrapped in ExecutionException at the first call on the
			// proxy, not at bean.fail().
			assertTrue(e instanceof ExecutionException);
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void nestedAsyncMethodRunsInline() {
		Result outer = bean.nested();
		Result inner = (Result)outer.getValue();
		// A plain Result made on the outer call's thread shows that the inner async call ran
		// inline.
		assertSame(Result.class, inner.getClass());
		assertSame(outer.getThread(), inner.getThread());
		assertEquals("inner", inner.getValue());
	}
}
