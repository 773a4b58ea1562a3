package jp.co.telteno.kakooyo.canvas.panel.layer;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

/**
 * Layer panel: the active sheet's layers, frontmost first, each with a thumbnail, plus the opacity
 * bar and the buttons of the layer steps. Every control goes to the canvas's layer hooks. A long
 * press on a row drags it; the drag fields are shared with the grid cells and
 * PanelDragController.
 */
public class PanelLayer extends PanelBase implements View.OnClickListener {
    public WeakReference<PanelLayerGrid> gridRef;
    private WeakReference<SeekBar> alphaRef;

    /**
     * dirty is set while a row is dragged; PanelDragController polls it and moves the chip to
     * dragPoint. startIndex is the row the drag began on and targetIndex the row it is over now.
     * The grid shifts every row between the two by one row.
     */
    public boolean dirty;
    public FloatPoint dragPoint = new FloatPoint();
    public int startIndex;
    public int targetIndex;

    public PanelLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private PanelLayer self() { return this; }

    /**
     * Returns null until attach() has run.
     */
    public PanelLayerGrid getGrid() {
        return gridRef.get();
    }

    /**
     * Null when the canvas has no active sheet.
     */
    public Sheet getSheet() {
        return getCanvas2().sheets.getActiveSheet();
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.Layer;

        PanelLayerGrid grid = findViewById(R.id.pnl_grid);
        gridRef = new WeakReference<>(grid);
        grid.attach(this);

        int[] ids = {
                R.id.ly_add_btn, R.id.ly_copy_btn, R.id.ly_delete_btn, R.id.ly_merge_btn,
                R.id.ly_merge_all_btn, R.id.ly_clear_btn, R.id.ly_blend_btn, R.id.ly_flip_h_btn,
                R.id.ly_flip_v_btn, R.id.ly_clip_btn,
        };
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }

        SeekBar bar = findViewById(R.id.ly_alpha_bar);
        alphaRef = new WeakReference<>(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // One opacity step per drag of the bar, so undo takes back the whole change.
                getCanvas2().onLayerIndex(self(), seekBar.getProgress());
            }
        });
    }

    @Override
    public void onClick(View v) {
        CanvasView canvas = getCanvas2();
        int id = v.getId();
        if (id == R.id.ly_add_btn) {
            canvas.onLayerAdd(this);
        } else if (id == R.id.ly_copy_btn) {
            canvas.onLayerCopy(this);
        } else if (id == R.id.ly_delete_btn) {
            canvas.onLayerDelete(this);
        } else if (id == R.id.ly_merge_btn) {
            // the current layer and the one behind it
            canvas.onLayerPaste(this);
        } else if (id == R.id.ly_merge_all_btn) {
            // all visible layers
            canvas.onLayerMerge(this);
        } else if (id == R.id.ly_clear_btn) {
            canvas.onLayerClear(this);
        } else if (id == R.id.ly_blend_btn) {
            canvas.onLayer(this);
        } else if (id == R.id.ly_flip_h_btn) {
            canvas.onLayerCut(this);
        } else if (id == R.id.ly_flip_v_btn) {
            canvas.onTouchLayer(this);
        } else if (id == R.id.ly_clip_btn) {
            canvas.onLayerUp(this);
        }
    }

    /**
     * Placed like the material panel, which shares the right-hand side with this one: below the
     * tabs when visible, slid up behind them when hidden, and above the top edge in edit mode.
     */
    @Override
    public ViewStateList computeLayout(FloatSize parentSize) {
        ViewStateList states = new ViewStateList();

        boolean flipPanel = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");
        CanvasView.EditMode editMode = getCanvas2().editMode;

        Resources rs = getResources();
        int tabH = rs.getDimensionPixelSize(R.dimen.tab_h);
        int panelWh = rs.getDimensionPixelSize(R.dimen.panel_wh);
        int w = rs.getDimensionPixelSize(!getActivity().isPad
                ? R.dimen.panel_material_phone_w
                : R.dimen.panel_material_pad_w);
        int h = (int) layoutState.height;
        if (h == 0) h = (int) parentSize.height - tabH;
        int x = (int) parentSize.width - w;
        int y;

        if (editMode != CanvasView.EditMode.None) {
            y = -h;
        } else if (visible) {
            y = tabH;
            h = (int) parentSize.height - tabH;
            // Room is left for the bottom strip on this side, as the material panel does.
            PanelBase first = getPanelCtrl().findPanel(!flipPanel ? PanelCtrl.PanelType.Color : PanelCtrl.PanelType.Tool);
            PanelBase second = getPanelCtrl().findPanel(!flipPanel ? PanelCtrl.PanelType.Brush : PanelCtrl.PanelType.Palette);
            if (first.visible || second.visible) {
                h -= panelWh;
            }
        } else {
            y = tabH - h;
        }

        states.addView(this, new FloatRect(x, y, w, h), 0f, 1);
        return states;
    }

    /**
     * Every cell re-reads its layer, and the opacity bar follows the current layer. The buttons
     * follow the sheet's checks: add and duplicate while there is room for a layer, delete while
     * more than one layer is left, merge while the layer and the one behind it are both visible,
     * merge all while two layers are visible.
     */
    @Override
    public void onLayoutChanged(int mask) {
        gridRef.get().setCellsActive(false);

        Sheet sheet = getSheet();
        Layer layer = sheet != null ? sheet.getCurrentLayer() : null;
        if (layer != null) {
            alphaRef.get().setProgress(layer.alpha);
            boolean room = sheet.hasLayerCapacity(layer.layerIndex);
            findViewById(R.id.ly_add_btn).setEnabled(room);
            findViewById(R.id.ly_copy_btn).setEnabled(room);
            findViewById(R.id.ly_delete_btn).setEnabled(sheet.hasMultipleLayers());
            findViewById(R.id.ly_merge_btn).setEnabled(sheet.isPairVisible(layer.layerIndex));
            findViewById(R.id.ly_merge_all_btn).setEnabled(sheet.hasMultipleVisible());
        }
    }

    @Override
    public void onShown() {
        // The tab buttons show whether this panel is open.
        getPanelCtrl().findPanel(PanelCtrl.PanelType.TabMid).onLayoutChanged(-1);

        if (visible) {
            gridRef.get().refresh();
            onLayoutChanged(-1);
        }
    }

    @Override
    public void onDestroy() {
        gridRef.get().destroy();
        super.onDestroy();
    }

    /**
     * Marks the cell at the row as selected and every other cell as not; -1 clears them all.
     */
    public void setSelectedIndex(int index) {
        PanelLayerGrid grid = gridRef.get();
        for (int i = 0; i < grid.cells.size(); i++) {
            PanelLayerGridCell cell = (PanelLayerGridCell) grid.cells.get(i).get();
            cell.setSelected(cell.index == index);
        }
    }
}
