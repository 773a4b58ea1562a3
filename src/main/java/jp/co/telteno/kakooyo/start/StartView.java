/*
 * Runs the app's startup sequence as a step machine and then hands off to the next screen. attach
 * reads the launch Intent, picks the quiet deep-link path or the splash path, and posts one
 * command; each onUpdate passes the head command to runStep, which advances command.step. On a
 * normal launch, startup resets stored settings whose version token changed, creates the canvas
 * directory, resets the database, shows the splash and holds it for a minimum time. It then starts
 * MainActivity or CanvasActivity, with a DeliveryData built from the launch URI or extras. Any
 * failure jumps to step 100, which hides the progress view, shows an error dialog and finishes.
 */
package jp.co.telteno.kakooyo.start;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.ActivityBase.ActivityResult;
import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.canvas.draw.BrushStore;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.StateRecord;

public class StartView extends ViewBase {
	/**
	 * The only command type; startSequence creates the command from StartUp's ordinal and onUpdate
	 * maps the command's type back through values().
	 */
	private enum StartStep {
		StartUp
	}

	private final String logTag;

	/**
	 * Set in attach when the action is ACTION_VIEW; it selects the quiet branch of step 0, skips
	 * the minimum wait in step 7 and makes step 8 read the URI or extras.
	 */
	private boolean launchedByIntent;
	/**
	 * These two flags are written in attach and onSizeChanged, and read in runStep, which step 5
	 * treats as off the main thread because it posts showSplash to the activity handler; volatile
	 * makes writes visible across threads.
	 */
	private volatile boolean waitingForLayout;
	private volatile boolean splashPending;

