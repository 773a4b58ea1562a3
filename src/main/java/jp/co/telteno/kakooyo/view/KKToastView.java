/*
 * Shows a short message in a box centred horizontally and placed in the middle, upper third or
 * lower third of the parent ViewBase's frame, then hides it after a set time. Callers do not show
 * or hide directly but post Show, Hide or Erase commands to a BaseSession queue, and processQueue
 * advances the head command one step per call. Each command goes from step 0, which posts view
 * work to the activity's handler, through step 1, which waits, to step 2, set by that work or its
 * fade's end, where commandQueue.finish is called. With the queue empty, processQueue posts a Hide
 * once hideAtMillis has passed, unless the ViewBase's closer is set. init sets the parent and text
 * view references and must run before any command is processed.
 */
package jp.co.telteno.kakooyo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;

public class KKToastView extends LinearLayout {


	/**
	 * コマンド処理グループ
	 */
	private enum CommandType {

		/**
		 * 表示コマンドを処理する
		 */
		Show,

		/**
		 * 非表示コマンドを処理する
		 */
		Hide,

		/**
		 * 非表示コマンドを処理する(コールバック専用)
		 */
		Erase,
	}

	/**
	 * テーマ毎の背景色／文字色の組み合わせを指定する
	 */
	public enum Theme {

		/**
		 * 黒背景ベース
		 */
		Dark,

		/**
		 * 白背景ベース
		 */
		Light,
	}

	/**
	 * 表示位置のタイプを指定する
	 */
	public enum Position {

		/**
		 * 中央
		 */
		Center,

		/**
		 * 上1/3
		 */
		Upper,

		/**
		 * 下1/3
		 */
		Lower,
	}


	/**
	 * 呼び出しを管理するコマンドキュー
	 */
	private BaseSession commandQueue = new BaseSession();

	/**
	 * 表示中かを保持する
	 */
	public boolean isShowing;

	/**
	 * Last shown text, kept so onSizeChanged can recompute the box for the new size.
	 */
	private String message;

	/**
	 * 非表示にする予定時間をミリ秒単位で保持する
	 */
	private long hideAtMillis;

	private WeakReference<ViewBase> viewBaseRef;

	private WeakReference<TextView> textViewRef;

	/**
	 * Last shown position, reused by onSizeChanged; Center until the first show.
	 */
	private Position position = Position.Center;

	public ViewBase getViewBase() {
		return viewBaseRef.get();
	}

	public KKToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初期化
	 * @param viewBase 親のビュー
	 */
	public void init(ViewBase viewBase) {
		viewBaseRef = new WeakReference<ViewBase>(viewBase);
		TextView textView = (TextView) findViewById(R.id.toast_txt);
		textViewRef = new WeakReference<TextView>(textView);
		setVisibility(INVISIBLE);
	}

	/**
	 * コマンドのキューイング::消去
	 * @param callback CallbackHolder
	 */
	public void enqueueErase(CallbackHolder callback) {
		// Type is stored as an ordinal and mapped back through CommandType.values() in
		// processQueue; the callback is dispatched when the command completes, whether or not a
		// toast was showing.
		Command command = Command.create(CommandType.Erase.ordinal());
		command.callback = callback;
		commandQueue.post(command);
	}

	/**
	 * 最適なラベルサイズを計算する
	 * @param position 表示位置
	 * @param text 表示するテキスト
	 * @return 表示領域の位置とサイズを含む矩形
	 */
	private FloatRect computeToastBounds(Position position, String text) {
		Resources resources = getResources();

		// 最適なボックスサイズを計算する
		int fontSizeInt = resources.getDimensionPixelSize(R.dimen.toast_font_size);
		float textWidthFloat = Utils.measureTextWidth(text, (float) fontSizeInt);
		// Returns null when the text measures zero width; showToast rejects null and empty text
		// before calling this.
		if (textWidthFloat == 0) {
			return null;
		}
		int dp8Px = resources.getDimensionPixelSize(R.dimen.dp8);

		// ボックス幅の計算
		int boxWidth = (int) ((textWidthFloat + dp8Px * 2));
		int boxHeight = (int) (fontSizeInt + dp8Px * 2);

		// 表示領域の確認
		ViewBase viewBase = getViewBase();
		int frameWidth = (int) viewBase.frame.width;
		int frameHeight = (int) viewBase.frame.height;

		FloatRect bounds = null;
		switch (position) {
			case Center:
				bounds = new FloatRect(
						(frameWidth - boxWidth) / 2,
						(frameHeight - boxHeight) / 2,
						boxWidth,
						boxHeight
				);
				break;
			case Upper:
				// Upper centres the box in the top third: frameHeight 900 and boxHeight 52 give y
				// = (300-52)/2 = 124; Lower adds two thirds, giving 600+124 = 724.
				int upperHeight = frameHeight / 3;

				bounds = new FloatRect(
						(frameWidth - boxWidth) / 2,
						(upperHeight - boxHeight) / 2,
						boxWidth,
						boxHeight
				);
				break;
			case Lower:
				int lowerHeight = frameHeight / 3;

				bounds = new FloatRect(
						(frameWidth - boxWidth) / 2,
						lowerHeight * 2 + (lowerHeight - boxHeight) / 2,
						boxWidth,
						boxHeight
				);
				break;
		}
		return bounds;
	}

