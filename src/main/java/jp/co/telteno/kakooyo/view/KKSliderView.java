/*
 * Implements a slider as a FrameLayout whose children sldr_thumb and sldr_bg are located by
 * findViews, which has to run before touches, setEnabled or getBackgroundView are used. A touch
 * position, clamped to the track inside the background's margins, is mapped linearly onto
 * minValue..maxValue and stored in value; refreshThumb then maps value back to a point and
 * translates the thumb so its centre sits there. Subclasses hook into the gesture through the
 * empty onDrag methods and can refuse it through canDrag. The dragging flag links a DOWN to the
 * MOVE, UP and CANCEL events that follow.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.IconMargin;

public class KKSliderView extends FrameLayout {


	/**
	 * スライダの向きを表す
	 */
	public boolean vertical;

	/**
	 * 最小値
	 */
	public int minValue;
	/**
	 * 最大値
	 */
	public int maxValue;
	/**
	 * 現在値
	 */
	public int value;

	/**
	 * つまみ画像アイコン
	 */
	private WeakReference<View> thumbRef;

	/**
	 * スライダの背景
	 */
	private WeakReference<View> backgroundRef;

	/**
	 * True from an accepted ACTION_DOWN until UP, POINTER_UP or CANCEL; other events are ignored
	 * while false.
	 */
	private boolean dragging;


	public KKSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns early without references or with an empty range, since minValue==maxValue would
	 * divide by zero below.
	 */
	private void updateThumbPosition(int fullWidth, int fullHeight) {
		if (thumbRef == null || backgroundRef == null) {
			return;
		}
		if (minValue == maxValue) {
			return;
		}

		// 背景余白を取得
		IconMargin margin = Utils.getMargins(backgroundRef.get());
		int marginLeft = margin.left;
		int marginTop = margin.top;
		// These are far-edge coordinates, not widths: fullWidth 200 with a right margin of 20
		// gives 180.
		int marginRight = fullWidth - margin.right;
		int marginBottom = fullHeight - margin.bottom;

		// スライダ方向に合わせて座標を計算
		int x;
		int y;
		if (!vertical) {
			// With track 20..180, range 0..100 and value 25, x = 160*25/100+20 = 60; the other
			// axis takes the track's midpoint.
			x = (marginRight - marginLeft) * (value - minValue) / (maxValue - minValue) + marginLeft;
			y = (marginTop + marginBottom) / 2;
		} else {
			x = (marginLeft + marginRight) / 2;
			y = marginTop + (marginBottom - marginTop) * (value - minValue) / (maxValue - minValue);
		}

		// つまみの座標を設定
		View thumb = thumbRef.get();
		int width = thumb.getWidth();
		int height = thumb.getHeight();
		// Subtracting half the thumb's size puts its centre, not its corner, on the computed
		// point.
		thumb.setTranslationX(x-width/2);
		thumb.setTranslationY(y-height/2);
	}

	/**
	 * Only updates value; onTouchEvent calls the drag hook and refreshThumb after it.
	 */
	public void updateValueFromTouch(int x, int y) {
		if (thumbRef == null || backgroundRef == null) {
			return;
		}

		// 背景余白を取得
		IconMargin padding = Utils.getMargins(backgroundRef.get());
		int marginLeft = padding.left;
		int marginTop = padding.top;
		int marginRight = getWidth() - padding.right;
		int marginBottom = getHeight() - padding.bottom;

		// スライダ方向に合わせて値を計算
		int value;
		if (!vertical) {
			// A zero-length track leaves value unchanged rather than dividing by zero.
			if (marginRight == marginLeft) {
				return;
			}
			if (x < marginLeft) {
				x = marginLeft;
			}
			if (x > marginRight) {
				x = marginRight;
			}
			// Integer division truncates: x=60 on track 20..180 with range 0..100 gives 40*100/160
			// = 25.
			value = (x - marginLeft) * (maxValue-minValue) / (marginRight-marginLeft) + minValue;
		} else {
			if (marginBottom == marginTop) {
				return;
			}
			if (y < marginTop) {
				y = marginTop;
			}
			if (y > marginBottom) {
				y = marginBottom;
			}
			value = (y - marginTop) * (maxValue-minValue) / (marginBottom-marginTop) + minValue;
		}

		this.value = value;
	}


	/*
	 * スライダドラッグのインプリメント
	 */
	public void onDragStart() { };		// ドラッグ開始
	public void onDragMove() { };		// ドラッグ移動(値変更)
	public void onDragEnd() { };		// ドラッグ終了
	public void onDragCancel() { };		// ドラッグキャンセル
	/**
	 * Overridable veto checked on ACTION_DOWN; returning false ignores the whole gesture.
	 */
	public boolean canDrag() {			// ドラッグ可能か？
		return true;
	}


	/**
	 * Calls get directly, so findViews has to have run first.
	 */
	public View getBackgroundView() {
		return backgroundRef.get();
	}

	public void findViews() {
		View thumb = findViewById(R.id.sldr_thumb);
		thumbRef = new WeakReference<View>(thumb);

		View background = findViewById(R.id.sldr_bg);
		backgroundRef = new WeakReference<View>(background);
	}

	public void refreshThumb() {
		updateThumbPosition(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		updateThumbPosition(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled slider still consumes touches, so they do not pass to views beneath it.
		if (!isEnabled()) {
			return true;
		}
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		// Lifting a secondary pointer also ends the drag, using the coordinates of the event's
		// first pointer.
		case MotionEvent.ACTION_POINTER_UP:
			if (!dragging) {
				break;
			}
			updateValueFromTouch(x, y);
			onDragEnd();
			refreshThumb();
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) {
				break;
			}
			updateValueFromTouch(x, y);
			onDragCancel();
			refreshThumb();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				break;
			}
			updateValueFromTouch(x, y);
			onDragMove();
			refreshThumb();
			break;
		case MotionEvent.ACTION_DOWN:
			if (dragging) {
				break;
			}
			if (!canDrag()) {
				break;
			}
			// The flag is set before the first update so the following MOVE events are accepted.
			dragging = true;
			updateValueFromTouch(x, y);
			onDragStart();
			refreshThumb();
			break;
		}
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		float alpha;
		if (enabled) {
			// Disabling hides the thumb and dims the whole slider to a quarter opacity; enabling
			// restores both.
			thumbRef.get().setVisibility(View.VISIBLE);
			alpha = 1.0f;
		} else {
			thumbRef.get().setVisibility(View.INVISIBLE);
			alpha = 0.25f;
		}
		setAlpha(alpha);
		super.setEnabled(enabled);
	}
}
