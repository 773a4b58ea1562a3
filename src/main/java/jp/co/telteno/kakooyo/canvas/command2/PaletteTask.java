/*
 * Registers one named palette on the drawing view's palette list, with save and restore carrying
 * its name, colors and count. execute records a PaletteAdd undo entry at step 0 and adds the
 * palette at step 1, then stores the whole list. At step 3 it refreshes the palette grid when that
 * panel is visible. Steps 2 and 4 have no case and wait for callbacks, and step 5 ends the task.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;

// パレットを新規に登録するときのTask.
public class PaletteTask extends CanvasOp {
	// パレット名.
	public String name;
	/**
	 * Becomes the index of the new PaintState at step 1.
	 */
	public int count;
	// パレットデータ.
	public RgbColor colorList = new RgbColor();

	public PaletteTask() {
	}

	// データ保存.
	@Override
	public SerialBuffer save() {
		SerialBuffer out = newPacket();
		out.writeString(name);
		out.writeRgb(colorList);
		out.writeInt(count);
		return out;
	}

	@Override
	public void attach(CanvasView view, int cvIndex) {
		super.attach(view, cvIndex);
		opType = 101;
	}

	// データ復帰.
	@Override
	public void restore(SerialBuffer buf) {
		readHeader(buf);
		name = buf.readString();
		// The color read back is set into the existing colorList object, which is created along
		// with the field.
		colorList.set( buf.readRgb() );
		count = buf.readInt();
	}

	@Override
	public boolean execute(boolean isRedo) {
		switch (step) {
		case 0: {
			// 有効なシートでない場合はスキップする.
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			if (sheet == null) {
				return true;
			}
			// 既にパレットが登録されている場合はスキップする.
			if (getDrawView().paletteList.findByName(name) != null) {
				return true;
			}
			// パレット登録操作をスタックに積む.
			PaletteAdd op = new PaletteAdd();
			op.attach(getView(), canvasIndex);
			op.paletteName = name;
			sheet.undoManager.recordUndo(op, !isRedo);
			op.release();

			step++;
		}
			break;
		case 1: {
			PaintState item = null;
			item = new PaintState();
			item.name = name;
			item.index = count;
			item.applySettings(colorList);
			List<PaintState> list = new ArrayList<PaintState>();
			list.add(item);
			// addSorted inserts the palette in order, and reindex then renumbers the whole list.
			getDrawView().paletteList.addSorted(list, true);
			getDrawView().paletteList.reindex();
			// Step 2 has no case, so the task waits there until setPaletteRec calls back and moves
			// it to 3.
			step++;
			getDocument().setPaletteRec(getDrawView().paletteList.items,
					new CallbackHolder(null) {
						@Override
						public void handle(Object caller) {
							step++;
						}
					});
		}
			return false;

		case 3: {
			// A hidden palette panel has no grid to refresh, so step skips from 3 to 5.
			if (getDrawView().getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
				step++;
				new PostedCallback().postCallback(getActivity().handler,
						new CallbackHolder(null) {
							@Override
							public void handle(Object caller) {
								PanelPalette p = (PanelPalette) getDrawView().getPanelCtrl().findPanel(
										PanelCtrl.PanelType.Palette);
								// The task waits at step 4 until the grid finishes updateCellCount
								// and this callback moves it to 5.
								p.grid.get().updateCellCount(new CallbackHolder(null) {
									@Override
									public void handle(Object caller) {
										step++;
									}
								});
							}
						});
			} else {
				step += 2;
			}
			return false;
		}

		case 5:
		{
			return true;
		}
		}
		return false;
	}
}
