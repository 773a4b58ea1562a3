/*
 * Places the colour-chooser panel on the canvas and passes colours picked in its ColChooserView
 * back to the draw canvas. computeLayout puts the panel just left of the colour panel when that
 * panel is visible and no edit mode is active. Otherwise it parks the panel past the right edge,
 * and it mirrors the position when the "FlipPnl" preference is set. attach must run before
 * onLayoutChanged or onShown, because it stores the chooser reference, registers this panel as the
 * view's host and gives the view its first refresh.
 */
package jp.co.telteno.kakooyo.canvas.panel.colchooser;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserHost;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserView;

//カラーチューザ
public class PanelColChooser extends PanelBase implements ColChooserHost {
    /**
     * Set in attach and null before then; onLayoutChanged and onShown dereference it without a
     * check.
     */
    private WeakReference<ColChooserView> colChooserRef;					//カラーピッカーへの参照

    //コンストラクタ
    public PanelColChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ViewStateList computeLayout(FloatSize size) {
        ViewStateList states = new ViewStateList();

        //パネル配置を取得する
        boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");

        //編集状態を取得する
        CanvasView.EditMode mode= getCanvas2().editMode;

        //リソースからサイズを取得する
        Resources res = getResources();
        int wMax = res.getDimensionPixelSize(R.dimen.colchooser_w);
        int hMax = res.getDimensionPixelSize(R.dimen.colchooser_h);
        int tabSize = res.getDimensionPixelSize(R.dimen.tab_h);
        int panelSize = res.getDimensionPixelSize(R.dimen.panel_wh);
        int posX;
        int posY;

        //位置を決める
        int y = tabSize * 2;
        int x;
        // In any edit mode, or while hidden, x equals the canvas width, so the panel starts at the
        // right border and lies off-screen.
        if ((mode != CanvasView.EditMode.None) || !visible) {
            x = (int)(size.width);
        } else {
            PanelBase panelColor = getPanelCtrl().findPanel(PanelCtrl.PanelType.Color);
            if (panelColor.visible) {
                // Example: width 1000, wMax 300, panelSize 100 gives x = 1000 - 300 - 100 = 600,
                // next to the colour panel.
                x = (int)(size.width) - wMax;
                x -= panelSize;
            }  else {
                x = (int)(size.width);
            }

        }
        posX = x;

        //パネル配置を反転するか
        if (flip) {
            // Mirrors about the centre. For the example above, 1000 - (600 + 300) = 100. The
            // hidden case width 1000 gives -300, which is off the left edge.
            posX = (int)(size.width - (posX + wMax));
        }
        posY = y;
        states.addView(this, new FloatRect(posX, posY, wMax, hMax), 0, 1);

        //新しい情報を返す
        return states;
    }
    @Override
    public void onLayoutChanged(int flags) {
        // The flags are passed to the chooser view unchanged.
        ColChooserView colChooser = colChooserRef.get();
        colChooser.refresh(flags);
    }
    //色を適用する. ColChooserHostインターフェース
    @Override
    public void applyColor(PaintState state) {
        // The colour settings are read from the chooser's state. Only that colour is carried over,
        // not the whole state.
        RgbColor rgb = state.getSettings();

        //作業用の描画設定に色を適用する
        PaintState new_state = getDrawCanvas().brushStore.getPalette();
        // The change goes straight into the working palette state from brushStore, so later
        // readers of getPalette see the new colour.
        new_state.applySettings(rgb);

        //合致する素材があれば、その名前のみコピーする
        PaintState match = getDrawCanvas().paletteList.findMatching(rgb);
        // Only the name of a matching palette entry is taken. With no match, whatever name the
        // working state already had is left as it is.
        if (match != null) {
            new_state.name = match.name;
        }

        //カラーパネルを更新する
        getDrawCanvas().getPanelCtrl().updatePanelStates(null, -1);
    }

    //パネルの状態を更新する. ColChooserHostインターフェース
    @Override
    public void sendCommand(int flags) {
        // The chooser's flags are forwarded as they are. applyColor instead always sends -1.
        getDrawCanvas().getPanelCtrl().updatePanelStates(null, flags);
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);

        //パネルタイプを設定する
        type = PanelCtrl.PanelType.ColChooser;

        //カラーピッカーへの参照を取得する
        ColChooserView colChooser = (ColChooserView)(findViewById(R.id.colchooser));
        // The chooser view belongs to this panel's own layout, so R.id.colchooser must exist
        // inside it.
        colChooserRef = new WeakReference<ColChooserView>(colChooser);

        //連携先を設定する
        colChooser.attachHost(this);

        //現在の色でコントロールを設定する
        colChooser.refresh(-1);
    }

    @Override
    public void onShown() {
        //初期化する
        ColChooserView colChooser = colChooserRef.get();
        colChooser.refresh(-1);
    }

    /**
     * Gives the chooser view the draw canvas through the same accessor the panel uses.
     */
    @Override
    public DrawCanvasView getCanvas() {
        return getDrawCanvas();
    }
}
