/*
 * Mutable RGB colour without alpha, each channel an int expected in 0–255. It converts to a packed
 * Android ARGB int with a given alpha, builds from a packed int, and converts to HSV.
 */
package jp.co.telteno.kakooyo.model;

/**
 * Aを持たないRGBカラー
 * 
 */
public class RgbColor {
	public int red;
	public int green;
	public int blue;
	
	public RgbColor() {
		super();
		red = 0;
		green = 0;
		blue = 0;
	}

	
	public void set(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
	
	public void set(RgbColor dataToCopy) {
		red = dataToCopy.red;
		green = dataToCopy.green;
		blue = dataToCopy.blue;
	}
	
	public RgbColor(int red, int green, int blue) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	
	public RgbColor(RgbColor dataToCopy) {
		super();
		red = dataToCopy.red;
		green = dataToCopy.green;
		blue = dataToCopy.blue;
	}

	
	public int toArgb(int alpha) {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	
	/**
	 * Android依存のColor
	 * @param argbColor
	 */
	public RgbColor(int argbColor) {
		super();
		// The top byte of the packed value, its alpha, is discarded.
		red = (argbColor >> 16) & 0xff;
		green = (argbColor >> 8) & 0xff;
		blue = argbColor & 0xff;
	}

	
	public boolean equalsColor(RgbColor c) {
		return (red == c.red) && (green == c.green) && (blue == c.blue);
	}
	
	
	public HsvColor toHsv() {
		HsvColor result = new HsvColor();
		
		
		// Hue comes out in degrees 0–359, chosen by the channel holding the maximum; saturation
		// and value are scaled to 0–255 rather than 0–1. Example: pure red (255,0,0) has max 255
		// and min 0, giving hue 0, saturation 255 and value 255. Any gray gives hue 0 and
		// saturation 0.
		float maxValue = Math.max(red, Math.max(green, blue));
		float minValue = Math.min(red, Math.min(green, blue));

		
		
		result.hue = 0;
		result.saturation = 0;
		result.value = 0;
		
		// Hue
		if (maxValue == minValue) {
			result.hue = 0;
		}
		else if (maxValue == red) {
			// Adding 360 before % 360 wraps a negative result when blue exceeds green; for
			// example, magenta (255,0,255) gives -60 + 360 = 300.
			result.hue = ((int) (60 * (green - blue) / (maxValue - minValue) + 360)) % 360; 
		}
		else if (maxValue == green) {
			result.hue = (int) (60 * (blue - red) / (maxValue - minValue)) + 120; 
		}
		else if (maxValue == blue) {
			result.hue = (int) (60 * (red - green) / (maxValue - minValue)) + 240; 
		}
		
		// Saturation
		if (maxValue == 0) {
			result.saturation = 0;
		}
		else {
			result.saturation = (int) (255 * ((maxValue - minValue) / maxValue));
		}
		
		// Value
		result.value = (int) maxValue;
		
		return result;
	}


	@Override
	public String toString() {
		return String.format("%d,%d,%d", red, green, blue);
	}
}
