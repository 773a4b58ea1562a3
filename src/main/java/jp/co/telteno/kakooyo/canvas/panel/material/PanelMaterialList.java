/*
 * Holds the material list page of the panel: back, camera-roll and delete buttons above a grid of
 * materials of one category. setMaterialType() loads the materials list from the app's material
 * loader, and the grid and its cells read both materialType and materials directly. refresh() and
 * updateDeleteButton() turn the chosen-file state held by PanelMaterial into the delete button's
 * enabled state. bindMaterial must run before any other method, since every path reaches the
 * canvas through the stored parent.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;

public class PanelMaterialList
    extends LinearLayout
{
    private WeakReference<PanelMaterial> materialRef;
    private WeakReference<PanelMaterialListGrid> gridRef;
    private WeakReference<ImageButton> backButtonRef;
    private WeakReference<ImageButton> cameraButtonRef;
    private WeakReference<ImageButton> deleteButtonRef;
    /**
     * Category shown by the grid; null leaves the grid with no cells.
     */
    public MaterialLoader.Category materialType;
    /**
     * Items of materialType, or null when no type is set or after reset(); the grid counts cells
     * from this list.
     */
    public List<MaterialLoader> materials;

    public PanelMaterialList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private AppRoot getModel()
    {
        return getCanvas().getBaseManager();
    }

    public PanelMaterial getMaterial()
    {
        return materialRef.get();
    }

    public DrawCanvasView getCanvas()
    {
        return (DrawCanvasView)getMaterial().getCanvas2();
    }

    public PanelMaterialListGrid getGrid()
    {
        return gridRef.get();
    }

    public void reset()
    {
        // Nulling the list makes getCellCount return 0 until setMaterialType loads a new type.
        if (materials != null)
        {
            materials.clear();
            materials = null;
        }
        getGrid().destroy();
    }

    public void refresh()
    {
        updateDeleteButton();
    }

    public void onPanelHidden()
    {
        getGrid().refresh();
    }

    public void onPanelShown()
    {
    }

    public void onPanelClosed()
    {
    }

    /**
     * Delete is enabled only when a file is chosen for the current type, the loader finds it, and
     * its source is not PreIn. A null path or a lookup miss leaves it disabled. All grid cells are
     * also deactivated first.
     */
    public void updateDeleteButton()
    {
        getGrid().setCellsActive(false);
        String currentFile = getMaterial().getPath(materialType);
        boolean enabled = false;
        if(currentFile != null )
        {
            MaterialLoader ml = getModel().materialLoader.findItem(currentFile, materialType, LayerManager.FilterMode.None);
            if(ml != null )
                enabled = ml.sourceIndex != MaterialLoader.Source.PreIn.ordinal();
        }
        deleteButtonRef.get().setEnabled( enabled );
    }

    public void setMaterialType(MaterialLoader.Category newType)
    {
        // Requerying and resetting the grid happens only when the type changes, so reopening the
        // same category keeps the loaded list and grid.
        if( materialType != newType )
        {
            getGrid().reset( false );
            materials = null;
            if( newType != null )
                materials = getModel().materialLoader.queryItems( newType, LayerManager.FilterMode.None, null );
        }
        materialType = newType;
    }

    public void bindMaterial(final PanelMaterial parent)
    {
        materialRef = new WeakReference<>(parent);
        final ImageButton back = (ImageButton)this.findViewById(R.id.back_btn);
        backButtonRef = new WeakReference<>(back);
        back.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PanelMaterialList.this.getCanvas().onTouchMaterial(PanelMaterialList.this.getMaterial());
            }
        });
        ImageButton camera = (ImageButton)this.findViewById(R.id.cameraroll_btn);
        this.cameraButtonRef = new WeakReference<>(camera);
        camera.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PanelMaterialList.this.getCanvas().onTouchMaterialCategory(PanelMaterialList.this.getMaterial(), PanelMaterialList.this.materialType);
            }
        });
        ImageButton delete = (ImageButton)this.findViewById(R.id.delete_btn);
        this.deleteButtonRef = new WeakReference<>(delete);
        delete.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delete does nothing until a file is chosen for the current type; otherwise it
                // hands that file to onMaterialText.
                String currentFile = parent.getPath(PanelMaterialList.this.materialType);
                if (currentFile != null)
                {
                    PanelMaterialList.this.getCanvas().onMaterialText(PanelMaterialList.this.getMaterial(), PanelMaterialList.this.materialType, currentFile);
                }
            }
        });
        // The grid is bound last, because its bindList reaches the canvas through this list's
        // materialRef.
        PanelMaterialListGrid grid = (PanelMaterialListGrid)this.findViewById(R.id.grid);
        this.gridRef = new WeakReference<>(grid);
        grid.bindList(this);
    }
}
