/*
 * Lays out the material list as a vertical grid of square cells, sized from a phone or tablet
 * dimension. The grid reads the owning list's materials and materialType to count cells and to map
 * between cells and material positions. It forwards updating state to the thumbnail loader.
 * bindList must store the list before initGrid, since asScrollView reaches the canvas through it.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelMaterialListGrid
    extends KKGridView
{
    private WeakReference<PanelMaterialList> listRef;
    /**
     * Shared by every cell, since getCellSize ignores the index and returns this one object.
     */
    private FloatSize cellSize = new FloatSize();

    public PanelMaterialListGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public FloatSize getCellSize(int index)
    {
        return cellSize;
    }

    public DrawCanvasView asScrollView()
    {
        return this.listRef.get().getCanvas();
    }

    public void bindList(PanelMaterialList parent)
    {
        this.listRef = new WeakReference<>(parent);
        // listRef must already be set, because asScrollView dereferences it to find the canvas.
        super.initGrid(this.asScrollView(), KKScrollView.ScrollOrientation.Vertical, 0);
        int cellWidth = this.getResources().getDimensionPixelSize(!this.asScrollView().getActivity().isPad ? R.dimen.panel_material_cell_phone_wh : R.dimen.panel_material_cell_pad_wh);
        float cellWh = cellWidth;
        cellSize.set(cellWh, cellWh);
    }

    @Override
    public void setUpdating(boolean updating)
    {
        // Passes the grid's updating state to the thumbnail loader.
        this.asScrollView().getBaseManager().thumbLoader.onFocusChanged(updating);
    }

    public PanelMaterialList createShowAnimations()
    {
        return this.listRef.get();
    }

    /**
     * Returns the position in cells of the cell already showing the material at index, or -1 when
     * index is out of range or no cell shows it.
     */
    @Override
    public int getCellTypeAt(int index)
    {
        if(index >= 0 && index < this.createShowAnimations().materials.size())
        {
            MaterialLoader ml = this.createShowAnimations().materials.get(index);

            for(int i = 0; i < this.cells.size(); ++i)
            {
                // Each cells entry is a reference, dereferenced with get().
                PanelMaterialListGridCell cell = (PanelMaterialListGridCell) this.cells.get(i).get();

                if(cell.materialId.equals(ml.name))
                    return i;
            }
        }

        return -1;
    }

    @Override
    public KKScrollCellView createCell()
    {
        return (KKScrollCellView)this.getActivity().getLayoutInflater().inflate(R.layout.panel_material_list_grid_cell, null);
    }

    /**
     * The inverse of getCellTypeAt: it returns where the cell's material now sits in materials.
     * The result is -1 when that material is no longer listed and -2 when cellIndex is out of
     * range.
     */
    @Override
    public int getNewCellIndex(int cellIndex)
    {
        if(cellIndex >= 0 && cellIndex < this.cells.size())
        {
            PanelMaterialListGridCell cell = (PanelMaterialListGridCell)this.cells.get(cellIndex).get();

            for(int i = 0; i < this.createShowAnimations().materials.size(); ++i)
            {
                MaterialLoader ml = this.createShowAnimations().materials.get(i);

                if(cell.materialId.equals(ml.name))
                    return i;
            }

            return -1;
        }
        else
        {
            return -2;
        }
    }

    /**
     * Returns 0 until the list is bound, a type is set and its materials are loaded.
     */
    @Override
    public int getCellCount()
    {
        if( this.listRef == null ) return 0;
        else if( this.createShowAnimations().materialType == null ) return 0;
        else
        {
            if( this.createShowAnimations().materials == null ) return 0;
            else return this.createShowAnimations().materials.size();
        }
    }

}
