/*
 * Drives the online canvas list page: it loads the ranked list and an optional banner, opens and
 * closes the search bar, purges or deletes entries, and checks or clears the notice marker. Each
 * operation is queued as a command record on the base class queue `data`. onStop hands the head
 * record to the matching handle method, which is a step machine. A step that starts asynchronous
 * work adds one to the step at once, and its callback adds another, so the step in between only
 * returns. View work is posted to the activity handler, and each handler ends with data.finish.
 * The handlers share the filter `state`, `canvasList` and the child views bound in attach.
 */
package jp.co.telteno.kakooyo.main.online;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainPageBanner;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.MainSearchBar;
import jp.co.telteno.kakooyo.main.MainSearchResultBar;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.popup.TagListener;
import jp.co.telteno.kakooyo.view.ErrReasonListener;
import jp.co.telteno.kakooyo.view.ErrReasonView;

public class MainPageOnline extends MainPageBase {

	/**
	 * Bound in attach; its searchMode flag decides whether the open and close commands animate or
	 * finish at once.
	 */
	public WeakReference<MainSearchBar> searchBar;

	/**
	 * Cleared before each list request, then replaced by the payload of a successful load in
	 * handleListLoad step 12. Grid cells index into it through their index.
	 */
	public RankingResult canvasList = new RankingResult();

	/**
	 * The view references below are set in attach, and handlers and posted callbacks call get() on
	 * them without further checks.
	 */
	private WeakReference<MainPageBanner> banner;

	private WeakReference<ErrReasonView> errReason;

	private WeakReference<MainPageOnlineGrid> grid;

	private WeakReference<MainPageOnlineUserBar> userBar;

	private WeakReference<MainSearchResultBar> searchResultBar;

	private WeakReference<Button> newButton;

	private WeakReference<View> mask;

	/**
	 * A record's type is the ordinal of one of these constants, set by the enqueue methods; onStop
	 * maps it back through values().
	 */
	private enum Command {
		ListLoad,
		OpenSearchBar,
		CloseSearchBar,
		PurgeList,
		DeleteCanvasList,
		CheckNotice,
		ReadNotice
	}


