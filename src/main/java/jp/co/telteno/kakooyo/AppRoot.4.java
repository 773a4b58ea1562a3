package jp.co.telteno.kakooyo;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.core.BaseSession;
import jp.co.telteno.kakooyo.core.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SortedItems;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ErrorInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;

/**
 * Session root that runs queued commands as step machines: each run method is entered again with
 * the same Command, and the no-op cases are wait states that only an async callback moves forward
 * by raising queue.step.
 */
public class AppRoot extends BaseSession implements ApiListener {

	public CommandRunner commandQueue = new CommandRunner();

	/** Web通信コントロール */
	public HttpCtrl api = new HttpCtrl();

	private KakooyoDatabase blockStore = new KakooyoDatabase();

	public AccountInfo accountManager = new AccountInfo();

	/** ブロックユーザ管理コントラクトラ */
	public SortedItems blockList = new SortedItems();

	public ItemStore session;

	public int appMode;

	private void runSendRequest(final Command queue) {
		switch (queue.step) {
		case 0:  // Web待機アニメ表示
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().show(null
						, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			// When no progress view is requested, the wait step 1 is skipped and sending starts at
			// step 2.
			queue.step += 2;
			break;
		// Wait states; the progress or API callbacks move them on.
		case 1:
		case 3:
		case 6:
			break;
		case 2:  // 非同期送信開始
			queue.step++;
			this.api.requestNotice(
					new CallbackHolder(queue) {
						@Override
						public void handlePair(final Object first, final Object second) {
							Command q2 = (Command)second;
							ApiResponse q1 = (ApiResponse)first;

							// Data is kept only for a successful, non-empty response; step 4
							// treats its absence as Disconnect.
							if ((q1.status
									== ApiResponse.ResultCode.Success)
									&& (q1.data != null)) {
								q2.params.putObject("data", q1.data);
							}
							q2.step++;
						}
					});
			break;
		case 4:  // 非同期レスポンス
			{
				ApiResult q1 = new ApiResult();
				byte[] data = (byte[]) queue.params.get("data");

				// Mapping: no body gives Disconnect, a missing status or an unknown status gives
				// Response, "InvalidClientVersion" gives AppVersion.
				if (data != null) {
					String data_str = new String(data);

					JsonStore data_json = new JsonStore(data_str);
					String response_status = data_json.getString("response_status");
					if (response_status != null) {
						if (response_status.equals("Success")) {
							q1.code = ApiResult.ResultCode.Success;

							JsonStore result_data = data_json.getObject("result_data");
							if (result_data != null) {
								// payload is the has_notice number; when result_data is absent it
								// keeps its default even though code is Success.
								q1.payload = result_data.getInt("has_notice");
							}
						}
						else {
							if (response_status.equals("InvalidClientVersion")) {
								q1.code = ApiResult.ResultCode.AppVersion;
							}
							else {
								q1.code = ApiResult.ResultCode.Response;
							}
						}
					}
					else {
						q1.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					q1.code = ApiResult.ResultCode.Disconnect;
				}

				queue.params.putObject("api_response", q1);
				queue.step++;
			}
			break;
		case 5:  // 待機アニメ解除
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().hide(
						new CallbackHolder(queue) {
							@Override
							public void handle(final Object first) {
								final Command q1 = (Command)first;
								q1.step++;
							}
						});
				return;
			}
			queue.step += 2;
			break;
		case 7:
			{
				ApiResult resp = (ApiResult)queue.params.get("api_response");
				if (queue.callback != null) {
					queue.callback.dispatchWith(resp);
				}
				commandQueue.complete(queue);
			}
			break;
		}
	}

	private void runSendRequestPlain(final Command queue) {
		switch (queue.step) {
			case 0:  // Web待機アニメ表示
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().show(
							null, new CallbackHolder(queue) {
								@Override
								public void handle(final Object first) {
									final Command q1 = (Command) first;
									q1.step++;
								}
							});
					return;
				}
				queue.step += 2;
				break;
			case 1:
			case 3:
			case 5:
				break;
			case 2:  // 非同期送信開始
				queue.step++;
				this.api.sendRequest(
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								q2.step++;
							}
						});
				break;
			case 4:  // 待機アニメ解除
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().hide(
							new CallbackHolder(queue) {
								@Override
								public void handle(final Object first) {
									final Command q1 = (Command)first;
									q1.step++;
								}
							});
					return;
				}
				queue.step += 2;
				break;
			case 6:
				// This variant ignores the response and only signals completion.
				if (queue.callback != null) {
					queue.callback.dispatch();
				}
				commandQueue.complete(queue);
				break;
			default:
				break;
		}
	}

	private void runSendRequestWithKey(final Command queue) {

		switch (queue.step) {
		case 0:  // Web待機アニメ表示
			// Argument 0 is the request key and argument 1 the progress flag, so the flag index
			// differs from the other request commands.
			if ((Boolean) queue.getArg(1)) {
				queue.step++;
				getView().getProgressView().show(null
						, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			queue.step += 2;
			break;
		case 1:
		case 3:
		case 6:
			break;
		case 2:  // 非同期送信開始
			{
				String key = (String)queue.getArg(0);
				queue.step++;
				this.api.requestResultData(key,
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								ApiResponse q1 = (ApiResponse)first;

								if ((q1.status
										== ApiResponse.ResultCode.Success)
										&& (q1.data != null)) {
									q2.params.putObject("data", q1.data);
								}
								q2.step++;
							}
						});
			}
			break;
		case 4:  // 非同期レスポンス
			{
				ApiResult q1 = new ApiResult();
				byte[] data = (byte[]) queue.params.get("data");

				if (data != null) {
					String data_str = new String(data);

					JsonStore data_json = new JsonStore(data_str);
					String response_status = data_json.getString("response_status");
					if (response_status != null) {
						if (response_status.equals("Success")) {
							q1.code = ApiResult.ResultCode.Success;

							JsonStore result_data = data_json.getObject("result_data");
							if (result_data != null) {
								// Unlike runSendRequest, the payload here is the whole result_data
								// object.
								q1.payload = result_data;
							}
						}
						else {
							if (response_status.equals("InvalidClientVersion")) {
								q1.code = ApiResult.ResultCode.AppVersion;
							}
							else {
								q1.code = ApiResult.ResultCode.Response;
							}
						}
					}
					else {
						q1.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					q1.code = ApiResult.ResultCode.Disconnect;
				}

				queue.params.putObject("api_response", q1);
				queue.step++;
			}
			break;
		case 5:  // 待機アニメ解除
			if ((Boolean) queue.getArg(1)) {
				queue.step++;
				getView().getProgressView().hide(
						new CallbackHolder(queue) {
							@Override
							public void handle(final Object first) {
								final Command q1 = (Command)first;
								q1.step++;
							}
						});
				return;
			}
			queue.step += 2;
			break;
		case 7:
			{
				ApiResult resp = (ApiResult)queue.params.get("api_response");
				if (queue.callback != null) {
					queue.callback.dispatchWith(resp);
				}
				commandQueue.complete(queue);
			}
			break;
		}
	}

	private void runPreloadCanvases(final Command queue) {
		switch (queue.step) {
		case 0:
			{
				Context ctx = this.getActivity().getApplicationContext();
				boolean done = Preferences.getBoolean(ctx, "PreLoadCanvas");
				// Once preloaded, the command finishes at step 0 and never shows the progress
				// view.
				if (done == true) {
					if (queue.callback != null) {
						queue.callback.dispatch();
						commandQueue.complete(queue);
						break;
					}
					commandQueue.complete(queue);
					break;
				}
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().show(null, new CallbackHolder(queue) {
						@Override
						public void handle(final Object first) {
							final Command q1 = (Command)first;
							q1.step++;
						}
					});
					return;
				}
				queue.step += 2;
			}
			break;
		case 1:
		case 7:
			break;
		case 2:  // プリインキャンバス一覧読込
			{
				final AssetManager assets = getView().getResources().getAssets();
				final String base_path = "prein_canvas";

				String[] assets_items = null;
				try {
					assets_items = assets.list(base_path);
				}
				catch (final Exception ex) {
				}

				// An unreadable or empty asset folder goes straight to step 8 (2 + 6) without
				// setting "PreLoadCanvas", so the preload runs again next time.
				if ((assets_items == null) || (assets_items.length <= 0)) {
					queue.step += 6;
					break;
				}
				queue.params.putObject("_path", assets_items);
			}
			queue.step++;
			break;
		case 3:  // キャンバス読み込みの開始
		{
			// Each pass reads the next asset folder from the "index" counter; once it passes the
			// last entry, the preference is saved and step becomes 6 (3 + 3) to hide the progress
			// view.
			int index = queue.params.incrementInt("index");
			final String[] assets_items = (String[])queue.params.get("_path");
			if (index >= assets_items.length) {
				Context ctx = this.getActivity().getApplicationContext();
				// The flag is written only after every folder has been visited, so an interrupted
				// preload starts over on the next launch.
				Preferences.putBoolean(ctx, "PreLoadCanvas", true);

				queue.step += 3;
				break;
			}

			final String canvas_path
            = "prein_canvas" + File.separator
					+ assets_items[index];
			queue.params.putString("canvas_path", canvas_path);

			Context ctx = this.getActivity().getApplicationContext();
			String fp = canvas_path + File.separator + "canvas_rec.js";
			byte[] bytes = Utils.readAsset(ctx, fp);
			// Returning without changing step keeps the machine at 3, so a folder without
			// canvas_rec.js is left behind and the next pass reads the counter again.
			if (bytes == null) {
				return;
			}

			JsonStore json = new JsonStore(bytes);
			String canvas_title = json.getString("title");
			int type_id = json.getInt("canvas_type_id");

			Command q1 = new Command();
			q1.addArg(canvas_title);  // 1.キャンバス名
			// canvas_type_id must be a valid CanvasType ordinal; any other value makes
			// values()[type_id] throw ArrayIndexOutOfBoundsException.
			q1.addArg(CanvasInfo.CanvasType.values()[type_id]);  // 2.キャンバスの種別(CanvasType)
			q1.addArg(true);
			queue.params.putObject("q", q1);
            queue.step++;
		}
		break;
		case 4:  // 空のキャンバスデータファイル生成
		{
			Command q1 = (Command) queue.params.get("q");
			// runCreateCanvas returning false leaves step at 4, so the same command is driven
			// again on the next pass until it reports true.
			if (this.runCreateCanvas(q1, true) == true) {
				String canvas_id = q1.params.getString("canvas_id");    //	キャンバスID

				queue.params.remove("q");
				if (canvas_id != null)
				{
					queue.params.putString("canvas_id", canvas_id);
					queue.step++;
				}
				else
				{
					// Without a canvas id nothing can be copied, so the machine drops back to step
					// 3 and moves to the next folder.
					queue.step--;
				}
				break;
			}
			return;
		}
		case 5:  // ファイルをコピー
		{
		    String canvas_path = queue.params.getString("canvas_path") + File.separator;

			String canvas_base = this.getActivity().documentPath + File.separator
					+ "canvas" + File.separator
					+ queue.params.getString("canvas_id") + File.separator;

			byte[] src_bytes;
			Context ctx = this.getActivity().getApplicationContext();

			// Each of the three files is optional; a missing asset is skipped and the rest are
			// still written.
			src_bytes = Utils.readAsset(ctx, canvas_path + "sheet.bin");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "sheet.bin", src_bytes, false);
			}
			src_bytes = Utils.readAsset(ctx, canvas_path + "action.bin");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "action.bin", src_bytes, false);
			}
			src_bytes = Utils.readAsset(ctx, canvas_path + "thumb.png");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "thumb.png", src_bytes, false);
			}

			// Goes from 5 back to 3 to start the next folder; the loop ends only through the index
			// check in step 3.
			queue.step -= 2;
		}
		break;
		case 6:  // 進捗アニメ解除
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().hide(new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			queue.step += 2;
			break;
		case 8:
			if (queue.callback != null) {
				queue.callback.dispatch();
				commandQueue.complete(queue);
				break;
			}
			commandQueue.complete(queue);
		}
	}

	private void runBlockUser(final Command queue) {
		switch (queue.step) {
		case 0:  // 登録数のを確認をして、超えるなら 「これ以上ブロック出来ません」アラートを表示
			// The limit of 100 applies only to the local list used while logged out; logged-in
			// blocks go to the server without a count check.
			if ((accountManager.isLoggedIn() == false)
					&& (blockList.size() >= 100)) {
				PropertyBag params = new PropertyBag();
				params.putInt("body_rid", R.string.alert_body_blockuser_max);  //メッセージ
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putBoolean("cancelable", true);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;

								if (q1.callback != null) {
									q1.callback.dispatchFlag(false);
								}
								AppRoot.this.commandQueue.complete(q1);
							}
						});
				return;
			}
			break;
		case 1:
		case 3:
		case 5:
			return;
		case 2:  // ブロック実行の確認(選択アラートを表示)
			{
				String screen_name = (String)queue.getArg(1);  //相手の画面表示名

				final ViewBase view = this.getView();
				String body_fmt = view.getResources()
						.getString(R.string.alert_body_blockuser);
				String body_str = String.format(body_fmt, screen_name);

				PropertyBag params = new PropertyBag();
				params.putString("body_str", body_str);  //メッセージ
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putInt("cancel_rid", R.string.label_cancel);  //'キャンセル'
				params.putBoolean("cancelable", false);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
					@Override
					public void handleCode(final int arg0, final Object arg1) {
						Command q1 = (Command)arg1;
						// Code 1 is the OK button; any other code, such as cancel, ends the
						// command with false.
						if (arg0 == 1) {  // OK
							q1.step++;
							return;
						}

						if (q1.callback != null) {
							q1.callback.dispatchFlag(false);
						}
						AppRoot.this.commandQueue.complete(q1);
					}
				});
				return;
			}
		case 4:
			{
				String blockid = (String)queue.getArg(0);  //ブロックする対象のID

				if (accountManager.isLoggedIn()) {
					queue.step++;
					api.addBlockUser(blockid,
							new CallbackHolder(queue) {
								@Override
								public void handlePair(final Object first, final Object second) {
									Command q2 = (Command)second;
									ApiResponse q1 = (ApiResponse)first;

									if (q1 != null) {
										if ((q1.status
												== ApiResponse.ResultCode.Success)
												&& (q1.data != null)) {
											String data_str = new String(q1.data);
											JsonStore data_json = new JsonStore(data_str);
											String response_status = data_json.getString("response_status");
											if (response_status != null) {
												if (response_status.equals("Success")) {
													// Only a "Success" response_status advances to step
													// 6; a transport error, an empty body or any other
													// status reports false and completes the command.
													q2.step++;
													return;
												}
											}
										}
									}
									if (q2.callback != null) {
										q2.callback.dispatchFlag(false);
									}
									AppRoot.this.commandQueue.complete(q2);
								}
							});
					return;
				}

				// The new entry takes the number after the current last value, and its name uses a
				// persistent counter, e.g. counter 7 gives "blk7".
				int code = this.blockList.lastValue() + 1;
				Context ctx = this.getActivity().getApplicationContext();

				ErrorInfo err = new ErrorInfo();
				String fmt = "blk%d";
				int id = Preferences.incrementInt(ctx, "IncrementId");

				err.message = String.format(fmt, id);
				err.errorCode = code;
				err.detail = blockid;

				List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
				errors.add(err);
				// Written to the database before the in-memory list, so both hold the same entry
				// when step 6 reports success.
				this.blockStore.saveBlockUsers(errors);

				this.blockList.put(err);
			}
			break;
		case 6:  // 処理完了
			if (queue.callback != null) {
				queue.callback.dispatchFlag(true);
			}
			commandQueue.complete(queue);
			return;
		default:
			return;
		}
		// Only cases that break reach this line: step 0 with no limit alert goes to 2, and the
		// local branch of step 4 goes to 6, skipping the wait steps.
		queue.step += 2;
	}

	private void runResetBlocks(final Command queue) {
		switch (queue.step) {
		case 0:  // 初期化の確認(選択アラートを表示)
			{
				PropertyBag params = new PropertyBag();
				params.putInt("title_rid", R.string.alert_title_blockuser_reset);
				params.putInt("body_rid", R.string.alert_body_blockuser_reset);
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putInt("cancel_rid", R.string.label_cancel);  //'キャンセル'
				params.putBoolean("cancelable", false);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;
								if (arg0 == 1) {  // OK
									q1.step++;
									return;
								}

								if (q1.callback != null) {
									q1.callback.dispatchFlag(false);
								}
								AppRoot.this.commandQueue.complete(q1);
							}
						});
				break;
			}
		case 1:
			break;
		case 2:
			// The table is dropped and then recreated so the store stays usable; the in-memory
			// list is cleared as well to match it.
			blockStore.dropTable("blockuser");
			blockStore.createBlockUserTable();

			this.blockList.clear();
			if (queue.callback != null) {
				queue.callback.dispatchFlag(true);
			}
			commandQueue.complete(queue);
			break;
		}
	}

	private void runTweetResult(final Command queue) {
		switch (queue.step) {
		case 0:  // 進捗アニメ開始
			{
				final ViewBase view = this.getView();
				String msg_str = view.getResources().getString(R.string.label_sending);
				queue.step++;
				this.getView().getProgressView().show(msg_str, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				break;
			}
		case 1:
		case 3:
		case 6:
		case 8:
			break;
		case 2:  // 非同期送信開始
			{
				String message = (String)queue.getArg(0);
				String thumb_path = (String)queue.getArg(1);

				queue.step++;
				this.api.postTweet(message, thumb_path,
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								ApiResponse q1 = (ApiResponse)first;

								// data is stored only on transport success, so step 4 sees null
								// for any network failure and reports error 1.
								if (q1.status == ApiResponse.ResultCode.Success) {
									q2.params.putObject("data", q1.data);
								}
								q2.step++;
							}
						});
			}
			break;
		case 4:  // レスポンス解析
			{
				byte[] body_bytes = (byte[]) queue.params.get("data");
				if (body_bytes == null) {
					queue.params.putInt("error", 1);
					queue.step++;
					break;
				}

				String data_str = new String(body_bytes);
				JsonStore data_json = new JsonStore(data_str);

				String response_status = data_json.getString("response_status");
				if (response_status != null) {
					// On "Success" no "error" is stored, so step 7 depends on getInt returning 0
					// for the missing key, which selects the done message.
					if (response_status.equals("Success") == false) {
						if (response_status.equals("GifAnimeUncreated")) {
							queue.params.putInt("error", 2);
						}
						else if (response_status.equals("TwitterCapacityOver")) {
							queue.params.putInt("error", 3);
						}
						else {
							queue.params.putInt("error", 1);
						}
					}
				}
				else {
					queue.params.putInt("error", 1);
				}

				queue.step++;
				break;
			}
		case 5:  // 進捗アニメ解除
			{
				queue.step++;
				this.getView().getProgressView().hide(new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				break;
			}
		case 7:
			{
				// error is an index into rids: 0 done, 1 failed, 2 GIF not created, 3 capacity
				// over; a new code needs a matching entry here.
				int error_code = queue.params.getInt("error");
				final int rids[] = {R.string.alert_body_tweet_done
						, R.string.alert_body_tweet_fail
						, R.string.alert_body_tweet_uncreated
						, R.string.alert_body_tweet_over_capacity};

				PropertyBag params = new PropertyBag();
				params.putInt("body_rid", rids[error_code]);    //	メッセージ
				params.putInt("ok_rid", R.string.label_ok);    //	'OK'
				params.putBoolean("cancelable", true);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;
								q1.step++;
							}
						});
			}
			break;
		case 9:
			{
				if (queue.callback != null) {
					// Reports true even after a failed post; the outcome reaches the user only
					// through the alert in step 7.
					queue.callback.dispatchFlag(true);
				}
				commandQueue.complete(queue);
			}
		}
	}
}
