/*
 * Mutable 2D float point with in-place arithmetic, copying and rotation; each mutator changes this
 * object rather than returning a new one.
 */
package jp.co.telteno.kakooyo.model;

public class FloatPoint {
	public float x;
	public float y;
	
	public FloatPoint() {
		super();
		x = 0.f;
		y = 0.f;
	}
	
	public FloatPoint(float x, float y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	public FloatPoint(FloatPoint dataToCopy) {
		super();
		x = dataToCopy.x;
		y = dataToCopy.y;
	}
	
	public void reset() {
		x = 0.f;
		y = 0.f;
	}
	
	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public void set(FloatPoint dataToCopy) {
		x = dataToCopy.x;
		y = dataToCopy.y;
	}
	
	public boolean equalsPoint(FloatPoint pt) {
		return (x == pt.x) && (y == pt.y);
	}
	
	public void offset(float dx, float dy) {
		x += dx;
		y += dy;
	}
	
	public void add(FloatPoint ptDiff) {
		x += ptDiff.x;
		y += ptDiff.y;
	}
	
	public void truncate() {
		// The cast drops the fraction toward zero, so -1.5 becomes -1, not -2.
		x = (int) x;
		y = (int) y;
	}
	
	public void divide(float dx, float dy) {
		x /= dx;
		y /= dy;
	}
	
	public void rotateAround(float angle, float cx, float cy) {
		// The angle is in degrees and is converted to radians, then the point turns about (cx, cy)
		// by the standard rotation matrix. For example, (1, 0) rotated 90 about (0, 0) gives about
		// (0, 1), inexact by float rounding.
		double ang = Math.PI * 2 * angle / 360.0;
		double x2 = (x - cx) * Math.cos(ang) - (y - cy) * Math.sin(ang) + cx;
		double y2 = (x - cx) * Math.sin(ang) + (y - cy) * Math.cos(ang) + cy;
		x = (float) x2;
		y = (float) y2;
	}
}
