/*
 * Fetches a ranked list of canvases for a daily, weekly or monthly period and shows it in a grid,
 * with a section bar to choose the period and next/previous buttons to move between dates. Each
 * request (load, purge, delete) is wrapped in a Command and posted to the inherited data queue.
 * onStop takes the head command and runs one step of its step machine. Working steps move cm.step
 * to a waiting step, and the UI work they post to the activity handler moves it on again, so a
 * command ends only after several onStop calls. The view references are weak and are filled in by
 * attach, which must run before any other method uses them.
 */
package jp.co.telteno.kakooyo.main.ranking;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.view.CountListener;
import jp.co.telteno.kakooyo.view.ErrReasonListener;
import jp.co.telteno.kakooyo.view.ErrReasonView;
import jp.co.telteno.kakooyo.view.KKSectionBar;

public class MainPageRanking
	extends MainPageBase
{
	/**
	 * Command type codes. The request methods store the ordinal in Command.type and onStop maps it
	 * back with values(), so both sides must use this enum.
	 */
	private enum RequestType
	{
		LoadRanking,
		PurgeList,
		DeleteCanvasList,
	}

	/**
	 * Failure kinds that step 8 of a load records under "server_err". messageRes supplies the
	 * alert body shown at step 20.
	 */
	public enum RankingError
	{
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_ranking_appver),
		Maintenance(R.string.err_body_server_maintenance);

		public int messageRes;

		RankingError(int res)
		{
			this.messageRes = res;
		}
	}

	/**
	 * apiName is sent with the ranking request. The ordinal is also the section bar index, so this
	 * order must match the Daily, Weekly, Monthly labels added in attach.
	 */
	public enum RankingPeriod
	{
		Daily("DAILY"),
		Weekly("WEEKLY"),
		Monthly("MONTHLY");

		public String apiName;

		RankingPeriod(String api)
		{
			this.apiName = api;
		}
	}

	/**
	 * Animation used when the grid contents are swapped. Left slides the old grid out to the left
	 * and the new one in from the right, and Right does the reverse. Up slides the old grid out
	 * upward and the new one in from below. None swaps with no animation.
	 */
	public enum SlideDirection
	{
		None,
		Left,
		Right,
		Up,
	}

	/**
	 * Cleared at the start of every load and every purge. Its next and previous dates drive the
	 * paging buttons.
	 */
	public RankingResult rankings = new RankingResult();
	public RankingPeriod period = RankingPeriod.Daily;
	/**
	 * Date cursor sent with the ranking request. It is null after a period change, and the paging
	 * buttons set it from the loaded rankings.
	 */
	public String cursor;

	/**
	 * Set in attach; each later get() assumes attach has already run.
	 */
	private WeakReference<KKSectionBar> sectionBar;
	private WeakReference<Button> nextButton;
	private WeakReference<Button> prevButton;
	private WeakReference<TextView> spanText;
	private WeakReference<MainPageRankingGrid> grid;
	private WeakReference<ErrReasonView> errReason;

	public MainPageRanking(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Queues a delete with the canvas id as argument 0. When it runs, the matching entry is only
	 * marked deleted; it is not removed from the list.
	 */
	public void deleteCanvas(String id, CallbackHolder callback)
	{
		Command cm = Command.create(RequestType.DeleteCanvasList.ordinal());
		cm.addArg(id);
		cm.callback = callback;

		data.post(cm);
	}

	/**
	 * Queues a purge, which waits for the thumbnail loader to drain before it clears the list and
	 * resets the grid.
	 */
	public void purgeList(CallbackHolder callback)
	{
		Command cm = Command.create(RequestType.PurgeList.ordinal());
		cm.callback = callback;

		data.post(cm);
	}

	/**
	 * Load step machine, advanced one case per onStop call. The success path runs steps 0 to 13. A
	 * failed parse jumps from 8 to 20 and runs to 24. The listed waiting steps only return,
	 * leaving a pending callback to bump cm.step.
	 */
	private void runLoadRanking(Command cm)
	{
		final CallbackHolder kicker;

		switch (cm.step)
		{
		case 0:
			getPageController().setBusy(true);

			// The step moves to waiting step 1 before the posted work runs, so later onStop calls
			// do nothing until the slide-out has finished.
			cm.step++;

			kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					Command cm = (Command)param;
					MainPageRankingGrid g = grid.get();

					SlideDirection dir = (SlideDirection)cm.getArg(2);
					// Slides and fades the grid out over 300 ms. It then restores translation and
					// alpha and hides the pane, so old cells stay hidden during the load. The step
					// reaches 2 only when the animation ends, or at once for None.
					if (dir != SlideDirection.None)
					{
						int w = g.getWidth();
						int h = g.getHeight();

						ObjectAnimator tf;

						switch (dir)
						{
						case Left:
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", 0, -w),
								PropertyValuesHolder.ofFloat("alpha", 1, 0));
							break;

						case Right:
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", 0, w),
								PropertyValuesHolder.ofFloat("alpha", 1, 0));
							break;

						case Up:
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationY", 0, -h),
								PropertyValuesHolder.ofFloat("alpha", 1, 0));
							break;

						// Not reached for the current constants, since None is excluded above; it
						// falls back to the Left slide.
						default:
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", 0, -w),
								PropertyValuesHolder.ofFloat("alpha", 1, 0));
							break;
						}

						tf.setDuration(300L);
						tf.addListener(new AnimationEndCallback(cm) {
							@Override
							public void onAnimationFinished(Animator animation, Object param)
							{
								Command cm = (Command)param;
								MainPageRankingGrid g = grid.get();

								g.setTranslationX(0);
								g.setTranslationY(0);
								g.setAlpha(1);
								g.getPane().setVisibility(View.INVISIBLE);

								cm.step++;
							}
						});

						tf.start();
					}
					else
					{
						g.getPane().setVisibility(View.INVISIBLE);
						cm.step++;
					}
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 2:
			cm.step++;

			// Puts the controls into a loading state: paging buttons disabled and span text
			// cleared. The step reaches 4 only after the progress view reports it is shown.
			kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					sectionBar.get().setSelectSection(period.ordinal());

					nextButton.get().setEnabled(false);
					prevButton.get().setEnabled(false);

					spanText.get().setText(null);

					String mes = getResources().getString(R.string.label_loading);
					getMainView().getProgressView().show(mes, new CallbackHolder(param) {
						@Override
						public void handle(Object param)
						{
							Command cm = (Command)param;
							cm.step++;
						}
					});
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 4:
			rankings.clear();
			errReason.get().setReason(ErrReasonView.Reason.None);

			RankingPeriod per = (RankingPeriod)cm.getArg(0);
			String str = (String)cm.getArg(1);

			cm.step++;
			// The callback copies the response body to "result" and the status to
			// "http_response_code" in cm.data. With a null response neither key is set, and the
			// step advances either way.
			getSessionInfo().enqueueGetRanking(per.apiName, str, 0, 100, new CallbackHolder(cm) {
				@Override
				public void handlePair(Object p1, Object p2)
				{
					Command cm = (Command)p2;

					if (p1 != null)
					{
						ApiResponse res = (ApiResponse)p1;

						if (res.data != null)
						{
							cm.data.putObject("result", res.data);
						}

						cm.data.putObject("http_response_code", res.status);
					}

					cm.step++;
				}
			});
			return;

		case 6:
			cm.step++;
			// The progress view is hidden before parsing; step 8 runs only after the hide
			// callback.
			getMainView().getProgressView().hide(new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					Command cm = (Command)param;
					cm.step++;
				}
			});
			return;

		case 8:
			{
				byte[] result = (byte[])cm.data.get("result");
				ApiResult.ResultCode code = rankings.parseResponse(result);

				// On success, entries from other users that appear in the block list are disabled
				// and retitled with the blocked label. The user's own entries and entries already
				// disabled are left alone.
				if (code == ApiResult.ResultCode.Success)
				{
					for (int i = 0; i < rankings.size(); i++)
					{
						CanvasInfo info = rankings.getItem(i);
						if (info != null)
						{
							if (info.enable == 1)
							{
								boolean own = getPageController().accountManager.matchesId(info.twitterId);
								if (own == false)
								{
									if (getPageController().blockList.findByName(info.twitterId) != null)
									{
										info.enable = 0;
										info.title = getResources().getString(R.string.label_block_ranking);
									}
								}
							}
						}
					}

					cm.step++;
					return;
				}

				// Maps a failed parse to an alert kind and an error-view reason. AppVersion gives
				// AppVer. Disconnect with a maintenance HTTP status gives Maintenance, and any
				// other Disconnect gives Disconnect. Everything else gives Response with the
				// Disconnect view reason.
				if (code == ApiResult.ResultCode.AppVersion)
				{
					cm.data.putObject("server_err", RankingError.AppVersion);
					errReason.get().setReason(ErrReasonView.Reason.AppVer);
				}
				else if (code == ApiResult.ResultCode.Disconnect)
				{
					ApiResponse.ResultCode res = (ApiResponse.ResultCode)cm.data.get("http_response_code");
					if (res != null && res == ApiResponse.ResultCode.MaintenanceErr)
					{
						cm.data.putObject("server_err", RankingError.Maintenance);
						errReason.get().setReason(ErrReasonView.Reason.Maintenance);
					}
					else
					{
						cm.data.putObject("server_err", RankingError.Disconnect);
						errReason.get().setReason(ErrReasonView.Reason.Disconnect);
					}
				}
				else
				{
					cm.data.putObject("server_err", RankingError.Response);
					errReason.get().setReason(ErrReasonView.Reason.Disconnect);
				}

				// Skips the grid rebuild and goes to the error alert steps.
				cm.step = 20;
			}
			return;

		case 11:
			cm.step++;

			kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					Command cm = (Command)param;
					MainPageRankingGrid g = grid.get();

					// Shows the pane, scrolls to the offset stored by step 9 and lays the grid
					// out, then slides it in from the side opposite the slide-out. Cells are set
					// inactive. The step reaches 13 when the animation ends, or at once for None.
					g.paneRef.get().setVisibility(View.VISIBLE);
					g.ready = true;

					int offy = cm.data.getInt("offy");
					g.scrollContentTo(0, offy);
					g.onLayoutUpdated();
					g.requestLayout();

					g.setCellsActive(false);

					SlideDirection dir = (SlideDirection)cm.getArg(2);
					if (dir != SlideDirection.None)
					{
						int w = g.getWidth();
						int h = g.getHeight();

						g.setAlpha(0);
						g.getPane().setVisibility(View.VISIBLE);

						ObjectAnimator tf;

						switch (dir)
						{
						case Left:
							g.setTranslationX(w);
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", w, 0),
								PropertyValuesHolder.ofFloat("alpha", 0, 1));
							break;

						case Right:
							g.setTranslationX(-w);
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", -w, 0),
								PropertyValuesHolder.ofFloat("alpha", 0, 1));
							break;

						case Up:
							g.setTranslationY(h);
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationY", h, 0),
								PropertyValuesHolder.ofFloat("alpha", 0, 1));
							break;

						default:
							g.setTranslationX(w);
							tf = ObjectAnimator.ofPropertyValuesHolder(
								g,
								PropertyValuesHolder.ofFloat("translationX", w, 0),
								PropertyValuesHolder.ofFloat("alpha", 0, 1));
							break;
						}

						tf.setDuration(300L);
						tf.addListener(new AnimationEndCallback(cm) {
							@Override
							public void onAnimationFinished(Animator animation, Object param)
							{
								Command cm = (Command)param;
								cm.step++;
							}
						});

						tf.start();
					}
					else
					{
						g.getPane().setVisibility(View.VISIBLE);
						cm.step++;
					}
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 20:
			{
				// Error path. A server_err is always present here because only step 8 jumps to 20.
				// AppVersion gets the app version alert; other kinds get a non-cancelable OK alert
				// with their message. The step moves on from the alert's callback.
				getPageController().setBusy(false);

				RankingError err = (RankingError)cm.data.get("server_err");
				cm.step++;
				if (err == RankingError.AppVersion)
				{
					getPageController().showAppVerAlert(R.string.err_title_ranking, err.messageRes, new CallbackHolder(cm) {
						@Override
						public void handle(Object param)
						{
							Command cm = (Command)param;
							cm.step++;
						}
					});
				}
				else
				{
					PropertyBag msg = new PropertyBag();
					msg.putInt("title_rid", R.string.err_title_ranking);
					msg.putObject("body_rid", err.messageRes);
					msg.putInt("ok_rid", R.string.label_ok);
					msg.putObject("cancelable", false);

					getPageController().alert(msg, new CallbackHolder(cm) {
						@Override
						public void handleCode(int which, Object param)
						{
							Command cm = (Command)param;
							cm.step++;
						}
					});
				}
			}
			return;

		// Waiting steps; the pending callback advances cm.step.
		case 1:
		case 3:
		case 5:
		case 7:
		case 10:
		case 12:
		case 21:
		case 23:
			return;

		// Rebuilds the grid for the new list on the UI thread. It refreshes the controls through
		// onStart, recomputes cells and content size, sizes the pane to the content height, and
		// stores a scroll offset under "offy" for step 11.
		case 9:
			cm.step++;

			kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					Command cm = (Command)param;

					onStart();

					MainPageRankingGrid g = grid.get();
					g.updateCells();
					g.cellCount = g.getCellCount();
					g.onCellCountChanged(g.cellCount);
					g.contentSize.set(g.computeContentSize(g.cellSize));

					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int)g.contentSize.height);
					g.paneRef.get().setLayoutParams(p);

					// Scroll offset that brings the requested cell into view
					ScrollPosition sp = (ScrollPosition)cm.getArg(3);
					int offy = 0;

					// Scrolls so the labelled entry sits at the chosen edge of a span
					// g.cellSize.height high. With cell height 200, index 4 and span 600: Bottom
					// gives 200*5-600=400. Top gives 800, and with content 1200 that overruns
					// (800+600>1200), so it clamps to 1200-600=600. A negative result, a missing
					// label or an empty list leaves offy at 0.
					if (sp != null && rankings.size() > 0)
					{
						int i = rankings.indexOfName(sp.label);
						if (i != -1)
						{
							FloatSize cs = g.getCellSize(0);

							switch (sp.edge)
							{
							case Bottom:
								{
									Number v = (cs.height * (i + 1)) - g.cellSize.height;
									if (v.intValue() >= 0)
									{
										offy = v.intValue();
									}
								}
								break;

							case Top:
								{
									Number v = cs.height * i;
									if (v.intValue() + g.cellSize.height > g.contentSize.height)
									{
										v = g.contentSize.height - g.cellSize.height;
										if (v.intValue() >= 0)
										{
											offy = v.intValue();
										}
									}
									else
									{
										offy = v.intValue();
									}
								}
								break;
							}
						}
					}

					cm.data.putObject("offy", offy);
					cm.step++;
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 13:
			// Success end: clears busy and reports true to the caller.
			getPageController().setBusy(false);
			if (cm.callback != null)
			{
				cm.callback.dispatchFlag(true);
			}

			break;

		case 22:
			cm.step++;

			// Refreshes the controls through onStart, so the error reason set in step 8 hides the
			// grid.
			kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					onStart();

					Command cm = (Command)param;
					cm.step++;
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 24:
			// Failure end: reports false to the caller.
			if (cm.callback != null)
			{
				cm.callback.dispatchFlag(false);
			}

			break;

		default:
			return;
		}

		// Reached only when a terminal step breaks out of the switch.
		data.finish(cm);
	}

	/**
	 * Purge steps: wait for the thumbnail queue to empty, clear the data, reset the grid on the UI
	 * thread, then notify the callback.
	 */
	private void runPurgeList(Command cm)
	{
		switch (cm.step)
		{
		case 0:
			// Stays on step 0, re-checked on each run, until the thumbnail queue is empty.
			if (getPageController().thumbLoader.size() == 0)
			{
				cm.step++;
			}
			return;

		case 1:
			rankings.clear();

			cm.step++;

			CallbackHolder kicker = new CallbackHolder(cm) {
				@Override
				public void handle(Object param)
				{
					grid.get().reset(false);

					Command cm = (Command)param;
					cm.step++;
				}
			};
			new PostedCallback().postCallback(getActivity().handler, kicker);
			return;

		case 2:
			return;

		case 3:
			if (cm.callback != null)
			{
				cm.callback.dispatch();
			}

			break;

		default:
			return;
		}

		data.finish(cm);
	}

	/**
	 * Delete steps: mark the matching entry disabled with the deleted label, then set cells
	 * inactive on the UI thread. Busy is set at step 0 and cleared at step 2 on both paths.
	 */
	private void runDeleteCanvas(Command cm)
	{
		switch (cm.step)
		{
		case 0:
			getPageController().setBusy(true);
			{
				String ccid = (String)cm.getArg(0);
				CanvasInfo item = rankings.getItemByName(ccid);

				if (item != null)
				{
					item.enable = 0;
					item.title = getResources().getString(R.string.label_deleted_canvas);

					cm.step++;

					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cm) {
						@Override
						public void handle(Object param)
						{
							grid.get().setCellsActive(false);
							Command cm = (Command)param;
							cm.step++;
						}
					});
					return;
				}
			}

			// No matching entry, so this skips waiting step 1 and the UI refresh.
			cm.step += 2;
			return;

		case 1:
			return;

		case 2:
			if (cm.callback != null)
			{
				cm.callback.dispatch();
			}

			getPageController().setBusy(false);
			break;

		default:
			return;
		}

		data.finish(cm);
	}

	@Override
	public void attach(MainView mv)
	{
		super.attach(mv);
		// Identifies this page in saved state; restoreState ignores state saved under another
		// kind.
		pageListener = MainView.PageKind.Ranking;

		KKSectionBar bar = (KKSectionBar)findViewById(R.id.sec_bar);
		sectionBar = new WeakReference<>(bar);
		{
			Resources res = getResources();
			Context ctx = getActivity().getApplicationContext();

			// Labels are added in RankingPeriod order, so a selected section index converts
			// directly to a period.
			ArrayList<String> data = new ArrayList<>();

			data.add(res.getString(R.string.label_dairy));
			data.add(res.getString(R.string.label_weekly));
			data.add(res.getString(R.string.label_monthly));

			Integer round = res.getDimensionPixelSize(R.dimen.sec_bar_font_size);
			int color = ContextCompat.getColor(ctx, R.color.sec_bar_bg);
			bar.setSections(data, round, color, period.ordinal());

			bar.setSectionBarIF(new CountListener() {
				@Override
				public void onCount(int count)
				{
					// Input is ignored while the main view has pending work. A new period resets
					// the cursor to null and loads with an upward slide.
					if (getMainView().hasPendingWork())
					{
						return;
					}

					if (period.ordinal() != count)
					{
						period = RankingPeriod.values()[count];
						cursor = null;

						loadRanking(period, cursor, SlideDirection.Up, null, null);
					}
				}
			});
		}

		Button btn = (Button)findViewById(R.id.next_btn);
		nextButton = new WeakReference<>(btn);
		{
			btn.setEnabled(false);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (getMainView().hasPendingWork())
					{
						return;
					}

					// Pages only when the loaded list supplies a next date. The cursor is kept, so
					// retries and saved state reuse it.
					if (rankings.nextRankingDate != null)
					{
						cursor = rankings.nextRankingDate;
						loadRanking(period, cursor, SlideDirection.Right, null, null);
					}
				}
			});
		}

		btn = (Button)findViewById(R.id.prev_btn);
		prevButton = new WeakReference<>(btn);
		{
			btn.setEnabled(false);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (getMainView().hasPendingWork())
					{
						return;
					}

					// Same as the next button, paging back with a Left slide.
					if (rankings.prevRankingDate != null)
					{
						cursor = rankings.prevRankingDate;
						loadRanking(period, cursor, SlideDirection.Left, null, null);
					}
				}
			});
		}

		TextView txt = (TextView)findViewById(R.id.span_txt);
		spanText = new WeakReference<>(txt);

		MainPageRankingGrid g = (MainPageRankingGrid)findViewById(R.id.grid);
		grid = new WeakReference<>(g);
		{
			g.attachRanking(this);
		}

		ErrReasonView err = (ErrReasonView)findViewById(R.id.err_reason);
		errReason = new WeakReference<>(err);
		{
			err.bindViews();
			err.setErrReasonIF(new ErrReasonListener() {
				@Override
				public void onReasonSelected(ErrReasonView.Reason reason)
				{
					// Disconnect and empty-list reasons reload the current period and cursor
					// without animation. Maintenance opens an external page, and other reasons do
					// nothing.
					switch (reason)
					{
					case Disconnect:
					case OnlineListEmpty:
						loadRanking(period, cursor, SlideDirection.None, null, null);
						break;

					case Maintenance:
						Utils.openUrl(getPageController().getActivity(), "https://twitter.com/example_account");
						break;

					default:
						break;
					}
				}
			});
		}
	}

	@Override
	public void restoreState(SavedState state)
	{
		// A stored user name becomes pageName, which onPageShowEnd uses as a scroll target on the
		// next load.
		if (state == null)
		{
			return;
		}

		if (state.pageListener != pageListener)
		{
			return;
		}

		RankingInfo info = (RankingInfo)state.payload;
		if (info != null)
		{
			period = info.rank;
			cursor = info.title;

			if (info.userName != null)
			{
				pageName = info.userName;
			}
		}
	}

	@Override
	public void saveState(SavedState buf, String sub)
	{
		// Saves period and cursor. A non-null sub is saved as the user name that restoreState
		// turns into a scroll target.
		buf.pageListener = pageListener;

		RankingInfo info = new RankingInfo();
		info.rank = period;
		info.title = cursor;

		if (sub != null)
		{
			info.userName = sub;
		}

		buf.payload = info;
	}

	@Override
	public void onPageShowStart()
	{
		onStart();
	}

	@Override
	public void onPageShowEnd()
	{
		// Loads only when the list is empty. A pending pageName becomes a Top-edge scroll target
		// and is cleared, so it is used once.
		if (rankings.isEmpty())
		{
			ScrollPosition pos = null;
			if (pageName != null)
			{
				pos = new ScrollPosition();
				pos.label = pageName;
				pos.edge = ScrollPosition.Edge.Top;

				pageName = null;
			}

			loadRanking(period, cursor, SlideDirection.None, pos, null);
		}
	}

	@Override
	public void onCreate()
	{
		// The grid is destroyed before the base onCreate. Like every grid.get() here, this requires
		// attach to have run.
		grid.get().destroy();
		super.onCreate();
	}

	@Override
	public void onTitleChanged(String id)
	{
		// Adds one heart to the entry with this id, then deactivates the first grid cell whose
		// entry has that id.
		CanvasInfo item = rankings.getItemByName(id);
		if (item != null)
		{
			item.totalHeartNum += 1;
		}

		MainPageRankingGrid g = grid.get();

		for (int n = 0; n < g.cells.size(); n++)
		{
			MainPageRankingGridCell cell = (MainPageRankingGridCell) g.cells.get(n).get();
			CanvasInfo info = rankings.getItem(cell.index);

			if (info != null && info.id.equals(id))
			{
				cell.setActive(false);
				return;
			}
		}
	}

	public void loadRanking(
		RankingPeriod per, String cursor, SlideDirection dir, ScrollPosition pos, CallbackHolder callback)
	{
		// Arguments go in the order runLoadRanking reads them: 0 period, 1 cursor, 2 direction, 3
		// scroll position. The callback may be null because the end steps check for it.
		Command cm = Command.create(RequestType.LoadRanking.ordinal());
		cm.addArg(per);
		cm.addArg(cursor);
		cm.addArg(dir);
		cm.addArg(pos);
		cm.callback = callback;

		data.post(cm);
	}

	@Override
	public void onStart()
	{
		// Syncs the controls with the loaded data. The grid is hidden while an error reason is
		// set, and each paging button is enabled only when its date exists. The span shows one
		// date for Daily or a formatted range otherwise, and is blank when either date is missing.
		errReason.get().refresh();
		if (errReason.get().reason != ErrReasonView.Reason.None)
		{
			grid.get().setVisibility(View.INVISIBLE);
		}
		else
		{
			grid.get().setVisibility(View.VISIBLE);
		}

		sectionBar.get().setSelectSection(period.ordinal());

		nextButton.get().setEnabled(rankings.nextRankingDate != null);
		prevButton.get().setEnabled(rankings.prevRankingDate != null);

		if (rankings.aggregateStartDate != null && rankings.aggregateEndDate != null)
		{
			String txt;

			if (period == RankingPeriod.Daily)
			{
				txt = Utils.formatDate(rankings.aggregateStartDate, "yyyy/MM/dd");
			}
			else
			{
				String start = Utils.formatDate(rankings.aggregateStartDate, "yyyy/MM/dd");
				String end = Utils.formatDate(rankings.aggregateEndDate, "yyyy/MM/dd");

				txt = String.format(getResources().getString(R.string.label_span_form), start, end);
			}

			spanText.get().setText(txt);
		}
		else
		{
			spanText.get().setText(null);
		}
	}

	@Override
	public void onStop()
	{
		// Advances only the head command, by one case. A null head does nothing.
		Command cm = data.get(0);

		if (cm != null)
		{
			RequestType t = RequestType.values()[cm.type];

			switch (t)
			{
			case LoadRanking:
				runLoadRanking(cm);
				break;

			case PurgeList:
				runPurgeList(cm);
				break;

			case DeleteCanvasList:
				runDeleteCanvas(cm);
				break;

			default:
				break;
			}
		}
	}
}
