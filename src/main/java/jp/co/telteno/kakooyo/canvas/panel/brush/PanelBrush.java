/*
 * Bottom panel that lists the brushes for the current drawing tool in a scrolling grid, with a
 * thumb button whose tap goes to the canvas brush handler. computeLayout positions the panel from
 * the visibility of the tool, color and palette panels and from the flip preference.
 * onLayoutChanged then updates the thumb icon and the stacking order. onShown reloads the brush
 * list for the current tool and rebuilds the grid. The grid reads brushes, reordering and the drag
 * indices from this panel while laying out cells.
 */
package jp.co.telteno.kakooyo.canvas.panel.brush;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelBrush extends PanelBase {
    public BaseTool currentTool;
    public WeakReference<PanelBrushGrid> gridRef;
    /**
     * Brushes of the current tool, filled by loadBrushes; the grid takes its cell count and order
     * from this list.
     */
    public List<BrushSettings3> brushes;
    private WeakReference<ImageView> thumbRef;

    /**
     * While reordering is true, the grid shifts the cells between dragStart and dragEnd to open a
     * gap at the drop position.
     */
    public boolean reordering;
    public int dragStart, dragEnd;

    public FloatPoint position = new FloatPoint();

    public PanelBrush(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private PanelBrush self() { return this; }

    @Override
    public ViewStateList computeLayout(FloatSize canvasSize) {
        ViewStateList stateList = new ViewStateList();

        boolean flipPnl = Preferences.getBoolean(
                getActivity().getApplicationContext(),
                "FlipPnl");
        CanvasView.EditMode editMode = getCanvas2().editMode;
        boolean wideLayout = getActivity().isPad;

        Resources r = getResources();
        int pnlWH = r.getDimensionPixelSize(R.dimen.panel_wh);
        int thumbW = r.getDimensionPixelSize(R.dimen.panel_thumb_w);

        // 1 when the layout is not wide, so the thumb width is subtracted from the panel's space;
        // 0 on pads.
        final int isThumbInDraw = Utils.boolToInt(!wideLayout);
        int w = (int) layoutState.width;
        // Uses the current layout width, or a default when none is set: with a 1080 px canvas, a
        // 150 px panel and a 40 px thumb on a phone, w = 1080 - 150 - 40 = 890.
        if (w == 0) {
            w = (int) canvasSize.width - pnlWH - isThumbInDraw * thumbW;
        }
        int h = pnlWH;
        int x, y;

        if (editMode != CanvasView.EditMode.None) {
            // In an edit mode the panel is moved left by its full width, out of view.
            x = -w;
            y = (int) (canvasSize.height - h);
        } else {
            PanelBase toolPanel = getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool);
            PanelBase colorPanel = getPanelCtrl().findPanel(PanelCtrl.PanelType.Color);
            PanelBase palettePanel = getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette);

            int toolDistance = toolPanel.visible ? pnlWH : 0;
            if (visible) {
                // Stretch from the tool panel to the next visible panel on the right
                int right;
                // The right edge stops at the first visible panel. With the numbers above, it is
                // 1040 when the color panel is hidden, 890 when only the palette is hidden, and
                // the midpoint 540 when both show; with the tool panel visible, x is 150, so w is
                // right minus 150.
                if (!colorPanel.visible) {
                    right = (int) canvasSize.width - isThumbInDraw * thumbW;
                } else if (!palettePanel.visible) {
                    right = (int) canvasSize.width - pnlWH - isThumbInDraw * thumbW;
                } else {
                    right = (int) (canvasSize.width) / 2;
                }

                x = toolDistance;
                w = right - x;
            } else {
                // A hidden panel keeps its width and is shifted left so its right edge sits at
                // toolDistance plus the thumb width, for example 0 + 40 - 890 = -850.
                x = toolDistance + isThumbInDraw * thumbW - w;
            }
            y = (int) (canvasSize.height - h);
        }

        if (flipPnl) {
            // Flipping mirrors the rectangle across the canvas: x = 150 with w = 740 becomes 1080
            // - 890 = 190.
            x = (int) canvasSize.width - (x + w);
        }

        FloatRect pnlRc = new FloatRect(x, y, w, h);
        stateList.addView(this, pnlRc, 0, 1);

        if (!wideLayout) {
            // The thumb is only laid out on phones: fully opaque when the tool panel is shown,
            // half opaque otherwise.
            float alpha = getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool).visible ? 1.0f : 0.5f;
            stateList.addView(thumbRef.get(), null, alpha, 2);
        }

        return stateList;
    }

    @Override
    public void onLayoutChanged(final int transId) {
        boolean flipPnl = Preferences.getBoolean(
                getActivity().getApplicationContext(),
                "FlipPnl");
        boolean wideLayout = getActivity().isPad;

        ImageView view = thumbRef.get();
        // The thumb image takes the left or right variant by the flip setting. On phones it shows
        // open or close by tool panel visibility, while pads always use the close image; unflipped
        // brings the thumb to the front, flipped brings the grid to the front.
        if (!flipPnl) {
            int resId;
            if (!wideLayout) {
                PanelBase toolPnl = getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool);
                resId = toolPnl.visible ? R.mipmap.ic_panel_thumb_l_close : R.mipmap.ic_panel_thumb_l_open;
            } else {
                resId = R.mipmap.ic_panel_thumb_l_close;
            }
            view.setImageResource(resId);
            thumbRef.get().bringToFront();
        } else {
            int resId;
            if (!wideLayout) {
                PanelBase toolPnl = getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool);
                resId = toolPnl.visible ? R.mipmap.ic_panel_thumb_r_close : R.mipmap.ic_panel_thumb_r_open;
            } else {
                resId = R.mipmap.ic_panel_thumb_r_close;
            }
            view.setImageResource(resId);
            gridRef.get().bringToFront();
        }

        // Every layout change deactivates the grid cells.
        gridRef.get().setCellsActive(false);
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.Brush;

        PanelBrushGrid grid = findViewById(R.id.pnl_grid);
        gridRef = new WeakReference<>(grid);
        // Starts with left orientation; onShown replaces it according to the flip preference.
        gridRef.get().setBrush(this, KKScrollView.ScrollOrientation.HorizonLeft);

        ImageView thumb = findViewById(R.id.pnl_thumb);
        thumbRef = new WeakReference<>(thumb);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onBrush(self());
            }
        });
    }

    @Override
    public void onDestroy() {
        gridRef.get().destroy();

        if (brushes != null) {
            brushes.clear();
            brushes = null;
        }

        currentTool = null;

        super.onDestroy();
    }

    @Override
    public void onShown() {
        // Does nothing while hidden, so brushes only load when the panel is visible.
        if (!visible) return;

        DrawCanvasView canvas = getDrawCanvas();
        BaseTool tool = canvas.toolSet.getCurrentTool();
        // For a tool that is not rotatable, the grid is reset and no brushes are loaded.
        if (!tool.isRotatable()) {
            gridRef.get().reset(false);
            return;
        }

        // Switching to a tool with a different id resets the grid with true before the new list
        // loads; the first call has no previous tool and skips this.
        if (currentTool != null) {
            if (currentTool.toolId != tool.toolId) {
                gridRef.get().reset(true);
            }
        }
        currentTool = tool;

        // Brushes are loaded before setBrush and refresh, because the grid takes its cell count
        // and cell matching from this list.
        loadBrushes();

        boolean flipPnl =  Preferences.getBoolean(
                getActivity().getApplicationContext(),
                "FlipPnl");
        KKScrollView.ScrollOrientation orientation = !flipPnl
                ? KKScrollView.ScrollOrientation.HorizonLeft
                : KKScrollView.ScrollOrientation.HorizonRight;
        gridRef.get().setBrush(this, orientation);
        gridRef.get().refresh();
    }

    public void loadBrushes() {
        // Returns without touching brushes when there is no tool or no tool mode, so the previous
        // list stays.
        if (currentTool == null) {
            return;
        }

        BrushSettings3.ToolType tt = currentTool.getToolMode();
        if (tt == null) {
            return;
        }

        DrawCanvasView canvas = getDrawCanvas();
        // Only brushes that are not hidden are listed.
        brushes = canvas.brushList.list(tt, LayerManager.FilterMode.NotHidden);
    }
}
