/*
 * Moves one layer, found by its id, to a new position in its sheet's layer order, and serializes
 * that request as three ints. run uses the same step pattern as the other commands here. At step 0
 * it records the layer's current position for undo, moves the layer, redraws and returns false.
 * The undo callback advances step, and run returns true at step 2.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.MoveLayerAction;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

/**
 * レイヤーの位置を移動する
 * 対象のレイヤーが見つからない場合は何も起こりません。
 */
public class LayerPropertyCommand extends CanvasAction
{
	/** 変更対象のレイヤーID */
	public int layerIndex;
	/** 変更後の値 */
	public int value;

	public int extra2;

	public LayerPropertyCommand()
	{
	}

	@Override
	public SerialBuffer serialize()
	{
		SerialBuffer buf = newPacket();
		buf.writeInt(layerIndex);
		buf.writeInt(value);
		buf.writeInt(extra2);
		return buildPacket(buf);
	}

	@Override
	public void attach(CanvasView canvas, int sheetIndex)
	{
		super.attach(canvas, sheetIndex);
		type = 10;
	}

	@Override
	public void deserialize(SerialBuffer buf)
	{
		readHeader(buf);
		layerIndex = buf.readInt();
		value = buf.readInt();
		extra2 = buf.readInt();
		readTrailer(buf);
	}

	@Override
	public boolean run()
	{
		switch (step)
		{
		case 0:
			{
				Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
				if (sheet != null)
				{
					// If the sheet or the layer id is missing, step stays 0 and run returns true
					// without changing anything.
					if (sheet.findLayerById(layerIndex) != null)
					{
						// 移動前の位置をリソースとして投入
						MoveLayerAction act = new MoveLayerAction();
						act.attach(getCanvas(), sheetIndex);
						act.fromIndex = layerIndex;
						// toIndex holds the layer's current position, read before moveLayer
						// changes it.
						act.toIndex = sheet.indexOfLayer(layerIndex);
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
						// value is used as the target position passed to moveLayer.
						sheet.moveLayer(layerIndex, value);
						sheet.drawComposite(null, null);
						sheet.setClipRect(null);
						return false;
					}
				}
			}
			break;
		case 2:
			break;
		default:
			return false;
		}
		return true;
	}
}
