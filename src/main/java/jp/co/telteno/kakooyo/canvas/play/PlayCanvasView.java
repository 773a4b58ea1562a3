/*
 * Runs the read-only playback screen for a drawing. It shows a saved local action log, a digest
 * page, a past live session or a live session, and it handles the panel and popup callbacks that
 * come back to it. Each multi-step operation is a Command whose type is a PlayAction code, posted
 * to `thread`. onUpdate advances the head command one step per tick through the matching run*Step
 * method. A step that must touch views posts a CallbackHolder to the activity handler. A step that
 * starts async work bumps `step` first, so the next ticks land on an idle wait case, and the
 * completion callback bumps it again. The steps share lastError, canvasInfo, canvasData,
 * canvasMode, resultStatus and playData, and a launch failure always funnels to step 100.
 */
package jp.co.telteno.kakooyo.canvas.play;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelPlayFooter;
import jp.co.telteno.kakooyo.canvas.panel.PanelPlayHeader;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChat;
import jp.co.telteno.kakooyo.canvas.panel.comment.PanelComment;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.ServerConfigs.ShowState;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.Message;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.popup.LoginCallback;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.popup.ReportListener;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListCallback;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListPopup;
import jp.co.telteno.kakooyo.popup.followlist.FollowListCallback;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListListener;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoController;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPageCallback;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfView;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageList;
import jp.co.telteno.kakooyo.view.KKToastView;
import jp.co.telteno.kakooyo.view.ReportProblemView;

/**
 * プレイ系キャンバス
 */
