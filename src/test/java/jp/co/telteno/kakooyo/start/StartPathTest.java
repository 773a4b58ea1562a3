/*
 * Walks a new user's first start through the StartProgram helpers, which launch each activity and
 * idle the main looper until a condition holds. The test tabs through the tutorial pages, opens
 * and closes the terms, then presses start and answers each alert until the online main page
 * shows. It then checks the ConsentAgreement preference and launches again. page and onPage read
 * whichever page was added last to the page pane.
 */
package jp.co.telteno.kakooyo.start;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.popupsIdle;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Preferences;

/** A new user's first start: StartActivity, the consent (tutorial pages, the terms), MainActivity; a later start skips the consent. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartPathTest {
	@Rule public final StandIn standIn = new StandIn();

	/**
	 * The current page is the last child of page_pane.
	 */
	private static View page(MainActivity main) {
		ViewGroup pane = main.findViewById(R.id.tuto_pane).findViewById(R.id.page_pane);
		return pane.getChildAt(pane.getChildCount() - 1);
	}

	private static boolean onPage(MainActivity main, int number) {
		// A page counts only when no popup is moving, so a page still sliding in does not pass;
		// the match is by simple class name, e.g. 3 needs class TutorialPage3.
		return popupsIdle(main) && page(main).getClass().getSimpleName().equals("TutorialPage" + number);
	}

	@Test
	public void firstStartAgreesThenLaterStartSkipsConsent() throws Exception {
		MainActivity main = StartProgram.startMain();
		assertTrue(onPage(main, 1));
		// Page 1 moves on through its start button; pages 2 to 4 move on through a tap in their
		// middle.
		page(main).findViewById(R.id.start_btn).performClick();
		for (int n = 2; n <= 4; n++) {
			// A copy of n, because the lambda needs an effectively final value.
			int number = n;
			assertTrue("page " + n, idleUntil(() -> onPage(main, number)));
			StartProgram.tap(page(main));
		}
		assertTrue(idleUntil(() -> onPage(main, 5)));

		page(main).findViewById(R.id.agree_btn).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && shown(main, R.id.agree_text)));
		try (InputStream in = main.getAssets().open("text/agreement.txt")) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), ((TextView) main.findViewById(R.id.agree_text)).getText().toString());
		}
		main.findViewById(R.id.close_btn).performClick();
		assertTrue(idleUntil(() -> popupsIdle(main) && !shown(main, R.id.agree_text)));
		// Reading the terms and closing them does not yet record consent.
		assertFalse(Preferences.getBoolean(main, "ConsentAgreement"));

		page(main).findViewById(R.id.start_btn).performClick();
		// Then the how-to guide, the follow guide and the storage permission ask once each.
		for (int alerts = 0; !shown(main, R.id.main_page_online); alerts++) {
			assertTrue(idleUntil(() -> showing() != null || shown(main, R.id.main_page_online)));
			AlertDialog alert = showing();
			if (alert == null) break;
			// This bounds the loop to three alerts: passes 0, 1 and 2 succeed, and a fourth alert
			// fails here.
			assertTrue(alerts < 3);
			View no = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
			(no.getVisibility() == View.VISIBLE ? no : alert.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
		}
		assertFalse(shown(main, R.id.tuto_pane));
		assertTrue(Preferences.getBoolean(main, "ConsentAgreement"));

		MainActivity again = StartProgram.startMain();
		assertTrue(shown(again, R.id.main_page_online));
		assertFalse(shown(again, R.id.tuto_pane));
		assertEquals(null, showing());
	}

	private static AlertDialog showing() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// ShadowAlertDialog still returns the last dialog after it is dismissed, so a dialog that
		// is not showing counts as none.
		return alert != null && alert.isShowing() ? alert : null;
	}
}
