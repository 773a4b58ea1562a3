/*
 * A side tool panel that, once its layout is inflated and attach is called with a canvas, finds
 * its child views and routes their clicks to canvas callbacks. It inflates one PanelToolCell per
 * tool group and binds the opacity slider, size slider and brush indicator to itself.
 * computeLayout returns frames for the panel, its pane and, on pads, a thumbnail tab; it uses the
 * available size, edit mode, visibility and the "FlipPnl" preference. onLayoutChanged refreshes
 * the children. The show, update and remove preview methods manage one floating PreviewBrush in
 * the draw canvas pane, so showPreview must come before the other two.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.ViewStateList;

/**
 * ツールパネル
 */
public class PanelTool extends PanelBase implements View.OnClickListener {
    /**
     * Returns this, because inside the anonymous click listeners below this refers to the
     * listener, not the panel.
     */
    private PanelTool asPanel() {
        return this;
    }

    /**
     * Child views are held only through weak references; each is filled in attach, and later
     * methods call get() on them without null checks, so attach must run first.
     */
    private WeakReference<ImageView> thumbView;
    private WeakReference<LinearLayout> paneLayout;
    private WeakReference<ImageButton> backButton;
    private WeakReference<LinearLayout> cellPane;
    /**
     * One entry per tool group, in group order; a cell's position in this list matches the group
     * index it was bound to.
     */
    private List<WeakReference<PanelToolCell>> cells = new ArrayList<WeakReference<PanelToolCell>>();
    private WeakReference<PanelToolSliderAlpha> alphaSlider;
    private WeakReference<PanelToolSliderSize> sizeSlider;
    private WeakReference<ImageButton> addButton;
    private WeakReference<PanelToolBrush> brushView;
    private WeakReference<PreviewBrush> previewBrush;

    public PanelTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.Tool;

