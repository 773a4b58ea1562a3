/*
 * Stamps a saved material image onto a layer at a rectangle, unrotated, and records the
 * overwritten area for undo. Only the material id, layer id, rect and radius travel in the packet.
 * The pixels come from the material that LoadMaterialAction saved under the same suffixed record
 * id. run follows the same order as the rotating variants (capture, draw, composite, backup), and
 * the undo callback advances step.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;

public class MaterialDrawAction extends CanvasAction {
	public String materialId;
	public int layerId;
	public FloatRect rect = new FloatRect();
	public int radius;
	
	// 内部変数
	private BitmapCanvas bitmap;
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeString(materialId);
		b.writeInt(layerId);
		b.writeRectF(rect);
		b.writeInt(radius);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 22;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.materialId = b.readString();
		this.layerId = b.readInt();
		this.rect.set(b.readRectF());
		this.radius = b.readInt();
		readTrailer(b);
	}

	@Override public boolean run()
	{
		Sheet sheet;
		Layer layer;
		
		final CanvasAction proc = this;
		boolean dirty = false;
		switch (this.step) {
			case 0:
				// これはマテリアルをキャンバスに反映させる処理。
				// 描き込む前にアンドゥ用の範囲を記録しておく。
				
				CanvasView view = this.getCanvas();
				String matrecid = view.appendIndexSuffix(this.materialId, this.sheetIndex);
				bitmap = this.getEditor().loadMaterial(
						null, matrecid, "material.png");
				// Kept in a field before this check, so release() frees it on every path.
				if (bitmap == null) return true;

				sheet = view.sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) return true;

				layer = sheet.findLayerById(this.layerId);
				if (layer == null) return true;

				// 高疑似座標から描画解像度にする
				FloatRect target = sheet.copyToRenderRect(this.rect);

				// アンドゥの為に保存する範囲
				LayerPasteOp op = new LayerPasteOp();
				op.attach(this.getCanvas(), sheet.viewId);

				// Without rotation, the target itself, enlarged by 4, bounds what the draw can
				// touch.
				FloatRect repaintRect = new FloatRect(target);
				repaintRect.inflate(4, 4);	// 少し広めに取る

				// Captured before drawing, so the undo keeps the pixels the material will cover.
				op.captureRegion(this.layerId, null, repaintRect);

				this.step++;
				sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
					@Override
					public void handle(Object obj) {
						proc.step++;
					}
				});

				SelectionHandles.drawTransformed(layer.surface.getCanvas(),
						this.bitmap.getBitmap(), target, 0, 0, this.radius);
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
