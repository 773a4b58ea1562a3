/*
 * One-dimensional float interval from start to start + length; intersect returns a new range and
 * leaves both inputs unchanged.
 */
package jp.co.telteno.kakooyo.model;

public class FloatRange {
	public float start;
	public float length;
	
	public FloatRange() {
		super();
	}
	
	public FloatRange(float start, float length) {
		super();
		this.start = start;
		this.length = length;
	}

	public void set(float start, float length) {
		this.start = start;
		this.length = length;
	}
	
	public void set(FloatRange dataToCopy) {
		start = dataToCopy.start;
		length = dataToCopy.length;
	}
	
	public boolean isEmpty() {
		// A zero or negative length counts as empty.
		return length <= 0.f;
	}
	
	public boolean equalsRange(FloatRange range) {
		return (start == range.start) && (length == range.length);
	}
	
	
	public FloatRange intersect(FloatRange other) {
		FloatRange result = new FloatRange();
		
		// r1 and r2 are this range's ends. Ends that only touch do not overlap because the
		// comparisons are strict, and with no overlap the result keeps start 0 and length 0.
		// Example: this 0+10 and other 5+10 give 0<5, 5<10, 10<15, so the result is 5+5.
		float r1 = start;
		float r2 = start + length;
		
		if (r1 < other.start) {
			if (other.start < r2) {
				if (r2 < (other.start + other.length)) {
					// otherが後ろにはみ出す: other.start～r2が重なる
					result.start = other.start;
					result.length = r2 - other.start;
				}
				else {
					// otherが内側に収まる
					result.start = other.start;
					result.length = (other.start + other.length) - other.start;
				}
			}
			// other.startがr2以降なら重ならない
		}
		else {
			if (r1 < (other.start + other.length)) {
				if ((other.start + other.length) < r2) {
					// r1～otherの末尾が重なる
					result.start = r1;
					result.length = (other.start + other.length) - r1;
				}
				else {
					// 自身がotherの内側に収まる
					result.start = r1;
					result.length = r2 - r1;
					
				}
			}
			// otherの末尾がr1以前なら重ならない
			
		}
		
		return result;
	}
}
