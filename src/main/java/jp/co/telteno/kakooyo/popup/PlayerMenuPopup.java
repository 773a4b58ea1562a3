/*
 * Shows a small menu for another player with a block entry and a report entry. Block sends the
 * "tw_id" and "tw_name" values from the argument bag to the controller's onSubmit. Report sends
 * the ReportProblemView held under "report" and the id to onReport. Tapping the popup itself,
 * tapping the backdrop or pressing back all call onReportClosed. The menu keeps a content-wrapped
 * size, and shouldAdjustSize returns false, so attach adds no resize listener.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.view.ReportProblemView;

public class PlayerMenuPopup extends PopupBase implements View.OnClickListener {
	private WeakReference<ReportListener> controller; 
	private WeakReference<LinearLayout> blockButton;
	private WeakReference<LinearLayout> reportButton;
	private PropertyBag argsInfo;
	
	public PlayerMenuPopup(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	private ReportListener getController() {
		return this.controller.get();
	}
	
	@Override
	public void onBackKey() {
		getController().onReportClosed();
	}
	
	@Override
	public boolean shouldAdjustSize() {
		return false;
	}

	@Override
	public int[] getPaneSize() {
		return new int[]{LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT};
	}

	/**
	 * The argument bag is kept and read only when a button is clicked, not while show runs.
	 */
	public void show(ViewBase view, ReportListener controller, PropertyBag argsInfo) {
		super.attach(view);
		this.popupType = PopupCtrl.PopupType.PlayerMenu;
		this.isPad = true;
		this.argsInfo = argsInfo;
		this.controller = new WeakReference<>(controller);

		LinearLayout blockButton = (LinearLayout) this.findViewById(R.id.block_btn);
		this.blockButton = new WeakReference<>(blockButton);
		blockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String twId = PlayerMenuPopup.this.argsInfo.getString("tw_id");
				String twName = PlayerMenuPopup.this.argsInfo.getString("tw_name");
				getController().onSubmit(twId, twName);
			}
		});

		LinearLayout reportButton = (LinearLayout) this.findViewById(R.id.report_btn);
		this.reportButton = new WeakReference<>(reportButton);
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bag must hold a WeakReference<ReportProblemView> under "report"; any other
				// type fails this cast at click time.
				WeakReference<ReportProblemView> report = (WeakReference<ReportProblemView>) PlayerMenuPopup.this.argsInfo.get("report");
				String twId = PlayerMenuPopup.this.argsInfo.getString("tw_id");
				getController().onReport(report.get(), twId);
			}
		});
		
		// The popup root listens for taps itself, so a tap outside the two buttons closes the
		// menu; the buttons handle their own clicks.
		this.setOnClickListener(this);
	}
	
	@Override
	public void onBackdropTap() {
		getController().onReportClosed();
	}
		
	@Override
	public void destroy() {
		// The stored bag is the caller's own object, so clear() empties it for the caller as well.
		this.setOnClickListener(null);
		this.argsInfo.clear();
		this.argsInfo = null;
		super.destroy();
	}

	@Override
	public void onClick(View v) {
		getController().onReportClosed();
	}
}
