package li.rudin.cdi.async;

/**
 * Result of the test's async methods: a class cglib can subclass, holding the thread it was made on.
 */
public class Result {
	private Thread thread;
	private Object value;

	public Result() {
	}

	public Result(Object value) {
		this.thread = Thread.currentThread();
		this.value = value;
	}

	public Thread getThread() {
		return thread;
	}

	public Object getValue() {
		return value;
	}
}
