/*
 * Layout showing an icon and a count taken from its child views. Taps anywhere on it are reported
 * to a weakly held listener, which setCountListener installs while also making the view clickable.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

/**
 * カウント数付きアイコンクラス
 */
public class CounterIconView extends LinearLayout implements View.OnClickListener {

	private WeakReference<CounterIconListener> listener;

	public CounterIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Children are looked up by id on every call rather than cached; the count is shown as decimal
	 * text.
	 */
	public void setIconAndCount(Drawable icon, int count) {
		// アイコンとカウントを設定する
		ImageView iconView = (ImageView)findViewById(R.id.counter_icon);
		iconView.setImageDrawable(icon);
		TextView numberText = (TextView)findViewById(R.id.counter_num);
		numberText.setText(String.valueOf(count));
	}

	public void setCountListener(CounterIconListener listener) {
		// アイコンをタップしたときのリスナを設定する
		this.listener = new WeakReference<>(listener);
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// アイコンをタップした時のリスナを呼ぶ
		if(this.listener != null) {
			// The listener receives this view, so one listener can tell which icon was tapped.
			this.listener.get().onIconSelected(this);
		}
	}

}
