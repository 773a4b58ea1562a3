/*
 * Registers one brush on the drawing view's brush list as a task that can be saved and replayed.
 * save and restore carry its seven settings, and copyFrom fills them from a BrushSettings3.
 * execute walks a step counter: step 0 records a BrushAdd undo entry, step 1 adds the brush and
 * stores its bucket, and step 3 refreshes the brush grid. Steps 2 and 4 have no case and return
 * false until a callback advances step, and step 5 reports completion.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BrushSettings3;

// ブラシを新規に登録するときのTask.
public class BrushTask extends CanvasOp {
	// ブラシ名.
	public String name;
	// ブラシサイズ.
	public int brushSize;
	// 不透明度.
	public int opacity;
	// 線補正量.
	public int hardness;
	// ブラシ画像名.
	public String tipFile;
	// フォームNo.
	public int shape;
	// フラグ.
	public int flags;

	public BrushTask() {
	}

	// データ保存.
	@Override
	public SerialBuffer save() {
		SerialBuffer out = newPacket();
		out.writeString(name);
		out.writeInt(brushSize);
		out.writeInt(opacity);
		out.writeInt(hardness);
		out.writeString(tipFile);
		out.writeInt(shape);
		out.writeInt(flags);
		return out;

	}
	
	/**
	 * Uses the same field pairing that execute step 1 applies in reverse. For example, b.color
	 * goes to opacity and back to item.color, so each value returns to its original BrushSettings3
	 * field after copyFrom, save, restore and execute.
	 */
	public void copyFrom(BrushSettings3 b) {
		this.name = b.label;
		this.brushSize = b.size;
		this.opacity = b.color;
		this.hardness = b.alpha;
		this.tipFile = b.imagePath;
		this.shape = b.toolIndex;
		this.flags = b.opacity;
	}

	@Override
	public void attach(CanvasView view, int cvIndex) {
		super.attach(view, cvIndex);
		// Set after super.attach, so this value is the one left on the task whatever the base call
		// assigns.
		opType = 103;
	}

	// データ復帰.
	@Override
	public void restore(SerialBuffer buf) {
		// After the header, the fields follow in exactly the order save wrote them, so adding a
		// field means changing both methods together.
		readHeader(buf);
		name    = buf.readString();
		brushSize = buf.readInt();
		opacity = buf.readInt();
		hardness = buf.readInt();
		tipFile = buf.readString();
		shape = buf.readInt();
		flags = buf.readInt();
	}

	@Override
	public boolean execute(boolean isRedo) {
		switch (step) {
		case 0: {
			// 有効なシートでない場合はスキップする.
			Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
			// With no sheet for this canvas the task ends at once, with nothing recorded or added.
			if (sheet == null) {
				return true;
			}
			// 既にブラシが登録されている場合はスキップする.
			if (getDrawView().brushList.find(name, null,
					LayerManager.FilterMode.NotHidden) != null) {
				return true;
			}
			// ブラシ登録操作をスタックに積む.
			BrushAdd op = new BrushAdd();
			op.attach(getView(), canvasIndex);
			op.brushName = name;
			// The second argument is true on a first run and false on a redo.
			sheet.undoManager.recordUndo(op, !isRedo);
			op.release();

			// Breaking out with step 1 returns false, so the brush itself is added on the next
			// call.
			step++;
		}
			break;
		case 1: {
			BrushSettings3 item = new BrushSettings3();
			item = new BrushSettings3();
			item.size = this.brushSize;
			item.color = this.opacity;
			item.alpha = this.hardness;
			item.imagePath = this.tipFile;
			item.toolIndex = this.shape;
			item.label = this.name;
			item.opacity = this.flags;
			
			// shape must be a valid ToolType ordinal and a valid buckets index, or these lookups
			// throw.
			BrushSettings3.ToolType i = BrushSettings3.ToolType.values()[this.shape];
			
			List<BrushSettings3> list = new ArrayList<BrushSettings3>();
			list.add(item);
			// addAll places the brush in the bucket for its tool type, and reindex then renumbers
			// that bucket before the panel reloads.
			getDrawView().brushList.addAll(list, i, true);
			getDrawView().brushList.reindex(i);
			((PanelBrush) getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush)).loadBrushes();

			// Step becomes 2 before the store call; with no case for 2, the task waits there until
			// setBrushRec calls back and moves it to 3.
			step++;
			// The whole bucket indexed by shape is handed over, not just the new brush.
			getDocument().setBrushRec(
					getDrawView().brushList.buckets[shape].items, new CallbackHolder(null) {
						@Override
						public void handle(Object caller) {
							step++;
						}
					});
		}
			return false;

		case 3: {
			// When the brush panel is hidden there is no grid to refresh, so step jumps from 3
			// straight to 5.
			if (getDrawView().getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {
				// Step 4 has no case, so the task waits there until the posted grid
				// updateCellCount finishes and its inner callback moves step to 5.
				step++;
				new PostedCallback().postCallback(getActivity().handler,
						new CallbackHolder(null) {
							@Override
							public void handle(Object caller) {
								((PanelBrush) getDrawView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush)).gridRef.get().updateCellCount(new CallbackHolder(caller) {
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
