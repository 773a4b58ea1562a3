/*
 * Drags the current selection to a new place on the sheet and serializes the target rectangle. run
 * works in two stages with a wait in between. Step 0 stops the outline animation, saves the
 * selection into an undo record and returns false. The undo callback moves step to 2. Step 2
 * shifts the selection, its path and its bounds by the offset between the target and the current
 * bounds, then redraws the outline and turns the animation back on.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Path;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatRect;

/**
 * 範囲選択をドラッグして移動する
 */
public class MoveSelectionCommand extends CanvasAction
{
	public FloatRect	offset;	// 移動先の範囲

	public MoveSelectionCommand()
	{
		offset = new FloatRect();
	}

	@Override
	public SerialBuffer serialize()
	{
		SerialBuffer buf = newPacket();
		buf.writeRectF(offset);
		return buildPacket(buf);
	}

	@Override
	public void attach(CanvasView canvas, int sheetIndex)
	{
		super.attach(canvas, sheetIndex);
		type = 15;
	}

	@Override
	public void deserialize(SerialBuffer buf)
	{
		readHeader(buf);
		// set copies the values into the rect made in the constructor, so the offset field keeps
		// the same object.
		offset.set(buf.readRectF());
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
					// The animation stays off from step 0 until step 2 has moved the selection.
					sheet.selection.animated = false;
					// 選択領域はリソースとして保存する
					step = 1;
					RestoreSelectionAction act = new RestoreSelectionAction();
					act.attach(getCanvas(), sheetIndex);
					act.selectionData = sheet.selection.save();
					sheet.undoManager.pushAddUndo(act, new CallbackHolder(null)
					{
						@Override
						public void handle(Object data)
						{
							// 終わったら次へ
							step ++;
						}
					});
					return false;
				}
			}
			break;
		case 2:
			{
				// Step 2 looks the sheet up again instead of keeping the one found at step 0.
				Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
				Selection selection = sheet.selection;
				if (selection.hasSelection())
				{
					// プレビュー表示用座標をキャンバス座標系に変換
					FloatRect moved = sheet.copyToRenderRect(offset);
					// Snapping keeps the move whole-pixel. For example, if moved.left is 120 and
					// bounds.left is 100, dx is 20.
					moved.snapToPixels(true);
					// 選択領域を移動する
					float dx = moved.left - selection.bounds.left;
					float dy = moved.top - selection.bounds.top;
					selection.translate(dx, dy);
					// 選択パスを移動
					Path path = new Path(selection.path);
					selection.path.reset();
					selection.path.addPath(path, dx, dy);
					selection.bounds.offset(dx, dy);
					// 選択領域のアウトラインを再描画
					selection.drawOutline(null);
					// 注：クリップ設定もここで解除する
					sheet.setClipRect(null);
					selection.animated = true;
					return true;
				}
			}
			// With no selection nothing moves, and run still returns true.
			break;
		default:
			return false;
		}
		return true;
	}
}
