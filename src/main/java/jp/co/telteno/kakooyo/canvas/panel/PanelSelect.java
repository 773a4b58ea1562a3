/*
 * Shows a four-button context panel for the active sheet's selection, which moves into view below
 * the tab bar only when there is a selection to act on. computeLayout places the panel above the
 * top edge or just under the tab bar, depending on the current tool, the edit mode and the
 * selection. onLayoutChanged enables or disables the buttons from the current layer's visibility
 * and the sheet's room for layers. attach wires each button to a canvas callback and must run
 * before onLayoutChanged, whose button references it fills.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

//************************************************************************************************
// View: Sheet 選択範囲のコンテキスト操作パネル
//************************************************************************************************

@SuppressWarnings("WeakerAccess")
public class PanelSelect extends PanelBase {

    //============================================================================================
    // MARK: - Property
    //============================================================================================
	
	private WeakReference<ImageButton> copyBtn;
	private WeakReference<ImageButton> cutBtn;
	private WeakReference<ImageButton> clearBtn;
	private WeakReference<ImageButton> discardBtn;

    //============================================================================================
    // MARK: - View Life cycle
    //============================================================================================

    public PanelSelect(Context ctx, AttributeSet attrs) {

        super(ctx, attrs);
    }

    /**
     * Gives the anonymous listeners a way to hand this panel to the canvas, since this inside them
     * is the listener.
     */
    private PanelSelect self() {
    	return this;
    }

    //============================================================================================
    // MARK: - パネル関連
    //============================================================================================

    @Override
    public ViewStateList computeLayout(FloatSize size) {
    	ViewStateList viewStates = new ViewStateList();
    	
    	CanvasView.EditMode editMode = getCanvas2().editMode;
    	
    	Resources res = getResources();
    	// The panel holds four square buttons side by side: its width is four times panel_wh and
    	// its height is one panel_wh.
    	int w = res.getDimensionPixelSize(R.dimen.panel_wh) * 4;
        int h = res.getDimensionPixelSize(R.dimen.panel_wh);
    	// The default y is minus the height, which places the panel entirely above the top edge.
    	int y = -h;
    	
    	// タブの下に間隔を空ける
        int tabH = res.getDimensionPixelSize(R.dimen.tab_h), margin = res.getDimensionPixelSize(R.dimen.dp8);

        // 通常表示でツールがあり、選択範囲がある時だけ画面内に出す
		BaseTool tool = getCanvas2().toolSet.getCurrentTool();
		// The panel comes into view only when there is a current tool, the edit mode is None, a
		// sheet is active and its selection mode is not None; if any of these fails, y stays at
		// -h.
		if (tool != null && editMode == CanvasView.EditMode.None) {
			Sheet sheet = getCanvas2().sheets.getActiveSheet();
			if (sheet != null) {
				Selection sel = sheet.selection;
				if (sel.mode != Selection.SelectMode.None) {
					// For example, tab_h at 144 and dp8 at 24 give y 168, just under the tab bar.
					y = tabH + margin;
				}
			}
		}

    	// Centres the panel horizontally. The int cast applies to size.width - w before the
    	// division, so the halving is integer division; with width 1080 and panel_wh 120, w is 480
    	// and x is (1080 - 480) / 2 = 300.
    	viewStates.addView(this, new FloatRect((int) (size.width - w) / 2, y, w, h), 0, 1);
        return viewStates;
    }


    //============================================================================================
    // MARK: - コールバック関連
    //============================================================================================
    
    @Override
    public void onLayoutChanged(int layoutChanged) {
        // With no active sheet nothing changes, so the buttons keep their previous enabled state.
        // The discard button is never touched here.
        Sheet sheet = getCanvas2().sheets.getActiveSheet();
        if (sheet != null) {
            Layer layer = sheet.getCurrentLayer();
            // A missing or hidden current layer disables copy, cut and clear together.
            if (layer == null || !layer.visible) {
                copyBtn.get().setEnabled(false);
                cutBtn.get().setEnabled(false);
                clearBtn.get().setEnabled(false);
            } else {
            	clearBtn.get().setEnabled(true);
            	// Copy and cut also need hasRoomForLayer to return true, while clear needs only a
            	// visible layer.
            	if (sheet.hasRoomForLayer()) {
                    copyBtn.get().setEnabled(true);
                    cutBtn.get().setEnabled(true);
            	} else {
                    copyBtn.get().setEnabled(false);
                    cutBtn.get().setEnabled(false);
            	}
            }
        }
    }

    //============================================================================================
    // MARK: - View 関連
    //============================================================================================

    @SuppressWarnings("SameParameterValue")
	@Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.Select;

        {
        	ImageButton btn = (ImageButton)findViewById(R.id.copy_btn);
        	copyBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // copy_btn reports to the canvas through onSelect.
                    getCanvas2().onSelect(self());
                }
            });
        }

        {
        	ImageButton btn = (ImageButton)findViewById(R.id.cut_btn);
        	cutBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cut_btn reports through onSelectCancel.
                    getCanvas2().onSelectCancel(self());
                }
            });
        }

        {
        	ImageButton btn = (ImageButton)findViewById(R.id.clear_btn);
        	clearBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clear_btn reports through onSelectCopy.
                    getCanvas2().onSelectCopy(self());
                }
            });
        }

        {
        	ImageButton btn = (ImageButton)findViewById(R.id.discard_btn);
        	discardBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // discard_btn reports through onSelectCut.
                    getCanvas2().onSelectCut(self());
                }
            });
        }

        animDuration = 100;
    }

}
