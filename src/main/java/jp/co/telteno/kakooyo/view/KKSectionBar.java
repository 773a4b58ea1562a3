/*
 * Draws a horizontal bar split into equal-width labelled sections and reports taps on a section
 * other than the current one. onDraw paints in order a translucent gradient behind the selected
 * section, the centred labels, a barColor frame with a rounded hole, a grey rounded outline and
 * the dividers. Drawing and touch handling both derive section edges from the integer split
 * width*i/count, so a tap maps to the section it visibly landed in. The highlighted index changes
 * only through setSections or setSelectSection; a tap only notifies the listener.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;

public class KKSectionBar extends View {

	/**
	 * Labels in display order; the list size sets how many equal-width sections are drawn.
	 */
	private List<String> sections = new ArrayList<String>();
	private int textSize;
	private int barColor;
	/**
	 * Highlighted section index; any value outside 0..size-1 simply draws no highlight.
	 */
	private int selected;

	/**
	 * Receives onCount with the tapped index; while null, touches are still consumed but ignored.
	 */
	private CountListener listener;


	public KKSectionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * セクション情報，文字サイズ，バーの色，選択されているセクション番号を設定する
	 * @param sections セクション情報
	 * @param textSize 文字サイズ
	 * @param barColor バーの色
	 * @param selected 選択されているセクション番号
	 */
	public void setSections(List<String> sections, int textSize, int barColor, int selected) {
		// Entries are appended to the existing list, and unlike setSelectSection no invalidate is
		// requested here.
		for (int i=0; i<sections.size(); i++) {
			this.sections.add(sections.get(i));
		}
		this.textSize = textSize;
		this.barColor = barColor;
		this.selected = selected;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// セクション幅を計算
		int cw = canvas.getWidth();
		int ch = canvas.getHeight();
		int sc = sections.size();
		// Nothing is drawn before layout gives a size or when there are no labels, which also
		// keeps the later divisions by sc away from zero.
		if (cw == 0 || ch == 0 || sc == 0) {
			return;
		}

		// リソースからデータ取得
		Resources res = getResources();
		int padding = res.getDimensionPixelSize(R.dimen.dp1);
		int rad = res.getDimensionPixelSize(R.dimen.sec_bar_radius);

		// 選択状態描画用に LinearGradient シェーダ設定
		if (0 <= selected && selected < sc) {
			// Multiplying before dividing keeps edges exact: cw=300 and sc=4 put section 1 at
			// 75..150 and the last right edge exactly at 300.
			int l = cw * selected / sc;
			int r = cw * (selected+1) / sc;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			int[] rainbow = new int[]{0x40808080, 0x40B0B0B0, 0x40808080};
			Shader shader = new LinearGradient(l, 0, l, ch, rainbow, null, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			canvas.drawRect(new Rect(l, 0, r, ch), paint);
		}

		// 文字列描画
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(0xFFFFFFFF);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this centres the glyphs: ch=40, ascent=-15, descent=4 gives a
		// baseline of (40+15-4)/2 = 25.5.
		float y = (ch - fm.ascent - fm.descent) / 2;
		for (int i=0; i<sc; i++) {
			int l = cw * i / sc;
			int r = cw * (i+1) / sc;
			String text = sections.get(i);
			float tw = paint.measureText(text);
			float x = (l + r - tw) / 2;
			canvas.drawText(text, x, y, paint);
		}

		// ぬきの境界線を描画
		Path path = new Path();
		// The outer rectangle winds clockwise and the rounded inset counter-clockwise, so under
		// the default non-zero fill the inset becomes a hole and only the corners and edge band
		// get barColor.
		path.addRect(0, 0, cw, ch, Path.Direction.CW);
		RectF rt = new RectF(padding, padding, cw-padding, ch-padding);
		path.addRoundRect(rt, rad, rad, Path.Direction.CCW);
		Paint paint1 = new Paint();
		paint1.setColor(barColor);
		paint1.setStyle(Paint.Style.FILL);
		paint1.setAntiAlias(true);
		canvas.drawPath(path, paint1);
		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setColor(0xFF505050);
		paint2.setStyle(Paint.Style.STROKE);
		// The outline stroke width is reused for the dividers below, so both scale with the same
		// dimension.
		paint2.setStrokeWidth(padding);
		Path path2 = new Path();
		rt = new RectF(padding, padding, cw-padding, ch-padding);
		path2.addRoundRect(rt, rad, rad, Path.Direction.CW);
		canvas.drawPath(path2, paint2);

		// セクション間の仕切り線を描画
		for (int i=1; i<sc; i++) {
			int x1 = cw * i / sc;
			int x2 = x1;
			int y1 = padding;
			int y2 = ch - padding;
			canvas.drawLine(x1, y1, x2, y2, paint2);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_UP:
			if (listener == null) {
				break;
			}

			// 選択されるインデックスを計算
			float x = event.getX();
			int w = getWidth();
			int sc = sections.size();
			if (w == 0 || sc == 0) {
				break;
			}
			// Inverse of the drawing split: x=200, w=300, sc=4 gives (int)(800/300) = 2; the
			// clamps catch x at or past either edge, such as x==w giving sc.
			int sel = (int)(sc * x / w);
			if (sel < 0) {
				sel = 0;
			}
			if (sel >= sc) {
				sel = sc - 1;
			}

			// リスナを実行
			if (selected != sel) {
				listener.onCount(sel);
			}
			break;
		default:
			break;
		}
		// Every event is consumed so the view keeps receiving the gesture through ACTION_UP.
		return true;
	}

	/**
	 * セクションバーからのコールバックをどこで受け取るかを設定する
	 * @param listener 選択が切り替わった時のコールバック
	 */
	public void setSectionBarIF(CountListener listener) {
		this.listener = listener;
	}

	/**
	 * 選択するセクション番号を設定する
	 * @param selected 選択するセクション番号
	 */
	public void setSelectSection(int selected) {
		this.selected = selected;
		invalidate();
	}
}
