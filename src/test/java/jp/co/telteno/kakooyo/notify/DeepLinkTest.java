/*
 * Drives StartActivity with kakooyo-scheme links and GCM messages against the StandIn rule's
 * server, and follows where each lands. That is either the Intent StartActivity starts with its
 * DeliveryData, the page a MainActivity built from that Intent shows, or the notification
 * GCMIntentService posts. Before each test the server has a signed-in alice who owns a canvas
 * whose endsAt never passes, and external storage reads as mounted. Most tests first call agreed;
 * before that, a link only alerts and a GCM message posts nothing. Waits go through
 * StartProgram.idleUntil, which the asserts wrap so that a timeout fails the test.
 */
package jp.co.telteno.kakooyo.notify;

import static jp.co.telteno.kakooyo.start.StartChecksTest.agreed;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.GCMIntentService;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.StartActivity;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.start.StartProgram;
import jp.co.telteno.kakooyo.start.StandIn;
import standin.ServerState;

/** kakooyo:// links and GCM messages into StartActivity, the notifications, the device token sent to the server, and the Exit broadcast closing the main screen. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeepLinkTest {
	/**
	 * Every link() path is appended to this scheme and host.
	 */
	private static final String LINK = "kakooyo://jp.co.telteno.kakooyo/";
	/**
	 * The rule's server field is the StandInServer every test here reads and changes.
	 */
	@Rule public final StandIn standIn = new StandIn();
	private ServerState.User alice;
	private String live;

	@Before
	public void makeUserAndCanvas() {
		alice = standIn.server.state.signIn("alice");
		ServerState.Canvas canvas = standIn.server.state.newCanvas();
		canvas.title = "Sea cats";
		canvas.ownerId = alice.twitterId;
		canvas.endsAt = Long.MAX_VALUE;
		live = String.valueOf(canvas.id);
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** StartActivity launched with intent: the Intent it starts, null when it only finishes. */
	private static Intent launch(Intent intent) throws InterruptedException {
		// idleUntil polls until StartActivity either starts another activity or finishes. The
		// one-element array carries the started Intent out of the lambda, and it stays null when
		// the activity only finished.
		Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		Intent[] next = new Intent[1];
		assertTrue(idleUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null || start.isFinishing()));
		return next[0];
	}

	private static Intent link(String path) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + path));
	}

	private static DeliveryData delivery(Intent intent, Class<?> to) {
		// The target class is checked before the "Delivery" extra is read as DeliveryData.
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return (DeliveryData) intent.getSerializableExtra("Delivery");
	}

	/** The live canvas open for watching (its title in the header, the watcher on the stand-in's socket), then left with its return button. */
	private void opensLiveCanvas(Intent intent) throws InterruptedException {
		// This is the server's live members list, so its size is read again on each poll.
		List<ServerState.Member> watchers = standIn.server.state.canvas(live).members;
		ActivityController<CanvasActivity> controller = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
		// The canvas counts as open only once its title is shown and the server sees exactly one
		// watcher. Pressing return must empty that list and finish the activity.
		assertTrue(idleUntil(() -> shown(controller.get(), R.id.online_title_text) && watchers.size() == 1));
		assertEquals("Sea cats", ((TextView) controller.get().findViewById(R.id.online_title_text)).getText().toString());
		controller.get().findViewById(R.id.return_btn).performClick();
		assertTrue(idleUntil(() -> watchers.isEmpty() && controller.get().isFinishing()));
	}

	@Test
	public void eachLinkKindOpensItsPage() throws Exception {
		agreed();
		// %20 in canvas_name decodes to "Sea cats", and playlive maps to CanvasMode.PlayLive.
		DeliveryData watch = delivery(launch(link("content/" + live + "/canvas_mode/playlive/canvas_name/Sea%20cats")), CanvasActivity.class);
		assertEquals(asList(live, CanvasMode.PlayLive, "Sea cats"), asList(watch.canvasId, watch.mode, watch.canvasName));

		// As asserted, the index segment (2) becomes state.count and the page segment (3) becomes
		// state.index.
		DeliveryData board = delivery(launch(link("entryboard/theme1/index/2/page/3")), MainActivity.class);
		assertEquals(asList("theme1", 2, 3), asList(board.state.name, board.state.count, board.state.index));
		// A create link opens the new online canvas form filled from the stand-in's theme.
		MainActivity create = Robolectric.buildActivity(MainActivity.class, launch(link("create/theme1"))).setup().get();
		assertTrue(idleUntil(() -> shown(create, R.id.title_edit)));
		assertEquals("Draw together", ((TextView) create.findViewById(R.id.title_edit)).getText().toString());
		// Drawing live needs a login first.
		MainActivity draw = Robolectric.buildActivity(MainActivity.class, launch(link("content/" + live + "/canvas_mode/drawlive"))).setup().get();
		assertTrue(idleUntil(() -> shown(draw, R.id.login_web)));

		// A link to another host goes to MainActivity with no canvas id.
		assertNull(delivery(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kakooyo://elsewhere/content/1"))), MainActivity.class).canvasId);
		// A link of the app's scheme with no host (null getHost) opens the main screen as a plain start does.
		MainActivity hostless = Robolectric.buildActivity(MainActivity.class, launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kakooyo:x")))).setup().get();
		assertTrue(idleUntil(() -> shown(hostless, R.id.main_footer)));
		// An unknown path makes StartActivity finish without starting anything.
		assertNull(launch(link("nothing/1")));
	}

	@Test
	public void aLinkBeforeTheConsentOnlyAlerts() throws Exception {
		// No agreed() call here, so consent has not been given.
		Activity start = Robolectric.buildActivity(StartActivity.class, link("content/" + live)).setup().get();
		AlertDialog[] alert = new AlertDialog[1];
		assertTrue(idleUntil(() -> (alert[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && alert[0].isShowing()
				&& start.getString(R.string.err_body_start_consent_agree).equals(String.valueOf(shadowOf(alert[0]).getMessage()))));
		// Answering the consent alert finishes StartActivity without starting any other activity.
		alert[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(idleUntil(start::isFinishing));
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	/** A GCM message as the host delivers it: broadcast to GCMBroadcastReceiver, which starts GCMIntentService under a wake lock the service lets go. */
	private Notification deliver(String no) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cancelled so that only this message's notification is counted.
		notes.cancelAll();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.co.telteno.kakooyo").setPackage("jp.co.telteno.kakooyo");
		context.sendBroadcast(message.putExtra("message_no", no).putExtra("canvas_id", live).putExtra("canvas_name", "Sea cats").putExtra("message", "Bob drew " + no));
		// Idling the main looper runs the receiver, which starts the service. That service Intent
		// is then run through a GCMIntentService built here.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// The wake lock being released is the sign that the service has finished.
		assertTrue(idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
		return shadowOf(notes).size() == 0 ? null : shadowOf(notes).getAllNotifications().get(0);
	}

	@Test
	public void eachGcmMessageKindPostsItsNotificationAndATapOpensTheCanvas() throws Exception {
		// Before consent, a message posts no notification.
		assertNull(deliver("1"));
		Context context = agreed();
		Notification note = null;
		for (int no = 1; no <= 10; no++) {
			note = deliver(String.valueOf(no));
			// Message numbers 2, 6 and 9 take the app name as title and carry a content intent
			// with no component. The others take the canvas name and target StartActivity.
			boolean canvas = no != 2 && no != 6 && no != 9;
			assertEquals(canvas ? "Sea cats" : context.getString(R.string.app_name), note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Bob drew " + no, note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent target = shadowOf(note.contentIntent).getSavedIntent();
			assertEquals(canvas ? StartActivity.class.getName() : null, target.getComponent() == null ? null : target.getComponent().getClassName());
		}
		// Message number 11 posts no notification.
		assertNull(deliver("11"));

		// Tapping the last notification (number 10) opens the canvas in PlayAuto mode, with the
		// message text passed along.
		Intent tapped = launch(shadowOf(note.contentIntent).getSavedIntent());
		DeliveryData open = delivery(tapped, CanvasActivity.class);
		assertEquals(asList(live, CanvasMode.PlayAuto, "Sea cats", "Bob drew 10"), asList(open.canvasId, open.mode, open.canvasName, open.message));
		opensLiveCanvas(tapped);
	}

	@Test
	public void theDeviceTokenIsRegisteredWithTheServer() throws Exception {
		Context context = agreed();
		// The first start has no account but still registers the device key with the server.
		String token = StartProgram.startMain().viewRef.get().getBaseManager().deviceKey;
		assertTrue(idleUntil(() -> standIn.server.state.deviceTokens.contains(token)));
		// With alice's id and token stored, a second start sends the same key as alice's device
		// token.
		Preferences.putString(context, "AccTwId", alice.twitterId);
		Preferences.putString(context, "AccTwAccToken", alice.token);
		StartProgram.startMain();
		assertTrue(idleUntil(() -> token.equals(alice.deviceToken)));
	}

	@Test
	public void aCanvasStartingClosesTheMainScreen() throws Exception {
		agreed();
		MainActivity main = StartProgram.startMain();
		// The main screen is shown before the link, so that it can be seen to finish once a canvas
		// opens.
		assertTrue(shown(main, R.id.main_page_online));
		opensLiveCanvas(launch(link("content/" + live + "/canvas_mode/playlive")));
		assertTrue(idleUntil(main::isFinishing));
	}
}
