package jp.co.telteno.kakooyo.start;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.StandInServer;

/**
 * A test's stand-in server, up for the test; the activities the test opened and left open are
 * paused, stopped and destroyed at its end, as the host would (a screen that finished itself too),
 * so their threads (views, AppRoot, HttpCtrl) stop instead of running on through the tests after it.
 */
public class StandIn extends ExternalResource {
	public StandInServer server;
	private final List<Activity> opened = new ArrayList<>();
	private final Set<Activity> started = new HashSet<>(), resumed = new HashSet<>();

	@Override
	protected void before() throws Exception {
		server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle state) { opened.add(activity); }
			@Override public void onActivityStarted(Activity activity) { started.add(activity); }
			@Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
			@Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
			@Override public void onActivityStopped(Activity activity) { started.remove(activity); }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			@Override public void onActivityDestroyed(Activity activity) { }
		});
	}

	/** The activity paused if resumed, stopped if started, then destroyed, as the host tears a screen down. */
	public void destroy(Activity activity) {
		if (resumed.contains(activity)) ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		if (started.contains(activity)) ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
	}

	@Override
	protected void after() {
		try {
			for (Activity activity : opened) if (!activity.isDestroyed()) destroy(activity);
		} finally {
			try {
				server.stop();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}
}
