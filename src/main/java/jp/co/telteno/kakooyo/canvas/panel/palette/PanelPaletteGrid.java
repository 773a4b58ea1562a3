/*
 * Grid view that lays out one square cell per palette entry, in columns of pendingCount cells. It
 * maps between cell indexes and list indexes by matching each cell's paletteId against an entry
 * name. attach must run first: it stores the panel and calls initGrid, and until then getCellCount
 * returns 0. Every other method reaches the canvas through that panel. getCellPosition reads the
 * panel's drag fields so that, during a drag, the cells between the origin and the current slot
 * move one column to open a gap.
 */
package jp.co.telteno.kakooyo.canvas.panel.palette;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.TrackList;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 * Grid of palette cells. Cell i shows entry i of the canvas paletteList.
 */
public class PanelPaletteGrid extends KKGridView {
    private WeakReference<PanelPalette> palette;

    public PanelPalette asScrollView() { return palette.get(); }

    @Override
    public FloatSize getCellSize(int dir) {
        // Cells are square and the same size in every direction, because dir is ignored.
        int wh = this.getResources().getDimensionPixelSize(R.dimen.panel_palette_cell_wh);
        return new FloatSize(wh, wh);
    }

    @Override
    public FloatPoint getCellPosition(int index) {
        int delta = 0;
        FloatSize cellSize = this.getCellSize(0);
        PanelPalette palette = this.asScrollView();

        int x = 0;
        int y = 0;
        int ofs = 0;
        switch (orientation) {
            case HorizonRight:
                // With HorizonRight, columns (index / pendingCount) count back from the right edge
                // of the content. Example: content width 500, cell 50, pendingCount 2 and index 3
                // give column 1, so x = 500 - 50 - 50 = 400 and y = 50.
                x = (int) contentSize.width - index / pendingCount * (int) cellSize.width - (int) cellSize.width;
                y = index % pendingCount * (int) cellSize.height;
                // Here this.cellSize is the field, not the local variable. ofs is half the height
                // left over after pendingCount cells, so the column is centred vertically.
                ofs = (int) (this.cellSize.height - (int) cellSize.height * pendingCount) / 2;
                // Example with origin 2 and dragIndex 5: cells 2, 3 and 4 move one width left,
                // toward the origin, to fill the vacated slot. A backward drag moves cells right
                // instead.
                if (palette.dragActive && (palette.dragOrigin <= index && index < palette.dragIndex)) {
                    delta = (int)(-cellSize.width);
                } else if (palette.dragActive && (palette.dragIndex < index && index <= palette.dragOrigin)) {
                    delta = (int)(cellSize.width);
                }
            break;

            default:
                // Columns run left to right from 0, so the drag shifts are mirrored compared with
                // HorizonRight.
                x = index / pendingCount * (int) cellSize.width;
                y = index % pendingCount * (int) cellSize.height;
                ofs = (int) (this.cellSize.height - (int) cellSize.height * pendingCount) / 2;
                if (palette.dragActive && (palette.dragOrigin <= index && index < palette.dragIndex)) {
                    delta = (int)(cellSize.width);
                } else if (palette.dragActive && (palette.dragIndex < index && index <= palette.dragOrigin)) {
                    delta = (int)(-cellSize.width);
                }
             break;
        }

        return new FloatPoint((float)(x + delta), (float)(y + ofs));
    }

    public PanelPaletteGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The canvas reached through the panel, whose paletteList supplies the grid's entries.
     */
    public DrawCanvasView createShowAnimations() { return (DrawCanvasView)this.asScrollView().getCanvas2(); }

    @Override
    public int getNewCellIndex(int index) {
        // -2 means the index is outside the cells and -1 means the cell's paletteId is not in
        // paletteList. Otherwise this is the manager index.
        int dest = -2;
        if (index >= 0 && index < this.cells.size()) {
            // Each cell is reached through a reference and cast to a palette cell, then matched to
            // the list by name, not by position.
            PanelPaletteGridCell paletteCell = (PanelPaletteGridCell) this.cells.get(index).get();
            dest = -1;
            TrackList manager = this.createShowAnimations().paletteList;
            for (int i = 0; i < manager.size(); i++) {
                PaintState p = manager.get(i);
                if (paletteCell.paletteId.equals(p.name)) {
                    return i;
                }
            }
        }
        return dest;
    }

    @Override
    public int getCellTypeAt(int dest) {
        // Reverse of getNewCellIndex: it returns the cell whose paletteId matches the name of list
        // entry dest, or -1 if dest is out of range or no cell matches.
        TrackList manager = this.createShowAnimations().paletteList;
        if (dest >= 0 && dest < manager.size()) {
            PaintState p = manager.get(dest);
            for (int i = 0; i < this.cells.size(); i++) {
                PanelPaletteGridCell paletteCell = (PanelPaletteGridCell) this.cells.get(i).get();
                if (paletteCell.paletteId.equals(p.name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first cell whose paletteId equals id, or null if none does.
     */
    public PanelPaletteGridCell findCell(String id) {
        for (int i = 0; i < this.cells.size(); i++) {
            PanelPaletteGridCell paletteCell = (PanelPaletteGridCell) this.cells.get(i).get();
            if (paletteCell.paletteId.equals(id)) {
                return paletteCell;
            }
        }
        return null;
    }

    @Override
    public KKScrollCellView createCell() {
        // Inflated without a parent; the grid attaches the cell itself.
        KKScrollCellView cell = (KKScrollCellView)this.getActivity().getLayoutInflater().inflate(R.layout.panel_palette_grid_cell, null);
        return cell;
    }

    @Override
    public int getCellCount() {
        if (this.palette == null) {
            return 0;
        }
        return this.createShowAnimations().paletteList.size();
    }

    public void attach(PanelPalette palette, KKScrollView.ScrollOrientation orientation) {
        this.palette = new WeakReference<>(palette);
        this.initGrid(createShowAnimations(), orientation, 0);
    }

}
