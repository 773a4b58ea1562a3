/*
 * Removes the layer named by the first entry in cells and redraws. Once the layer panel has caught
 * up, it records a SelectCellsAction built from cells and the two flags for undo. resolveCells
 * fills selectionState from Sheet.serializeLayers beforehand. Step 0 does the removal, the posted
 * callbacks move step from 1 to 2, and step 2 reselects the sheet's current layer and records the
 * undo entry.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class LayerCellSelectOp extends CanvasOp {
		
	/**
	 * Layer ids; only the first is removed, but the whole list goes into the undo entry.
	 */
	public List<Integer> cells;
	
	public boolean selectedBefore;
	public boolean selectedAfter;
			
	public SerialBuffer selectionState;
	
	public LayerCellSelectOp() {
		super();
		cells = new ArrayList<>();
	}
	
	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeBoolean(selectedBefore);
		packet.writeBoolean(selectedAfter);
		// Count first so restore knows how many ints follow; restore clears cells before
		// refilling.
		packet.writeInt(cells.size());
		for (int i = 0; i < cells.size(); i++) {
			packet.writeInt(cells.get(i));
		}
		packet.writeBuffer(selectionState);
		return packet;
	}
	
	public void resolveCells(List<Integer> deletableCells) {
		Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
		if (sheet != null) {
			// Left unchanged when the sheet is not found.
			selectionState = sheet.serializeLayers(deletableCells);
		}
	}
	
	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		opType = 16;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		super.readHeader(packet);
		selectedBefore = packet.readBoolean();
		selectedAfter = packet.readBoolean();
		cells.clear();
		int size = packet.readInt();
		for (int i = 0; i < size; i++) {
			cells.add(packet.readInt());
		}
		selectionState = packet.readBuffer();
	}

	@Override
	public boolean execute(boolean redo) {
	
		switch (step) {
		case 0:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				if (sheet == null) {
					return true;
				}				
				// A list of zero or one id ends the op with nothing removed and no undo recorded;
				// for example cells [5] returns here, while [5, 7] removes layer 5.
				if (cells.size() <= 1) {
					return true;
				}
				
				//削除
				sheet.removeLayer(cells.get(0));

				// Only the first id matching backupLayerId is backed up again; the loop stops
				// there.
				List<Integer> all = sheet.readLayerIds(selectionState);
				for (int i = 0; i < all.size(); i++) {
					int layerId = all.get(i);
					if (sheet.backupLayerId == layerId) {
						sheet.backupLayer(layerId);
						break;
					}
				}
				sheet.drawComposite(null, null);
				sheet.setClipRect(null);				
				step++;				

				// Two posts deep: the cell is activated only after updateCellCount's callback has
				// itself been posted and run, and only then does step reach 2.
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
					@Override
					public void handle(Object callback) {
						if (getView().sheets.findSheetByOwnerId(canvasIndex).isActiveSheet() && getView().isDrawCanvas()) {
							((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().
								updateCellCount(new CallbackHolder(callback) {
									@Override
									public void handle(Object callback) {	
										
										new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
											@Override
											public void handle(Object callback) {	
												
												PanelLayerGridCell item = ((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(cells.get(0));
												if (item != null) {
													item.setActive(true);
												}
												
												step++;
											}
										});										
									}			
							});
						}
						else {
							// An inactive sheet or a non-draw canvas skips the panel and goes
							// straight to step 2.
							step++;
						}

					}					

				});
				
			}
			break;			
		case 2:
			{
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
					getDrawView().selectLayer(sheet.currentLayerId, false, null);
				}
				SelectCellsAction am = new SelectCellsAction();
				am.attach(getView(), canvasIndex);				
				am.additive = selectedBefore;
				am.invert = selectedAfter;
				am.cellIndices = new ArrayList<>(cells);		
				// Unlike the other ops here, undo is recorded at the end, after the removal has
				// taken effect.
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
				return true;
			}

		}
		return false;
	}
	
				
}
