/*
 * Merges a list of layers on one sheet and carries that request as a packet holding two flags and
 * the layer ids. serialize and deserialize write and read the fields in the same order, so any new
 * field must be added to both at the same position. run is a step machine: at step 0 it pushes an
 * undo record, does the merge and returns false. The undo manager's callback then advances step,
 * and run returns true once step reaches 2.
 */
package jp.co.telteno.kakooyo.canvas.command;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerCellSelectOp;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * リスト選択された複数のレイヤーを結合する
 */
public class LayerListCommand extends CanvasAction
{

	public boolean						hidden;
	public boolean						locked;
	public List<Integer>			layerIds;

	public LayerListCommand()
	{
		layerIds = new ArrayList<Integer>();
	}

	@Override
	public SerialBuffer serialize()
	{
		SerialBuffer buf = newPacket();
		buf.writeBoolean(hidden);
		buf.writeBoolean(locked);
		// The id count goes before the ids so that deserialize knows how many ints to read.
		buf.writeInt(layerIds.size());
		for (int i = 0; i < layerIds.size(); i ++)
		{
			buf.writeInt(layerIds.get(i));
		}
		return buildPacket(buf);
	}

	@Override
	public void attach(CanvasView canvas, int sheetIndex)
	{
		super.attach(canvas, sheetIndex);
		type = 34;
	}

	@Override
	public void deserialize(SerialBuffer buf)
	{
		readHeader(buf);
		hidden = buf.readBoolean();
		locked = buf.readBoolean();
		// The list is cleared first so a reused instance does not append ids to the ones it
		// already holds.
		layerIds.clear();
		int n = buf.readInt();
		for (int i = 0; i < n; i ++)
		{
			layerIds.add(buf.readInt());
		}
		readTrailer(buf);
	}

	@Override
	public boolean run()
	{
		switch (step)
		{
		case 0:
			Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
			if (sheet != null)
			{
				// 先にリソースを確保
				LayerCellSelectOp act = new LayerCellSelectOp();
				act.attach(getCanvas(), sheetIndex);
				act.resolveCells(layerIds);
				// hidden and locked are kept in the undo record's selectedBefore and selectedAfter
				// fields.
				act.selectedBefore = hidden;
				act.selectedAfter = locked;
				act.cells = new ArrayList<Integer>(layerIds);
				// step is set to 1 before pushAddUndo because the callback increments it. One
				// completed callback moves it to 2, which ends the command.
				step = 1;
				sheet.undoManager.pushAddUndo(act, new CallbackHolder(null)
				{
					@Override
					public void handle(Object data)
						{
							// 終わったら次へ
							step ++;
						}
				});

				// The redraw, the clip reset and the backup of layer 0 happen only when
				// mergeLayers reports success.
				if (sheet.mergeLayers(layerIds, hidden, locked))
				{
					sheet.drawComposite(null, null);
					sheet.setClipRect(null);
					sheet.backupLayer(0);
				}
				return false;
			}
			break;
		case 2:
			break;
		default:
			return false;
		}
		// Reached when no sheet matches sheetIndex at step 0, and when step is 2.
		return true;
	}
}
