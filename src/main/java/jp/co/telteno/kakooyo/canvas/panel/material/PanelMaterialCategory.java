/*
 * Shows the four-entry category menu at the top of the material panel. bindMaterial() wires each
 * child cell to a canvas callback, with three cells opening a material category and one going to
 * the picture source. The panel reaches the canvas only through its parent PanelMaterial, so
 * bindMaterial must store that parent before binding the cells. The lifecycle hooks are called by
 * PanelMaterial's open and close animations.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;

public class PanelMaterialCategory
    extends LinearLayout
{
    private WeakReference<PanelMaterial> materialRef;
    private WeakReference<PanelMaterialCategoryCell> itemCellRef;
    private WeakReference<PanelMaterialCategoryCell> effectCellRef;
    private WeakReference<PanelMaterialCategoryCell> backgroundCellRef;
    private WeakReference<PanelMaterialCategoryCell> pictureCellRef;


    public PanelMaterialCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private PanelMaterial getMaterial()
    {
        return this.materialRef.get();
    }

    /**
     * Goes through the parent panel, so this works only after bindMaterial has stored it.
     */
    public DrawCanvasView getCanvas()
    {
        return (DrawCanvasView)getMaterial().getCanvas2();
    }

    /**
     * Must be called after the layout has inflated the cells. materialRef is set first because
     * each cell's bindCategory reaches the canvas through this view and its parent.
     */
    public void bindMaterial(PanelMaterial parent)
    {
        this.materialRef = new WeakReference<>(parent);
        final PanelMaterialCategoryCell item = (PanelMaterialCategoryCell)this.findViewById(R.id.item_cell);
        this.itemCellRef = new WeakReference<>(item);
        item.bindCategory(this);
        // setContent must follow bindCategory, because the cell finds its icon, title and arrow
        // views only in bindCategory.
        item.setContent(R.mipmap.ic_category_item, R.string.label_item, true);
        item.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The item cell opens the Accessory category on the canvas.
                PanelMaterialCategory.this.getCanvas().onMaterialCategory(PanelMaterialCategory.this.getMaterial(), MaterialLoader.Category.Accessory);
            }
        });
        PanelMaterialCategoryCell effect = (PanelMaterialCategoryCell)this.findViewById(R.id.effect_cell);
        this.effectCellRef = new WeakReference<>(effect);
        effect.bindCategory(this);
        effect.setContent(R.mipmap.ic_category_effect, R.string.label_effect, true);
        effect.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PanelMaterialCategory.this.getCanvas().onMaterialCategory(PanelMaterialCategory.this.getMaterial(), MaterialLoader.Category.Effect);
            }
        });
        PanelMaterialCategoryCell bg = (PanelMaterialCategoryCell)this.findViewById(R.id.bg_cell);
        this.backgroundCellRef = new WeakReference<>(bg);
        bg.bindCategory(this);
        bg.setContent(R.mipmap.ic_category_bg, R.string.label_background, true);
        bg.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PanelMaterialCategory.this.getCanvas().onMaterialCategory(PanelMaterialCategory.this.getMaterial(), MaterialLoader.Category.Background);
            }
        });
        PanelMaterialCategoryCell cr = (PanelMaterialCategoryCell)this.findViewById(R.id.picture_cell);
        this.pictureCellRef = new WeakReference<>(cr);
        cr.bindCategory(this);
        // The picture cell shows no arrow and calls onMaterial instead of opening a category list.
        cr.setContent(R.mipmap.ic_category_cameraroll, R.string.label_picture, false);
        cr.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PanelMaterialCategory.this.getCanvas().onMaterial(PanelMaterialCategory.this.getMaterial());
            }
        });
    }

    /**
     * No-op hooks. PanelMaterial calls onResume and onPause around closeList, and onDestroy and
     * onRefresh around openList.
     */
    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onRefresh()
    {
    }
}
