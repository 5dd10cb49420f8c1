/*
 * Async Message observers that record themselves on the event: one waits for its gate, one is
 * static, one also needs Urgent, and one throws when asked.
 */
package li.rudin.cdi.async;

import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;

/**
 * Async observers of Message: instance, static, qualified and failing.
 */
@ApplicationScoped
public class Observers {

	void onMessage(@Observes @AsyncEvent Message message) throws InterruptedException {
		if(message.gate.await(5, TimeUnit.SECONDS)) {
			message.reach("instance");
		}
	}

	static void onMessageStatic(@Observes @AsyncEvent Message message) {
		message.reach("static");
	}

	void onUrgent(@Observes @AsyncEvent @Urgent Message message) {
		message.reach("urgent");
	}

	/**
	 * Never calls reach, so it adds nothing to a Message's done count.
	 */
	void onFailing(@Observes @AsyncEvent Message message) {
		if(message.fail) {
			throw new IllegalStateException("observer failed");
		}
	}
}
