/*
 * Double-buffered view that composites the sheet list into off-screen bitmaps and shows the front
 * one. setup must run first: it binds the CanvasView and allocates both buffers. redrawRegion
 * paints white, the optional background image and every sheet into the back buffer, flips
 * bufferIndex and posts an invalidate. onDraw then scales the front buffer onto the viewport and
 * lays the curve overlay and selection handles over it. redrawRegion and onDraw both hold this
 * object's lock, so a flip never lands in the middle of a draw.
 */
package jp.co.telteno.kakooyo.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

public class BinderDoc extends View {
	
	private WeakReference<CanvasView> canvasRef;	// 本体ビュー

	/**
	 * Two canvas-sized bitmaps: buffers[bufferIndex] is the one onDraw shows, and the other is the
	 * one redrawRegion paints into.
	 */
	private Bitmap[] buffers;
	/**
	 * Toggled between 0 and 1 with ^1 after each redraw.
	 */
	public int bufferIndex;
	
	private int bitmapWidth;		// 本画像幅
	private int bitmapHeight;		// 本画像高さ

	// 再描画領域
	private List<FloatRect> updateRects = new ArrayList<FloatRect>();		// 更新矩形一覧: キャンバス座標

	// --------------------------------------------------------------------------------
	// コンストラクタ
	// --------------------------------------------------------------------------------
	
	public BinderDoc(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// ダブルバッファ用のビットマップ
		buffers = new Bitmap[2];
	}


	// --------------------------------------------------------------------------------
	// 更新範囲矩形
	// --------------------------------------------------------------------------------
	

	// 2世代の矩形範囲を合成
	private FloatRect getUpdateRect() {
		// Nothing has been recorded yet, so there is no clip and the whole buffer is redrawn.
		if (updateRects.size() == 0) {
			return null;
		}
		
		// 範囲を合成する
		FloatRect rc = new FloatRect();
		for (int i = 0; i < updateRects.size(); i++) {
			// Any empty entry, such as the default rectangle addUpdateRect stores for a null
			// request, makes the result null, which means no clip for this pass.
			if (updateRects.get(i).isEmpty()) {
				return null;
			}
			// Example: a previous rect at (0,0) 10x10 and a current one at (20,20) 5x5 merge into
			// one rect spanning (0,0) to (25,25).
			rc.union(updateRects.get(i));
		}

		return rc;
	}

	
	// --------------------------------------------------------------------------------
	// 本体ビュー
	// --------------------------------------------------------------------------------

	public CanvasView getCanvas() {
		return canvasRef.get();
	}


	// --------------------------------------------------------------------------------
	// 再構築
	// --------------------------------------------------------------------------------
	
	// 再描画をリクエストする
	synchronized public void redrawRegion(FloatRect rc) {		// キャンバス座標
		// ビットマップキャンバスに描画する
		Canvas c = new Canvas(buffers[bufferIndex ^ 1]);
		
		// 更新矩形設定
		addUpdateRect(rc);
		// Both generations are merged because the back buffer missed the previous request's
		// changes; that call painted the other bitmap.
		FloatRect dirtyRect = getUpdateRect();

		// 描画範囲切り抜き
		if (dirtyRect != null) {
			c.save();
			// The clip is in canvas coordinates, the same space as the buffer pixels, so areas
			// outside the union keep their old contents.
			c.clipRect(dirtyRect.toRectF());
		}
			
		// 背景消去
		c.drawColor(Color.WHITE);
		
		// 本画像の背景image
		if (this.getSheets().background != null) {
			// Drawn unscaled at the origin, so it is expected to match the buffer size already.
			c.drawBitmap(this.getSheets().background, 0, 0, null);
		}

		// シートを奥から順に描画する
		for (int i = this.getSheets().sheetCount() - 1; i >= 0; i--) {
			// Index count-1 is drawn first and index 0 last, so sheet 0 ends up on top.
			Sheet sheet = this.getSheets().getSheet(i);
			sheet.draw(c);
		}

		// 描画範囲切り抜きを戻す
		if (dirtyRect != null) {
			// This restore pairs with the save above, and both sit behind the same null test.
			c.restore();
		}

		// 世代を切り替える
		bufferIndex = bufferIndex ^ 1;
		
		// 描画をリクエストする
		if (dirtyRect != null) {
			// Converted to view coordinates because invalidation works in this view's pixels.
			FloatRect lastRect = new FloatRect(dirtyRect);
			this.getCanvas().canvasToViewRect(lastRect);
			// Left and top are floored and right and bottom ceiled, so partly covered pixels are
			// included; for example, left 3.4 with width 2.2 invalidates x from 3 to 6.
			// postInvalidate lets this run off the UI thread.
			this.postInvalidate(
					Utils.floorToInt(lastRect.left),
					Utils.floorToInt(lastRect.top),
					Utils.ceilToInt(lastRect.left+lastRect.width),
					Utils.ceilToInt(lastRect.top+lastRect.height));
		} else {
			// No clip was applied, so the whole view is invalidated.
			this.postInvalidate();
		}
	}

