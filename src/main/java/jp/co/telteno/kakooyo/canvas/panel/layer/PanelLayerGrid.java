package jp.co.telteno.kakooyo.canvas.panel.layer;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 * Grid of layer rows. Row i shows layer i of the active sheet, so row 0 is the frontmost layer.
 */
public class PanelLayerGrid extends KKGridView {
    private WeakReference<PanelLayer> layerRef;

    public PanelLayerGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Throws before attach, because layerRef is still null.
     */
    public PanelLayer getPanel() {
        return layerRef.get();
    }

    public CanvasView getCanvas() {
        return getPanel().getCanvas2();
    }

    public void attach(PanelLayer panel) {
        // Must be set before initGrid, because getCanvas reads it.
        layerRef = new WeakReference<>(panel);
        initGrid(getCanvas(), KKScrollView.ScrollOrientation.Vertical, 0);
    }

    /**
     * Rows are as wide as the grid and panel_wh high.
     */
    @Override
    public FloatSize getCellSize(int index) {
        int h = getResources().getDimensionPixelSize(R.dimen.panel_wh);
        return new FloatSize((int) cellSize.width, h);
    }

    @Override
    public FloatPoint getCellPosition(int index) {
        FloatSize cellSize = getCellSize(0);
        PanelLayer panel = getPanel();
        int y = index * (int) cellSize.height;
        int delta = 0;
        // While a row is dragged, the rows between its start and the row under the finger move one
        // row toward the start to open the gap at the target.
        if (panel.dirty) {
            if (panel.startIndex < index && index <= panel.targetIndex) {
                delta = (int) -cellSize.height;
            } else if (panel.targetIndex <= index && index < panel.startIndex) {
                delta = (int) cellSize.height;
            }
        }
        return new FloatPoint(0, y + delta);
    }

    @Override
    public void setUpdating(boolean updating) {
        getCanvas().getBaseManager().thumbLoader.onFocusChanged(updating);
    }

    /**
     * Returns the first cell showing the layer with this id, or null if none does.
     */
    public PanelLayerGridCell findCell(int layerId) {
        for (int i = 0; i < cells.size(); i++) {
            PanelLayerGridCell cell = (PanelLayerGridCell) cells.get(i).get();
            if (cell.layerId == layerId) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The undo and redo steps that add, remove or reorder layers call the grid's reload under this
     * name: the rows follow the sheet's layers, then the callback runs.
     */
    public void post(final CallbackHolder callback) {
        updateCellCount(callback);
    }

    @Override
    public int getCellTypeAt(int index) {
        Sheet sheet = getPanel().getSheet();
        Layer layer = sheet != null ? sheet.getLayerAt(index) : null;
        if (layer != null) {
            for (int i = 0; i < cells.size(); i++) {
                PanelLayerGridCell cell = (PanelLayerGridCell) cells.get(i).get();
                if (cell.layerId == layer.layerIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getNewCellIndex(int index) {
        // -2 means the index is outside the cells and -1 means the cell's layer is gone.
        if (index < 0 || index >= cells.size()) {
            return -2;
        }
        PanelLayerGridCell cell = (PanelLayerGridCell) cells.get(index).get();
        Sheet sheet = getPanel().getSheet();
        return sheet != null ? sheet.indexOfLayer(cell.layerId) : -1;
    }

    @Override
    public KKScrollCellView createCell() {
        return (KKScrollCellView) getActivity().getLayoutInflater().inflate(R.layout.panel_layer_grid_cell, null);
    }

    @Override
    public int getCellCount() {
        // Before attach, or with no active sheet, there are no rows.
        if (layerRef == null) return 0;
        Sheet sheet = getPanel().getSheet();
        if (sheet == null) return 0;
        return sheet.getLayerCount();
    }
}
