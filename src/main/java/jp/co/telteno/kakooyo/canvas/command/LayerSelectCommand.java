/*
 * Merges the layers that the sheet pairs with one selected layer, and serializes that request as a
 * single int. At step 0 run pushes a RemoveLayerAction undo record, merges and redraws, then
 * returns false. The undo callback increments step, and run returns true at step 2.
 */
package jp.co.telteno.kakooyo.canvas.command;

import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.RemoveLayerAction;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * 選択されたレイヤーの位置にあるレイヤーを結合して１つにする
 */
public class LayerSelectCommand extends CanvasAction
{
	/** 選択レイヤーのインデックス */
	public int layerIndex;

	public LayerSelectCommand()
	{
	}

	@Override
	public SerialBuffer serialize()
	{
		SerialBuffer buf = newPacket();
		buf.writeInt(layerIndex);
		return buildPacket(buf);
	}

	@Override
	public void attach(CanvasView canvas, int sheetIndex)
	{
		super.attach(canvas, sheetIndex);
		type = 9;
	}

	@Override
	public void deserialize(SerialBuffer buf)
	{
		readHeader(buf);
		layerIndex = buf.readInt();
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
				// 先にリソースを投入する
				RemoveLayerAction act = new RemoveLayerAction();
				act.attach(getCanvas(), sheetIndex);
				act.selectLayer(layerIndex);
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

				// When getPairLayers returns null, nothing is merged, but the undo record is
				// already pushed and run still waits for step 2.
				List<Integer> ids = sheet.getPairLayers(layerIndex);
				if (ids != null)
				{
					// Both merge flags are passed as false here, unlike LayerListCommand, which
					// passes its serialized flags.
					if (sheet.mergeLayers(ids, false, false))
					{
						sheet.drawComposite(null, null);
						sheet.setClipRect(null);
						sheet.backupLayer(0);
					}
				}
				return false;
			}
			// Reached only when no sheet matches sheetIndex, so run returns true at once.
			break;
		case 2:
			break;
		default:
			return false;
		}
		return true;
	}
}
