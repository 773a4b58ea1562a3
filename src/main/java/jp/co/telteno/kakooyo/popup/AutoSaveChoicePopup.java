/*
 * Popup offering four auto-save intervals as checkable ChoiceItem rows. init binds each row with
 * its interval as tag, this popup as listener and a label, then checks the row for the current
 * value. A tap passes the row's tag to the KeyActionListener's handleKey, and the check mark moves
 * only if that returns true. Back key and backdrop tap both call onDismiss on the same listener,
 * which is held weakly and read through getSettings.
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

/**
 * 
 * 自動保存間隔を選択するポップアップ
 *
 */
public class AutoSaveChoicePopup extends PopupBase implements ChoiceListener {
	
	/** 自動保存間隔一覧 */
	private static final int[] INTERVALS = {
		0, 10, 20, 30
	};

	/** 保存間隔選択 */
	private int selectedInterval;

	/** アイテム一覧 */
	private List<WeakReference<ChoiceItem>> choiceItems = new ArrayList<>();
	
	/** 選択結果の通知先 */
	private WeakReference<KeyActionListener> settingsRef;



	public AutoSaveChoicePopup(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	
	/**
	 * 選択する
	 */
	private void selectInterval(int max) {

		// Compares each row's tag with the given value: with 20, only the row tagged 20 is
		// checked. A value matching no tag leaves every row unchecked, yet it is still stored in
		// selectedInterval.
		for (int i = 0; i < choiceItems.size(); ++i) {
			
			int tag = (int)choiceItems.get(i).get().getTag();
			
			choiceItems.get(i).get().setChecked(tag == max);
		}

		selectedInterval = max;
	}

	private KeyActionListener getSettings() {
		return settingsRef.get();
	}
	
    @Override
    public void onBackKey() {
    	
    	getSettings().onDismiss();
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
    	
    	int max = (int)item.getTag();

    	// The listener decides whether the choice is accepted; on false the check stays on the
    	// previous row.
    	if (getSettings().handleKey(max)) {
    		
    		selectInterval(max);
    	}
    }
    
    @Override
    public void onBackdropTap() {
    	
    	getSettings().onDismiss();
    }
	

	/**
	 * コントロールを初期化する
	 */
	public void init(ViewBase activity, KeyActionListener settings, int selectedMax) {
		
		super.attach(activity);
		
		popupType = PopupCtrl.PopupType.AutoSaveChoice;
		settingsRef = new WeakReference<KeyActionListener>(settings);
		
	    Resources res = getResources();
	    
	    // -----------------------
	    
	    ChoiceItem choiceNone = (ChoiceItem)findViewById(R.id.auto_save_none_choice);
    	// The tag is what onChoice and selectInterval read back as the interval value.
    	choiceNone.setTag(INTERVALS[0]);
	    // setListener comes before setText because ChoiceItem finds its text view in setListener,
	    // and setText does nothing until then.
	    choiceNone.setListener(this);
    	choiceNone.setText(res.getString(R.string.label_none));
	    
    	choiceItems.add(new WeakReference<ChoiceItem>(choiceNone));
	    
	    // -----------------------
	    
	    ChoiceItem choice5M = (ChoiceItem)findViewById(R.id.auto_save_min_5_choice);
	    choice5M.setTag(INTERVALS[1]);
	    choice5M.setListener(this);
	    // The label is the minutes format string filled with this row's tag value, here
	    // INTERVALS[1], which is 10.
	    choice5M.setText(String.format(res.getString(R.string.label_interval_min_form), INTERVALS[1]));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(choice5M));
	    
	    // -----------------------
	    
	    ChoiceItem choice15M = (ChoiceItem)findViewById(R.id.auto_save_min_15_choice);
	    choice15M.setTag(INTERVALS[2]);
	    choice15M.setListener(this);
	    choice15M.setText(String.format(res.getString(R.string.label_interval_min_form), INTERVALS[2]));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(choice15M));
	    
	    // -----------------------
	    
	    ChoiceItem choice30M = (ChoiceItem)findViewById(R.id.auto_save_min_30_choice);
	    choice30M.setTag(INTERVALS[3]);
	    choice30M.setListener(this);
	    choice30M.setText(String.format(res.getString(R.string.label_interval_min_form), INTERVALS[3]));
	    
	    choiceItems.add(new WeakReference<ChoiceItem>(choice30M));
	    
	    // -----------------------
	    
	    selectInterval(selectedMax);
	}

}
