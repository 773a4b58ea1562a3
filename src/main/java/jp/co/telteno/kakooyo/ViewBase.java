/*
 * Root layout base class for each screen. attach binds the owning activity, starts two
 * CommandQueue workers, finds the optional popup, progress, toast, ad and root-pane children by
 * id, and loads a banner when the network is up. The activity forwards lifecycle and key events
 * here. Back and menu keys are consumed while any work is pending, a closer is set, or a popup is
 * open. DismissTask runs the update cycle of subclass hooks, popups, toasts and popupManager, and
 * ReleaseTask drains the progress and toast queues. destroy stops both workers before releasing
 * the children.
 */
package jp.co.telteno.kakooyo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.popup.InputBoxListener;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.popup.PopupManager;
import jp.co.telteno.kakooyo.popup.ProgressListener;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.command.CommandQueue;
import jp.co.telteno.kakooyo.view.KKProgressView;
import jp.co.telteno.kakooyo.view.KKToastView;

public class ViewBase extends LinearLayout implements ProgressListener, InputBoxListener
{
	public enum ViewAction {
		IgnoreAlert,
		AlertOk,
		AppVersion,
		RelaunchCanvas,
		LaunchCanvas,
		BlockUser
	}

	/**
	 * Set in attach; getActivity and the methods that use it assume attach has already run.
	 */
	public WeakReference<ActivityBase> activityRef;
	/**
	 * The window's visible display area, refreshed in onSizeChanged.
	 */
	public FloatRect frame = new FloatRect();

	public WeakReference<FrameLayout> rootPaneRef;
	public WeakReference<AdView> adViewRef;

	private WeakReference<PopupCtrl> popupCtrlRef;
	private WeakReference<KKProgressView> progressRef;
	private WeakReference<KKToastView> toastRef;
	/**
	 * Worker whose process() is DismissTask.process. It is started in attach, paused and resumed
	 * with the activity, and stopped and nulled in destroy, so it must not be used after destroy.
	 */
	public DismissTask thread = new DismissTask();
	public ReleaseTask auxThread = new ReleaseTask();
	/**
	 * Pending close request: a Command holding a ViewAction and its parameter. Only the first
	 * setCloser call sets it, and while it is set the back and menu keys are swallowed.
	 */
	public Command closer = null;

	public ViewBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Nulled in destroy, so getBaseManager returns null after that.
	 */
	private AppRoot baseManager = new AppRoot();
	public AppRoot getBaseManager() {
		return baseManager;
	}

	private PopupManager popupManager = new PopupManager();

	public ActivityBase getActivity() {
		return activityRef.get();
	}
	
	public void onIntEvent(int userId)
	{
	}
	
	/**
	 * Call once after the layout is inflated. The activity reference is stored first because the
	 * ad setup below reads the application context through getActivity.
	 */
	public void attach(ActivityBase parent)
	{
		activityRef = new WeakReference<ActivityBase>(parent);
		// Workers are named after the subclass, so a subclass named FooView gets "FooView Thread".
		thread.startThread(this.getClass().getSimpleName() + " Thread");
		auxThread.startThread(this.getClass().getSimpleName() + "  Auxiliary Thread");

		// ポップアップをセットアップする。
		PopupCtrl popupCtrl = (PopupCtrl)findViewById(R.id.pp_ctrl);
		if (popupCtrl != null) {
			popupCtrlRef = new WeakReference<PopupCtrl>(popupCtrl);
			popupCtrl.setViewBase(this);
		}

		KKProgressView progressCtrl = (KKProgressView)findViewById(R.id.progress);
		if (progressCtrl != null) {
			progressRef = new WeakReference<KKProgressView>(progressCtrl);
			progressCtrl.bind(this);
		}

		KKToastView toastCtrl = (KKToastView)findViewById(R.id.toast);
		if (toastCtrl != null) {
			toastRef = new WeakReference<KKToastView>(toastCtrl);
			toastCtrl.init(this);
		}

		// 広告を表示する
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.admob);
		if (adContainer != null) {
			// 広告領域のクリックを消費する。
			adContainer.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			Context context = getActivity().getApplicationContext();
			// When getNetworkType returns 0 the ad container is hidden and no ad is requested.
			if (Utils.getNetworkType(context) != 0) {
				AdView adView = new AdView(context);
				if (adView != null) {
					adViewRef = new WeakReference<AdView>(adView);
					adView.setAdUnitId(ServerConfigs.adUnitIds.getId());
					adView.setAdSize(AdSize.BANNER);
					adContainer.addView(adView);
					AdRequest request = new AdRequest.Builder().build();
					adView.loadAd(request);
				}
			}
			else {
				adContainer.setVisibility(GONE);
			}
		}

