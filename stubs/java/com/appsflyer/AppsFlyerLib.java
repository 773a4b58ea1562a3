// Stand-in for AppsFlyer's tracker (outside library): tracks and sends nothing, and calls no
// listener, as no attribution data exists here.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

public final class AppsFlyerLib {
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void startTracking(Application application, String devKey) {
	}

	public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
	}
}
