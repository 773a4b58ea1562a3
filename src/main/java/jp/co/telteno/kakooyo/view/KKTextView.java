package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.FloatSize;

public class KKTextView extends LinearLayout {


	/**
	 * テキスト配置コード
	 */
	public enum Alignment {
		Left,	// 左寄せ
		Right,	// 右寄せ
		Center,	// 中央寄せ
	}


	/**
	 * リンクを位置・長さとURLの組で管理するためのデータ構造
	 */
	private class Link {
		/**
		 * Offsets in chars within the full text passed to setText, not within a wrapped line.
		 */
		FloatRange range = new FloatRange();
		String url;
	}

	/**
	 * リンクタップを処理するための ClickableSpan
	 */
	private class LinkSpan extends ClickableSpan {
		/**
		 * Index into links, valid only until the next setText clears and rebuilds the list.
		 */
		private int linkIndex;
		public LinkSpan(int i) {
			linkIndex = i;
		}
		@Override
		public void onClick(View widget) {
			// listenerRef stays null until setIF is called, and taps are ignored until then.
			if (listenerRef != null) {
				listenerRef.get().onText(links.get(linkIndex).url);
			}
		}
	}

	/**
	 * URLの一部とみなす文字コード（半角記号文字＋半角英数字）
	 * ! # $ & + , / : ; = ? @ [ ] _ - . ~ 0..9 A..Z a..z
	 */
	private final static int urlCharCodes[] = new int[]{
		0x21, 0x23, 0x24, 0x26, 0x2B, 0x2C, 0x2F, 0x3A, 0x3B, 0x3D,
		0x3F, 0x40, 0x5B, 0x5D, 0x5F, 0x2D, 0x2E, 0x7E, 0x30, 0x31,
		0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42,
		0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C,
		0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56,
		0x57, 0x58, 0x59, 0x5A, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66,
		0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0x70,
		0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A,
	};

	/**
	 * 検出したリンクを記憶しておくためのリスト
	 */
	private List<Link> links = new ArrayList<Link>();

	/**
	 * URL文字列の終了位置を探す
	 * @param text 文字列
	 * @param start URL文字列の途中にあると期待される文字位置(char単位)
	 * @return URL文字列の直後の文字位置(char単位)
	 */
	private int findUrlEnd(String text, int start) {
		int len = text.length(); // char単位
		int i;
		for (i=start; i<len; i++) {
			// 文字コードによって終端かを判定
			char c = text.charAt(i);
			// Characters above 0x80 end the URL at once; any other character ends it unless it
			// matches an entry in urlCharCodes.
			if (c > 0x80) {
				return i;
			}
			int j;
			for (j=0; j<urlCharCodes.length; j++) {
				if (c == urlCharCodes[j]) {
					break;
				}
			}
			// j reaches the table length only when no entry matched, so position i is the first
			// character after the URL.
			if (j == urlCharCodes.length) {
				return i;
			}
		}
		// 最後まで文字列が続いていた場合には最終文字の直後を返す
		return i;
	}

	/**
	 * リンクを検出する；位置の範囲とURLの組で管理する
	 * @param text 複数行文字列
	 */
	private void parseLinks(String text) {
		// テキスト全体でURLを検出
		links.clear();
		int len = text.length(); // char単位
		int start = 0;
		// Each pass records the earliest scheme at or after start and resumes after its end, so
		// links come out in text order without overlap.
		while (start< len) {
			// Char位置を探す; 該当文字がない場合は-1
			int httpstart2 = text.indexOf("http://", start); // char単位(-1の可能性あり)
			int httpstart3 = text.indexOf("https://", start); // char単位(-1の可能性あり)
			int httpstart = -1;
			if (httpstart2 == -1) {
				httpstart = httpstart3;
			} else {
				if (httpstart3 == -1) {
					httpstart = httpstart2;
				} else {
					httpstart = Math.min(httpstart2, httpstart3);
				}
			}
			// HTTPの文字列がないなら処理おわり
			if (httpstart == -1) {
				break;
			}

			// URLの終了位置を取得
			int httpend = findUrlEnd(text, httpstart); // char単位
			// LinkListに追加
			Link link = new Link();
			link.url = text.substring(httpstart, httpend);
			link.range.start = httpstart;
			link.range.length = httpend-httpstart;
			links.add(link);
			// 次回検索ポイント
			start = httpend;
		}
	}

	/**
	 * Result of the last wrapText call made by setText, one entry per child TextView.
	 */
	public String[] lines;
	private WeakReference<Context> contextRef;
	private WeakReference<TextListener> listenerRef;


