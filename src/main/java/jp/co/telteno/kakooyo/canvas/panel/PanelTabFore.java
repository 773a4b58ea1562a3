/*
 * Builds the drawing screen's other tab bar, with undo, redo and full-screen buttons plus up to
 * three spacers. Like the toggle bar, it slides off the top in Full edit mode, and onLayoutChanged
 * switches the full-screen icon by edit mode. setUndoRedoEnabled lets callers update the undo and
 * redo states. attach must run first: it fills the weak references, starts undo and redo disabled
 * and keeps space3 only when the layout provides it. onHidden refreshes the full-screen icon
 * whenever the panel hides.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.model.ViewStateList;

//************************************************************************************************
// View: 描画画面のタブバーパネル（アンドゥ・リドゥ・フルスクリーン）
//************************************************************************************************

@SuppressWarnings("WeakerAccess")
public class PanelTabFore extends PanelBase {

    //============================================================================================
    // MARK: - Property
    //============================================================================================

    private WeakReference<View> space1;
    private WeakReference<View> space2;
    private WeakReference<View> space3;
    private WeakReference<ImageButton> undoBtn;
    private WeakReference<ImageButton> redoBtn;
    private WeakReference<ImageButton> fsBtn;

    //============================================================================================
    // MARK: - View Life cycle
    //============================================================================================

    public PanelTabFore(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    private PanelTabFore self() {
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
        // Same rule as the toggle bar: Full edit mode gives y = -h, for example -144 with tab_h at
        // 144, and every other mode gives 0.
        int y = (editMode == CanvasView.EditMode.Full) ? -h : 0;
    	
    	viewStates.addView(this, new FloatRect(0, y, size.width, h), 0, 1);
        return viewStates;
    }

    //============================================================================================
    // MARK: - コールバック関連
    //============================================================================================
    
    @Override
    public void onLayoutChanged(int layoutChanged)
    {
    	int res = 0;
    	CanvasView.EditMode editMode = getCanvas2().editMode;
    	
    	// EditMode None shows ic_fullscreen_on; every other edit mode, Full included, shows
    	// ic_fullscreen_off.
    	switch (editMode) {
    	case None :
    		res = R.mipmap.ic_fullscreen_on;
    		break;
    	default :
    		res = R.mipmap.ic_fullscreen_off;
    		break;
    	}
    	
        fsBtn.get().setImageResource(res);
    }

    //============================================================================================
    // MARK: - View 関連
    //============================================================================================

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.TabFore;
        
        // アンドゥボタン
        {

        	ImageButton btn = (ImageButton)findViewById(R.id.undo_btn);
        	undoBtn = new WeakReference<ImageButton>(btn);

        	// Undo starts disabled, and setUndoRedoEnabled is the method here that can switch it
        	// on.
        	btn.setEnabled(false);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The undo button reports to the canvas through onTabFore.
                    getCanvas2().onTabFore(self());
                }
            });
        }

        // リドゥボタン
        {
        	ImageButton btn = (ImageButton)findViewById(R.id.redo_btn);
        	redoBtn = new WeakReference<ImageButton>(btn);
        	
        	// Redo also starts disabled until setUndoRedoEnabled is called.
        	btn.setEnabled(false);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The redo button reports through onTouchTabFore.
                    getCanvas2().onTouchTabFore(self());
                }
            });
        }

        // スペース
    	View spacer;
    	// space1 and space2 are wrapped without a null check, so the layout must contain both;
    	// space3 is optional and left null when missing.
    	spacer = findViewById(R.id.space1);
    	space1 = new WeakReference<View>(spacer);
    	spacer = findViewById(R.id.space2);
    	space2 = new WeakReference<View>(spacer);
    	spacer = findViewById(R.id.space3);
    	if (spacer != null) {
        	space3 = new WeakReference<View>(spacer);
    	}
        
        // フルスクリーンボタン
        {
        	ImageButton btn = (ImageButton)findViewById(R.id.fs_btn);
        	fsBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen button reports through onTouchPanelTabFore.
                    getCanvas2().onTouchPanelTabFore(self());
                }
            });
        }

        // 幅広レイアウトではアイコンの右に間隔を空ける
        if (getActivity().isPad) {
        	// On pads, undo, redo, space1, space2 and space3 if present get a dp8 right margin;
        	// the full-screen button gets none.
        	int em = getResources().getDimensionPixelSize(R.dimen.dp8);
        	IconMargin m = new IconMargin(0, 0, em, 0);
        	Utils.applyMargins(undoBtn.get(), m);
        	Utils.applyMargins(redoBtn.get(), m);
        	Utils.applyMargins(space1.get(), m);
        	Utils.applyMargins(space2.get(), m);
        	if (space3 != null) {
        		Utils.applyMargins(space3.get(), m);
        	}
        }

        CanvasView.CanvasMode mode = getCanvas2().canvasMode;
        // Outside live drawing the optional third spacer is set GONE so it takes no space.
        if (mode != CanvasView.CanvasMode.DrawLive && space3 != null) {
    		space3.get().setVisibility(View.GONE);
        }
        
        visible = true;
    }
    
    /**
     * res sets the undo button and unres the redo button; both references must already have been
     * filled by attach.
     */
    public void setUndoRedoEnabled(boolean res, boolean unres) {
    	undoBtn.get().setEnabled(res);
    	redoBtn.get().setEnabled(unres);
    }

    @Override
    public void onHidden() {
        // Refreshes the full-screen icon as the panel hides, so it matches the edit mode at that
        // moment; the -1 argument is not read.
        onLayoutChanged(-1);
    }

}
