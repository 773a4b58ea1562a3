/*
 * Draws one bitmap centred in the view. The view owns that bitmap: replacing or clearing it
 * recycles the old one.
 */
package jp.co.telteno.kakooyo.canvas.panel.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PanelBrushGridCellBg extends View {
	private Bitmap bitmap;

	public PanelBrushGridCellBg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearBitmap() {
		// getBitmap hands out this same instance, so callers must stop using it once it is cleared
		// or replaced here.
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			if (bitmap != null) {
				float canvasWidth = canvas.getWidth();
				float canvasHeight = canvas.getHeight();
				// Centring offset: on a 100-pixel canvas, an 80-pixel bitmap is drawn at x = (100
				// - 80) / 2 = 10.
				float x = (canvasWidth - bitmap.getWidth()) / 2;
				float y = (canvasHeight - bitmap.getHeight()) / 2;

				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				canvas.drawBitmap(bitmap, x, y, paint);
			}
		} catch(Exception e) {
		}
	}

	public void setBitmap(Bitmap bitmap) {
		clearBitmap();
		this.bitmap = bitmap;
	}
}
