/*
 * Builds the drawing screen's tab bar that holds the pen/eraser toggle and the colour sheet
 * button. computeLayout keeps the bar at the top, or moves it one bar height above the edge in
 * Full edit mode. onLayoutChanged shows the pen icon while the first tool of the canvas's tool
 * pair is in eraser mode, and the eraser icon otherwise. attach wires both buttons, handles an
 * optional spacer and adds margins on pads, and onShown refreshes the toggle icon each time the
 * panel appears.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.model.ViewStateList;

//************************************************************************************************
// View: 描画画面のタブバーパネル（ツール切替・カラー）
//************************************************************************************************

@SuppressWarnings("WeakerAccess")
public class PanelTabBack extends PanelBase {

    //============================================================================================
    // MARK: - Property
    //============================================================================================
    
    private WeakReference<View> spacer;
    private WeakReference<ImageButton> toggleBtn;
    private WeakReference<ImageView> colorBtn;

    //============================================================================================
    // MARK: - View Life cycle
    //============================================================================================

    public PanelTabBack(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    private PanelTabBack self() {
    	return this;
    }


    //============================================================================================
    // MARK: - パネル関連
    //============================================================================================

    @Override
    public ViewStateList computeLayout(FloatSize size)
    {
    	ViewStateList viewStates = new ViewStateList();
    	CanvasView.EditMode editMode = getCanvas2().editMode;

        int h = getResources().getDimensionPixelSize(R.dimen.tab_h);
        // Full edit mode moves the bar to y = -h, fully off screen above; with tab_h at 144 that
        // is y -144. Any other mode keeps it at 0.
        int y = (editMode == CanvasView.EditMode.Full) ? -h : 0;
    	
    	viewStates.addView(this, new FloatRect(0, y, size.width, h), 0, 1);
        return viewStates;
    }

    //============================================================================================
    // MARK: - コールバック操作関連
    //============================================================================================
    
    @Override
    public void onLayoutChanged(int layoutChanged)
    {
    	// Only the first entry of toolPair decides the icon; a null id or a tool that getTool
    	// cannot find leaves the icon as it was.
    	ToolManager.ToolId tid = getCanvas2().toolPair[0];
    	if (tid != null) {
    		BaseTool tool = getCanvas2().toolSet.getTool(tid);
    		if (tool != null) {
    			// Eraser mode shows ic_toggle_pen, and any other state shows ic_toggle_eraser.
    			int res = tool.isEraserMode() ? R.mipmap.ic_toggle_pen : R.mipmap.ic_toggle_eraser;
    			toggleBtn.get().setImageResource(res);
    		}
    	}
    }

    //============================================================================================
    // MARK: - View 関連
    //============================================================================================

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.TabBack;

        // ブラシ⇔消しゴムトグルボタン
        {
        	ImageButton btn = (ImageButton)findViewById(R.id.toggle_tool_btn);
        	toggleBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle button reports to the canvas through onTabBack.
                    getCanvas2().onTabBack(self());
                }
            });
        }

        // カラーシートボタン
        {
        	ImageView btn = (ImageView)findViewById(R.id.colchooser_btn);
        	colorBtn = new WeakReference<ImageView>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour sheet button reports through onTouchTabBack.
                    getCanvas2().onTouchTabBack(self());
                }
            });
        }

        // スペース（レイアウトによっては無い）
        View spacer1 = findViewById(R.id.space1);
        // space1 may be absent from the inflated layout, in which case spacer stays null; every
        // later use checks for that.
        if (spacer1 != null) {
        	spacer = new WeakReference<View>(spacer1);
        }

        // 幅広レイアウトではアイコンの右に間隔を空ける
        if (getActivity().isPad) {
        	// On pads, the toggle button, the colour button and the spacer if present each get a
        	// dp8 right margin through one shared IconMargin.
        	int em = getResources().getDimensionPixelSize(R.dimen.dp8);
        	IconMargin m = new IconMargin(0, 0, em, 0);
        	Utils.applyMargins(toggleBtn.get(), m);
        	Utils.applyMargins(colorBtn.get(), m);
        	if (spacer != null) {
        		Utils.applyMargins(spacer.get(), m);
        	}
        }

    	CanvasView.CanvasMode mode = getCanvas2().canvasMode;
        // The spacer is kept only for live drawing and is set GONE in any other canvas mode, after
        // any pad margin has already been applied to it.
        if (mode != CanvasView.CanvasMode.DrawLive && spacer != null) {
        	spacer.get().setVisibility(View.GONE);
        }
        
        visible = true;
    }

    @Override
    public void onShown() {
        // Refreshes the toggle icon whenever the panel is shown; onLayoutChanged does not read the
        // -1 argument.
        onLayoutChanged(-1);
    }
}
