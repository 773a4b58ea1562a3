/*
 * Base activity that each screen of the app extends. onCreate sets up crash reporting, storage
 * paths, a Handler, display size and density, a pad-or-phone flag, the version and device names,
 * the DeliveryData passed in the launching intent, and the ad SDK. Subclasses call setContentView
 * and then store their root ViewBase in viewRef. Keys, activity results, permission results, new
 * intents and pause/resume are then forwarded to that view. Each forwarding path checks viewRef
 * first, so events that arrive before a view is attached fall through to the default handling or
 * are dropped.
 */
package jp.co.telteno.kakooyo;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;

public class ActivityBase extends Activity
{
	/**
	 * Result codes handed to setResult by finishWithResult: Ok sends 0 and Cancel sends 1.
	 */
	public enum ActivityResult {
		Ok(0),
		Cancel(1);
		ActivityResult(int r) {
			this.resultCode = r;
		}
		public int resultCode;
	}
	
	/**
	 * Null until a subclass attaches its root view in onCreate, and cleared again in onDestroy;
	 * every method that forwards to the view tests it for null first.
	 */
	public WeakReference<ViewBase> viewRef;
	public Handler handler;
	public String documentPath;
	/**
	 * The app's cache directory, filled in onCreate.
	 */
	public String storagePath;
	public String deviceName;
	public String versionName;
	/**
	 * Pixels per density-independent pixel, used below to turn the pixel size of the display into
	 * dp for the pad test.
	 */
	public float density;
	/**
	 * True only when both sides of the display are at least 601 dp; phones (false) are locked to
	 * portrait in onCreate.
	 */
	public boolean isPad;
	/**
	 * displayWidth and displayHeight are read once in onCreate with the two sides swapped back
	 * when the display is turned 90 or 270 degrees, and are not updated when the device rotates
	 * later.
	 */
	public int displayWidth;
	public int displayHeight;
	/**
	 * Read from the "Delivery" extra of the launching intent; null when that extra is absent.
	 */
	public DeliveryData delivery;
	
	private ViewBase getView() {
		return viewRef.get();
	}
	
	/**
	 * Unlike displayWidth, this asks the default display each time and returns one of the
	 * Surface.ROTATION_* constants.
	 */
	public int getDisplayRotation() 
	{
		WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = mgr.getDefaultDisplay();
		int rot = disp.getRotation();
		return rot;
	}
	
	/**
	 * Sets the code from the enum with an empty Intent as data, then finishes the activity.
	 */
	public void finishWithResult(ActivityResult result) {
		Intent obj = new Intent();
		setResult(result.resultCode, obj);
		finish();
	}
	
