/*
 * Makes one layer current, merges any layers paired with it, and drives the layer panel through a
 * step counter. Step 0 records a RemoveLayerAction undo entry. Step 1 remembers a fallback layer,
 * merges, backs up and redraws, then posts work that selects the layer's grid cell. Step 2 has no
 * case and waits until that work advances step to 3, where the layer is selected in the draw view.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

// レイヤーの選択.
public class LayerSelectTask extends CanvasOp {
	public int layerIndex;
	/**
	 * Fallback layer id for step 3; it is set only while running and never saved, so it is
	 * recomputed each time execute reaches step 1.
	 */
	public int previousIndex;

	public LayerSelectTask() {
	}

	// データ保存.
	@Override
	public SerialBuffer save() {
		// Only layerIndex is written; previousIndex is left out.
		SerialBuffer out = newPacket();
		// レイヤーインデックス.
		out.writeInt(layerIndex);
		return out;
	}

	@Override
	public void attach(CanvasView view, int cvIndex) {
		super.attach(view, cvIndex);
		opType = 5;
	}

	// データ復帰.
	@Override
	public void restore(SerialBuffer buf) {
		readHeader(buf);
		// レイヤーインデックス.
		layerIndex = buf.readInt();
	}

	@Override
	public boolean execute(boolean isRedo) {
		switch (step) {
		case 0: {
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			if (sheet == null) {
				return true;
			}

			// 取り消し操作をスタックに積む.
			{
				RemoveLayerAction op = new RemoveLayerAction();
				op.attach(getView(), canvasIndex);
				// The undo entry is given the layer being selected here.
				op.selectLayer(layerIndex);
				sheet.undoManager.recordUndo(op, !isRedo);
				op.release();
			}

			step++;
		}
			break;

		case 1: {
			// 一旦、全レイヤー合成を行う.
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
				// Taken before the merge changes the layers; step 3 uses this neighbor when the
				// current layer is no longer found.
				previousIndex = sheet.getNeighborLayerId(sheet.currentLayerId);
			}


			List<Integer> origlist = sheet.getPairLayers(layerIndex);
			// A null result means no layers pair with layerIndex, and nothing is merged.
			if (origlist != null) {
				sheet.mergeLayers(origlist, false, false);
			}

			// The backup is refreshed only when layerIndex is the layer already backed up.
			if (sheet.backupLayerId == layerIndex) {
				sheet.backupLayer(layerIndex);
			}

			sheet.drawComposite(null, null);
			step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
				@Override
				public void handle(Object caller) {
					Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
					sheet.setClipRect(null);
					if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
						// レイヤーグリッドの処理後にセルを選択する.
						((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().post( new CallbackHolder(caller) {
							@Override
							public void handle(Object caller) {
							// The cell lookup is posted once more so it runs after the grid's
							// callback returns; a missing cell is skipped, but step still advances
							// to 3.
							new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
								@Override
								public void handle(Object caller) {
									PanelLayerGridCell c = ((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(layerIndex);
									if (c != null) {
										c.setSelected(true);
									}
									step++;
								}
							});
						}});

					} else {
						step++;
					}
				}
			});
		}
			break;

		case 3: {
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			// Off the active draw canvas there is nothing to select, so the task ends.
			if (!sheet.isActiveSheet() || !getView().isDrawCanvas()) {
				return true;
			}
			boolean isRemoveMode = false;
			// If the current layer still exists it is selected normally; otherwise the neighbor
			// from step 1 is selected with isRemoveMode set.
			if (sheet.findLayerById(sheet.currentLayerId) != null) {
				previousIndex = sheet.currentLayerId;
			} else {
				isRemoveMode = true;
			}
			getDrawView().selectLayer(previousIndex, isRemoveMode, null);

		}
			return true;
		}
		return false;
	}
}
