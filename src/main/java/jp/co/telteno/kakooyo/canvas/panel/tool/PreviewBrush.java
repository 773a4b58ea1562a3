/*
 * Holds the state the brush preview shows and hands it to the background child that draws it.
 * setup stores the size, alpha, type, ink colour and layout flags. It then binds the prev_bg child
 * to this view with the brush bitmap, caches weak links to the pane and label, and redraws.
 * updateLabel changes the size or alpha as a slider moves. PreviewBrushBG reads these public
 * fields in its onDraw, so setup must run before it draws.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.RgbColor;

/******************************************************************************
 * プレビュー表示
 *
 * パネル上に埋め込み
 */
public class PreviewBrush extends FrameLayout {
    //================================================================================
    // Types
    //================================================================================
    /** スライダーモード */
    public enum SliderMode {
        /**
         * Chooses which value updateLabel writes and how it is formatted; with Size, the
         * background draws fill and magic wand tools as a gradient.
         */
        Size,
        Alpha,
    }

    //================================================================================
    // Properties
    //================================================================================
    private WeakReference<PreviewBrushBG> bgView;

    private WeakReference<LinearLayout> paneLayout;
    private WeakReference<TextView> labelView;

    /**
     * Size and alpha being shown; updateLabel overwrites whichever one the mode selects.
     */
    public int size;
    public int alpha;
    public SliderMode mode = SliderMode.Size;
    public BrushSettings3.ToolType brushType = BrushSettings3.ToolType.Pen;
    public ToolManager.ToolId blendMode;


    /**
     * alphaEnabled applies alpha to the drawing, otherwise full opacity 255 is used; outlined
     * draws the brush at its scaled size instead of filling the square.
     */
    public boolean alphaEnabled;
    public boolean alignRight;
    public boolean outlined;
    /**
     * Multiplier from size to pixels, used only in outlined drawing.
     */
    public float scale;

    /**
     * Ink colour, set from setup's inkColor; tinted decides whether the brush bitmap is recoloured
     * with it.
     */
    public RgbColor palette = new RgbColor();
    public boolean tinted;

    //================================================================================
    // Constructor
    //================================================================================
    public PreviewBrush(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //================================================================================
    // Methods
    //================================================================================
    public void releaseBackground() {
        if (bgView != null) {
            // Has an effect only after setup, which creates bgView.
            bgView.get().recycleBitmap();
        }
    }

    /**
     * セットアップ
     *
     * @param bitmap ブラシ画像
     * @param size サイズ
     * @param alpha α
     * @param brushType 種類
     * @param mode モード
     * @param alignRight 右寄り
     * @param blendMode 描画モード
     * @param alphaEnabled α値が有効か？
     * @param outlined アウトライン指定
     * @param scale スケール
     * @param inkColor インク色
     * @param inkTint インク使う
     */
    public void setup(Bitmap bitmap, int size, int alpha,
                      BrushSettings3.ToolType brushType, SliderMode mode,
                      boolean alignRight, ToolManager.ToolId blendMode,
                      boolean alphaEnabled, boolean outlined, float scale,
                      RgbColor inkColor, boolean inkTint) {
        // Fields are stored before bind, because bind reads alignRight from this view to decide
        // whether to flip the background image.
        this.size = size;
        this.alpha = alpha;
        this.brushType = brushType;
        this.mode = mode;
        this.alignRight = alignRight;
        this.blendMode = blendMode;
        this.alphaEnabled = alphaEnabled;
        this.outlined = outlined;
        this.scale = scale;
        this.palette.set(inkColor);
        this.tinted = inkTint;

        // View 取得
        PreviewBrushBG view = (PreviewBrushBG) this.findViewById(R.id.prev_bg);
        bgView = new WeakReference<PreviewBrushBG>(view);
        // The brush bitmap may be null; the background then draws an oval in the ink colour
        // instead.
        view.bind(this, bitmap);

        LinearLayout pane = (LinearLayout) this.findViewById(R.id.prev_pane);
        paneLayout = new WeakReference<LinearLayout>(pane);

        TextView text = (TextView) this.findViewById(R.id.prev_text);
        labelView = new WeakReference<TextView>(text);

        // 配置変更(右寄せ)
        if (alignRight) {
            // Gravity is only changed for right alignment; otherwise the pane keeps the gravity
            // from its layout.
            paneLayout.get().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }

        bgView.get().invalidate();
    }

    public void updateLabel(int label) {
        String s;
        switch (mode) {
            case Alpha:
                // Alpha is shown as a percentage with integer division: label 128 gives
                // 100*128/255 = 50, and 255 gives 100.
                s = String.format(this.getResources().getString(R.string.label_alpha_form), 100 * label / 255);
                alpha = label;
                break;
            case Size:
            default:
                // Size is shown as the raw number.
                s = String.valueOf(label);
                size = label;
                break;
        }
        labelView.get().setText(s);
        // Both weak links are made in setup, so this needs setup to have run.
        bgView.get().invalidate();
    }
}
