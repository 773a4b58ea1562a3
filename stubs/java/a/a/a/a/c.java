// Stand-in for the crash-report kit loader under the short name the app calls (outside
// library): it starts no reporting service.
package a.a.a.a;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class c {
	public static void a(Context context, Crashlytics... kits) {
	}
}
