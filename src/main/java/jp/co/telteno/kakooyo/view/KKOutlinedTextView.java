/*
 * Draws one line of text with an outline, set up through setStyle and setText. onDraw strokes the
 * text in the outline color with a line as wide as padding, then fills it on top in the fill
 * color. The text is placed horizontally by the chosen alignment and centered vertically.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.telteno.kakooyo.lib.Utils;

/**
 * テキストの輪郭が縁取られたテキストビュー
 */
public class KKOutlinedTextView extends View {

	// テキストの配置
	public enum Alignment {
		Left,
		Center,
		Right
	}

	// 文字のサイズ
	private int textSize;
	// 文字の色
	private int fillColor;
	// 縁取りの色
	private int outlineColor;
	// 縁取りの幅
	private int padding;
	// テキストの配置
	private Alignment alignment;

	// テキスト
	private String text;

	public KKOutlinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// テキストのスタイルを設定する
	public void setStyle(int textSize, int fillColor, int outlineColor, int padding, Alignment alignment) {
		this.textSize = textSize;
		this.fillColor = fillColor;
		this.outlineColor = outlineColor;
		this.padding = padding;
		this.alignment = alignment;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until setText has been given a non-null string.
		if (text != null) {
			int	width = canvas.getWidth();
			int height = canvas.getHeight();

			int textWidth = (int) Utils.measureTextWidth(text, textSize);

			int x = 0;
			switch (alignment) {
			case Left:
				x = padding;
				break;

			case Right:
				x = width - textWidth - padding;
				break;

			// デフォルトはセンタリング
			default:
			case Center:
				// For example, width 300 and text width 100 put the text at x 100.
				x = (width - textWidth) / 2;
				break;
			}

			Paint	paint = new Paint();
			paint.setAntiAlias(true);
			paint.setTextSize(textSize);

			// ascent is negative, so this centers the baseline. For example, height 100, ascent
			// -30 and descent 8 give (100 + 22) / 2 = 61.
			int y = (int) ((height - (paint.descent() + paint.ascent())) / 2);

			// The stroke is drawn first, so the fill pass covers its inner half and only the outer
			// edge shows as the outline.
			paint.setColor(outlineColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(padding);
			canvas.drawText(text, x, y, paint);

			paint.setColor(fillColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(text, x, y, paint);
		}
	}

	// テキストを設定する
	public void setText(String text) {
		this.text = text;
	}
}