	/**
	 * Called by KKBroadcastReceiver on a decoded broadcast; it does nothing here and MainActivity
	 * overrides it.
	 */
	public void onBroadcastAction(KKBroadcastReceiver.BroadcastAction action, Intent intent) {
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-down events are examined; key-up and other actions always go to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Utils.logMessage("ActivityBase", "dispatchKeyEvent = " + event.getKeyCode());
			int code = event.getKeyCode();
			switch (code) {
			// Search is always consumed, so the system search never opens.
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			// Back is consumed when the view handles it; otherwise the default handling runs,
			// which normally finishes the activity.
			case KeyEvent.KEYCODE_BACK:
				if (viewRef != null && getView().onBackKey()) {
					return true;
				}
				break;
			case KeyEvent.KEYCODE_MENU: 
				if (viewRef != null && getView().onMenuKey()) {
					return true;
				}
				break;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// Results reach only the attached view; with no view they are dropped.
		if (viewRef != null) {
			getView().onActivityResultEvent(request, result, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Utils.logDebug("ActivityBase", "================ onCreate ================");

		Crashlytics crashlyticsKit = new Crashlytics();
		// Initialize Crashlytics.
		Fabric.with(ActivityBase.this, crashlyticsKit);

		// Storage paths come from FileUtil helpers that are passed this activity.
		documentPath = FileUtil.getExternalFilesDirPath(this);
		Utils.logMessage("ActivityBase", "DOCUMENT PATH = " + documentPath);

		storagePath =  FileUtil.getCacheDirPath(this);

		handler = new Handler();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		Utils.logMessage("ActivityBase", "DENSITY=" + density);

		// 画面のサイズはonCreateで一度だけ取得する
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = manager.getDefaultDisplay();
        Point size = new Point();
		disp.getSize(size);
		// 90度回転の場合は入れ替える。
        int rotate = disp.getRotation();
		// For example, a display that reports 1920x1080 while at ROTATION_90 gives displayWidth
		// 1080 and displayHeight 1920.
		if (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270) {
			int tmp = size.x;
			size.x = size.y;
			size.y = tmp;
		}
		displayWidth = size.x;
		displayHeight = size.y;

		isPad = false;
		// The density check keeps the division from running with 0. For example, 1200x1920 px at
		// density 2.0 is 600x960 dp, and 600 fails the 601 test, so the device is a phone; at
		// density 1.5 the same screen is 800x1280 dp, so it is a pad.
		if (density != 0) {
			int dispW = (int)((float)displayWidth / density);
			int dispH = (int)((float)displayHeight / density);
			if (dispW >= 601 && dispH >= 601) {
				isPad = true;
			}
		}

		Utils.logMessage("ActivityBase", "DISPLAY SIZE (W=" + size.x + "/H=" + size.y + ")");
		Utils.logMessage("ActivityBase", isPad ? "DEVICE IS PAD" : "DEVICE IS PHONE");

		if (isPad == false) {
			// phoneの場合は縦向き固定。
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Context context = getApplicationContext();

		PackageManager imanager = context.getPackageManager();
		String pname = context.getPackageName();
		// versionName stays "" when the package lookup throws, because the exception is swallowed.
		versionName = "";
		try {
			PackageInfo info = imanager.getPackageInfo(pname, 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}

		deviceName = android.os.Build.DEVICE;
		// Build.DEVICE is replaced with "" when null, so later string use never sees null.
		if (deviceName == null) deviceName = "";
		Utils.logMessage("ActivityBase", "DEVICE NAME = " + deviceName);

		// 他のアクティビティから渡されたデータを受け取る。
		Intent intent = getIntent();
		// The cast leaves delivery null when the intent has no "Delivery" extra.
		delivery = (DeliveryData)intent.getSerializableExtra("Delivery");

		// 広告を初期化する。
		MobileAds.initialize(this, ServerConfigs.adUnitIds.getId());
	}
	
	@Override
	public void onDestroy()
	{
		Utils.logDebug("ActivityBase", "================ onDestroy ================");

		// The view is torn down before super.onDestroy, and the reference is cleared so later
		// callbacks skip it.
		if (viewRef != null) {
			getView().destroy();
			viewRef = null;
		}
		handler = null;
		documentPath = null;

		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new delivery goes only to the view; getIntent() and the delivery field keep the
		// values from the first launch.
		DeliveryData data = (DeliveryData)intent.getSerializableExtra("Delivery");
		if (data != null && viewRef != null) {
			getView().onNewDelivery(data);
		}
	}
	
	@Override
	public void onPause()
	{
		Utils.logDebug("ActivityBase", "================ onPause ================");
		
		// Preferences are committed before the view pauses its threads.
		Preferences.commit(this);
		
		if (viewRef != null)
			getView().pause();
		
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (viewRef != null)
			getView().onPermissionsEvent(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume()
	{
		Utils.logDebug("ActivityBase", "================ onResume ================");
		
		// The view resumes its ads, API and threads before the superclass's onResume.
		if (viewRef != null)
			getView().resume();
		
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		Utils.logDebug("ActivityBase", "================ onStart =================");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		Utils.logDebug("ActivityBase", "================ onStop ================");
		super.onStop();
	}
}
