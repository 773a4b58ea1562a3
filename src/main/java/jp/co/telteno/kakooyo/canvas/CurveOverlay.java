/*
 * Holds a preview bitmap of the shape being edited and draws it, plus the curve's control handle,
 * over the view. setCanvas must come first because it binds the CanvasView and reads the handle
 * sizes. attach then allocates the bitmap and stores the tool, and redraw renders the tool's shape
 * into that bitmap through the brush engine. draw, called from the view's onDraw, scales the
 * bitmap onto the viewport. hitTestControl measures touches against the handle, and clear or
 * release frees the bitmap and forgets the tool.
 */
package jp.co.telteno.kakooyo.canvas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.Shape;

//
// 曲線ツール用オーバーレイコントローラー
//
// 役割:
//      操作状況のスナップショットを保持
//      操作に応じて表示を更新
//      コントロールポイントの位置変更でのヒットテストを提供  
//

public class CurveOverlay {
	
    private WeakReference<CanvasView> canvasRef;	// 本体ビュー
	private Bitmap overlay;							// 操作状況スナップショット
	/**
	 * attach sets this together with the bitmap, and clear nulls both.
	 */
	public Shape tool;								// 対象とするツール

	private int innerStroke, outerStroke;			// 線幅
	private int handleRadius;						// ハンドル半径
	private int hitRadius;							// ヒット判定半径

	// --------------------------------------------------------------------------------
	// コンストラクタ
	// --------------------------------------------------------------------------------
	
	public CurveOverlay() {}

	// --------------------------------------------------------------------------------
	// 本体ビューへのショートカットメソッド
	// --------------------------------------------------------------------------------

	public CanvasView getCanvas() {
		return this.canvasRef.get();
	}
	
	// --------------------------------------------------------------------------------
	// 描画
	// --------------------------------------------------------------------------------

	// ビューに描画する
	public void draw(Canvas canvas) {
		// 描画イメージが構築されていない
		if (this.overlay == null) {
			// Nothing is attached, so there is nothing to show.
			return;
		}

		// ビューにオーバーレイ画像を重ねる
		int iOverlayWidth = overlay.getWidth();
		int iOverlayHeight = overlay.getHeight();
		// The bitmap is canvasSizeDoubleDensity-sized and is stretched onto the viewport
		// rectangle.
		canvas.drawBitmap(
				this.overlay,
				new Rect(0, 0, iOverlayWidth, iOverlayHeight),
				this.getCanvas().viewport.toRectF(),
				null);

		// 図形コントロールを描画する
        
		if (this.tool.mode == Shape.EditMode.EditCurve) {
			// 画面座標系に変換
			List<FloatPoint> points = new ArrayList<FloatPoint>();
			// Each control point is copied before canvasToView, so the tool's own points stay in
			// canvas coordinates.
			for (int i = 0; i < this.tool.points.size(); i++) {
				FloatPoint p = new FloatPoint(this.tool.points.get(i));
				this.getCanvas().canvasToView(p);
				points.add(p);
			}
			// Joins the converted control points with a black line in view coordinates.
			KKG.drawPath(
					canvas, points, Color.BLACK, false,
					KKG.PaintStyle.Stroke, true, 2, null);

			// Controllable handle.
			FloatPoint point = points.get(1);
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);

			// 外線
			paint.setStrokeWidth(this.outerStroke);
			paint.setColor(Color.BLACK);
			// A wide black ring is drawn first and a narrower white ring over it at the same
			// radius, giving a white circle edged in black.
			canvas.drawCircle(point.x, point.y, this.handleRadius, paint);

			// 内線
			paint.setStrokeWidth(this.innerStroke);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(point.x, point.y, this.handleRadius, paint);
		}
	}

	// --------------------------------------------------------------------------------
	// メソッド: 基本操作
	// --------------------------------------------------------------------------------

	public void attach(Shape tool) {
		// 自身を初期化する
		this.clear();

		// オーバーレイ用キャンバスを作成
		this.overlay = Bitmap.createBitmap(
				(int)this.getCanvas().canvasInfo.canvasSizeDoubleDensity.width,
				(int)this.getCanvas().canvasInfo.canvasSizeDoubleDensity.height,
				Bitmap.Config.ARGB_8888);

		// 編集ツール
		this.tool = tool;
	}

	public void setCanvas(CanvasView view) {
		// Weak so the overlay does not keep the view alive.
		this.canvasRef = new WeakReference<CanvasView>(view);

		// 各種サイズ設定
		Resources res = this.getCanvas().getResources();

		// コントロール設定
		this.hitRadius = res.getDimensionPixelSize(R.dimen.curve_anchor_hit_radius);
		this.handleRadius = res.getDimensionPixelSize(R.dimen.curve_anchor_radius);
		this.innerStroke = res.getDimensionPixelSize(R.dimen.dp2);
		this.outerStroke = res.getDimensionPixelSize(R.dimen.dp4);
	}

	// ヒットテスト
	public boolean hitTestControl(FloatPoint ptCanvas) {
		// 編集モードチェック
		if (this.tool.mode != Shape.EditMode.EditCurve) {
			return false;
		}

		// 座標系変換: ビュー座標へ
		FloatPoint ptHit = new FloatPoint(ptCanvas);
		// The handle is point 1, matching what draw shows.
		FloatPoint pt = new FloatPoint(this.tool.points.get(1));
		// Both points go to view coordinates, so the distance is measured in screen pixels
		// whatever the canvas-to-view mapping is.
		this.getCanvas().canvasToView(ptHit);
		this.getCanvas().canvasToView(pt);

		// ヒットチェック
		float x = ptHit.x - pt.x;
		float y = ptHit.y - pt.y;
		float dist = (float)Math.sqrt(x*x + y*y);
		// With hitRadius 24, an offset of (15, 20) gives distance 25 and misses, while (12, 16)
		// gives 20 and hits.
		if (dist <= this.hitRadius) {
			return true;
		}

		return false;
	}

	/**
	 * Frees the bitmap and drops the tool, exactly as clear does.
	 */
	public void release() {
		// クリアする
		this.clear();
	}

	// 削除する
	public void clear() {
		// 描画状態を破棄する
		if (this.overlay != null) {
			// Recycling frees the bitmap's memory at once; draw and redraw then do nothing until
			// the next attach.
			this.overlay.recycle();
			this.overlay = null;
		}

		// 内部リソースを開放する
		this.tool = null;
	}

	// 再描画する
	public void redraw() {
		// 描画バッファを確認
		if (this.overlay == null) {
			return;
		}

		// 現在のオーバーレイ画像を表示
		Canvas canvas = new Canvas(this.overlay);
		// Cleared first so the previous preview does not show through the new one.
		KKG.clearArea(canvas, null);
		// Renders with the tool's shape type, rotation, stroke width and points.
		this.getCanvas().getBaseManager().brushEngine.drawShape(
				canvas,
				this.tool.shapeType,
				this.tool.rotation,
				this.tool.strokeWidth,
				this.tool.points,
				true);
	}


}
