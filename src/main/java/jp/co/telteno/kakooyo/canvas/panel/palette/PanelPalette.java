/*
 * Palette panel of the canvas: it holds a scrolling grid of palette colors and a thumb button
 * whose click calls the canvas onPalette with this panel. attach wires up the grid and the thumb
 * and must run before the other methods, which dereference the stored weak references.
 * computeLayout places the panel and thumb using the canvas size, the edit mode, which of the
 * Color, Tool and Brush panels are visible, and the FlipPnl preference, which mirrors the layout
 * to the left side. The drag fields are shared state: cells write them during a long-press drag,
 * and the grid reads them to shift neighbouring cells.
 */
package jp.co.telteno.kakooyo.canvas.panel.palette;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class PanelPalette extends PanelBase {
    private WeakReference<ImageView> thumb;
    public WeakReference<PanelPaletteGrid> grid;
    public boolean dragActive;
    /**
     * Last touch point in canvas view coordinates, set when a long press starts and updated on
     * moves while dragActive is true.
     */
    public FloatPoint dragPoint = new FloatPoint();
    /**
     * Slot where the dragged cell currently sits, while dragOrigin is the slot it started from;
     * the grid shifts every cell between the two by one cell width.
     */
    public int dragIndex;
    public int dragOrigin;

    @Override
    public void attach(CanvasView parent) {
        super.attach(parent);
        this.type = PanelCtrl.PanelType.Palette;
        PanelPaletteGrid grid = (PanelPaletteGrid)this.findViewById(R.id.pnl_grid);
        this.grid = new WeakReference<>(grid);
        // Always attaches with HorizonRight here; onShown attaches again using the orientation
        // chosen by FlipPnl.
        this.grid.get().attach(this, KKScrollView.ScrollOrientation.HorizonRight);
        ImageView thumb = (ImageView)this.findViewById(R.id.pnl_thumb);
        this.thumb = new WeakReference<>(thumb);
        thumb.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         PanelPalette.this.getCanvas2().onPalette(PanelPalette.this.asPanel());
                                     }
                                 }
        );
    }

    @Override
    public void onDestroy() {
        // The grid is destroyed before the base teardown, while the weak reference can still be
        // read.
        this.grid.get().destroy();
        super.onDestroy();
    }

    @Override
    public ViewStateList computeLayout(FloatSize canvas) {
        ViewStateList states = new ViewStateList();
        boolean left = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl");
        CanvasView.EditMode editMode = this.getCanvas2().editMode;
        boolean hasAd = this.getActivity().isPad;
        Resources r = this.getResources();
        int wh = r.getDimensionPixelSize(R.dimen.panel_wh);
        int thumb_w = r.getDimensionPixelSize(R.dimen.panel_thumb_w);
        // 0 in the wide (pad) layout and 1 otherwise, so the thumb width is reserved only where the
        // thumb is drawn.
        int ad_offset = Utils.boolToInt(!hasAd);
        int w = (int)(this.layoutState.width);
        // A width of 0 means the panel has no size yet, so one is derived from the canvas.
        // Example: canvas 1080, panel_wh 200, thumb 60, narrow layout gives 1080 - 200 - 60 = 820.
        if (w == 0) {
            w = (int)(canvas.width) - wh - (thumb_w * ad_offset);
        }
        int x;
        int y = (int)(canvas.height - wh);
        // In an edit mode the panel keeps its stored width and is placed at x = canvas width, just
        // past the right edge, or at -w after flipping.
        if (editMode != CanvasView.EditMode.None) {
            w = (int)this.layoutState.width;
            x = (int)(canvas.width);
        } else {
            PanelBase color = this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Color);
            // カラーパレットが閉じている時は自分が右端にいる
            PanelBase tool = this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool);
            PanelBase brush = this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
            // The right edge stops short of the Color panel when that panel is visible. Example:
            // canvas 1080 and wh 200 give right 880.
            int right = (int)(color.visible ? canvas.width - wh : canvas.width);
            if (this.visible) {
                int paletteChange = thumb_w * ad_offset;
                // The left edge depends on which side panels are shown: only the thumb width if
                // Tool is hidden, one panel width more if only Brush is hidden, and mid-canvas
                // otherwise. Example: thumb 60, wh 200, Tool shown and Brush hidden give x = 260.
                if (tool.visible == false) {
                    x = paletteChange;
                } else if (brush.visible == false) {
                    x = paletteChange + wh;
                } else {
                    x = (int)canvas.width / 2;
                }
            } else {
                // When hidden, the panel starts one thumb width left of the right edge and keeps
                // its width. Example: right 880, thumb 60 gives x = 820. In the wide layout, x equals
                // right.
                x = right - (thumb_w * ad_offset);
                right = x + w;
            }
            // In the visible case the width stretches from x to right. In the hidden case right
            // was set to x + w, so w stays the same.
            w = right - x;
        }

        // 左なら反転
        if (left) {
            // Mirrors the rectangle across the canvas. Example: canvas 1080, x 260 and w 620 give
            // x = 200.
            x = (int)canvas.width - (x + w);
        }

        // パネル本体
        states.addView(this, new FloatRect(x, y, w, wh), 0f, 1);

        // サムネイル
        if (!hasAd) {
            boolean hide = !this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Color).visible;
            // The thumb is half transparent while the Color panel is hidden.
            float alpha = hide ? 0.5f : 1f;
            ImageView view = this.thumb.get();
            states.addView(view, null, alpha, 2);
        }
        return states;
    }

    @Override
    public void onLayoutChanged(int mask) {
        boolean left = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl");
        boolean hasAd = this.getActivity().isPad;
        ImageView view = this.thumb.get();
        if (!left) {
            // The icon shows the close state in the wide layout or when the Color panel is visible,
            // and the open state otherwise.
            view.setImageResource(hasAd || this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Color).visible ? R.mipmap.ic_panel_thumb_r_close : R.mipmap.ic_panel_thumb_r_open);
            // On the right side the grid is raised above the thumb, and on the left side the thumb
            // is raised instead.
            this.grid.get().bringToFront();
        } else {
            view.setImageResource(hasAd || this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Color).visible ? R.mipmap.ic_panel_thumb_l_close : R.mipmap.ic_panel_thumb_l_open);
            this.thumb.get().bringToFront();
        }
        // When bit 0x8000000 is set in mask, every grid cell is set inactive.
        if ((mask & 0x8000000) != 0) {
            this.grid.get().setCellsActive(false);
        }
    }

    private PanelPalette asPanel() { return this; };

    public PanelPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onShown() {
        // Only a visible panel attaches its grid again, so that the scroll direction follows
        // FlipPnl. It then refreshes the grid so the cells match the current palette list.
        if (this.visible) {
            KKScrollView.ScrollOrientation orientation;
            orientation = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl") ? KKScrollView.ScrollOrientation.HorizonLeft : KKScrollView.ScrollOrientation.HorizonRight;
            this.grid.get().attach(this, orientation);
            this.grid.get().refresh();
        }
    }
}
