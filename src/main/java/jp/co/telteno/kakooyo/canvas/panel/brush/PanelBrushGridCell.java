/*
 * Backs one cell of the brush grid: it shows a brush's size, selection mark and a thumbnail it
 * requests asynchronously, and turns touches into brush selection or drag-reordering.
 * setScrollView must run first because it binds the child views and creates the gesture detector
 * that every later call depends on. setActive fills the cell from the panel's brush list by index
 * and starts a thumbnail request. reset cancels that request and hides the picture. Drag state
 * (reordering, dragStart, dragEnd, position) lives on the shared PanelBrush, so every cell of the
 * grid reads and writes the same values.
 */
package jp.co.telteno.kakooyo.canvas.panel.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelBrushGridCell extends KKGridCellView implements GestureDetector.OnGestureListener {
	private WeakReference<ImageView> panePhotoRef;
	private WeakReference<PanelBrushGridCellBg> bgRef;
	private WeakReference<TextView> sizeTextRef;
	private GestureDetector gestureDetector;
	public String brushId;
	/**
	 * True only after setActive has filled the cell; reset clears it, and getBitmap refuses to
	 * answer while it is false.
	 */
	public boolean ready;
	/**
	 * Handle of the pending thumbnail request; 0 means none is pending, which lets reset skip the
	 * cancel.
	 */
	private int drawHandle;

	public PanelBrushGridCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A brush counts as available when the canvas brush list finds it for the current tool type
	 * among entries that are not hidden; taps and long presses on other brushes are ignored.
	 */
	private boolean isBrushAvailable(String brushId) {
		return getCanvasView().brushList.find(brushId, getBrushType(), LayerManager.FilterMode.NotHidden) != null;
	}

	private PanelBrush getPanelBrush() {
		return ((PanelBrushGrid)getGridView()).brushRef.get();
	}

	private DrawCanvasView getCanvasView() {
		return ((PanelBrushGrid)getGridView()).getDrawCanvas();
	}

	private ThumbLoader getToolSettings() {
		return getCanvasView().getBaseManager().thumbLoader;
	}

	private BrushSettings3.ToolType getBrushType() {
		return ((PanelBrushGrid)getGridView()).getBrush().currentTool.getToolMode();
	}

	@Override
	public void recycle() {
		Utils.logMessage("PanelBrushGridCell", "destroy(" + index + ")");
		// Cancels any pending thumbnail request before the detector is dropped.
		reset();
		gestureDetector = null;
		super.recycle();
	}

	@Override
	public void setScrollView(KKScrollView sv) {
		super.setScrollView(sv);

		ImageView pane = (ImageView)findViewById(R.id.cell_pane);
		panePhotoRef = new WeakReference<>(pane);

		PanelBrushGridCellBg bg = (PanelBrushGridCellBg)findViewById(R.id.cell_bg);
		bgRef = new WeakReference<>(bg);

		TextView sizeText = (TextView)findViewById(R.id.size_text);
		sizeTextRef = new WeakReference<>(sizeText);

		// Built with the application context; recycle sets it to null, and onTouchEvent checks for
		// that.
		Context context = getCanvasView().getActivity().getApplicationContext();
		gestureDetector = new GestureDetector(context, this);
	}

	@Override
	public void setActive(boolean active) {
		List<BrushSettings3> brushGroup = getPanelBrush().brushes;

		// With no brush list or an index past its end the cell is left untouched, and ready keeps
		// its previous value.
		if(brushGroup == null || index >= brushGroup.size()) return;

		BrushSettings3 brush = brushGroup.get(index);
		brushId = brush.label;
		sizeTextRef.get().setText(String.valueOf(brush.size));

		// The mark is set only when the store has a brush for the current tool mode, matched by
		// label; with no stored brush the old selected state stays.
		BrushSettings3 selected = getCanvasView().brushStore.getBrush(getPanelBrush().currentTool.getToolMode());
		if(selected != null)
			panePhotoRef.get().setSelected(brush.label.equals(selected.label));

		// The grid is flagged as updating around the reset and request, and the new handle is kept
		// so a later reset can cancel it.
		if(active) {
			getGridView().setUpdating(true);
			reset();
			drawHandle = getToolSettings().requestBrushThumb(this, brush);
			getGridView().setUpdating(false);
		}

		// hide the cell that is currently being dragged
		if(getPanelBrush().reordering && index == getPanelBrush().dragStart)
			setVisibility(View.INVISIBLE);
		else
			setVisibility(View.VISIBLE);

		ready = true;
	}

	@Override
	public void reset() {
		// Cancelling before clearing keeps a late result from reaching a cell that has been reset.
		if(drawHandle != 0) {
			getToolSettings().cancelThumbRequest(drawHandle);
			drawHandle = 0;
		}
		bgRef.get().clearBitmap();
		bgRef.get().setVisibility(View.INVISIBLE);
		ready = false;
	}

	public Bitmap getBitmap() {
		// Until setActive has run, this returns null, and onLongPress then cancels the drag.
		if(!ready) {
			Utils.logMessage("PanelBrushGridCell", "********** CELL BG IS NO READY!! *************");
			return null;
		}

		return bgRef.get().getBitmap();
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {
		// A drag needs a thumbnail already shown, because getBitmap returns null otherwise.
		if(isBrushAvailable(brushId)) {
			if(getBitmap() == null) {
				Utils.logMessage("PanelBrushGridCell", "onLongPress cancel!!");
				return;
			}

			// Scrolling is locked first so the grid does not move while the drag starts.
			getGridView().setScrollLock(true);

			// Raw screen coordinates are converted to canvas-view coordinates before being stored
			// as the drag position.
			FloatPoint p = new FloatPoint(motionEvent.getRawX(), motionEvent.getRawY());
			getCanvasView().screenToView(p);
			getPanelBrush().position.set(p);
			getPanelBrush().dragStart = index;
			getPanelBrush().dragEnd = index;

			// The canvas decides whether reordering begins; if it refuses, the scroll lock taken
			// above is released.
			getPanelBrush().reordering = getCanvasView().onTouchBrush(getPanelBrush(), getBrushType(), brushId);
			if(!getPanelBrush().reordering)
				getGridView().setScrollLock(false);
		}
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
		if(isBrushAvailable(brushId))
			getCanvasView().onBrushSelected(getPanelBrush(), getBrushType(), brushId);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(isBrushAvailable(brushId))
			getCanvasView().onBrushSelected(getPanelBrush(), getBrushType(), brushId);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch(e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Lifting or cancelling the touch ends any drag and unlocks scrolling, whether or
				// not the detector then reports a tap.
				if(getPanelBrush().reordering) {
					getPanelBrush().reordering = false;
					getGridView().setScrollLock(false);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				FloatPoint p = new FloatPoint(e.getRawX(), e.getRawY());
				getCanvasView().screenToView(p);

				// Moves update the shared drag position only while reordering; otherwise the
				// converted point is unused.
				if(getPanelBrush().reordering) {
					getPanelBrush().position.set(p);
				}
				break;

			default:
				break;
		}

		// Every event is handed to the detector after the drag handling, and true is returned so
		// this cell keeps receiving the rest of the gesture.
		if(gestureDetector != null) gestureDetector.onTouchEvent(e);

		return true;
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		// The new bitmap replaces and recycles the previous one, then the background is redrawn
		// and made visible.
		bgRef.get().setBitmap(bitmap);
		bgRef.get().invalidate();
		bgRef.get().setVisibility(View.VISIBLE);
	}
}
