/*
 * Runs the page that lists canvases stored on the device. It loads the list, with an optional
 * banner fetch first, opens and closes the animated search bar, deletes or renames a canvas, and
 * purges the list. Public methods only build a Command that holds an Action ordinal and its args,
 * then post it to the shared data queue. onStop takes the command at index 0 and passes it to the
 * matching step method, which advances command.step until it calls data.finish. Even steps do the
 * work and start an asynchronous call, odd steps wait, and the callback moves the step past the
 * waiting step. canvasList, state and the view references are shared by all steps, and the view
 * references are only set in attach.
 */
package jp.co.telteno.kakooyo.main.local;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainPageBanner;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.MainSearchBar;
import jp.co.telteno.kakooyo.main.MainSearchResultBar;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.popup.ResultListener;
import jp.co.telteno.kakooyo.popup.TouchListener;
import jp.co.telteno.kakooyo.view.ErrReasonListener;
import jp.co.telteno.kakooyo.view.ErrReasonView;

/**
 * Acts as the rename popup's result listener through onResult, the search bar's query listener
 * through onQueryChanged, and the sort chooser's target through accepts, which showSortChoice
 * receives via self().
 */
public class MainPageLocal extends MainPageBase
		implements ResultListener, TouchListener {
	/**
	 * Every view reference below is filled in attach, and each get() in the step methods expects
	 * the view to still be there.
	 */
	private WeakReference<MainPageBanner> bannerRef;
	private WeakReference<MainSearchBar> searchBarRef;
	private WeakReference<MainSearchResultBar> searchResultBarRef;
	private WeakReference<Button> newButtonRef;
	private WeakReference<Button> sortButtonRef;
	private WeakReference<ErrReasonView> errReasonRef;
	private WeakReference<MainPageLocalGrid> gridRef;
	private WeakReference<View> maskRef;
	/**
	 * Indexes sortLabels and is the order passed to getCanvasRec. It is read from the LocListSort
	 * preference on each onPageShowStart and written back when accepts changes it.
	 */
	private int sortOrder;
	/**
	 * One button label per sort order, picked by sortOrder in onStart.
	 */
	private int[] sortLabels = {
			R.string.label_sort_date_des,
			R.string.label_sort_date_asc,
			R.string.label_sort_title_des,
			R.string.label_sort_title_asc};
	/**
	 * Holds the canvases currently listed. ListLoad step 10 fills it, and delete, rename and purge
	 * change it in place. Every lookup by canvas name goes through it.
	 */
	public RankingResult canvasList = new RankingResult();
	/**
	 * Each ordinal is stored as Command.type and turned back into an Action in onStop with
	 * Action.values()[type].
	 */
	private enum Action {
		ListLoad,
		OpenSearchBar,
		CloseSearchBar,
		DeleteLocalCanvas,
		RenameLocalCanvas,
		PurgeList,
	}
	public MainPageLocal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Steps 0-4 fetch and show a banner, steps 10-16 load the list and lay out the grid, and steps
	 * 20-24 show a load-error alert. Odd steps only wait for the callback started by the step
	 * before them.
	 */
	private void stepListLoad(final Command command) {
		String query;
		switch (command.step) {
		case 0: {
			// The banner is fetched only when arg 2 is true and the LocalBannerDisappear
			// preference, set by closeBanner, is not set. Otherwise the command jumps straight to
			// the list load at step 10.
			if ((boolean)command.getArg(2) && !Preferences.getBoolean(
					getActivity().getApplicationContext(), "LocalBannerDisappear")) {
				// Stores the raw response bytes under "result" when there are any. It advances the
				// step from 1 to 2 either way, so a failed request still reaches the list load.
				class Helper extends CallbackHolder {
					public Helper(Object d) {
						super(d);
					}
					@Override
					public void handlePair(Object p0, Object p1) {
						Command command = (Command)p1;
						if (p0 != null) {
							ApiResponse response = (ApiResponse)p0;
							if (response.data != null) {
								command.data.putObject("result", response.data);
							}
						}
						command.step++;
					}
				}
				// The step is advanced before enqueueing, so the callback moves it from 1 to 2.
				command.step++;
				getSessionInfo().enqueueGetBanner(2, new Helper(command));
			} else {
				command.step = 10;
			}
		} break;
		case 1: break;
		// Only a response_status of "Success" with a result_data object yields a url and height.
		// Null bytes, a missing field or a height of 0 send the command to step 10 with no banner.
		case 2: {
			String url = null;
			int height = 0;
			byte[] result = (byte[])command.data.get("result");
			// Runs on the activity handler, hands the stored url and height to the banner view,
			// and advances the step from 3 to 4.
			class Helper extends CallbackHolder {
				public Helper(Object d) {
					super(d);
				}
				@Override
				public void handle(Object d) {
					Command command = (Command)d;
					String url = command.data.getString("banner_url");
					int height = command.data.getInt("banner_h");
					if (bannerRef != null) {
						bannerRef.get().loadBanner(url, height);
					}
					command.step++;
				}
			}
			if (result != null) {
				String source = new String(result);
				JsonStore json = new JsonStore(source);
				String status = json.getString("response_status");
				if (status != null && status.equals("Success")) {
					JsonStore object = json.getObject("result_data");
					if (object != null) {
						url = Utils.normalizeString(object.getString("url"), 1);
						height = object.getInt("height");
					}
				}
			}
			if (url != null && height != 0) {
				command.data.putString("banner_url", url);
				command.data.putInt("banner_h", height);
				command.step++;
				new PostedCallback().postCallback(
						getActivity().handler, new Helper(command));
			} else {
				command.step = 10;
			}
		} break;
		case 3: break;
		// Joins the banner branch back into the list load.
		case 4: {
			command.step = 10;
		} break;
		// Marks the controller busy, empties canvasList and clears the error reason. It then
		// queries with the current search filter, or with null when no filter is set.
		case 10: {
			getPageController().setBusy(true);
			canvasList.clear();
			errReasonRef.get().setReason(ErrReasonView.Reason.None);
			query = !state.isEmpty()?
					state.valueFor(CanvasFilter.FilterType.Search): null;
			command.step++;
			// A null result from getCanvasRec counts as a failure and goes to the alert at step
			// 20. An empty list is a success that only sets the empty reason.
			getPageController().getCanvasRec(
					null, query, null, sortOrder, new CallbackHolder(command) {
				@Override
				public void handlePair(Object d0, Object d1) {
					Command command = (Command)d1;
					if (d0 != null) {
						List list = (List)d0;
						canvasList.setItems(list, false);
						if (canvasList.size() == 0) {
							ErrReasonView v = errReasonRef.get();
							if (state.isEmpty()) {
								v.setReason(ErrReasonView.Reason.LocalListEmpty);
							} else {
								v.setReason(ErrReasonView.Reason.Search);
							}
						}
						command.step++;
					} else {
						command.step = 20;
					}
				}
			});
		} break;
		case 11: break;
		// On the UI thread, refreshes the header views and rebuilds the grid cells. It sizes the
		// pane to the content height, then works out the vertical offset that brings the
		// remembered canvas into view.
		case 12: {
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					Command command = (Command)d;
					onStart();
					MainPageLocalGrid grid = gridRef.get();
					grid.updateCells();
					grid.cellCount = grid.getCellCount();
					grid.onCellCountChanged(grid.cellCount);
					grid.contentSize.set(grid.computeContentSize(grid.cellSize));
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, (int)grid.contentSize.height);
					grid.paneRef.get().setLayoutParams(p);
					int offy = 0;
					ScrollPosition position =
							(ScrollPosition)command.getArg(0);
					// The offset stays 0 when there is no position, the list is empty, or the name
					// is no longer in the list.
					if (position != null && canvasList.size() > 0) {
						int index = canvasList.indexOfName(position.label);
						if (index != -1) {
							FloatSize cellSize00 = grid.getCellSize(0);
							FloatSize cellSize = grid.cellSize;
							FloatSize size = grid.contentSize;
							switch (position.edge) {
							case Top: {
								// For a row height of 200, index 5, cell height 200 and content
								// height 1000, py is 1000. Because 1000+200 exceeds 1000, py is
								// clamped to 800. A negative clamped value leaves the offset at 0.
								int py = (int)(cellSize00.height * index);
								if (py + cellSize.height > size.height) {
									py = (int)(size.height - cellSize.height);
									offy = py < 0? offy: py;
								} else {
									offy = py;
								}
							} break;
							case Bottom: {
								// For a row height of 200, index 2 and cell height 300, py is
								// 600-300=300. A negative result leaves the offset at 0.
								int py = (int)(cellSize00.height * (index + 1) -
										cellSize.height);
								offy = py < 0? offy: py;
							} break;
							}
						}
					}
					// Stored in command data because step 14 scrolls from a later posted callback,
					// after the layout params set here.
					command.data.putInt("offy", offy);
					command.step++;
				}
			});
		} break;
		case 13: break;
		// Shows the pane, marks the grid ready, scrolls to the stored offset, and activates the
		// cells only when arg 1 is true.
		case 14: {
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					Command command = (Command)d;
					MainPageLocalGrid grid = gridRef.get();
					grid.paneRef.get().setVisibility(View.VISIBLE);
					grid.ready = true;
					grid.scrollContentTo(0, command.data.getInt("offy"));
					grid.onLayoutUpdated();
					grid.requestLayout();
					boolean active = (Boolean)command.getArg(1);
					if (active) {
						// アクティベートをここで行う
						grid.setCellsActive(active);
					}
					command.step++;
				}
			});
		} break;
		case 15: break;
		case 16: {
			// Success end: clears busy, passes false to the caller's callback if there is one, and
			// removes the command.
			getPageController().setBusy(false);
			if (command.callback != null) {
				command.callback.dispatchFlag(false);
				data.finish(command);
			} else {
				data.finish(command);
			}
		} break;
		// Reached only when getCanvasRec returned null. Shows a non-cancelable alert, and any
		// button code moves the command on.
		case 20: {
			getPageController().setBusy(false);
			PropertyBag args = new PropertyBag();
			args.putInt("title_rid", R.string.err_title_local_canvas_list);
			args.putInt("body_rid", R.string.err_body_local_canvas_list);
			args.putInt("ok_rid", R.string.label_ok);
			args.putBoolean("cancelable", false);
			command.step++;
			getPageController().alert(args, new CallbackHolder(command) {
				@Override
				public void handleCode(int code, Object d) {
					Command command = (Command)d;
					command.step++;
				}
			});
		} break;
		case 21: break;
		case 22: {
			// After the alert, refreshes the header views on the UI thread before finishing.
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					onStart();
					Command command = (Command)d;
					command.step++;
				}
			});
		} break;
		case 23: break;
		case 24: {
			// Failure end. It also passes false, and busy was already cleared at step 20.
			if (command.callback != null) {
				command.callback.dispatchFlag(false);
				data.finish(command);
			} else {
				data.finish(command);
			}
		} break;
		}
	}
	/**
	 * Does nothing if the bar is already in search mode. Otherwise it slides the bar in while
	 * fading the mask in, then shows the keyboard.
	 */
	private void stepOpenSearchBar(final Command command) {
		switch (command.step) {
		case 0: {
			if (searchBarRef.get().searchMode) {
				data.finish(command);
				return;
			}
			getPageController().setBusy(true);
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					searchBarRef.get().setSearchWord(
							state.valueFor(CanvasFilter.FilterType.Search));
					// computeSlide(false) gives the hidden position and computeSlide(true) the
					// shown one. Both animators run together, and only the 200 ms slide's end
					// listener advances the step.
					FloatRect rect0 = searchBarRef.get().computeSlide(false);
					FloatRect rect1 = searchBarRef.get().computeSlide(true);
					ObjectAnimator s0 = ObjectAnimator.ofFloat(searchBarRef.get(),
							"translationX", rect0.left, rect1.left);
					s0.setDuration(200L);
					s0.addListener(new AnimationEndCallback(d) {
						@Override
						public void onAnimationFinished(Animator a, Object d) {
							// searchMode is set only once the slide has finished.
							searchBarRef.get().searchMode = true;
							getMainView().showKeyboard(searchBarRef.get().getEditText());
							Command command = (Command)d;
							command.step++;
						}
					});
					// The mask is made visible before its fade starts, so it can take the tap that
					// closes the bar (see attach).
					maskRef.get().setVisibility(View.VISIBLE);
					ObjectAnimator s1 = ObjectAnimator.ofFloat(maskRef.get(),
							"alpha", 0.0f, 1.0f);
					AnimatorSet set = new AnimatorSet();
					set.play(s0).with(s1);
					set.start();
				}
			});
		} break;
		case 1: break;
		case 2: {
			getPageController().setBusy(false);
			data.finish(command);
		} break;
		}
	}
	/**
	 * Arg 0 is the query to apply after closing, and null closes without touching the filter. If
	 * the bar is already closed, the callback still fires and the command finishes at once.
	 */
	private void stepCloseSearchBar(final Command command) {
		switch (command.step) {
		case 0: {
			if (!searchBarRef.get().searchMode) {
				if (command.callback != null) {
					command.callback.dispatch();
				}
				data.finish(command);
				return;
			}
			getPageController().setBusy(true);
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					FloatRect rect0 = searchBarRef.get().computeSlide(true);
					FloatRect rect1 = searchBarRef.get().computeSlide(false);
					ObjectAnimator s0 = ObjectAnimator.ofFloat(searchBarRef.get(),
							"translationX", rect0.left, rect1.left);
					s0.setDuration(200L);
					s0.addListener(new AnimationEndCallback(d) {
						@Override
						public void onAnimationFinished(Animator a, Object d) {
							searchBarRef.get().searchMode = false;
							searchBarRef.get().onSearchClosed();
							getMainView().hideKeyboard();
							// The mask is hidden only after the animation ends, so it stays
							// visible for the whole fade.
							maskRef.get().setVisibility(View.INVISIBLE);
							Command command = (Command)d;
							command.step++;
						}
					});
					ObjectAnimator s1 = ObjectAnimator.ofFloat(maskRef.get(),
							"alpha", 1.0f, 0.0f);
					AnimatorSet set = new AnimatorSet();
					set.play(s0).with(s1);
					set.start();
				}
			});
		} break;
		case 1: break;
		case 2: {
			getPageController().setBusy(false);
			// A query reloads the list only when state.matches reports it differs from the current
			// filter. For example, closing with "" while a filter is set clears the filter and
			// reloads.
			String query = (String)command.getArg(0);
			if (query != null) {
				if (!state.matches(query)) {
					state.setFilter(query, CanvasFilter.FilterType.Search);
					// Posts a separate ListLoad command with no scroll position, arg 1 true and no
					// banner fetch.
					loadList(null, true, false, null);
				}
			}
			if (command.callback != null) {
				command.callback.dispatch();
			}
			data.finish(command);
		} break;
		}
	}
	/**
	 * Arg 0 is the canvas name, which is also its folder under documentPath/canvas. Asks for
	 * confirmation, deletes the folder and the controller record, refreshes the grid, and shows
	 * the empty reason if no canvas remains.
	 */
	private void stepDeleteCanvas(final Command command) {
		switch (command.step) {
		case 0: {
			String name = (String)command.getArg(0);
			StringBuffer path = new StringBuffer(getActivity().documentPath);
			path.append(File.separator);
			path.append("canvas");
			path.append(File.separator);
			path.append(name);
			path.append(File.separator);
			path.append("action.tmp");
			// When action.tmp exists in the folder, the alert uses the invalid-canvas body and a
			// Delete button in place of OK.
			boolean recovering = FileUtil.fileExists(path.toString());
			CanvasInfo item = canvasList.getItemByName(name);
			if (item != null) {
				// 対象のキャンバス情報が有効な場合
				Resources res = getResources();
				String alertBody;
				int okButton;
				if (!recovering) {
					alertBody =
						String.format(res.getString(R.string.alert_body_delete_canvas_form),
								item.title);
					okButton = R.string.label_ok;
				} else {
					alertBody =
							String.format(res.getString(R.string.alert_body_delete_invalid_canvas_form),
									item.title);
					okButton = R.string.label_delete;
				}
				PropertyBag args = new PropertyBag();
				args.putInt("title_rid", R.string.alert_title_delete_canvas);
				args.putString("body_str", alertBody);
				args.putInt("ok_rid", okButton);
				args.putInt("cancel_rid", R.string.label_cancel);
				args.putBoolean("cancelable", false);
				command.step++;
				getPageController().alert(args, new CallbackHolder(command) {
					@Override
					public void handleCode(int code, Object d) {
						Command command = (Command)d;
						// Code 1 is the OK or Delete button. Any other code removes the command
						// without deleting anything, and busy was never set on that path.
						switch (code) {
						case 1: {
							command.step++;
						} break;
						default: {
							data.finish(command);
						} break;
						}
					}
				});
			} else {
				data.finish(command);
			}
		} break;
		case 1: break;
		case 2: {
			getPageController().setBusy(true);
			String name = (String)command.getArg(0);
			StringBuffer path = new StringBuffer(getActivity().documentPath);
			path.append(File.separator);
			path.append("canvas");
			path.append(File.separator);
			path.append(name);
			// The folder and the in-memory entry are removed first, then the controller record.
			// The step waits at 3 for deleteCanvasRec's callback.
			FileUtil.deleteRecursive(path.toString());
			canvasList.removeByName(name);
			List<String> names = new ArrayList<>();
			names.add(name);
			command.step++;
			getPageController().deleteCanvasRec(names, (String)null, (String)null,
					new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					Command command = (Command)d;
					command.step++;
				}
			});
		} break;
		case 3: break;
		case 4: {
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					// updateCellCount takes its own callback, so the step advances only after the
					// grid has updated its cell count.
					gridRef.get().updateCellCount(new CallbackHolder(d) {
						@Override
						public void handle(Object d) {
							Command command = (Command)d;
							command.step++;
						}
					});
				}
			});
		} break;
		case 5: break;
		case 6: {
			// When the last canvas is gone, sets the empty reason and calls onStart so the grid
			// hides. Otherwise it skips from step 6 straight to step 8.
			if (canvasList.size() == 0) {
				errReasonRef.get().setReason(ErrReasonView.Reason.LocalListEmpty);
				command.step++;
				new PostedCallback().postCallback(
						getActivity().handler, new CallbackHolder(command) {
					@Override
					public void handle(Object d) {
						MainPageLocal.this.onStart();
						Command command = (Command)d;
						command.step++;
					}
				});
			} else {
				command.step += 2;
			}
		} break;
		case 7: break;
		case 8: {
			getPageController().setBusy(false);
			data.finish(command);
		} break;
		}
	}
	/**
	 * Arg 0 is the canvas name and arg 1 the new title. A valid title runs steps 0-4 and reports
	 * true. An empty title, one over 20 characters or one with emoji shows an alert at step 10 and
	 * reports false.
	 */
	private void stepRenameCanvas(final Command command) {
		switch (command.step) {
		case 0: {
			String name = (String)command.getArg(0);
			String string = (String)command.getArg(1);
			Resources res = getResources();
			if (string != null && string.length() != 0) {
				// Length is counted in Java chars: a 20-char title passes, and a 21-char one fails
				// with 20 formatted into the message.
				if (string.length() > 20) {
					String body = String.format(res.getString(
							R.string.alert_body_canvas_title_over_form), 20);
					command.data.putString("alert_body_str", body);
				} else if (Utils.containsEmoji(string)) {
					String body = res.getString(R.string.alert_body_canvas_title_emoji);
					command.data.putString("alert_body_str", body);
				} else {
					// The title is written into the canvas's canvas_rec.js only if that file
					// loads. The in-memory entry and the controller record are updated in both
					// cases.
					StringBuffer path = new StringBuffer(getActivity().documentPath);
					path.append(File.separator);
					path.append("canvas");
					path.append(File.separator);
					path.append(name);
					path.append(File.separator);
					path.append("canvas_rec.js");
					CanvasInfo info = new CanvasInfo();
					if (info.loadFromFile(path.toString())) {
						info.title = string;
						info.saveToFile(path.toString());
					}
					info = canvasList.getItemByName(name);
					info.title = string;
					List<CanvasInfo> list = new ArrayList<>();
					list.add(info);
					command.step++;
					getPageController().setCanvasRec(list, new CallbackHolder(command) {
						@Override
						public void handle(Object d) {
							Command command = (Command)d;
							command.step++;
						}
					});
					// Leaves the switch, so the jump to step 10 below is skipped for a valid
					// title.
					break;
				}
			} else {
				String body = res.getString(R.string.alert_body_canvas_title_empty);
				command.data.putString("alert_body_str", body);
			}
			// Every invalid title ends up here, with its message already stored in alert_body_str.
			command.step = 10;
		} break;
		case 1: break;
		case 2: {
			command.step++;
			// Deactivates the renamed canvas's cell if the grid still has one.
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					Command command = (Command)d;
					String name = (String)command.getArg(0);
					MainPageLocalGridCell cell = gridRef.get().findCell(name);
					if (cell != null) {
						cell.setActive(false);
					}
					command.step++;
				}
			});
		} break;
		case 3: break;
		case 4: {
			if (command.callback != null) {
				// true tells onResult to close the rename popup.
				command.callback.dispatchFlag(true);
			}
			data.finish(command);
		} break;
		case 10: {
			String body = command.data.getString("alert_body_str");
			PropertyBag args = new PropertyBag();
			args.putString("body_str", body);
			args.putInt("ok_rid", R.string.label_ok);
			// Unlike the other alerts this one is cancelable, and any returned code moves the
			// command on.
			args.putBoolean("cancelable", true);
			command.step++;
			getPageController().alert(args, new CallbackHolder(command) {
				@Override
				public void handleCode(int code, Object d) {
					Command command = (Command)d;
					command.step++;
				}
			});
		} break;
		case 11: break;
		case 12: {
			// false leaves the rename popup open so the title can be corrected.
			if (command.callback != null) {
				command.callback.dispatchFlag(false);
			}
			data.finish(command);
		} break;
		}
	}
	/**
	 * Empties canvasList once no thumbnails are pending, turns off the grid's updating state on
	 * the UI thread, then notifies the callback.
	 */
	private void stepPurgeList(final Command command) {
		switch (command.step) {
		case 0: {
			// The step stays 0 until the controller's thumbnail queue (thumbLoader) is empty. Each
			// dispatch re-checks, so the purge waits until that queue drains.
			if (getPageController().thumbLoader.size() == 0) {
				command.step++;
			}
		} break;
		case 1: {
			canvasList.clear();
			command.step++;
			new PostedCallback().postCallback(
					getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object d) {
					gridRef.get().setUpdating(false);
					Command command = (Command)d;
					command.step++;
				}
			});
			break;
		}
		case 2: break;
		case 3: {
			if (command.callback != null) {
				command.callback.dispatch();
			}
			data.finish(command);
		} break;
		}
	}

	/**
	 * Returns the page for use inside anonymous listeners, where this refers to the listener.
	 */
	private MainPageLocal self() {
		return this;
	}
	// インターフェース
	@Override
	public void onQueryChanged(String query) {
		// Like the other UI entry points here, returns early while the main view has pending work,
		// so input during that time is dropped.
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		Utils.logMessage("MainPageLocal",
				"searchBarSearch=" + query);
		// Submitting closes the bar, and stepCloseSearchBar applies the query once the slide ends.
		closeSearchBar(query, null);
	}
	@Override
	public void onResult(String oldString, String newString) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		// oldString is the canvas name and newString the title. The popup closes only when the
		// rename reports true.
		renameLocalCanvas(oldString, newString, new CallbackHolder(null) {
			@Override
			public void handleFlag(boolean flag, Object d) {
				if (flag) {
					getMainView().closePopup(false, null);
				}
			}
		});
	}

	// 公開インターフェース
	public void renameLocalCanvas(String key, String title,
			CallbackHolder callback) {
		// stepRenameCanvas reads these back as arg 0 (name) and arg 1 (title).
		Command command = Command.create(Action.RenameLocalCanvas.ordinal());
		command.addArg(key);
		command.addArg(title);
		command.callback = callback;
		data.post(command);
	}
	public void closeSearchBar(String query, CallbackHolder callback) {
		Command command = Command.create(Action.CloseSearchBar.ordinal());
		command.addArg(query);
		command.callback = callback;
		data.post(command);
	}
	public void loadList(ScrollPosition position, boolean reset,
			boolean activate, CallbackHolder callback) {
		// Arg order is position, reset, activate. stepListLoad activates cells when arg 1 is true
		// and decides on the banner fetch from arg 2.
		Command command = Command.create(Action.ListLoad.ordinal());
		command.addArg(position);
		command.addArg(Boolean.valueOf(reset));
		command.addArg(Boolean.valueOf(activate));
		command.callback = callback;
		data.post(command);
	}
	public void openCanvas(CanvasView.CanvasMode mode, String key) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		getMainView().enqueueLaunchCanvas(mode, key, null, getMainView().buildResumeInfo(key), null, null, null);
	}
	public void purgeList(CallbackHolder callback) {
		Command command = Command.create(Action.PurgeList.ordinal());
		command.callback = callback;
		data.post(command);
	}
	@Override
	public boolean accepts(int order) {
		// Choosing the current order only closes the popup. A new order is saved to LocListSort
		// and reloads the list with arg 1 false. Returns false only when busy.
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return false;
		}
		getMainView().closePopup(false, null);
		if (sortOrder != order) {
			sortOrder = order;
			Preferences.putInt(getPageController().getActivity()
					.getApplicationContext(), "LocListSort", sortOrder);
			loadList(null, false, false, null);
		}
		return true;
	}
	public void confirmDelete(String key) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		deleteLocalCanvas(key);
	}
	public void openCanvasDialog(String key) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		// Keys that are no longer in canvasList are ignored.
		CanvasInfo item = canvasList.getItemByName(key);
		if (item != null) {
			getMainView().getPopupManager().showLocalCanvasInfo(this, item);
		}
	}
	public void openCanvasPreview(String key) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		CanvasInfo item = canvasList.getItemByName(key);
		if (item != null) {
			getMainView().shareCanvas(item, false);
		}
	}
	@Override
	public void onCreate() {
		// Clears the list and tears down the grid before the base class's onCreate.
		canvasList.clear();
		gridRef.get().destroy();
		super.onCreate();
	}
	public void selectCanvas(String key) {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		CanvasInfo item = canvasList.getItemByName(key);
		if (item != null) {
			// The canvas id is captured in the callback handed to openClipLogin. When that
			// callback runs, it requests the upload for that id.
			CallbackHolder resume = new CallbackHolder(item.id) {
				@Override
				public void handle(Object d) {
					String id = (String)d;
					getMainView().requestUploadClip(id);
				}
			};
			getMainView().openClipLogin(resume);
		}
	}
	public void deleteLocalCanvas(String key) {
		Command command = Command.create(Action.DeleteLocalCanvas.ordinal());
		command.addArg(key);
		data.post(command);
	}
	// オーバーライド
	@Override
	public void onPageShowStart() {
		// The sort order is restored before onStart uses it for the sort button's label.
		sortOrder = Preferences.getInt(getPageController().getActivity()
				.getApplicationContext(), "LocListSort");
		onStart();
	}
	@Override
	public void onPageShowEnd() {
		// Loads only when the list is empty. A pageName set by restoreState becomes a Top-edge
		// scroll target and is cleared so it is used once. Both flags are true, so cells activate
		// and the banner may be fetched.
		if (canvasList.isEmpty()) {
			ScrollPosition position = null;
			if (pageName != null) {
				position = new ScrollPosition();
				position.label = pageName;
				position.edge = ScrollPosition.Edge.Top;
				int index = pageIndex;
				pageName = null;
			} else {
				position = null;
			}
			loadList(position, true, true, null);
		}
	}
	// 表示更新
	@Override
	public void onStart() {
		// The grid is hidden whenever an error reason is set, leaving the reason view in its
		// place.
		errReasonRef.get().refresh();
		if (errReasonRef.get().reason != ErrReasonView.Reason.None) {
			gridRef.get().setVisibility(View.INVISIBLE);
		} else {
			gridRef.get().setVisibility(View.VISIBLE);
		}
		MainSearchResultBar bar = searchResultBarRef.get();
		if (!state.isEmpty()) {
			bar.setVisibility(View.VISIBLE);
			String pattern = getResources().getString(R.string.label_search_result_form);
			bar.setResultText(String.format(
					pattern, state.valueFor(CanvasFilter.FilterType.Search)));
		} else {
			bar.setVisibility(View.GONE);
		}
		// The New button is disabled once 1024 canvases are listed: 1023 keeps it enabled, 1024
		// disables it.
		newButtonRef.get().setEnabled(canvasList.size() < 1024);
		sortButtonRef.get().setText(getResources().getString(sortLabels[sortOrder]));
	}
	// コマンド処理
	@Override
	public void onStop() {
		// Steps only the command at index 0 on each call. The step methods leave it in data until
		// they call data.finish.
		Command command = data.get(0);
		if (command == null) {
			return;
		}
		int type = command.type;
		Action action = Action.values()[type];
		switch (action) {
		case ListLoad: //ロード
			stepListLoad(command);
			break;
		case OpenSearchBar: //検索バーを表示
			stepOpenSearchBar(command);
			break;
		case CloseSearchBar: //検索バーを非表示
			stepCloseSearchBar(command);
			break;
		case DeleteLocalCanvas: //削除
			stepDeleteCanvas(command);
			break;
		case RenameLocalCanvas: //リネーム
			stepRenameCanvas(command);
			break;
		case PurgeList: //リスト破棄
			stepPurgeList(command);
			break;
		}
	}
	// インターフェース
	@Override
	public void openSearch() {
		// 検索を開く
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		openSearchBar();
	}
	@Override
	public void clearSearchResult() {
		// 検索結果を解除
		if (!state.isEmpty()) {
			// If the bar is open, closing it with "" clears the filter and reloads through
			// stepCloseSearchBar. Otherwise the filter is cleared and the list reloaded directly.
			// With no filter set, nothing happens.
			if (searchBarRef.get().searchMode) {
				closeSearchBar("", null);
			} else {
				state.setFilter("", CanvasFilter.FilterType.Search);
				loadList(null, true, false, null);
			}
		}
	}
	// 再配置
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Skipped in the layout editor. Otherwise the search bar is passed to animateSearchBar on
		// the UI thread after the size change.
		if (isInEditMode()) {
			return;
		}
		new PostedCallback().postCallback(getActivity().handler,
				new CallbackHolder(null) {
			@Override
			public void handle(Object d) {
				if (searchBarRef != null) {
					MainSearchBar bar = searchBarRef.get();
					animateSearchBar(bar);
				}
			}
		});
	}
	@Override
	public void closeBanner() {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		// The preference makes later ListLoad commands skip the banner at step 0. The view itself
		// is hidden on the UI thread.
		Preferences.putBoolean(getActivity().getApplicationContext(),
				"LocalBannerDisappear", true);
		new PostedCallback().postCallback(getActivity().handler,
				new CallbackHolder(null) {
			@Override
			public void handle(Object d) {
				if (bannerRef != null) {
					bannerRef.get().setVisibility(View.GONE);
				}
			}
		});
	}
	@Override
	public void onFinish() {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		getMainView().closePopup(false, null);
	}
	@Override
	public void onReload() {
		if (getMainView().hasPendingWork()) {
			// ビジーチェック
			return;
		}
		getMainView().closePopup(false, null);
	}
	public void openSearchBar() {
		Command command = Command.create(Action.OpenSearchBar.ordinal());
		data.post(command);
	}
	// オーバーライド
	@Override
	public void attach(MainView mainView) {
		super.attach(mainView);
		// saveState writes this page kind, and restoreState compares against it.
		pageListener = MainView.PageKind.Local;
		MainPageBanner banner = (MainPageBanner)findViewById(R.id.banner);
		bannerRef = new WeakReference<>(banner);
		banner.init(this);
		MainSearchBar searchBar = (MainSearchBar)findViewById(R.id.search_bar);
		searchBarRef = new WeakReference<>(searchBar);
		searchBar.bind(this);
		MainSearchResultBar infoBar = (MainSearchResultBar)findViewById(R.id.search_result_bar);
		searchResultBarRef = new WeakReference<>(infoBar);
		infoBar.bind(this);
		Button button = (Button)findViewById(R.id.new_btn);
		newButtonRef = new WeakReference<>(button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getMainView().hasPendingWork()) {
					// ビジーチェック
					return;
				}
				getMainView().getPopupManager().showLocalNewCanvas(
						getMainView(), getMainView().sortOrders);
			}
		});
		button = (Button)findViewById(R.id.sort_btn);
		sortButtonRef = new WeakReference<>(button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getMainView().hasPendingWork()) {
					// ビジーチェック
					return;
				}
				getMainView().getPopupManager().showSortChoice(self(), sortOrder);
			}
		});
		ErrReasonView reasonView = (ErrReasonView)findViewById(R.id.err_reason);
		errReasonRef = new WeakReference<>(reasonView);
		reasonView.bindViews();
		// Selecting the Search reason clears the filter and reloads the list. Every other reason
		// is ignored.
		reasonView.setErrReasonIF(new ErrReasonListener() {
			@Override
			public void onReasonSelected(ErrReasonView.Reason reason) {
				switch (reason) {
				case Search:
					state.setFilter("", CanvasFilter.FilterType.Search);
					loadList(null, true, false, null);
					break;
				default:
					break;
				}
			}
		});
		MainPageLocalGrid grid = (MainPageLocalGrid)findViewById(R.id.grid);
		gridRef = new WeakReference<>(grid);
		grid.setPage(this);
		View view = findViewById(R.id.mask);
		maskRef = new WeakReference<>(view);
		// Tapping the mask closes the search bar with a null query, which leaves the filter
		// unchanged.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getMainView().hasPendingWork()) {
					// ビジーチェック
					return;
				}
				closeSearchBar(null, null);
			}
		});
	}
	@Override
	public void restoreState(SavedState source) {
		// Only states saved by this page kind are used. The key is consumed by the next onPageShowEnd.
		if (source != null && source.pageListener == pageListener) {
			LocalPageRef ref = (LocalPageRef)source.payload;
			if (ref != null && ref.pageKey != null) {
				pageName = ref.pageKey; //次回のリスト読み込みで位置復帰
			}
		}
	}
	@Override
	public void saveState(SavedState out, String focused) {
		// A LocalPageRef is saved even when focused is null, with its pageKey left unset.
		out.pageListener = pageListener;
		LocalPageRef ref = new LocalPageRef();
		if (focused != null) {
			ref.pageKey = focused;
		}
		out.payload = ref;
	}
	
}
