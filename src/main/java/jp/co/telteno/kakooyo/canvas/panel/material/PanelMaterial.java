/*
 * Holds the right-hand material panel, which swaps between a category menu and a material list.
 * attach() finds both child views and binds them back to this panel, so it must run before
 * getCategory() or getList() return anything. openList() and closeList() animate between the two
 * children and then call their lifecycle hooks. The chosen file for each category is kept in
 * materialPaths, which the list, grid cells and delete button read. touchTracker and materialOpen
 * are written by grid cells while a material is dragged out.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;

public class PanelMaterial
    extends PanelBase
    implements View.OnClickListener
{
    private WeakReference<PanelMaterialCategory> categoryRef;
    private WeakReference<PanelMaterialList> listRef;

    /**
     * One chosen file per category, indexed by Category ordinal, with four slots; null means
     * nothing is chosen for that category, which disables deleting and selects no cell.
     */
    private String[] materialPaths = { null, null, null, null };
    public boolean materialOpen;
    /**
     * Last touch point in canvas-view coordinates while a material is being dragged out of the
     * grid; cells update it from long press and move events.
     */
    public FloatPoint touchTracker = new FloatPoint();

    public PanelMaterial(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Returns null when no file has been set for that category; an ordinal of four or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getPath(MaterialLoader.Category position)
    {
        return materialPaths[position.ordinal()];
    }

    @Override
    public ViewStateList computeLayout(FloatSize parentSize)
    {
        ViewStateList states = new ViewStateList();

        // The flip preference chooses which pair of neighbouring panels can share the right edge:
        // Color or Brush normally, Tool or Palette when flipped.
        boolean flipPanel = Preferences.getBoolean( getActivity().getApplicationContext(), "FlipPnl" );

        CanvasView.EditMode canvasEditMode = getCanvas2().editMode;
        boolean isTablet = getActivity().isPad;

        Resources rs = getResources();
        int pixels_tab_h = rs.getDimensionPixelSize( R.dimen.tab_h );
        int pixels_panel_wh = rs.getDimensionPixelSize( R.dimen.panel_wh );
        int pixels_panel_material_w = rs.getDimensionPixelSize( ! isTablet ?
            R.dimen.panel_material_phone_w :
            R.dimen.panel_material_pad_w
        );
        // A saved height of 0 means no layout has run yet, so the height falls back to everything
        // below the tabs.
        int layoutHeight = (int)layoutState.height;
        if( layoutHeight == 0 ) layoutHeight = (int)parentSize.height - pixels_tab_h;
        int layoutWidth = (int)parentSize.width - pixels_panel_material_w;
        int parentHeight = (int)parentSize.height;

        int x = layoutWidth;
        int y;
        int w = pixels_panel_material_w;
        int h = layoutHeight;

        // While the canvas is in any edit mode, the panel is placed a full height above the top so
        // it is off screen.
        if( canvasEditMode != CanvasView.EditMode.None )
        {
            y = -h;
        }
        else if( visible )
        {   // Fill the area below the tabs, minus an open neighbouring panel
            y = pixels_tab_h;
            h = parentHeight - pixels_tab_h;

            // At most one neighbour's height is subtracted, because the second panel of each pair
            // is checked only when the first is hidden. For example, with a parent of 1000, tabs
            // of 100 and a panel_wh of 200, h is 900, or 700 when Color (or Tool, if flipped) is
            // visible.
            if( ! flipPanel )
            {
                // Check Color panel
                PanelBase m = getPanelCtrl().findPanel( PanelCtrl.PanelType.Color );
                if( m.visible )
                    h -= pixels_panel_wh;
                else
                {
                    // Check Brush panel
                    m = getPanelCtrl().findPanel( PanelCtrl.PanelType.Brush );
                    if( m.visible )
                        h -= pixels_panel_wh;
                }
            }
            else
            {
                // Check Tool panel
                PanelBase m = getPanelCtrl().findPanel( PanelCtrl.PanelType.Tool );
                if( m.visible )
                    h -= pixels_panel_wh;
                else
                {
                    // Check Palette panel
                    m = getPanelCtrl().findPanel( PanelCtrl.PanelType.Palette );
                    if( m.visible )
                        h -= pixels_panel_wh;
                }
            }
        }
        else
        {
            // When hidden, the panel's bottom edge sits at the bottom of the tab bar. For example,
            // with tabs of 100 and h of 900, y is -800.
            y = pixels_tab_h - h;
        }

        FloatRect frame = new FloatRect( x, y, w, h );
        states.addView( this, frame, 0f, 1 );

        return states;
    }

    public void setPath(MaterialLoader.Category position, String path)
    {
        materialPaths[position.ordinal()] = path;
    }

    /**
     * Fades the category menu out while the list slides in from the right edge, both over 200 ms.
     */
    public void openList(MaterialLoader.Category materialType, CallbackHolder onFinish)
    {
        ObjectAnimator catAnim = ObjectAnimator.ofFloat(getCategory(), "alpha", 1.0f, 0.0f);
        catAnim.setDuration(200);
        getCategory().onDestroy();
        int startPos = getWidth();
        ObjectAnimator listAnim = ObjectAnimator.ofFloat(getList(), "translationX", (float)startPos, 0.0f);
        listAnim.setDuration(200);
        // The start offset is applied before the list is shown and brought to front, so it never
        // appears at its final position for a frame before the animation starts.
        getList().setTranslationX((float)startPos);
        // The type must be set before refresh(), because refresh reads materialType to look up the
        // chosen file for the delete button.
        getList().setMaterialType(materialType);
        getList().refresh();
        getList().setVisibility(View.VISIBLE);
        getList().bringToFront();
        listAnim.addListener(new AnimationEndCallback(onFinish)
        {
            @Override
            public void onAnimationFinished(Animator anim, Object arg)
            {
                // Runs only after the slide ends: the category is hidden and the list's grid is
                // refreshed for the new type. The CallbackHolder arrives as arg and is dispatched
                // only when non-null.
                PanelMaterial.this.getCategory().onRefresh();
                PanelMaterial.this.getCategory().setVisibility(View.INVISIBLE);
                PanelMaterial.this.getList().onPanelHidden();
                CallbackHolder onFinish = (CallbackHolder)arg;
                if (onFinish != null)
                {
                    onFinish.dispatch();
                }
            }
        });
        AnimatorSet mSet = new AnimatorSet();
        mSet.play(catAnim).with(listAnim);
        mSet.start();
    }

    @Override
    public void attach(CanvasView canvas)
    {
        super.attach(canvas);
        // The two children are bound before anything else can call getCategory() or getList().
        // Until then those weak-reference fields are null and calling them throws.
        super.type = PanelCtrl.PanelType.Material;
        this.setOnClickListener(this);
        PanelMaterialCategory category = (PanelMaterialCategory)this.findViewById(R.id.category);
        this.categoryRef = new WeakReference<>(category);
        category.bindMaterial(this);
        PanelMaterialList list = (PanelMaterialList)this.findViewById(R.id.list);
        this.listRef = new WeakReference<>(list);
        list.bindMaterial(this);
        // The list starts hidden so the category menu is what shows first.
        list.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses openList: the category becomes visible and fades in while the list slides right by
     * the panel width and is then hidden.
     */
    public void closeList(CallbackHolder onFinish)
    {
        ObjectAnimator catAnim = ObjectAnimator.ofFloat(getCategory(), "alpha", 0.0f, 1.0f);
        catAnim.setDuration(200);
        getCategory().setVisibility(View.VISIBLE);
        getCategory().onResume();
        int moveX = getWidth();
        ObjectAnimator listAnim = ObjectAnimator.ofFloat(getList(), "translationX", 0.0f, (float)moveX);
        listAnim.setDuration(200);
        getList().onPanelShown();
        listAnim.addListener(new AnimationEndCallback(onFinish)
        {
            @Override
            public void onAnimationFinished(Animator anim, Object arg)
            {
                // The category is brought back in front only after the list has left, so the
                // sliding list stays drawn on top during the animation.
                PanelMaterial.this.getCategory().bringToFront();
                PanelMaterial.this.getCategory().onPause();
                PanelMaterial.this.getList().onPanelClosed();
                PanelMaterial.this.getList().setVisibility(View.INVISIBLE);
                CallbackHolder onFinish = (CallbackHolder)arg;
                if (onFinish != null)
                {
                    onFinish.dispatch();
                }
            }
        });
        AnimatorSet mSet = new AnimatorSet();
        mSet.play(catAnim).with(listAnim);
        mSet.start();
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onDestroy()
    {
        // Clears the list's loaded materials and destroys its grid cells.
        this.listRef.get().reset();
    }

    @Override
    public void onShown()
    {
        // Tells the middle tab panel that the layout changed, passing -1.
        this.getPanelCtrl().findPanel(PanelCtrl.PanelType.TabMid).onLayoutChanged(-1);
    }

    public PanelMaterialCategory getCategory()
    {
        return this.categoryRef.get();
    }

    public PanelMaterialList getList()
    {
        return this.listRef.get();
    }
}