        ImageView img = (ImageView) findViewById(R.id.pnl_thumb);
        thumbView = new WeakReference<>(img);
        // Tapping the thumbnail tab forwards to the canvas so it can react to the panel being
        // touched.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTouchTool(asPanel());
            }
        });

        LinearLayout pane = (LinearLayout) findViewById(R.id.pnl_pane);
        paneLayout = new WeakReference<>(pane);

        ImageButton btn = (ImageButton) findViewById(R.id.back_btn);
        backButton = new WeakReference<>(btn);
        // The back button forwards to the canvas tool callback with this panel.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTool(asPanel());
            }
        });

        LinearLayout cellPane = (LinearLayout) findViewById(R.id.cell_pane);
        this.cellPane = new WeakReference<>(cellPane);

        // Cells are inflated without a parent, so their square size of panel_tool_cell_wh is set
        // explicitly before adding; cell i is bound to tool group i.
        int cellWH = getResources().getDimensionPixelSize(R.dimen.panel_tool_cell_wh);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        int count = getCanvas2().toolSet.getGroupCount();
        for (int i = 0; i < count; i++) {
            PanelToolCell cell = (PanelToolCell) inflater.inflate(R.layout.panel_tool_cell, null);
            cell.setLayoutParams(new FrameLayout.LayoutParams(cellWH, cellWH));
            cell.bind(this, i);
            cells.add(new WeakReference<>(cell));

            cellPane.addView(cell);
        }

        PanelToolSliderAlpha alphaSlider = (PanelToolSliderAlpha) findViewById(R.id.sldr_alpha);
        this.alphaSlider = new WeakReference<>(alphaSlider);
        alphaSlider.bindTool(this);

        PanelToolSliderSize sizeSlider = (PanelToolSliderSize) findViewById(R.id.sldr_size);
        this.sizeSlider = new WeakReference<>(sizeSlider);
        sizeSlider.attach(this);

        ImageButton btn2 = (ImageButton) findViewById(R.id.add_btn);
        addButton = new WeakReference<>(btn2);
        // Reads the current tool's brush and passes its image path, size, color and opacity to the
        // canvas; does nothing if the store has no brush for that tool mode.
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseTool tool = getDrawCanvas().toolSet.getCurrentTool();
                BrushSettings3 bdraw = getDrawCanvas().brushStore.getBrush(tool.getToolMode());
                if (bdraw != null) {
                    getCanvas2().onToolSetting(asPanel(), tool.getToolMode(), bdraw.imagePath, bdraw.size, bdraw.color, bdraw.opacity);
                }
            }
        });

        PanelToolBrush brushView = (PanelToolBrush) findViewById(R.id.brush_res);
        this.brushView = new WeakReference<>(brushView);
        brushView.bindTool(this);
        // Tapping the brush indicator asks the canvas to open the tool settings.
        brushView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onToolSettings(asPanel());
            }
        });

        // Off pads, the thumbnail tab and back button are hidden; computeLayout also leaves them
        // out of the layout in that case.
        if (!getActivity().isPad) {
            thumbView.get().setVisibility(View.GONE);
            backButton.get().setVisibility(View.GONE);
        }

        // Clicks on the pane go to the empty onClick below.
        pane.setOnClickListener(this);
    }


    /**
     * PanelLayoutの配置位置を計算する
     *
     * @param restrict    制限範囲
     * @return ステート情報
     */
    @Override
    public ViewStateList computeLayout(final FloatSize restrict) {
        ViewStateList stateList = new ViewStateList();

        // パネル表示設定など
        boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");
        CanvasView.EditMode editMode = getCanvas2().editMode;
        boolean pad = getActivity().isPad;

        Resources res = getResources();
        int w = res.getDimensionPixelSize(R.dimen.panel_wh);
        int tw = res.getDimensionPixelSize(R.dimen.panel_thumb_w);
        int th = res.getDimensionPixelSize(R.dimen.panel_thumb_h);
        int marginTop = res.getDimensionPixelSize(R.dimen.tab_h) * 2;   // 親ルートのマージン

        // The panel fills the height below two tab heights; for example, a restrict height of 1000
        // with tab_h 48 gives a top of 96 and a height of 904.
        int h = (int) (restrict.height - marginTop);

        if (pad) {
            // サムネイル分の幅を加える
            w += tw;
        }

        // 編集モード中は隠し、それ以外は表示状態に従う
        int left = (editMode == CanvasView.EditMode.None ? (visible ? 0 : -res.getDimensionPixelSize(R.dimen.panel_wh)) : -w);
        // Mirrors onto the right edge; for example, with width 1000, w 340 and left 0, left
        // becomes 660, and a hidden left of -300 becomes 960.
        if (flip) {
            left = (int) (restrict.width - (left + w));
        }
        stateList.addView(this, new FloatRect(left, marginTop, w, h), 0.0f, 1);


        if (!pad) {
            stateList.addView(paneLayout.get(), new FloatRect(0.0f, 0.0f, w, h), 0.0f, 1);
        } else {
            // When flipped on a pad, the pane shifts right by the thumbnail width (340 - 300 =
            // 40), so the tab sits on its left.
            int sx = (flip ? w - (0 + res.getDimensionPixelSize(R.dimen.panel_wh)) : 0);
            stateList.addView(paneLayout.get(), new FloatRect(sx, 0.0f, res.getDimensionPixelSize(R.dimen.panel_wh), h), 0.0f, 1);
        }
        if (pad) {
            // Unflipped, the tab starts at 260 (overlapping the pane's right edge) when visible
            // and at 300 (just past it) when hidden; flipped, these become 340 - (40 + 260) = 40
            // and 340 - (40 + 300) = 0.
            int sx = (visible ? res.getDimensionPixelSize(R.dimen.panel_wh) - tw : res.getDimensionPixelSize(R.dimen.panel_wh));
            if (flip) {
                sx = (int) (w - (tw + sx));
            }
            stateList.addView(thumbView.get(), new FloatRect(sx, 0.0f, tw, th), 0.0f, 1);

        }
        return stateList;
    }


    @Override
    public void onLayoutChanged(int width) {

        // パネル反転設定
        boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");

        // リソースの変更
        if (!flip) {
            // Arrow and tab icons point toward the screen edge the panel is docked to.
            backButton.get().setImageResource(R.drawable.ic_back);
            thumbView.get().setImageResource(R.mipmap.ic_panel_thumb_l_open);
        } else {
            backButton.get().setImageResource(R.drawable.ic_forward);
            thumbView.get().setImageResource(R.mipmap.ic_panel_thumb_r_open);
        }

        // ツールボタンリフレッシュ
        for (int i = 0; i < cells.size(); i++) {
            WeakReference<PanelToolCell> ref = cells.get(i);
            ref.get().refresh();
        }

        // The int passed in is forwarded unchanged; the brush view and alpha slider read it as a
        // bit mask, not as a pixel width.
        alphaSlider.get().refreshState(width);
        sizeSlider.get().refresh(width);

        BaseTool tool = getCanvas2().toolSet.getCurrentTool();
        // The add button is enabled only while the current tool reports isRotatable.
        addButton.get().setEnabled(tool.isRotatable());

        // 選択ブラシの状態
        brushView.get().updateState(width);
    }


    /**
     * Intentionally empty; it exists only so that attach can register the panel as the pane's
     * click listener.
     */
    @Override
    public void onClick(View v) {
    }


    /**
     * プレビューの表示
     *
     * @param mode スライダモード
     */
    public void showPreview(PreviewBrush.SliderMode mode) {
        BaseTool tool = getDrawCanvas().toolSet.getCurrentTool();

        // If there is no brush slot for the current tool mode, no preview is shown and
        // previewBrush is left as it was.
        CanvasBitmaps charBmp = getDrawCanvas().brushStore.getSlot(tool.getToolMode());
        if (charBmp != null) {

            Resources res = getResources();
            int w = res.getDimensionPixelSize(R.dimen.brush_preview_w);
            int h = res.getDimensionPixelSize(R.dimen.brush_preview_h);

            // プレビュー位置補正
            boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");

            int[] pos = getDrawCanvas().toolSet.getAxis(tool.toolId);
            int bsize = res.getDimensionPixelSize(R.dimen.dp44);
            int x = bsize;
            // The preview is centered on row pos[1] + 2 of bsize-high rows, one row lower on pads;
            // for example, bsize 44, pos[1] 3 and h 100 gives 44*5 + 22 - 50 = 192, or 236 on a
            // pad.
            int y = bsize * (pos[1] + 2) + bsize / 2 - h / 2 + (getActivity().isPad ? bsize : 0);
            if (flip) {
                // When flipped, x mirrors across the draw canvas frame, so the preview sits one
                // button width in from the right edge.
                x = (int) getDrawCanvas().frame.width - (x + w);
            }

            PaintState paintState = getDrawCanvas().brushStore.getPalette();

            // プレビュー表示
            boolean previewable = tool.isPreviewable();
            // For these brush tools, the tool's own flag is replaced: the preview is live only if
            // the brush has an image that the material loader finds with a nonzero "ApplyFore"
            // property; any other case gives false.
            switch (charBmp.brush.getTool()) {
                case Stamp:
                case Pen:
                case AirBrush:
                case Marker:
                case Brush1:
                case Brush2:
                case Brush3:
                case Brush4:
                case Brush5:
                case Pencil:
                case Eraser:
                case AirEraser:
                case PenIn:
                case PenOut:
                    // 画像付きブラシは素材のプロパティを参照
                    if (charBmp.brush.imagePath != null) {
                        MaterialLoader da = getDocument().materialLoader.findItem(charBmp.brush.imagePath, MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);
                        if (da != null) {
                            previewable = (da.properties.getInt("ApplyFore") != 0);
                        } else {
                            previewable = false;
                        }
                    } else {
                        previewable = false;
                    }
                    break;
                default:
                    break;
            }

            Bitmap bmp = charBmp.previewBitmap;
            // The preview bitmap is passed only for tools that need a snapshot; otherwise the
            // preview gets null.
            if (!tool.needsSnapshot()) {
                bmp = null;
            }

            PreviewBrush preview = (PreviewBrush) getActivity().getLayoutInflater().inflate(R.layout.preview_brush, null);
            preview.setup(bmp, charBmp.brush.size, charBmp.brush.color, charBmp.brush.getTool(), mode, flip, tool.toolId, tool.isDrawTool(), tool.needsSnapshot(), getDrawCanvas().getScaleVirtualToView().x, paintState.getSettings(), previewable);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            // The preview is added to the draw canvas pane and remembered here; removePreview is
            // what takes it back out.
            getDrawCanvas().paneRef.get().addView(preview, lp);
            previewBrush = new WeakReference<>(preview);
            preview.setTranslationX(x);
            preview.setTranslationY(y);

        }
    }

    /**
     * プレビューの更新
     *
     * @param value 値
     */
    public void updatePreview(int value) {
        // Does nothing unless showPreview has stored a preview since the last removePreview.
        if (previewBrush != null) {
            previewBrush.get().updateLabel(value);
        }
    }

    /**
     * プレビューの解放
     */
    public void removePreview() {
        // Releases the preview's background, detaches it from the pane and clears the reference,
        // so a second call does nothing.
        if (previewBrush != null) {
            previewBrush.get().releaseBackground();
            getDrawCanvas().paneRef.get().removeView(previewBrush.get());
            previewBrush = null;
        }
    }

}
