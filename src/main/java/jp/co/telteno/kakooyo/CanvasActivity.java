/*
 * Shows a canvas: it picks the drawing layout for DrawLive or DrawLocal delivery modes and the
 * play layout for every other mode, then attaches the inflated canvas view.
 */
package jp.co.telteno.kakooyo;

import android.os.Bundle;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.canvas.CanvasView;

public class CanvasActivity extends ActivityBase
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// 描く系か閲覧系かで使用するレイアウトを切り替える。
		int layoutId = (delivery.mode == CanvasView.CanvasMode.DrawLive || delivery.mode == CanvasView.CanvasMode.DrawLocal)
				? R.layout.draw_canvas_view : R.layout.play_canvas_view;
		// Needs a non-null delivery from the base onCreate, because the mode is read from it.
		setContentView(layoutId);

		// The view is attached only if the chosen layout holds R.id.canvas_view.
		ViewBase obj = (ViewBase)findViewById(R.id.canvas_view);
		if (obj != null) {
			viewRef = new WeakReference<ViewBase>(obj);
			obj.attach(this);
		}
	}

}