	public KKTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		contextRef = new WeakReference<Context>(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * テキストを指定の文字サイズと幅に適合するよう分割する
	 * @param text テキスト(改行で段落に分割する)
	 * @param textSize 文字サイズ
	 * @param width 幅
	 */
	public static String[] wrapText(String text, float textSize, float width) {
		// Greedy per-character wrap: the piece from begin grows by one char until it measures at
		// least width, then is cut before that char, which starts the next line.
		List<String> list = new ArrayList<String>();

		// Null or empty text yields an empty array.
		if (text == null || text.length() <= 0) {
			return list.toArray(new String[]{});
		}

		Paint paint = new Paint();
		paint.setTextSize(textSize);

		// 改行で段落に分けて処理
		String[] sliptPagraphs = text.split("\n");
		for (int p=0; p<sliptPagraphs.length; p++) {
			int len = sliptPagraphs[p].length();
			int begin = 0;
			for (int end=1; end<=len; end++) {
				float w = paint.measureText(sliptPagraphs[p].substring(begin, end));
				// The test is <=, so reaching width exactly also cuts: if 'abc' measures 100 with
				// width 100, 'ab' becomes a line and 'c' starts the next.
				if (width <= w) {
					String substr = sliptPagraphs[p].substring(begin, end-1);
					list.add(substr);
					begin = end-1;
				}
			}
			// 最後の断片を格納
			String substr = sliptPagraphs[p].substring(begin);
			list.add(substr);
		}

		return list.toArray(new String[]{});
	}

	/**
	 * 指定のテキストをFontMetricに基いて指定の文字サイズと幅に適合させた場合に必要な最大サイズを計算する
	 * @param text テキスト
	 * @param textSize 文字サイズ
	 * @param width 幅
	 */
	public static FloatSize measureTextSize(String text, float textSize, float width) {
		FloatSize textSize2 = new FloatSize();

		String[] lines = wrapText(text, textSize, width);
		float w = 0;
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Height is the line count times the font's top-to-bottom span, the same per-line height
		// setText gives each TextView; w becomes the widest line.
		float h = (fontMetrics.bottom - fontMetrics.top) * lines.length;

		for (int i=0; i<lines.length; i++) {
			float w2 = paint.measureText(lines[i]);
			if (w2 > w) {
				w = w2;
			}
		}
		textSize2.set(w, h);
		return textSize2;
	}

	/**
	 * 子Viewにテキストを内包させる
	 * @param text 内包させたいテキスト
	 * @param textSize 文字サイズ
	 * @param width 幅
	 * @param fontColor 色; ARGB形式の整数値
	 * @param alignment text寄せモード．
	 * @param bodyFlag 文字列にリンクを対応させるかのフラグ；trueなら対応させる
	 */
	public void setText(String text, float textSize, float width, int fontColor, Alignment alignment, boolean bodyFlag) {
		// 前回のリンク情報は破棄
		links.clear();
		// テキスト内のリンクを検出
		if (bodyFlag) {
			// Links are found on the unwrapped text, so their ranges are offsets into the original
			// string.
			parseLinks(text);
		}
		lines = wrapText(text, textSize, width);
		int gravity = 0;
		switch(alignment) {
		case Left:
			gravity = Gravity.LEFT;
			break;
		case Right:
			gravity = Gravity.RIGHT;
			break;
		case Center:
			gravity = Gravity.CENTER;
			break;
		}

		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float h2 = (fontMetrics.bottom - fontMetrics.top);

		// 一旦既存のView削除
		Utils.recycleView(this);

		// TextViewを生成してリンク文字列を部分適応しながら貼り付ける
		int charBegin = 0; // charのindexが要求されている
		// charBegin holds the original-text offset of each line's first char, letting line ranges
		// compare directly with link ranges.
		for (int i=0; i<lines.length; i++) {
			TextView textView = new TextView(contextRef.get(), null);
			SpannableString ss1 = new SpannableString(lines[i]);

			// 既存のlinks内にあるURL位置を検出する
			FloatRange lineRange = new FloatRange();
			lineRange.start = charBegin;
			lineRange.length = lines[i].length();
			boolean linkIt = false;
			for (int j=0; j<links.size(); j++) {
				// Example: a link at 10 length 30 and a line at 20 length 15 intersect at 20
				// length 15, so the span covers chars 0..15 of this line.
				FloatRange interRange = lineRange.intersect(links.get(j).range);
				if (!interRange.isEmpty()) {
					// ClickableSpanをSpannableString上に貼る
					LinkSpan cs = new LinkSpan(j);
					int begin = (int) (interRange.start - lineRange.start);
					int end = (int) interRange.length + begin;
					ss1.setSpan(cs, begin, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					linkIt = true;
				}
			}
			// TextViewの属性を設定
			textView.setText(ss1); // 中身のテキストを設定
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView.setSingleLine(true); // 1行のみ
			textView.setTextColor(fontColor); // 文字色
			textView.setGravity(gravity);
			textView.setLayoutParams(new LinearLayout.LayoutParams((int) width, (int) h2)); // 親はVERTICAL;
			if (linkIt) {
				// A ClickableSpan only receives taps with a LinkMovementMethod, so it is set only
				// on lines that got a span.
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			addView(textView);
			charBegin = (int) (charBegin + lineRange.length);
			// wrapText drops the newline between paragraphs, so one is skipped here to keep
			// charBegin aligned; a cut inside a paragraph has no separator to skip.
			if (charBegin < text.length() && text.charAt(charBegin) == '\n') {
				charBegin++;
			}
		}
	}

	/**
	 * インターフェイスを外部から設定する
	 * @param listener リンクタップ時のコールバック
	 */
	public void setIF(TextListener listener) {
		// Held weakly, so the view does not keep the listener alive.
		listenerRef = new WeakReference<TextListener>(listener);
	}
}
