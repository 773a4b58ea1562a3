/*
 * Pastes a captured rectangle of pixels back into a layer with undo. captureRegion copies the part
 * of a layer bitmap under a region into buffer and notes its top-left in offset. execute's step 0
 * first captures that same region of the layer as it is now into an undo LayerPasteOp. It then
 * clears the area, draws buffer there, redraws, and posts a panel refresh that moves step from 1
 * to 2. save and restore both call buffer.scale(2) around the canvas data.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import android.graphics.Bitmap;
import android.graphics.Rect;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * レイヤーペースト
 *
 */
public class LayerPasteOp extends CanvasOp {
	
	public int cellIndex;
	public FloatRect selection;
	public FloatPoint offset;

	/**
	 * Owned by this op: captureRegion and release free it, and it stays null when the captured
	 * area is empty.
	 */
	public BitmapCanvas buffer;
	
	public LayerPasteOp() {
		super();
		selection = new FloatRect();
		offset = new FloatPoint();
	}
	
	@Override
	public SerialBuffer save() {
		SerialBuffer packet = newPacket();
		packet.writeInt(cellIndex);
		packet.writeRectF(selection);
		packet.writePointF(offset);
		if (buffer != null) {
			buffer.scale(2);
		}
		packet.writeCanvas(buffer);
		return packet;		
	}
	
	/**
	 * Copies the area buf, the overlap of the source bounds and the pixel-snapped region, into
	 * buffer. offset records buf's top-left.
	 */
	public void captureRegion(int cellId, Bitmap source, FloatRect region) {
		Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
		if (sheet == null) {
			return;
		}

		// Cleared first, so a missing layer leaves cellIndex 0, an empty selection, zero offset
		// and no buffer.
		cellIndex = 0;
		selection.reset();
		offset.reset();
		
		if (null != buffer) {
			buffer.release();
			buffer = null;	
		}
		
		Layer source1 = sheet.findLayerById(cellId);
		if (null == source1) {
			return;
		}

		cellIndex = cellId;
		
		selection.set(region);

		// A null source falls back to the layer's own surface bitmap.
		if (null == source) {
			source = source1.surface.getBitmap();
		}

		FloatRect z = new FloatRect(region);
		z.snapToPixels(true);
		
		int w = source.getWidth();
		int h = source.getHeight();
		
		// For example, a region lying wholly outside the bitmap gives an empty intersection, so
		// buffer stays null and offset stays at zero.
		FloatRect buf = new FloatRect(0, 0, w, h).intersection(z);
		if (!buf.isEmpty()) {
			buffer = new BitmapCanvas();
			FloatSize size = buf.getSize();
			// Rounded so the blank bitmap and the destination Rect get whole-pixel sizes.
			size.round();
			buffer.createBlank(size, Bitmap.Config.ARGB_8888);
			buffer.getCanvas().drawBitmap(source, buf.toAndroidRect(), new Rect(0, 0, (int) size.width, (int) size.height), 
					null
			);
			offset.x = buf.left;
			offset.y = buf.top;
		}
	}
	
	@Override
	public void attach(CanvasView view, int index) {
		super.attach(view, index);
		opType = 1;		
	}

	@Override
	public void restore(SerialBuffer packet) {
		readHeader(packet);
		
		cellIndex = packet.readInt();
		selection = packet.readRectF();
		offset = packet.readPointF();
		buffer = packet.readCanvas();
		if (buffer != null) {
			buffer.scale(2);
		}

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
				
				Layer layer = sheet.findLayerById(cellIndex);
				if (null == layer) {
					return true;
				}
				
				LayerPasteOp am = new LayerPasteOp();
				am.attach(getView(), canvasIndex);
				
				// Captured before drawing, so the undo op holds the layer's pixels from before the
				// paste.
				am.captureRegion(cellIndex, layer.surface.getBitmap(), selection);
				
				sheet.undoManager.recordUndo(am, !redo);
				am.release();
			
				// With nothing captured or an empty selection the op ends here, though the undo
				// entry has already been recorded.
				if (buffer != null && !selection.isEmpty()) {

					int tw = buffer.getWidth();
					int th = buffer.getHeight();
					
					FloatRect z2 = new FloatRect(offset.x, offset.y, tw, th);
					
					KKG.clearArea(layer.surface.getCanvas(), z2);
					KKG.drawBitmapRegion(layer.surface.getCanvas(), z2,
							buffer.getBitmap(), new FloatRect(0, 0, tw, th), null);
					
					if (sheet.backupLayerId == cellIndex) {
						sheet.backupLayer(cellIndex);
					}				
					sheet.drawComposite(null, null);

					step++;
					
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
						
						@Override
						public void handle(Object callback) {
							Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
							if (sheet.isActiveSheet() && getView().isDrawCanvas()) {
								PanelLayer ppl = (PanelLayer) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
								PanelLayerGridCell ppg = ppl.getGrid().findCell(cellIndex);
								if (ppg != null) {
									ppg.setActive(true);
								}
							}
							sheet.setClipRect(null);					
							step++;											
						}
					});
				}
				else {
					return true;
				}
			}
			break;
		// Reached after the callback has moved step past 1; with no case 1, calls in between
		// return false.
		case 2:
			return true;
		}
		return false;
	}

	@Override
	public void release() {
		// Nulls buffer so a second call does nothing.
		if (buffer != null) {
			buffer.release();
			buffer = null;
		}
	}
}
