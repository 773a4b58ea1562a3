/*
 * Lists the canvas chat cache as variable-height message cells and drives a slide-open animation
 * for one message at a time. setPanel must run first: every lookup goes through the panel
 * reference it stores, down to the canvas and the app root. Cell height follows the measured
 * message body, and cells are matched to cache entries by message number. getCellBounds is a small
 * state machine polled repeatedly: it slides the chosen cell, clears the selection marks, and
 * returns true once the whole sequence has finished.
 */
package jp.co.telteno.kakooyo.canvas.panel.chat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.TopItemList;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.Message;
import jp.co.telteno.kakooyo.view.KKListView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKTextView;

public class PanelChatChat extends KKListView {
	private int animState = 0;	// 0:idle, 1:sliding, 2:slide done, 3:resetting cells, 4:finished
	private WeakReference<PanelChat> panelRef;

	/**
	 * Returns the canvas view reached through the stored panel; chatCache on that canvas is the
	 * data source for every count and lookup here.
	 */
	public CanvasView createShowAnimations() {
		return asScrollView().getCanvas2();
	}

	public AppRoot getActivityHost() {
		return createShowAnimations().getBaseManager();
	}

	public PanelChat asScrollView() {
		return panelRef.get();
	}

	public void setPanel(PanelChat panel) {
		panelRef = new WeakReference<>(panel);
		// The panel reference has to be stored before setup, because createShowAnimations reads
		// it.
		super.setup(createShowAnimations());
	}

	public PanelChatChat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setUpdating(boolean updating) {
		// Passes the updating flag to the thumbnail loader's focus handling.
		getActivityHost().thumbLoader.onFocusChanged(updating);
	}

	@Override
	public int getCellCount() {
		return createShowAnimations().chatCache.size();
	}

	@Override
	public FloatSize getCellSize(int index) {
		// A missing message gives a cell of height 0.
		Message chat = createShowAnimations().chatCache.getItem(index);
		int height = 0;

		if(chat != null) {
			int paddingV;
			int fontSize = getResources().getDimensionPixelSize(R.dimen.dp14);
			float limitW = getBodyLimitW();
			FloatSize bitmapSize = KKTextView.measureTextSize(chat.body, fontSize, limitW);
			paddingV = getResources().getDimensionPixelSize(R.dimen.dp44);
			paddingV += getResources().getDimensionPixelSize(R.dimen.dp8);

			// The height is the body text measured at dp14 within the body width, plus a dp44 and
			// a dp8 padding.
			height = (int)bitmapSize.height + paddingV;
		}

		return new FloatSize((int)cellSize.width, height);
	}

	@Override
	public int getCellTypeAt(int index) {
		TopItemList list = createShowAnimations().chatCache;

		if(index >= 0 && index < list.size()) {
			Message item = list.getItem(index);
			for(int i=0; i<cells.size(); i++) {
				PanelChatChatCell cell = (PanelChatChatCell) cells.get(i).get();
				// The answer is the position of the live cell holding the same message number, not
				// a type code; -1 means none holds it or the index is outside the cache.
				if (item.number == cell.cellData.number)
					return i;
			}
		}

		return -1;
	}

	@Override
	public KKScrollCellView createCell() {
		return (KKScrollCellView)getActivity().getLayoutInflater().inflate(R.layout.panel_chat_chat_cell, null);
	}

	@Override
	public int getNewCellIndex(int position) {
		// -2 means the cell position is out of range; -1 means the cell's message is no longer in
		// the cache.
		if(position < 0 || position >= cells.size()) return -2;

		int newIndex = -1;
		PanelChatChatCell cell = (PanelChatChatCell)cells.get(position).get();
		TopItemList list = createShowAnimations().chatCache;

		for(int i=0; i<list.size(); i++) {
			if(list.getItem(i).number == cell.cellData.number) {
				newIndex = i;
				break;
			}
		}

		return newIndex;
	}

	/**
	 * The argument is compared with each cell's message number. The first call starts the slide
	 * and returns false; once the animations end, the state is 2. A second call returns false,
	 * posts a callback that clears the selection marks, and the state then reaches 4. A third call
	 * returns true and resets the state to 0. Calls made while a step is still running return
	 * false.
	 */
	public boolean getCellBounds(final int position) {
		Handler handler;
		CallbackHolder callback;
		PostedCallback receiver;

		switch(animState) {
			case 1:
			case 3:
				return false;

			case 2:
				// This step moves the state to 3 straight away, so polls during the cleanup return
				// false until the posted callback moves it to 4.
				animState++;

				receiver = new PostedCallback();
				handler = getActivityHost().getActivity().handler;
				callback = new CallbackHolder(Integer.valueOf(position)) {
					@Override
					public void handle(Object value) {
						for(int i=0; i<cells.size(); i++) {
							PanelChatChatCell cell = (PanelChatChatCell)cells.get(i).get();
							if(cell.selected) {
								cell.setActive(false);
								cell.selected = false;
							}
						}
						animState++;
					}
				};

				receiver.postCallback(handler, callback);
				return false;

			case 0:
				// The state becomes 1 before the slide is posted, so polls made before the
				// animation ends return false.
				animState++;

				receiver = new PostedCallback();
				handler = getActivityHost().getActivity().handler;
				callback = new CallbackHolder(Integer.valueOf(position)) {
					@Override
					public void handle(Object value) {
						int cellId = (Integer)value;
						List<Animator> alist = new ArrayList<>();

						// slide the tapped cell and close any other open one
						for(int i=0; i<cells.size(); i++) {
							PanelChatChatCell cell = (PanelChatChatCell)cells.get(i).get();

							ObjectAnimator animator = null;
							// Tapping the cell again toggles it closed. Any other open cell is
							// closed, so at most one cell stays swiped.
							if(cell.cellData.number == cellId) {
								cell.swiped = !cell.swiped;
								animator = cell.createSlideAnimator(cell.swiped);
								cell.selected = true;
							} else if(cell.swiped) {
								cell.swiped = false;
								animator = cell.createSlideAnimator(cell.swiped);
								cell.selected = true;
							}
							if(animator != null) alist.add(animator);
						}

						// Only the first animator's end advances the state. All the animators are
						// started together in one set.
						if(alist.size() != 0) {
							alist.get(0).addListener(new AnimationEndCallback(null) {
								@Override
								public void onAnimationFinished(Animator animation, Object callback) {
									animState++;
								}
							});

							final AnimatorSet set = new AnimatorSet();
							set.playTogether(alist);
							set.start();
						} else {
							// When no cell needed to move, the state goes straight to slide done.
							animState++;
						}
					}
				};

				receiver.postCallback(handler, callback);
				return false;

			// Returning true here also resets the state, so the next call begins a new sequence.
			case 4:
				animState = 0;
				return true;

			default:
				return false;
		}
	}

	public float getBodyLimitW() {
		// The body width is the cell width less dp8.
		int paddingV = getResources().getDimensionPixelSize(R.dimen.dp8);
		return cellSize.width - paddingV;
	}
}
