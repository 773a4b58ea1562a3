/*
 * Saves an account parsed from JSON to the app's preferences and reloads it into a new
 * AccountInfo, as a restart would. It then clears and saves the account to show that sign-out
 * leaves nothing behind.
 */
package jp.co.telteno.kakooyo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in account, kept in the preferences across starts. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoTest {
	@Test
	public void signInIsKeptAndSignOutClearsIt() {
		Context context = RuntimeEnvironment.getApplication();
		AccountInfo account = new AccountInfo();
		account.updateFromJson(new JsonStore("{\"token\":\"t-1\",\"twitter_id\":\"100\",\"twitter_screen_name\":\"ann\"}"));
		account.saveToPrefs(context);

		AccountInfo restarted = new AccountInfo();
		restarted.loadFromPrefs(context);
		assertEquals("t-1", restarted.accessToken);
		assertEquals("ann", restarted.screenName);
		// The JSON has no full name, so fullName stays null.
		assertNull(restarted.fullName);
		assertTrue(restarted.matchesId("100"));

		restarted.destroy();
		restarted.saveToPrefs(context);
		AccountInfo signedOut = new AccountInfo();
		signedOut.loadFromPrefs(context);
		assertNull(signedOut.accessToken);
		// After sign-out the cleared id matches nothing, not even null.
		assertFalse(signedOut.matchesId(null));
	}
}
