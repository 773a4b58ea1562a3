package jp.co.telteno.kakooyo.online;

import static java.util.Arrays.asList;
import static jp.co.telteno.kakooyo.start.StartProgram.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import jp.co.telteno.kakooyo.*;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.view.KKSectionBar;

/** Job 5: Twitter sign-in through the sign-in popup and its page, the token checked by the stand-in, sign-out from My page. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest extends OnlineSteps {
	/** The app's own token check (VerifyAccessToken), as a canvas launch runs it. */
	private static ApiResult.ResultCode verify(MainActivity main) throws Exception {
		LinkedBlockingQueue<ApiResult> result = new LinkedBlockingQueue<ApiResult>();
		main.viewRef.get().getBaseManager().verifyAccessToken(false, new CallbackHolder(null) {
			@Override public void handlePair(Object data, Object info) { result.add((ApiResult) data); }
		});
		settle(main);
		return result.poll(10, TimeUnit.SECONDS).code;
	}

	@Test
	public void signedInUserShowsOnTheUserBarIsVerifiedAndSignsOut() throws Exception {
		MainActivity main = start();
		signIn(main, "alice");
		AppRoot app = main.viewRef.get().getBaseManager();
		assertEquals(asList(true, false, "alice@alice", state.userById("1001").token), asList(shown(main, R.id.tw_bar), shown(main, R.id.login_bar),
				((TextView) main.findViewById(R.id.tw_name)).getText().toString(), app.accountManager.accessToken));
		assertEquals(ApiResult.ResultCode.Success, verify(main));
		tap(main.findViewById(R.id.main_footer_extra));
		settle(main);
		main.findViewById(R.id.my_page_btn).performClick();
		settle(main);
		// Alice has no canvas, so no best rank in any span.
		View myPage = main.findViewById(R.id.page_pane);
		drag(find(myPage, KKSectionBar.class), 0.75f, 0);
		settle(main);
		for (int bar : new int[] {R.id.bar_daily, R.id.bar_weekly, R.id.bar_monthly}) assertEquals(asList("Not ranked"), texts(myPage.findViewById(bar), R.id.detail_val));
		main.findViewById(R.id.logout_btn).performClick();
		settle(main);
		assertEquals(asList(null, false, false), asList(state.userById("1001").token, app.accountManager.isLoggedIn(), main.findViewById(R.id.my_page_btn).isEnabled()));
		tap(main.findViewById(R.id.main_footer_online));
		settle(main);
		assertTrue(shown(main, R.id.login_bar));
	}

	@Test
	public void refusedAnswersKeepTheUserOutAndAStaleTokenSignsOut() throws Exception {
		MainActivity main = start();
		// The page refuses a name that is no Twitter name; the popup closes, nobody signed in.
		signIn(main, "no name");
		assertEquals(asList(false, true, true), asList(shown(main, R.id.login_web), shown(main, R.id.login_bar), state.usersById.isEmpty()));
		// A good answer from a page of another origin is refused too.
		signIn(main, "alice", "https://localhost:1/login/twitter");
		AppRoot app = main.viewRef.get().getBaseManager();
		assertEquals(asList(false, true, false), asList(shown(main, R.id.login_web), shown(main, R.id.login_bar), app.accountManager.isLoggedIn()));
		signIn(main, "alice");
		assertTrue(app.accountManager.isLoggedIn());
		// Signed in again elsewhere: the app's token is no longer known, its check fails and clears the account.
		state.signIn("alice");
		assertEquals(ApiResult.ResultCode.Response, verify(main));
		assertFalse(app.accountManager.isLoggedIn());
	}
}
