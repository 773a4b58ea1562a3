/*
 * Captures a layer rectangle for undo without drawing anything itself. rect stays in view
 * coordinates in the packet; run converts a copy to render coordinates, captures that area from
 * the sheet's backup bitmap into a LayerPasteOp and pushes it. After the undo callback moves step
 * to 2, run refreshes the layer backup and reports dirty.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatRect;

/**
 * 指定範囲をアンドゥ用に記録する.
 */
public class UndoRecord extends CanvasAction {
	public int layerId;
	public FloatRect rect = new FloatRect();
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeInt(this.layerId);
		b.writeRectF(this.rect);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 20;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.layerId = b.readInt();
		this.rect = b.readRectF();
		readTrailer(b);
	}
	@Override public boolean run()
	{
		Sheet sheet;
		final CanvasAction proc = this;
		boolean dirty = false;
		switch (this.step) {
			case 0:
				sheet = this.getCanvas().sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) {
					return true;
				}
	
				// アンドゥ用にキャプチャする
				LayerPasteOp op = new LayerPasteOp();
				op.attach(this.getCanvas(), this.sheetIndex);
				
				// A copy is converted, so rect keeps view coordinates and serializes unchanged if
				// sent again.
				FloatRect repaintRect = new FloatRect(this.rect);
				sheet.viewToRenderRect(repaintRect);
				
				// Reads from sheet.backupBitmap rather than passing null as the draw actions do.
				op.captureRegion(this.layerId, sheet.backupBitmap, repaintRect);

				this.step++;
				sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
					@Override
					public void handle(Object obj) {
						proc.step++;
					}
				});
				break;
			case 1:
				break;
			case 2:
				// Unlike the other actions, step 2 backs up the layer and returns dirty true
				// instead of returning at once.
				dirty = true;
				sheet = this.getCanvas().sheets.findSheetByOwnerId(this.sheetIndex);
				sheet.backupLayer(0);
				break;
		}
		return dirty;
	}
}
