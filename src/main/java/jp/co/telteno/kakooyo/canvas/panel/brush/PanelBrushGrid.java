/*
 * Grid of brush cells for PanelBrush. It takes its cell count and order from the panel's brush
 * list and matches existing cells to brushes by comparing each cell's brushId with a brush label.
 * getCellPosition lays cells out in columns of pendingCount cells from the left or right edge.
 * During a drag reorder, it shifts the cells between the source and the target by one column
 * width.
 */
package jp.co.telteno.kakooyo.canvas.panel.brush;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelBrushGrid extends KKGridView {
    public WeakReference<PanelBrush> brushRef;

    public PanelBrushGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public FloatSize getCellSize(int cellType) {
        // Every cell type gets the same square size.
        float wh = getResources().getDimensionPixelSize(R.dimen.panel_brush_cell_wh);
        return new FloatSize(wh, wh);
    }

    public PanelBrush getBrush() {
        return brushRef.get();
    }

    public PanelBrushGridCell findCell(String brushId) {
        PanelBrushGridCell cell;

        // Linear search over the cells; returns null when no cell has that id.
        for (int i = 0; i < cells.size(); i++) {
            cell = (PanelBrushGridCell) cells.get(i).get();
            if (cell.brushId.equals(brushId)) {
                return cell;
            }
        }

        return null;
    }

    public void setBrush(PanelBrush brush, KKScrollView.ScrollOrientation orientation) {
        brushRef = new WeakReference<>(brush);
        // brushRef is stored first because initGrid receives getDrawCanvas, which goes through the
        // brush panel.
        super.initGrid(getDrawCanvas(), orientation, 0);
    }

    @Override
    public void setUpdating(boolean updating) {
        getDrawCanvas().getBaseManager().thumbLoader.onFocusChanged(updating);
    }

    @Override
    public FloatPoint getCellPosition(int index) {
        FloatSize cellSize = getCellSize(0);
        PanelBrush brush = getBrush();
        int row;
        int x, y, offsetX = 0, offsetY = 0;

        switch (orientation) {
            case HorizonRight: {
                // Cells fill each column top to bottom: with pendingCount 2 and 100 px cells,
                // index 5 is in column 2 at y = 100, and here columns count from the right edge,
                // so x = contentSize.width - 300.
                row = index / pendingCount;

                x = (int) contentSize.width - row * (int) cellSize.width - (int) cellSize.width;
                y = (index % pendingCount) * (int) cellSize.height;
                // this.cellSize is the grid's field, not the local cell size; the result centers
                // the column vertically, for example (250 - 200) / 2 = 25.
                offsetY = (int) (this.cellSize.height - (int) cellSize.height * pendingCount) / 2;

                // Shift the cells between the drag source and target to make room
                if (brush.reordering) {
                    // Dragging index 4 to 1 moves indices 1 to 3 one column left; dragging 1 to 4
                    // moves indices 2 to 4 one column right. The left orientation below uses the
                    // opposite signs.
                    if (brush.dragEnd <= index && index < brush.dragStart) {
                        offsetX = (int) -cellSize.width;
                    } else if (brush.dragStart < index && index <= brush.dragEnd) {
                        offsetX = (int) cellSize.width;
                    }
                }
                break;
            }
            case HorizonLeft:
            default: {
                row = index / pendingCount;

                // Columns count from the left: index 5 with pendingCount 2 and 100 px cells lands
                // at x = 200.
                x = row * (int) cellSize.width;
                y = (index % pendingCount) * (int) cellSize.height;
                offsetY = (int) (this.cellSize.height - (int) cellSize.height * pendingCount) / 2;

                if (brush.reordering) {
                    if (brush.dragEnd <= index && index < brush.dragStart) {
                        offsetX = (int) cellSize.width;
                    } else if (brush.dragStart < index && index <= brush.dragEnd) {
                        offsetX = (int) -cellSize.width;
                    }
                }
                break;
            }
        }

        return new FloatPoint(x + offsetX, y + offsetY);
    }

    public DrawCanvasView getDrawCanvas() {
        return getBrush().getDrawCanvas();
    }

    @Override
    public int getCellTypeAt(int i) {
        List<BrushSettings3> brushes = brushRef.get().brushes;
        // Out-of-range indices return -1, as does a brush with no matching cell; otherwise the
        // result is the position of the cell already showing that brush.
        if (i < 0 || i >= brushes.size()) {
            return -1;
        }

        BrushSettings3 brushSettings = brushes.get(i);

        PanelBrushGridCell v;
        int j;
        for (j = 0; j < cells.size(); j++) {
            v = (PanelBrushGridCell) cells.get(j).get();
            if (v.brushId.equals(brushSettings.label)) {
                return j;
            }
        }

        return -1;
    }

    @Override
    public KKScrollCellView createCell() {
        // Inflated without a parent view.
        KKScrollCellView cell = (KKScrollCellView) getActivity()
                .getLayoutInflater().inflate(R.layout.panel_brush_grid_cell, null);
        return cell;
    }

    @Override
    public int getNewCellIndex(int orgIndex) {
        // -2 marks an index outside the cells and -1 a cell whose brush is no longer in the list;
        // otherwise the result is the brush's new position.
        int dst = -2;
        if (orgIndex < 0 || orgIndex >= cells.size()) {
            return dst;
        }
        dst = -1;

        PanelBrushGridCell cell = (PanelBrushGridCell) cells.get(orgIndex).get();

        List<BrushSettings3> brushes = brushRef.get().brushes;

        for (int i = 0; i < brushes.size(); i++) {
            BrushSettings3 brush = brushes.get(i);
            if (cell.brushId.equals(brush.label)) {
                return i;
            }
        }

        return dst;
    }

    @Override
    public int getCellCount() {
        // Zero before setBrush has run or before any brushes have been loaded.
        if (brushRef == null) return 0;

        List<BrushSettings3> brushes = brushRef.get().brushes;
        if (brushes == null) return 0;
        return brushes.size();
    }
}