		// The managers are bound only after the optional children are found.
		baseManager.attachView(this);
		popupManager.setView(this);

		FrameLayout rootPane = (FrameLayout)findViewById(R.id.root_pane);
		if (rootPane != null) {
			rootPaneRef = new WeakReference<FrameLayout>(rootPane);
		}

		// The auxiliary worker is activated last, after the progress and toast references it reads
		// in process() are set.
		auxThread.activate();
	}

	public void onRequestCode(int request)
	{
	}

	public void setCloser(ViewAction action, Object param)
	{
		// First call wins. For example, after an Exit broadcast sets IgnoreAlert, a later
		// setCloser only logs and keeps the first command.
		if (closer == null) {
			Command obj = new Command();
			obj.addArg(action);
			obj.addArg(param);
			closer = obj;
		}
		else {
			Utils.logDebug("ViewBase", "******** already set closer!! ********");
		}
	}
	
	public void onNewDelivery(DeliveryData data)
	{
		Utils.logMessage("ViewBase", "================ onNewIntent ================");
	}
	
	public void onSource(ReceiverJob.Source src)
	{
	}
	
	public void onItemEvent(int itemIndex, int status, int func)
	{
		// By default an item event removes receiver data for the given status; itemIndex and func
		// are not used.
		getBaseManager().receiverJob.requestRemoveData(status, null);
	}

	public void onStringEvent(String str)
	{
	}

	public void onWsClosed(int closeCode)
	{
	}

	public void onReceiverEnd()
	{
	}

	public void onWatcherChanged()
	{
	}

	public void onSockFunc16()
	{
	}

	public void onPong()
	{
	}
	
	public void onActivityResultEvent(int request, int result, Intent data)
	{
		Utils.logMessage("ViewBase", "cbActivityResult(request=" + request + "/result=" + result + ")");
	}

	public void onPermissionsEvent(int requestCode, String[] permissions, int[] grantResults)
	{
		Utils.logMessage("ViewBase", "================ onRequestPermissionsResult ================");
	}
	
	public boolean onBackKey()
	{
		// Checks run in order: pending work, then a set closer, then the top popup, which gets the
		// key. Returning false lets the activity's default back handling run.
		if (hasPendingWork())
			return true;

		if (hasCloser()) {
			return true;
		}

		// ポップアップを閉じる。
		if (popupCtrlRef != null) {
			PopupBase obj = getPopupCtrl().getPopupTop();
			if (obj != null) {
				obj.onBackKey();
				return true;
			}
		}
			
		return false;
	}
	
	public boolean onMenuKey()
	{
		if (hasPendingWork())
			return true;

		if (hasCloser()) {
			return true;
		}
		
		// ポップアップ表示中はキーを消費する。
		if (popupCtrlRef != null) {
			// While a popup is open, menu is swallowed but not passed to the popup.
			PopupBase obj = getPopupCtrl().getPopupTop();
			if (obj != null) {
				return true;
			}
		}

		return false;
	}

	public void onLayoutReady()
	{
	}
	
	public void onStartEvent()
	{
	}
	
	public void onEnterBackground()
	{
	}
	
	public void onLeaveBackground()
	{
	}
	
	public void showKeyboard(EditText view)
	{
		if (view != null) {
			view.requestFocus();
			InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Skipped in the layout editor, where no activity is bound.
		if (this.isInEditMode()) return;
		
		if (activityRef != null) {
			Window win = getActivity().getWindow();
			Rect rect = new Rect();
			// The frame comes from the window's visible display frame, not from w and h, so it is
			// the area the window can see rather than this view's size.
			win.getDecorView().getWindowVisibleDisplayFrame(rect);
			frame.setFromRect(rect);
			Utils.logMessage("ViewBase", "onSizeChanged(w=" + frame.width + "/h=" + frame.height + ")");
		}

	}
	
	public void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public boolean onInputBoxResult(InputBoxPopup.InputBoxType type, String value, boolean ok, String param)
	{
		return false;
	}
	
	@Override
	public void onCancelInput()
	{
	}
	
	@Override
	public void onPrepare()
	{
	}

	public Drawable getDrawableCompat(int imageId)
	{
		// API 21 and later load through the application context; older versions use the deprecated
		// Resources.getDrawable.
		if (Build.VERSION.SDK_INT >= 21) {
			return getActivity().getApplicationContext().getDrawable(imageId);
		}
		return this.getResources().getDrawable(imageId);
	}
	
	public void onUpdate()
	{
	}

	public void onFinishUpdate()
	{
	}

	public void onStop()
	{
	}
	
	public PopupCtrl getPopupCtrl() {
		return popupCtrlRef.get();
	}

	public KKProgressView getProgressView() {
		return progressRef.get();
	}

	@Override
	public void onProgress(int progress)
	{
	}
	
	public KKToastView getToastView() {
		return toastRef.get();
	}

	public boolean hasCloser() {
		return ((closer != null) ? true : false);
	}

	public PopupManager getPopupManager() {
		return popupManager;
	}

	public boolean hasPendingWork()
	{
		// ORs every busy flag: the main worker, the base manager, the popup manager, the progress
		// view and pending popup tasks. Any one true makes the back and menu keys be consumed.
		boolean rc = false;
		rc |= thread.isBusy();
		rc |= baseManager.isBusy();
		rc |= popupManager.isBusy();
		if (progressRef != null) {
			rc |= progressRef.get().isBusy();
		}
		if (popupCtrlRef != null) {
			rc |= popupCtrlRef.get().hasPendingTasks();
		}
		return rc;
	}

	public void destroy()
	{
		Utils.logMessage("ViewBase", "destroy");
		
		// Both workers are stopped before the children are detached, so no process() call runs
		// against released controls.
		thread.stopThread();
		thread = null;

		auxThread.deactivate();
		auxThread.stopThread();
		auxThread = null;

		if (progressRef != null) {
			progressRef.get().detach();
		}

		if (popupCtrlRef != null) {
			popupCtrlRef.get().clearPopups();
		}

		// 広告を止める
		if (adViewRef != null) {
			adViewRef.get().destroy();
		}

		baseManager.destroy();
		baseManager = null;
		
		// The base manager is destroyed and nulled before the view tree is recycled.
		Utils.recycleView(this);
	}

	/**
	 * Pauses the ad, the base manager's API, then commits preferences and pauses both workers;
	 * resume does the reverse without the commit.
	 */
	public void pause()
	{
		// 広告を止める
		if (adViewRef != null) {
			adViewRef.get().pause();
		}

		getBaseManager().pauseApi();
		Preferences.commit(getActivity().getApplicationContext());
		
		thread.pauseThread();
		auxThread.pauseThread();
	}

	public void resume()
	{
		// 広告をレジュームする
		if (adViewRef != null) {
			adViewRef.get().resume();
		}

		getBaseManager().resumeApi();

		thread.resumeThread();
		auxThread.resumeThread();
	}
	
	/**
	 * Auxiliary worker step: runs queued progress commands, then the toast queue, which
	 * DismissTask also processes.
	 */
	public class ReleaseTask extends CommandQueue
	{
		@Override
		public void process()
		{
			if (progressRef != null) {
				progressRef.get().processCommands();
			}
			if (toastRef != null) {
				toastRef.get().processQueue();
			}
		}
	}
	
	/**
	 * Main update step: onUpdate and onFinishUpdate bracket the popup task, the toast queue and
	 * popupManager.dispatch, so subclasses can prepare before and react after each cycle.
	 */
	public class DismissTask extends CommandQueue
	{
		@Override
		public void process()
		{
			onUpdate();

			if (popupCtrlRef != null) {
				popupCtrlRef.get().processNextTask();
			}

			if (toastRef != null) {
				toastRef.get().processQueue();
			}

			popupManager.dispatch();

			onFinishUpdate();
		}
		
	}

}
