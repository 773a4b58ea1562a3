/*
 * Main screen: it inflates the main layout, attaches its ViewBase, and registers a
 * KKBroadcastReceiver for the app's action. An Exit broadcast makes the view close through an
 * IgnoreAlert closer, and the receiver is unregistered on destroy.
 */
package jp.co.telteno.kakooyo;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class MainActivity extends ActivityBase
{
	IntentFilter intentFilter;
	KKBroadcastReceiver receiver;

	@Override
	public void onBroadcastAction(KKBroadcastReceiver.BroadcastAction action, Intent intent)
	{
		KKBroadcastReceiver.BroadcastAction func = action;
		switch (func) {
		case Exit:
			// A closer is set only when none is pending. alertShown is raised first so the base
			// manager treats the alert as already shown.
			if (viewRef != null && viewRef.get().hasCloser() == false) {
				viewRef.get().getBaseManager().alertShown = true;
		    	viewRef.get().setCloser(ViewBase.ViewAction.IgnoreAlert, null);
			}
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.main_view);
	    
	    // ブロードキャストをセットアップする。
	    receiver = new KKBroadcastReceiver();
	    receiver.setActivity(this);
	    intentFilter = new IntentFilter();
	    intentFilter.addAction("jp.co.telteno.kakooyo.ACTION");
	    // The receiver is registered before viewRef is set, so an Exit that arrives in between
	    // finds no view and is ignored.
	    registerReceiver(receiver, intentFilter);
	    
		ViewBase obj = (ViewBase)findViewById(R.id.main_view);
		if (obj != null) {
			viewRef = new WeakReference<ViewBase>(obj);
			obj.attach(this);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters before the base teardown so no broadcast reaches the activity while its view
		// is being destroyed.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
			intentFilter = null;
		}
		super.onDestroy();
	}
}
