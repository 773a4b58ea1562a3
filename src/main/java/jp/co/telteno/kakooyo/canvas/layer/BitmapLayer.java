/*
 * Holds a layer's pixels in a bitmap and works with scratch images and tool state kept by the
 * owning Sheet. drawTo commits a stroke from tempImageA into the surface. onToolChanged fills
 * tempImageA with the layer's pixels for Blur. composite draws the layer onto a target bitmap
 * using its alpha and blend mode. While this layer is the tool layer, composite first builds a
 * preview in tempImageB. If the layer has a reference layer, its pixels are clipped to that
 * layer's opaque area through overlayImage. createBitmap and restore store and load the pixels as
 * a flipped, encoded buffer.
 */
package jp.co.telteno.kakooyo.canvas.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;

/**
 * 通常のビットマップレイヤーサブクラス
 */
public class BitmapLayer extends Layer
{
	@Override
	public void drawTo(FloatRect rect, boolean commitTemp)
	{
		// 座標変換
		if (!rect.isEmpty())
		{
			// The rect is changed in place from view coordinates to render coordinates. It then
			// goes through toAndroidRect so that it matches the integer rect used for drawing
			// below.
			getOwner().viewToRenderRect(rect);
			rect.setFromRect(rect.toAndroidRect());
			// The area is widened by 4 and then clipped to the layer bounds, so it never reaches
			// outside the surface.
			rect.inflate(4, 4);
			// rect is clipped to (intersected with) the full layer extent, 0 to size.
			rect = rect.intersection(new FloatRect(0, 0, size.width, size.height));
			if (!rect.isEmpty())
			{
				Paint mask = new Paint();
				if (getOwner().toolType != ToolType.Blur)
				{
					// toolAlpha sets the stroke opacity. The eraser tools remove pixels with
					// DST_OUT instead of painting over them.
					mask.setAlpha(getOwner().toolAlpha);
					// Both eraser tools use DST_OUT, which removes surface pixels where the stroke
					// has alpha instead of painting over them.
					if (getOwner().toolType == ToolType.Eraser || getOwner().toolType == ToolType.AirEraser)
					{
						mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
					}
				} else {
					// For Blur, SRC replaces the surface pixels in the area with tempImageA.
					// tempImageA started as a copy of this layer in onToolChanged.
					mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				}
				// 影響箇所の描画
				Rect rectmask = rect.toAndroidRect();
				surface.getCanvas().drawBitmap(getOwner().tempImageA.getBitmap(), rectmask, rectmask, mask);
				// When the stroke is not committed, the area is cleared from tempImageA. For Blur,
				// the whole temp image is cleared.
				if (!commitTemp)
				{
					if (getOwner().toolType != ToolType.Blur) {
						KKG.clearArea(getOwner().tempImageA.getCanvas(), rect);
					} else {
						KKG.clearArea(getOwner().tempImageA.getCanvas(), null);
					}
				}
			}
		}
		// reset runs even when the rect was empty and nothing was drawn.
		getOwner().reset(commitTemp);
	}

