/*
 * Puts previously serialized layers back into a sheet and records a LayerDelete undo entry for the
 * same layer ids. setSingle or setIndices must run after attach to capture the ids and the sheet's
 * serialized layers, and save and restore carry both. execute reads the layers back at step 0,
 * waits at step 1 for posted callbacks, and at step 2 reselects the current layer and records the
 * undo entry.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

// 保存したレイヤーを復元する.
public class LayerIndexTask extends CanvasOp {
	/**
	 * Layer data produced by sheet.serializeLayers and read back by sheet.readLayerIds at step 0.
	 */
	public SerialBuffer data;
	/**
	 * Layer ids covered by data; they are copied into the LayerDelete entry at step 2.
	 */
	public List<Integer> indices = new ArrayList<>();

	public LayerIndexTask() {
		super();
	}

	// データ保存.
	@Override
	public SerialBuffer save() {
		SerialBuffer out = newPacket();
		// レイヤーIDリスト.
		{
			// The count goes first, so restore knows how many ids to read before the data buffer;
			// for ids [4, 7] this writes 2, 4, 7.
			out.writeInt(indices.size());
			for (int i = 0; i < indices.size(); i++) {
				out.writeInt(indices.get(i));
			}
		}
		out.writeBuffer(data);
		return out;
	}

	// 1レイヤーのみの場合.
	public void setSingle(int layerId) {
		List<Integer> list = new ArrayList<Integer>();
		list.add(layerId);
		setIndices(list);
	}

	// 対象のレイヤーインデックスリストを指定する.
	public void setIndices(List<Integer> list) {
		// Needs attach to have run, since it uses the view and canvasIndex; with no sheet, both
		// indices and data keep their previous values.
		Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
		if (sheet == null) {
			return;
		}
		// The caller's list is copied element by element, so later changes to it do not reach this
		// task.
		indices.clear();
		for (int i = 0; i < list.size(); i++) {
			indices.add(list.get(i));
		}
		data = sheet.serializeLayers(list);

	}

	@Override
	public void attach(CanvasView view, int cvIndex) {
		super.attach(view, cvIndex);
		opType = 3;
	}

	// データ復帰.
	@Override
	public void restore(SerialBuffer buf) {
		readHeader(buf);
		// レイヤーIDリスト.
		{
			indices.clear();
			int count = buf.readInt();
			for (int i = 0; i < count; i++) {
				indices.add( buf.readInt() );
			}
		}
		data = buf.readBuffer();
	}

	@Override
	public boolean execute(boolean isRedo) {
		switch (step) {
		case 0: {
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			if (sheet == null) {
				return true;
			}
			sheet.readLayerIds(data);
			// Redraws the composite so the restored layers show before the panel is updated.
			sheet.drawComposite(null, null);

			// Step 1 has no case, so the task waits until the posted callback moves it to 2.
			step++;

			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
				@Override
				public void handle(Object caller) {
					Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
					sheet.setClipRect(null);
					// On the active draw canvas, step advances only after the layer grid has run
					// its own posted callback; otherwise it advances immediately.
					if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
						// レイヤーグリッドの処理後に進める.
						((PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().post( new CallbackHolder(caller) {
							@Override
							public void handle(Object caller) {
								step++;
							}});
					} else {
						step++;
					}
				}
			});
			break;
		}

		case 2: {
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
				getDrawView().selectLayer(sheet.currentLayerId, false, null);
			}
			{
				LayerDelete op = new LayerDelete();
				op.attach(getView(), canvasIndex);
				for (int i = 0; i < indices.size(); i++) {
					op.indices.add(indices.get(i));
				}
				// The undo entry deletes the same ids that were just restored; the second argument
				// is true on a first run and false on a redo.
				sheet.undoManager.recordUndo(op, !isRedo);
				op.release();
			}
		}
			return true;
		}
		return false;
	}
}
