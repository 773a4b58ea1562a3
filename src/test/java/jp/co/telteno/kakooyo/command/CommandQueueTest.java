/*
 * Three tests. The first runs a CommandQueue subclass whose process re-enters the head command on
 * each pass until its step counter reaches 3. The second covers BaseSession's lookups by id, type
 * and index. The third covers Command's call and return, which move its step.
 */
package jp.co.telteno.kakooyo.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The queue every AppRoot request, view update and HTTP call runs through. */
public class CommandQueueTest {
	@Test
	public void theThreadRunsQueuedCommandsInOrderOnceActivatedUntilEachIsFinished() throws Exception {
		final List<Integer> done = new ArrayList<Integer>();
		final CountDownLatch latch = new CountDownLatch(2);
		// process looks only at the head, so the second command starts only once the first is
		// finished and removed.
		CommandQueue queue = new CommandQueue() {
			@Override
			public void process() {
				Command head = get(0);
				if (head == null) return;
				// A handler is entered again on each pass until it finishes its command.
				if (++head.step == 3) {
					// The argument added at post time records which command finished, giving the
					// order in done.
					done.add((Integer) head.getArg(0));
					finish(head);
					latch.countDown();
				}
			}
		};
		queue.interval = 1;
		for (int i = 1; i <= 2; i++) {
			Command command = Command.create(7);
			command.addArg(i);
			queue.post(command);
		}
		queue.startThread("test");
		// Nothing runs until the owner activates the queue.
		assertFalse(latch.await(100, TimeUnit.MILLISECONDS));
		assertTrue(done.isEmpty());
		queue.activate();
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		queue.stopThread();
		assertEquals(2, done.size());
		assertEquals(Integer.valueOf(1), done.get(0));
		// Finished commands are taken off the queue, leaving it empty.
		assertEquals(0, queue.size());
	}

	@Test
	public void aCommandIsFoundByIdOrTypeOnlyWhileQueued() {
		BaseSession session = new BaseSession();
		Command first = Command.create(1);
		Command second = Command.create(2);
		session.post(first);
		session.post(second);
		assertEquals(second, session.findByType(2));
		session.finish(second);
		assertNull(session.findById(second.id));
		assertEquals(first, session.findById(first.id));
		// With second finished, first is the only command left, so index 1 is empty.
		assertNull(session.get(1));
		assertNull(first.getArg(0));
	}

	@Test
	public void aSubroutineCallReturnsToTheStepAfterTheCall() {
		Command command = new Command();
		command.step = 20;
		// Step 20, call(200) jumps to 200; call(250) from 200 then returnCall goes to 201, and the
		// next returnCall goes to 21, one past each call's own step.
		command.call(200);
		assertEquals(200, command.step);
		command.call(250);
		command.returnCall();
		assertEquals(201, command.step);
		command.returnCall();
		assertEquals(21, command.step);
	}
}
