// Stand-in for Fabric's kit loader (outside library), which the app calls to start Crashlytics:
// it starts no reporting service.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
	public static void with(Context context, Crashlytics... kits) {
	}
}
