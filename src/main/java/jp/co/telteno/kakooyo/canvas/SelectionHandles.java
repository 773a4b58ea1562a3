/*
 * Draws a selected stamp as a preview bitmap, with a rotated frame and eight resize handles over
 * the view, and maps touches to those handles. setCanvas must come first to bind the CanvasView
 * and style the handles. attach frees any previous selection, allocates the bitmap and shows the
 * handles, and redraw renders the stamp into the bitmap through drawTransformed. draw, called from
 * the view's onDraw, scales the bitmap onto the viewport, recomputes every handle from the
 * selection's bounds and paints them. The StampItem passed to attach is recycled by clear, so this
 * object owns it from then on.
 */
package jp.co.telteno.kakooyo.canvas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.StampItem;

public class SelectionHandles {
	/**
	 * Owned after attach; clear recycles it.
	 */
	public StampItem selection;
	/**
	 * When true, draw skips both the preview and the handles; attach resets it to false.
	 */
	public boolean hidden;

	private WeakReference<CanvasView> canvasRef;	// 本体ビュー
	private Bitmap overlay;			// 操作状況スナップショット

	// ハンドル
	public class Handle {
		// 四隅の座標 (右上, 左上, 左下, 右下)
		public FloatPoint[] corners = {
				new FloatPoint(),
				new FloatPoint(),
				new FloatPoint(),
				new FloatPoint()
		};
		/**
		 * Set by setStyle; a TRANSPARENT stroke or fill color turns that part off in draw.
		 */
		private int strokeWidth;
		private int strokeColor;
		private int fillColor;

		// ヒットテスト用の矩形を作成する
		// padding で大きめの範囲に調整できる
		public Path buildPath(int padding) {
			FloatPoint center = new FloatPoint();
			FloatPoint[] points = new FloatPoint[this.corners.length];

			// 4点の平均から中心を求める
			for (int i = 0; i < this.corners.length; i++) {
				points[i] = new FloatPoint(this.corners[i]);
				center.add(points[i]);
			}
			// Divides both coordinates by four, giving the average of the corners.
			center.divide(this.corners.length, this.corners.length);

			// 中央から各点を伸ばす, 縮める
			if (padding != 0) {
				// Each corner is pushed out from the center by padding pixels along its own
				// direction, or pulled in if padding is negative. For example, a corner 10 from
				// the center with padding 14 gets ratio 2.4 and ends up 24 away.
				for (int i = 0; i < points.length; i++) {
					float dx = points[i].x - center.x;
					float dy = points[i].y - center.y;
					double dist = Math.sqrt(dx * dx + dy * dy);
					float ratio = 1;
					// A corner lying on the center has no direction, so it stays put instead of
					// dividing by zero.
					if (dist != 0) {
						ratio = (float)((padding + dist) / dist);
					}

					points[i].x = dx * ratio + center.x;
					points[i].y = dy * ratio + center.y;
				}
			}

			// パスを構築する
			Path p = new Path();
			// The first corner starts the path and the rest are joined in order; close then adds
			// the last edge back to the start.
			for (int i = 0; i < points.length; i++) {
				if (i == 0) {
					p.moveTo(points[i].x, points[i].y);
				} else {
					p.lineTo(points[i].x, points[i].y);
				}
			}
			p.close();
			return p;
		}

		// 回転
		public void transformCorners(float degree, float cx, float cy) {
			for (int i = 0; i < this.corners.length; i++) {
				// Rotates each corner in place about (cx, cy); rotations add up, so the corners
				// must be reset with setBounds before each use.
				this.corners[i].rotateAround(degree, cx, cy);
			}
		}

		// ストローク/塗りつぶしの表示設定
		public void setStyle(int strokeWidth, int strokeColor, int fillColor) {
			this.strokeWidth = strokeWidth;
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
		}

		// 描画
		public void draw(Canvas canvas) {
			Paint paint = new Paint();			// 毎回作成
			paint.setAntiAlias(true);

			// 塗りつぶし
			if (this.fillColor != Color.TRANSPARENT) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(this.fillColor);
				// The fill uses the unpadded outline.
				Path p = this.buildPath(0);
				canvas.drawPath(p, paint);
			}

