/*
 * Carries in-app commands as broadcasts with the "jp.co.telteno.kakooyo.ACTION" action.
 * createIntent writes the command as its enum ordinal under "func", plus String and Integer
 * parameters. onReceive turns that ordinal back into a BroadcastAction and calls onBroadcastAction
 * on the bound activity.
 */
package jp.co.telteno.kakooyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Delivers "jp.co.telteno.kakooyo.ACTION" broadcasts to one activity. The activity is held weakly,
 * so registration never keeps it alive.
 */
public class KKBroadcastReceiver extends BroadcastReceiver
{
	public enum BroadcastAction {
		Exit,
	}

	public static Intent createIntent(BroadcastAction func, PropertyBag param)
	{
		Intent intent = new Intent();
		intent.setAction("jp.co.telteno.kakooyo.ACTION");
		// The ordinal is sent instead of the name, so for example Exit travels as 0.
		intent.putExtra("func", ((BroadcastAction)func).ordinal());

		if (param != null) {
			String[] keys = param.keys();
			if (keys != null) {
				for (int k = 0; k < keys.length; k++) {
					Object value = param.get(keys[k]);
					// Only String and Integer values are copied; values of any other type are
					// dropped.
					if (value instanceof String) {
						intent.putExtra(keys[k], (String) value);
					}
					else if (value instanceof Integer) {
						intent.putExtra(keys[k], ((Integer)value).intValue());
					}
				}
			}
		}
		
		return intent;
	}

	private WeakReference<ActivityBase> activity;
	public void setActivity(ActivityBase obj) {
		activity = new WeakReference<ActivityBase>(obj);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts are ignored until setActivity has been called.
		if (activity != null) {
			// データを取得する
			Bundle extras = intent.getExtras();
			if (extras == null || !extras.containsKey("func")) {
				return;
			}
			// A missing or non-int "func" reads as -1. Any index outside the enum, such as 1 while
			// only Exit exists, is rejected.
			int index = extras.getInt("func", -1);
			BroadcastAction[] actions = BroadcastAction.values();
			if (index < 0 || index >= actions.length) {
				return;
			}
			BroadcastAction func = actions[index];
			Utils.logMessage("KKBroadcastReceiver", "Receive func = " + func);
			ActivityBase target = activity.get();
			// If the activity has already been collected, the broadcast is dropped.
			if (target != null) {
				target.onBroadcastAction(func, intent);
			}
		}
	}
}
