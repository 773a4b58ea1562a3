/*
 * Custom view that draws a bitmap icon stretched into the view minus its margins. When the badge
 * number is not zero, it also draws a red pill with the number in white at the top-right corner.
 * setIconBitmap decodes the bitmap from a resource and recycles the previous one. clearIcon frees
 * it, and while it is null nothing is drawn at all. The setters only store values and do not
 * redraw the view.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * 通知数表示付きアイコンビュー
 */
public class BadgeIconView extends View {

	/**
	 * Text size in pixels for Paint.setTextSize; the badge height is this plus the dp4 dimension.
	 */
	private int badgeFontSize;
	private int badgeColor;
	private int badgeTextColor;
	private int badgeNumber;
	private Bitmap iconBitmap;
	private IconMargin iconMargin;

	public BadgeIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.iconMargin = new IconMargin();
		this.badgeColor = Color.RED;
		this.badgeTextColor = Color.WHITE;
		this.badgeFontSize = 16;
	}

	/**
	 * Frees the bitmap; onDraw then draws nothing until setIconBitmap is called again.
	 */
	public void clearIcon() {
		if(this.iconBitmap != null) {
			this.iconBitmap.recycle();
			this.iconBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no bitmap the badge is skipped too.
		if(this.iconBitmap != null) {
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();
			int iw = this.iconBitmap.getWidth();
			int ih = this.iconBitmap.getHeight();
			// Example: a 100x100 canvas with margins of 10 on each side gives pw = ph = 80. The
			// bitmap is then stretched into the rect (10,10)-(90,90) without keeping its aspect
			// ratio.
			int pw = cw - (this.iconMargin.left + this.iconMargin.right);
			int ph = ch - (this.iconMargin.top + this.iconMargin.bottom);
			// Margins that leave no positive width or height skip the icon, but the badge can
			// still be drawn.
			if(pw > 0 && ph > 0) {
				// アイコン
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				Rect src = new Rect(0, 0, iw, ih);
				Rect dst = new Rect(this.iconMargin.left, this.iconMargin.top, this.iconMargin.left + pw, this.iconMargin.top + ph);
				canvas.drawBitmap(this.iconBitmap, src, dst, paint);
			}
			// Zero hides the badge; a negative number is drawn with its minus sign by
			// String.valueOf.
			if(this.badgeNumber != 0) {
				// バッジ
				Resources resources = this.getResources();
				int dp4 = resources.getDimensionPixelSize(R.dimen.dp4);
				int textSize = this.badgeFontSize;
				// dia is the pill height. The pill is made of two circles of radius dia/2 joined
				// by a rectangle. Its right edge touches the canvas's right edge and its top sits
				// dp2 below the top.
				int dia = textSize + dp4;
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setTextSize(textSize);
				paint.setColor(this.badgeColor);
				paint.setStyle(Paint.Style.FILL);
				// ascent is negative and larger than descent, so this sum is negative. textY
				// therefore puts the baseline below the badge's middle, centring the digits
				// vertically.
				float fontHeight = paint.descent() + paint.ascent();
				String text = String.valueOf(this.badgeNumber);
				float textWidth = Utils.measureTextWidth(text, (float)textSize);
				float x = (float)cw;
				float y = resources.getDimensionPixelSize(R.dimen.dp2);
				float radius = (float)dia / 2.0f;
				// Example: cw = 100, dia = 20 and textWidth = 10 give radius 10, a left centre at
				// 80 and a right centre at 90. The pill then spans x 70 to 100, and it widens
				// leftward as the text grows.
				float circleX1 = x - (textWidth + (float)dia) + radius;
				float circleY1 = y + radius;
				canvas.drawCircle(circleX1, circleY1, radius, paint);
				float circleX2 = x - radius;
				canvas.drawCircle(circleX2, circleY1, radius, paint);
				canvas.drawRect(circleX1, y, circleX2, y + (float)dia, paint);
				paint.setColor(this.badgeTextColor);
				float textY = y + ((float)dia - fontHeight) / 2.0f;
				// Text starts at the left circle's centre; the gap between the two centres equals
				// textWidth, so the digits fill exactly that span.
				canvas.drawText(text, circleX1, textY, paint);
			}
		}
	}

	public void setBadgeFontSize(int fontSize) {
		this.badgeFontSize = fontSize;
	}

	public void setBadgeNumber(int number) {
		this.badgeNumber = number;
	}

	/**
	 * The old bitmap is recycled before decoding, so it must not be drawn anywhere else
	 * afterwards.
	 */
	public void setIconBitmap(int resourceId) {
		if(this.iconBitmap != null) {
			this.iconBitmap.recycle();
			this.iconBitmap = null;
		}
		this.iconBitmap = BitmapFactory.decodeResource(this.getResources(), resourceId);
	}

	public void setIconMargin(IconMargin value) {
		// Keeps the IconMargin instance made in the constructor and fills it through copyFrom.
		this.iconMargin.copyFrom(value);
	}

}