			// ストローク
			if (this.strokeColor != Color.TRANSPARENT) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(this.strokeColor);
				paint.setStrokeWidth(this.strokeWidth);
				FloatPoint[] points = this.corners;
				// Four segments of four floats each, 16 floats in all: corner i to corner i+1,
				// with the modulo joining the last corner back to the first.
				float[] collection = new float[4 * points.length];
				for (int i = 0; i < points.length; i++) {
					collection[4 * i] = points[i].x;
					collection[4 * i + 1] = points[i].y;
					collection[4 * i + 2] = points[(i + 1) % points.length].x;
					collection[4 * i + 3] = points[(i + 1) % points.length].y;
				}
				canvas.drawLines(collection, paint);
			}
		}

		// 指定された矩形からハンドル座標を生成
		public void setBounds(FloatRect rc) {
			// The order is top-right, top-left, bottom-left, bottom-right, which runs
			// counterclockwise on screen with y pointing down.
			this.corners[0].set(rc.left + rc.width, rc.top);
			this.corners[1].set(rc.left, rc.top);
			this.corners[2].set(rc.left, rc.top + rc.height);
			this.corners[3].set(rc.left + rc.width, rc.top + rc.height);
		}
	}	// end of class

	/**
	 * Side length of each small handle square, in view pixels.
	 */
	private int handleSize;			// ハンドルのサイズ（画面座標系)
	/**
	 * Padding that enlarges handles 1..8 in hitTestHandle; the frame is tested without it.
	 */
	private int hitRadius;			// ヒット判定半径
	/**
	 * updateHandlePositions rewrites every entry on each draw.
	 */
	public Handle[] handles;		// ハンドル一覧（0:本体枠 1..8:周囲ハンドル)


	// --------------------------------------------------------------------------------
	// コンストラクタ
	// --------------------------------------------------------------------------------

	public SelectionHandles() {
		// Nine handles: index 0 is the frame and 1..8 are the resize handles, in the order
		// updateHandlePositions fills them.
		this.handles = new Handle[] {
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle(),
			new Handle()
		};
	}

	// --------------------------------------------------------------------------------
	// Canvas拡張クラス:スタンプ描画
	// --------------------------------------------------------------------------------

	// 拡大/回転を適用しての描画
	public static void drawTransformed(
			Canvas canvas,
			Bitmap bitmap,
			FloatRect region,
			int degree, 
			int flipMode,
			int alpha) {							// region: キャンバスサイズ座標
		// 変換行列
		Matrix matrix = new Matrix();
		
		// 元画像サイズ
		float x = 0;
		float y = 0;
		// Source size in bitmap pixels, used to center the image and to scale it to the region.
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		
		// 反転
		switch (flipMode) {
		// Scaling by -1 mirrors the image about the origin, so it spans -width..0; adding width/2
		// then centers it. That is why flipped axes translate by plus half and unflipped ones by
		// minus half.
		case 1: // LeftRight
			matrix.postScale(-1, 1);
			x = width/2;
			y = -height/2;
			break;
		case 2: // UpDown
			matrix.postScale(1, -1);
			x = -width/2;
			y = height/2;
			break;
		case 3: // Cross
			matrix.postScale(-1, -1);
			x = width/2;
			y = height/2;
			break;
		// Any flipMode other than 1, 2 or 3 draws the image unflipped.
		default: // None
			x = -width/2;
			y = -height/2;
			break;
		}
		// After this translate the image is centered on the origin, so the scale and rotation that
		// follow both act about the image center.
		matrix.postTranslate(x, y);

		// 画像サイズを拡大/縮小
		matrix.postScale(region.width / width, region.height / height);

		// 矩形の回転
		matrix.postRotate(degree);
		
		// 表示位置の中心へ
		matrix.postTranslate(region.left + region.width / 2.0f, region.top + region.height / 2.0f);

		// イメージを描画する
		Paint paint = new Paint();
		// Filtering smooths scaled and rotated pixels; alpha runs from 0 to 255 and sets the
		// stamp's opacity.
		paint.setFilterBitmap(true);
		paint.setAlpha(alpha);
		// Example with no flip, a 100x50 bitmap and a 200x100 region at (10,20): translating gives
		// (-50,-25)..(50,25), scaling by 2 gives (-100,-50)..(100,50), and moving the center to
		// (110,70) fills (10,20)..(210,120) when degree is 0.
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	// --------------------------------------------------------------------------------
	// ヒットテスト
	// --------------------------------------------------------------------------------

	// 座標からハンドル
	public int hitTestHandle(int canvasX, int canvasY) {
		// The frame size bounds the regions that setPath builds, so points outside it never hit.
		int iCanvasWidth = (int)this.getCanvas().frame.width;
		int iCanvasHeight = (int)this.getCanvas().frame.height;
		Region regionMax = new Region(0, 0, iCanvasWidth, iCanvasHeight);
		FloatPoint ptHit = new FloatPoint(canvasX, canvasY);
		// The input is in canvas coordinates but the handle paths are in view coordinates, so the
		// point is converted first.
		this.getCanvas().canvasToView(ptHit);

		// まずは本体枠以外のハンドルから当たり判定をする
		int result = -1;
		// Runs from index 8 down to 1 and stops at the first hit, so where padded handles overlap
		// the higher index wins; index 0 is left for the frame check below.
		for (int i = this.handles.length - 1; 0 < i; i--) {
			// ヒットチェック
			Path p = this.handles[i].buildPath(this.hitRadius);
			Region regionSel = new Region();
			regionSel.setPath(p, regionMax);
			// Region tests whole pixels, so the point is truncated toward zero.
			if (regionSel.contains((int)ptHit.x, (int)ptHit.y)) {
				result = i;		// 当たった
				break;
			}
		}

		// 本体枠をチェック
		if (result == -1) {
			// ヒットチェック
			Path p = this.handles[0].buildPath(0);
			Region regionSel = new Region();
			regionSel.setPath(p, regionMax);
			if (regionSel.contains((int)ptHit.x, (int)ptHit.y)) {
				result = 0;
			}
		}

		return result;
	}

	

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
			return;
		}

		// 非表示モード
		if (this.hidden) {
			return;
		}

		// ビューにオーバーレイ画像を重ねる
		int iOverlayWidth = overlay.getWidth();
		int iOverlayHeight = overlay.getHeight();
		// The preview bitmap is stretched onto the viewport rectangle, like the sheet buffer.
		canvas.drawBitmap(
				this.overlay,
				new Rect(0, 0, iOverlayWidth, iOverlayHeight),
				this.getCanvas().viewport.toRectF(),
				null);

		// ハンドル位置更新
		this.updateHandlePositions();

		// ハンドルを描画する
		for (int i = 0; i < handles.length; i++) {
			// The frame is drawn first, then handles 1..8 over it; their positions were recomputed
			// just above from the current view mapping.
			this.handles[i].draw(canvas);
		}
	}


	// --------------------------------------------------------------------------------
	// メソッド: 基本操作
	// --------------------------------------------------------------------------------

	public void attach(StampItem si) {
		// 自身を初期化する
		this.clear();

		// キャンバスサイズを基準とした用紙を作成する
		this.overlay = Bitmap.createBitmap(
				(int)this.getCanvas().canvasInfo.canvasSizeDoubleDensity.width,
				(int)this.getCanvas().canvasInfo.canvasSizeDoubleDensity.height,
				Bitmap.Config.ARGB_8888);

		// 選択項目
		this.selection = si;

		// Shows the handles for the new selection even if the previous one was hidden.
		this.hidden = false;
	}

	public void setCanvas(CanvasView view) {
		// Weak so the handles do not keep the view alive.
		this.canvasRef = new WeakReference<CanvasView>(view);

		// ハンドル線のサイズ
		Resources res = this.getCanvas().getResources();
		// Line width in pixels, shared by all nine handles.
		int w = res.getDimensionPixelSize(R.dimen.dp2);

		// 本体枠は緑の線のみ
		this.handles[0].setStyle(w, Color.GREEN, Color.TRANSPARENT);

		// それ以外は緑の線で白塗り
		for (int i = 1; i < this.handles.length; i++) {
			// Handles 1..8 get a green outline and a white fill; handle 0 has a transparent fill,
			// so draw skips filling it.
			this.handles[i].setStyle(w, Color.GREEN, Color.WHITE);
		}
		
		// ハンドルのサイズと当たり判定
		this.handleSize = res.getDimensionPixelSize(R.dimen.place_anchor_wh);
		// Both are pixel sizes from dimension resources, matching the view coordinates the handles
		// use.
		this.hitRadius = res.getDimensionPixelSize(R.dimen.dp14);
	}

	/**
	 * Frees the bitmap and the selection, exactly as clear does.
	 */
	public void release() {
		// クリアする
		this.clear();
	}

	// 削除する
	public void clear() {
		// 描画状態を破棄する
		if (this.overlay != null) {
			this.overlay.recycle();
			this.overlay = null;
		}

		// 内部リソースを開放する
		if (this.selection != null) {
			// The selection is recycled, not just dropped, so a StampItem handed to attach must
			// not be used by the caller afterwards.
			this.selection.recycle();
			this.selection = null;
		}
	}

	// 再描画する
	public void redraw() {
		// 描画バッファを確認
		if (this.overlay == null) {
			return;
		}
		
		// 現在のスタンプを表示
		Canvas canvas = new Canvas(this.overlay);
		// Cleared to erase the previous stamp image before drawing it again.
		KKG.clearArea(canvas, null);
		// selection.left is passed as the rotation degree and selection.top as the flip mode;
		// updateHandlePositions also rotates by selection.left.
		drawTransformed(
				canvas,
				this.selection.bitmap,
				this.selection.bounds,
				this.selection.left,
				this.selection.top,
				this.selection.alpha);
	}
	
	// ハンドル位置更新
	// 内部座標系の位置をキャンバスの座標系に合わせて変換
	public void updateHandlePositions() {
		// The bounds are copied before the in-place conversion to view coordinates, so the
		// selection itself is not changed.
		FloatRect rc = new FloatRect(this.selection.bounds);
		this.getCanvas().canvasToViewRect(rc);
		// Center of the unrotated bounds; every handle is rotated about it so the whole set turns
		// as one.
		float cx = rc.left + rc.width / 2.0f;
		float cy = rc.top + rc.height / 2.0f;
		
		// 本体枠の角度を設定
		this.handles[0].setBounds(rc);
		// The frame's corners are the bounds rotated by selection.left degrees.
		this.handles[0].transformCorners(this.selection.left, cx, cy);

		// ステップ:ハンドル座標作成
		FloatRect rcHandle = new FloatRect();
		// Integer division: an odd handleSize such as 21 gives 10, so the square sits half a pixel
		// off center.
		int iHalfHandleWidth = this.handleSize / 2;

		// 1 - 右上
		float x = rc.left + rc.width - iHalfHandleWidth;
		// Each handle square is centered on its point; bounds at (100,50) that are 200 wide, with
		// handleSize 20, put handle 1 at (290,40), 20x20, centered on (300,50).
		float y = rc.top - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[1].setBounds(rcHandle);
		// Each handle is set fresh by setBounds before rotating, so rotations never add up across
		// draws.
		this.handles[1].transformCorners(this.selection.left, cx, cy);

		// 2 - 上中央
		x = rc.left + rc.width / 2.0f - iHalfHandleWidth;
		// Handles 1..8 run counterclockwise on screen from the top-right corner, alternating
		// corners and edge midpoints.
		y = rc.top - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[2].setBounds(rcHandle);
		this.handles[2].transformCorners(this.selection.left, cx, cy);
		
		// 3 - 左上
		x = rc.left - iHalfHandleWidth;
		y = rc.top - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[3].setBounds(rcHandle);
		this.handles[3].transformCorners(this.selection.left, cx, cy);
		
		// 4 - 左中央
		x = rc.left - iHalfHandleWidth;
		y = rc.top + rc.height / 2.0f - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[4].setBounds(rcHandle);
		this.handles[4].transformCorners(this.selection.left, cx, cy);
		
		// 5 - 左下
		x = rc.left - iHalfHandleWidth;
		y = rc.top + rc.height - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[5].setBounds(rcHandle);
		this.handles[5].transformCorners(this.selection.left, cx, cy);
		
		// 6 - 下中央
		x = rc.left + rc.width / 2.0f - iHalfHandleWidth;
		y = rc.top + rc.height - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[6].setBounds(rcHandle);
		this.handles[6].transformCorners(this.selection.left, cx, cy);
		
		// 7 - 右下
		x = rc.left + rc.width - iHalfHandleWidth;
		y = rc.top + rc.height - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[7].setBounds(rcHandle);
		this.handles[7].transformCorners(this.selection.left, cx, cy);
		
		// 8 - 右中央
		x = rc.left + rc.width - iHalfHandleWidth;
		y = rc.top + rc.height / 2.0f - iHalfHandleWidth;
		rcHandle.set(x, y, this.handleSize, this.handleSize);
		this.handles[8].setBounds(rcHandle);
		this.handles[8].transformCorners(this.selection.left, cx, cy);
	}



}
