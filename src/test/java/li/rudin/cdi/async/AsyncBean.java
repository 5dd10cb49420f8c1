/*
 * Test bean whose async methods show how interception runs them: bodies wait on a latch the caller
 * opens, record or return their thread, throw, or call another bean's async method.
 */
package li.rudin.cdi.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * Bean with async methods, each waiting for a gate that the caller opens after the call returned.
 */
@ApplicationScoped
public class AsyncBean {

	@Inject
	OtherBean other;

	@AsyncMethod
	public void run(CountDownLatch gate, CountDownLatch done, Thread[] thread) throws InterruptedException {
		thread[0] = Thread.currentThread();
		// On a five-second timeout done stays uncounted, so the test's own await fails instead of
		// hanging.
		if(gate.await(5, TimeUnit.SECONDS)) {
			done.countDown();
		}
	}

	@AsyncMethod
	public Result compute(CountDownLatch gate) throws InterruptedException {
		if(!gate.await(5, TimeUnit.SECONDS)) {
			throw new IllegalStateException("gate was not opened");
		}
		return new Result("computed");
	}

	@AsyncMethod
	public Result fail() {
		throw new IllegalArgumentException("failed");
	}

	@AsyncMethod
	public Result nested() {
		return new Result(other.compute());
	}
}
