/*
 * Runs a modal progress overlay through a queue of commands. show, hide, changeText and
 * setBarPosition each post a Command to a BaseSession, and each call to processCommands advances
 * only the head command. A handler works by step: step 0 posts the view work to the owner
 * activity's handler and moves to step 1. The posted work or the end of its animation moves the
 * command to step 2, which dispatches the caller's callback and finishes the command. bind must
 * run first, because every handler dereferences the owner, panel, text and bar references it sets.
 */
package jp.co.telteno.kakooyo.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class KKProgressView extends LinearLayout implements View.OnClickListener {
	// コマンドの種類
	private enum CommandType {
		Show,
		Hide,
		ChangeText,
		SetBarPos
	}

	private WeakReference<ViewBase> owner;
	private WeakReference<View> panel;
	private WeakReference<TextView> textView;
	private WeakReference<ProgressBar> progressBar;
	/**
	 * -1 means the bar is hidden and not yet started. show sets it to -1, and the first bar move
	 * resets it to 0.
	 */
	private int progress;

	private BaseSession queue = new BaseSession();

	public KKProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// プログレスバーを表示する
	private void handleShow(final Command command) {
		// Step 1 waits while the posted fade runs, and the animation listener moves the command to
		// step 2.
		switch (command.step) {
		case 0:
			command.step++;

			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object obj) {
					Command command = (Command)obj;
					String s = (String)command.getArg(0);

					TextView view = textView.get();
					// A null string hides the text line instead of showing empty text.
					if (s != null) {
						view.setText(s);
						view.setVisibility(VISIBLE);
					} else {
						textView.get().setVisibility(GONE);
					}

					progressBar.get().setVisibility(GONE);
					progress = -1;
					setVisibility(VISIBLE);

					// 透明からアニメーションさせる
					panel.get().setAlpha(0.0f);
					AnimatorSet set = new AnimatorSet();
					ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(panel.get(), "alpha", 0.0f, 1.0f);
					alphaAnim.addListener(new AnimationEndCallback(obj) {
						@Override
						public void onAnimationFinished(Animator anim, Object obj) {
							((Command) obj).step++;
						}
					});
					alphaAnim.setDuration(200);
					AnimatorSet.Builder builder = set.play(alphaAnim);

					// 背景色をアニメーションさせる
					ValueAnimator valAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0x40000000);
					valAnim.setDuration(200);
					valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							setBackgroundColor((Integer)animation.getAnimatedValue());
						}
					});
					builder.with(valAnim);

					set.start();
				}
			});
			break;

		case 1:
			break;

		case 2:
			if (command.callback != null) {
				command.callback.dispatch();
			}
			queue.finish(command);
			break;

		default:
			break;
		}
	}

	// プログレスバーを隠す
	private void handleHide(final Command command) {
		switch (command.step) {
		case 0:
			command.step++;

			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object obj) {
					// If the view is already hidden, the command skips the animation and moves
					// straight to step 2.
					if (KKProgressView.this.getVisibility() == View.VISIBLE) {
						AnimatorSet set = new AnimatorSet();
						ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(panel.get(), "alpha", 1.0f, 0.0f);
						alphaAnim.addListener(new AnimationEndCallback(obj) {
							@Override
							public void onAnimationFinished(Animator anim, Object obj) {
								// The view is made GONE only once the fade has ended.
								KKProgressView.this.setVisibility(View.GONE);
								((Command) obj).step++;
							}
						});
						alphaAnim.setDuration(200);
						AnimatorSet.Builder builder = set.play(alphaAnim);

						ValueAnimator valAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0x40000000, 0);
						valAnim.setDuration(200);
						valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								setBackgroundColor(((Integer)animation.getAnimatedValue()).intValue());
							}
						});
						builder.with(valAnim);
						set.start();
					} else {
						((Command) obj).step++;
					}
				}
			});
			break;

		case 1:
			break;

		case 2:
			if (command.callback != null) {
				command.callback.dispatch();
			}
			queue.finish(command);
			break;

			default:
				break;
		}
	}

	private void handleChangeText(final Command command) {
		switch (command.step) {
		case 0:
			// While the overlay is hidden, the command completes at once and the text is left
			// unchanged.
			if (getVisibility() == VISIBLE) {
				command.step++;

				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command){
					@Override
					public void handle(Object obj) {
						Command command = (Command)obj;

						// テキストを変更する
						String s = (String)command.getArg(0);
						TextView view = textView.get();
						if (s != null) {
							view.setText(s);
							view.setVisibility(VISIBLE);
						} else {
							textView.get().setVisibility(GONE);
						}

						// No animation is involved, so the posted work itself moves the command to
						// step 2.
						command.step++;
					}
				});
			} else {
				if (command.callback != null) {
					command.callback.dispatch();
				}
				queue.finish(command);
			}
			break;

		case 1:
			break;

		case 2:
			if (command.callback != null) {
				command.callback.dispatch();
			}
			queue.finish(command);
			break;

		default:
			break;
		}
	}

	private ViewBase getOwner() {
		return owner.get();
	}

	private void handleSetBarPos(final Command command) {
		switch (command.step) {
		case 0:
			command.step++;

			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command){
				@Override
				public void handle(Object obj) {
					Command command = (Command)obj;

					// 目標位置まで少しずつ進める
					if (progress == -1) {
						progress = 0;
						progressBar.get().setMax(100);
						progressBar.get().setVisibility(View.VISIBLE);
					}

					int limit = (Integer)command.getArg(0);
					// Each round adds 2 and clamps to the target. For example, from 0 toward 5 the
					// bar goes 2, 4, then 5 and finishes; a target below the current value jumps
					// straight down to it.
					progress +=2;
					if (progress >= limit)
					{
						progress = limit;
					}
					progressBar.get().setProgress(progress);

					if (progress == limit)
					{
						if (command.callback != null) {
							command.callback.dispatch();
						}
						queue.finish(command);
					} else {
						// Going back to step 0 makes the next processCommands post another
						// increment; while one is pending, step 1 falls to the default case and
						// does nothing.
						command.step--;
					}
				}
			});

			break;

		default:
			return;
		}
	}

	private ActivityBase getActivity() {
		return getOwner().getActivity();
	}

	public void detach() {
		setOnClickListener(null);
	}

	// プログレスバーの進行状態を指定した位置にする(アニメーションする)
	public void setBarPosition(int pos, CallbackHolder callback) {
		// The ordinal is stored as the command type and decoded with CommandType.values() in
		// processCommands, so the enum order must stay fixed.
		Command command = Command.create(CommandType.SetBarPos.ordinal());
		command.addArg(Integer.valueOf(pos));
		command.callback = callback;
		queue.post(command);
	}

	// プログレスバーを表示する
	public void show(String str, CallbackHolder callback) {
		Command command = Command.create(CommandType.Show.ordinal());
		command.addArg(str);
		command.callback = callback;
		queue.post(command);
	}

	public void bind(ViewBase owner) {
		this.owner = new WeakReference<>(owner);

		View panel = findViewById(R.id.prog_panel);
		this.panel = new WeakReference<>(panel);

		TextView text = (TextView)findViewById(R.id.prog_text);
		this.textView = new WeakReference<>(text);

		ProgressBar bar = (ProgressBar)findViewById(R.id.prog_bar);
		progressBar = new WeakReference<>(bar);

		// Starting GONE matters, because hide only animates when the view is visible.
		setVisibility(GONE);

		// Registering a listener makes the view clickable, so touches on the shown overlay are
		// taken by it.
		setOnClickListener(this);
	}

	// プログレスバーを隠す
	public void hide(CallbackHolder callback) {
		Command command = Command.create(CommandType.Hide.ordinal());
		command.callback = callback;
		queue.post(command);
	}

	// 表示するテキストを変更する
	// str	変更するテキスト
	public void changeText(String str, CallbackHolder callback) {
		Command command = Command.create(CommandType.ChangeText.ordinal());
		command.addArg(str);
		command.callback = callback;
		queue.post(command);
	}


	@Override
	public void onClick(View v) {
	}

	public boolean isBusy() {
		return queue.isBusy();
	}

	public void processCommands() {
		// Only the head of the queue is looked at, so commands run strictly in posting order.
		Command command = queue.get(0);
		if (command != null) {
			CommandType ctype = CommandType.values()[command.type];

			switch (ctype) {
			case Show:
				handleShow(command);
				break;

			case Hide:
				handleHide(command);
				break;

			case ChangeText:
				handleChangeText(command);
				break;

			case SetBarPos:
				handleSetBarPos(command);
				break;

			default:
				break;
			}
		}
	}
}