	/** ツール（またはブラシ、などなど）が変更された時に呼び出される */
	@Override
	public void onToolChanged(ToolType tool, int subId)
	{
		// enter must run first, because composite reads toolLayerIndex and toolType from the
		// owner.
		getOwner().enter(layerIndex, tool, subId);
		// ぼかしの場合はレイヤー画像を一時画像へコピー
		if (tool == ToolType.Blur)
		{
			Paint mask = new Paint();
			mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			// SRC overwrites tempImageA with the whole layer, so the blur starts from the current
			// pixels.
			KKG.drawBitmapRegion(getOwner().tempImageA.getCanvas(), null, surface.getBitmap(), null, mask);
		}
	}
	/**
	 * このレイヤーを合成先に合成
	 * @param bitmap - 合成先のビットマップ
	 * @param onlyAlpha - trueの場合はブレンドモードを使わず通常合成する
	 */
	@Override
	public void composite(BitmapCanvas bitmap, FloatRect rect, boolean onlyAlpha)
	{
		// 可視設定でなければ合成しない
		if (!visible) {
			return;
		}
		// 不透明度0では合成しない
		if (alpha == 0) {
			return;
		}
		// Layers whose size differs from the target are logged and skipped, not scaled.
		FloatSize dstSize = new FloatSize(bitmap.getWidth(), bitmap.getHeight());
		// 解像度が違う場合は合成しない
		if (!size.equalsSize(dstSize))
		{
			Utils.logMessage("LayerBitmap", "****** INVALID RESOLUTION!! ******");
			return;
		}

		Paint paint = new Paint();
		// アルファ値の設定
		paint.setAlpha(alpha);
		// デフォルトのモード
		BlendMode mode = BlendMode.Normal;
		// 最前面のレイヤーは通常合成
		if (onlyAlpha == false)
		{
			mode = blendMode;
			// The topmost layer is always composited as Normal. With 3 layers, the layer at
			// position 2 meets 2 + 1 == 3.
			if (getOwner().indexOfLayer(layerIndex) + 1 == getOwner().getLayerCount() )
			{
				mode = BlendMode.Normal;
			}
		}
		// ブレンドモードを設定
		paint.setXfermode(new PorterDuffXfermode(mode.mode));
		Canvas dest = bitmap.getCanvas();
		// Every path after this save reaches the restore at the end, so the clip never spreads to
		// later drawing on dest.
		dest.save();
		// クリッピング
		if (rect != null){
			dest.clipRect(rect.toAndroidRect());
		}

		// 参照レイヤーを取得
		Layer layer = getOwner().findReferenceLayer(layerIndex);
		// For the layer being drawn on, tempImageB becomes the surface with the stroke from
		// tempImageA drawn over it. That preview is composited in place of the surface.
		if (getOwner().toolLayerIndex == layerIndex)
		{
			// 描画中のレイヤーは一時画像と合わせてから合成する
			Canvas temp = getOwner().tempImageB.getCanvas();
			temp.save();
			// クリッピング
			if (rect != null){
				temp.clipRect(rect.toAndroidRect());
			}
			Paint pmask = new Paint();

			if (getOwner().toolType != ToolType.Blur)
			{
				pmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				// The layer pixels are copied first. The stroke is then drawn over them with
				// toolAlpha as its opacity.
				temp.drawBitmap(surface.getBitmap(), 0, 0, pmask);
				//ブラシ
				pmask.setAlpha(getOwner().toolAlpha);
				if (getOwner().toolType == ToolType.Eraser || getOwner().toolType == ToolType.AirEraser)
				{
					pmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
				} else {
					pmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				}
			} else {
				pmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			}
			temp.drawBitmap(getOwner().tempImageA.getBitmap(), 0, 0, pmask);
			temp.restore();
			// If the reference layer is hidden, nothing from this layer is composited.
			if (layer != null)
			{
				if (layer.visible) {
					Canvas overlayCanvas = getOwner().overlayImage.getCanvas();
					overlayCanvas.save();
					// クリッピング
					if (rect != null){
						overlayCanvas.clipRect(rect.toAndroidRect());
					}
					Paint lmask = new Paint();
					lmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					// 参照レイヤーの Alpha 値
					lmask.setAlpha(layer.alpha);
					// The reference pixels are drawn with the reference layer's alpha. SRC_IN then
					// keeps tempImageB only where those pixels have alpha.
					overlayCanvas.drawBitmap(layer.surface.getBitmap(), 0, 0, lmask);
					// 参照レイヤーの範囲内だけに tempImageB を合成
					lmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					overlayCanvas.drawBitmap(getOwner().tempImageB.getBitmap(), 0, 0, lmask);
					overlayCanvas.restore();
					// Multiply goes through KKG.copyRegion with this layer's alpha and rect. The
					// other modes use the Paint's xfermode.
					if (mode == BlendMode.Multiply)
					{
						KKG.copyRegion(bitmap.getBitmap(), getOwner().overlayImage.getBitmap(), 0, 0, alpha, rect, KKG.BlendMode.Multiple);
					} else {
						dest.drawBitmap(getOwner().overlayImage.getBitmap(), 0.0f, 0.0f, paint);
					}
				}
			} else {
				if (mode != BlendMode.Multiply)
				{
					// 実 canvas へ合成(クリッピング対応)
					dest.drawBitmap(getOwner().tempImageB.getBitmap(), 0.0f, 0.0f, paint);
				} else {
					KKG.copyRegion(bitmap.getBitmap(), getOwner().tempImageB.getBitmap(), 0, 0, alpha, rect, KKG.BlendMode.Multiple);
				}
			}
		}
		else
		{
			if (layer == null)
			{
				// レイヤーを参照していない
				if (mode != BlendMode.Multiply)
				{
					// 実 canvas へ合成(クリッピング対応)
					dest.drawBitmap(surface.getBitmap(), 0.0f, 0.0f, paint);
				} else {
					KKG.copyRegion(bitmap.getBitmap(), surface.getBitmap(), 0, 0, alpha, rect, KKG.BlendMode.Multiple);
				}
			} else {
				// 参照レイヤーが表示されている場合のみ合成
				if (layer.visible)
				{
					Canvas temp = getOwner().overlayImage.getCanvas();
					temp.save();
					// クリッピング
					if (rect != null){
						temp.clipRect(rect.toAndroidRect());
					}
					Paint tmask = new Paint();
					// 参照レイヤーを描画（描画中なら tempImageB）
					tmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
					BitmapCanvas refSurface = layer.surface;
					// When the reference layer is the one being drawn on, its preview in
					// tempImageB is used, so the clip follows the stroke in progress.
					if(getOwner().toolLayerIndex == layer.layerIndex) refSurface = getOwner().tempImageB;
					temp.drawBitmap(refSurface.getBitmap(), 0, 0, tmask);
					// 参照レイヤーの範囲内だけに自レイヤーを合成
					tmask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					temp.drawBitmap(surface.getBitmap(), 0, 0, tmask);
					temp.restore();
					if (mode == BlendMode.Multiply)
					{
						KKG.copyRegion(bitmap.getBitmap(), getOwner().overlayImage.getBitmap(), 0, 0, alpha, rect, KKG.BlendMode.Multiple);
					} else {
						dest.drawBitmap(getOwner().overlayImage.getBitmap(), 0.0f, 0.0f, paint);
					}
				}
			}
		}
		dest.restore();
	}
	public BitmapLayer()
	{
	}
	/**
	 * レイヤー生成、パラメータ設定
	 */
	public void init(Sheet parent, BitmapCanvas source)
	{
		super.setOwner(parent);
		layerType = LayerType.Bitmap;
		if (source != null)
		{
			// A given source is copied, and the copy becomes the surface. Without a source, a
			// blank ARGB_8888 bitmap of the owner's renderReso is made.
			surface.setBitmap(source.copyBitmap(true));
		} else {
			surface.createBlank(getOwner().renderReso, Bitmap.Config.ARGB_8888);
		}
	}
	/**
	 * レイヤーピクセルの復元
	 * 復元できなければ空のビットマップを作成する
	 */
	@Override
	public boolean restore(SerialBuffer data)
	{
		// If the nested buffer is missing, the surface is left as it was. The method returns true
		// in every case.
		SerialBuffer data2 = data.readBuffer();
		if (data2 != null)
		{
			if ( !surface.loadFromStore( KKG.flipEncoded(data2, 2) , KKG.DecodeMode.Argb8888 ) )
			{
				// If decoding fails, the layer becomes a blank bitmap of renderReso instead of
				// keeping its old pixels.
				surface.createBlank(getOwner().renderReso, Bitmap.Config.ARGB_8888);
			}
		}
		return true;
	}
	/**
	 * レイヤーを破棄
	 */
	@Override
	public void destroy()
	{
		Utils.logMessage("LayerBitmap", "destroy("+ layerIndex + ")");
		super.destroy();
	}

	@Override
	public SerialBuffer createBitmap()
	{
		SerialBuffer data = new SerialBuffer();
		// restore reverses this step with the same flipEncoded argument 2, so both sides must
		// change together.
		data.writeBuffer(KKG.flipEncoded(surface.toStore(), 2));
		return data;
	}
}
