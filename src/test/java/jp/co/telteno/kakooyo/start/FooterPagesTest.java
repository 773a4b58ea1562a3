/*
 * Starts MainActivity with the first-start prompts already answered and closes the news popup. It
 * then taps each of the four footer buttons in turn and checks that, of the four pages, only that
 * button's page is shown. Each step waits through idleUntil until the app has no pending work and
 * the expected page state holds.
 */
package jp.co.telteno.kakooyo.start;

import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static jp.co.telteno.kakooyo.start.StartProgram.shown;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Preferences;

/** The main screen's four footer buttons, each pressed, each opening its page (a user who has agreed already). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FooterPagesTest {
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void eachFooterButtonOpensItsPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Marking these three as asked already lets the main screen come up directly, as it would
		// for a user who has agreed.
		for (String asked : new String[] { "ConsentAgreement", "GuideHowTo", "CheckPermission" }) Preferences.putBoolean(context, asked, true);
		MainActivity main = StartProgram.startMain();
		assertTrue(shown(main, R.id.main_page_online));
		// The stand-in's news shows first, once.
		assertTrue(shown(main, R.id.info_web));
		main.findViewById(R.id.close_btn).performClick();
		// The first tap waits until no work is pending and pp_ctrl is hidden, so it starts from a
		// settled screen.
		assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && !shown(main, R.id.pp_ctrl)));
		int[][] buttonsAndPages = { { R.id.main_footer_ranking, R.id.main_page_ranking }, { R.id.main_footer_local, R.id.main_page_local },
				{ R.id.main_footer_extra, R.id.main_page_extra }, { R.id.main_footer_online, R.id.main_page_online } };
		int[] pages = { R.id.main_page_online, R.id.main_page_ranking, R.id.main_page_local, R.id.main_page_extra };
		// Online comes last although it is the starting page, so every page, Online included, is
		// opened from another page.
		for (int[] buttonAndPage : buttonsAndPages) {
			StartProgram.tap(main.findViewById(buttonAndPage[0]));
			assertTrue(idleUntil(() -> !main.viewRef.get().hasPendingWork() && shown(main, buttonAndPage[1])));
			// Every page other than the target must be hidden; the target itself passes by the
			// first clause.
			for (int page : pages) assertTrue(page == buttonAndPage[1] || !shown(main, page));
		}
	}
}
