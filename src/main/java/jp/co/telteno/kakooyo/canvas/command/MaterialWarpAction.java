/*
 * Draws a saved material image onto a layer with rotation, mode and radius, after recording the
 * affected area for undo. The material pixels are not in the packet; run rebuilds the per-sheet
 * record id and loads the material.png that LoadMaterialAction stored. The undo area is the
 * bounding box of the rotated target corners, enlarged by 4. step advances from 0 to 1 here and to
 * 2 through the undo manager's callback, where run returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class MaterialWarpAction extends CanvasAction {
	public String materialId;
	public int layerId;
	public FloatRect rect = new FloatRect();
	public int radius;
	public int angle;
	public int mode;
	
	// 内部変数
	private BitmapCanvas bitmap;
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeString(materialId);
		b.writeInt(layerId);
		b.writeRectF(rect);

		b.writeInt(radius);
		// Negated on write and again on read, so a value of 45 is stored as -45 and comes back as
		// 45.
		b.writeInt(-angle);
		b.writeInt(mode);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 26;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.materialId = b.readString();
		this.layerId = b.readInt();
		this.rect.set(b.readRectF());

		this.radius = b.readInt();
		this.angle = -b.readInt();
		this.mode = b.readInt();
		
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
				// これはマテリアルの回転などをキャンバスに反映させる処理。
				// 描き込む前にアンドゥ用の範囲を記録しておく。
				
				CanvasView view = this.getCanvas();
				String matrecid = view.appendIndexSuffix(this.materialId, this.sheetIndex);
				// Stored in the field before the null check, so release() handles cleanup on every
				// path.
				this.bitmap = this.getEditor().loadMaterial(null, matrecid, "material.png");
				if (this.bitmap == null) return true;

				sheet = view.sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) return true;

				layer = sheet.findLayerById(this.layerId);
				if (layer == null) return true;

				// 高疑似座標から描画解像度にする
				FloatRect target = sheet.copyToRenderRect(this.rect);

				// アンドゥの為に保存する範囲
				LayerPasteOp op = new LayerPasteOp();
				op.attach(this.getCanvas(), sheet.viewId);

				FloatPoint[] fp = Utils.transformCorners(target, this.angle, null);
				
				FloatRect repaintRect = new FloatRect();
				repaintRect.setFromPoints(fp);
				repaintRect.inflate(4, 4);	// 少し広めに取る

				// Captured before drawing. The source argument is null here, whereas UndoRecord
				// passes the sheet's backup bitmap.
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
				sheet.drawComposite(null, repaintRect);
				
				sheet.setClipRect(repaintRect);
				// Refreshes the sheet's backup after the clip has been set to the repaint area.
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
