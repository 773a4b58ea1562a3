/*
 * The brush indicator at the bottom of the tool panel, which shows the current tool's brush size
 * as text and an edge marker hinting at the brush panel. bindTool must be called first; it stores
 * the owning panel and looks up the child views. updateState then restyles the indicator for the
 * current tool, but only when bit 0x1000000 of its argument is set. At the end it invalidates the
 * PanelToolBrushBg child so that the brush shape is redrawn.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.BrushSettings3;

/**
 * ブラシパネル：サイズ表示部分
 *
 */
public class PanelToolBrush extends FrameLayout {

    /**
     * These fields are all null until bindTool; updateState checks only tool before using the
     * others.
     */
    private WeakReference<PanelTool> tool;
    private WeakReference<PanelToolBrushBg> bg;
    private WeakReference<LinearLayout> edgePane;
    private WeakReference<ImageView> edgeIcon;
    private WeakReference<TextView> sizeText;

    public PanelToolBrush(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateState(int width) {
        if (tool != null) {
            // The argument is a flag word; without bit 0x1000000, nothing changes.
            boolean lastVisibility = (width & 0x1000000) != 0;
            if (lastVisibility) {
                DrawCanvasView view = (DrawCanvasView) tool.get().getCanvas2();

                BaseTool btool = view.toolSet.getCurrentTool();
                if (btool != null) {
                    PanelCtrl panelCtrl = view.getPanelCtrl();
                    boolean isOpen = panelCtrl.isPanelVisible(PanelCtrl.PanelType.Brush);
                    // The edge marker shows only while the brush panel is closed, and it sits in
                    // the bottom corner facing the docked side given by "FlipPnl".
                    if (!isOpen) {
                        edgeIcon.get().setVisibility(View.VISIBLE);
                        if (!Preferences.getBoolean(tool.get().getActivity().getApplicationContext(), "FlipPnl")) {
                            edgePane.get().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                            edgeIcon.get().setImageResource(R.mipmap.ic_edge_black_r);
                        } else {
                            edgePane.get().setGravity(Gravity.BOTTOM | Gravity.LEFT);
                            edgeIcon.get().setImageResource(R.mipmap.ic_edge_black_l);
                        }
                    } else {
                        edgeIcon.get().setVisibility(INVISIBLE);
                    }

                    // Sized tools stay fully opaque and show the brush size for their tool mode,
                    // for example "12".
                    switch (btool.toolId) {
                        case Pen:
                        case Marker:
                        case Pencil:
                        case Stamp:
                        case Eraser:
                        case Brush1:
                        case Brush2:
                        case Brush3:
                        case Brush4:
                        case Brush5:
                        case ShapeRect:
                        case ShapeCircle:
                        case ShapeLine:
                        case ShapeCurve:
                        case AirBrush:
                        case AirEraser:
                        case PenIn:
                        case PenOut:
                        case Blur:

                            setAlpha(1.0f);

                            BrushSettings3.ToolType mode = btool.getToolMode();
                            BrushSettings3 brush = view.brushStore.getBrush(mode);
                            sizeText.get().setVisibility(View.VISIBLE);
                            sizeText.get().setText(String.valueOf(brush.size));
                            break;

                        // Fill tools have no size to show, so the text is hidden but the view
                        // stays opaque.
                        case ShapeFillRect:
                        case ShapeFillCircle:
                        case ShapeFillEnclose:
                        case Fill:

                            setAlpha(1.0f);

                            sizeText.get().setVisibility(View.INVISIBLE);
                            break;

                        // Any other tool dims the indicator to 25% and hides both the text and the
                        // edge marker, even if the marker was just shown above.
                        default:
                            setAlpha(0.25f);

                            sizeText.get().setVisibility(View.INVISIBLE);
                            edgeIcon.get().setVisibility(View.INVISIBLE);
                            break;
                    }

                    // The background draws from the same current tool, so it is redrawn after each
                    // state change.
                    bg.get().invalidate();
                }

            }
        }
    }

    /**
     * Binds the background child to the same panel so it can read the current tool in onDraw.
     */
    public void bindTool(PanelTool tool) {
        this.tool = new WeakReference<>(tool);

        PanelToolBrushBg btn = (PanelToolBrushBg) findViewById(R.id.brush_bg);
        bg = new WeakReference<>(btn);
        btn.bindTool(tool);

        LinearLayout pane = (LinearLayout) findViewById(R.id.edge_pane);
        edgePane = new WeakReference<>(pane);

        ImageView icon = (ImageView) findViewById(R.id.edge_icon);
        edgeIcon = new WeakReference<>(icon);

        TextView txt = (TextView) findViewById(R.id.size_text);
        sizeText = new WeakReference<>(txt);
    }
}
