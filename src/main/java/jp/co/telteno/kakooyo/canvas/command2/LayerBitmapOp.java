/*
 * Replaces a whole layer's contents and records the previous pixels for undo. execute first stores
 * the target layer's current surface in a PasteLayerAction on the sheet's undo manager. It then
 * reads layer data from pixelData, decodes bitmapData onto the target layer and redraws the
 * composite. Once a posted callback has run, it reselects the sheet's current layer. save and
 * restore carry the four fields in the same order, and both pass bitmapData through
 * KKG.flipEncoded with 2.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import android.graphics.Bitmap;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * レイヤーの内容丸ごと置き換え
 *
 */
public class LayerBitmapOp extends CanvasOp {

	public int layerIndex;
	
	public SerialBuffer pixelData;
	public int targetIndex;
	public SerialBuffer bitmapData;

	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeInt(layerIndex);
		packet.writeBuffer(pixelData);
		packet.writeInt(targetIndex);
		packet.writeBuffer(KKG.flipEncoded(bitmapData, 2));
		return packet;
	}

	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		// Set after super.attach; restore takes opType from the packet header instead.
		opType = 13;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		readHeader(packet);
		
		layerIndex = packet.readInt();
		pixelData = packet.readBuffer();
		targetIndex = packet.readInt();
		bitmapData = KKG.flipEncoded(packet.readBuffer(), 2);

	}

	@Override
	public boolean execute(boolean redo) {
		switch (step) {
		case 0:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				PasteLayerAction am = new PasteLayerAction();
				am.attach(getView(), canvasIndex);

				am.sourceIndex = layerIndex;
				am.targetIndex = targetIndex;

				Layer layer = sheet.findLayerById(targetIndex);
				am.bitmapData = layer.surface.toStore();

				// Recorded before any pixels change, so the undo entry holds the layer as it was.
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
				step++;
				break;
			}
		case 1:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);

				sheet.readLayer(pixelData);
				Layer layer = sheet.findLayerById(targetIndex);
				if (layer != null) {
					// Decodes whatever bytes remain in bitmapData from its current read position.
					Bitmap bmp = KKG.decodeBytes(bitmapData.readRemaining(), KKG.DecodeMode.Argb8888);
					layer.surface.setBitmap(bmp);
					// Keeps the sheet's backup in step with the new pixels when the replaced layer
					// is the backed-up one.
					if (sheet.backupLayerId == targetIndex) {
						sheet.backupLayer(targetIndex);
					}
				}
				sheet.drawComposite(null, null);
				step++;			
				
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
					
					@Override
					public void handle(Object callback) {
						Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
						sheet.setClipRect(null);					
						if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
							PanelLayer ppl = (PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							ppl.getGrid().updateCellCount(new CallbackHolder(callback) {
								@Override
								public void handle(Object callback) {
									PanelLayerGridCell ppg = ((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(targetIndex);
									if (ppg != null) {
										ppg.setActive(true);
									}
									step++;								
								}
							});
						}
						else {
							step++;
						}
					}
				});
				// Step is now 2 and case 2 only waits; the posted callback moves it to 3, after
				// which the next call reselects the current layer and finishes.
				return false;
			}
		case 2:
			break;
		case 3:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
					getDrawView().selectLayer(sheet.currentLayerId, false, null);
				}				
				return true;
			}
		}
		return false;
	}

}
