/*
 * Mutable axis-aligned rectangle stored as left, top, width and height, with right and bottom
 * derived as left + width and top + height. It builds bounds from points or corners, grows through
 * extendTo, union and inflate, clips through intersection, and converts to Android Rect, RectF and
 * int arrays. Most operations mutate this object; intersection, getSize, getOrigin, getCenter and
 * the converters return new objects. Empty means a width or height at or below zero.
 */
package jp.co.telteno.kakooyo.model;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import jp.co.telteno.kakooyo.lib.Utils;

/**
 * float座標の矩形（左上座標と幅・高さ）
 *
 */
public class FloatRect {
	public float left;
	public float top;
	public float width;
	public float height;

	public FloatRect() {
		super();
	}
	
	public void set(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public void set(FloatRect dataToCopy) {
		left = dataToCopy.left;
		top = dataToCopy.top;
		width = dataToCopy.width;
		height = dataToCopy.height;
	}

	
	public void setFromRect(Rect dataToCopy) {
		left = dataToCopy.left;
		top = dataToCopy.top;
		width = dataToCopy.width();
		height = dataToCopy.height();
	}
	
	/**
	 * The edges are rounded, not the width. Example: left 0.4 and width 1.2 with round give left
	 * 0, right Math.round(1.6) = 2, width 2; without round the casts truncate toward zero, giving
	 * left 0, right 1, width 1.
	 */
	public void snapToPixels(boolean round) {
		int newLeft, newTop, newRight, newBottom;
		
		if (!round) {
			newLeft = (int) left;
			newTop = (int) top;
			newRight = (int) (left + width);
			newBottom = (int) (top + height);
		}
		else {
			newLeft = Math.round(left);
			newTop = Math.round(top);
			newRight = Math.round(left + width);
			newBottom = Math.round(top + height);
		}
		
		left = newLeft;
		top = newTop;
		width = (newRight - newLeft);
		height = (newBottom - newTop);
	}

	public void setFromPoints(List<FloatPoint> points) {
		// Starts from zeros, so an empty list leaves an empty rectangle at the origin. The first
		// point gives a zero-size seed, which extendTo then grows to cover each later point.
		reset();
		
		int ptnum = points.size();
		if (ptnum == 0) {
			return;
		}
		
		FloatPoint pt = points.get(0);
		set(pt.x, pt.y, 0.f, 0.f);
		for (int i = 1; i < ptnum; i++) {
			pt = points.get(i);
			extendTo(pt);
		}
	}
	
	public void setFromPoints(FloatPoint[] points) {
		reset();
		
		if ((points == null) || (points.length <= 0)) {
			return;
		}

		FloatPoint pt = points[0];
		set(pt.x, pt.y, 0.f, 0.f);
		for (int i = 1; i < points.length; i++) {
			pt = points[i];
			extendTo(pt);
		}
	}

	
	
	/**
	 * 拡張
	 * @param pt
	 */
	public void extendTo(FloatPoint pt) {
		// Takes the minimum and maximum of the point against the current edges. The existing
		// rectangle counts as part of the bounds, so it must already be a meaningful seed, as
		// setFromPoints ensures.
		float oldLeft = left;
		float oldRight = left + width;
		float oldTop = top;
		float oldBottom = top + height;
		
		float newLeft = pt.x < oldLeft ? pt.x: oldLeft;
		float newRight = oldRight < pt.x ? pt.x: oldRight;
		float newTop = pt.y < oldTop ? pt.y: oldTop;
		float newBottom = oldBottom < pt.y ? pt.y: oldBottom;
		
		left = newLeft;
		top = newTop;
		width = newRight - newLeft;
		height = newBottom - newTop;
	}
	
	public void setFromCorners(FloatPoint pt1, FloatPoint pt2) {
		float newLeft, newRight, newTop, newBottom;
		
		// Corners may come in either order; each axis is sorted, so width and height never come
		// out negative.
		if (pt1.x <= pt2.x) {
			newLeft = pt1.x;
			newRight = pt2.x;
		}
		else {
			newLeft = pt2.x;
			newRight = pt1.x;
		}
		
		if (pt1.y <= pt2.y) {
			newTop = pt1.y;
			newBottom = pt2.y;
		}
		else {
			newTop = pt2.y;
			newBottom = pt1.y;
		}
		
		left = newLeft;
		top = newTop;
		width = newRight - newLeft;
		height = newBottom - newTop; 
	}

	
	public boolean isEmpty() {
		return (width <= 0.f) || (height <= 0.f);
	}
	
	public FloatSize getSize() {
		return new FloatSize(width, height);
	}
	
	public boolean contains(FloatPoint pt ) {
		// Half-open test: the left and top edges are inside and the right and bottom edges are
		// not, so an empty rectangle contains nothing.
		return ((left <= pt.x) && (pt.x < left + width)
				&& (top <= pt.y) && (pt.y < top +height)); 
	}
	
	/**
	 * 重なり部分の矩形を新しく返す。重ならない軸は0になる。
	 * @param rc
	 * @return
	 */
	public FloatRect intersection(FloatRect rc) {
		// 新しい矩形の座標を求める
		float newLeft = left >= rc.left ? left : rc.left;
		float newTop = top >= rc.top ? top : rc.top;
		float newRight = (left + width) <= (rc.left + rc.width) ? (left + width) : (rc.left + rc.width);
		float newBottom = (top + height) <= (rc.top + rc.height) ? (top + height) : (rc.top + rc.height);
		
		// 重なりがない場合は0にする
		if (newLeft >= newRight) {
			newLeft = newRight = 0.f;
		}
		if (newTop >= newBottom) {
			newTop = newBottom = 0.f;
		}
		
		// Example: this (0,0,10,10) and rc (20,0,5,10) give newLeft 20, which is at least newRight
		// 10. The result is (0,0,0,10), which isEmpty reports as empty but which keeps the
		// vertical overlap.
		FloatRect newRect = new FloatRect(newLeft, newTop, newRight - newLeft, newBottom - newTop);
		return newRect;
	}
	
	public void divide(float dx, float dy) {
		// A zero divisor on either axis leaves the rectangle unchanged instead of producing
		// infinities.
		if ((dx == 0.f) || (dy == 0.f)) {
			return;
		}
		
		left /= dx;
		top /= dy;
		width /= dx;
		height /= dy;
	}
	
	/**
	 * rcを含むように自身を拡張する
	 * @param rc
	 */
	public void union(FloatRect rc) {
		// まず、判定対象の矩形が空のときは判定しない。
		if (rc.isEmpty()) {
			return;
		}
		else if (isEmpty()) {
			set(rc);
			return;
		}

		// Both rectangles are non-empty at this point, so the result is simply the outer bounds of
		// the two.
		float oldLeft = left;
		float oldRight = left + width;
		float oldTop = top;
		float oldBottom = top + height;
		
		float compareLeft = rc.left;
		float compareRight = rc.left + rc.width;
		float compareTop = rc.top;
		float compareBottom = rc.top + rc.height;
		
		float newLeft = oldLeft < compareLeft ? oldLeft : compareLeft;
		float newRight = oldRight > compareRight ? oldRight : compareRight;
		float newTop = oldTop < compareTop ? oldTop : compareTop;
		float newBottom = oldBottom > compareBottom ? oldBottom : compareBottom;

		left = newLeft;
		top = newTop;
		width = newRight - newLeft;
		height = newBottom - newTop;

	}
	
	
	public void inflate(float dx, float dy) {
		// Grows by dx on the left and right and by dy on the top and bottom. Negative values
		// shrink it and can push width or height below zero.
		left -= dx;
		top -= dy;
		width += dx * 2;
		height += dy * 2;
	}
	
	
	public void reset() {
		left = 0.f;
		top = 0.f;
		width = 0.f;
		height = 0.f;
	}

	
	public FloatRect(float left, float top, float width, float height) {
		super();
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public FloatRect(FloatRect dataToCopy) {
		super();
		left = dataToCopy.left;
		top = dataToCopy.top;
		width = dataToCopy.width;
		height = dataToCopy.height;
	}
	
	
	public FloatRect(FloatPoint pt1, FloatPoint pt2) {
		super();
		setFromCorners(pt1, pt2);
	}

	
	public FloatPoint getOrigin() {
		return new FloatPoint(left, top);
	}
	
	public void scale(float dx, float dy) {
		left *= dx;
		top *= dy;
		width *= dx;
		height *= dy;
	}

	
	public Rect toAndroidRect() {
		// Left and top go through Utils.floorToInt, and right and bottom through Utils.ceilToInt.
		// Rect then takes the edges rather than a width and height.
		int intLeft = Utils.floorToInt(left);
		int intTop = Utils.floorToInt(top);
		int intRight = Utils.ceilToInt(left + width);
		int intBottom = Utils.ceilToInt(top + height);
		
		return new Rect(intLeft, intTop, intRight, intBottom);
	}
	
	public void offset(float dx, float dy) {
		left += dx;
		top += dy;
	}
	
	public RectF toRectF() {
		return new RectF(left, top, left + width, top + height);
	}
	
	public FloatPoint getCenter() {
		float x = left + width / 2;
		float y = top + height / 2;
		return new FloatPoint(x, y);
	}
	
	/**
	 * すべて整数値ならtrueを返す
	 * @return
	 */
	public boolean isIntegral() {
		// Compares each value with its int cast, so 2.0 passes and 2.5 fails.
		return (left == (int) left) && (top == (int) top)
				&& (width == (int) width) && (height == (int) height);
	}
	
	public int[] toIntArray() {
		int[] result = new int[4];
		result[0] = (int) left;
		result[1] = (int) top;
		result[2] = (int) width;
		result[3] = (int) height;
		return result;
	}
}
