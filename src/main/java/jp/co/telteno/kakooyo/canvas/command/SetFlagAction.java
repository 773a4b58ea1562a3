/*
 * Sends one boolean through the packet and, on replay, hands it to the sheet's undo manager as an
 * exec-type undo entry. run moves step to 1 and then waits until the undo manager's callback
 * raises it to 2, where it returns true. A missing sheet ends the action at once with true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;

public class SetFlagAction extends CanvasAction {
	public boolean flag;
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeBoolean(this.flag);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 19;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.flag = b.readBoolean();
		readTrailer(b);
	}
	@Override public boolean run()
	{
		Sheet sheet;
		final CanvasAction proc = this;
		boolean dirty = false;
		switch (this.step) {
			case 0:
				sheet = this.getCanvas().sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) {
					return true;
				}
	
				this.step++;
				// The second argument is always false here; only flag comes from the packet.
				sheet.undoManager.pushExecUndo(this.flag, false, new CallbackHolder(null) {
					@Override
					public void handle(Object obj) {
						proc.step++;
					}
				});
				break;
			case 1:
				break;
			case 2:
				return true;
		}
		return dirty;
	}
}