	public StartView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		logTag = "StartView";
	}

	/*
	 * 起動エラー種別
	 * 1：外部ストレージが無効
	 * 2：データベースエラー
	 * 3：利用同意が必要
	 * 4：ログインしていない状態でLiveデータ指定されたアプリ起動
	 */
	private enum StartError {
		/**
		 * A titleRes of 0 means step 102 puts no title into the dialog bag.
		 */
		DisableExternalStorage(R.string.err_title_start, R.string.err_body_start_disable_external_storage),
		Database(R.string.err_title_start, R.string.err_body_start_database),
		ConsentAgree(0, R.string.err_body_start_consent_agree),
		LaunchLiveNotLogin(0, R.string.err_body_launch_live_not_login);

		public int titleRes;
		public int bodyRes;

		StartError(int titleRes, int bodyRes) {
			this.titleRes = titleRes;
			this.bodyRes = bodyRes;
		}
	}

	/**
	 * Each call performs the current step. A step that starts async work moves past itself first
	 * and lands on an idle step (1, 4, 6, 101, 103), whose callback advances the step again. Every
	 * failure stores an "error" entry and jumps to 100.
	 */
	private void runStep(final Command command) {
		switch (command.step) {
		case 0: {
			// 初期ステップ開始時刻を記録
			command.data.putLong("start_time", System.currentTimeMillis());

			if (launchedByIntent) {
				command.step++;

				/*
				 *  Intentから起動された時は画面に何も表示しないのでProgressが表示されるとまずい
				 *  このため、Progressを表示しても問題ないタイミングで「表示」の指示を出しておく
				 *  一方、時間がかかりすぎる時には通常起動とみなしてProgressを表示するのでそこでは
				 *  「表示しているかどうか」をフラグ管理する。
				 */
				getProgressView().show(null, new CallbackHolder(command) {
					@Override
					public void handle(Object object) {
						Command command = (Command)object;
						command.step++;
					}
				});

				// A nonzero progress_show stops step 4 from showing the progress view a second
				// time.
				command.data.putLong("progress_show", System.currentTimeMillis());
			}
			else {
				/*
				 *  アプリバージョンが変っていた場合に各種設定値を初期化
				 */
				{
					Context context = getActivity().getApplicationContext();

					//オンライン／ローカルのバナーを表示
					Preferences.putBoolean(context, "OnlineBannerDisappear", false);
					Preferences.putBoolean(context, "LocalBannerDisappear", false);

					//アプリバージョン番号
					String appVer = "0.3.3.2.1";

					// Example: current tokens are 0,3,3,2,1. A stored "0.3.2" is padded to
					// 0,3,2,0,0, so tokens 2–4 differ: stamp and brush preloads, panel and tool
					// state, brush temp files and palette are reset, while consent and material
					// preload remain.
					String[] verCurrentToken = appVer.split("\\.");

					//あり得ないが一応
					if (verCurrentToken != null && verCurrentToken.length > 0) {
						String[] verToken = new String[verCurrentToken.length];

						for (int i = 0; i < verCurrentToken.length; i++) {
							verToken[i] = "0";
						}

						if (Preferences.contains(context, "AppVer")) {
							String verDb = Preferences.getString(context, "AppVer");

							String[] verDbToken = verDb.split("\\.");

							// Extra stored tokens are ignored and missing ones stay "0". With no
							// stored AppVer every slot is "0", so every token other than the first
							// counts as changed. Indices 0–4 are read below, so appVer must keep
							// at least five tokens.
							for (int i = 0; i < verDbToken.length && i < verCurrentToken.length; i++) {
								verToken[i] = verDbToken[i];
							}
						}

						//アプリ利用同意相違
						if (!verCurrentToken[0].equals(verToken[0])) {
							Preferences.remove(context, "ConsentAgreement");
						}

						//マテリアル事前読み込み
						if (!verCurrentToken[1].equals(verToken[1])) {
							Preferences.remove(context, "PreLoadMaterial");
						}

						//サーバーデータ相違
						if (!verCurrentToken[2].equals(verToken[2])) {
							//個別スタンプの事前読み込みをリセット
							int flag = Preferences.getInt(context, "PreLoadMaterial");
							// Clears only the bit at the Stamp category's ordinal, keeping the
							// preload flags of other categories.
							flag &= ~(1 << MaterialLoader.Category.Stamp.ordinal());
							Preferences.putInt(context, "PreLoadMaterial", flag);

							//ブラシの事前読み込みをリセット
							Preferences.remove(context, "PreLoadBrush");
						}

						//作画状態保存データ相違
						if (!verCurrentToken[3].equals(verToken[3])) {
							//パネルと選択ツール
							Preferences.remove(context, "PanelAppear");

							Preferences.remove(context, "ToolSelectState");

							//ブラシ状態
							BrushStore.clearTempFiles(context);
						}

						//マテリアルデータ相違(パレットカラー)
						if (!verCurrentToken[4].equals(verToken[4])) {
							Preferences.remove(context, "PreLoadPalette");
						}

						// Stored after the comparisons, so the next launch compares against this
						// version.
						Preferences.putString(context, "AppVer", appVer);
					}

					//案内用起動カウント
					int count = Preferences.getInt(context, "LaunchCount");

					//負の値の場合はカウントしない
					if (count >= 0) {
						Preferences.putInt(context, "LaunchCount", count + 1);
					}
				}

				// The normal path has no show callback to wait for, so it skips idle step 1 and
				// goes straight to directory creation.
				command.step += 2;
			}
			break;
		}

		case 1: {
			// 何もしない(show()による遷移先)
			break;
		}

		case 2: {
			//アプリ実行用ディレクトリ制作
			do {
				//外部ストレージマウント状態確認
				boolean flag = FileUtil.isExternalStorageMounted();

				//外部ストレージマウントがあったとしても作成できない場合は対応不可能
				if (flag && getActivity().documentPath != null) {
					//キャンバス用ディレクトリ制作
					String path = getActivity().documentPath + File.separator + "canvas";

					//製作
					if (!FileUtil.fileExists(path)) {
						FileUtil.makeDirectory(path);
					}

					command.step++;
				}
				else {
					//外部ストレージ無効
					command.data.putObject("error", StartError.DisableExternalStorage);
					// Step 100 hides the progress view before 102 shows the error dialog. The
					// break below only leaves the do-while(false).
					command.step = 100;
					break;
				}
			} while (false);
			break;
		}

		case 3: {
			// Moves to 4 before the call, so step 4 polls while the reset runs. A successful
			// callback moves to 5.
			command.step++;

			getBaseManager().resetDataBase(false, new CallbackHolder(command) {
				@Override
				public void handleFlag(boolean flag, Object object) {
					Command command = (Command)object;

					if (flag) {
						command.step++;
					} else {
						command.data.putObject("error", StartError.Database);
						command.step = 100;
					}
				}
			});
			break;
		}

		case 4: {
			// Reached only while the database reset is pending. After 3000 ms with no show time
			// recorded, the progress view is shown without a callback. Recording the time makes
			// this happen once.
			if ((System.currentTimeMillis() - command.data.getLong("start_time")) > 3000
					&& command.data.getLong("progress_show") == 0) {
				/*
				 *  開始してから一定時間経っているのにProgressが表示されていなかったら表示する
				 */
				command.data.putLong("progress_show", System.currentTimeMillis());

				getProgressView().show(null, null);
			}
			break;
		}

		case 5: {
			// The splash is posted only after onSizeChanged has cleared waitingForLayout. Until
			// then this step logs and retries on the next update.
			if (splashPending) {
				if (!waitingForLayout) {
					splashPending = false;

					// メインスレッドに画面処理を移譲
					new PostedCallback().postCallback(getActivity().handler,
						new CallbackHolder(command) {
						@Override
						public void handle(Object object) {
							showSplash();

							Command command = (Command)object;

							command.step++;
						}
					});

					// Moves to idle step 6 at once so the next update doesn't post again. The
					// posted callback moves to 7 after showSplash runs.
					command.step++;
				}
				else {
					Utils.logMessage(logTag, "_splash_set_req WAIT");
				}
			}
			else {
				// No deferred splash is pending (intent launch, or one already shown from
				// onSizeChanged), so step 7 comes next.
				command.step += 2;
			}
			break;
		}

		case 6: {
			// 何もしない(postCallback()による遷移先)
			break;
		}

		case 7: {
			// A normal launch keeps the start screen for at least 2000 ms from step 0. An intent
			// launch proceeds at once.
			if (launchedByIntent || (System.currentTimeMillis() - command.data.getLong("start_time")) >= 2000) {
				command.step++;
			}
			break;
		}

		case 8: {
			Utils.logMessage(logTag, "---------- START SUCCESS!! ----------");

			Intent intent = null;

			{
				/*
				 * Preference初期値設定
				 */
				Context context = getActivity().getApplicationContext();

				// Defaults are written only when absent, so values already set are kept. The
				// commit below saves them.
				if (!Preferences.contains(context, "AutoSaveMin")) {
					Preferences.putInt(context, "AutoSaveMin", 10);
				}

				if (!Preferences.contains(context, "StylusPressHardness")) {
					Preferences.putInt(context, "StylusPressHardness", 50);
				}

				if (!Preferences.contains(context, "StylusTiltAngle")) {
					Preferences.putInt(context, "StylusTiltAngle", 45);
				}

				Preferences.commit(context);
			}

			if (launchedByIntent) {
				//Intentから

				//ブラウザから"kakooyo://～"で起動
				Uri uri = getActivity().getIntent().getData();

				if (uri != null) {
					if (uri.getScheme().equals("kakooyo")) {
						DeliveryData delivery;

						String host = uri.getHost();
						List<String> path = uri.getPathSegments();
						int pathSize = path.size();

						// With a wrong host or fewer than two segments, the link opens
						// MainActivity with an empty DeliveryData.
						if (!"jp.co.telteno.kakooyo".equals(host) || pathSize < 2) {
							intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);

				            delivery = new DeliveryData();

				            intent.putExtra("Delivery", delivery);
						}
						else {
							String target = path.get(0);

							if (target != null) {
								//利用同意が必要
								if (!Preferences.getBoolean(getActivity().getApplicationContext(), "ConsentAgreement")) {
									command.data.putObject("error", StartError.ConsentAgree);
									command.step = 100;
									return;
								}

								switch (target) {
								default:
									break;

								case "entryboard": {
									String key;
									String value;

									String boardId = null;

									int entryboardIndex = 1;
									int entryboardPage = 1;
									try {
										boardId = URLDecoder.decode(path.get(1), "UTF-8");
									} catch (Exception ignore) {
									}

									// Remaining segments are read as key/value pairs. Example:
									// entryboard/abc/index/3/page/2 has size 6, so i=2 reads
									// index=3, i=4 reads page=2 and i=6 stops. An unpaired
									// trailing key is ignored, and unparsable numbers keep their
									// default of 1.
									for (int i = 2; i + 2 <= pathSize; i += 2) {
										key = path.get(i);
										value = path.get(i + 1);

										switch (key) {
										default:
											break;

										case "index":
											try {
												entryboardIndex = Integer.parseInt(value);
											} catch (Exception ignore) {
											}
											break;

										case "page":
											try {
												entryboardPage = Integer.parseInt(value);
											} catch (Exception ignore) {
											}
											break;
										}
									}

									if (boardId != null) {
										Utils.logMessage(logTag, "entryboard("
												+	boardId + "/index=" + entryboardIndex + "/page=" + entryboardPage + ")");

										intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);

										StateRecord state = new StateRecord();

										state.name = boardId;
										// The index value goes into count and the page value into
										// index, as the code stands.
										state.count = entryboardIndex;
										state.index = entryboardPage;

										delivery = new DeliveryData();

										delivery.state = state;

										intent.putExtra("Delivery", delivery);
									}
									break;
								}

								case "content": {
									String key;
									String value;

									String canvasId = path.get(1);

									// Unknown canvas_mode values keep PlayAuto. Only DrawLive
									// opens MainActivity; every other mode opens CanvasActivity.
									CanvasMode canvasMode = CanvasMode.PlayAuto;
									String canvasName = null;

									for (int i = 2; i + 2 <= pathSize; i += 2) {
										key = path.get(i);
										value = path.get(i + 1);

										switch (key) {
										default:
											break;

										case "canvas_mode":
											switch (value) {
											default:
												break;
											case "drawlive":
												canvasMode = CanvasMode.DrawLive;
												break;
											case "playlive":
												canvasMode = CanvasMode.PlayLive;
												break;
											case "playpast":
												canvasMode = CanvasMode.PlayPast;
												break;
											case "playdigest":
												canvasMode = CanvasMode.PlayDigest;
												break;
											}
											break;

										case "canvas_name":
											try {
												// A decode failure leaves canvasName null.
												canvasName = URLDecoder.decode(value, "UTF-8");
											} catch (Exception ignore) {
												canvasName = null;
											}
											break;
										}
									}

									if (canvasId != null) {
										if (canvasMode == CanvasMode.DrawLive) {
											intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
										}
										else {
											intent = new Intent(getActivity().getApplicationContext(), CanvasActivity.class);
										}

										delivery = new DeliveryData();

										delivery.canvasId = canvasId;

										delivery.mode = canvasMode;

										delivery.canvasName = canvasName;

										intent.putExtra("Delivery", delivery);
									}
									break;
								}

								case "create": {
									String createId = path.get(1);

									if (createId != null) {
										intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);

										delivery = new DeliveryData();

										delivery.createTicket = createId;

										intent.putExtra("Delivery", delivery);
									}
									break;
								}
								}
							}
						}
					}
				}
				else {
					//APKから
					String canvasId = getActivity().getIntent().getStringExtra("canvas_id");

					if (canvasId != null) {
						intent = new Intent(getActivity().getApplicationContext(), CanvasActivity.class);

						DeliveryData delivery = new DeliveryData();

						delivery.canvasId = canvasId;

						delivery.mode = CanvasMode.PlayAuto;

						delivery.canvasName = getActivity().getIntent().getStringExtra("canvas_name");

						delivery.message = getActivity().getIntent().getStringExtra("message");

						intent.putExtra("Delivery", delivery);
					}
				}
			}
			else {
				//MAINから
				intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);

	            DeliveryData delivery = new DeliveryData();

	            intent.putExtra("Delivery", delivery);
			}

			// intent is null for a scheme other than kakooyo, an unknown target or a missing
			// canvas_id. In each case the activity still finishes with Ok.
			if (intent != null) {
				getActivity().startActivity(intent);
			}

			getActivity().finishWithResult(ActivityResult.Ok);

			thread.finish(command);
			break;
		}

		case 100: {
			// Moves to idle step 101 first; the hide callback moves to 102.
			command.step++;
			getProgressView().hide(new CallbackHolder(command) {
				@Override
				public void handle(Object object) {
					Command command = (Command)object;

					command.step++;
				}
			});
			break;
		}

		case 101: {
			// 何もしない(dismiss()による遷移先)
			break;
		}

		case 102: {
			// Set by whichever step jumped to 100.
			StartError error = (StartError)command.data.get("error");

			// エラー ダイアログを表示
			PropertyBag bag = new PropertyBag();

			if (error.titleRes != 0) {
				bag.putInt("title_rid", error.titleRes);
			}

			if (error.bodyRes != 0) {
				bag.putInt("body_rid", error.bodyRes);
			}

			bag.putInt("ok_rid", R.string.label_ok);

			// Moves to idle step 103 before the dialog opens; any return code from the dialog
			// moves to 104.
			command.step++;
			getBaseManager().alert(bag, new CallbackHolder(command) {
				@Override
				public void handleCode(int returnCode, Object object) {
					Command command = (Command)object;

					command.step++;
				}
			});
			break;
		}

		case 103: {
			// 何もしない(showDialog()による遷移先)
			break;
		}

		case 104: {
			// Reached only after the error dialog is acknowledged, so no next activity is started.
			getActivity().finishWithResult(ActivityResult.Ok);

			thread.finish(command);
			break;
		}
		}
	}

	// スプラッシュ画面作成
	private void showSplash(){
		ActivityBase activity = getActivity();

		//スプラッシュ画面作成
		LinearLayout layout = (LinearLayout)activity.getLayoutInflater().inflate((activity.isPad && frame.width > frame.height) ? R.layout.splash_land : R.layout.splash_port, null);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Index 0 puts the splash behind the root pane's existing children.
		rootPaneRef.get().addView(layout, 0, params);
	}

	private void startSequence() {
		Command command = Command.create(StartStep.StartUp.ordinal());

		// attach posts this before activating the thread, so the first update already finds the
		// command at step 0.
		thread.post(command);
	}

	// 生成された際の呼び出し
	@Override
	public void attach(ActivityBase activity) {
		super.attach(activity);

		// Stays busy until destroy clears it.
		getBaseManager().setBusy(true);

		{
			launchedByIntent = false;

			/*
			 *  画面関係のセットアップ
			 *  APKから起動された場合はスプラッシュ画面を表示しない
			 */
			String action = getActivity().getIntent().getAction();

			if (action != null && action.equals(Intent.ACTION_VIEW)) {
				Utils.logMessage(logTag, "***************** INTENT LAUNCH *****************");

				launchedByIntent = true;
			}
			else {
				waitingForLayout = true;

				/*
				 *  Android 7.0以降ならスプラッシュ画面をずっと前面に出し続ける
				 */
				if (Build.VERSION.SDK_INT >= 24) {
					// On API 24 and later the background is set at once, and the splash layout is
					// added later by step 5 through splashPending.
					rootPaneRef.get().setBackgroundResource(R.drawable.start_bg);

					splashPending = true;
				}
			}
		}

		// 起動シーケンス 初期化
		startSequence();

		// スレッド開始
		thread.activate();
	}

	@Override
	public void destroy() {
		// The thread stops before busy is cleared, so no step runs after destroy begins.
		thread.stopThread();

		getBaseManager().setBusy(false);

		super.destroy();
	}

	// 常にtrueを返す
	@Override
	public boolean onBackKey() {
		return true;
	}

	// サイズが変わった際の呼び出し
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (waitingForLayout) {
			// Waits for a non-empty frame, because showSplash picks its layout from the frame's
			// width and height. Before API 24 splashPending is false, so the splash is added here
			// directly; otherwise clearing waitingForLayout lets step 5 post it.
			if (!frame.isEmpty()) {
				boolean pending = splashPending;

				waitingForLayout = false;

				if (!pending) {
					showSplash();
				}
			}
		}
	}

	// 先頭コマンドの処理
	@Override
	public void onUpdate() {
		Command t = thread.get(0);

		// No queued command means startup has finished or not yet been posted.
		if (t == null) return;

		StartStep type = StartStep.values()[t.type];

		switch (type) {
		case StartUp:
			runStep(t);
			break;
		}
	}
}
