/*
 * Turns incoming push messages into status-bar notifications on the IntentService worker thread. A
 * message is shown only when its type is "gcm", it has extras, and the "ConsentAgreement"
 * preference is true. The "message_no" extra picks the layout: canvas-related types open
 * StartActivity with the canvas id, name and message, and other known types use the app name as
 * the title. Unknown types post nothing. Every notification uses id 100, so each one replaces the
 * one before it.
 */
package jp.co.telteno.kakooyo;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;

public class GCMIntentService extends IntentService 
{
	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Utils.logMessage("GCMIntentService", "onHandleIntent");
		
		NotificationManager nm;
		NotificationCompat.Builder builder = null;
		
		String ticker = null;
		String title = null;
		String text = null;
		// Replaced inside the switch; a case may leave it null, which is handled when the
		// PendingIntent is built.
		Intent targetIntent = new Intent();
		
		// 拡張データを取得する
		Bundle data = intent.getExtras();

		// Google Cloudsメッセージ・サービスのインスタンスを取得する
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// メッセージタイプを取得する
		String messageType = gcm.getMessageType(intent);

		// Messages are delivered regardless of this flag but are shown only when it is true.
		boolean consented = Preferences.getBoolean(getApplicationContext(), "ConsentAgreement");

		if (messageType != null && messageType.equals("gcm") == true
				&& data.isEmpty() == false && consented) {
			
			StringBuilder msg = new StringBuilder();
			msg.append("MESSAGE = ");
			msg.append(data.toString());
			Utils.logMessage("GCMIntentService", msg.toString());
	
			// The launcher icon is decoded as the large icon and the notification icon is used as
			// the small icon.
			targetIntent = new Intent();

			builder = new NotificationCompat.Builder(getApplicationContext());
			
			builder.setSmallIcon(R.mipmap.ic_notification_icon);
			
			Bitmap mainIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			builder.setLargeIcon(mainIcon);
			
			String typeText = data.getString("message_no");
			// A missing "message_no" leaves type 0, which reaches the default branch, so no
			// notification is posted.
			int type = 0;
			if (typeText != null) {
				type = Integer.valueOf(typeText).intValue();
			}
			
			switch (type) {
			// Types 1, 3, 4, 5, 7, 8 and 10 share this shape: the canvas name is the title and the
			// message is the ticker and body. Tapping opens StartActivity as ACTION_VIEW with
			// canvas_id, canvas_name and message extras. With no canvas_id, inner stays null and
			// the notification opens an empty intent.
			case 1: {
				Intent inner = null;
				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}
				
				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;
			// Types 2, 6 and 9 show the app name as the title and have no target intent.
			case 2: {
				Intent inner = null;
				
				String message = data.getString("message");
				String appName = getResources().getString(R.string.app_name); 
				
				ticker = message;
				title = appName;
				text =  message;
				
				targetIntent = inner;
			} break;
				
			case 3: {
				Intent inner = null;
				
				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}
				
				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;
			case 4: {
				Intent inner = null;

				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}

				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;

			case 5: {
				Intent inner = null;

				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}

				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;

			case 6: {
				Intent inner = null;

				String message = data.getString("message");
				String appName = getResources().getString(R.string.app_name);

				ticker = message;
				title = appName;
				text =  message;

				targetIntent = inner;
			} break;

			case 7: {
				Intent inner = null;

				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}

				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;

			case 8: {
				Intent inner = null;

				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}

				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;

			case 9: {
				Intent inner = null;

				String message = data.getString("message");
				String appName = getResources().getString(R.string.app_name);

				ticker = message;
				title = appName;
				text =  message;

				targetIntent = inner;
			} break;

			case 10: {
				Intent inner = null;

				String canvasId = data.getString("canvas_id");
				String message = data.getString("message");
				String canvasName = data.getString("canvas_name");
				if (canvasId != null) {
					inner = new Intent(this, StartActivity.class);
					inner.setAction(Intent.ACTION_VIEW);
					inner.putExtra("canvas_id", canvasId);
					inner.putExtra("canvas_name", canvasName);
					inner.putExtra("message", message);
				}

				ticker = message;
				title = canvasName;
				text = message;
				targetIntent = inner;
			} break;

			// Clearing the builder skips the posting block below; the intent is still completed at
			// the end.
			default:
				// 未知の種別は通知しない
				builder = null;
				break;
			}	
				
			//////////////////////////////////////////////////
			// 取得した値に基づいて通知を出す
			//
			if (builder != null) {
				// Null fields are left unset on the builder instead of being passed as null.
				if (ticker != null) {
					builder.setTicker(ticker);
				}
				if (title != null) {
					builder.setContentTitle(title);
				}
				if (text != null) {
					builder.setContentText(text);
				}
				
				PendingIntent pintent;
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per matching
				// intent and replaces its extras with those of the latest message. FLAG_IMMUTABLE
				// keeps the receiver from changing it.
				if (targetIntent == null) {
					pintent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}
				else {
					pintent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}
				
				builder.setContentIntent(pintent);
				// The timestamp is the time of posting, and autoCancel removes the notification
				// when it is tapped.
				builder.setWhen(System.currentTimeMillis());
				builder.setAutoCancel(true);

				// Posting with the fixed id 100 replaces any earlier notification from this
				// service.
				nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Build.notification and issue it with notification manager. 
				nm.notify(100, builder.build());
			}
		}
		// Reached whether or not a notification was posted, so the receiver that started this
		// intent is always told the work is done.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

}
