/*
 * Sets one layer's blend mode with undo. Step 0 records a LayerBlendModeOp holding the layer's
 * current mode. Step 1 applies the new mode, redraws the composite and posts a layer-panel
 * refresh. The posted callback moves step from 2 to 3, where execute returns true; until then
 * calls return false.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * ブレンドモード
 *
 */
public class LayerBlendModeOp extends CanvasOp {

	public int layerIndex;
	public Layer.BlendMode blendMode;

	public LayerBlendModeOp() {
		blendMode = Layer.BlendMode.Normal;
	}

	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeInt(layerIndex);
		// Stored by ordinal, so reordering Layer.BlendMode changes what saved packets mean, and an
		// ordinal past the last constant makes restore throw.
		packet.writeInt(blendMode.ordinal());
		return packet;
	}

	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		opType = 15;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		readHeader(packet);
		layerIndex = packet.readInt();
		blendMode = Layer.BlendMode.values()[packet.readInt()];
	}

	@Override
	public boolean execute(boolean redo) {
		switch (step) {
		case 0:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				// A missing sheet or layer ends the op at once without recording undo.
				if (sheet == null) {
					return true;
				}
				
				Layer layer = sheet.findLayerById(layerIndex);
				if (null == layer) {
					return true;
				}
				
				LayerBlendModeOp am = new LayerBlendModeOp();
				am.attach(getView(), canvasIndex);
				
				am.layerIndex = layerIndex;
				am.blendMode = layer.blendMode;
				
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
			}		
			step++;
			break;
		case 1:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				Layer layer = sheet.findLayerById(layerIndex);

				layer.setBlendMode(blendMode);
				sheet.drawComposite(null, null);
				step++;				
				
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
					
					@Override
					public void handle(Object callback) {
						Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
						sheet.setClipRect(null);
						if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
							((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).onLayoutChanged(-1);
						}
						// Runs whether or not the panel was refreshed, so the op finishes once the
						// callback fires.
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
