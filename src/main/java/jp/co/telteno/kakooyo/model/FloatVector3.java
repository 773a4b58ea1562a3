/*
 * Mutable three-component float vector that can be built from a FloatPoint plus a z value and
 * flattened back to a point.
 */
package jp.co.telteno.kakooyo.model;

/**
 * 3次元ベクトルとか座標とか
 * 
 * 
 */
public class FloatVector3 {
	public float x;
	public float y;
	public float z;
	
	public FloatVector3() {
		super();
	}
	
	public FloatVector3(float x, float y, float z) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public FloatVector3(FloatPoint ptXy, float z) {
		super();
		this.x = ptXy.x;
		this.y = ptXy.y;
		this.z = z;
	}

	public FloatVector3(FloatVector3 dataToCopy) {
		super();
		x = dataToCopy.x;
		y = dataToCopy.y;
		z = dataToCopy.z;
	}
	
	public FloatPoint toFloatPoint() {
		// Drops z; only x and y go into the new point.
		return new FloatPoint(x, y);
	}
	
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void set(FloatVector3 dataToCopy) {
		x = dataToCopy.x;
		y = dataToCopy.y;
		z = dataToCopy.z;
	}
}
