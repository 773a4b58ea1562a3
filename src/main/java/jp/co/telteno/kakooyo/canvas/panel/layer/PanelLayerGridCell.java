/*
 * Shows one layer row of the layer panel and turns touches on it into layer steps on the canvas.
 * setActive reads the layer at the cell's row from the active sheet, fills in the name, blend
 * label, opacity and visibility box, and, when active, cancels any earlier thumbnail request
 * before asking ThumbLoader for a new one; that bitmap later arrives through setBitmap. The layer
 * is named by layerId, not by the row, in taps, the visibility box and drags. A long press writes
 * the drag state into the shared PanelLayer fields, moves update dragPoint, and up or cancel
 * clears dirty and unlocks grid scrolling.
 */
package jp.co.telteno.kakooyo.canvas.panel.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrushGridCellBg;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 * One layer row: a visibility toggle, the layer's thumbnail, its name and attributes. A tap or
 * show-press selects the layer and a long press starts dragging it.
 */
public class PanelLayerGridCell extends KKGridCellView implements GestureDetector.OnGestureListener {
    /**
     * The child views are looked up once in setScrollView, and every other method reaches them
     * through these references, so setScrollView must run before setActive, reset or setBitmap.
     */
    private WeakReference<PanelBrushGridCellBg> bgRef;
    private WeakReference<CheckBox> visibleRef;
    private WeakReference<TextView> nameRef;
    private WeakReference<TextView> infoRef;
    private GestureDetector gestures;
    /**
     * Holds the layer's layerIndex as read in setActive; findLayer, the visibility box and the
     * drag steps go by it rather than by the row index.
     */
    public int layerId;
    /**
     * Id of the outstanding ThumbLoader request; ThumbLoader ids are never 0, so 0 can mark that
     * no request is pending.
     */
    private int drawHandle;

    public PanelLayerGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CanvasView getCanvas() {
        return ((PanelLayerGrid) getGridView()).getCanvas();
    }

    public PanelLayer getPanel() {
        return ((PanelLayerGrid) getGridView()).getPanel();
    }

    private ThumbLoader getLoader() {
        return getCanvas().getBaseManager().thumbLoader;
    }

    private Layer findLayer() {
        Sheet sheet = getPanel().getSheet();
        return sheet != null ? sheet.findLayerById(layerId) : null;
    }

    @Override
    public void setScrollView(KKScrollView sv) {
        super.setScrollView(sv);
        bgRef = new WeakReference<>((PanelBrushGridCellBg) findViewById(R.id.cell_bg));
        nameRef = new WeakReference<>((TextView) findViewById(R.id.cell_name));
        infoRef = new WeakReference<>((TextView) findViewById(R.id.cell_info));

        CheckBox visible = findViewById(R.id.cell_visible);
        visibleRef = new WeakReference<>(visible);
        visible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setActive sets the box back from the layer once the step has run.
                getCanvas().onLayerFlag(getPanel(), layerId, ((CheckBox) v).isChecked());
            }
        });

        // Built last, after the child views are wired; recycle drops it again, and onTouchEvent
        // checks it for null.
        gestures = new GestureDetector(getCanvas().getActivity().getApplicationContext(), this);
    }

    @Override
    public void recycle() {
        // Cancelling first means a thumbnail still on its way is recycled on arrival instead of
        // being handed to this reused cell.
        reset();
        gestures = null;
        super.recycle();
    }

    /**
     * Reads the layer at this row. With no layer there the cell keeps its content. An active call
     * also asks for a new thumbnail.
     */
    @Override
    public void setActive(boolean active) {
        Sheet sheet = getPanel().getSheet();
        Layer layer = sheet != null ? sheet.getLayerAt(index) : null;
        if (layer == null) return;

        layerId = layer.layerIndex;
        nameRef.get().setText(getResources().getString(R.string.label_clip_layer_name_form, layer.layerIndex));
        // The info text is the blend label, the opacity and "Clip" when the layer's dirty flag is
        // set; alpha 128 gives 128 * 100 / 255 = 50 by integer division, so "50%".
        StringBuilder info = new StringBuilder(getResources().getString(layer.blendMode.labelResId));
        // Opacity as a percentage of 255.
        info.append(' ').append(layer.alpha * 100 / 255).append('%');
        if (layer.dirty) {
            info.append(" Clip");
        }
        infoRef.get().setText(info);
        visibleRef.get().setChecked(layer.visible);
        setSelected(layer.layerIndex == sheet.currentLayerId);

        if (active) {
            // ThumbLoader skips its passes while updating is set, so no load runs while the old
            // request is cancelled and the new one is posted.
            getGridView().setUpdating(true);
            reset();
            drawHandle = getLoader().requestLayerThumb(this, layer);
            getGridView().setUpdating(false);
        }

        // the row being dragged is hidden; the chip stands for it
        PanelLayer panel = getPanel();
        // The row where the drag began stays hidden until dirty clears and the cell is read again.
        setVisibility(panel.dirty && index == panel.startIndex ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void reset() {
        // 0 means no request is outstanding.
        if (drawHandle != 0) {
            getLoader().cancelThumbRequest(drawHandle);
            drawHandle = 0;
        }
        bgRef.get().clearBitmap();
        bgRef.get().setVisibility(View.INVISIBLE);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        bgRef.get().setBitmap(bitmap);
        bgRef.get().invalidate();
        bgRef.get().setVisibility(View.VISIBLE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? 0xFF505050 : 0x00000000);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (findLayer() != null) {
            // Raw screen coordinates are converted into the canvas view's space, as in
            // ACTION_MOVE, so dragPoint always holds view coordinates.
            FloatPoint p = new FloatPoint(e.getRawX(), e.getRawY());
            getCanvas().screenToView(p);
            PanelLayer panel = getPanel();
            panel.dragPoint.set(p);
            panel.startIndex = index;
            panel.targetIndex = index;
            // The drag starts only if the canvas accepts it for this layer.
            panel.dirty = getCanvas().canSelectLayer(panel, layerId);
            if (panel.dirty) {
                // Scrolling is locked so the finger moves the row rather than the grid; ACTION_UP
                // or ACTION_CANCEL releases it.
                getGridView().setScrollLock(true);
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (findLayer() != null) {
            getCanvas().onTouchLayerIndex(getPanel(), layerId);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (findLayer() != null) {
            getCanvas().onTouchLayerIndex(getPanel(), layerId);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the drag lets PanelDragController drop the row at targetIndex.
                if (getPanel().dirty) {
                    getPanel().dirty = false;
                    getGridView().setScrollLock(false);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                FloatPoint p = new FloatPoint(e.getRawX(), e.getRawY());
                getCanvas().screenToView(p);
                // Moves without a drag under way still reach the gesture detector but leave
                // dragPoint alone.
                if (getPanel().dirty) {
                    getPanel().dragPoint.set(p);
                }
                break;

            default:
                break;
        }

        // Null after recycle, so touches on a recycled cell only update the drag state.
        if (gestures != null) {
            gestures.onTouchEvent(e);
        }
        // Returning true keeps the rest of the gesture's events coming to this cell, which the
        // drag and the detector both need.
        return true;
    }
}
