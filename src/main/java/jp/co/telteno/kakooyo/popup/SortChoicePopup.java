/*
 * A sort-order chooser with four ChoiceItem rows that works as a radio group. Tapping a row asks
 * the weakly held TouchListener through accepts, and only when it returns true does the check mark
 * move to that row. The back key and a backdrop tap both end the popup through onFinish. bind sets
 * up the rows and must run before any of these calls.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;

public class SortChoicePopup extends PopupBase implements ChoiceListener{
    private WeakReference<TouchListener> listenerRef;
    private List<WeakReference<ChoiceItem>> itemRefs = new ArrayList<>();
    private int selectedIndex;

    public SortChoicePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks the row whose position equals index and unchecks the rest. An index outside 0 to 3
     * leaves every row unchecked but is still stored.
     */
    private void selectIndex(int index) {

        for (int i = 0; i < itemRefs.size(); i++) {
            ChoiceItem item = itemRefs.get(i).get();
            item.setChecked(i == index);
        }
        selectedIndex = index;
    }

    /**
     * Returns null once the listener has been collected, so whoever calls bind must keep its own
     * reference to it.
     */
    private TouchListener getTaskQueue(){return listenerRef.get();}

    @Override
    public void onBackKey() {
        getTaskQueue().onFinish();
    }

    public void bind(ViewBase vbase, TouchListener listener, int selected) {
        super.attach(vbase);
        popupType = PopupCtrl.PopupType.SortChoice;
        listenerRef = new WeakReference<>(listener);
        Resources res = getResources();
        ChoiceItem date_desk = (ChoiceItem) findViewById(R.id.date_desc_choice);
        // Each tag equals the row's position in itemRefs, which lets onChoice map a tapped item
        // straight to its index.
        date_desk.setTag(0);
        date_desk.setListener(this);
        date_desk.setText(res.getString(R.string.label_sort_date_des));
        itemRefs.add(new WeakReference<>(date_desk));
        ChoiceItem date_asc = (ChoiceItem) findViewById(R.id.date_asc_choice);
        date_asc.setTag(1);
        date_asc.setListener(this);
        date_asc.setText(res.getString(R.string.label_sort_date_asc));
        itemRefs.add(new WeakReference<>(date_asc));
        ChoiceItem title_desk = (ChoiceItem) findViewById(R.id.title_desc_choice);
        title_desk.setTag(2);
        title_desk.setListener(this);
        title_desk.setText(res.getString(R.string.label_sort_title_des));
        itemRefs.add(new WeakReference<>(title_desk));
        ChoiceItem title_asc = (ChoiceItem) findViewById(R.id.title_asc_choice);
        title_asc.setTag(3);
        title_asc.setListener(this);
        title_asc.setText(res.getString(R.string.label_sort_title_asc));
        itemRefs.add(new WeakReference<>(title_asc));
        selectIndex(selected);
    }

    @Override
    public void onChoice(ChoiceItem item) {
        // setTag stored the tag boxed, so it unboxes here to the same index from 0 to 3.
        int idx = (int) item.getTag();
        if(getTaskQueue().accepts(idx))
            selectIndex(idx);
    }

    @Override
    public void onBackdropTap() {
        // A backdrop tap ends the same way as onBackKey, with onFinish.
        getTaskQueue().onFinish();
    }

    @Override
    public boolean shouldAdjustSize() {
        return false;
    }

    @Override
    public int[] getPaneSize() {
        return new int[]{WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT};
    }
}