	/**
	 * 表示されていれば再適用する
	 * @param width ビューの横幅
	 * @param height ビューの縦幅
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// Skipped in the layout editor preview, where no toast has been shown.
		if (isInEditMode()) {
			return;
		}
		if (isShowing) {
			FloatRect bounds = computeToastBounds(position, message);
			Utils.applyLayout(textViewRef.get(), bounds.getSize(), bounds.getOrigin());
		}
	}

	/**
	 * コマンドのキューイング::表示
	 * @param theme テーマ
	 * @param position 位置
	 * @param text 表示テキスト
	 * @param durationMillis 表示時間をミリ秒数単位で指定する
	 */
	public void enqueueShow(Theme theme, Position position, String text, int durationMillis) {
		Command command = Command.create(CommandType.Show.ordinal());
		command.addArg(theme);
		command.addArg(position);
		command.addArg(text);
		// Argument order theme, position, text, durationMillis must match the getArg indices read
		// in processShow.
		command.addArg(durationMillis);
		commandQueue.post(command);
	}

	public ActivityBase getActivity() {
		return getViewBase().getActivity();
	}

	/**
	 * 画面表示する
	 * @param theme テーマ
	 * @param position 位置
	 * @param text 表示テキスト
	 */
	public void showToast(Theme theme, Position position, String text) {
		if (text == null) {
			return;
		}
		if (text != null && text.length() == 0) {
			return;
		}
		Resources res = getResources();
		Context context = getActivity().getApplicationContext();

		// テーマカラーを設定
		TextView textView = textViewRef.get();
		switch (theme) {
			case Dark:
				textView.setBackground(getViewBase().getDrawableCompat(R.drawable.toast_bg_dark));
				textView.setTextColor(ContextCompat.getColor(context, R.color.white));
				break;
			case Light:
				textView.setBackground(getViewBase().getDrawableCompat(R.drawable.toast_bg_light));
				textView.setTextColor(ContextCompat.getColor(context, R.color.black));
				break;
		}

		// レイアウトを設定
		FloatRect bounds = computeToastBounds(position, text);
		// Bounds come from the new text and position, so the box resizes to every message.
		Utils.applyLayout(textView, bounds.getSize(), bounds.getOrigin());

		// テキストを設定
		this.position = position;
		textView.setText(text);
		this.message = text;

		// 状態
		setVisibility(View.VISIBLE);
		isShowing = true;
	}

	/**
	 * 非表示にする
	 */
	public void hideToast() {
		// Hides instantly with no fade; the fade belongs to processHide.
		if (isShowing) {
			setVisibility(View.INVISIBLE);
			isShowing = false;
		}
	}

	/**
	 * コマンドのキューイング::非表示
	 */
	public void enqueueHide() {
		Command command = Command.create(CommandType.Hide.ordinal());
		commandQueue.post(command);
	}