	/**
	 * Shows progress, optionally fetches a banner, requests the list, hides progress, then either
	 * lays out the banner and grid or shows an alert on a server error. Args are read by index in
	 * the order enqueueListLoad adds them: 0 start, 1 count, 2 scroll position, 3 activate cells,
	 * 4 with banner. Results pass between steps in record.data under result, server_err,
	 * banner_url, banner_h, api_response and offy. The success path sends dispatchFlag(true) to
	 * the record's callback; the error path sends false.
	 */
	private void handleListLoad(jp.co.telteno.kakooyo.command.Command record) {
		String bannerUrl = null;
		int bannerHeight = 0;

		switch (record.step) {
			case 0:
				// Busy stays set until step 28 on success or step 32 on error.
				getPageController().setBusy(true);

				String message = getResources().getString(R.string.label_loading);
				// The step is bumped before show so that step 1 waits; the progress callback then
				// moves it to 2.
				record.step += 1;
				getProgressView().show(message, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			case 1:
				return;

			case 2:
				// The banner is requested only when arg 4 is true and closeBanner has not stored
				// OnlineBannerDisappear. Otherwise banner_url and banner_h are never set, and step
				// 22 skips the banner entirely.
				if (((Boolean) record.getArg(4)) == true) {
					boolean disappeared = Preferences.getBoolean(getActivity().getApplicationContext(), "OnlineBannerDisappear");
					if (!disappeared) {
						record.step += 1;
						// The callback stores the raw response bytes under result only when both
						// the response and its data are non-null, then moves to step 4.
						getSessionInfo().enqueueGetBanner(1, new CallbackHolder(record) {

							@Override
							public void handlePair(Object arg1, Object arg2) {
								final jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command) arg2;
								if (arg1 != null) {
									final ApiResponse response = (ApiResponse) arg1;
									if (response.data != null) {
										rec.data.putObject("result", response.data);
									}
								}

								rec.step += 1;
							}
						});
						return;
					}
				}
				record.step = 10;
				return;
			case 3:
				return;

			case 4:
				// バナー画面
				byte[] result = (byte[]) record.data.get("result");
				if (result != null) {
					// バナーデータあり
					String jsonString = new String(result);
					JsonStore json = new JsonStore(jsonString);
					String response;

					response = json.getString("response_status");
					if (response != null) {
						if (response.equals("Success")) {
							JsonStore resultData = json.getObject("result_data");

							if (resultData != null) {
								bannerUrl = resultData.getString("url");
								bannerUrl = Utils.normalizeString(bannerUrl, 1);

								bannerHeight = resultData.getInt("height");
							}
						} else if (response.equals("InvalidClientVersion")) {
							// アプリバージョン古い
							record.data.putObject("server_err", ServerError.AppVersion);

							errReason.get().setReason(ErrReasonView.Reason.AppVer);
						}
					}
				}

				// Both keys are stored even when null or 0, so that step 22 hides the banner
				// instead of skipping it.
				record.data.putString("banner_url", bannerUrl);
				record.data.putInt("banner_h", bannerHeight);

				// エラーが無ければ一覧の読み込みへ
				if (record.data.get("server_err") == null) {
					record.step = 10;
					return;
				}
				record.step = 30;
				return;

			// ============================================
			// 作品リスト 読み込みリクエスト
			// ============================================
			case 10:
				// エラーの有無をリセット
				errReason.get().setReason(ErrReasonView.Reason.None);

				// Start and count come straight from enqueueListLoad, for example 0 and 100 for a
				// reload from the top.
				int start = (Integer) record.getArg(0);
				int count = (Integer) record.getArg(1);

				canvasList.clear();

				record.step += 1;
				// The current filter `state` goes with the request. The callback stores the
				// ApiResult under api_response and moves the step from 11 to 12.
				getPageController().loadCanvasList(start, count, state,
						false, new CallbackHolder(record) {
							@Override
							public void handlePair(Object response, Object arg2) {
								jp.co.telteno.kakooyo.command.Command rec =
										(jp.co.telteno.kakooyo.command.Command) arg2;

								rec.data.putObject("api_response", response);

								rec.step += 1;
							}
						});
				return;
			case 11:
				// リクエスト -> レスポンス の待機受け取り
				return;
			case 12:
				// レスポンスを受け取った
				ApiResult apiResult = (ApiResult) record.data.get("api_response");

				boolean fatal = false;
				if (apiResult.code == ApiResult.ResultCode.Success) {
					// The loaded payload replaces the list object outright, rather than filling
					// the instance cleared at step 10.
					canvasList = (RankingResult) apiResult.payload;
					if (canvasList.size() == 0) {

						// An empty result shows a different reason depending on whether a filter
						// was active, and onStart hides the grid for either one.
						if (state.isEmpty()) {
							// フィルタ無しでリストが 0 件
							errReason.get().setReason(ErrReasonView.Reason.OnlineListEmpty);
						} else {
							// フィルタ有りでリストが 0 件
							errReason.get().setReason(ErrReasonView.Reason.Search);
						}
					}

					fatal = false;
				} else if (apiResult.code == ApiResult.ResultCode.AppVersion) {
					// アプリバージョン古い
					record.data.putObject("server_err", ServerError.AppVersion);
					errReason.get().setReason(ErrReasonView.Reason.AppVer);
					fatal = true;
				} else if (apiResult.code == ApiResult.ResultCode.Disconnect) {
					// 接続エラー
					record.data.putObject("server_err", ServerError.Disconnect);
					errReason.get().setReason(ErrReasonView.Reason.Disconnect);
					fatal = true;
				} else if (apiResult.code == ApiResult.ResultCode.Maintenance) {
					// メンテナンス
					record.data.putObject("server_err", ServerError.Maintenance);
					errReason.get().setReason(ErrReasonView.Reason.Maintenance);
					fatal = true;
				} else {
					// レスポンスが不正
					record.data.putObject("server_err", ServerError.Response);
					errReason.get().setReason(ErrReasonView.Reason.Disconnect);
					fatal = true;
				}

				// On any server error the banner keys are reset to null and 0, so step 22 hides
				// the banner.
				if (fatal == true) {
					record.data.putString("banner_url", null);
					record.data.putInt("banner_h", 0);
				}
				// Steps 13 to 19 are never used.
				record.step = 20;
				return;

			case 20:
				record.step += 1;
				// The success path hides progress here; the error path hides it at step 30.
				getProgressView().hide(new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			case 21:
				return;
			case 22:
				// The keys are missing only when step 2 jumped straight to step 10, in which case
				// the banner view is left as it is.
				if (record.data.contains("banner_url") == false ||
						record.data.contains("banner_h") == false) {
					record.step += 2;
					return;
				}

				record.step += 1;
				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {

					@Override
					public void handle(Object arg) {
						jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command) arg;
						String bannerUrl = rec.data.getString("banner_url");
						int bannerH = rec.data.getInt("banner_h");
						if (MainPageOnline.this.banner != null) {
							// A banner needs both a URL and a nonzero height; otherwise the view
							// is hidden.
							if (bannerUrl != null && bannerH != 0) {
								banner.get().loadBanner(bannerUrl, bannerH);
							} else {
								banner.get().setVisibility(GONE);
							}
						}

						rec.step += 1;
					}
				});

				return;
			case 23:
				return;

			case 24:
				// Errors recorded at step 12 leave the grid untouched and take the alert path.
				if (record.data.get("server_err") != null) {
					record.step = 30;
					return;
				}

				record.step += 1;
				pbs = new PostedCallback();
				handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command) arg;