	// バインダービューの初期化
	public void setup(CanvasView cv, FloatSize canvasSize) {
		// Held weakly so this view does not keep the CanvasView alive; getCanvas returns null once
		// it is collected.
		canvasRef = new WeakReference<CanvasView>(cv);
		// Fractional sizes are truncated (1023.9 becomes 1023); onDraw uses these as its source
		// rectangle.
		bitmapWidth = (int)canvasSize.width;
		bitmapHeight = (int)canvasSize.height;
		
		for(int i = 0; i < buffers.length; i++) {
			buffers[i] = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		}
	}
	
	// --------------------------------------------------------------------------------
	// 本体ビューへのショートカットメソッド
	// --------------------------------------------------------------------------------

    public SheetList getSheets() {
    	// Requires setup to have bound a CanvasView that is still alive.
    	return this.getCanvas().sheets;
    }
	
	// --------------------------------------------------------------------------------
	// 周辺機能
	// --------------------------------------------------------------------------------
	
	// 再描画範囲を記録する
	// dirtyRectがnullの場合は、再描画範囲指定なしということ
	public void addUpdateRect(FloatRect dirtyRect) {		// キャンバス座標
		// 更新座標のペアを記録する
		FloatRect rc = new FloatRect();
		// A null request leaves the default rectangle in place, which getUpdateRect treats as no
		// clip when it reports empty.
		if (dirtyRect != null) {
			rc.set(dirtyRect);
		}
		// Newest first, so index 0 is the current request and index 1 the previous one.
		updateRects.add(0, rc);

		// 世代を制限する
		while (2 < updateRects.size()) {
			// Keeps only two generations, matching the two buffers.
			updateRects.remove(updateRects.size() - 1);
		}
	}
	
	// 画面を保持するためのバッファ用紙を開放
	public void releaseBuffers() {
		Utils.logMessage("BinderDoc", "destroy");
		for(int i = 0; i < buffers.length; i++) {
			// The null check makes repeated calls harmless; setup must run again before the next
			// redraw or draw.
			if (buffers[i] != null) {
				buffers[i].recycle();
				buffers[i] = null;
			}
		}
	}
	
	// --------------------------------------------------------------------------------
	// ビューの描画メソッド(onDraw)を上書きする
	// --------------------------------------------------------------------------------
	
	@Override
    protected void onDraw(Canvas canvas) {
		synchronized (this) {
			// Viewportの大きさに合わせて描画するサイズを変える
			Rect sourceRect = new Rect(0, 0, this.bitmapWidth, this.bitmapHeight);
			// The destination is the viewport in view coordinates, so the canvas-sized buffer is
			// scaled onto whatever rectangle the viewport currently holds.
			RectF destRect = this.getCanvas().viewport.toRectF();
			Paint paint = new Paint();
			// Filtering smooths the image when the buffer is scaled.
			paint.setFilterBitmap(true);

			// キャンバスビューの描画
			canvas.drawBitmap(buffers[bufferIndex], sourceRect, destRect, paint);
			
			// Both overlays are drawn after the buffer and inside the lock, so they always sit on
			// top of the sheets.
			this.getCanvas().curveOverlay.draw(canvas);
			
			this.getCanvas().selectionHandles.draw(canvas);
		}
	}

}
