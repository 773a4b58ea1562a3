/*
 * Popup listing five layer blend modes as checkable ChoiceItem rows. init tags each row with its
 * Layer.BlendMode, labels it from that mode's labelResId and marks the row for the current mode. A
 * tap asks the CanvasToolListener's onGesture to accept the mode, and the check mark moves only
 * when it returns true. Back key and backdrop tap both call onBlendModeClose. The listener is held
 * weakly, so getListener returns null once the listener is collected.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.layer.Layer;

/**
 * 
 * 合成方法を選択するポップアップ
 *
 */
public class BlendChoicePopup extends PopupBase implements ChoiceListener {
	
	/** 合成方法 */
	private Layer.BlendMode selectedMode;

	/** アイテム一覧 */
	private List<WeakReference<ChoiceItem>> choiceItems = new ArrayList<>();
	
	/** 選択結果の通知先 */
	private WeakReference<CanvasToolListener> listenerRef;



	public BlendChoicePopup(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	
	/**
	 * 選択する
	 */
	private void selectMode(Layer.BlendMode mode) {

		for (int i = 0; i < choiceItems.size(); ++i) {
			
			// Tags are enum constants, so == compares identity. A mode with no row, such as null,
			// leaves every row unchecked but is still stored in selectedMode.
			Layer.BlendMode tag = (Layer.BlendMode)choiceItems.get(i).get().getTag();
			
			choiceItems.get(i).get().setChecked(tag == mode);
		}

		selectedMode = mode;
	}

	private CanvasToolListener getListener() {
		return listenerRef.get();
	}
	
    @Override
    public void onBackKey() {
    	
    	// Showing and hiding both end by calling onBlendModeClose.
    	getListener().onBlendModeClose();
    }

    @Override
    public int[] getPaneSize() {
    	
    	return new int[] { LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT };
    }
    
    @Override
    public boolean shouldAdjustSize() {
    	
    	return false;
    }
    
    @Override
    public void onChoice(ChoiceItem item) {
    	
    	Layer.BlendMode mode = (Layer.BlendMode)item.getTag();

    	// On false the popup keeps the previous check, which leaves acceptance to the listener.
    	if (getListener().onGesture(mode)) {
    		
    		selectMode(mode);
    	}
    }
    
    @Override
    public void onBackdropTap() {
    	
    	getListener().onBlendModeClose();
    }
	

	/**
	 * コントロールを初期化する
	 */
	public void init(ViewBase activity, CanvasToolListener listner, Layer.BlendMode sel) {
		
		super.attach(activity);
		
		popupType = PopupCtrl.PopupType.BlendChoice;
		listenerRef = new WeakReference<>(listner);
		
	    Resources res = getResources();
	    
	    // -----------------------
	    
	    ChoiceItem normal = (ChoiceItem)findViewById(R.id.blend_nor_choice);
	    // onChoice reads this tag back, so each row's tag and label must name the same mode.
	    normal.setTag(Layer.BlendMode.Normal);
	    // setListener runs before setText because it binds the text view that setText writes to.
	    normal.setListener(this);
	    normal.setText(res.getString(Layer.BlendMode.Normal.labelResId));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(normal));
	    
	    // -----------------------

	    ChoiceItem multiply = (ChoiceItem)findViewById(R.id.blend_mul_choice);
	    multiply.setTag(Layer.BlendMode.Multiply);
	    multiply.setListener(this);
	    multiply.setText(res.getString(Layer.BlendMode.Multiply.labelResId));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(multiply));
	    
	    // -----------------------

	    ChoiceItem screen = (ChoiceItem)findViewById(R.id.blend_scr_choice);
	    screen.setTag(Layer.BlendMode.Screen);
	    screen.setListener(this);
	    screen.setText(res.getString(Layer.BlendMode.Screen.labelResId));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(screen));
	    
	    // -----------------------

	    ChoiceItem add = (ChoiceItem)findViewById(R.id.blend_add_choice);
	    add.setTag(Layer.BlendMode.Add);
	    add.setListener(this);
	    add.setText(res.getString(Layer.BlendMode.Add.labelResId));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(add));
	    
	    // -----------------------

	    ChoiceItem overlay = (ChoiceItem)findViewById(R.id.blend_overlay_choice);
	    overlay.setTag(Layer.BlendMode.Overlay);
	    overlay.setListener(this);
	    overlay.setText(res.getString(Layer.BlendMode.Overlay.labelResId));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(overlay));
	    
	    // -----------------------
	    
	    selectMode(sel);
	}

}
