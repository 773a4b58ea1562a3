package jp.co.telteno.kakooyo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.ItemRegistry;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.SortedItems;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;

// Command handlers for setup, background image, account loading, canvas search,
// logout, follow/unfollow and avatar canvas, with their callbacks.
public class AppRoot extends BaseSession implements ApiListener {
	public ItemStore session;
	public int appMode;
	// コマンドキュー
	public CommandRunner commandQueue = new CommandRunner();
	// キャラクタ管理
	public KeyedItemList characterList = new KeyedItemList();
	// マイアカウント管理
	public AccountInfo accountManager = new AccountInfo();
	// 通信クラス
	public HttpCtrl api = new HttpCtrl();
	// デバイスキー
	public String deviceKey;
	// デバイストークン
	public String deviceToken;
	// ブロックアカウント一覧
	public SortedItems blockList = new SortedItems();
	public ItemRegistry itemRegistry = new ItemRegistry();
	private Command currentCommand;

	/**
	 * Setup state machine, called again on each pass with cmd.step. Odd steps 1, 3 and 5 are waits
	 * that an async callback or pollPendingSequence ends. Step 10 is the failure exit, and step 6
	 * is the success exit.
	 */
	private void stepSetup(Command cmd) {
		switch (cmd.step) {
		case 0: {
			// ログイン時のプロフィールが渡される
			PropertyBag pb = (PropertyBag)cmd.arg(0);
			accountManager.clear();
			accountManager.loadFromRecord(pb);
			if (accountManager.profileImageUrl != null) {
				++cmd.step;
				api.enqueueGetData(accountManager.profileImageUrl, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object a1, Object a2) {
						if (a1 != null) {
							ApiResponse resp = (ApiResponse)a1;
							if (resp.data != null) {
								Bitmap bitmap = KKG.decodeBytes(resp.data, KKG.DecodeMode.Immutable);
								accountManager.setIcon(bitmap);
								// The bitmap is recycled right after setIcon, so it is only valid
								// inside that call.
								bitmap.recycle();
							}
						}
						++((Command)a2).step;
					}
				});
				break;
			}
			// With no profile image, adding 2 skips the wait at step 1.
			cmd.step += 2;
			break;
		}

		case 1: {
			break;
		}

		// There is no break here, so after starting the follow list update this pass falls into
		// step 3 and polls at once.
		case 2: {
			startFollowListUpdate();
			++cmd.step;
		}

		case 3: {
			// pollPendingSequence() が 0 以外を返すまで待つ
			int pendingIndex = pollPendingSequence();
			// The command stays on step 3 for as long as pollPendingSequence returns 0.
			cmd.step = pendingIndex != 0 ? cmd.step + 1 : cmd.step;
			break;
		}

