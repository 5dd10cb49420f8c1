package li.rudin.cdi.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Event of the test's observers, recording which of them it reached and on which threads.
 */
public class Message {
	final CountDownLatch gate = new CountDownLatch(1);
	final CountDownLatch done;
	final boolean fail;
	final Queue<String> reached = new ConcurrentLinkedQueue<>();
	final Queue<Thread> threads = new ConcurrentLinkedQueue<>();

	Message(int observers, boolean fail) {
		this.done = new CountDownLatch(observers);
		this.fail = fail;
	}

	void reach(String observer) {
		reached.add(observer);
		threads.add(Thread.currentThread());
		done.countDown();
	}

	/**
	 * The observers reached, sorted.
	 */
	List<String> reached() {
		List<String> list = new ArrayList<>(reached);
		Collections.sort(list);
		return list;
	}
}
