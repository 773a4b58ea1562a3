/*
 * Mutable float width and height pair with copy, comparison and rounding helpers.
 */
package jp.co.telteno.kakooyo.model;

public class FloatSize {
	public float width;
	public float height;
	
	public FloatSize() {
		super();
	}

	public FloatSize(float width, float height) {
		super();
		this.width = width;
		this.height = height;
	}
	
	public FloatSize(FloatSize dataToCopy) {
		width = dataToCopy.width;
		height = dataToCopy.height;
	}
	
	public void set(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public void set(FloatSize dataToCopy) {
		width = dataToCopy.width;
		height = dataToCopy.height;
	}
	
	
	public boolean isEmpty() {
		// Only an exact zero counts as empty; a negative dimension does not, unlike
		// FloatRect.isEmpty, which tests at or below zero.
		return (width == 0.f) || (height == 0.f);
	}
	
	public boolean isIntegral() {
		return (width == ((int) width)) && (height == ((int) height));
	}
	
	public boolean equalsDimensions(float w, float h) {
		return (width == w) && (height == h); 
	}
	
	public boolean equalsSize(FloatSize size) {
		return (width == size.width) && (height == size.height);
	}
	
	public void round() {
		// Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
		width = (float) Math.round(width);
		height = (float) Math.round(height);
	}
}
