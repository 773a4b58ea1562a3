/*
 * Two-pane full-screen variant that keeps the parent's wiring and host behaviour but replaces its
 * placement. It pins the chooser to the right edge and moves it only vertically. It ignores the
 * flip preference and the colour panel. It appears one tab height below the top only while
 * editMode is Edit and the panel is visible, and otherwise it sits wholly above the screen.
 */
package jp.co.telteno.kakooyo.canvas.panel.colchooser;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

//2ペインフルスクリーンのカラーコントローラ
public class PanelColChooserFS extends PanelColChooser {
    //コンストラクタ
    public PanelColChooserFS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ViewStateList computeLayout(FloatSize size) {
        ViewStateList states = new ViewStateList();

        //編集状態を取得する
        CanvasView.EditMode mode= getCanvas2().editMode;

        //リソースからサイズを取得する
        Resources res = getResources();
        int wMax = res.getDimensionPixelSize(R.dimen.colchooser_w);
        int hMax = res.getDimensionPixelSize(R.dimen.colchooser_h);
        int posX;
        int posY;

        //位置を決める
        int x = (int)(size.width) - wMax;
        int y;
        int panel =  res.getDimensionPixelSize(R.dimen.tab_h);
        // Any mode other than Edit hides the panel, unlike the parent, which hides it in every
        // mode except None.
        if ((mode != CanvasView.EditMode.Edit) || !visible) {
            // With hMax 400, y = -400, so the bottom edge lands exactly on the top border.
            y = -hMax;
        } else {
            y = panel;
        }
        posX = x;
        posY = y;
        states.addView(this, new FloatRect(posX, posY, wMax, hMax), 0, 1);

        //新しい情報を返す
        return states;
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);

        //パネルタイプを設定する
        type = PanelCtrl.PanelType.ColChooserFS;
    }
}
