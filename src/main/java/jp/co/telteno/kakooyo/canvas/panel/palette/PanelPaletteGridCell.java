/*
 * Single palette cell that shows one paletteList entry and turns touches into palette actions.
 * setScrollView must run before any touch: it finds the background view and creates the gesture
 * detector that onTouchEvent feeds. A tap or show-press calls the canvas onPaletteText. A long
 * press starts a drag through onTouchPalette, scroll is locked while the panel's dragActive flag
 * is true, and moves update the panel's dragPoint until up or cancel ends the drag.
 */
package jp.co.telteno.kakooyo.canvas.panel.palette;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelPaletteGridCell extends KKGridCellView implements GestureDetector.OnGestureListener {

    private GestureDetector gestures;
    private WeakReference<PanelPaletteGridCellBg> bg;
    /**
     * Copied from the entry name in setActive. Touch handlers act only while this name is still
     * found in paletteList.
     */
    public String paletteId;

    private boolean exists(String id) {
        DrawCanvasView canvas = this.getCanvas();
        PaintState exists = canvas.paletteList.findByName(id);
        return (exists != null);
    }

    @Override
    public void setActive(boolean active) {
        DrawCanvasView canvas = this.getCanvas();

        PaintState p = canvas.paletteList.get(this.index);
        // If there is no entry, the cell keeps its previous id and look.
        if (p != null) {
            this.paletteId = p.name;
            PaintState drawPalette = canvas.brushStore.getPalette();
            // The cell is drawn as selected when its entry has the same name as the brush store's
            // current palette.
            boolean selected = p.name.equals(drawPalette.name);
            this.bg.get().setColor(p.getSettings(), selected);
            this.bg.get().invalidate();
            // During a drag the cell at dragIndex is invisible, so that slot shows as empty.
            int alpha = this.getPalette().dragActive && this.index == this.getPalette().dragIndex ? View.INVISIBLE : View.VISIBLE;
            this.setVisibility(alpha);
        }
    }

    @Override
    public void setScrollView(KKScrollView parent) {
        super.setScrollView(parent);
        PanelPaletteGridCellBg bg = (PanelPaletteGridCellBg)this.findViewById(R.id.cell_bg);
        this.bg = new WeakReference<>(bg);
        Context applicationContext = this.getCanvas().getActivity().getApplicationContext();
        this.gestures = new GestureDetector(applicationContext, this);
    }

    @Override
    public void recycle() {
        // Dropping the detector makes onTouchEvent skip gesture handling for a recycled cell.
        this.gestures = null;
        super.recycle();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning true keeps the detector tracking, so long press and tap can still be reported.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (this.exists(this.paletteId)) {
            FloatPoint p = new FloatPoint(e.getRawX(), e.getRawY());
            // Scroll is locked before the canvas is asked. Afterwards the lock stays only if
            // onTouchPalette accepted the drag.
            this.getGridView().setScrollLock(true);
            // Raw screen coordinates are converted into canvas view coordinates, the same space
            // used for moves.
            this.getCanvas().screenToView(p);
            this.getPalette().dragPoint.set(p);
            // Current slot and origin both start at this cell, so no neighbour is shifted yet.
            this.getPalette().dragIndex = this.index;
            this.getPalette().dragOrigin = this.index;

            this.getPalette().dragActive = this.getCanvas().onTouchPalette(this.getPalette(), this.paletteId);
            this.getGridView().setScrollLock(this.getPalette().dragActive);
        }
    }

    public DrawCanvasView getCanvas() {
        PanelPaletteGrid grid = (PanelPaletteGrid)this.getGridView();
        return grid.createShowAnimations();
    }
    public PanelPalette getPalette() {
        PanelPaletteGrid grid = (PanelPaletteGrid)this.getGridView();
        return grid.asScrollView();
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (this.exists(this.paletteId)) {
            this.getCanvas().onPaletteText(this.getPalette(), this.paletteId);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if(this.exists(this.paletteId)) {
            this.getCanvas().onPaletteText(this.getPalette(), this.paletteId);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drag state is updated before the event reaches the detector, so up or cancel always
        // clears the drag and unlocks scrolling.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.getPalette().dragActive) {
                    this.getPalette().dragActive = false;
                    this.getGridView().setScrollLock(false);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                FloatPoint p = new FloatPoint(event.getRawX(), event.getRawY());
                this.getCanvas().screenToView(p);
                if(this.getPalette().dragActive) {
                    this.getPalette().dragPoint.set(p);
                }
                break;

            default:
                break;
        }

        if(gestures != null) {
            gestures.onTouchEvent(event);
        }
        // Always returns true so the cell keeps receiving the rest of the gesture.
        return true;
    }

    public PanelPaletteGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
}
