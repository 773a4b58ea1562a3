/*
 * Entry screen, and the activity that push notifications open. After the base setup it starts
 * install-attribution tracking with a listener that only logs what it receives. It then inflates
 * the start layout and attaches its ViewBase.
 */
package jp.co.telteno.kakooyo;

import io.fabric.sdk.android.Fabric;

import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.Map;

import jp.co.telteno.kakooyo.lib.Utils;

public class StartActivity extends ActivityBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Fabric.with(this, new Crashlytics());
		
		String devKey = "YOUR_APPSFLYER_DEV_KEY";
		// Each callback only writes to the log; no attribution result changes app state here.
		AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

				for (String attrName : conversionData.keySet())
					Utils.logMessage("AppsFlyer_" + "4.8.11","attribute: " + attrName + " = " + conversionData.get(attrName));
			}

			@Override
			public void onInstallConversionFailure(String s) {

				Utils.logMessage("AppsFlyer_" + "4.8.11", "error getting conversion data: " + s);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> map) {

				Utils.logMessage("AppsFlyer_" + "4.8.11", "DEEP LINK WORKING");
			}

			@Override
			public void onAttributionFailure(String s) {

				Utils.logMessage("AppsFlyer_" + "4.8.11", "error onAttributionFailure : " + s);
			}
		};
		// Tracking is started on the Application with devKey before the conversion listener is
		// registered.
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), devKey);
		AppsFlyerLib.getInstance().registerConversionListener(this, conversionDataListener);

		setContentView(R.layout.start_view);

		// The view is attached only if the layout holds R.id.start_view.
		ViewBase obj = (ViewBase)findViewById(R.id.start_view);
		if (obj != null) {
			viewRef = new WeakReference<ViewBase>(obj);
			obj.attach(this);
		}
	}
}