						// onStart refreshes the error reason view, grid visibility and search
						// result bar, and queues a CheckNotice.
						MainPageOnline.this.onStart();

						// The grid is rebuilt from the new list in this order: cells, cell count,
						// content size. The pane is then resized to the content height.
						MainPageOnlineGrid v = grid.get();
						v.updateCells();
						v.cellCount = v.getCellCount();
						v.onCellCountChanged(v.cellCount);
						v.contentSize.set(v.computeContentSize(v.cellSize));

						LinearLayout.LayoutParams params =
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, (int) v.contentSize.height);
						v.paneRef.get().setLayoutParams(params);

						// 「位置を引き継ぐ」場合にスクロール位置を再計算
						ScrollPosition pos = (ScrollPosition) rec.getArg(2);

						// offY stays 0 (the top of the list) when no position was given, the list
						// is empty or the named entry is not in it.
						int offY = 0;
						if ((pos != null) && (MainPageOnline.this.canvasList.size() > 0)) {
							int ty;
							int cellIndex = MainPageOnline.this.canvasList.indexOfName(pos.label);
							if (cellIndex != -1) {
								// 行の高さを求める
								FloatSize factor = v.getCellSize(0);

								FloatSize cellSize = v.cellSize;
								FloatSize contentSize = v.contentSize;

								// 対象セルが見える位置へスクロール
								switch (pos.edge) {
									case Top:
										// For example, with index 5, a row height of 200, a cell
										// height of 180 and a content height of 1000, ty is 1000.
										// Because 1180 exceeds 1000, ty is clamped to 820.
										ty = (int) (cellIndex * factor.height);
										if (ty + cellSize.height > contentSize.height) {
											ty = (int) (contentSize.height - cellSize.height);
											if (ty >= 0) {
												offY = ty;
											}
										} else {
											offY = ty;
										}
										break;
									case Bottom:
										// This aligns the bottom of the target row with the bottom
										// of a cellSize-high view. For example, with index 3, row
										// height 200 and cell height 500, ty is 800 - 500 = 300; a
										// negative result leaves offY at 0.
										ty = (int) ((cellIndex + 1) * factor.height - cellSize.height);
										if (ty >= 0) {
											offY = ty;
										}
										break;
									default:
										break;
								}
							}
						}

						// Kept for step 26, which scrolls only after the pane has been made
						// visible.
						rec.data.putInt("offy", offY);

						rec.step += 1;
					}
				});
				return;
			case 25:
				return;
			case 26:

				record.step += 1;
				pbs = new PostedCallback();
				handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command) arg;

						MainPageOnlineGrid v = grid.get();

						v.paneRef.get().setVisibility(VISIBLE);

						// ready is set before scrolling and layout, so the grid treats itself as
						// filled from this point on.
						v.ready = true;
						v.scrollContentTo(0, rec.data.getInt("offy"));
						v.onLayoutUpdated();
						v.requestLayout();

						// 指定があればセルを有効化
						boolean hint = (Boolean) rec.getArg(3);
						if (hint == true) {
							v.setCellsActive(hint);
						}

						rec.step += 1;
					}
				});

				return;
			// 次のコマンドへ
			case 28:
				// Busy is cleared before the caller's callback runs.
				getPageController().setBusy(false);
				if (record.callback != null) {
					record.callback.dispatchFlag(true);
				}
				break;
			case 30:
				// Reached from step 4 or step 24 whenever server_err is set.
				record.step += 1;
				getProgressView().hide(new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			case 31:
				return;

			case 32:
				getPageController().setBusy(false);

				// サーバーエラー
				ServerError e = (ServerError) record.data.get("server_err");

				record.step += 1;
				// App-version errors use the dedicated alert; the others use a generic
				// non-cancelable alert whose body is the error's messageResId. Both callbacks move
				// the step from 33 to 34.
				if (e == ServerError.AppVersion) {
					getPageController().showAppVerAlert(R.string.err_title_online_canvas_list,
							e.messageResId, new CallbackHolder(record) {
								@Override
								public void handle(Object arg) {
									((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
								}
							});
				} else {
					PropertyBag dpb = new PropertyBag();
					dpb.putInt("title_rid", R.string.err_title_online_canvas_list);
					dpb.putInt("body_rid", e.messageResId);
					dpb.putInt("ok_rid", R.string.label_ok);
					dpb.putBoolean("cancelable", false);
					getPageController().alert(dpb, new CallbackHolder(record) {
						@Override
						public void handleCode(int arg1, Object arg2) {
							((jp.co.telteno.kakooyo.command.Command)arg2).step += 1;
						}
					});
				}
				return;
			case 33:
				return;

			case 34:
				record.step += 1;
				pbs = new PostedCallback();
				handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						// onStart runs after the alert, so the error reason view is shown and the
						// grid hidden.
						MainPageOnline.this.onStart();

						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			case 35: {
				return;
			}

			// 次のコマンドへ
			case 36:
				if (record.callback != null) {
					// false tells the caller that the load ended in a server error.
					record.callback.dispatchFlag(false);
				}
				break;
			default:
				return;
		}

		data.finish(record);
	}



	/**
	 * Slides the search bar from its closed to its open position while fading in the mask, then
	 * sets searchMode and shows the keyboard. If the bar is already in search mode, the record
	 * finishes at once without setting busy.
	 */
	private void handleOpenSearchBar(jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				if (searchBar.get().searchMode) {
					break;
				}
				getPageController().setBusy(true);

				record.step += 1;

				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;

				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(final Object arg) {
						// 初期化
						searchBar.get().setSearchWord(state.valueFor(CanvasFilter.FilterType.Search));

						FloatRect searchBarSlideClosed = searchBar.get().computeSlide(false);
						FloatRect searchBarSlideOpened = searchBar.get().computeSlide(true);

						animateSearchBar(searchBar.get());

						ObjectAnimator closeBar =
								ObjectAnimator.ofFloat(searchBar.get(), "translationX",
										searchBarSlideClosed.left, searchBarSlideOpened.left);
						// Both animators run together, but only the slide's end listener advances
						// the step to 2.
						closeBar.setDuration(200);
						closeBar.addListener(new AnimationEndCallback(arg) {
							@Override
							public void onAnimationFinished(Animator animation, Object arg) {
								searchBar.get().searchMode = true;

								getMainView().showKeyboard(searchBar.get().getEditText());

								((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
							}
						});

						// The mask is made visible before its fade-in. It also takes taps, which
						// close the bar (see attach).
						mask.get().setVisibility(VISIBLE);

						ObjectAnimator showMask =
								ObjectAnimator.ofFloat(mask.get(), "alpha", 0.0f, 1.0f);

						AnimatorSet set = new AnimatorSet();
						set.play(closeBar).with(showMask);
						set.start();
					}
				});
				return;
			}
			case 1:
				return;

			case 2:
				getPageController().setBusy(false);
				break;
			default:
				return;
		}

		data.finish(record);
	}


	/**
	 * Reverses the open animation and then applies the query in arg 0. If the bar is not in search
	 * mode, the callback is dispatched and the record finishes with no animation and no reload.
	 */
	private void handleCloseSearchBar(final jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				if (searchBar.get().searchMode == true) {
					getPageController().setBusy(true);

					record.step += 1;

					PostedCallback pbs = new PostedCallback();
					Handler handler = getActivity().handler;
					pbs.postCallback(handler, new CallbackHolder(record) {
						@Override
						public void handle(Object arg) {
							MainSearchBar v = searchBar.get();

							FloatRect searchBarSlideOpened = v.computeSlide(true);
							FloatRect searchBarSlideClosed = v.computeSlide(false);

							ObjectAnimator closeBar =
									ObjectAnimator.ofFloat(searchBar.get(), "translationX",
											searchBarSlideOpened.left,
											searchBarSlideClosed.left);
							closeBar.setDuration(200);
							closeBar.addListener(new AnimationEndCallback(arg) {
								@Override
								public void onAnimationFinished(Animator animation, Object arg) {
									searchBar.get().searchMode = false;
									searchBar.get().onSearchClosed();

									getMainView().hideKeyboard();

									// The mask is hidden only after the fade ends, so it keeps
									// catching taps during the animation.
									mask.get().setVisibility(INVISIBLE);

									((jp.co.telteno.kakooyo.command.Command)arg).step += 1;

								}
							});

							ObjectAnimator hideMask =
									ObjectAnimator.ofFloat(mask.get(), "alpha", 1.0f, 0.0f);

							AnimatorSet set = new AnimatorSet();
							set.play(closeBar).with(hideMask);
							set.start();
						}
					});
				} else {
					if (record.callback != null) {
						record.callback.dispatch();
					}
					break;
				}
				return;
			}
			case 1:
				// 二重リクエスト防止
				return;

			case 2:
				getPageController().setBusy(false);

				// A null query, as sent by a mask tap, only closes the bar. A query the current
				// filter already matches also skips the reload.
				String searchQuery = (String) record.getArg(0);

				if (searchQuery != null && state.matches(searchQuery) == false) {
					// A new filter queues a load of 100 entries from index 0 without the banner,
					// which runs after this record finishes.
					state.setFilter(searchQuery, CanvasFilter.FilterType.Search);

					// 一覧のロード
					enqueueListLoad(
							0, 100, null,
							/*activateCells = */ true, /*withBanner =*/ false, null);
				}

				// The callback runs before the queued reload has started.
				if (record.callback != null) {
					record.callback.dispatch();
				}
				break;
			default:
				return;
		}

		data.finish(record);
	}


	/**
	 * Clears the list once the page controller's thumbnail queue is empty. This handler has no
	 * complete after the switch: break only means "poll again", and the record completes only at
	 * step 3.
	 */
	private void handlePurgeList(jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				// サムネイル読み込みが無くなったら次のステップへ
				if (getPageController().thumbLoader.size() == 0) {
					record.step += 1;
				}
				break;
			}
			case 1: {
				// キャンバスリストをクリア
				canvasList.clear();

				record.step += 1;
				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						// 作品表示クリア
						MainPageOnlineGrid v = grid.get();
						v.reset(false);
						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			}
			// Waits while the posted grid reset runs; its callback moves the step to 3.
			case 2:
				break;

			case 3:
				if (record.callback != null) {
					record.callback.dispatch();
				}
				data.finish(record);
				return;
			default:
				return;
		}
	}


	/**
	 * Removes the entry named by arg 0 from canvasList, then has the grid update its cell count on
	 * the handler. The callback is dispatched when the grid reports completion, before busy is
	 * cleared.
	 */
	private void handleDeleteCanvasList(final jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				getPageController().setBusy(true);

				final String id = (String) record.getArg(0);

				// キャンバスリストから削除
				canvasList.removeByName(id);

				record.step += 1;
				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						MainPageOnlineGrid v = grid.get();
						v.updateCellCount(new CallbackHolder(arg) {
							@Override
							public void handle(Object data) {
								((jp.co.telteno.kakooyo.command.Command)data).step += 1;
							}
						});
					}
				});
				return;
			}

			case 1:
				return;

			case 2:
				if (record.callback != null) {
					record.callback.dispatch();
				}
				getPageController().setBusy(false);
				break;
			default:
				return;
		}

		data.finish(record);
	}


	/**
	 * Asks the server for the notice count and sets the user bar's marker from Utils.intToBoolean
	 * of that count. A logged-out user finishes at once, with no request and no marker change.
	 */
	private void handleCheckNotice(jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				if (getPageController().accountManager.isLoggedIn() == false) {
					break;
				}

				record.step += 1;
				getPageController().checkNotice(false, new CallbackHolder(record) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command)arg2;

						ApiResult result = (ApiResult) arg1;
						// On failure or a null payload the flag is not stored, and step 2 reads
						// the key unset.
						if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
							int noticeCount = ((Integer) (result.payload)).intValue();
							rec.data.putBoolean("not_yet_read_notice", Utils.intToBoolean(noticeCount));
						}

						rec.step += 1;
					}
				});
				return;
			}
			case 1:
				return;

			case 2: {
				record.step += 1;
				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						jp.co.telteno.kakooyo.command.Command rec = (jp.co.telteno.kakooyo.command.Command)arg;

						boolean notYetRead = rec.data.getBoolean("not_yet_read_notice");

						MainPageOnlineUserBar v = userBar.get();
						v.noticeIconRef.get().setMarkerVisible(notYetRead);

						rec.step += 1;
					}
				});
				return;
			}
			case 3:
				return;

			case 4:
				break;
			default:
				return;
		}

		data.finish(record);
	}


	/**
	 * Marks notices as read on the server, then hides the marker. It is skipped entirely when the
	 * user is logged out.
	 */
	private void handleReadNotice(jp.co.telteno.kakooyo.command.Command record) {
		switch (record.step) {
			case 0: {
				if (getPageController().accountManager.isLoggedIn() == false) {
					break;
				}

				record.step += 1;

				// No result is inspected; the marker is hidden once the callback fires.
				getPageController().readNotice(false, new CallbackHolder(record) {
					@Override
					public void handle(Object obj) {
						((jp.co.telteno.kakooyo.command.Command)obj).step += 1;
					}
				});
				return;
			}
			case 1:
				return;

			case 2: {
				record.step += 1;
				PostedCallback pbs = new PostedCallback();
				Handler handler = getActivity().handler;
				pbs.postCallback(handler, new CallbackHolder(record) {
					@Override
					public void handle(Object arg) {
						MainPageOnlineUserBar v = userBar.get();
						v.noticeIconRef.get().setMarkerVisible(false);

						((jp.co.telteno.kakooyo.command.Command)arg).step += 1;
					}
				});
				return;
			}
			case 3:
				return;

			case 4:
				break;
			default:
				return;
		}

		data.finish(record);
	}


	/**
	 * Queues a ListLoad record. The argument order here is the index contract for handleListLoad's
	 * getArg calls, so the two must change together. callback receives dispatchFlag(true) on
	 * success or dispatchFlag(false) after a server error.
	 */
	public void enqueueListLoad(int start, int count, ScrollPosition pos,
						 boolean activateCells, boolean withBanner, CallbackHolder callback) {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.ListLoad.ordinal());
		record.addArg(start);
		record.addArg(count);
		record.addArg(pos);

		record.addArg(activateCells);

		// true ならバナーも読み込む
		record.addArg(withBanner);

		record.callback = callback;

		data.post(record);
	}


	/**
	 * SearchBarのsearchbtn(確定ボタン)クリック時の処理
	 */
	@Override
	public void onQueryChanged(String searchText) {
		MainView mv = getMainView();
		// Input is ignored while the main view has pending work.
		if (mv.hasPendingWork() == true) {
			return;
		}

		Utils.logMessage("MainPageOnline", "searchBarSearch=" + searchText);
		// Closing the bar applies the text as the new filter in handleCloseSearchBar step 2.
		enqueueCloseSearchBar(searchText, null);
	}


	public void enqueueCloseSearchBar(String searchQuery, CallbackHolder callback) {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.CloseSearchBar.ordinal());
		record.addArg(searchQuery);
		record.callback = callback;

		data.post(record);
	}


	public void enqueuePurgeList(CallbackHolder callback) {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.PurgeList.ordinal());
		record.callback = callback;

		data.post(record);
	}


	/**
	 * Finds the banner, error reason view, grid, user bar, search bars, new button and mask by id,
	 * holds them weakly and wires their listeners. It must run before any command is dispatched,
	 * because the handlers call get() on these references.
	 */
	@Override
	public void attach(MainView mainView) {
		super.attach(mainView);

		// restoreState compares saved state against this page kind.
		pageListener = MainView.PageKind.Online;

		MainPageBanner b = (MainPageBanner) findViewById(R.id.banner);
		banner = new WeakReference<MainPageBanner>(b);
		b.init(this);

		ErrReasonView err = (ErrReasonView) findViewById(R.id.err_reason);
		errReason = new WeakReference<ErrReasonView>(err);

		err.bindViews();
		err.setErrReasonIF(new ErrReasonListener() {
			@Override
			public void onReasonSelected(ErrReasonView.Reason reason) {
				// OnlineListEmpty and Disconnect retry a full load with the banner. Search drops
				// the filter and reloads without the banner. Maintenance opens an external page,
				// and any other reason does nothing.
				switch (reason) {
					case OnlineListEmpty:
					case Disconnect:
						enqueueListLoad(
								0, 100, null,
								/*activateCells = */ true, /*withBanner =*/ true, null);
						break;
					case Search:
						// 取れない場合はフィルターを開放
						state.setFilter("", CanvasFilter.FilterType.Search);
						enqueueListLoad(
								0, 100, null,
								/*activateCells = */ true, /*withBanner =*/ false, null);
						break;
					case Maintenance:
						Utils.openUrl(getPageController().getActivity(),
								"https://twitter.com/example_app");
						break;
					default:
						break;
				}
			}
		});

		MainPageOnlineGrid g = (MainPageOnlineGrid) findViewById(R.id.grid);
		grid = new WeakReference<MainPageOnlineGrid>(g);
		g.setPage(this);

		MainPageOnlineUserBar uBar = (MainPageOnlineUserBar) findViewById(R.id.user_bar);
		userBar = new WeakReference<MainPageOnlineUserBar>(uBar);
		uBar.setPage(this);

		MainSearchBar sBar = (MainSearchBar) findViewById(R.id.search_bar);
		searchBar = new WeakReference<MainSearchBar>(sBar);
		sBar.bind(this);

		MainSearchResultBar srBar = (MainSearchResultBar) findViewById(R.id.search_result_bar);
		searchResultBar = new WeakReference<MainSearchResultBar>(srBar);
		srBar.bind(this);

		Button nb = (Button) findViewById(R.id.new_btn);
		newButton = new WeakReference<Button>(nb);

		nb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainView mv=getMainView();
				if (mv.hasPendingWork() == true) {
					return;
				}

				// Opens the new-canvas popup with no preset data, under the same pending-work
				// guard as the other inputs.
				mv.getPopupManager().showOnlineCanvasNew((TagListener) getMainView(), (PropertyBag) null,
						(JsonStore) null, (StateRecord) null);
			}
		});

		View msk = findViewById(R.id.mask);
		mask = new WeakReference<View>(msk);
		msk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MainView mv=getMainView();
				if (mv.hasPendingWork() == true) {
					return;
				}

				// A mask tap closes the bar with a null query, so no reload follows.
				enqueueCloseSearchBar((String) null, null);

			}
		});
	}


	@Override
	public void restoreState(SavedState state) {
		if (state == null || state.pageListener != pageListener) {
			return;
		}

		// pageName and pageIndex are only read by onPageShowEnd on the next empty-list load.
		OnlineUserInfo uInfo = (OnlineUserInfo) state.payload;

		// Only a saved name sets the target. count is restored as the start index that
		// onPageShowEnd passes to the load.
		if (uInfo != null && uInfo.name != null) {
			// 指定の作品まで読み込んで表示
			pageName = uInfo.name;
			pageIndex = uInfo.count;
		}
	}


	/**
	 * Records this page kind and, when suffix is non-null, stores suffix as the name with the
	 * list's current pageIndex. With a null suffix the payload carries no name, so restoreState
	 * leaves pageName unchanged.
	 */
	@Override
	public void saveState(SavedState ss, String suffix) {
		ss.pageListener = pageListener;

		OnlineUserInfo uInfo = new OnlineUserInfo();
		if (suffix != null) {
			uInfo.name = suffix;
			uInfo.count = canvasList.pageIndex;
		}

		ss.payload = uInfo;
	}


	@Override
	public void onTitleChanged(String title) {
		// 該当作品のセルを非アクティブに
		// もし見つかればハートも + 1

		CanvasInfo ci = canvasList.getItemByName(title);
		// The lookup by name and the scan of cells by id both use the given title.
		if (ci != null) {
			ci.totalHeartNum += 1;
		}

		MainPageOnlineGrid g = grid.get();

		// Only the first visible cell whose item matches is deactivated.
		for (int n = 0; n < g.cells.size(); n++) {
			MainPageOnlineGridCell cell = (MainPageOnlineGridCell) g.cells.get(n).get();
			CanvasInfo info = canvasList.getItem(cell.index);
			if (info != null) {
				if (info.id.equals(title)) {
					cell.setActive(false);
					break;
				}
			}
		}
	}


	public void enqueueDeleteCanvasList(String id, CallbackHolder callback) {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.DeleteCanvasList.ordinal());
		record.addArg(id);

		record.callback = callback;

		data.post(record);
	}


	/**
	 * Clears the list and destroys the banner and grid content before the base class onCreate
	 * runs.
	 */
	@Override
	public void onCreate() {
		canvasList.clear();

		banner.get().destroy();
		grid.get().destroy();
		super.onCreate();
	}


	@Override
	public void onPageShowStart() {
		onStart();
	}

	@Override
	public void onPageShowEnd() {
		// List is empty
		if (canvasList.isEmpty()==true) {
			// Load from first
			int page;
			int count;
			ScrollPosition pos = null;
			// For example, a restored name with pageIndex 200 loads 100 entries from 200 and
			// scrolls that entry to the top edge. Without a name, the first 50 entries are loaded.
			// pageName is cleared, so a restored target is used once.
			if(pageName!=null){
				// Target specified
				pos = new ScrollPosition();
				pos.label = pageName;
				pos.edge = ScrollPosition.Edge.Top;

				page = pageIndex;
				count = 100;

				pageName = null;
			} else {
				page = 0;
				count = 50;
			}

			enqueueListLoad(page, count, pos,
					/*activateCells = */ true, /*withBanner = */ true, null);
		}

		// `active` comes from the base class; a ReadNotice is queued once and the flag is reset.
		if(active==true){
			enqueueReadNotice();
			active=false;
		}
	}

	/**
	 * Refreshes the page from the current state: the grid is hidden while an error reason is set,
	 * the search result bar shows the formatted filter word only while a filter is active, and a
	 * CheckNotice is queued. ListLoad calls this at steps 24 and 34, so each finished load also
	 * queues a notice check.
	 */
	@Override
	public void onStart() {
		errReason.get().refresh();
		if (errReason.get().reason != ErrReasonView.Reason.None) {
			grid.get().setVisibility(View.INVISIBLE);
		} else {
			grid.get().setVisibility(View.VISIBLE);
		}

		// 検索結果バーの表示切替・更新
		MainSearchResultBar srBar = searchResultBar.get();
		if (state.isEmpty() == false) {
			srBar.setVisibility(View.VISIBLE);

			String result = state.valueFor(CanvasFilter.FilterType.Search);
			String resultForm = getResources().getString(R.string.label_search_result_form);
			srBar.setResultText(String.format(resultForm, result));
		} else {
			srBar.setVisibility(View.GONE);
		}

		userBar.get().refresh();

		// Confirm notice
		enqueueCheckNotice();
	}

	/**
	 * Hands only the head record to its handler, and each call moves it through at most one step;
	 * an empty queue does nothing. Records behind the head wait until it calls data.finish.
	 */
	@Override
	public void onStop() {
		jp.co.telteno.kakooyo.command.Command rec = data.get(0);
		if (rec != null) {
			Command cmd = Command.values()[rec.type];

			switch (cmd) {
				case ListLoad:
					handleListLoad(rec);
					break;
				case OpenSearchBar:
					handleOpenSearchBar(rec);
					break;
				case CloseSearchBar:
					handleCloseSearchBar(rec);
					break;
				case PurgeList:
					handlePurgeList(rec);
					break;
				case DeleteCanvasList:
					handleDeleteCanvasList(rec);
					break;

				case CheckNotice:
					handleCheckNotice(rec);
					break;
				case ReadNotice:
					handleReadNotice(rec);
					break;
			}
		}
	}


	@Override
	public void openSearch() {
		MainView mv=getMainView();
		// Ignored while the main view has pending work.
		if (mv.hasPendingWork() == true) {
			return;
		}

		enqueueOpenSearchBar();
	}


	public void enqueueOpenSearchBar() {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.OpenSearchBar.ordinal());

		data.post(record);
	}


	/**
	 * Maps each server error to the alert body resource shown in handleListLoad step 32.
	 */
	public enum ServerError {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_online_canvas_list_appver),
		Maintenance(R.string.err_body_server_maintenance);

		public int messageResId;

		private ServerError(int messageResId) {
			this.messageResId = messageResId;
		}
	}


	public MainPageOnline(Context context, AttributeSet attr) {
		super(context, attr);
	}


	/**
	 * Acts only while a filter is set. With the bar open, the empty query goes through
	 * handleCloseSearchBar step 2; otherwise the filter is set to the empty word here and a
	 * 100-entry load without the banner is queued.
	 */
	@Override
	public void clearSearchResult() {
		if (state.isEmpty() == false) {
			if (searchBar.get().searchMode == true) {
				// SearchModeを解除
				enqueueCloseSearchBar("", null);
			} else {
				// 空文字をSearchWordとしてセットすることで結果をクリア
				state.setFilter("", CanvasFilter.FilterType.Search);
				enqueueListLoad(
						0, 100, null,
						/*activateCells = */ true, /*withBanner =*/ false, null);
			}
		}
	}


	@Override
	protected void onSizeChanged(final int w, final int h, int oldwidth, int oldheight) {
		super.onSizeChanged(w, h, oldwidth, oldheight);

		// Skipped in the layout editor, where there is no activity handler.
		if (isInEditMode()) {
			return;
		}

		// サイズ確定後に検索バーを配置し直す
		PostedCallback pbs = new PostedCallback();
		Handler handler = getActivity().handler;
		pbs.postCallback(handler, new CallbackHolder(null) {
			@Override
			public void handle(Object arg) {
				if (null != searchBar) {
					MainPageOnline.this.animateSearchBar(searchBar.get());
				}
			}
		});
	}



	@Override
	public void closeBanner(){
		MainView mv=getMainView();
		if (mv.hasPendingWork() == true) {
			return;
		}

		// The stored flag makes later ListLoad runs skip the banner request at step 2.
		Preferences.putBoolean(getActivity().getApplicationContext(), "OnlineBannerDisappear", true);

		PostedCallback pbs = new PostedCallback();
		Handler handler = getActivity().handler;
		pbs.postCallback(handler, new CallbackHolder(null) {
			@Override
			public void handle(Object arg) {
				if (null != banner) {
					MainPageOnline.this.banner.get().setVisibility(GONE);
				}
			}
		});
	}

	// Notice
	public void enqueueCheckNotice() {
		// Queued behind whatever record is current, so the check runs after any load in progress.
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.CheckNotice.ordinal());
		data.post(record);
	}

	public void enqueueReadNotice() {
		jp.co.telteno.kakooyo.command.Command record =
				jp.co.telteno.kakooyo.command.Command.create(Command.ReadNotice.ordinal());
		data.post(record);
	}
}
