/*
 * Horizontal slider that, once bind attaches it to its PlaceModal, writes the selected item's
 * rotation into its left field, from -180 to 180 degrees, on every drag callback. It writes the
 * slider's value directly instead of stepping by 45 degrees as the modal's buttons do. Drags set
 * the canvas touch mode to Other until they end or are cancelled.
 */
package jp.co.telteno.kakooyo.canvas.draw.placemodal;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.view.KKSliderView;

public class PlaceModalSliderRotate extends KKSliderView {

	private WeakReference<PlaceModal> modalRef;
	
	private PlaceModal getModal() {
		return modalRef.get();
	}
	private DrawCanvasView getCanvas() {
		return getModal().getCanvas();
	}
	private StampItem getDrawState() {
		return getCanvas().selectionHandles.selection;
	}
	
	public PlaceModalSliderRotate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void syncFromState() {
		// Does nothing before bind, since the item is reached through the modal.
		if (this.modalRef==null) return;
		
		this.value = getDrawState().left;
		this.refreshThumb();
	}
	
	public void bind(PlaceModal modal) {
				
		super.findViews();
		
		this.modalRef = new WeakReference<PlaceModal>(modal);

		this.vertical = false;
		this.minValue = -180;
		this.maxValue = 180;
		this.value = 0;
		
		this.refreshThumb();
	}
	
	@Override
	public void onDragStart() {
		
		getCanvas().setTouchMode(CanvasView.TouchMode.Other);

		getDrawState().left = value;
		
		getModal().updateRotateLabel();
		
		getCanvas().selectionHandles.redraw();
		getCanvas().getBinderDoc().postInvalidate();
	}
	
	@Override
	public void onDragMove() {
		getDrawState().left = value;
		
		getModal().updateRotateLabel();
		
		getCanvas().selectionHandles.redraw();
		getCanvas().getBinderDoc().postInvalidate();
	}
	
	@Override
	public void onDragEnd() {
		
		getDrawState().left = value;
		
		getModal().updateRotateLabel();
		
		getCanvas().selectionHandles.redraw();
		getCanvas().getBinderDoc().postInvalidate();
		
		getCanvas().setTouchMode(CanvasView.TouchMode.None);
	}
	
	@Override
	public void onDragCancel() {
		// Cancelling keeps the angle reached and restores touch mode None through onDragEnd.
		this.onDragEnd();
	}
	
	@Override
	public boolean canDrag() {
		// No drag starts while the canvas is already being touched.
		if (this.getCanvas().isTouching()) {
			return false;
		}

		return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (this.isInEditMode()) {
			return;
		}
		this.syncFromState();
	}

}
