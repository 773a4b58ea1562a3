/*
 * Frame around the colour preview that also shows an edge icon hinting at the palette panel.
 * bindPanel must be called first: it stores the owning colour panel, finds the background and edge
 * views, and binds the background to the same panel. updateEdge acts only when flag bit 0x20 is
 * set. It shows the icon while the Palette panel is hidden, anchored bottom-left or bottom-right
 * according to "FlipPnl", and hides it otherwise. It then redraws the background.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;

//カラーパレット
public class PanelColorPalette extends FrameLayout {

    /**
     * Both this and the view references below are null until bindPanel runs. updateEdge
     * dereferences them without checks.
     */
    private WeakReference<PanelColor> panelRef;				//色パネル
    private WeakReference<PanelColorPaletteBg> bgRef;		//背景ビュー

    //縁の表示/非表示コントロール
    private WeakReference<LinearLayout> edgePaneRef;		//縁のパネル
    private WeakReference<ImageView> edgeIconRef;			//縁のアイコン

    //コンストラクタ
    public PanelColorPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //縁の表示/非表示を制御する
    public void updateEdge(int flags) {
        // Other bits are ignored. Flags of 0x1 do nothing, while -1 contains 0x20 and updates the
        // edge.
        if ((flags & 0x20) != 0) {
            if (!panelRef.get().getCanvas2().getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
                edgeIconRef.get().setVisibility(View.VISIBLE);
                boolean flip = Preferences.getBoolean(panelRef.get().getActivity().getApplicationContext(), "FlipPnl");
                if (!flip) {
                    edgePaneRef.get().setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    edgeIconRef.get().setImageResource(R.mipmap.ic_edge_black_l);
                } else {
                    edgePaneRef.get().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    edgeIconRef.get().setImageResource(R.mipmap.ic_edge_black_r);
                }
            } else {
                // INVISIBLE keeps the icon's space in the layout, so the pane does not reflow when
                // it is hidden.
                edgeIconRef.get().setVisibility(INVISIBLE);
            }

            //背景ビューも更新する
            bgRef.get().invalidate();
        }
    }

    //関連付けを行う
    public void bindPanel(PanelColor panel) {
        //関連付け先を保存する
        panelRef = new WeakReference<PanelColor>(panel);

        //以下関連付け
        PanelColorPaletteBg paletteBg = (PanelColorPaletteBg)findViewById(R.id.plt_bg);
        bgRef = new WeakReference<PanelColorPaletteBg>(paletteBg);
        // The background needs the panel to reach the working palette colour it paints.
        paletteBg.bindPanel(panel);

        LinearLayout edgePane = (LinearLayout) findViewById(R.id.edge_pane);
        edgePaneRef = new WeakReference<LinearLayout>(edgePane);

        ImageView edgeIcon = (ImageView)findViewById(R.id.edge_icon);
        edgeIconRef = new WeakReference<ImageView>(edgeIcon);

    }
}
