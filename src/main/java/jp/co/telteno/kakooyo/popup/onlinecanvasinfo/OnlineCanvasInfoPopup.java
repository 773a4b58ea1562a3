/*
 * Shows one online canvas in a popup: title, player rows, a heart button and count, tags, a total
 * count, a delete button and a problem-report view. attachTo must be called first. It stores the
 * controller, canvas and heart state, finds the child views, sets up the player and tag tables,
 * and wires clicks that forward to the controller. onResume redraws everything from canvasInfo and
 * heartState. It runs on every focus change and after a tag-change notification for this canvas.
 * destroy clears the player rows and the tag table before the base class tears down.
 */
package jp.co.telteno.kakooyo.popup.onlinecanvasinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ServerConfigs.ShowState;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.popup.tagtable.TagTableListener;
import jp.co.telteno.kakooyo.view.ReportListener;
import jp.co.telteno.kakooyo.view.ReportProblemView;

public class OnlineCanvasInfoPopup extends PopupBase implements ReportListener, TagTableListener {

	/**
	 * Held weakly, and each handler dereferences it without a null check, so the controller must
	 * outlive the popup.
	 */
	private WeakReference<OnlineCanvasInfoController> controllerRef ;

	public WeakReference<LinearLayout> infoPane ;
	public WeakReference<ReportProblemView> reportProblemView ;

	// このポップアップの表示データ.
	public CanvasInfo canvasInfo ;

	// このポップアップの表示時、キャンバスへのハートマーク状態.
	public ShowState heartState ;

	private WeakReference<ImageButton> closeButtonRef ;
	private WeakReference<TextView> titleTextRef ;
	private WeakReference<ImageButton> deleteButtonRef ;
	private WeakReference<OnlineCanvasInfoPlayerTable> playerTableRef ;
	private WeakReference<ImageButton> heartButtonRef ;
	private WeakReference<TextView> heartCountRef ;
	private WeakReference<TagTable> tagTableRef ;
	private WeakReference<TextView> totalLabelRef ;
	private WeakReference<TextView> totalCountRef ;
	private WeakReference<Button> reportButtonRef ;
	private WeakReference<TextView> reportSupplementRef ;

	public OnlineCanvasInfoPopup (Context context, AttributeSet attrs) {
		super(context, attrs) ;
	}

	private OnlineCanvasInfoController getController () {
		return controllerRef.get() ;
	}

	@Override
	public void onBackKey() {
		getController().onClose() ;
	}

	@Override
	public void onAddTag (String tag) {
		// Tag edits always target this canvas's id.
		getController().addTag(tagTableRef.get(), tag, canvasInfo.id) ;
	}

	@Override
	public void onRemoveTag (String tag) {
		getController().removeTag(tagTableRef.get(), tag, canvasInfo.id) ;
	}

	@Override
	public void onTagChanged (String tag) {
		//この一枚のハートマークの状態だけいじる.
		if (canvasInfo.id.equals(tag)) {
			// ハートをつけた.
			heartState = ShowState.Already ;
			// Reached only when the notified tag equals the canvas id. A count of 4 becomes 5, and
			// onResume then shows the heart-on image with the button disabled. Each repeated
			// notification adds one more.
			++canvasInfo.totalHeartNum ;
			onResume() ;
		}
	}

	@Override
	public void onSelectTag (String tag) {
		getController().searchTag(tag) ;
	}

	@Override
	public void onSendRequested(boolean sendLog) {
		getController().sendReport(reportProblemView.get(), sendLog) ;
	}

	/**
	 * Packs the row's id and name, plus the weak reference to the report view rather than the view
	 * itself, into a PropertyBag for submitReport.
	 */
	public void reportUser (String twId, String twName) {
		PropertyBag param = new PropertyBag() ;
		param.putString("tw_id", twId) ;
		param.putString("tw_name", twName) ;
		param.putObject("report", reportProblemView) ;
		getController().submitReport(param) ;
	}

