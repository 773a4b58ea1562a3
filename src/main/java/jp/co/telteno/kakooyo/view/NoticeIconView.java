/*
 * Holds weak references to a bell image and a marker circle found among its children by findViews,
 * and shows or hides the marker; findViews must run before setMarkerVisible.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class NoticeIconView extends LinearLayout {


	private WeakReference<ImageView> bellRef;
	private WeakReference<View> markerRef;


	public NoticeIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void findViews() {
		ImageView bell = (ImageView)findViewById(R.id.bell_img);
		bellRef = new WeakReference<ImageView>(bell);

		View marker = findViewById(R.id.marker_circle);
		markerRef = new WeakReference<View>(marker);
	}

	public void setMarkerVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden marker takes no layout space.
		markerRef.get().setVisibility(visible ?  VISIBLE : GONE);
	}
}