	private void processShow(final Command command) {
		switch (command.step) {
			case 0:
				// Advancing to 1 before posting makes later processQueue calls wait in case 1
				// instead of posting the work again.
				command.step += 1;

				CallbackHolder setUp = new CallbackHolder(command) {

					@Override
					public void handle(Object param) {
						Command cmd = (Command) param;
						Theme theme = (Theme) cmd.getArg(0);
						Position position = (Position) cmd.getArg(1);
						String text = (String) cmd.getArg(2);
						//noinspection ConstantConditions
						int durationMillis = (Integer) cmd.getArg(3);

						// 表示しているなら再描画
						if (isShowing) {
							showToast(theme, position, text);
							// Each show restarts the timer: a duration of 2000 ms queues a Hide on
							// the first empty-queue check after two seconds.
							hideAtMillis = System.currentTimeMillis() + durationMillis;
							cmd.step += 1;
							return;
						}

						// トーストを表示
						showToast(theme, position, text);
						hideAtMillis = System.currentTimeMillis() + durationMillis;

						// フェードイン
						final TextView textView = textViewRef.get();
						textView.setAlpha(0);
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0, 1f);
						objectAnimator.setDuration(50L);
						objectAnimator.addListener(new AnimationEndCallback(param) {

							@Override
							public void onAnimationFinished(Animator animator, Object arg) {
								Command cmd1 = (Command) arg;
								// The fade's end moves the command to step 2 so the next
								// processQueue call finishes it.
								cmd1.step += 1;
							}
						});
						objectAnimator.start();
					}
				};
				// View changes run through the activity's handler rather than on the thread
				// calling processQueue.
				new PostedCallback().postCallback(getActivity().handler, setUp);
				break;
			case 1:
				// 待ち状態まち受け
				break;
			case 2:
				// ２．コマンド完了
				commandQueue.finish(command);
				break;
			default:
				break;
		}
	}

	private void processHide(final Command command) {
		switch (command.step) {
			case 0:
				// Nothing to hide, so the command completes at once without posting work.
				if (!isShowing) {
					// 非表示なら何もせず完了
					commandQueue.finish(command);
					break;
				}
				command.step += 1;

				CallbackHolder setUp = new CallbackHolder(command) {

					@Override
					public void handle(Object param) {
						// トーストを非表示
						final TextView textView = textViewRef.get();
						textView.setAlpha(0);
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
								textView,
								"alpha",
								1.0f,
								0
						);
						objectAnimator.setDuration(50L);
						objectAnimator.addListener(new AnimationEndCallback(param) {

							@Override
							public void onAnimationFinished(Animator animator, Object arg) {
								Command cmd = (Command) arg;
								// After the fade the view is hidden and alpha restored to 1 for
								// the next show; clearing hideAtMillis stops processQueue from
								// posting another Hide.
								hideToast();
								textViewRef.get().setAlpha(1);
								hideAtMillis = 0;
								cmd.step += 1;
							}
						});
						objectAnimator.start();
					}
				};
				new PostedCallback().postCallback(getActivity().handler, setUp);
				break;
			case 1:
				// 待ち状態まち受け
				break;
			case 2:
				commandQueue.finish(command);
				break;
			default:
				break;
		}
	}

	/**
	 * Like Hide but without a fade, and the command's callback is dispatched both when nothing was
	 * showing and after the hide completes.
	 */
	private void processErase(final Command command) {
		switch (command.step) {
			case 0:
				if (!isShowing) {
					// 非表示なら何もせず完了
					if (command.callback != null) {
						command.callback.dispatch();
					}
					commandQueue.finish(command);
					break;
				}
				command.step += 1;

				CallbackHolder setUp = new CallbackHolder(command) {
					@Override
					public void handle(Object param) {
						Command cmd = (Command) param;
						hideToast();
						textViewRef.get().setAlpha(1);
						hideAtMillis = 0;
						cmd.step += 1;
					}
				};
				new PostedCallback().postCallback(getActivity().handler, setUp);
				break;
			case 1:
				// 待ち状態まち受け
				break;
			case 2:
				if (command.callback != null) {
					command.callback.dispatch();
				}
				commandQueue.finish(command);
				break;
			default:
				break;
		}
	}

	/**
	 * A view's two threads both call this, one at a time, so each step of the head command and its
	 * callback run once.
	 */
	public synchronized void processQueue() {
		Command command = commandQueue.get(0);
		if (command != null) {
			// The stored ordinal picks the handler; only the head command is advanced, so commands
			// run strictly in posting order.
			switch (CommandType.values()[command.type]) {
				case Show:
					processShow(command);
					break;
				case Hide:
					processHide(command);
					break;
				case Erase:
					processErase(command);
					break;
			}
		} else {
			// commandがnullの時、時間経過チェック
			if (viewBaseRef.get().closer != null) {
				// skip
			} else if (hideAtMillis > 0) {
				// Once posted, the Hide keeps the queue non-empty, so no second Hide is queued
				// before the first finishes and clears hideAtMillis.
				if (System.currentTimeMillis() > hideAtMillis) {
					enqueueHide();
				}
			}
		}
	}

}
