/*
 * Hosts the five-page tutorial as a popup. init attaches the view base, stores the listener and
 * finds the pane and indicator views; everything else depends on it, so it must run first.
 * createPage inflates a page layout by index and binds it back to this popup. Page changes from
 * pages and from setPaneClickable all go through the listener's showPage, which decides what is
 * displayed. The handler given to init is dispatched once, the first time the window gains focus.
 */
package jp.co.telteno.kakooyo.popup.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;

public class TutorialPopup extends PopupBase {
	
	/**
	 * Page index order: createPage, the gesture limits in TutorialPageBase and the five indicators
	 * all rely on this array's order and length.
	 */
	public static int[] pageLayouts = new int [] {
		R.layout.tutorial_page_1,
		R.layout.tutorial_page_2,
		R.layout.tutorial_page_3,
		R.layout.tutorial_page_4,
		R.layout.tutorial_page_5
	};
	
	public WeakReference<FrameLayout> tutoPane;
	public WeakReference<FrameLayout> pagePane;
	
	public WeakReference<TutorialPageBase> currentPage;
	public WeakReference<TutorialAgreement> agreementRef;
	
	private WeakReference<TutorialListener> listener;
	CallbackHolder callback;
	
	public List<WeakReference<View>> indicators = new ArrayList<WeakReference<View>>();

	public TutorialPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * pageIndex must be between 0 and 4; any other value throws on the array access.
	 */
	public TutorialPageBase createPage(final int pageIndex) {
		ActivityBase activity = this.getViewBase().getActivity();
		TutorialPageBase retval = (TutorialPageBase)activity.getLayoutInflater().inflate(pageLayouts[pageIndex], null);
		retval.bind(this, pageIndex);
		
		return retval;
	}
	
	public void showPage(int pageIndex, PageTransition trans) {
		// Pages always ask for an interrupting change; only the initial show in setPaneClickable
		// passes false.
		getListener().showPage(this, pageIndex, trans, true);
	}
	
	public void init(ViewBase base, TutorialListener listener, CallbackHolder handler) {
		super.attach(base);

		this.popupType = PopupCtrl.PopupType.Tutorial;
		this.listener = new WeakReference<TutorialListener>(listener);
		
		FrameLayout tutoPane = (FrameLayout)findViewById(R.id.tuto_pane);
		this.tutoPane = new WeakReference<FrameLayout>(tutoPane);
		
		FrameLayout pagePane = (FrameLayout)findViewById(R.id.page_pane);
		this.pagePane = new WeakReference<FrameLayout>(pagePane);
		
		// Indicators are collected in index order, so indicator n matches page n for
		// setPageIndicator.
		View indicator = findViewById(R.id.indicator_0);
		indicators.add(new WeakReference<View>(indicator));
		
		indicator = findViewById(R.id.indicator_1);
		indicators.add(new WeakReference<View>(indicator));
		
		indicator = findViewById(R.id.indicator_2);
		indicators.add(new WeakReference<View>(indicator));
		
		indicator = findViewById(R.id.indicator_3);
		indicators.add(new WeakReference<View>(indicator));
		
		indicator = findViewById(R.id.indicator_4);
		indicators.add(new WeakReference<View>(indicator));
		
		this.callback = handler;
	}
	
	@Override
	public void setPaneClickable(boolean clickable) {
		super.setPaneClickable(clickable);
		
		if (clickable) {
			// Each time the pane becomes clickable, the listener is asked to show page 0 with a
			// fade-in and no interrupt.
			getListener().showPage(this, 0, PageTransition.FadeIn, false);
		}
	}

	@Override
	public void onWindowFocus(boolean hasFocus) {
		super.onWindowFocus(hasFocus);
		
		if (hasFocus) {
			// Setting callback to null makes the handler run only on the first focus gain; later
			// gains skip it.
			if (this.callback!=null) {
				this.callback.dispatch();
				this.callback = null;
			}
		}
	}
	
	@Override
	public void destroy() {
		Utils.logMessage("TutorialPopup", "destroy");
		
		this.callback = null;
		
		// Only the current page is destroyed here before the base popup is torn down.
		if (currentPage!=null) {
			currentPage.get().destroy();
		}
		
		super.destroy();
	}
	
	public enum PageTransition {
		Fore,
		Back,
		FadeIn,
	}
	
	public TutorialListener getListener() {
		return this.listener.get();
	}
	
	public TutorialAgreement createAgreement() {
		ActivityBase activity = this.getViewBase().getActivity();
		
		TutorialAgreement retval = (TutorialAgreement)activity.getLayoutInflater().inflate(R.layout.tutorial_agreement, null);
		retval.bind(this);
		
		return retval;
	}

	public void setPageIndicator(int page) {
		for (int idx=0 ; idx<indicators.size() ; idx++) {
			// Fills only the matching dot and outlines the rest. An index outside 0 to 4 leaves
			// every dot outlined.
			indicators.get(idx).get().setBackgroundResource( (idx==page) ? R.drawable.oval_white : R.drawable.oval_white_stroke );
		}
	}
}
