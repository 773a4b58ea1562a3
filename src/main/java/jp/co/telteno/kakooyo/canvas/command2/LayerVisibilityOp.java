/*
 * Shows or hides one layer with undo. Step 0 records a LayerVisibilityOp holding the layer's
 * current visible flag, and step 1 sets the flag and redraws the composite. A posted callback then
 * clears the clip and, on the active draw canvas, refreshes the select and layer panels and
 * deactivates the layer's grid cell. It moves step from 2 to 3, where execute returns true.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * 表示トグル
 *
 */
public class LayerVisibilityOp extends CanvasOp {
	
	public int cellIndex;
	/**
	 * The state to set, not a toggle: running the recorded undo op writes back the earlier flag.
	 */
	public boolean visible;

	
	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeInt(cellIndex);
		packet.writeBoolean(visible);
		return packet;
	}

	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		opType = 9;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		readHeader(packet);
		cellIndex = packet.readInt();
		visible = packet.readBoolean();
	}

	@Override
	public boolean execute(boolean redo) {
		switch (step) {
		case 0:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				// A missing sheet or layer ends the op at once with no undo entry.
				if (sheet == null) {
					return true;
				}
				
				Layer layer = sheet.findLayerById(cellIndex);
				if (null == layer) {
					return true;
				}
				
				LayerVisibilityOp am = new LayerVisibilityOp();
				am.attach(getView(), canvasIndex);
				
				am.cellIndex = cellIndex;
				am.visible = layer.visible;
				
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
				step++;
				break;
			}
		case 1:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				Layer layer = sheet.findLayerById(cellIndex);
				layer.visible = visible;
				sheet.drawComposite(null, null);
				step++;
				
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {					
								@Override
								public void handle(Object callback) {
									Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
									sheet.setClipRect(null);
									if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
										((PanelSelect) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Select)).onLayoutChanged(-1);
										// After the select panel, the layer panel is laid out
										// again and this layer's cell set inactive.
										PanelLayer ppl = (PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
										ppl.onLayoutChanged(-1);
										PanelLayerGridCell cell = ppl.getGrid().findCell(cellIndex);
										if (cell != null) {
											cell.setActive(false);
										}
									}
									step++;
								}							
				});
			}
			break;
		// With no case for step 2, calls return false until the callback has run.
		case 3:
			return true;

		}
		return false;
	}
				
}