public class PlayCanvasView extends CanvasView
		implements FollowerListCallback, FollowListCallback, ReportListener, NoticeListListener,
		OnlineCanvasInfoController, LoginCallback, UserProfPageCallback {
	
	private static final String LOGTAG = "PlayCanvasView";
	
	// 再生ボタン
	private WeakReference<LinearLayout> playBgRef;
	/**
	 * Both references are filled in attach and dereferenced without a null check by the launch,
	 * end-action and fade steps, so the play button views must still exist when those steps run.
	 */
	private WeakReference<ImageView> playIconRef;
	// 再生アイコンのフェードタイマー
	private Timer fadeTimer;
	// 閉じる処理でセットし、以降ダイジェストの画像要求に応答しない
	private boolean digestBlocked;
	
	// キャンバス所有者の情報
	public AccountInfo playData;
	
	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public PlayCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Starts as an empty AccountInfo so that launch step 210 has an object to copyFrom into;
		// destroy releases it.
		this.playData = new AccountInfo();
	}
	
	// 自己
	private PlayCanvasView self() {
		// Gives anonymous CallbackHolder subclasses a handle on this view, because inside them
		// `this` is the holder, not the canvas.
		return this;
	}
	
	// 1秒後に再生アイコンをフェードアウトする
	private void scheduleIconFade() {
		// Cancels any earlier timer first, so only one fade is ever scheduled; a second call
		// within the second restarts the 1000 ms delay.
		cancelIconFade();
		// The Timer is kept in a final local because the task clears `fadeTimer` and still has to
		// cancel its own Timer; the local also keeps it cancelling the right instance if a newer
		// timer has replaced the field.
		final Timer timer = new Timer();
		fadeTimer = timer;
		fadeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's background thread after 1000 ms; clearing the field first
				// makes a later cancelIconFade a no-op for this already-fired timer.
				fadeTimer = null;
				// The task is one-shot, so cancelling its own Timer lets that Timer's thread end
				// instead of idling.
				timer.cancel();
				
				// The fade is handed to the activity handler because the TimerTask runs off the
				// main thread, and ObjectAnimator and view alpha must be driven from the UI
				// thread.
				PostedCallback callback = new PostedCallback();
				CallbackHolder holder = new CallbackHolder(null) {
					@Override
					public void handle(Object o) {
						// Animates the icon's alpha from fully opaque (1.0) to invisible (0.0);
						// the button background itself stays visible and clickable.
						ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(
								playIconRef.get(), "alpha", 1.0F, 0.0F);
						fadeAnimation.setDuration(200L);
						fadeAnimation.start();
					}
				};
				callback.postCallback(getActivity().handler, holder);
			}
		}, 1000L);
	}
	// フェード中断
	private void cancelIconFade() {
		// Reads the field once into a local, so the null check and the cancel act on the same
		// Timer even if the timer task clears the field at the same moment.
		Timer timer = fadeTimer;
		if (timer != null) {
			timer.cancel();
			fadeTimer = null;
		}
	}
	
	// ======== ステートマシン ========
	// プレイアクション
	private enum PlayAction {
		/**
		 * Each constant's position fixes its command code through toCode, so reordering or
		 * inserting constants changes the code of every later action.
		 */
		OpenCanvas,      // キャンバスを開く
		CloseCanvas,     // キャンバスを閉じる
		ReplayCanvas,    // もう一度再生
		TwLogin,         // ログイン
		TwLogout,        // ログアウト
		EndAction,       // 再生終了
		DeleteCanvas,    // キャンバスを削除
		ConfirmLaunchOnlineDrawCanvas; // 落書きオンライン開始の確認
		
		// コマンドコードへの変換（100～199）
		public static int toCode(PlayAction action) {
			// For example, OpenCanvas has ordinal 0 and maps to 100, DeleteCanvas has ordinal 6
			// and maps to 106.
			return action.ordinal() + 100;
		}
		/**
		 * Returns null for codes outside 100..199, so onUpdate runs nothing for them.
		 */
		public static PlayAction fromCode(int code) {
			// Commands whose type lies outside 100..199 belong to other handlers, so they are left
			// alone here.
			if (100 <= code && code < 200) {
				return values()[code - 100];
			}
			return null;
		}
	}
	
	// キャンバス起動ステップ
	private void runLaunchStep(final Command command) {
		// Only step 71 uses this, as the first chat index to fetch; it stays 0 unless there are
		// more than 100 chat entries.
		int startIndex = 0;
		// Steps 0–2 are shared. Local playback runs 10–17, digest runs 20–31, past live runs 40–50
		// and live runs 60–78. All four paths join at 90–92, errors run at 100–102, and steps
		// 200–252 are subroutines entered via command.call.
		switch (command.step) {
		case 0:
			// An error already recorded before launch finishes the command directly, without the
			// progress fade-out and close done by steps 100–102.
			if (lastError != null) {
				// エラー発生済み
				thread.finish(command);
				return;
			}
			
			// 相互フォロー限定のキャンバス
			if (canvasInfo.mutualFollowCanvas != 0 && canvasInfo.mutualFollowCanvasOwner == 0) {
				lastError = CanvasView.LaunchError.MutualFollow;
				command.step = 100;
				return;
			}
			
			// キャンバスモードの確定
			if (canvasMode == CanvasView.CanvasMode.PlayAuto) {
				// PlayAuto is resolved once here: online == 0 gives PlayDigest and any other value
				// gives PlayLive. Every later step sees only the resolved mode.
				canvasMode = (canvasInfo.online == 0) ?
								CanvasView.CanvasMode.PlayDigest : CanvasView.CanvasMode.PlayLive;
			}
			// パネルを追加
			command.step++;
			{
				// Incrementing before posting makes the following ticks idle at step 1 until the
				// UI-thread callback below advances to 2.
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// Panel creation runs on the UI thread, because inflating and adding views
						// is only allowed there.
						LayoutInflater inflater = getActivity().getLayoutInflater();
						
						// ダイジェストと過去ライブはコメントを表示する
						if (canvasMode == CanvasView.CanvasMode.PlayDigest
								|| canvasMode == CanvasView.CanvasMode.PlayPast) {
							PanelComment panel = (PanelComment)inflater.inflate(R.layout.panel_comment, null);
							panel.attach(self());
							// On a phone the comment or chat panel is appended after the header
							// and footer added in attach; on a tablet it is inserted at index 0,
							// ahead of them.
							if (!getActivity().isPad) {
								getPanelCtrl().addPanel(panel);
							} else {
								getPanelCtrl().insertPanel(panel, 0);
							}
						}
						
						// ライブ再生の場合はチャットを追加
						if (canvasMode == CanvasView.CanvasMode.PlayLive) {
							PanelChat panel = (PanelChat)inflater.inflate(R.layout.panel_chat, null);
							panel.attach(self());
							if (!getActivity().isPad) {
								getPanelCtrl().addPanel(panel);
							} else {
								getPanelCtrl().insertPanel(panel, 0);
							}
						}
						
						// Canvas layout is redone after the panels are added, so the frame
						// accounts for the new panel.
						layoutCanvas((int)frame.width, (int)frame.height);
						layoutViews();
						
						// The binder document is hidden only for digest mode, where the WebView
						// created in step 27 shows the drawing instead.
						if (canvasMode != CanvasView.CanvasMode.PlayDigest) {
							getBinderDoc().setVisibility(View.VISIBLE);
						} else {
							getBinderDoc().setVisibility(View.GONE);
						}
						
						Command cmd = (Command)o;
						cmd.step++;
					}
				};
				s.postCallback(handler, param);
			}
			return;
		// Idle steps: each follows a step that incremented `step` before starting async or
		// UI-thread work, and that work's callback moves the command past it. Returning here just
		// waits for the next tick.
		case 1:
		case 12:
		case 14:
		case 16:
		case 25:
		case 28:
		case 49:
		case 62:
		case 64:
		case 70:
		case 72:
		case 77:
		case 91:
		case 101:
		case 201:
		case 211:
		case 231:
		case 241:
		case 251:
			// 待ち合わせ
			return;
		// A mode not listed (for example one of the draw modes) leaves the step at 2, so the
		// command never advances; only the four play modes are expected here.
		case 2:
			// 再生モード別に処理を分岐する
			switch (canvasMode) {
			case PlayLocal:   // アクション再生
				command.step = 10;
				return;
			case PlayPast:    // 過去ライブ
				command.step = 40;
				return;
			case PlayDigest:  // ダイジェスト再生
				command.step = 20;
				return;
			case PlayLive:    // ライブ再生
				command.step = 60;
				return;
			default:
				return;
			}
		case 10:
			{
				// ファイルからアクション総数を読み出す
				String actionPath = new StringBuffer(getActivity().documentPath)
					.append(File.separator)
					.append("canvas")
					.append(File.separator)
					.append(canvasId)
					.append(File.separator)
					.append("action.bin")
					.toString();
				
				// A canvas with no saved action log is treated as zero actions rather than as an
				// error.
				if (!FileUtil.fileExists(actionPath)) {
					canvasInfo.strokeNum = 0;
					command.step++;
					break;
				}
				
				// Fewer than 4 bytes cannot hold the trailing count, so such a file is a data
				// error.
				int fileSize = FileUtil.fileSize(actionPath);
				if (fileSize < 4) {
					lastError = CanvasView.LaunchError.GetData;
					command.step = 100;
					return;
				}
				// Reads only the final 4 bytes, starting at offset fileSize − 4.
				byte[] data = FileUtil.readFile(actionPath, new FloatRange(fileSize - 4, 4.0F));
				if (data == null) {
					lastError = CanvasView.LaunchError.GetData;
					command.step = 100;
					return;
				}
				// 末尾4バイト（リトルエンディアン）に1を足した値がアクション総数
				int low = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16;
				// Example: trailing bytes 09 00 00 00 give low = 9 and high byte 0, so num = 9 + 1
				// = 10 actions.
				int num = ((data[3] & 0xff) << 24 | low) + 1;
				Utils.logMessage(LOGTAG, "ACTION COUNT = " + num);
				// strokeNum is what runReplayStep later hands to requestStrokeLoc; a value of 0
				// makes a replay end at once.
				canvasInfo.strokeNum = num;
				command.step++;
				break;
			}
		case 11:
			// レイヤーの初期化
			command.step++;
			{
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// Sheet 0 is created and made active on the UI thread; step 13 loads the
						// background into this active sheet.
						sheets.activeSheetId = sheets.createSheet(0);
						Command cmd = (Command)o;
						cmd.step++;
					}
				};
				s.postCallback(handler, param);
			}
			return;
		case 13:
			// 背景を読み込む
			{
				Sheet sheet = sheets.getActiveSheet();
				
				// Maps the loader's progress fraction to a 0–100 bar position, so 0.5 shows 50.
				ValueUpdater updater = new ValueUpdater() {
					@Override
					public void update(float value, CallbackHolder callback) {
						getProgressView().setBarPosition((int)(100.0F * value), callback);
					}
				};
				command.step++;
				// A null second argument is passed to requestLoad; a false result sends launch to
				// the error path, a true one moves from 14 to 15.
				sheet.requestLoad(canvasId, null, updater, new CallbackHolder(command) {
					@Override
					public void handleFlag(boolean result, Object o) {
						Command cmd = (Command)o;
						if (result) {
							cmd.step++;
						} else {
							lastError = CanvasView.LaunchError.GetData;
							cmd.step = 100;
						}
					}
				});
			}
			return;
		case 15:
			// The active sheet is composited before flattening, so canvasData reflects the loaded
			// background.
			sheets.getActiveSheet().drawComposite(null, null);
			if (canvasData != null) {
				// ビットマップの解放
				canvasData.release();
				canvasData = null;
			}
			// canvasData is the flattened bitmap at double-density canvas size.
			// interceptDigestRequest also serves it as PNG, which is why the old bitmap is
			// released before it is replaced.
			canvasData = sheets.renderFlattened(canvasInfo.canvasSizeDoubleDensity, true);
			command.step++;
			{
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// Clears any clip rectangle, then the UI callback reveals the play button
						// fully opaque until step 17 starts the fade timer.
						sheets.getActiveSheet().setClipRect(null);
						
						// 再生ボタンを表示
						playBgRef.get().setVisibility(View.VISIBLE);
						playIconRef.get().setAlpha(1.0f);
						
						Command cmd = (Command)o;
						cmd.step++;
					}
				};
				s.postCallback(handler, param);
			}
			return;
		// Local and past playback both start the one-second fade of the play icon and then join
		// the shared finish at step 90.
		case 17:
		case 50:
			scheduleIconFade();
			command.step = 90;
			return;
		case 20:
		case 40:
		case 60:
			// Each remote path begins with the token check in subroutine 200; the three callers
			// differ only in the step numbers around the call.
			command.call(200);
			return;
		case 21:
		case 42:
		case 65:
			// Subroutine 250 fetches the server snapshot image and records its outcome in
			// command.data under "get_bg_result".
			command.call(250);
			return;
		case 22:
		case 43:
		case 66:
			// The flag is set only when the server returned a non-null body, so a missing flag
			// (false) here means the snapshot request failed.
			if (command.data.getBoolean("get_bg_result")) {
				command.step++;
				break;
			}
			lastError = CanvasView.LaunchError.GetData;
			command.step = 100;
			return;
		case 23:
		case 44:
		case 67:
			// Subroutine 240 restores the canvas up to thumbStrokeNum on secondThread and stores
			// its outcome under "xr_result".
			command.call(240);
			return;
		case 24:
			// Digest mode treats a failed restore as fatal; the past-live path (step 45) and the
			// live path (step 68) instead fall back to a thumbStrokeNum of 0.
			if (command.data.getBoolean("xr_result")) {
				if (canvasData != null) {
					// ビットマップの解放
					canvasData.release();
					canvasData = null;
				}
				// Re-flattens after the restore so the bitmap served to the digest page includes
				// the restored strokes.
				canvasData = sheets.renderFlattened(canvasInfo.canvasSizeDoubleDensity, true);
				
				command.step++;
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// Redraw runs on the UI thread, and the step waits at 25 until it has been
						// queued and run.
						getBinderDoc().redrawRegion(null);
						Command cmd = (Command)o;
						cmd.step++;
					}
				};
				s.postCallback(handler, param);
				return;
			}
			lastError = CanvasView.LaunchError.GetData;
			command.step = 100;
			return;
		case 26:
		case 41:
			// Subroutine 230 loads the canvas record; AppVersion and other failures map to
			// different launch errors.
			command.call(230);
			return;
		case 27:
		{
			command.step++;
			PostedCallback s = new PostedCallback();
			Handler handler = getActivity().handler;
			CallbackHolder param = new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					// ダイジェスト表示用のWebViewを作成する
					Command cmd = (Command)o;
					// The WebView is built with the application context, sized to the
					// double-density canvas, and given a transparent background so the view behind
					// it shows through empty areas.
					WebView view = new WebView(getActivity().
							getApplicationContext(), null);
					digestWebViewRef = new WeakReference<WebView>(view);
					
					FrameLayout.LayoutParams autoparam =
							new FrameLayout.LayoutParams(
									(int)canvasInfo.canvasSizeDoubleDensity.width,
									(int)canvasInfo.canvasSizeDoubleDensity.height);
					view.setLayoutParams(autoparam);
					view.setBackgroundColor(0x00000000);
					view.getSettings().setJavaScriptEnabled(true);
					
					// 最背面に配置する
					paneRef.get().addView(view, 0);

					// URLの組み立て
					String url = String.format("https://%s/canvas/digest/index/id/%s",
							ServerConfigs.server.getHost(), canvasId);
					Utils.logMessage(LOGTAG, "DIGEST URL = " + url);
					view.loadUrl(url);
					
					layoutViews();
					
					// スナップ画像の要求を横取りする
					if (Build.VERSION.SDK_INT <= 20) {
						view.setWebViewClient(new WebViewClient() {
							@Override
							public WebResourceResponse shouldInterceptRequest(
									WebView view, String url) {
								
								Utils.logMessage(LOGTAG,
										"shouldInterceptRequest url = " + url);
								// Returning null from shouldInterceptRequest lets the WebView load
								// the URL normally; only matching snapshot URLs get a local
								// response.
								return interceptDigestRequest(url);
							}
						});
					} else {
						view.setWebViewClient(new WebViewClient() {
							@Override
							public WebResourceResponse shouldInterceptRequest(
									WebView view, WebResourceRequest request) {
								
								Uri uri = request.getUrl();
								Utils.logMessage(LOGTAG,
										"shouldInterceptRequest(Over API21) url = " + uri);
								return interceptDigestRequest(uri.toString());
							}
						});
						// Mixed-content mode exists from API 21, which is why it is set only in
						// this branch; it lets the HTTPS page load non-HTTPS resources.
						view.getSettings().setMixedContentMode(
								WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
					}
					
					// Scroll bars are switched off because the WebView is laid out at the full
					// canvas size.
					view.setVerticalScrollBarEnabled(false);
					view.setVerticalScrollbarOverlay(false);
					view.setHorizontalScrollBarEnabled(false);
					view.setHorizontalScrollbarOverlay(false);
					
					cmd.step++;
				}
			};
			s.postCallback(handler, param);
		}
			return;
		case 29:
		case 46:
		case 73:
			// Subroutine 210 loads the owner's account into playData; a failed call or a null
			// payload aborts launch.
			command.call(210);
			return;
		case 30:
		case 47:
		case 74:
			// Subroutine 220 decides resultStatus, the heart state for this canvas, and never
			// fails.
			command.call(220);
			return;
		case 31:
			// Digest mode has no play button, so it goes straight to the shared finish without a
			// fade timer.
			command.step = 90;
			return;
		case 45:
			// A past live session tolerates a failed restore: thumbStrokeNum is reset to 0 so
			// later playback starts from the first stroke instead of aborting.
			if (command.data.getBoolean("xr_result")) {
				if (canvasData != null) {
					// ビットマップの解放
					canvasData.release();
					canvasData = null;
				}
				canvasData = sheets.renderFlattened(canvasInfo.canvasSizeDoubleDensity, true);
			} else {
				canvasInfo.thumbStrokeNum = 0;
			}
			command.step++;
			break;
		case 48:
		{
			// 再生ボタンを表示
			command.step++;
			PostedCallback s = new PostedCallback();
			Handler handler = getActivity().handler;
			CallbackHolder param = new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					// Same UI effect as step 15 for past live sessions; step 50 then starts the
					// fade.
					playBgRef.get().setVisibility(View.VISIBLE);
					playIconRef.get().setAlpha(1.0f);
					Command cmd = (Command)o;
					cmd.step++;
				}
			};
			s.postCallback(handler, param);
		}
			return;
		case 61:
		{
			// The host comes from the canvas info, not from ServerConfigs.
			String url = String.format("wss://%s/canvas/ws", canvasInfo.wsServer);
			Utils.logMessage(LOGTAG, "WS OPEN(" + url + ")");
			command.step++;
			// A failed socket open is reported as a server-response error rather than a data
			// error.
			getBaseManager().openSocket(url, new CallbackHolder(command) {
				@Override
				public void handleFlag(boolean result, Object o) {
					Command cmd = (Command)o;
					if (result) {
						cmd.step++;
					} else {
						lastError = CanvasView.LaunchError.ServerResponse;
						cmd.step = 100;
					}
				}
			});
		}
			return;
		case 63:
			{
				String userName = getBaseManager().accountManager.screenName;
				command.step++;
				// Joining sends the canvas id, the player and watcher limits from canvasInfo and
				// the logged-in screen name.
				getBaseManager().canvasClient.requestJoinCanvas(canvasId, 2,
						canvasInfo.maxPlayers, canvasInfo.maxWatchers, userName, new CallbackHolder(command) {
					@Override
					public void handlePair(Object o1, Object o2) {
						Command cmd = (Command)o2;
						if (o1 != null) {
							// Response 0 joins. 21 maps to OverEntry, 22 and 23 to UserBlock, and
							// any other code or a null response to ServerResponse.
							int result = ((PropertyBag)o1).getInt("response");
							if (result == 0) {
								cmd.step++;
								return;
							}
							if (result == 21) {
								lastError = CanvasView.LaunchError.OverEntry;
							} else if (result != 22 && result != 23) {
								lastError = CanvasView.LaunchError.ServerResponse;
							} else {
								lastError = CanvasView.LaunchError.UserBlock;
							}
						} else {
							lastError = CanvasView.LaunchError.ServerResponse;
						}
						cmd.step = 100;
					}
				});
			}
			return;
		case 68:
			// Unlike digest mode, a failed restore in live mode is not fatal; thumbStrokeNum 0
			// makes step 75 open the stroke stream from the start.
			if (!command.data.getBoolean("xr_result")) {
				canvasInfo.thumbStrokeNum = 0;
			}
			command.step++;
			break;
		case 69:
			command.step++;
			getBaseManager().canvasClient.requestCanvasInfo(
					new CallbackHolder(command) {
				@Override
				public void handlePair(Object o1, Object o2) {
					Command cmd = (Command)o2;
					if (o1 != null) {
						PropertyBag param = (PropertyBag)o1;
						if (param.getInt("response") == 0) {
							// The live server's stroke count replaces canvasInfo.strokeNum, and
							// the chat count is kept in command.data for step 71.
							canvasInfo.strokeNum = param.getInt("nums");
							
							// チャット件数の保持
							int chatCount = param.getInt("numc");
							cmd.data.putInt("chat_count", chatCount);
							
							Utils.logMessage(LOGTAG, "==================");
							Utils.logMessage(LOGTAG, "stroke count = " + canvasInfo.strokeNum);
							Utils.logMessage(LOGTAG, "chat count = " + chatCount);
							Utils.logMessage(LOGTAG, "==================");
							
							cmd.step++;
							return;
						}
					}
					
					// A null reply or a non-zero response code both abort the live launch.
					lastError = CanvasView.LaunchError.ServerResponse;
					cmd.step = 100;
				}
			});
			return;
		case 71:
		{
			int chatCount = command.data.getInt("chat_count");
			if (chatCount != 0) {
				// 最新100件まで読み込む
				if (chatCount > 100) {
					// Only the newest 100 entries are fetched. Example: 250 chats give startIndex
					// 150 and count 100, i.e. entries 150–249.
					startIndex = chatCount - 100;
					chatCount = 100;
				}
				command.step++;
				getBaseManager().canvasClient.requestChat(startIndex, chatCount,
						new CallbackHolder(command) {
					@Override
					public void handlePair(Object o1, Object o2) {
						if (o1 != null) {
							// The reply is parsed as JSON with a "comments" object holding "count"
							// and entries named "comment0", "comment1", …; missing entries are
							// skipped.
							JsonStore obj = new JsonStore((byte[])o1).getObject("comments");
							if (obj != null) {
								List<Message> list = new ArrayList<Message>();
								int num = obj.getInt("count");
								for (int i = 0; i < num; i++) {
									JsonStore commentObj = obj.getObject(
											String.format("comment%d", Integer.valueOf(i)));
									if (commentObj != null) {
										Message message = new Message();
										message.fromJson(commentObj);
										list.add(message);
									}
								}
								// A failed or unparsable reply still advances the step, so chat
								// history is optional to the launch.
								chatCache.setItems(list, false);
							}
						}
						
						Command cmd = (Command)o2;
						cmd.step++;
					}
				});
				return;
			}
			// チャットがない場合は読み込みを飛ばす
			command.step += 2;
			break;
		}
		case 75:
			// Opens the live stroke stream between thumbStrokeNum and strokeNum. Example:
			// thumbStrokeNum 40 and strokeNum 55 cover the 15 strokes not in the restored
			// snapshot.
			getBaseManager().receiverJob.requestStrokeOpen(canvasInfo.thumbStrokeNum, canvasInfo.strokeNum);
			getBaseManager().receiverJob.requestContainerAct();
			
			command.step++;
			break;
		case 76:
			command.step++;
			{
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						Command cmd = (Command)o;
						// Lap time and watcher count views appear only in live mode.
						lapTimeView.get().setVisibility(View.VISIBLE);
						watcherNumView.get().setVisibility(View.VISIBLE);
						
						lapTimerActive = true;
						// Backdates the last watcher refresh by 10000 ms and marks the count
						// dirty.
						lastWatcherRefresh = System.currentTimeMillis() - 10000L;
						watcherDirty = true;
						cmd.step++;
					}
				};
				s.postCallback(handler, param);
			}
			return;
		case 78:
			// Sends an initial ping and records its time in milliseconds as lastPingTime.
			getBaseManager().canvasClient.requestPing(null);
			lastPingTime = new Date().getTime();
			command.step = 90;
			return;
		case 90:
			// パネルを配置する
			command.step++;
			{
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// All four launch paths converge here to lay out and show the panels after
						// the mode-specific panels and data are ready.
						getPanelCtrl().setLayout(null);
						getPanelCtrl().updatePanelStates(null, -1);
						getPanelCtrl().setVisibility(View.VISIBLE);
						// フェードアウト
						getProgressView().hide(new CallbackHolder(o) {
							@Override
							public void handle(Object o) {
								Command cmd = (Command)o;
								cmd.step++;
							}
						});
					}
				};
				s.postCallback(handler, param);
			}
			return;
		case 92:
			// Resuming the base manager is the last launch action, so receiver work is not
			// processed while launch steps are still running.
			getBaseManager().setSuspended(false);
			
			thread.finish(command);
			return;
		case 100:    // エラー処理
			// Every launch failure sets lastError before jumping here, and step 102 relies on it
			// being non-null.
			command.step++;
			// フェードアウト
			getProgressView().hide(new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					Command cmd = (Command)o;
					cmd.step++;
				}
			});
			return;
		case 102:    // エラー処理
			getBaseManager().setSuspended(false);
			
			// An AppVersion error closes with the AppVersion action; every other error closes with
			// an OK alert showing lastError's message resource.
			setCloser(lastError == CanvasView.LaunchError.AppVersion ? ViewBase.ViewAction.AppVersion
					: ViewBase.ViewAction.AlertOk, Integer.valueOf(lastError.resId));
			
			thread.finish(command);
			return;
		case 200:
			// トークンがある場合は有効性を確認する
			if (getBaseManager().accountManager.isLoggedIn()) {
				command.step++;
				getBaseManager().verifyAccessToken(false, new CallbackHolder(command) {
					@Override
					public void handlePair(Object o1, Object o2) {
						ApiResult result = (ApiResult)o1;
						Command cmd = (Command)o2;
						if (result.code == ApiResult.ResultCode.Success) {
							cmd.step++;
						} else {
							// AppVersion is told apart from other failures so that step 102 closes
							// with the AppVersion action instead of a plain alert.
							if (result.code == ApiResult.ResultCode.AppVersion) {
								lastError = CanvasView.LaunchError.AppVersion;
							} else {
								lastError = CanvasView.LaunchError.VerifyToken;
							}
							cmd.step = 100;
						}
					}
				});
				return;
			}
			command.step += 2;
			break;
		case 202:
		case 212:
		case 221:
		case 232:
		case 242:
		case 252:
			// 呼び出し元へ戻る
			command.returnCall();
			return;
		case 210:
			// キャンバス所有者の情報を取得
			command.step++;
			getBaseManager().loadAccount(canvasInfo.twitterId, false,
					new CallbackHolder(command) {
				@Override
				public void handlePair(Object o1, Object o2) {
					ApiResult result = (ApiResult)o1;
					Command cmd = (Command)o2;
					// Success alone is not enough: a null payload is also treated as a data error.
					if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
						playData.copyFrom((AccountInfo)result.payload, false);
						cmd.step++;
					} else {
						if (result.code == ApiResult.ResultCode.AppVersion) {
							lastError = CanvasView.LaunchError.AppVersion;
						} else {
							lastError = CanvasView.LaunchError.GetData;
						}
						cmd.step = 100;
					}
				}
			});
			return;
		case 220:
			{
				ShowState state;
				// If the canvas is not the user's own, resultStatus becomes Still unless
				// heartHistory already has a record for this canvas id, in which case it becomes
				// Already. The user's own canvas is marked Not.
				if (!getBaseManager().accountManager.matchesId(canvasInfo.twitterId)) {
					resultStatus = ShowState.Still;
					if (getBaseManager().heartHistory.getRecordByKey(canvasId) == null) {
						command.step++;
						break;
					}
					state = ShowState.Already;
				} else {
					// 自分自身のキャンバス
					state = ShowState.Not;
				}
				resultStatus = state;
				
				command.step++;
				break;
			}
		case 230:
			command.step++;
			getBaseManager().loadCanvasRec(canvasId, false,
					new CallbackHolder(command) {
				@Override
				public void handlePair(Object o1, Object o2) {
					ApiResult result = (ApiResult)o1;
					Command cmd = (Command)o2;
					if (result.code == ApiResult.ResultCode.Success) {
						cmd.step++;
					} else {
						if (result.code == ApiResult.ResultCode.AppVersion) {
							lastError = CanvasView.LaunchError.AppVersion;
						} else {
							lastError = CanvasView.LaunchError.GetData;
						}
						cmd.step = 100;
					}
				}
			});
			return;
		case 240:
			command.step++;
			// The boolean result is only stored, never acted on here; each caller decides whether
			// a false restore is fatal.
			secondThread.enqueueRestoreCanvas(canvasInfo.thumbStrokeNum, false,
					new CallbackHolder(command) {
				@Override
				public void handleFlag(boolean result, Object o) {
					Command cmd = (Command)o;
					cmd.data.putBoolean("xr_result", result);
					cmd.step++;
				}
			});
			return;
		case 250:
			// サーバーからスナップ画像を取得
			command.step++;
			// A null body leaves "get_bg_result" unset. An empty body counts as success but sets
			// no background; any other body is decoded as PNG and becomes the sheets' background.
			getBaseManager().getBackgroundImage(canvasId,
					new CallbackHolder(command) {
				@Override
				public void handlePair(Object o1, Object o2) {
					Command cmd = (Command)o2;
					if (o1 != null) {
						byte[] data = (byte[])o1;
						if (data.length != 0) {
							Bitmap bitmap = KKG.decodePng(data);
							sheets.setBackground(bitmap);
						}
						cmd.data.putBoolean("get_bg_result", true);
					}
					cmd.step++;
				}
			});
			return;
		default:
			return;
		}
	}
	/**
	 * Tears down playback when the view closes: it suspends the base manager, stops the icon fade
	 * and, for digest mode only, blocks further snapshot requests from the WebView.
	 */
	private void runEndStep(final Command command) {
		switch (command.step) {
		case 0:
			// Suspended first so no receiver work runs while the view is closing.
			getBaseManager().setSuspended(true);
			cancelIconFade();
			switch (canvasMode) {
			case PlayLocal:   // アクション再生
				command.step = 10;
				return;
			case PlayPast:    // 過去ライブ
				command.step = 30;
				return;
			case PlayDigest:  // ダイジェスト再生
				command.step = 20;
				return;
			case PlayLive:    // ライブ再生
				command.step = 40;
				return;
			default:
				command.step = 100;
				return;
			}
		case 10:
		case 30:
		case 40:
			command.step = 100;
			break;
		case 20:
			// ダイジェストの画像要求を止める
			digestBlocked = true;
			command.step = 100;
			break;
		case 100:
			thread.finish(command);
			break;
		}
	}
	/**
	 * Restarts playback from the beginning, for local and past-live modes only; other modes finish
	 * the command immediately.
	 */
	private void runReplayStep(final Command command) {
		switch (command.step) {
		case 0:
			if (canvasMode != CanvasView.CanvasMode.PlayLocal &&
					canvasMode != CanvasView.CanvasMode.PlayPast) {
				thread.finish(command);
				return;
			}
			// With zero recorded actions there is nothing to replay, so the end-of-playback
			// sequence is posted instead.
			if (canvasInfo.strokeNum == 0) {
				// アクションがない場合は再生終了と同様
				endAction();
				thread.finish(command);
				return;
			}
			// The base manager stays suspended until step 7 has queued the new stroke requests.
			getBaseManager().setSuspended(true);
			command.step++;
			break;
		case 1:
			command.step++;
			// The receiver is closed first and the step waits at 2 until the close completes.
			getBaseManager().receiverJob.requestClose(new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					Command cmd = (Command)o;
					cmd.step++;
				}
			});
			break;
		case 2:
		case 4:
		case 6:
			break;
		case 3:
			command.step++;
			{
				PostedCallback sch = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						// Only local playback clears all sheets, because it redraws every action
						// from the log; past-live playback keeps the sheets and is redrawn as they
						// are.
						if (canvasMode == CanvasView.CanvasMode.PlayLocal) {
							// 記録の最初から描き直す
							sheets.clearAll();
						}
						getBinderDoc().redrawRegion(null);
						layoutCanvas((int)frame.width, (int)frame.height);
						layoutViews();
						
						Command cmd = (Command)o;
						cmd.step++;
					}
				};
				sch.postCallback(handler, param);
			}
			break;
		case 5:
			// Past-live replays report a view to the server; the reply is ignored apart from
			// advancing the step. Local replays skip two steps to 7.
			if (canvasMode == CanvasView.CanvasMode.PlayPast) {
				// 過去ライブの場合は再生数を送信する
				command.step++;
				getBaseManager().api.enqueueViewCanvas(canvasId, new CallbackHolder(command) {
					@Override
					public void handlePair(Object o1, Object o2) {
						Command cmd = (Command)o2;
						cmd.step++;
					}
				});
			} else {
				command.step += 2;
			}
			break;
		case 7:
			// Resets the set of shown owner ids, so onItemEvent creates sheets again for owners
			// seen in the previous run.
			clearShownIds();
			if (canvasMode == CanvasView.CanvasMode.PlayLocal) {
				// Local mode streams the stored strokes of this canvas; past-live mode requests
				// them through requestStrokeClose. Both use strokeNum as the count.
				getBaseManager().receiverJob.requestStrokeLoc(canvasInfo.strokeNum, canvasId);
			} else {
				getBaseManager().receiverJob.requestStrokeClose(canvasInfo.strokeNum, canvasId);
			}
			getBaseManager().receiverJob.requestContainerAct();
			
			// The update interval drops to 5 for the replay; runEndActionStep sets it back to 80
			// when playback ends.
			thread.interval = 5;
			getBaseManager().setInterval(5);
			
			getBaseManager().setSuspended(false);
			
			thread.finish(command);
			break;
		}
	}
	/**
	 * Logs in with the options passed as argument 0, with a progress view shown, then calls the
	 * caller's callback if one was set.
	 */
	private void runTwLoginStep(final Command command) {
		switch (command.step) {
		case 0:
			// ログインポップアップが開いていれば閉じてから進める
			PopupBase base = getPopupCtrl().getPopupTop();
			// An open login popup is closed first, and the step waits at 1 for it to close;
			// otherwise step += 2 goes straight to the progress view.
			if (base != null && base.popupType == PopupCtrl.PopupType.TwLogin) {
				command.step++;
				getPopupCtrl().closePopup(false, new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						Command cmd = (Command)o;
						cmd.step++;
					}
				});
				return;
			}
			command.step += 2;
			break;
		case 1:
		case 3:
		case 5:
		case 7:
			break;
		case 2:
			// プログレスを表示
			String label = getResources().getString(R.string.label_login);
			command.step++;
			getProgressView().show(label, new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					Command cmd = (Command)o;
					cmd.step++;
				}
			});
			break;
		case 4:
			{
				// ログイン処理を実行
				PropertyBag param = (PropertyBag)command.getArg(0);
				command.step++;
				getBaseManager().twLogin(param,
						new CallbackHolder(command) {
					// The login result is not inspected: success and failure both hide the
					// progress view and run the callback.
					@Override
					public void handleFlag(boolean result, Object o) {
						Command cmd = (Command)o;
						cmd.step++;
					}
				});
			}
			break;
		case 6:
			command.step++;
			getProgressView().hide(new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					((Command)o).step++;
				}
			});
			break;
		case 8:
			// The callback runs only after the progress view has faded out.
			if (command.callback != null) {
				command.callback.dispatch();
			}
			thread.finish(command);
			break;
		}
	}
	private void runTwLogoutStep(final Command command) {
		switch (command.step) {
		case 0:
			{
				// ログアウトの確認アラート
				PropertyBag param = new PropertyBag();
				param.putInt("body_rid", R.string.alert_body_logout_close_canvas);
				param.putInt("ok_rid", R.string.label_ok);
				param.putInt("cancel_rid", R.string.label_cancel);
				// A non-cancelable alert; only button index 1 continues, and any other index ends
				// the command without logging out.
				param.putBoolean("cancelable", false);
				
				command.step++;
				getBaseManager().alert(param, new CallbackHolder(command) {
					@Override
					public void handleCode(int index, Object o) {
						Command cmd = (Command)o;
						if (index == 1) {
							cmd.step++;
							return;
						}
						thread.finish(cmd);
					}
				});	
			}
			break;
		case 1:
		case 3:
			break;
		case 2:
			// ログアウト処理
			command.step++;
			getBaseManager().twLogout(new CallbackHolder(command) {
				@Override
				public void handle(Object o) {
					Command cmd = (Command)o;
					cmd.step++;
				}
			});
			break;
		case 4:
			// After logging out, the view closes without any further alert.
			setCloser(ViewBase.ViewAction.IgnoreAlert, null);
			thread.finish(command);
			break;
		}
	}
	/**
	 * Clears the selection outlines on every sheet, shows the play button again, starts the icon
	 * fade and restores the slower interval of 80.
	 */
	private void runEndActionStep(final Command command) {
		switch (command.step) {
		case 0:
			// 選択の解除
			for (int i = 0; i < sheets.sheetCount(); i++) {
				Sheet s = sheets.getSheet(i);
				s.selection.reset();
				s.selection.drawOutline((Path)null);
			}
			getBinderDoc().redrawRegion(null);
			command.step++;
			break;
		case 1:
			// 再生ボタンの表示
			command.step++;
			{
				PostedCallback sch = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						Command cmd = (Command)o;
						playBgRef.get().setVisibility(View.VISIBLE);
						playIconRef.get().setAlpha(1.0f);
						cmd.step++;
					}
				};
				sch.postCallback(handler, param);
			}
			break;
		case 2:
			break;
		case 3:
			scheduleIconFade();
			
			thread.interval = 80;
			getBaseManager().setInterval(80);
			
			thread.finish(command);
			break;
		}
	}
	private void runDeleteCanvasStep(final Command command) {
		switch (command.step) {
		case 0:
			{
				CanvasInfo info = (CanvasInfo)command.getArg(0);
				String body = null;
				// The alert wording depends on whether the canvas being deleted is the one open in
				// this view.
				if (info.id.equals(canvasId)) {
					// 開いているキャンバスの削除
					body = getResources().
							getString(R.string.alert_body_delete_open_canvas_form);
				} else {
					body = getResources().
							getString(R.string.alert_body_delete_canvas_form);
				}
				
				// 削除の確認アラート
				PropertyBag param = new PropertyBag();
				param.putInt("title_rid", R.string.alert_title_delete_canvas);
				// The body string is a format whose placeholder is filled with the canvas title.
				param.putString("body_str", String.format(body, info.title));
				param.putInt("ok_rid", R.string.label_ok);
				param.putInt("cancel_rid", R.string.label_cancel);
				param.putBoolean("cancelable", false);
				
				command.step++;
				getBaseManager().alert(param, new CallbackHolder(command) {
					@Override
					public void handleCode(int index, Object o) {
						Command cmd = (Command)o;
						if (index == 1) {
							cmd.step++;
							return;
						}
						thread.finish(cmd);
					}
				});
			}
			return;
		case 1:
		case 3:
			return;
		case 2:
			// キャンバスの削除
			{
				CanvasInfo info = (CanvasInfo)command.getArg(0);
				command.step++;
				getBaseManager().deleteOnlineCanvas(info.id, true,
						new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						Command cmd = (Command)o;
						// 開いているキャンバスなら閉じる、それ以外はポップアップを更新
						cmd.step = ((CanvasInfo)cmd.getArg(0)).id.equals(canvasId) ? cmd.step + 1 : 10;
					}
				});
			}
			return;
		case 4:
			// break, unlike the return used by the other cases, falls through to the thread.finish
			// after the switch.
			setCloser(ViewBase.ViewAction.IgnoreAlert, null);
			break;
		case 10:
			{
				// ユーザープロフィールが一番上になるまでポップアップを閉じる
				PopupBase base = getPopupCtrl().getPopupTop();
				// Runs as a loop: each pass closes the top popup, waits at 11, and the callback's
				// step-- brings it back to 10. It stops when a UserProf popup is on top, or
				// finishes when no popup is left.
				if (base == null) {
					thread.finish(command);
					return;
				}
				if (base.popupType == PopupCtrl.PopupType.UserProf) {
					command.step += 2;
					return;
				}
				command.step++;
				getPopupCtrl().closePopup(false, new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						Command cmd = (Command)o;
						cmd.step--;
					}
				});
			}
			return;
		case 11:
		case 13:
			return;
		case 12:
			// リストの更新
			{
				UserProfPopup popup = (UserProfPopup)getPopupCtrl().getPopupTop();
				command.step++;
				PostedCallback s = new PostedCallback();
				Handler handler = getActivity().handler;
				CallbackHolder param = new CallbackHolder(command) {
					@Override
					public void handle(Object o) {
						CanvasInfo info = (CanvasInfo)((Command)o).getArg(0);
						UserProfPopup popup = (UserProfPopup)getPopupCtrl().getPopupTop();
						// The deleted canvas is dropped from the profile's cache by its id, then
						// the list grid recounts its cells; the step waits at 13 until that
						// completes.
						popup.getProfView().cache.removeByName(info.id);
						
						UserProfViewPageList pageList = (UserProfViewPageList)
								popup.getProfView().getPage(UserProfView.PageType.List);
						pageList.gridRef.get().updateCellCount(new CallbackHolder(o) {
							@Override
							public void handle(Object o) {
								Command cmd = (Command)o;
								cmd.step++;
							}
						});
					}
				};
				s.postCallback(handler, param);
			}
			return;
		case 14:
			thread.finish(command);
			return;
		default:
			return;
		}
		// Reached only by cases that break (case 4); every other case returns before this line.
		thread.finish(command);
	}
	private void runConfirmOnlineDrawStep(final Command command) {
		switch (command.step) {
		case 0:
			{
				// 落書きオンライン起動の確認アラート
				PropertyBag param = new PropertyBag();
				param.putInt("body_rid", R.string.alert_body_confirm_online_draw_canvas);
				param.putInt("ok_rid", R.string.label_yes);
				param.putInt("cancel_rid", R.string.label_no);
				// Unlike the logout and delete alerts, this one can be cancelled; only index 1
				// starts the online session.
				param.putBoolean("cancelable", true);
				
				command.step++;
				getBaseManager().alert(param, new CallbackHolder(command) {
					@Override
					public void handleCode(int index, Object o) {
						Command cmd = (Command)o;
						if (index == 1) {
							cmd.step++;
							return;
						}
						thread.finish(cmd);
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			{
				// 落書きオンラインを起動する
				String canvasId = (String)command.getArg(0);
				getActivity().delivery.canvasId = canvasId;
				getActivity().delivery.mode = CanvasView.CanvasMode.DrawLive;
				getActivity().delivery.savedState = null;
				
				setCloser(ViewBase.ViewAction.IgnoreAlert, null);
				thread.finish(command);
			}
			break;
		}
	}
	
	// ======== メッセージハンドラ ========
	@Override
	public void onStartCanvasFinished() {
		// Posted once the base start completes, so launch runs only through the command queue.
		Command cmd = Command.create(PlayAction.toCode(PlayAction.OpenCanvas));
		thread.post(cmd);
	}
	
	@Override
	public void onReportClosed() {
		// Most UI callbacks return early while hasPendingWork() is true, so a tap cannot start a
		// second operation while one is still running.
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
	}
	
	@Override
	public void onShowEnd() {
		if (hasPendingWork()) return;
		
		requestTwLogout();
	}
	
	@Override
	public void onHideStart() {
		if (hasPendingWork()) return;
		
		getPopupManager().showFollowList(this);
	}
	
	@Override
	public void onStart() {
		if (hasPendingWork()) return;
		
		getPopupManager().showFollowerList(this);
	}
	
	@Override
	public void onEnd() {
		if (hasPendingWork()) return;
		
		getPopupManager().showNoticeList(this);
	}
	
	@Override
	public void close() {
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
	}
	
	@Override
	public void closeFollowerList() {
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
	}
	
	@Override
	public void onClose() {
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
	}
	
	@Override
	public void onShowStart() {
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
	}
	
	// キャンバスの再生
	public void replayCanvas() {
		// Queued like any other command, so a replay requested mid-launch waits until the queue
		// head finishes.
		Command cmd = Command.create(PlayAction.toCode(PlayAction.ReplayCanvas));
		thread.post(cmd);
	}

	// ======== 受信ハンドラ ========
	@Override
	public void onItemEvent(int userRid, int requestId, int serial) {
		// Routes an incoming item by owner. A live sheet queues the item for playback. An unknown
		// owner not yet shown gets a new sheet. An owner already shown with no sheet, or a sheet
		// that is leaving, has the item's data removed instead.
		Sheet sheet = sheets.findSheetByOwnerId(userRid);
		if (sheet == null) {
			if (!containsShownId(userRid)) {
				postAddPlaySheet(userRid, requestId);
				return;
			}
			Utils.logDebug(LOGTAG, "already leave owner action!!");
		} else if (!sheet.leaving) {
			sheet.actionJob.queuePlay(requestId);
			return;
		}

		getBaseManager().receiverJob.requestRemoveData(requestId, null);
	}
	
	@Override
	public void attach(ActivityBase activity) {
		super.attach(activity);
		
		// 再生ボタンを取得する
		LinearLayout bg = (LinearLayout)findViewById(R.id.play_bg);
		// The play button is only interactive in local and past-live modes. In the other modes it
		// is GONE, so it takes no layout space, while in these modes it stays INVISIBLE until
		// launch shows it.
		playBgRef = new WeakReference<LinearLayout>(bg);
		ImageView bt = (ImageView)findViewById(R.id.play_icon);
		playIconRef = new WeakReference<ImageView>(bt);
		switch (canvasMode) {
		case PlayLocal:
		case PlayPast:
			bg.setVisibility(View.INVISIBLE);
			bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap cancels the pending fade, hides the button and queues a replay; it is
					// ignored while other work is pending.
					if (hasPendingWork()) return;
					
					cancelIconFade();
					// クリックしたら非表示
					playBgRef.get().setVisibility(View.INVISIBLE);
					replayCanvas();
				}
			});
			break;
		default:
			bg.setVisibility(View.GONE);
			break;
		}
		// ヘッダーとフッター
		LayoutInflater inflater = getActivity().getLayoutInflater();
		{
			// Header and footer are added here for every play mode; the comment or chat panel is
			// added later by launch step 0, once the mode is resolved.
			PanelPlayHeader panel = (PanelPlayHeader)inflater.inflate(
					R.layout.panel_play_header, null);
			panel.attach(this);
			getPanelCtrl().addPanel(panel);
		}
		{
			PanelPlayFooter panel = (PanelPlayFooter)inflater.inflate(
					R.layout.panel_play_footer, null);
			panel.attach(this);
			getPanelCtrl().addPanel(panel);
		}
		
		// キャンバスを開く
		postStartCanvas();
	}
	
	@Override
	public void onCloseFinished(ViewBase.ViewAction action) {
		// The closing action is passed along as argument 0 of the close command.
		Command cmd = Command.create(PlayAction.toCode(PlayAction.CloseCanvas));
		cmd.addArg(action);
		thread.post(cmd);
	}
	
	@Override
	public void updateState(UserInfo user, boolean login) {
		if (hasPendingWork()) return;

		// true adds a follow for the user and false removes it.
		if (login) {
			postAddFollow(user);
			return;
		}
		postRemoveFollow(user);
	}
	
	@Override
	public void requestPlay(CanvasView.CanvasMode mode, String canvasId) {
		if (hasPendingWork()) return;
		
		// Opening a canvas for live drawing needs a login. When logged in, the user gets a
		// confirmation alert; otherwise the login popup opens and, after login, its callback hands
		// the id and mode to delivery and closes this view.
		if (mode == CanvasView.CanvasMode.DrawLive) {
			if (getBaseManager().accountManager.isLoggedIn()) {
				startOnlineDraw(canvasId);
				return;
			}
			
			// ログイン後にキャンバスを開く
			PropertyBag bag = new PropertyBag();
			bag.putString("canvas_id", canvasId);
			bag.putObject("canvas_mode", mode);
			CallbackHolder callback = new CallbackHolder(bag) {
				@Override
				public void handle(Object o) {
					PropertyBag b = (PropertyBag)o;
					getActivity().delivery.canvasId = b.getString("canvas_id");
					getActivity().delivery.mode = (CanvasView.CanvasMode)b.get("canvas_mode");
					getActivity().delivery.savedState = null;
					
					setCloser(ViewBase.ViewAction.IgnoreAlert, null);
				}
			};
			getPopupManager().showTwLogin(this, callback, null);
			return;
		}
		// キャンバスを開く
		getActivity().delivery.canvasId = canvasId;
		getActivity().delivery.mode = mode;
		getActivity().delivery.savedState = null;
		
		setCloser(ViewBase.ViewAction.IgnoreAlert, null);
	}
	
	@Override
	public void onFooterPlay(PanelPlayFooter panel) {
		if (hasPendingWork()) return;
		
		postAddHeart(canvasId);
	}
	
	// プレイヘッダーの閉じるボタン対応
	@Override
	public void onHeaderClose(PanelPlayHeader panel) {
		// Guarded by hasCloser instead of hasPendingWork, so the close button works during a
		// running operation but not twice.
		if (hasCloser()) return;
		
		setCloser(ViewBase.ViewAction.IgnoreAlert, null);
	}
	
	// コメントパネルの表示切り替え
	@Override
	public void onComment(PanelComment panel) {
		if (hasPendingWork()) return;
		
		PanelComment comment = (PanelComment)getPanelCtrl().
				findPanel(PanelCtrl.PanelType.Comment);
		if (comment != null) {
			// Toggles the visibility flag and re-runs the layout for the Comment panel only;
			// nothing happens if that panel was never added (live mode).
			comment.visible = !comment.visible;
			List<PanelCtrl.PanelType> list = new ArrayList<PanelCtrl.PanelType>();
			list.add(PanelCtrl.PanelType.Comment);
			getPanelCtrl().changeLayout(list, null);
		}
	}
	
	@Override
	public void onCommentText(PanelComment panel, String screenName) {
		if (hasPendingWork()) return;
		
		getPopupManager().showUserProf(this, screenName, null);
	}
	
	@Override
	public void setLoadListener(PropertyBag options) {
		if (hasPendingWork()) return;
		
		getPopupManager().showPlayerMenu(this, options);
	}
	
	@Override
	public void onLoginSucceeded(PropertyBag options, CallbackHolder callback) {
		if (hasPendingWork()) return;
		
		requestTwLogin(options, callback);
	}
	
	@Override
	public void scrollTo(FollowerListPopup popup, int itemIndex,
			int itemOffset, ScrollPosition presetAlign,
			boolean moveTab, boolean checkBusy, CallbackHolder endCallback) {
		// The busy check is optional here, so the caller can decide whether a scroll may run while
		// other work is pending.
		if (checkBusy && hasPendingWork()) return;
		
		getPopupManager().showFollowerListLoad(popup,
				itemIndex, itemOffset, presetAlign, moveTab, endCallback);
	}
	
	@Override
	public void addTag(TagTable popup, String target, String tag) {
		if (hasPendingWork()) return;
		
		getPopupManager().addTagCanvas(popup, target, tag);
	}
	
	@Override
	public void showPopup(UserProfPopup popup) {
		getPopupManager().requestCheckNotice(popup);
	}
	
	@Override
	public void loadPage(UserProfView view, int targetPage, int delta, String id,
			ScrollPosition presetAlign, boolean moveTab, boolean checkBusy, CallbackHolder endCallback) {
		if (checkBusy && hasPendingWork()) return;
		
		getPopupManager().loadUserProfList(
				view, targetPage, delta, id, presetAlign, moveTab, endCallback);
	}
	
	@Override
	public void setView(UserProfView view, UserProfView.PageType page) {
		if (hasPendingWork()) return;
		
		getPopupManager().changeUserProfPage(view, page);
	}
	
	@Override
	public void onReport(ReportProblemView view, String term) {
		if (hasPendingWork()) return;
		
		// The current popup is closed before the report popup is shown.
		postClosePopup(false, null);
		getPopupManager().showReportProblem(view, null, term);
	}
	
	@Override
	public void reportProblem(ReportProblemView view, String description, String tag) {
		if (hasPendingWork()) return;
		
		getPopupManager().showReportProblem(view, description, tag);
	}
	
	@Override
	public void setReportState(ReportProblemView view, boolean enable) {
		getPopupManager().requestCloseReport(view, enable);
	}
	
	// ログアウト
	public void requestTwLogout() {
		Command cmd = Command.create(PlayAction.toCode(PlayAction.TwLogout));
		thread.post(cmd);
	}
	
	// 再生終了
	public void endAction() {
		Command cmd = Command.create(PlayAction.toCode(PlayAction.EndAction));
		thread.post(cmd);
	}
	
	// ハート追加の通知: 開いているキャンバスならハート済みにする
	@Override
	public void onHeartAdded(String canvasId) {
		// Only a heart for the canvas open here changes resultStatus; panel states are then
		// refreshed to show it.
		if (this.canvasId.equals(canvasId)) {
			resultStatus = ShowState.Already;
			getPanelCtrl().updatePanelStates(null, -1);
		}
	}
	
	@Override
	public void updateItem(CanvasInfo info) {
		if (hasPendingWork()) return;
		
		postShareCanvas(info);
	}
	
	// コメントまたはチャットパネルの表示切り替え
	@Override
	public void onFooterChat(PanelPlayFooter panel) {
		if (hasPendingWork()) return;
		
		List<PanelCtrl.PanelType> visibleList = new ArrayList<PanelCtrl.PanelType>();
		PanelBase base = null;
		// Live mode toggles the chat panel and every other mode toggles the comment panel, since
		// launch adds only one of the two.
		if (canvasMode == CanvasView.CanvasMode.PlayLive) {
			base = getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat);
		} else {
			base = getPanelCtrl().findPanel(PanelCtrl.PanelType.Comment);
		}
		if (base != null) {
			base.visible = !base.visible;
			visibleList.add(base.type);
			getPanelCtrl().changeLayout(visibleList, null);
		}
	}
	
	// キャンバス所有者のプロフィールを開く
	@Override
	public void onHeaderInfo(PanelPlayHeader panel) {
		if (hasPendingWork()) return;
		
		getPopupManager().showUserProf(this, canvasInfo.twitterId, null);
	}
	
	@Override
	public void onTouchComment(PanelComment panel) {
		if (hasPendingWork()) return;
		
		getPopupManager().showInputBox(this, InputBoxPopup.InputBoxType.Comment, null, null);
	}
	
	@Override
	public void onTouchCommentText(PanelComment panel, String commentId) {
		if (hasPendingWork()) return;
		
		postDeleteComment(canvasId, commentId);
	}
	
	@Override
	public void onClose(CallbackHolder callback) {
		if (hasPendingWork()) return;
		
		postClosePopup(false, callback);
	}
	
	@Override
	public void submitReport(PropertyBag options) {
		if (hasPendingWork()) return;
		
		getPopupManager().showPlayerMenu(this, options);
	}
	
	// ログイン
	public void requestTwLogin(PropertyBag options, CallbackHolder callback) {
		Command cmd = Command.create(PlayAction.toCode(PlayAction.TwLogin));
		cmd.addArg(options);
		cmd.callback = callback;
		thread.post(cmd);
	}
	
	@Override
	public void removeTag(TagTable popup, String target, String tag) {
		if (hasPendingWork()) return;
		
		getPopupManager().removeTagCanvas(popup, target, tag);
	}
	
	@Override
	public void hidePopup(UserProfPopup popup) {
		getPopupManager().requestReadNotice(popup);
	}
	
	@Override
	public void sendReport(ReportProblemView view, boolean hasText) {
		if (hasPendingWork()) return;
		
		getPopupManager().requestCloseReport(view, hasText);
	}
	
	// ユーザーのブロック
	@Override
	public void onSubmit(String description, String re) {
		if (hasPendingWork()) return;
		
		postClosePopup(false, null);
		
		// On success the user sees a toast for 3000 ms and this view closes; on failure nothing
		// more is shown.
		getBaseManager().addBlockUser(description, re,
				new CallbackHolder(null) {
			@Override
			public void handleFlag(boolean flag, Object o) {
				if (flag) {
					getToastView().enqueueShow(KKToastView.Theme.Light,
							KKToastView.Position.Lower,
							getResources().getString(R.string.label_blocked),
							3000);
					
					setCloser(ViewBase.ViewAction.IgnoreAlert, null);
				}
			}
		});
	}
	
	@Override
	public void deleteCanvas(CanvasInfo info) {
		if (hasPendingWork()) return;
		
		requestDeleteCanvas(info);
	}
	
	@Override
	public void toggleFollow(UserInfo user) {
		if (hasPendingWork()) return;
		
		// Follow state is looked up in followList by the user's avatarUrl: not present means
		// follow, present means unfollow.
		if (!getBaseManager().followList.containsKey(user.avatarUrl)) {
			postAddFollow(user);
			return;
		}
		postRemoveFollow(user);
	}
	
	// ライブキャンバス情報ポップアップを開く
	@Override
	public void onFooterRewind(PanelPlayFooter panel) {
		if (hasPendingWork()) return;
		
		getPopupManager().showOnlineCanvasInfo(this, canvasId);
	}
	
	@Override
	public void onLoginFailed(CallbackHolder callback) {
		postClosePopup(false, callback);
	}
	
	// キャンバスの削除
	public void requestDeleteCanvas(CanvasInfo info) {
		Command cmd = Command.create(PlayAction.toCode(PlayAction.DeleteCanvas));
		cmd.addArg(info);
		thread.post(cmd);
	}
	
	@Override
	public void toggleFollowInFollowerList(UserInfo user) {
		if (hasPendingWork()) return;
		
		if (!getBaseManager().followList.containsKey(user.avatarUrl)) {
			postAddFollow(user);
			return;
		}
		postRemoveFollow(user);
	}
	
	@Override
	public void onFooterSpeed(PanelPlayFooter panel) {
		if (hasPendingWork()) return;
		
		// Passing null shares the canvas open here rather than a specific list item.
		postShareCanvas((CanvasInfo)null);
	}
	
	@Override
	public void openProfile(String screenName) {
		if (hasPendingWork()) return;
		
		getPopupManager().showUserProf(this, screenName, null);
	}
	
	@Override
	public void followUser(UserInfo user) {
		if (hasPendingWork()) return;
		
		if (!getBaseManager().followList.containsKey(user.avatarUrl)) {
			postAddFollow(user);
			return;
		}
		postRemoveFollow(user);
	}
	
	@Override
	public void openReport(String url) {
		if (hasPendingWork()) return;
		
		Utils.openUrl(getActivity(), url);
	}
	
	@Override
	public void destroy() {
		Utils.logMessage(LOGTAG, "destroy");
		// A fade still pending would post to the activity's handler after onDestroy has cleared it.
		cancelIconFade();
		// The owner account held in playData is released before the base class tears down the
		// rest.
		playData.destroy();
		
		super.destroy();
	}
	
	@Override
	public void openSettings(String canvasId) {
		if (hasPendingWork()) return;
		
		getPopupManager().showOnlineCanvasInfo(this, canvasId);
	}
	
	@Override
	public void openHelp(String canvasId) {
		if (hasPendingWork()) return;
		
		postAddHeart(canvasId);
	}
	
	@Override
	public void searchTag(String id) {
		if (hasPendingWork()) return;
		
		// Switches to the main view's Online page with the given id by setting delivery with a
		// fresh SavedState, then closes.
		getActivity().delivery.onlineCanvasId = id;
		getActivity().delivery.savedState = new SavedState();
		getActivity().delivery.savedState.pageListener = MainView.PageKind.Online;
		
		setCloser(ViewBase.ViewAction.IgnoreAlert, null);
	}
	
	@Override
	public void openProfileFromFollowList(String screenName) {
		if (hasPendingWork()) return;
		
		getPopupManager().showUserProf(this, screenName, null);
	}

	@Override
	public boolean onBackKey() {
		// The base class handles back first; only if it did not consume the key does this view
		// act.
		if (super.onBackKey()) return true;
		
		// スマホでは開いているコメント・チャットパネルを先に閉じる
		if (!getActivity().isPad) {
			// On phones, back first hides any visible comment or chat panel; only when none was
			// visible does it close the view. Tablets always close.
			PanelCtrl.PanelType[] checkTypes = new PanelCtrl.PanelType[] {
					PanelCtrl.PanelType.Comment,
					PanelCtrl.PanelType.Chat,
			};
			List<PanelCtrl.PanelType> visibleList = new ArrayList<PanelCtrl.PanelType>();
			for (int i = 0; i < checkTypes.length; i++) {
				PanelBase base = getPanelCtrl().findPanel(checkTypes[i]);
				if (base != null && base.visible) {
					base.visible = false;
					visibleList.add(checkTypes[i]);
				}
			}
			if (visibleList.size() != 0) {
				getPanelCtrl().changeLayout(visibleList, null);
				return true;
			}
		}
		
		setCloser(ViewBase.ViewAction.IgnoreAlert, null);
		// Back is always consumed here, because closing is driven by setCloser rather than the
		// default back handling.
		return true;
	}
	
	@Override
	public void heartCanvas(String canvasId) {
		if (hasPendingWork()) return;
		
		postAddHeart(canvasId);
	}
	
	@Override
	public void openProfileFromFollowerList(String screenName) {
		if (hasPendingWork()) return;
		
		getPopupManager().showUserProf(this, screenName, null);
	}
	
	@Override
	public void onReceiverEnd() {
		Utils.logMessage(LOGTAG, "======== RECEIVER REMOVE FINISH!! ========");
		
		// When the receiver finishes, local and past-live playback run the end-of-playback
		// sequence; live and digest modes do nothing.
		if (canvasMode == CanvasView.CanvasMode.PlayLocal || canvasMode == CanvasView.CanvasMode.PlayPast) {
			endAction();
		}
	}
	
	@Override
	public void onOpenUrl(String canvasId) {
		if (hasPendingWork()) return;
		
		getActivity().delivery.canvasId = canvasId;
		// PlayAuto lets the next launch choose digest or live from the canvas's online flag (step
		// 0).
		getActivity().delivery.mode = CanvasView.CanvasMode.PlayAuto;
		getActivity().delivery.savedState = null;
		
		setCloser(ViewBase.ViewAction.IgnoreAlert, null);
	}
	
	@Override
	public void onOpenMedia(String screenName) {
		if (hasPendingWork()) return;

		getPopupManager().showUserProf(this, screenName, null);
	}
	
	@Override
	public void showPlayer(String screenName) {
		if (hasPendingWork()) return;

		getPopupManager().showUserProf(this, screenName, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In PlayAuto and digest mode every touch is consumed without reaching the base canvas;
		// the other play modes use the base handling.
		if (canvasMode != CanvasView.CanvasMode.PlayAuto &&
				canvasMode != CanvasView.CanvasMode.PlayDigest) {
			return super.onTouchEvent(event);
		}
		return true;
	}
	
	// ダイジェストからのスナップ画像要求に応答する
	public WebResourceResponse interceptDigestRequest(String url) {
		// Once closing has begun for a digest (runEndStep step 20), nothing is intercepted any
		// more.
		if (digestBlocked) return null;
		
		String prefix = "kakooyop://jp.co.telteno.kakooyo/";
		WebResourceResponse response = null;
		
		// Only URLs under the fixed prefix are candidates. The path segment after the prefix must
		// be "snap", and the rest must equal canvasId. Example: prefix + "snap/abc" matches only
		// when canvasId is "abc".
		if (url != null && url.startsWith(prefix)) {
			int start = prefix.length();
			int end = url.indexOf("/", start);
			if (end != -1) {
				String type = url.substring(start, end);
				if (!type.equals("snap")) {
					return null;
				}
				
				String param = url.substring(end + 1);
				// No snapshot exists until canvasData has been rendered (launch step 24); before
				// that the request falls through to a normal load.
				if (param.equals(canvasId) && canvasData != null) {
					// The flattened bitmap is encoded to PNG on every matching request and served
					// from memory; any exception while wrapping it leaves the response null.
					byte[] pngData = canvasData.toPngBytes();
					try {
						ByteArrayInputStream is = new ByteArrayInputStream(pngData);
						response = new WebResourceResponse("image/png", null, is);
					} catch (Exception e) {
					}
				}
			}
		}
		return response;
	}
	
	// 落書きオンライン起動の確認
	public void startOnlineDraw(String canvasId) {
		// The id travels as argument 0 so the confirm step can put it into delivery.
		Command cmd = Command.create(PlayAction.toCode(PlayAction.ConfirmLaunchOnlineDrawCanvas));
		cmd.addArg(canvasId);
		thread.post(cmd);
	}
	
	@Override
	public void onUpdate() {
		super.onUpdate();
		
		// 先頭のコマンドを処理する
		Command command = thread.get(0);
		if (command != null) {
			// A type that is not a PlayAction code gives null here and is left for other handlers.
			PlayAction action = PlayAction.fromCode(command.type);
			if (action != null) {
				switch (action) {
				case OpenCanvas:
					runLaunchStep(command);
					break;
				case CloseCanvas:
					runEndStep(command);
					break;
				case ReplayCanvas:
					runReplayStep(command);
					break;
				case TwLogin:
					runTwLoginStep(command);
					break;
				case TwLogout:
					runTwLogoutStep(command);
					break;
				case EndAction:
					runEndActionStep(command);
					break;
				case DeleteCanvas:
					runDeleteCanvasStep(command);
					break;
				case ConfirmLaunchOnlineDrawCanvas:
					runConfirmOnlineDrawStep(command);
					break;
				default:
					break;
				}
			}
		}
	}
}
