package jp.co.telteno.kakooyo.view;

import static jp.co.telteno.kakooyo.start.StartChecksTest.agreed;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.start.StandIn;
import jp.co.telteno.kakooyo.start.StartProgram;

/** The toast's queue, which a screen's thread and its auxiliary thread both run. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class KKToastViewTest {
	@Rule public final StandIn standIn = new StandIn();

	/** A closer counts its steps in an erase's callback (MainView.onFinishUpdate): called twice, it skips the step that closes the screen. */
	@Test
	public void eachEraseCallsBackOnceWhileThreadsRunTheQueue() throws Exception {
		agreed();
		MainActivity main = StartProgram.startMain();
		KKToastView toast = (KKToastView) main.findViewById(R.id.toast);
		AtomicBoolean done = new AtomicBoolean();
		Runnable spin = () -> { while (!done.get()) toast.processQueue(); };
		new Thread(spin).start();
		new Thread(spin).start();
		AtomicInteger calls = new AtomicInteger();
		try {
			for (int i = 0; i < 50; i++) {
				toast.enqueueErase(new CallbackHolder() {
					@Override
					public void handle(Object target) {
						calls.incrementAndGet();
						try {
							Thread.sleep(2); // a callback that takes a moment, as a screen's may
						} catch (InterruptedException e) {
						}
					}
				});
			}
			assertTrue(idleUntil(() -> calls.get() >= 50));
			Thread.sleep(100); // room for a second call of the last ones
		} finally {
			done.set(true);
		}
		assertEquals(50, calls.get());
	}
}
