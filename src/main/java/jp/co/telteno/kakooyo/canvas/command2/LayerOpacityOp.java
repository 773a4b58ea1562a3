/*
 * Changes one layer's opacity with undo. Step 0 records a LayerOpacityOp holding the layer's
 * current alpha. Step 1 writes opacity into alpha, redraws and posts a panel refresh that also
 * activates the layer's grid cell. With no case for step 2, calls return false until the callback
 * moves step to 3, where execute returns true.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * レイヤー不透明度変更
 *
 */
public class LayerOpacityOp extends CanvasOp {

	public int cellIndex;
	public int opacity;

	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeInt(cellIndex);
		packet.writeInt(opacity);
		return packet;
	}

	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		opType = 8;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		readHeader(packet);
		cellIndex = packet.readInt();
		opacity = packet.readInt();
	}

	@Override
	public boolean execute(boolean redo) {
		switch (step) {
		case 0:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				// A missing sheet or layer ends the op before any undo entry exists.
				if (sheet == null) {
					return true;
				}
				
				Layer layer = sheet.findLayerById(cellIndex);
				if (null == layer) {
					return true;
				}
				
				LayerOpacityOp am = new LayerOpacityOp();
				am.attach(getView(), canvasIndex);
				
				am.cellIndex = cellIndex;
				// The undo op reuses cellIndex but carries the layer's present alpha, so running
				// it puts the old opacity back.
				am.opacity = layer.alpha;
				
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
			}		
			step++;
			break;
		case 1:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				Layer layer = sheet.findLayerById(cellIndex);

				layer.alpha = opacity;
				sheet.drawComposite(null, null);
				step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {					
					@Override
					public void handle(Object callback) {
						Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
						sheet.setClipRect(null);
						if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
							PanelLayer ppl = (PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							// The panel layout is refreshed before the cell lookup, then the
							// changed layer's cell is made active.
							ppl.onLayoutChanged(-1);
							PanelLayerGridCell cell = ppl.getGrid().findCell(cellIndex);
							if (cell != null) {
								cell.setActive(true);
							}
						}
						step++;
					}
				});
			}
			break;
		case 3:
			return true;
		}
		return false;
	}

}