	/**
	 * Must run before onResume, setPaneClickable or destroy, since those dereference the
	 * references set here.
	 */
	public void attachTo (ViewBase viewBase, OnlineCanvasInfoController controller,
			 CanvasInfo canvasInfo, ShowState heartState) {
		super.attach(viewBase) ;
		popupType = PopupCtrl.PopupType.OnlineCanvasInfo ;

		controllerRef = new WeakReference<>(controller) ;

		this.canvasInfo = canvasInfo ;
		this.heartState = heartState ;

		// ポップアップを閉じるボタン.
		ImageButton closeButton = (ImageButton)findViewById(R.id.close_btn) ;
		closeButtonRef = new WeakReference<>(closeButton) ;

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getController().onClose() ;
			}
		}) ;

		// タイトル.
		TextView titleText = (TextView)findViewById(R.id.title_text) ;
		titleTextRef = new WeakReference<>(titleText) ;

		// 削除ボタン.
		ImageButton deleteButton = (ImageButton)findViewById(R.id.del_btn) ;
		deleteButtonRef = new WeakReference<>(deleteButton) ;

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getController().deleteCanvas(OnlineCanvasInfoPopup.this.canvasInfo) ;
			}
		}) ;

		OnlineCanvasInfoPlayerTable playerTable =
			(OnlineCanvasInfoPlayerTable)findViewById(R.id.ply_tbl) ;
		playerTableRef = new WeakReference<>(playerTable) ;
		// setup is called before setPlayers because building rows needs the view base; rows are
		// capped at 100.
		playerTableRef.get().setup(getViewBase(), this, 100) ;
		playerTableRef.get().setPlayers(canvasInfo.players) ;

		// ハートボタン.
		ImageButton heartButton = (ImageButton)findViewById(R.id.heart_btn) ;
		heartButtonRef = new WeakReference<>(heartButton) ;
		// タッチイベント.
		heartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				getController().heartCanvas(OnlineCanvasInfoPopup.this.canvasInfo.id) ;
			}
		}) ;

		// ハート数.
		TextView heartCountText = (TextView)findViewById(R.id.heart_count_text) ;
		heartCountRef = new WeakReference<>(heartCountText) ;

		TagTable tagTable = (TagTable)findViewById(R.id.tag_tbl) ;
		tagTableRef = new WeakReference<>(tagTable) ;

		// 複数枚のタグを受け付ける. 自分のキャンバスなら編集可能.
		boolean editable = getAppContext().accountManager.matchesId(canvasInfo.twitterId) ;
		// Tags are editable only when the account matches the canvas owner, and a logged-out
		// viewer gets a read-only table.
		boolean readOnly = ! getAppContext().accountManager.isLoggedIn() ;
		tagTable.init(getViewBase(), this, 5, editable, false, readOnly) ;
		tagTableRef.get().addTags(canvasInfo.tags) ;

		// トータルの数字.
		TextView totalText = (TextView)findViewById(R.id.total_text) ;
		totalLabelRef = new WeakReference<>(totalText) ;

		// 総再生数・視聴数.
		TextView totalCountText = (TextView)findViewById(R.id.total_count_text);
		totalCountRef = new WeakReference<>(totalCountText) ;

		Button reportButton = (Button)findViewById(R.id.report_btn) ;
		reportButtonRef = new WeakReference<>(reportButton) ;

		// Canvas reports pass the canvas id as target and a null user id, unlike reportUser, which
		// goes through submitReport.
		reportButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 通報確定ボタンを押した.
				getController().reportProblem(reportProblemView.get(),
						OnlineCanvasInfoPopup.this.canvasInfo.id, null) ;
			}
		}) ;

		// 通報サポート欄.
		TextView reportSupplementText = (TextView)findViewById(R.id.report_supplement_text) ;
		reportSupplementRef = new WeakReference<>(reportSupplementText) ;

		// 情報ペイン.
		LinearLayout infoPaneView = (LinearLayout)findViewById(R.id.info_pane) ;
		infoPane = new WeakReference<>(infoPaneView) ;

		// 報告ビュー.
		ReportProblemView reportView = (ReportProblemView)findViewById(R.id.report_problem) ;
		reportProblemView = new WeakReference<>(reportView) ;
		reportView.bind(this) ;

		// 表示条件のチェック.
		if (!getAppContext().accountManager.isLoggedIn()||
				!getAppContext().accountManager.twitterId.equals(canvasInfo.twitterId ) ||
				!(canvasInfo.online == 0)) {
			// The delete button stays visible only when the viewer is logged in, the account's
			// twitterId equals the canvas owner's, and online is 0. If any of these fails it is
			// hidden, so an owner viewing a canvas whose online is 1 sees no delete button.
			deleteButtonRef.get().setVisibility(View.GONE) ;
		}
	}

	public void followUser (UserInfo userInfo) {
		getController().followUser(userInfo) ;
	}

	@Override
	public void onFocusChanged (boolean focused) {
		super.onFocusChanged(focused) ;

		// Redraws on both gaining and losing focus.
		onResume() ;
	}

	@Override
	public void setPaneClickable (boolean clickable) {
		// プレイヤーアイコンはこのタイミングでの更新.
		super.setPaneClickable(clickable) ;
		// Rows are refreshed with force set to true only when the pane becomes clickable, not when
		// it is disabled.
		if (clickable) {
			playerTableRef.get().refreshCells(true) ;
		}
	}

	@Override
	public void onResume() {
		titleTextRef.get().setText(canvasInfo.title) ;
		// Rows are refreshed without force here; the forced refresh happens in setPaneClickable.
		playerTableRef.get().refreshCells(false) ;

		// ハート.
		switch (heartState) {
		// Only Still leaves the button enabled; Already and Not both disable it and differ only in
		// image. A null heartState makes this switch throw.
		case Still:
			heartButtonRef.get().setImageResource(R.mipmap.ic_heart_off) ;
			heartButtonRef.get().setEnabled(true) ;
			break ;
		case Already:
			heartButtonRef.get().setImageResource(R.mipmap.ic_heart_on) ;
			heartButtonRef.get().setEnabled(false) ;
			break ;
		case Not:
			heartButtonRef.get().setImageResource(R.mipmap.ic_heart) ;
			heartButtonRef.get().setEnabled(false) ;
			break ;
		}
		heartCountRef.get().setText(String.valueOf(canvasInfo.totalHeartNum)) ;

		// 再生数.
		int stringRes = (canvasInfo.online == 0) ? R.string.label_total_num :
												   R.string.label_watcher_num ;
		// An online value of 0 labels the count as a total, and any other value labels it as
		// watchers. In both cases totalWatcherNum is shown through the label_person_form format.
		totalLabelRef.get().setText(stringRes) ;
		String countText = String.format(getResources().getString(R.string.label_person_form),
															canvasInfo.totalWatcherNum) ;
		totalCountRef.get().setText(countText) ;
	}

	public void openPlayer (String twId) {
		getController().showPlayer(twId) ;
	}

	@Override
	public void destroy() {
		Utils.logMessage("OnlineCanvasInfoPopup", "destroy") ;
		// The rows and the tag table are torn down before super.destroy, while the references to
		// them are still set.
		playerTableRef.get().clearCells() ;
		tagTableRef.get().destroy() ;
		super.destroy() ;
	}
}
