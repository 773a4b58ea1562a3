/*
 * Draws an image carried in the packet onto one layer with a rotation, a mode and a radius,
 * keeping the overwritten area for undo. run decodes the buffer and maps rect to render
 * resolution. It then takes the bounding box of the rotated corners and captures that area into a
 * LayerPasteOp undo. Finally it draws and recomposites only that area. step advances from 0 to 1
 * here and to 2 through the undo callback.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class BrushTool extends CanvasAction {
	public int layerId;
	public int radius;
	public SerialBuffer data;
	public FloatRect rect = new FloatRect();
	public int angle;
	public int mode;
	
	// 内部変数
	private BitmapCanvas bitmap;
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeInt(layerId);
		b.writeRectF(rect);

		b.writeInt(radius);
		b.writeBuffer(data);

		// The angle is negated on write and again on read, so it round-trips unchanged: 30 is
		// stored as -30 and read back as 30.
		b.writeInt(-angle);
		b.writeInt(mode);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 27;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.layerId = b.readInt();
		this.rect.set(b.readRectF());

		this.radius = b.readInt();
		this.data = b.readBuffer();

		this.angle = -b.readInt();
		this.mode = b.readInt();
		
		readTrailer(b);
	}

	@Override public boolean run()
	{
		Sheet sheet;
		final CanvasAction proc = this;
		boolean dirty = false;
		switch (this.step) {
			case 0:
				// 画像を回転などしてレイヤーに描き込む処理。
				// 描き込む前にアンドゥ用の範囲を記録しておく。
				
				bitmap = new BitmapCanvas();
				// Held in a field rather than a local, so release() can free it even when run
				// leaves early below.
				bitmap.loadFromStore(data, KKG.DecodeMode.Immutable);
				if (!bitmap.hasBitmap()) return true;

				sheet = this.getCanvas().sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) return true;

				Layer layer = sheet.findLayerById(this.layerId);
				if (layer == null) return true;

				// 高疑似座標から描画解像度にする
				FloatRect target = sheet.copyToRenderRect(this.rect);
				
				// アンドゥの為に保存する範囲
				LayerPasteOp op = new LayerPasteOp();
				op.attach(this.getCanvas(), sheet.viewId);

				// The bounding box of the rotated corners, not rect itself, is the area the draw
				// can touch.
				FloatPoint[] fp = Utils.transformCorners(target, this.angle, null);

				FloatRect repaintRect = new FloatRect();
				repaintRect.setFromPoints(fp);
				repaintRect.inflate(4, 4);	// 少し広めに取る

				// Captured before drawing; swapping these steps would record already-painted
				// pixels as the undo state.
				op.captureRegion(this.layerId, null, repaintRect);
				
				this.step++;
				sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
					@Override
					public void handle(Object obj) {
						proc.step++;
					}
				});

				SelectionHandles.drawTransformed(layer.surface.getCanvas(),
						this.bitmap.getBitmap(), target, this.angle, this.mode, this.radius);

				// Composite, clip and backup are all limited to the same inflated area.
				sheet.drawComposite(null, repaintRect);

				sheet.setClipRect(repaintRect);
				sheet.backupLayer(0);
				break;
			case 1:
				break;
			case 2:
				return true;
		}
		return dirty;
	}

	@Override public void release()
	{
		if (this.bitmap != null) {
			this.bitmap.release();
			this.bitmap = null;
		}
	}
	
}