		case 4:
			++cmd.step;
			api.enqueueSetDeviceToken(deviceKey, deviceToken,
					new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command) a2;
							int nextStep;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse) a1;
								if (resp.data != null) {
									String body = new String(resp.data);
									String status = new JsonStore(body).getString("response_status");
									if (status != null && status.equals("Success")) {
										// The step was raised to 5 before the request was queued,
										// so success lands on step 6 and any failure jumps to step
										// 10.
										nextStep = cmd.step + 1;
									}
									else {
										Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
										nextStep = 10;
									}
								}
								else {
									Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
									nextStep = 10;
								}
							}
							else {
								Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
								nextStep = 10;
							}
							cmd.step = nextStep;
						}
					});
			break;

		case 5:
			break;

		case 6:
			// The account is written and committed to preferences before the caller is told login
			// succeeded.
			Context ctx = getActivity().getApplicationContext();
			accountManager.saveToPrefs(ctx);
			Preferences.commit2(ctx);
			// ログイン成功
			if (cmd.callback != null)
				cmd.callback.onResult(true);
			commandQueue.finishCommand(cmd);
			break;

		case 10:
			// A failed device token registration also discards the loaded profile.
			accountManager.clear();
			// ログイン失敗
			if (cmd.callback != null)
				cmd.callback.onResult(false);
			commandQueue.finishCommand(cmd);
			break;

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// 背景画像ロードコマンド
	private boolean loadBackgroundImage(Command cmd, boolean reset) {
		// Background image fetch. With reset true, step 4 returns true and leaves finishing the
		// command to the caller. Otherwise the callback gets the image bytes and the command
		// finishes.
		boolean result = false;

		switch (cmd.step) {
		case 0: {
			String profileUrl = (String)cmd.arg(0);
			++cmd.step;
			api.enqueueGetBackgroundImage(profileUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse resp = (ApiResponse)a1;
						cmd.data.putObject("data", resp.data);
					}
					++cmd.step;
				}

			});
			break;
		}

		case 1:
		case 3: {
			break;
		}

		case 2: {
			String imgUrl = null;
			byte[] profileJson = (byte[])cmd.data.get("data");
			if (profileJson != null) {
				String body = new String(profileJson);
				JsonStore obj = new JsonStore(body);
				String status = obj.getString("response_status");
				if (status != null && status.equals("Success")) {
					JsonStore resultData = obj.getObject("result_data");
					if (resultData != null) {
						imgUrl = Utils.normalizeString(resultData.getString("background_image"), 1);
					}
				}
			}

			if (imgUrl != null) {
				++cmd.step;
				api.enqueueGetData(imgUrl, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object a1, Object a2) {
						Command cmd = (Command)a2;
						if (a1 != null) {
							ApiResponse resp = (ApiResponse)a1;
							cmd.data.putObject("img_data", resp.data);
						}
						++cmd.step;
					}

				});
				break;
			}

			// 背景画像URLを取れなかった場合は空データで完了ステップへ
			cmd.data.putObject("img_data", new byte[0]);
			cmd.step += 2;
			break;
		}

		case 4: {
			if (!reset) {
				byte[] profileImgData = (byte[])cmd.data.get("img_data");
				if (cmd.callback != null) {
					cmd.callback.onData(profileImgData);
				}
				commandQueue.finishCommand(cmd);
			}
			else {
				result = true;
			}
			break;
		}

		default:
			break;
		}

		return result;
	}

	// -----------------------------------------------------
	// アカウント取得コマンド
	private void handleAccountResponse(Command cmd) {
		// Account fetch. arg 0 is the user id and arg 1 chooses whether a progress view is shown.
		// Steps 0 and 6 add 2 to skip their wait step when there is no progress view.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.arg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().show(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			String userId = (String)cmd.arg(0);
			++cmd.step;
			api.enqueueGetProfile(userId, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					cmd.data.putObject("response", a1);
					++cmd.step;
				}

			});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			ApiResponse resp = (ApiResponse)cmd.data.get("response");
			if (resp != null && resp.data != null) {
				String body = new String(resp.data);
				JsonStore obj = new JsonStore(body);
				String status = obj.getString("response_status");
				if (status != null) {
					// Only Success with a result_data object gives Success. InvalidClientVersion
					// maps to AppVersion, and everything else maps to Response.
					if (status.equals("Success")) {
						obj = obj.getObject("result_data");
						if (obj != null) {
							res.code = ApiResult.ResultCode.Success;
							obj = obj.getObject("account");
							AccountInfo output = new AccountInfo();
							output.loadFromJson(obj);
							res.payload = output;
						}
						else {
							res.code = ApiResult.ResultCode.Response;
						}
					}
					else if (status.equals("InvalidClientVersion")) {
						res.code = ApiResult.ResultCode.AppVersion;
					}
					else {
						res.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					res.code = ApiResult.ResultCode.Response;
				}
			}
			else {
				res.code = ApiResult.ResultCode.Response;
			}
			cmd.data.putObject("api_response", res);

			// Profile Image
			if (res.code == ApiResult.ResultCode.Success) {
				AccountInfo payload = (AccountInfo)res.payload;
				if (payload.profileImageUrl != null) {
					++cmd.step;
					api.enqueueGetData(payload.profileImageUrl, new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command)a2;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse)a1;
								if (resp.data != null) {
									Bitmap bitmap = KKG.decodeBytes(resp.data, KKG.DecodeMode.Immutable);
									((AccountInfo)((ApiResult)cmd.data.get("api_response")).payload).setIcon(bitmap);
									// Same rule as above: the bitmap is valid only during setIcon.
									bitmap.recycle();
								}
							}
							++cmd.step;
						}
					});
					break;
				}
			}
			cmd.step += 2;
			break;
		}

		case 5:
			break;

		case 6: {
			boolean separateUi = (Boolean)cmd.arg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 7: {
			break;
		}

		case 8: {
			if (cmd.callback != null) {
				ApiResult res = (ApiResult)cmd.data.get("api_response");
				cmd.callback.onData(res);
			}
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// 更新コマンド
	private void handleSearchResponse(Command cmd) {
		// Canvas list fetch. arg 0 is the page index, arg 1 the page size, arg 2 the filter (null
		// means no filter) and arg 3 chooses whether a progress view is shown.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.arg(3);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				String str_loading = getView().getResources().getString(R.string.label_loading);
				getView().getProgressView().show(str_loading, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			int page_index = (Integer)cmd.arg(0);
			int page_size = (Integer)cmd.arg(1);
			String filterType = null;
			String filterName = null;
			String canvasId = null;
			String twName = null;
			String twId = null;
			CanvasFilter filterInfo = (CanvasFilter)cmd.arg(2);
			if (filterInfo != null) {
				filterType = filterInfo.valueFor(CanvasFilter.FilterType.Search);
				filterName = filterInfo.valueFor(CanvasFilter.FilterType.JoinToken);
				canvasId = filterInfo.valueFor(CanvasFilter.FilterType.CanvasId);
				twName = filterInfo.valueFor(CanvasFilter.FilterType.TwName);
				twId = filterInfo.valueFor(CanvasFilter.FilterType.TwId);
			}
			++cmd.step;
			HttpCtrl.OnlineFilter onlineFilter = HttpCtrl.OnlineFilter.Mix;
			// Mix and newest first are fixed for this list, whatever the filter says.
			String orderType = "newly_d";
			api.enqueueGetOnlineCanvasList(onlineFilter, page_index, page_size, orderType, filterType, filterName, canvasId, twName, twId,
					new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command)a2;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse)a1;
								if (resp.data != null) {
									cmd.data.putObject("result", resp.data);
								}
								// The status is kept even when the body is empty, so step 6 can
								// still report maintenance.
								cmd.data.putObject("http_response_code", resp.status);
							}
							++cmd.step;
						}
					});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			byte[] response = (byte[])cmd.data.get("result");
			RankingResult canvasList = new RankingResult();
			res.code = canvasList.parseResponse(response);

			// ブロック/ミュートの非表示処理
			// ランキング形式の結果セットから表示対象外のキャンバス情報を削除
			for (int i = 0; i < canvasList.size(); i++) {
				CanvasInfo destroy_targ = canvasList.getItem(i);
				// An item is hidden if the owner blocks or is blocked by us, or is in blockList,
				// unless the owner is our own account. It is also hidden whenever onlineCanvasType
				// is 1.
				boolean remove_target =
				// 自分にブロック・ミュートされているアカウントかOR自身がブロック・ミュートしているアカウント
				// 自分のアカウントはブロックリスト内に存在することもあるが表示対象に残す
				((destroy_targ.blockToCanvasOwner != 0 || destroy_targ.blockedFromCanvasOwner != 0 || blockList.findByName(destroy_targ.twitterId) != null) && !accountManager.matchesId(destroy_targ.twitterId)) ||
				// onlineCanvasTypeが1ならremove_targにする
				(destroy_targ.onlineCanvasType == 1 && true);

				if (!remove_target) {
					// mutualFollowCanvasが0以外 & フォローしあっていないならremove_targにする
					remove_target = (destroy_targ.mutualFollowCanvas != 0 && destroy_targ.mutualFollowCanvasOwner == 0) ? true : false;
				}

				if (remove_target) {
					// Stepping i back after a removal makes the item that shifted into slot i get
					// checked on the next pass.
					canvasList.removeItem(i);
					--i;
				}
			}

			// The page index is copied from arg 0 so the receiver knows which page this result
			// fills.
			canvasList.pageIndex = (Integer)cmd.arg(0);
			res.payload = canvasList;
			cmd.data.putObject("api_response", res);
			boolean separateUi = (Boolean)cmd.arg(3);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 5: {
			break;
		}

		case 6: {
			ApiResult res = (ApiResult)cmd.data.get("api_response");
			// レスポンスコードがMaintenanceErrの場合はメンテナンス扱いとする
			ApiResponse.ResultCode resultCode = (ApiResponse.ResultCode)cmd.data.get("http_response_code");
			if (resultCode != null && resultCode == ApiResponse.ResultCode.MaintenanceErr) {
				// A MaintenanceErr HTTP status overrides whatever code came from parsing the body.
				res.code = ApiResult.ResultCode.Maintenance;
			}
			if (cmd.callback != null) {
				cmd.callback.onData(res);
			}
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// ログアウトコマンド
	private void logout(Command cmd) {
		// Logout: server logout, then cookie clearing on the activity handler, then a local reset.
		switch (cmd.step) {
		case 0: {
			++cmd.step;
			api.enqueueTwLogout(new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success) {
							// アカウント情報をクリア
							accountManager.clear();
							Context ctx = getActivity().getApplicationContext();
							Preferences.remove(ctx, "ClipTicket");
							accountManager.saveToPrefs(ctx);
							Preferences.commit2(ctx);
						}
					}
					++cmd.step;
				}
			});
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@SuppressWarnings("deprecation")
				@Override
				public void handle(Object a1) {
					if (Build.VERSION.SDK_INT >= 21) {
						// On API 21 and above the clearing finishes in the background. The step
						// advances without waiting for this callback.
						CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {
								Utils.logMessage("AppRoot", "onReceiveValue " + value);
							}
						});
					}
					else {
						CookieManager.getInstance().removeAllCookie();
					}

					++((Command)a1).step;
				}
			});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			// The mode and the follow list are reset even when the server logout failed.
			appMode = 0;
			characterList.clear();

			if (cmd.callback != null) {
				cmd.callback.onDone();
			}
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// フォロー追加コマンド
	private void addFavorite(Command cmd) {
		// Follow. arg 0 is the UserInfo, and its avatarUrl is what the request is sent with. ret
		// is true only when both the HTTP status and response_status are Success.
		switch (cmd.step) {
		case 0: {
			UserInfo user = (UserInfo)cmd.arg(0);
			++cmd.step;
			api.enqueueAddFriend(user.avatarUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					boolean result = false;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success && response.data != null) {
							String body = new String(response.data);
							JsonStore store = new JsonStore(body);
							String status = store.getString("response_status");
							if (status != null && status.equals("Success")) {
								UserInfo user = (UserInfo)cmd.arg(0);
								// addIfAbsent keeps a repeated follow from adding the user twice.
								characterList.addIfAbsent(user);
								result = true;
							}
						}
					}
					cmd.data.putBoolean("ret", result);
					++cmd.step;
				}

			});

			break;
		}

		case 1: {
			break;
		}

		case 2: {
			// The count is taken from the list size even after a failure, so it always matches the
			// local list.
			accountManager.followerNum = characterList.size();

			if (cmd.callback != null) {
				boolean res = cmd.data.getBoolean("ret");
				cmd.callback.onResult(res);
			}
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}

	// フォロー解除コマンド
	private void removeFavorite(Command cmd) {
		// Unfollow. This mirrors the follow command, and the user leaves the local list only on
		// full success.
		switch (cmd.step) {
		case 0: {
			UserInfo user = (UserInfo)cmd.arg(0);
			++cmd.step;
			api.enqueueRemoveFriend(user.avatarUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					boolean result = false;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success && response.data != null) {
							String body = new String(response.data);
							JsonStore store = new JsonStore(body);
							String status = store.getString("response_status");
							if (status != null && status.equals("Success")) {
								UserInfo user = (UserInfo)cmd.arg(0);
								characterList.remove(user);
								result = true;
							}
						}
					}
					cmd.data.putBoolean("ret", result);
					++cmd.step;
				}

			});

			break;
		}

		case 1: {
			break;
		}

		case 2: {
			// Same as follow: the count always matches the local list size.
			accountManager.followerNum = characterList.size();

			if (cmd.callback != null) {
				boolean res = cmd.data.getBoolean("ret");
				cmd.callback.onResult(res);
			}
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// アイコンのカンバス取得コマンド
	private void handleAvatarResponse(Command cmd) {
		// Fetches the newest canvas for one user by asking for page 0 with size 1, passing arg 0
		// as the canvas id filter. The payload is the first item of that list.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.arg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				String str_loading = getView().getResources().getString(R.string.label_loading);
				getView().getProgressView().show(str_loading, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			String userId = (String)cmd.arg(0);
			++cmd.step;
			HttpCtrl.OnlineFilter onlineFilter = HttpCtrl.OnlineFilter.Mix;
			String orderType = "newly_d";
			api.enqueueGetOnlineCanvasList(onlineFilter, 0, 1, orderType, null, null, userId, null, null, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse resp = (ApiResponse)a1;
						if (resp.data != null) {
							cmd.data.putObject("result", resp.data);
						}
					}
					++cmd.step;
				}
			});

			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			byte[] response = (byte[])cmd.data.get("result");
			RankingResult canvasList = new RankingResult();
			res.code = canvasList.parseResponse(response);
			res.payload = canvasList.getItem(0);
			cmd.data.putObject("api_response", res);
			boolean separateUi = (Boolean)cmd.arg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 5: {
			break;
		}

		case 6: {
			if (cmd.callback != null)
				cmd.callback.onData(cmd.data.get("api_response"));
			commandQueue.finishCommand(cmd);
			break;
		}

		default:
			break;
		}
	}
}
