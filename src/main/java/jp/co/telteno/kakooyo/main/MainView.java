/*
 * Runs the main screen, which has four pages (Online, Ranking, Local, Extra) switched from a
 * footer, and every multi-step job the screen starts: startup prompts, login and logout, follows,
 * canvas creation, deletion, sharing and uploads. Each job is a Command posted to the inherited
 * thread, with a Procedure ordinal as its type. onUpdate advances only the command at index 0 by
 * dispatching on that type to one run*Step method. That method moves command.step itself or lets
 * an async callback move it, and the command stays in place until thread.finish is called.
 * Listener methods from popups and pages mostly drop input while hasPendingWork is true and
 * otherwise post a command. Leaving the screen is driven separately by the inherited closer
 * through onFinishUpdate.
 */
package jp.co.telteno.kakooyo.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.HttpCtrl;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;
import jp.co.telteno.kakooyo.main.extra.gallery.GalleryItem;
import jp.co.telteno.kakooyo.main.extra.mypage.MainPageExtraPageMyPage;
import jp.co.telteno.kakooyo.main.local.MainPageLocal;
import jp.co.telteno.kakooyo.main.online.MainPageOnline;
import jp.co.telteno.kakooyo.main.ranking.MainPageRanking;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.ClipLoginPopup;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.popup.InputListener;
import jp.co.telteno.kakooyo.popup.LoginCallback;
import jp.co.telteno.kakooyo.popup.OpenListener;
import jp.co.telteno.kakooyo.popup.PopupArgs;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import jp.co.telteno.kakooyo.popup.ReportListener;
import jp.co.telteno.kakooyo.popup.TagListener;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListCallback;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListPopup;
import jp.co.telteno.kakooyo.popup.followlist.FollowListCallback;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasNewListener;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasNewPopup;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListListener;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoController;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialListener;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPageCallback;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfView;
import jp.co.telteno.kakooyo.view.KKToastView;
import jp.co.telteno.kakooyo.view.ReportProblemView;

import org.json.JSONArray;

/**
 * メイン画面
 */
public class MainView extends ViewBase implements InputListener, FollowerListCallback, FollowListCallback, OpenListener, TagListener, ReportListener, LocalCanvasNewListener, NoticeListListener, OnlineCanvasInfoController, LoginCallback, TutorialListener, UserProfPageCallback {

	//Enum
	private static enum Procedure {
		/**
		 * Each constant's ordinal is stored as Command.type by the posting methods and mapped back
		 * by fromOrdinal in onUpdate, so every constant needs a matching case there.
		 * setPendingPage reads ChangePage.ordinal() directly instead of toOrdinal, which gives the
		 * same number.
		 */
		OpenMain,
		ChangePage,
		ClosePopup,
		TwLogin,
		TwLogout,
		AddFollow,
		RemoveFollow,
		LaunchCanvas,
		NewOnlineCanvasStart,
		AddHeart,
		SearchTagName,
		CreateAndLaunchLocalCanvas,
		CloseMain,
		ShareCanvas,
		DeleteOnlineCanvas,
		UploadCanvasToTinami,
		CreateAndLaunchOnlineCanvas,
		IntentCreate,
		OpenClipLogin,
		UploadCanvasToClip,
		PurgeList,
		IntentLaunchCanvas,
		ConfirmLaunchOnlineDrawCanvas,

		;

		public static int toOrdinal(Procedure e){
			return e.ordinal();
		}
		/**
		 * Indexes values() directly, so a type outside 0 to 22 throws
		 * ArrayIndexOutOfBoundsException. Every command built in this class takes its type from a
		 * constant here.
		 */
		public static Procedure fromOrdinal(int n){
			return Procedure.values()[n];
		}
	}

	/**
	 * Declaration order is the footer order. attach binds button i to values()[i], onFooterTap
	 * maps tap index 0 to 3 onto Online, Ranking, Local and Extra, and runChangePageStep fetches
	 * buttons by PageKind ordinal. This order must therefore stay equal to the first four PageKind
	 * constants.
	 */
	private static enum FooterTab {
		Online(R.id.main_footer_online, R.mipmap.ic_footer_online, R.string.label_draw_online),
		Ranking(R.id.main_footer_ranking, R.mipmap.ic_footer_ranking, R.string.label_ranking),
		Local(R.id.main_footer_local, R.mipmap.ic_footer_local, R.string.label_draw_local),
		Extra(R.id.main_footer_extra, R.mipmap.ic_footer_extra, R.string.label_extra),

		;

		public int viewId;
		public int iconRes;
		public int labelRes;

		private FooterTab(int vid, int ico, int txt){
			this.viewId = vid;
			this.iconRes = ico;
			this.labelRes = txt;
		}
	}

	/**
	 * Its ordinal is the request code passed to ActivityCompat.requestPermissions in startup step
	 * 10. onPermissionsEvent turns the returned code back into a constant and ignores codes that
	 * are not below values().length.
	 */
	private static enum PermissionRequest {
		WriteExternalStorage,

		;

	}
	/**
	 * runCreateOnlineCanvasStep picks a constant with values()[ApiResult.ResultCode.ordinal()].
	 * These constants must therefore stay in the same order as that result-code enum, and it must
	 * not have more than these five constants. labelRes is the string used as the alert body when
	 * the server sends no message.
	 */
	public enum ApiErrorKind {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_create_canvas_appver),
		InternalServerError(R.string.err_body_server_response),


		;

		public int labelRes;

		private ApiErrorKind(int labelRes){
			this.labelRes = labelRes;
		}
	}

	//タグ
	private final String logTag = "MainView";
	/**
	 * Length in milliseconds of the page-transition animators, so the outgoing and incoming page
	 * animations start and end together.
	 */
	private final int pageAnimDuration = 250;

	//ページ
	public static enum PageKind {
		/**
		 * The first four ordinals index both pages and footerButtons, matching pageViewIds and
		 * FooterTab. Auto is only a request, resolved in startup step 18. Unknown is what attach
		 * gives currentPage before any page is shown. getPage returns null for both, because their
		 * ordinals 4 and 5 lie past the four pages.
		 */
		Online,
		Ranking,
		Local,
		Extra,

		Auto,
		Unknown,
		;
	}
	/**
	 * Written only by attach (Unknown) and by step 2 of runChangePageStep after the transition
	 * animation ends, so during an animation getPageCurrent still returns the outgoing page.
	 */
	private PageKind currentPage;

	//資源
	private static final int[] pageViewIds = {
		R.id.main_page_online,
		R.id.main_page_ranking,
		R.id.main_page_local,
		R.id.main_page_extra,
	};
	/**
	 * Filled by attach in pageViewIds order, so index i holds the page for PageKind ordinal i.
	 * Entries are weak references, and getPage may hand back a null referent.
	 */
	private List<WeakReference<MainPageBase>> pages = new ArrayList<>();
	/**
	 * Filled by attach in FooterTab order; runChangePageStep fetches fade animators from it by
	 * PageKind ordinal.
	 */
	private List<WeakReference<MainFooterBtn>> footerButtons = new ArrayList<>();
	/**
	 * attach hides this footer when the activity was opened with launch arguments, so no page
	 * controls show while that argument is handled.
	 */
	public WeakReference<LinearLayout> footerLayoutRef;
	// main_view has no header, so this stays null and attach skips hiding it.
	public WeakReference<View> headerRef;
	/**
	 * Rebuilt in startup step 13. It holds the canvas types, in CanvasType order, whose cell in
	 * the ServerConfigs.canvasTypeTable row for the manager's priority is nonzero.
	 */
	public List<CanvasInfo.CanvasType> sortOrders = new ArrayList<>();

	//保留中のページ変更
	private Command pendingStep;

	//状態
	private boolean alertPending;

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Drives the ChangePage command in pendingStep inline, outside the queue, passing isPending so
	 * that runChangePageStep reports completion instead of calling thread.finish. Returns true
	 * when nothing is pending or the change has completed, and then clears pendingStep. Returns
	 * false while the page animation still runs. runSearchTagStep calls it once per update until
	 * it returns true.
	 */
	private boolean advancePendingStep(){
		//保留中のページ変更を進める

		if(pendingStep == null){
			return true;
		}

		boolean finished = runChangePageStep(pendingStep, true);
		if(finished){
			pendingStep = null;
		}
		return finished;
	}
	/**
	 * Called from attach before thread.activate, so OpenMain is posted before the thread starts
	 * running commands.
	 */
	private void openMainFlow(){
		//メイン画面を開く手続き.

		Command newCommand = Command.create(Procedure.toOrdinal(Procedure.OpenMain));
		thread.post(newCommand);
	}
	/**
	 * Startup state machine. The convention here and in the other run*Step methods: before async
	 * work the step is bumped by one to an odd wait value, and the callback bumps it again, so the
	 * next update lands on the following even step. Odd cases just return. A return leaves the
	 * command at the head, while break reaches thread.finish at the bottom; only step 0 with
	 * launch arguments and step 18 do that. Skips use larger bumps: step 2 adds 2 when consent is
	 * already stored, going straight to step 4.
	 */
	private void runStartupSteps(Command newCommand){
		//メイン画面を開始する

		PropertyBag bag;

		switch(newCommand.step){
		// Any launch argument in DeliveryData takes this branch. Exactly one argument is handled,
		// in the order relaunch, state, createTicket, canvasId, and the command then finishes.
		// Consent, guides, permission, news, review and the initial page change are all skipped,
		// so no page is shown.
		case 0: {	//引数処理

			DeliveryData delivery = getActivity().delivery;
			if(delivery.relaunchCanvasId != null || delivery.state != null || delivery.createTicket != null || delivery.canvasId != null){

				Context appContext = getActivity().getApplicationContext();
				// The account is loaded from preferences here because getBaseManager().startUp in
				// step 8 never runs on this path.
				getBaseManager().accountManager.loadFromPrefs(appContext);

				// Relaunch hands the canvas to the closer. setCloser(LaunchCanvas) makes
				// onFinishUpdate, at its step 5, post LaunchCanvas from this bag. The keys
				// canvas_mode, canvas_id, canvas_rec and layers_jo are among the ones it reads.
				if(delivery.relaunchCanvasId != null) {
					//キャンバスを開く

					String canvasId = delivery.relaunchCanvasId;
					CanvasMode mode = delivery.relaunchCanvasMode;
					CanvasInfo proto = null;
					if (delivery.relaunchCanvasJs != null) {
						proto = new CanvasInfo();
						proto.fromJson(new JsonStore(delivery.relaunchCanvasJs));
					}
					JsonStore layersJo = null;
					if (delivery.relaunchInitialSetLayersJs != null) {
						layersJo = new JsonStore(delivery.relaunchInitialSetLayersJs);
					}

					bag = new PropertyBag();
					bag.putObject("canvas_mode", mode);
					bag.putString("canvas_id", canvasId);
					bag.putObject("canvas_rec", proto);
					bag.putObject("layers_jo", layersJo);
					setCloser(ViewAction.LaunchCanvas, bag);

				}else if(delivery.state != null) {

					// intentCreate posts an IntentCreate command. Setting alertPending makes later
					// failures of the intent commands close the view with IgnoreAlert. Each
					// delivery field is cleared once handled.
					intentCreate(delivery.state.name, delivery.state);

					alertPending = true;
					delivery.state = null;

				}else if(delivery.createTicket != null){

					intentCreate(delivery.createTicket, null);

					alertPending = true;
					delivery.createTicket = null;

				}else if(delivery.canvasId != null){

					intentLaunchCanvas(delivery.canvasId, delivery.mode, delivery.canvasName, delivery.message);

					alertPending = true;
					delivery.canvasId = null;
				}

			}else{
				//何もないときは進行
				newCommand.step += 1;

				// The step is 1 while the free-space check runs, and its callback moves it to 2.
				getBaseManager().checkFreeSpace(new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;
		}

		// Wait states. Each is reached by a bump before an async call and left only when that
		// call's callback bumps the step again.
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
		case 11:
		case 15:
		case 17:
			return;

		// Consent gate. Without the stored ConsentAgreement flag the tutorial popup is shown, and
		// the flag is written only when the tutorial's callback fires, so a run closed before that
		// asks again next time.
		case 2: {	//合意判定

			Context appContext = getActivity().getApplicationContext();
			boolean isConsentAgreement = Preferences.getBoolean(appContext, "ConsentAgreement");
			if(isConsentAgreement == false){
				//合意を得る

				newCommand.step += 1;
				getPopupManager().showTutorial(this, new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Context appContext = MainView.this.getActivity().getApplicationContext();
						Preferences.putBoolean(appContext, "ConsentAgreement", true);

						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}else{
				//すでに合意済みの場合は進行する

				newCommand.step += 2;
				return;
			}
		}

		// Help-guide prompt, shown once. The GuideHowTo flag is stored before the alert appears,
		// so it is not asked again even if the alert is never answered. When shown, the run
		// continues through step 6; when already set, the step becomes 8 and the follow-up notice
		// in step 6 is skipped too.
		case 4: {

			Context appContext0 = getActivity().getApplicationContext();
			boolean isShowGuideHowto = Preferences.getBoolean(appContext0, "GuideHowTo");
			if(isShowGuideHowto == false){

				Preferences.putBoolean(appContext0, "GuideHowTo", true);

				bag = new PropertyBag();
				bag.putInt("body_rid", R.string.alert_body_guidehowto);
				bag.putInt("ok_rid", R.string.label_yes);
				bag.putInt("cancel_rid", R.string.label_no);
				bag.putBoolean("cancelable", false);

				newCommand.step += 1;
				getBaseManager().alert(bag, new CallbackHolder(newCommand){
					@Override
					public void handleCode(int code, Object info) {
						Command command = (Command)info;

						// Code 1 opens the help page through Utils.openUrl. Any other code only
						// advances to step 6.
						if(code == 1){
							Utils.openUrl(MainView.this.getActivity(), "https://www.app.example/help/guide/");
						}

						command.step += 1;
					}
				});
				return;
			}else{
				newCommand.step += 4;
				return;
			}
		}

		// Follow-up notice, reached only after the guide prompt of step 4 was shown. It is not
		// cancelable, and any code advances to step 8.
		case 6:

			bag = new PropertyBag();
			bag.putInt("body_rid", R.string.alert_body_guidehowto_follow);
			bag.putInt("ok_rid", R.string.label_ok);
			bag.putBoolean("cancelable", false);

			newCommand.step += 1;
			getBaseManager().alert(bag, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		// Base manager startup. Only the default path without launch arguments runs it.
		case 8:

			newCommand.step += 1;
			getBaseManager().startUp(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		// Storage permission prompt, asked at most once because the CheckPermission flag is
		// written before the alert. checkSelfPermission returns 0 (PERMISSION_GRANTED) when
		// granted, so any other value means the permission is missing.
		case 10: {

			Context appContext1 = getActivity().getApplicationContext();
			if(ContextCompat.checkSelfPermission(appContext1, "android.permission.WRITE_EXTERNAL_STORAGE") != 0
					&& !Preferences.getBoolean(appContext1, "CheckPermission")){
				//アクセス権がなく、まだ要求していない場合は要求する

				Preferences.putBoolean(appContext1, "CheckPermission", true);

				bag = new PropertyBag();
				bag.putInt("title_rid", R.string.alert_title_prompt_storage_permission);
				bag.putInt("body_rid", R.string.alert_body_prompt_storage_permission);
				bag.putInt("ok_rid", R.string.alert_opt_prompt_storage_permission_permit);
				bag.putInt("cancel_rid", R.string.alert_opt_prompt_storage_permission_later);

				newCommand.step += 1;

				getBaseManager().alert(bag, new CallbackHolder(newCommand){
					@Override
					public void handleCode(int code, Object info) {
						Command command = (Command)info;

						if(code == 1){
							// The step is 11 here, so code 1 jumps to 13 and skips step 12's
							// initDeviceUuid. onPermissionsEvent calls initDeviceUuid instead when
							// the permission result arrives. Any other code gives 12.
							ActivityCompat.requestPermissions(MainView.this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PermissionRequest.WriteExternalStorage.ordinal());
							command.step += 2;
						}else{
							command.step += 1;
						}
					}
				});
				return;

			}else{
				// Permission already granted or already asked, so step 12 runs initDeviceUuid
				// directly.
				newCommand.step += 2;
				return;
			}
		}

		case 12:

			getBaseManager().initDeviceUuid();

			newCommand.step += 1;
			return;

		case 13:

			sortOrders.clear();
			// Table column i is a CanvasType ordinal, and Max itself is excluded. A row reading 1,
			// 0, 1 before Max gives sortOrders the types with ordinals 0 and 2.
			for(int i = 0; i < CanvasInfo.CanvasType.Max.ordinal(); i++ ){
				if(ServerConfigs.canvasTypeTable[getBaseManager().priority.ordinal()][i] != 0){
					sortOrders.add(CanvasInfo.CanvasType.values()[i]);
				}
			}

			newCommand.step += 1;
			return;

		// News check, done only when getNetworkType is nonzero. Otherwise the step goes straight
		// to 18, skipping both the news and the review prompt.
		case 14: {

			Context appContext2 = getActivity().getApplicationContext();
			if(Utils.getNetworkType(appContext2) != 0){

				newCommand.step += 1;
				// The step is 15 during the request. A new news item makes it 18, so the review
				// prompt of step 16 is skipped whenever news is shown; every other outcome makes
				// it 16.
				getBaseManager().api.enqueueGetNews(new CallbackHolder(newCommand){
					@Override
					public void handlePair(Object o, Object info) {
						Command command = (Command)info;
						// The labelled block serves as an early exit: any failed check breaks out
						// to the skip path below it.
						loop: {
							if (o == null) {
								break loop;
							}
							ApiResponse apiResp = (ApiResponse) o;
							if (apiResp.status != ApiResponse.ResultCode.Success || apiResp.data == null) {
								break loop;
							}

							String jstr = new String(apiResp.data);
							JsonStore jo = new JsonStore(jstr);
							String status = jo.getString("response_status");
							if (status == null || status.equals("Success") == false) {
								break loop;
							}

							JsonStore resultJo = jo.getObject("result_data");
							if (resultJo == null) {
								break loop;
							}
							// id and url must both be non-null and non-empty after
							// normalizeString. The title may be null and is passed on as it is.
							String newsId = Utils.normalizeString(resultJo.getString("id"), 1);
							String newsUrl = Utils.normalizeString(resultJo.getString("url"), 1);
							String newsTitle = Utils.normalizeString(resultJo.getString("title"), 1);
							if (newsId == null || newsUrl == null) {
								break loop;
							}
							if (newsId.length() == 0 || newsUrl.length() == 0) {
								break loop;
							}

							Context appContext3 = MainView.this.getActivity().getApplicationContext();
							String newsIdLast = Preferences.getString(appContext3, "NewsId");
							// Only an id differing from the stored NewsId shows the notice. The id
							// is committed first, so the same item is shown at most once.
							if (newsIdLast == null || newsIdLast.equals(newsId) == false) {

								//固有IDを更新する
								Preferences.putString(appContext3, "NewsId", newsId);
								Preferences.commit(appContext3);

								MainView.this.getPopupManager().showInformation(MainView.this.self(), newsTitle, newsUrl);

								command.step += 3;
								return;
							}
						}

						//スキップする
						command.step += 1;
					}
				});
				return;

			}else{

				newCommand.step += 4;
				return;
			}
		}

		// App review prompt, shown once the stored LaunchCount reaches 10. Storing -1 before
		// asking keeps the same count from triggering it again. Either answer leads to step 18,
		// and code 1 opens the review link.
		case 16: {	//AppReview

			Context appContext4 = getActivity().getApplicationContext();
			int appLaunchCount = Preferences.getInt(appContext4, "LaunchCount");
			if(appLaunchCount >= 10){

				Preferences.putInt(appContext4, "LaunchCount", -1);

				bag = new PropertyBag();
				bag.putInt("title_rid", R.string.alert_title_app_review);
				bag.putInt("body_rid", R.string.alert_body_app_review);
				bag.putInt("ok_rid", R.string.alert_opt_app_review_ok);
				bag.putInt("cancel_rid", R.string.alert_opt_app_review_later);

				newCommand.step += 1;
				getBaseManager().alert(bag, new CallbackHolder(newCommand){
					@Override
					public void handleCode(int code, Object info) {
						Command command = (Command)info;

						if(code == 1){
							Utils.openUrl(MainView.this.getActivity(), "market://details?id=jp.co.telteno.kakooyo");
						}
						command.step += 1;
					}
				});
				return;

			}else{

				newCommand.step += 2;
				return;
			}
		}

		// Picks the initial page. A saved state from a return trip restores its page, and the
		// search tag kept in delivery.tag. Otherwise, or when that page is not found, Auto
		// resolves to Online when getNetworkType is nonzero and to Local when it is 0.
		case 18: {

			PageKind pageKind = PageKind.Auto;
			SavedState resumeInfo = getActivity().delivery.savedState;
			if(resumeInfo != null){

				MainPageBase page = getPage(resumeInfo.pageListener);
				if(page != null) {
					page.restoreState(resumeInfo);

					pageKind = page.pageListener;

					//タグ復帰を行う
					if(getActivity().delivery.tag != null){
						page.state.setFilter(getActivity().delivery.tag, CanvasFilter.FilterType.Search);
					}
				}
			}

			if(pageKind == PageKind.Auto){
				Context appContext5 = getActivity().getApplicationContext();
				if(Utils.getNetworkType(appContext5) != 0){
					pageKind = PageKind.Online;
				}else{
					pageKind = PageKind.Local;
				}
			}

			// The change runs as its own ChangePage command, not during this startup command.
			enqueuePageChange(pageKind, null);

			//ポップアップを復帰する
			if(resumeInfo != null && resumeInfo.popupArgs != null){

				// Only the UserProf and NoticeList popups are reopened; other saved popup types
				// are dropped.
				PopupArgs args = resumeInfo.popupArgs;

				switch(args.type){
				case UserProf:
					getPopupManager().showUserProf(this, null, args);
					break;

				case NoticeList:
					getPopupManager().showNoticeList(this);
					// pageKind is never Auto here, so getPage returns one of the four pages.
					getPage(pageKind).active = true;
					break;

				default:
					break;
				}
			}
			break;
		}

		default:
			return;
		}

		// Reached only via break, from step 0 with launch arguments or from step 18.
		thread.finish(newCommand);
	}
	/**
	 * The callback is dispatched when the change completes, or at once when nextPage is already
	 * current.
	 */
	private void enqueuePageChange(PageKind nextPage, CallbackHolder callback){
		//ページを変える

		Command command = Command.create(Procedure.toOrdinal(Procedure.ChangePage));
		command.addArg(nextPage);
		command.callback = callback;

		thread.post(command);
	}
	/**
	 * Works in two modes. Queued (isPending false): the command is the queue head and is finished
	 * here. Pending (isPending true): the command is pendingStep, run by advancePendingStep; the
	 * method returns true when done and never calls thread.finish. Step 0 starts the animation and
	 * moves to 1, a wait handled by default. The animation end moves the step to 2, which commits
	 * currentPage.
	 */
	private boolean runChangePageStep(Command command, boolean isPending){

		switch(command.step){
		case 0: {

			//ページに変化があるかを判定する
			PageKind nextPage = (PageKind)command.getArg(0);
			if(currentPage == nextPage){
				//変化なし
				if(isPending){
					return true;
				}
				if(command.callback != null){
					command.callback.dispatch();
				}
				break;
			}

			//変化あり
			getBaseManager().setBusy(true);

			// The manager stays busy from here until step 2, covering the whole animation.
			command.step += 1;

			// The animation setup is posted to the activity's handler, so view changes and
			// animators start from there rather than from the update call.
			PostedCallback postedCallback = new PostedCallback();
			postedCallback.postCallback(getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object info) {
					Command command = (Command) info;
					PageKind nextPage = (PageKind)command.getArg(0);

					MainView.this.hideKeyboard();

					AnimatorSet animSet;
					// Unknown means no page is visible yet, which is the first change after
					// attach. Only the zoom-in branch below runs then, and no footer button fades
					// out.
					if(MainView.this.currentPage != PageKind.Unknown) {

						MainPageBase curPage = MainView.this.getPage(MainView.this.currentPage);

						// The outgoing page shrinks to half size and fades out.
						ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(curPage
								,PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.5f)
								,PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.5f)
								,PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f)
						);
						anim.setDuration(pageAnimDuration);

						curPage.onResume();
						command.data.putObject("cur_page", curPage);

						MainPageBase nxtPage = MainView.this.getPage(nextPage);
						// A page that was once the outgoing page keeps the 0.5 scale and 0 alpha
						// left by its fade-out. Every transform is therefore reset before it
						// slides in.
						nxtPage.setTranslationY(0.0f);
						nxtPage.setAlpha(1.0f);
						nxtPage.setScaleX(1.0f);
						nxtPage.setScaleY(1.0f);
						nxtPage.setVisibility(View.VISIBLE);
						// Raises the incoming page above the outgoing one in the parent's drawing
						// order.
						nxtPage.bringToFront();

						nxtPage.onPageShowStart();
						command.data.putObject("nxt_page", nxtPage);

						//進む方向に応じて左右から入れる
						ObjectAnimator animNxtPage = ObjectAnimator.ofFloat(nxtPage, "translationX",
								(int)(MainView.this.currentPage.ordinal() < nextPage.ordinal() ? MainView.this.frame.width : -MainView.this.frame.width), 0.0f);
						// The incoming page starts one frame width away on the side of travel.
						// From Online (ordinal 0) to Local (2) it starts at +frame.width and
						// slides left to 0; going back from Local to Online it starts at
						// -frame.width.
						animNxtPage.setDuration(pageAnimDuration);

						// Only this animator carries the end listener. When it ends, the outgoing
						// page is paused and hidden, the incoming page's show ends, and the step
						// moves from 1 to 2.
						animNxtPage.addListener(new AnimationEndCallback(command) {
							@Override
							public void onAnimationFinished(Animator animator, Object info) {
								Command command = (Command) info;

								MainPageBase curPage = (MainPageBase) command.data.get("cur_page");
								MainPageBase nxtPage = (MainPageBase) command.data.get("nxt_page");

								curPage.onPause();
								curPage.setVisibility(View.INVISIBLE);

								nxtPage.onPageShowEnd();

								command.step += 1;
							}
						});

						animSet = new AnimatorSet();
						AnimatorSet.Builder builder0 = animSet.play(anim);
						builder0.with(animNxtPage);
						// Fades the old tab's button out and the new one's in. Buttons are looked
						// up by PageKind ordinal, which works because FooterTab has the same
						// order.
						builder0.with(MainView.this.getFooterButton(MainView.this.currentPage.ordinal()).createFadeAnimator(false));
						builder0.with(MainView.this.getFooterButton(nextPage.ordinal()).createFadeAnimator(true));

					}else {

						//現ページがないので拡大表示する

						MainPageBase nxtPage = MainView.this.getPage(nextPage);
						// First page: it zooms in from half size and fully transparent while its
						// footer button fades in.
						nxtPage.setVisibility(View.VISIBLE);
						nxtPage.setTranslationX(0.0f);
						nxtPage.setTranslationY(0.0f);

						nxtPage.onPageShowStart();
						command.data.putObject("nxt_page", nxtPage);

						ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(nxtPage
								,PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1.0f)
								,PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1.0f)
								,PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f)
						);
						anim.setDuration(pageAnimDuration);
						anim.addListener(new AnimationEndCallback(command) {
							@Override
							public void onAnimationFinished(Animator animator, Object info) {
								Command command = (Command) info;
								MainPageBase nxtPage = (MainPageBase)command.data.get("nxt_page");
								nxtPage.onPageShowEnd();
								command.step += 1;
							}
						});

						animSet = new AnimatorSet();
						animSet.play(anim).with(MainView.this.getFooterButton(nextPage.ordinal()).createFadeAnimator(true));
					}

					animSet.start();
				}
			});

			// Still animating, so the command stays at the head, or pendingStep stays set, until
			// step 2.
			return false;
		}

		case 2: {

			// Committed only now, after the animation callback, so currentPage names the outgoing
			// page throughout the transition.
			currentPage = (PageKind)command.getArg(0);

			getBaseManager().setBusy(false);

			if (isPending) {
				return true;
			}
			if (command.callback != null) {
				command.callback.dispatch();
			}
			break;
		}

		default:
			return false;
		}

		// Only non-pending runs reach this, because both pending exits return true earlier.
		thread.finish(command);
		return false;
	}
	/**
	 * ClosePopup, with the animated flag as arg 0. Step 0 first restarts the current page (onStart
	 * through the handler) when closing animated or when exactly one popup is open. A non-animated
	 * close with several popups, or none, goes straight to step 2. Step 2 closes the top popup,
	 * and step 4 dispatches the callback and finishes.
	 */
	private void runClosePopupStep(Command newCommand){

		switch(newCommand.step){

		case 0:
			if(!(Boolean)newCommand.getArg(0) && getPopupCtrl().getPopupCount() != 1) {
				newCommand.step += 2;
				return;
			}

			newCommand.step += 1;

			PostedCallback postedCallback = new PostedCallback();
			postedCallback.postCallback(getActivity().handler, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {

					MainPageBase curPage = MainView.this.getPageCurrent();
					if(curPage != null){
						curPage.onStart();
					}

					Command command = (Command) info;
					command.step += 1;
				}
			});
			// break ends this call with the step at 1; the posted onStart moves it to 2.
			break;

		case 1:
		case 3:
			break;

		case 2: {
			boolean animated = (Boolean)newCommand.getArg(0);

			newCommand.step += 1;
			getPopupCtrl().closePopup(animated, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 4:

			if(newCommand.callback != null){
				newCommand.callback.dispatch();
			}
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * Builds a ChangePage command without posting it. advancePendingStep drives it inline from
	 * runSearchTagStep, which holds the queue head during the change. Its callback stays null.
	 */
	private void setPendingPage(PageKind pendingPage){
		//指定のPageKindに変更する処理を保留する
		pendingStep = Command.create(Procedure.ChangePage.ordinal());
		pendingStep.addArg(pendingPage);
	}

	/**
	 * TwLogin. Step 0 closes an open TwLogin popup, 2 shows progress, 4 logs in with arg 0's bag,
	 * 6 restarts the current page through the handler, 8 hides progress, and 10 queues a purge and
	 * dispatches the callback. The result flag of twLogin is not examined, so every run takes all
	 * of these steps.
	 */
	private void runTwLoginStep(Command newCommand){

		switch(newCommand.step){
		case 0: {

			PopupBase topPopup = getPopupCtrl().getPopupTop();
			if(topPopup != null && topPopup.popupType == PopupCtrl.PopupType.TwLogin){
				//ログインポップアップが開いているので一度閉じる

				newCommand.step += 1;
				getPopupCtrl().closePopup(false, new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;

			}
			// No login popup on top, so the step goes straight to 2; break just ends this call.
			newCommand.step += 2;
			break;
		}
		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
			break;

		case 2: {
			String message = getResources().getString(R.string.label_login);
			newCommand.step += 1;
			getProgressView().show(message, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 4: {
			PropertyBag bag = (PropertyBag)newCommand.getArg(0);
			newCommand.step += 1;
			getBaseManager().twLogin(bag, new CallbackHolder(newCommand){
				@Override
				public void handleFlag(boolean result, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 6: {

			newCommand.step += 1;

			PostedCallback postedCallback = new PostedCallback();
			postedCallback.postCallback(getActivity().handler, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {

					MainPageBase curPage = MainView.this.getPageCurrent();
					if(curPage != null){
						curPage.onStart();
					}

					Command command = (Command) info;
					command.step += 1;
				}
			});
			return;
		}

		case 8:

			newCommand.step += 1;
			getProgressView().hide(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 10:
			// 267 is 0x100 | 8 | 2 | 1. runPurgeListStep therefore purges the Online, Ranking and
			// Extra lists and reloads the current page, while Local (4) and the popup close
			// (0x200) are left out. The purge runs as a separate command posted here.
			purgeList(267, null);

			if(newCommand.callback != null){
				newCommand.callback.dispatch();
			}
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * TwLogout. Step 0 shows progress, 2 closes the top popup animated, 4 and 5 pass two idle
	 * updates, 6 logs out, 8 restarts the current page through the handler, 10 hides progress, and
	 * 12 queues a purge and dispatches the callback.
	 */
	private void runTwLogoutStep(Command newCommand){

		switch(newCommand.step){
		case 0: {

			String message = getResources().getString(R.string.label_logout);
			newCommand.step += 1;
			getProgressView().show(message, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			// break ends this call at step 1, and the progress callback makes it 2.
			break;
		}

		case 1:
		case 3:
		case 7:
		case 9:
		case 11:
			break;

		case 2:	//ポップアップを閉じる

			newCommand.step += 1;
			getPopupCtrl().closePopup(true, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		// These steps only count up, so two updates pass between the popup close and the logout
		// call.
		case 4:
		case 5:

			newCommand.step += 1;
			return;

		case 6:

			newCommand.step += 1;
			getBaseManager().twLogout(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 8: {

			newCommand.step += 1;
			PostedCallback postedCallback = new PostedCallback();
			postedCallback.postCallback(getActivity().handler, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {

					MainView.this.getPageCurrent().onStart();

					Command command = (Command) info;
					command.step += 1;
				}
			});
			return;
		}

		case 10:
			newCommand.step += 1;
			getProgressView().hide(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 12:
			purgeList(267, null);

			if(newCommand.callback != null){
				newCommand.callback.dispatch();
			}
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}

	/**
	 * AddFollow. Step 0 calls addFollow with arg 0, and its callback refreshes the screen and
	 * moves to step 2, which finishes. The toast appears only on success, and only when followList
	 * then holds the user's avatarUrl key, the key this class uses for follow state.
	 */
	private void runAddFollowStep(Command newCommand){
		//UserInfoのFollowをする

		switch(newCommand.step){
		case 0: {
			UserInfo userInfo = (UserInfo)newCommand.getArg(0);
			newCommand.step += 1;
			getBaseManager().addFollow(userInfo, new CallbackHolder(newCommand){
				@Override
				public void handleFlag(boolean result, Object info) {
					Command command = (Command)info;

					if(result == true){

						UserInfo userInfo = (UserInfo)command.getArg(0);
						if(MainView.this.getBaseManager().followList.containsKey(userInfo.avatarUrl)){
							MainView.this.getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Center,
									MainView.this.getResources().getString(R.string.label_add_follow), 3000);
						}
					}

					PostedCallback postedCallback = new PostedCallback();
					// The refresh runs through the activity's handler whatever the result, and
					// only that posted callback advances the step.
					postedCallback.postCallback(MainView.this.getActivity().handler, new CallbackHolder(command){
						@Override
						public void handle(Object info) {
							MainView.this.refresh();

							Command command = (Command)info;
							command.step += 1;
						}
					});
				}
			});
			break;
		}

		case 1:
			break;

		case 2:
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * Same shape as AddFollow without a toast. The refresh and the advance happen whether or not
	 * the removal succeeded.
	 */
	private void runRemoveFollowStep(Command newCommand){
		//UserInfoのUnfollowをする

		switch(newCommand.step){
		case 0: {
			UserInfo userInfo = (UserInfo)newCommand.getArg(0);
			newCommand.step += 1;
			getBaseManager().removeFollow(userInfo, new CallbackHolder(newCommand){
				@Override
				public void handleFlag(boolean result, Object info) {
					Command command = (Command)info;

					PostedCallback postedCallback = new PostedCallback();
					postedCallback.postCallback(MainView.this.getActivity().handler, new CallbackHolder(command){
						@Override
						public void handle(Object info) {
							MainView.this.refresh();

							Command command = (Command)info;
							command.step += 1;
						}
					});
				}
			});
			break;
		}

		case 1:
			break;

		case 2:
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * LaunchCanvas. It closes the top popup animated, then starts CanvasActivity with a
	 * DeliveryData built from the args in enqueueLaunchCanvas order: mode, id, CanvasInfo,
	 * SavedState, layers JsonStore, name, message.
	 */
	private void runLaunchCanvasStep(Command newCommand){
		//キャンバスを開く

		switch(newCommand.step){
		case 0: {
			newCommand.step += 1;
			getPopupCtrl().closePopup(true, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {

					Command command = (Command)info;
					command.step += 1;
				}
			});
			break;
		}
		case 1:
			break;

		case 2: {

			Intent intent = new Intent(getActivity().getApplicationContext(), CanvasActivity.class);
			DeliveryData delivery = new DeliveryData();
			delivery.mode = (CanvasMode)newCommand.getArg(0);
			delivery.canvasId = (String) newCommand.getArg(1);

			CanvasInfo canvasRec = (CanvasInfo)newCommand.getArg(2);
			if(canvasRec != null){
				// The CanvasInfo and the layers travel as JSON strings in the intent extra.
				delivery.canvasJs = canvasRec.toJson().toString();
			}
			delivery.savedState = (SavedState)newCommand.getArg(3);
			JsonStore layersInfoJo = (JsonStore)newCommand.getArg(4);
			if(layersInfoJo != null) {
				delivery.initialSetLayersJs = layersInfoJo.toString();
			}
			//SearchTextが復帰されるようにする
			if(delivery.savedState != null){
				// Keeps the saved page's Search filter text so startup step 18 can reapply it on
				// return. An empty string is sent as null.
				String text = getPage(delivery.savedState.pageListener).state.valueFor(CanvasFilter.FilterType.Search);
				delivery.tag = text != null && text.length() == 0 ? null : text;
			}
			delivery.canvasName = (String)newCommand.getArg(5);
			delivery.message = (String)newCommand.getArg(6);
			intent.putExtra("Delivery", delivery);

			getActivity().startActivity(intent);
			// This activity finishes right after CanvasActivity is started. Coming back to the
			// main view depends on delivery.savedState.
			getActivity().finishWithResult(ActivityBase.ActivityResult.Ok);

			thread.finish(newCommand);
			return;
		}

		default:
			return;
		}
	}

	/**
	 * NewOnlineCanvasStart validates the title, then creates the canvas now when logged in or
	 * after a login popup otherwise. Args 0 to 6 are title, pmax, tag names, withTweet, layers,
	 * entry-board record and disableMutualFollow, as startNewOnlineCanvas posts them. An invalid
	 * title jumps to step 10 for an alert; step 11 waits and step 12 finishes.
	 */
	private void runNewOnlineCanvasStep(Command newCommand){
		//新規のオンラインキャンバスをつくる

		switch(newCommand.step){

		case 0: {

			String title = (String)newCommand.getArg(0);
			Resources res = getResources();
			// The limit of 20 counts UTF-16 code units from String.length, so a 21-character title
			// gets the over-length message formatted with 20. A null title would throw here.
			if(title.length() > 20){

				String message = String.format(res.getString(R.string.alert_body_canvas_title_over_form), Integer.valueOf(20));
				newCommand.data.putString("body_str", message);
				newCommand.step = 10;
				return;

			}
			if(Utils.containsEmoji(title)){
				newCommand.data.putString("body_str", res.getString(R.string.alert_body_canvas_title_emoji));
				newCommand.step = 10;
				return;
			}

			int pmax = (Integer)newCommand.getArg(1);
			String[] tagNames = (String[])newCommand.getArg(2);
			boolean withTweet = (Boolean)newCommand.getArg(3);
			JsonStore layersInfoJo = (JsonStore)newCommand.getArg(4);
			StateRecord entryboardRec = (StateRecord)newCommand.getArg(5);
			boolean disableMutualFollow = (Boolean)newCommand.getArg(6);

			if(getBaseManager().accountManager.isLoggedIn()){
				// This only posts CreateAndLaunchOnlineCanvas; the creation itself happens in that
				// command.
				createAndLaunchOnlineCanvas(title, pmax, tagNames, withTweet, layersInfoJo, entryboardRec, disableMutualFollow);
			}else{
				//ログイン後に作成する
				PropertyBag args = new PropertyBag();
				// The arguments travel to the login popup's callback in this bag. The key
				// mutual_follow holds the disableMutualFollow value.
				args.putString("title", title);
				args.putInt("pmax", pmax);
				args.putObject("ar_tag_name", tagNames);
				args.putBoolean("with_tweet", withTweet);
				args.putObject("layers_jo", layersInfoJo);
				args.putObject("entryboard", entryboardRec);
				args.putBoolean("mutual_follow", disableMutualFollow);

				CallbackHolder callback = new CallbackHolder(args){
					@Override
					public void handle(Object info) {
						PropertyBag args1 = (PropertyBag)info;
						String title1 = args1.getString("title");
						int pmax1 = args1.getInt("pmax");
						String[] tagNames1 = (String[])args1.get("ar_tag_name");
						boolean withTweet1 = args1.getBoolean("with_tweet");
						JsonStore layersInfoJo1 = (JsonStore)args1.get("layers_jo");
						StateRecord entryboardRec1 = (StateRecord)args1.get("entryboard");
						boolean disableMutualFollow1 = args1.getBoolean("mutual_follow");

						MainView.this.createAndLaunchOnlineCanvas(title1, pmax1, tagNames1, withTweet1, layersInfoJo1, entryboardRec1, disableMutualFollow1);
					}
				};

				// Creation now depends on the login popup dispatching this callback. This command
				// finishes right after the popup is opened.
				getPopupManager().showTwLogin(this, callback, null);
			}
			break;
		}

		case 10: {
			//アラート表示

			String message = newCommand.data.getString("body_str");
			PropertyBag args = new PropertyBag();
			args.putString("body_str", message);
			args.putInt("ok_rid", R.string.label_ok);
			args.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(args, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 11:
			return;

		case 12:
			break;

		default:
			return;
		}

		thread.finish(newCommand);
	}
	/**
	 * AddHeart adds a heart to canvas arg 0. A non-success result finishes the command from inside
	 * the callback, so the toast and the list updates of step 2 run only on success. The callback
	 * assumes a non-null ApiResult.
	 */
	private void runAddHeartStep(Command newCommand){
		//Heartをつける

		switch(newCommand.step){

		case 0: {
			String canvasId = (String)newCommand.getArg(0);
			newCommand.step += 1;
			getBaseManager().addHeart(canvasId, false, new CallbackHolder(newCommand){
				@Override
				public void handlePair(Object resp, Object info) {
					ApiResult apiResult = (ApiResult)resp;
					Command command = (Command)info;

					if(apiResult.code == ApiResult.ResultCode.Success){
						command.step += 1;
						return;
					}
					MainView.this.thread.finish(command);
				}
			});
			break;
		}

		case 1:
		case 3:
			break;

		case 2: {

			String message = getResources().getString(R.string.label_thunk_you_heart);
			getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Center, message, 3000);

			newCommand.step += 1;

			PostedCallback postedCallback = new PostedCallback();
			postedCallback.postCallback(getActivity().handler, new CallbackHolder(newCommand) {
				@Override
				public void handle(Object info) {
					Command command = (Command) info;
					String canvasId = (String) command.getArg(0);

					// Popups are told first, then the Online, Ranking and Extra pages; the Local
					// page is not notified.
					MainView.this.getPopupCtrl().notifyPopups(canvasId);

					MainView.this.getPage(PageKind.Online).onTitleChanged(canvasId);
					MainView.this.getPage(PageKind.Ranking).onTitleChanged(canvasId);
					MainView.this.getPage(PageKind.Extra).onTitleChanged(canvasId);

					command.step += 1;
				}
			});
			return;
		}

		case 4:
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * SearchTagName closes popups, switches to the Online page if needed and closes its search bar
	 * if open. It then sets the tag as the Search filter and reloads the list. The page switch
	 * uses setPendingPage rather than enqueuePageChange because a posted ChangePage cannot advance
	 * while this command is the one at index 0. Cases that break store nextStep at the end.
	 */
	private void runSearchTagStep(Command newCommand){
		//タグで検索する

		int nextStep;
		switch(newCommand.step){
		case 0:
			newCommand.step += 1;

			getPopupCtrl().closePopup(true, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 1:
		case 5:
		case 7:
			return;

		case 2:
			// Not on Online: step 3 drives the pending change. Already on Online: the step goes
			// straight to 4.
			if(currentPage != PageKind.Online) {
				setPendingPage(PageKind.Online);
				nextStep = newCommand.step + 1;
				break;
			}
			nextStep = newCommand.step + 2;
			break;

		case 3:
			// Called on every update until the animation finishes. Returning without setting a
			// step keeps the command at step 3.
			if(advancePendingStep()) {
				nextStep = newCommand.step + 1;
				break;
			}
			return;

		case 4: {
			//検索バーが開いていれば閉じる

			MainPageOnline pageView = (MainPageOnline) getPageCurrent();
			// The cast above holds because steps 2 and 3 left Online current. An open search bar
			// is closed and waited for at step 5; a closed one goes straight to step 6.
			if(pageView.searchBar.get().searchMode){

				newCommand.step += 1;

				pageView.enqueueCloseSearchBar(null, new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;

			}
			nextStep = newCommand.step + 2;
			break;
		}

		case 6: {
			//tag_nameで検索する

			MainPageOnline pageView = (MainPageOnline)getPageCurrent();
			String tagName = (String)newCommand.getArg(0);

			// The filter is set before the reload so that the new list uses the tag.
			pageView.state.setFilter(tagName, CanvasFilter.FilterType.Search);

			newCommand.step += 1;
			pageView.enqueueListLoad(0, 100, null, true, false, new CallbackHolder(newCommand){
				@Override
				public void handleFlag(boolean accepted, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 8:

			thread.finish(newCommand);
			return;

		default:
			return;
		}
		newCommand.step = nextStep;
	}

	/**
	 * CreateAndLaunchLocalCanvas. A title over 20 characters or containing emoji goes to step 10
	 * for an alert. Otherwise createLocalCanvas runs, and its callback goes to step 2 with the new
	 * id, or to step 20 for a failure alert when the id is null. Alerts wait at 11 or 21 and
	 * finish at 12 or 22.
	 */
	private void runCreateLocalCanvasStep(Command newCommand){
		//LocalCanvasの新規作成をする

		switch(newCommand.step){
		case 0: {

			String title = (String) newCommand.getArg(0);
			CanvasInfo.CanvasType kind = (CanvasInfo.CanvasType)newCommand.getArg(1);

			Resources res = getResources();
			if(title.length() > 20){

				String message = String.format(res.getString(R.string.alert_body_canvas_title_over_form), Integer.valueOf(20));
				newCommand.data.putString("alert_body_str", message);

			}else if(Utils.containsEmoji(title)){

				newCommand.data.putString("alert_body_str", res.getString(R.string.alert_body_canvas_title_emoji));

			}else{

				newCommand.step += 1;
				getBaseManager().createLocalCanvas(title, kind, false, new CallbackHolder(newCommand){
					@Override
					public void handlePair(Object inputRet, Object info) {
						String retCanvasId = (String)inputRet;
						Command command = (Command)info;

						if(retCanvasId != null){
							command.data.putString("canvas_id", retCanvasId);
							command.step += 1;

						}else{
							command.step = 20;
						}
					}
				});
				return;
			}
			// Both validation branches fall through to here with their message stored.
			newCommand.step = 10;
			return;
		}

		case 1:
			return;

		case 2: {

			// The Local page's Search filter is cleared before the new canvas is launched.
			getPage(PageKind.Local).state.setFilter("", CanvasFilter.FilterType.Search);

			//キャンバスを開く
			String title = (String)newCommand.getArg(0);
			String canvasId = newCommand.data.getString("canvas_id");
			// The launch is posted as its own command. Resume info is taken from the current page
			// and popup, and the canvas title goes as the name.
			enqueueLaunchCanvas(CanvasMode.DrawLocal, canvasId, null, buildResumeInfo(canvasId), null, title, null);

			thread.finish(newCommand);
			return;
		}

		case 10: {
			//入力エラーの表示

			String message = newCommand.data.getString("alert_body_str");
			PropertyBag args = new PropertyBag();
			args.putString("body_str", message);
			args.putInt("ok_rid", R.string.label_ok);
			args.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(args, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 20: {
			//作成失敗の表示

			PropertyBag args = new PropertyBag();
			args.putInt("title_rid", R.string.err_title_create_canvas);
			args.putInt("body_rid", R.string.err_body_create_canvas_local);
			args.putInt("ok_rid", R.string.label_ok);
			args.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(args, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 11:
		case 21:
			return;

		case 12:
		case 22:
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * Finishes the activity with Ok at step 0; the step never changes.
	 */
	private void runCloseMainStep(Command newCommand){
		//メインを閉じる

		if(newCommand.step != 0){
			return;
		}

		getActivity().finishWithResult(ActivityBase.ActivityResult.Ok);
		thread.finish(newCommand);
	}
	/**
	 * ShareCanvas runs at step 0 only, and arg 1 chooses online sources. A canvas with online == 1
	 * shares its thumbnail as a live canvas, and other online canvases share the online image as a
	 * past canvas. When arg 1 is false, local sources are used.
	 */
	private void runShareCanvasStep(Command newCommand){
		//キャンバスをシェアする

		if(newCommand.step != 0){
			return;
		}

		CanvasInfo canvasInfo = (CanvasInfo)newCommand.getArg(0);
		ServerConfigs.ImageSource imgSrc;
		ServerConfigs.CanvasSource cvsSrc;
		if((Boolean)newCommand.getArg(1)){
			if(canvasInfo.online == 1){
				imgSrc = ServerConfigs.ImageSource.Thumb;
				cvsSrc = ServerConfigs.CanvasSource.OnlineLive;
			}else{
				imgSrc = ServerConfigs.ImageSource.Online;
				cvsSrc = ServerConfigs.CanvasSource.OnlinePast;
			}
		}else{
			imgSrc = ServerConfigs.ImageSource.Local;
			cvsSrc = ServerConfigs.CanvasSource.Local;
		}
		getBaseManager().shareCanvas(imgSrc, canvasInfo, null, cvsSrc);
		thread.finish(newCommand);
	}
	/**
	 * DeleteOnlineCanvas. Step 0 confirms, 2 deletes on the server, 4 closes the top popup, 6
	 * removes the canvas from page lists, and 8 finishes. Any code other than 1 in the
	 * confirmation finishes at once from the alert callback.
	 */
	private void runDeleteCanvasStep(Command newCommand){
		//オンラインキャンバスを削除する

		switch(newCommand.step){

		case 0: {
			CanvasInfo canvasRec = (CanvasInfo)newCommand.getArg(0);
			String message = getResources().getString(R.string.alert_body_delete_canvas_form);

			PropertyBag prop = new PropertyBag();
			prop.putInt("title_rid", R.string.alert_title_delete_canvas);
			prop.putString("body_str", String.format(message, canvasRec.title));
			prop.putInt("ok_rid", R.string.label_ok);
			prop.putInt("cancel_rid", R.string.label_cancel);
			prop.putBoolean("cancelable", false);

			newCommand.step += 1;
			getBaseManager().alert(prop, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;

					if(code == 1){
						command.step += 1;
						return;
					}
					MainView.this.thread.finish(command);
				}
			});
			break;
		}

		case 1:
		case 3:
		case 5:
		case 7:
			break;

		case 2: {
			CanvasInfo canvasRec = (CanvasInfo)newCommand.getArg(0);

			newCommand.step += 1;
			// The callback gets no result, so the following steps run either way.
			getBaseManager().deleteOnlineCanvas(canvasRec.id, true, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 4:

			newCommand.step += 1;
			getPopupCtrl().closePopup(true, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 6: {
			//各ページのリストから削除する

			CanvasInfo canvasRec = (CanvasInfo)newCommand.getArg(0);

			MainPageBase pageCurrent = getPageCurrent();

			MainPageOnline pageOnline;
			String canvasId;
			CallbackHolder delCall;
			// List removal depends on the current page. Ranking removes from Online, then Ranking.
			// Extra removes from Online, then Ranking, then Extra's list. Any other page removes
			// from Ranking, then Online. Each chain moves step 7 to 8 only when its last removal
			// reports back, and the Local page is never touched. getPageCurrent must not return
			// null here.
			switch(pageCurrent.pageListener){
			case Ranking:
				pageOnline = (MainPageOnline)getPage(PageKind.Online);
				newCommand.step += 1;
				canvasId = canvasRec.id;
				delCall = new CallbackHolder(newCommand) {
					@Override
					public void handle(Object info) {
						CanvasInfo canvasRec = (CanvasInfo) ((Command) info).getArg(0);
						((MainPageRanking) MainView.this.getPage(PageKind.Ranking)).deleteCanvas(canvasRec.id, new CallbackHolder(info) {
							@Override
							public void handle(Object info) {
								Command command = (Command) info;
								command.step += 1;
							}
						});
					}
				};
				break;

			case Extra:
				pageOnline = (MainPageOnline)getPage(PageKind.Online);
				newCommand.step += 1;
				canvasId = canvasRec.id;
				delCall = new CallbackHolder(newCommand) {
					@Override
					public void handle(Object info) {
						CanvasInfo canvasRec = (CanvasInfo) ((Command) info).getArg(0);
						((MainPageRanking) MainView.this.getPage(PageKind.Ranking)).deleteCanvas(canvasRec.id, new CallbackHolder(info) {
							@Override
							public void handle(Object info2) {
								CanvasInfo canvasRec = (CanvasInfo) ((Command) info2).getArg(0);
								((MainPageExtra) MainView.this.getPage(PageKind.Extra)).deleteCanvasList(canvasRec.id, new CallbackHolder(info2) {
									@Override
									public void handle(Object info) {
										Command command = (Command) info;
										command.step += 1;
									}
								});
							}
						});
					}
				};
				break;

			default: {
				MainPageRanking pageRanking = (MainPageRanking)getPage(PageKind.Ranking);
				newCommand.step += 1;
				pageRanking.deleteCanvas(canvasRec.id, new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						CanvasInfo canvasRec = (CanvasInfo) ((Command) info).getArg(0);
						((MainPageOnline) MainView.this.getPage(PageKind.Online)).enqueueDeleteCanvasList(canvasRec.id, new CallbackHolder(info){
							@Override
							public void handle(Object info) {
								Command command = (Command)info;
								command.step += 1;
							}
						});
					}
				});
				return;
			}
			}
			// The Ranking and Extra cases share this start: the Online list goes first, and
			// delCall carries the rest of the chain.
			pageOnline.enqueueDeleteCanvasList(canvasId, delCall);
			return;
		}

		case 8:

			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}
	/**
	 * UploadCanvasToTinami. Step 0 fetches the record behind a progress view, 2 renders the
	 * canvas, 3 shrinks the JPEG until it fits, 4 and 6 upload, 10 hides progress, 12 alerts on
	 * error, and 14 reports through the callback. Every failure sets the error flag and jumps to
	 * 10, so each path passes through the progress hide. Args are the canvas id and a GalleryItem.
	 */
	private void runUploadTinamiStep(Command newCommand){
		//TINAMIにキャンバスをアップロードする

		int nextStep;
		switch(newCommand.step){

		case 0: {
			//キャンバスレコードを取得する

			String message = getResources().getString(R.string.label_processing);
			newCommand.step += 1;

			getProgressView().show(message, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;

					String canvasId = (String)command.getArg(0);
					List<String> canvasIds = new ArrayList<String>();
					canvasIds.add(canvasId);
					// Requests the single record for this id. A null or empty list leaves
					// canvas_rec unset, which step 2 treats as an error.
					MainView.this.getBaseManager().getCanvasRec(canvasIds, null, null, 0, new CallbackHolder(command){
						@Override
						public void handlePair(Object canvasRecs, Object info) {
							Command command = (Command)info;
							List canvasInfos = (List)canvasRecs;
							if(canvasInfos != null && canvasInfos.size() > 0){
								command.data.putObject("canvas_rec", canvasInfos.get(0));
							}
							command.step += 1;
						}
					});
				}
			});
			return;
		}

		case 1:
		case 5:
		case 7:
		case 11:
		case 13:
			return;

		case 2: {
			String canvasId = (String)newCommand.getArg(0);
			GalleryItem galleryItem = (GalleryItem)newCommand.getArg(1);
			CanvasInfo canvasRec = (CanvasInfo)newCommand.data.get("canvas_rec");
			if(canvasRec == null){
				newCommand.data.putBoolean("error", true);
				newCommand.step = 10;
				return;
			}

			//キャンバスを合成する
			Sheet sheet = new Sheet();
			// The sheet is sized from the record and rendered at its double-density size. It is
			// destroyed on both the load-failure path and the success path.
			sheet.attach(null, canvasRec.canvasSize, canvasRec.canvasSizeDoubleDensity);
			if(!sheet.runLoad(canvasId, getActivity().documentPath)){
				//キャンバスのロードに失敗

				sheet.destroy();
				newCommand.data.putBoolean("error", true);
				newCommand.step = 10;
				return;
			}

			BitmapCanvas bitmap = sheet.renderComposite(canvasRec.canvasSizeDoubleDensity, true);
			sheet.destroy();

			newCommand.data.putObject("img", bitmap);
			// Encoding starts at JPEG quality 90.
			newCommand.data.putInt("quality", 90);
			nextStep = newCommand.step + 1;
			break;
		}

		case 3: {
			//容量に収まるまで画質を下げる

			GalleryItem galleryItem = (GalleryItem)newCommand.getArg(1);
			BitmapCanvas bitmap = (BitmapCanvas)newCommand.data.get("img");
			int quality = newCommand.data.getInt("quality");

			// One encode per update, with galleryItem.index serving as the byte limit. Each result
			// that is too large lowers the quality by 10 for the next update: 90, 80 and so on
			// down to 10, at most nine tries. A result still too large at 10, or a null encode, is
			// an error.
			byte[] jdata = bitmap.toJpegBytes(quality);

			if(jdata != null){
				if(jdata.length <= galleryItem.index){
					bitmap.release();
					newCommand.data.remove("img");
					newCommand.data.putObject("jdata", jdata);
					newCommand.step += 1;
					return;
				}
				if(quality > 10){
					newCommand.data.putInt("quality", quality - 10);
					return;
				}
			}
			bitmap.release();
			newCommand.data.putBoolean("error", true);
			newCommand.step = 10;
			return;
		}

		case 4: {

			newCommand.step += 1;
			String message = getResources().getString(R.string.label_uploading);
			// The progress text changes to the uploading label, and its callback moves the step
			// from 5 to 6.
			getProgressView().changeText(message, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 6: {
			GalleryItem galleryItem = (GalleryItem)newCommand.getArg(1);
			byte[] jdata = (byte[])newCommand.data.get("jdata");

			newCommand.step += 1;
			// Whatever the result, the callback sets step 10, and a non-success status also sets
			// the error flag. The response is assumed non-null.
			getBaseManager().api.enqueueUploadTinami(galleryItem.title, galleryItem.date, jdata, new CallbackHolder(newCommand){
				@Override
				public void handlePair(Object apiRet, Object info) {
					Command command = (Command)info;

					command.data.remove("jdata");
					if(((ApiResponse)apiRet).status != ApiResponse.ResultCode.Success){
						command.data.putBoolean("error", true);
					}
					command.step = 10;
				}
			});
			return;
		}

		case 10:
			newCommand.step += 1;
			getProgressView().hide(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;

		case 12: {
			// No error, so the alert is skipped and the step goes straight to 14.
			if(newCommand.data.getBoolean("error") == false){
				nextStep = newCommand.step + 2;
				break;
			}

			PropertyBag args = new PropertyBag();
			args.putInt("body_rid", R.string.err_body_upload_canvas);
			args.putInt("ok_rid", R.string.label_ok);
			args.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(args, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 14:

			if(newCommand.callback != null){
				// The callback is told whether the upload succeeded.
				newCommand.callback.dispatchFlag(!newCommand.data.getBoolean("error"));
			}
			thread.finish(newCommand);
			return;

		default:
			return;
		}
		newCommand.step = nextStep;
	}

	/**
	 * CreateAndLaunchOnlineCanvas creates the canvas on the server from args 0 to 6; the layers in
	 * arg 4 are not sent. On success it posts LaunchCanvas in DrawLive mode with the returned
	 * record and those layers, then finishes at step 2. On failure it keeps the ApiResult, jumps
	 * to step 10 to explain it, and finishes at 12.
	 */
	private void runCreateOnlineCanvasStep(Command newCommand){
		//直接オンラインキャンバスをつくる

		switch(newCommand.step){
		case 0: {

			String title = (String)newCommand.getArg(0);
			int pmax = (Integer)newCommand.getArg(1);
			String[] tagNames = (String[])newCommand.getArg(2);
			boolean withTweet = (Boolean)newCommand.getArg(3);
			StateRecord entryboardRec = (StateRecord)newCommand.getArg(5);
			boolean disableMutualFollow = (Boolean)newCommand.getArg(6);

			//キャンバスを作成する
			newCommand.step += 1;
			getBaseManager().createOnlineCanvas(title, pmax, 20, 30, tagNames, withTweet, entryboardRec, disableMutualFollow, true, new CallbackHolder(newCommand){
				@Override
				public void handlePair(Object apiRet, Object info) {
					ApiResult apiResult = (ApiResult)apiRet;
					Command command = (Command)info;

					if(apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null){

						//成功した場合
						CanvasInfo canvasRec = (CanvasInfo)apiResult.payload;
						JsonStore layersInfoJo = (JsonStore)command.getArg(4);
						String canvasName = (String)command.getArg(0);
						MainView.this.enqueueLaunchCanvas(CanvasMode.DrawLive, canvasRec.id, canvasRec, null, layersInfoJo, canvasName, null);

						command.step += 1;

					}else{
						command.data.putObject("api_response", apiResult);
						command.step = 10;
					}
				}
			});
			return;
		}

		case 1:
			return;

		case 2:
			break;

		case 10: {

			//エラーの詳細を表示する

			ApiResult apiResult = (ApiResult)newCommand.data.get("api_response");
			// Maps the result code to an error kind by ordinal. The code at ordinal 3 picks
			// AppVersion, which gets the version alert instead of a plain one.
			ApiErrorKind errorKind = ApiErrorKind.values()[apiResult.code.ordinal()];
			newCommand.step += 1;

			if (errorKind == ApiErrorKind.AppVersion){
				//アプリバージョン確認を表示する場合

				getBaseManager().showAppVerAlert(R.string.err_title_create_canvas, errorKind.labelRes, new CallbackHolder(newCommand) {
					@Override
					public void handle(Object info) {
						Command command = (Command) info;
						command.step += 1;
					}
				});
				return;

			}

			String defaultMessage = getResources().getString(errorKind.labelRes);
			// A server message takes precedence over the default string for the error kind.
			String errorMessge = (apiResult.message != null ? apiResult.message : defaultMessage);

			PropertyBag bag = new PropertyBag();
			bag.putInt("title_rid", R.string.err_title_create_canvas);
			bag.putString("body_str", errorMessge);
			bag.putInt("ok_rid", R.string.label_ok);
			bag.putBoolean("cancelable", true);

			getBaseManager().alert(bag, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 11:
			return;

		case 12:
			break;

		default:
			return;
		}

		thread.finish(newCommand);
	}

	/**
	 * IntentCreate fetches startup info for the ticket in arg 0 at step 0. At step 2 it opens the
	 * new-online-canvas popup prefilled from that info. A failed fetch lands on step 10, which
	 * closes the view with IgnoreAlert only when alertPending was set; otherwise the command ends
	 * silently.
	 */
	private void runIntentCreateStep(Command newCommand){
		//直接作成による起動
		//StartupInfoからキャンバスオプションを組み立てる.

		JsonStore layersInfoJo = null;
		// Step 10, the failed-fetch path, is handled apart from the switch. layersInfoJo is filled
		// only in step 2.
		if(newCommand.step != 10){
			switch(newCommand.step){
			case 0: {

				//登録情報を取得する
				String ticket = (String)newCommand.getArg(0);

				newCommand.step += 1;
				getBaseManager().getCanvasStartupInfo(ticket, false, new CallbackHolder(newCommand) {
					@Override
					public void handlePair(Object apiRet, Object info) {
						ApiResult apiResult = (ApiResult)apiRet;
						Command command = (Command)info;

						if(apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null){

							command.data.putObject("startupinfo", apiResult.payload);
							command.step += 1;

						}else{
							command.step = 10;
						}
					}
				});
				return;
			}

			case 1:
				return;

			case 2: {

				JsonStore infoJo = (JsonStore)newCommand.data.get("startupinfo");

				PropertyBag bag = new PropertyBag();

				// Only keys present in the JSON reach the bag. entry_num must be positive, while
				// fix_entry_num is copied as it is.
				if (infoJo.has("title") && infoJo.getString("title") != null) {
					bag.putString("title", infoJo.getString("title"));
				}
				if (infoJo.has("entry_num") && infoJo.getInt("entry_num") > 0) {
					bag.putInt("entry_num", infoJo.getInt("entry_num"));
				}
				if(infoJo.has("fix_entry_num")){
					bag.putInt("fix_entry_num", infoJo.getInt("fix_entry_num"));
				}
				if (infoJo.has("tags")) {
					JSONArray tagNameJa = infoJo.getArray("tags");
					if (tagNameJa.length() > 0) {
						List<String> tagNames = new ArrayList<>();
						for (int i = 0; i < tagNameJa.length(); i++) {
							try {
								// Entries whose read throws are skipped. The bag gets tags only
								// when the array is non-empty.
								tagNames.add(tagNameJa.getString(i));
							} catch (Exception e) {
							}
						}
						bag.putObject("tags", tagNames.toArray(new String[0]));
					}
				}

				if (infoJo.has("with_tweet")) {
					bag.putBoolean("with_tweet", infoJo.getBoolean("with_tweet"));
				}
				if (infoJo.has("layers")) {
					JSONArray layersJa = infoJo.getArray("layers");
					if (layersJa.length() > 0) {
						// Layers are wrapped in a new store under the key layers, and only when
						// the array has entries; otherwise layersInfoJo stays null.
						layersInfoJo = new JsonStore();
						layersInfoJo.putArray("layers", layersJa);
					}
				}

				// A missing enable_mutual_follow, or a value of 0, gives disable_mutual_follow
				// true; a value of 1 gives false.
				bag.putBoolean("disable_mutual_follow", !infoJo.has("enable_mutual_follow") || infoJo.getInt("enable_mutual_follow") == 0);

				StateRecord entryboardRec = (StateRecord)newCommand.getArg(1);
				// Creation continues in the popup, whose onLaunch posts NewOnlineCanvasStart. This
				// command finishes now.
				getPopupManager().showOnlineCanvasNew(this, bag, layersInfoJo, entryboardRec);
				break;
			}

			default:
				return;
			}
		}else if(alertPending){
			setCloser(ViewAction.IgnoreAlert, null);
		}

		thread.finish(newCommand);
	}
	/**
	 * OpenClipLogin, where arg 0 is the callback to run once logged in. When offline, an alert is
	 * shown and the command finishes from its callback. A stored ClipTicket is verified in steps 2
	 * to 4. A valid ticket dispatches the callback at once. An invalid one is removed, and step 5
	 * opens the login popup, whose success path in onInput stores the new ticket.
	 */
	private void runOpenClipLoginStep(Command newCommand){
		//ClipStudioアカウントでログインをする

		int nextStep;
		switch(newCommand.step){
		case 0: {

			Context appContext = getActivity().getApplicationContext();
			if (Utils.getNetworkType(appContext) == 0) {
				PropertyBag bag = new PropertyBag();
				bag.putInt("body_rid", R.string.err_body_server_disconnect);
				bag.putInt("ok_rid", R.string.label_ok);
				bag.putBoolean("cancelable", true);

				newCommand.step += 1;
				getBaseManager().alert(bag, new CallbackHolder(newCommand){
					@Override
					public void handleCode(int code, Object info) {
						Command command = (Command)info;

						MainView.this.thread.finish(command);
					}
				});
				return;

			}
			// A network is present, so the step goes straight to 2.
			nextStep = newCommand.step + 2;
			break;
		}

		case 1:
		case 3:
			return;

		case 2: {

			Context appContext1 = getActivity().getApplicationContext();
			String clipTicket = Preferences.getString(appContext1, "ClipTicket");

			if(clipTicket != null){
				newCommand.step += 1;

				//保存済みのチケットを確認する
				getBaseManager().api.enqueueVerifyTicket(clipTicket, new CallbackHolder(newCommand){
					@Override
					public void handlePair(Object resp, Object info) {
						Command command = (Command)info;

						if(resp != null) {
							ApiResponse apiResp = (ApiResponse) resp;
							if (apiResp.status == ApiResponse.ResultCode.Success && apiResp.data != null) {
								command.data.putObject("data", apiResp.data);
							}
						}
						command.step += 1;
					}
				});
				return;

			}
			// No stored ticket, so the step goes straight to 5 for the login popup.
			nextStep = newCommand.step + 3;
			break;
		}

		case 4: {
			byte[] data = (byte[])newCommand.data.get("data");
			// The ticket counts as valid only when the response says Success and
			// result_data.result is 1. Any other outcome breaks out and the ticket is dropped.
			loop: {
				if(data == null){
					break loop;
				}

				String jstr = new String(data);
				JsonStore jo = new JsonStore(jstr);
				String status = jo.getString("response_status");
				if(status == null || status.equals("Success") == false){
					break loop;
				}

				JsonStore resultJo = jo.getObject("result_data");
				if(resultJo == null || resultJo.getInt("result") != 1){
					break loop;
				}

				CallbackHolder callback = (CallbackHolder)newCommand.getArg(0);
				if(callback != null){
					callback.dispatch();
				}

				thread.finish(newCommand);
				return;
			}

			//無効なチケットを破棄する
			Preferences.remove(getActivity().getApplicationContext(), "ClipTicket");
			nextStep = newCommand.step + 1;
			break;
		}

		case 5: {
			CallbackHolder callback = (CallbackHolder)newCommand.getArg(0);
			// The popup gets a holder wrapping the original callback and dispatches it after
			// login. This command does not wait for the popup.
			getPopupManager().showClipLogin(this, new CallbackHolder(callback) {
				@Override
				public void handle(Object info) {
					CallbackHolder callback = (CallbackHolder)info;
					if(callback != null){
						callback.dispatch();
					}
				}
			});

			thread.finish(newCommand);
			return;
		}

		default:
			return;
		}
		newCommand.step = nextStep;
	}
	/**
	 * UploadCanvasToClip needs a stored ClipTicket and a confirmation. It then sends one multipart
	 * POST built across several updates: step 5 opens the connection, 6 writes form fields, 7
	 * writes meta.json, 8 writes one PNG per layer, 9 writes the thumbnail, and 10 ends the body
	 * and reads the response. Any failure sets error and jumps to 20, which releases the stream,
	 * connection and sheet and hides progress. The result alert follows at 22 and the finish at
	 * 24.
	 */
	private void runUploadClipStep(Command newCommand){
		//ClipStudioユーザのキャンバスをアップロードする.

		switch(newCommand.step){
		case 0: {

			Context appContext = getActivity().getApplicationContext();
			String ticket = Preferences.getString(appContext, "ClipTicket");

			// Without a stored ticket the command ends silently.
			if(ticket == null){
				thread.finish(newCommand);
				return;
			}
			newCommand.data.putString("clip_ticket", ticket);

			PropertyBag bag = new PropertyBag();
			bag.putInt("body_rid", R.string.alert_body_upload_to_clip_canvas);
			bag.putInt("ok_rid", R.string.label_ok);
			bag.putInt("cancel_rid", R.string.label_cancel);
			bag.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(bag, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;

					if(code == 1){
						command.step += 1;
						return;
					}
					MainView.this.thread.finish(command);
				}
			});
			return;
		}

		case 1:
		case 3:
			return;

		case 2: {
			String message = getResources().getString(R.string.label_uploading);

			newCommand.step += 1;
			getProgressView().show(message, new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {

					Command command = (Command)info;
					String canvasId = (String)command.getArg(0);
					List<String> canvasIds = new ArrayList<String>();
					canvasIds.add(canvasId);
					MainView.this.getBaseManager().getCanvasRec(canvasIds, null, null, 0, new CallbackHolder(command){
						@Override
						public void handlePair(Object canvasRecs, Object info) {
							Command command = (Command)info;
							List canvasInfos = (List)canvasRecs;
							if(canvasInfos != null && canvasInfos.size() > 0){
								command.data.putObject("canvas_rec", canvasInfos.get(0));
							}
							command.step += 1;
						}
					});
				}
			});
			return;
		}

		case 4: {
			//選択したキャンバスを読み込む

			String canvasId = (String)newCommand.getArg(0);
			CanvasInfo canvasInfo = (CanvasInfo)newCommand.data.get("canvas_rec");
			// A missing record or a failed sheet load is an error. The loaded sheet is kept in the
			// command data for steps 7 to 9 and destroyed at step 20.
			if(canvasInfo == null){
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
				return;
			}

			Sheet sheet = new Sheet();
			sheet.attach(null, canvasInfo.canvasSize, canvasInfo.canvasSizeDoubleDensity);
			if(!sheet.runLoad(canvasId, getActivity().documentPath)){
				sheet.destroy();
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
				return;
			}
			newCommand.data.putObject("sheet", sheet);
			newCommand.step += 1;
			return;
		}

		case 5: {

			// A fresh random boundary is made for each upload. Each part below starts with two
			// dashes and this boundary on its own line.
			String boundary = "*****" + UUID.randomUUID().toString() + "*****";
			newCommand.data.putString("boundary", boundary);

			String urlString = HttpCtrl.buildUrl("api/uploadcanvas");

			try {
				HttpURLConnection conn = (HttpURLConnection)new URL(urlString).openConnection();
				newCommand.data.putObject("conn", conn);

				// Connect and read timeouts of ten seconds each.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				// The stream and connection are stored so that step 20 can close them on any path.
				DataOutputStream os = new DataOutputStream(conn.getOutputStream());
				newCommand.data.putObject("os", os);

				newCommand.step += 1;

			} catch (Exception e) {
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
			}
			return;
		}

		case 6: {

			try {
				String boundary = newCommand.data.getString("boundary");
				DataOutputStream os = (DataOutputStream)newCommand.data.get("os");
				String clipTicket = newCommand.data.getString("clip_ticket");

				// Plain form fields: ticket, _client_version, an optional device_token, and os.
				// writeBytes keeps only the low byte of each char.
				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"ticket\"" + "\r\n");
				os.writeBytes("\r\n");
				os.writeBytes(clipTicket);
				os.writeBytes("\r\n");

				//バージョン等情報を追加する
				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"_client_version\"" + "\r\n");
				os.writeBytes("\r\n");
				os.writeBytes(getActivity().versionName);
				os.writeBytes("\r\n");

				if(getBaseManager().deviceKey != null) {
					os.writeBytes("--" + boundary + "\r\n");
					os.writeBytes("Content-Disposition: form-data; name=\"device_token\"" + "\r\n");
					os.writeBytes("\r\n");
					os.writeBytes(getBaseManager().deviceKey);
					os.writeBytes("\r\n");
				}

				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"os\"" + "\r\n");
				os.writeBytes("\r\n");
				os.writeBytes("android");
				os.writeBytes("\r\n");

				os.flush();
				newCommand.step += 1;

			} catch (Exception e) {
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
			}
			return;
		}

		case 7: {
			//meta.jsonをつくって送信する

			JsonStore metaJo = new JsonStore();
			// canvas_rec was non-null at step 4, or the run would have jumped to 20.
			CanvasInfo canvasRec = (CanvasInfo)newCommand.data.get("canvas_rec");

			metaJo.putString("title", canvasRec.title);
			// Width and height are the double-density size truncated to int.
			metaJo.putInt("width", (int)canvasRec.canvasSizeDoubleDensity.width);
			metaJo.putInt("height", (int)canvasRec.canvasSizeDoubleDensity.height);
			metaJo.putInt("dpi", 72);

			//layerInfosをつくる
			Sheet sheet = (Sheet)newCommand.data.get("sheet");

			int layerNum = sheet.getLayerCount();
			String titleForm = getResources().getString(R.string.label_clip_layer_name_form);
			// Indexed by blend mode ordinal, so ordinals 0 to 4 map to these names in order.
			String modeStrs[] = {"normal", "multiply", "screen", "add", "overlay", };

			List<JsonStore> layerInfos = new ArrayList<JsonStore>();
			for(int idx = 0; idx < layerNum; idx++){
				// Entries run from the highest layer index down. With three layers, layer01 is
				// index 2 and layer03 is index 0. Step 8 uses the same order, so file names match
				// these entries.
				Layer curLayer = sheet.getLayerAt(layerNum - idx - 1);

				JsonStore layerInfoJson = new JsonStore();
				layerInfoJson.putString("name", String.format(titleForm, idx + 1));
				layerInfoJson.putString("file", String.format("layer%02d", Integer.valueOf(idx + 1)) + ".png");
				// Integer division first truncates the opacity to a whole percent. Alpha 255 gives
				// 1.0; alpha 128 gives 12800 / 255 = 50 and so 0.5; alpha 200 gives 78 and so
				// 0.78.
				layerInfoJson.putFloat("opacity", curLayer.alpha * 100 / 255 / 100.0f);
				layerInfoJson.putString("mode", modeStrs[curLayer.blendMode.ordinal()]);
				layerInfoJson.putBoolean("visible", curLayer.visible);

				layerInfos.add(layerInfoJson);
			}

			// The meta document is assembled by hand as an object with canvas and layers keys,
			// with commas only between layer entries.
			StringBuffer buff = new StringBuffer();
			buff.append("{\"canvas\":");
			buff.append(metaJo.toString());
			buff.append(",\"layers\":[");

			int layersNum = layerInfos.size();
			for(int i = 0; i < layersNum; i++){
				buff.append(layerInfos.get(i).toString());

				if(i + 1 < layersNum){
					buff.append(",");
				}
			}
			buff.append("]}");

			try {
				// String.getBytes uses the platform default charset, so the title keeps its
				// non-ASCII characters, unlike text sent through writeBytes.
				byte[] cont = buff.toString().getBytes();
				String boundary = newCommand.data.getString("boundary");
				DataOutputStream os = (DataOutputStream)newCommand.data.get("os");

				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"meta\"; filename=\"meta.json\"" + "\r\n");
				os.writeBytes("Content-Type: application/json" + "\r\n");
				os.writeBytes("\r\n");
				os.write(cont);
				os.writeBytes("\r\n");

				os.flush();
				newCommand.step += 1;

			} catch (Exception e) {
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
			}
			return;
		}

		case 8: {
			//レイヤーを1枚ずつアップロードする

			int layerIdx = newCommand.data.incrementInt("layer_idx");
			Sheet sheet = (Sheet)newCommand.data.get("sheet");
			int layersNum = sheet.getLayerCount();
			if (layerIdx >= layersNum) {
				newCommand.step += 1;
				return;
			}

			Layer curLayer = sheet.getLayerAt(layersNum - layerIdx - 1);
			// A layer without a bitmap, a null PNG or a write exception each fail the whole
			// upload.
			if(curLayer.surface.hasBitmap()){

				String fileName = String.format("layer%02d", Integer.valueOf(layerIdx + 1));

				try {
					byte[] cont = curLayer.surface.toPngBytes();
					if(cont != null){
						String boundary = newCommand.data.getString("boundary");
						DataOutputStream os = (DataOutputStream) newCommand.data.get("os");

						os.writeBytes("--" + boundary + "\r\n");
						os.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + ".png\"" + "\r\n");
						os.writeBytes("Content-Type: image/png" + "\r\n");
						os.writeBytes("\r\n");
						os.write(cont);
						os.writeBytes("\r\n");

						os.flush();
						return;
					}
					newCommand.data.putBoolean("error", true);
					newCommand.step = 20;
					return;

				} catch (Exception e) {
				}
			}
			newCommand.data.putBoolean("error", true);
			newCommand.step = 20;
			return;
		}

		case 9: {
			//thumbnailを生成・アップロードする

			Sheet sheet = (Sheet)newCommand.data.get("sheet");

			// The render is fitted into 256 by 256 and rounded, then centered on a black square. A
			// fitted size of 256 by 192 gives offsets of 0 and 32.
			FloatSize thumbSize = Utils.fitSize(sheet.renderReso, new FloatSize(256.0f, 256.0f));
			thumbSize.round();
			BitmapCanvas workBitmap = sheet.renderComposite(thumbSize, true);

			//黒地の256x256の中央に配置する
			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);

			int thumbX = (int)((256.0f - thumbSize.width) / 2.0f);
			int thumbY = (int)((256.0f - thumbSize.height) / 2.0f);
			KKG.drawBitmapRegion(canvas, new FloatRect(thumbX, thumbY, thumbSize.width, thumbSize.height), workBitmap.getBitmap(), null, null);
			workBitmap.release();

			try {
				byte[] cont = KKG.toPng(bitmap);
				String boundary = newCommand.data.getString("boundary");
				DataOutputStream os = (DataOutputStream) newCommand.data.get("os");

				os.writeBytes("--" + boundary + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"thumbnail\"; filename=\"thumbnail.png\"" + "\r\n");
				os.writeBytes("Content-Type: image/png" + "\r\n");
				os.writeBytes("\r\n");
				os.write(cont);
				os.writeBytes("\r\n");

				os.flush();

			} catch (Exception e) {
				newCommand.data.putBoolean("error", true);
				newCommand.step = 20;
				return;
			}
			bitmap.recycle();

			newCommand.step += 1;
			return;
		}

		case 10: {
			//Uploadの完了を受け取る

			try {
				// The closing boundary is written and the stream closed. Removing os keeps step 20
				// from closing it a second time.
				String boundary = newCommand.data.getString("boundary");
				DataOutputStream os = (DataOutputStream) newCommand.data.get("os");
				HttpURLConnection conn = (HttpURLConnection) newCommand.data.get("conn");

				os.writeBytes("--" + boundary + "\r\n");
				os.flush();
				os.close();
				newCommand.data.remove("os");

				SerialBuffer sbuf = new SerialBuffer();
				InputStream is = null;
				try {
					is = conn.getInputStream();
					byte[] buff = new byte[4096];
					int readSize = 0;

					// Reads until read returns -1. A read exception closes the stream and leaves
					// whatever was already read for parsing.
					while(readSize != -1){
						readSize = is.read(buff);
						if(readSize > 0) {
							sbuf.writeByteRange(buff, 0, readSize);
						}
					}
					is.close();

				} catch (Exception e) {
					if(is != null){
						try{
							is.close();
						} catch (Exception e2){
						}
					}
				}

				// Success only when the body parses with response_status Success and
				// result_data.result 1. An empty or unparsable body counts as an error.
				boolean succeeded = false;
				try {
					JsonStore jo = new JsonStore(sbuf);
					String status = jo.getString("response_status");
					if(status != null && status.equals("Success")){
						JsonStore resultJo = jo.getObject("result_data");
						if(resultJo != null && resultJo.getInt("result") == 1){
							succeeded = true;
						}
					}
				} catch (Exception e) {
				}

				newCommand.data.putBoolean("error", !succeeded);

			} catch (Exception e) {
				newCommand.data.putBoolean("error", true);
			}
			// Success or not, step 20 releases everything.
			newCommand.step = 20;
			return;
		}

		// Each resource is released only when present, because a failure can come before it was
		// created. Removing the keys means a later look finds nothing left to release.
		case 20: {
			//Upload用の領域を解放する

			DataOutputStream os = (DataOutputStream)newCommand.data.get("os");
			if(os != null){
				try {
					os.close();
				} catch (Exception e) {
				}
				newCommand.data.remove("os");
			}
			HttpURLConnection conn = (HttpURLConnection)newCommand.data.get("conn");
			if(conn != null){
				try{
					conn.disconnect();
				}catch(Exception e){
				}
				newCommand.data.remove("conn");
			}
			Sheet sheet = (Sheet)newCommand.data.get("sheet");
			if(sheet != null){
				sheet.destroy();
				newCommand.data.remove("sheet");
			}

			newCommand.step += 1;
			getProgressView().hide(new CallbackHolder(newCommand){
				@Override
				public void handle(Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 21:
		case 23:
			return;

		case 22: {

			// Requests garbage collection after the sheet and bitmaps are released, before the
			// result alert.
			System.gc();

			int reqRid = !newCommand.data.getBoolean("error") ? R.string.success_body_upload_to_clip_canvas : R.string.err_body_upload_canvas;

			PropertyBag bag = new PropertyBag();
			bag.putInt("body_rid", reqRid);
			bag.putInt("ok_rid", R.string.label_ok);
			bag.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(bag, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;
					command.step += 1;
				}
			});
			return;
		}

		case 24:
			thread.finish(newCommand);
			return;

		default:
			return;
		}
	}

	/**
	 * PurgeList takes a bit flag as arg 0. 0x200 closes the top popup first; 1, 2, 4 and 8 purge
	 * the Online, Ranking, Local and Extra lists; 0x100 reloads the current page. Each stage is an
	 * even step: a set bit waits at the next odd step for its callback, and a clear bit adds 2 at
	 * the bottom, so every stage moves the step by two. For example, 779 is 0x200 | 0x100 | 8 | 2
	 * | 1, which closes the popup, purges all lists except Local and reloads the current page.
	 */
	private void runPurgeListStep(Command newCommand){
		//リストを強制更新する

		switch(newCommand.step){
		case 0:
			if( (((Integer)newCommand.getArg(0)).intValue() & 0x200) != 0) {
				newCommand.step += 1;
				getPopupCtrl().closePopup(true, new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;

		case 1:
		case 3:
		case 5:
		case 7:
		case 9:
		case 11:
			return;

		case 2:
			if( (((Integer)newCommand.getArg(0)).intValue() & 1) != 0) {
				newCommand.step += 1;
				((MainPageOnline)getPage(PageKind.Online)).enqueuePurgeList(new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;

		case 4:
			if( (((Integer)newCommand.getArg(0)).intValue() & 2) != 0) {
				newCommand.step += 1;
				((MainPageRanking)getPage(PageKind.Ranking)).purgeList(new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;

		case 6:
			if( (((Integer)newCommand.getArg(0)).intValue() & 4) != 0) {
				newCommand.step += 1;
				((MainPageLocal)getPage(PageKind.Local)).purgeList(new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;

		case 8:
			if( (((Integer)newCommand.getArg(0)).intValue() & 8) != 0) {
				newCommand.step += 1;
				((MainPageExtra)getPage(PageKind.Extra)).purgeList(new CallbackHolder(newCommand){
					@Override
					public void handle(Object info) {
						Command command = (Command)info;
						command.step += 1;
					}
				});
				return;
			}
			break;

		case 10:
			if( (((Integer)newCommand.getArg(0)).intValue() & 0x100) != 0) {
				//現在のページを読み直す

				MainPageBase pageView = getPageCurrent();
				if(pageView != null) {
					// The reload depends on the page kind. Online reloads its list, and Ranking
					// reloads its current period and cursor. Extra reloads only when its top
					// sub-page is the MyPage. Local, or no current page, skips straight on.
					switch (pageView.pageListener) {
					case Online:
						newCommand.step += 1;
						((MainPageOnline) pageView).enqueueListLoad(0, 100, null, true, false, new CallbackHolder(newCommand){
							@Override
							public void handleFlag(boolean accepted, Object info) {
								Command command = (Command)info;
								command.step += 1;
							}
						});
						return;

					case Ranking: {
						newCommand.step += 1;
						MainPageRanking pageRanking = (MainPageRanking) pageView;
						pageRanking.loadRanking(pageRanking.period, pageRanking.cursor, MainPageRanking.SlideDirection.Up, null, new CallbackHolder(newCommand){
							@Override
							public void handleFlag(boolean accepted, Object info) {
								Command command = (Command)info;
								command.step += 1;
							}
						});
						return;
					}

					case Extra: {
						MainPageExtraPageBase pageExtraPage = ((MainPageExtra)pageView).getPageTop();
						if(pageExtraPage != null && pageExtraPage.entryType == MainPageExtra.PageType.MyPage){
							newCommand.step += 1;
							MainPageExtraPageMyPage pageMypage = (MainPageExtraPageMyPage)pageExtraPage;
							getPopupManager().loadUserProfList(pageMypage.getUserProfView(), 0, 50, pageMypage.pendingUserName, null, true, new CallbackHolder(newCommand){
								@Override
								public void handlePair(Object accepted, Object info) {
									Command command = (Command)info;
									command.step += 1;
								}
							});
							return;
						}
						break;
					}

					default:
						break;
					}
				}
			}
			break;

		case 12:
			if(newCommand.callback != null){
				newCommand.callback.dispatch();
			}
			thread.finish(newCommand);
			return;

		default:
			return;
		}
		newCommand.step += 2;
	}

	/**
	 * IntentLaunchCanvas runs at step 0 only, with args canvas id, mode, name and message.
	 * DrawLive without a login shows the login popup: success hands the bag to the closer, and
	 * rejection closes the view only when alertPending is set. Every other case hands the bag to
	 * the closer at once, whose step 5 posts LaunchCanvas.
	 */
	private void runIntentLaunchCanvasStep(Command newCommand){
		//直接にキャンバスを開く

		if(newCommand.step != 0){
			return;
		}

		String canvasId = (String)newCommand.getArg(0);
		CanvasMode canvasMode = (CanvasMode)newCommand.getArg(1);
		String canvasName = (String)newCommand.getArg(2);
		String message = (String)newCommand.getArg(3);

		PropertyBag bag = new PropertyBag();
		bag.putString("canvas_id", canvasId);
		bag.putObject("canvas_mode", canvasMode);
		bag.putString("canvas_name", canvasName);
		bag.putString("message", message);

		if(canvasMode == CanvasMode.DrawLive && getBaseManager().accountManager.isLoggedIn() == false){

			//ログインポップアップを出す

			CallbackHolder accCallback = new CallbackHolder(bag){
				@Override
				public void handle(Object info) {
					PropertyBag bag = (PropertyBag)info;
					MainView.this.setCloser(ViewAction.LaunchCanvas, bag);
				}
			};

			CallbackHolder rejCallback = new CallbackHolder(null){
				@Override
				public void handle(Object info) {
					if(MainView.this.alertPending){
						MainView.this.setCloser(ViewAction.IgnoreAlert, null);
					}
				}
			};

			getPopupManager().showTwLogin(this, accCallback, rejCallback);

		}else{
			setCloser(ViewAction.LaunchCanvas, bag);
		}

		thread.finish(newCommand);
	}
	/**
	 * Asks before drawing on an online canvas. Code 1 moves to step 2, which posts the DrawLive
	 * launch with resume info; anything else finishes from the alert callback.
	 */
	private void runConfirmOnlineDrawStep(Command newCommand){

		switch(newCommand.step){
		case 0: {

			PropertyBag bag = new PropertyBag();
			bag.putInt("body_rid", R.string.alert_body_confirm_online_draw_canvas);
			bag.putInt("ok_rid", R.string.label_yes);
			bag.putInt("cancel_rid", R.string.label_no);
			bag.putBoolean("cancelable", true);

			newCommand.step += 1;
			getBaseManager().alert(bag, new CallbackHolder(newCommand){
				@Override
				public void handleCode(int code, Object info) {
					Command command = (Command)info;

					if(code == 1){
						command.step += 1;
						return;
					}
					MainView.this.thread.finish(command);
				}
			});
			break;
		}

		case 1:
			break;

		case 2: {

			String canvasId = (String)newCommand.getArg(0);
			enqueueLaunchCanvas(CanvasMode.DrawLive, canvasId, null, buildResumeInfo(canvasId), null, null, null);

			thread.finish(newCommand);
			return;
		}

		default:
			return;
		}
	}

	/**
	 * The listener callbacks below share a guard. While hasPendingWork is true the input is
	 * dropped; otherwise a command is posted, here a non-animated ClosePopup.
	 */
	@Override
	public void onShowStart() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onCancel() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onReportClosed() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	public void onCloseOnlineInfo() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	/**
	 * Posts CloseMain; onFinishUpdate calls this at closer step 5 for any action other than
	 * LaunchCanvas.
	 */
	public void closeMain(){
		//メイン画面を閉じる

		Command command = Command.create(Procedure.toOrdinal(Procedure.CloseMain));
		thread.post(command);
	}

	@Override
	public void onClose() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onShowEnd() {

		if(hasPendingWork()){
			return;
		}

		CallbackHolder callback = new CallbackHolder(null){
			@Override
			public void handle(Object info) {
				// The cast holds because currentPage is checked when the callback runs, after the
				// logout has finished.
				if(MainView.this.currentPage == PageKind.Extra){
					MainPageExtra pageView = (MainPageExtra)MainView.this.getPageCurrent();
					pageView.popPage(true);
				}
			}
		};
		// The profile's logout button: the logout closes the popup itself. Once it is done, the
		// Extra page's stack is popped, but only if Extra is still current.
		twLogout(callback);
	}

	@Override
	public void onHideStart() {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showFollowList(this);
	}

	@Override
	public void onStart() {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showFollowerList(this);
	}

	@Override
	public void onEnd() {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showNoticeList(this);
	}

	@Override
	public void close() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void closeFollowerList() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onCancelInput() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onLocalCanvasNewClosed() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	@Override
	public void onOpen() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	/**
	 * Returns null for Auto, for Unknown, before attach, and also when the weak reference's page
	 * is gone.
	 */
	public MainPageBase getPage(PageKind pageKind){
		int idx = pageKind.ordinal();
		if(idx >= 0 && idx < pages.size()){
			return pages.get(idx).get();
		}
		return null;
	}

	/**
	 * The flag bits are decoded by runPurgeListStep.
	 */
	public void purgeList(int flag, CallbackHolder callback){
		//リストを更新させる

		Command command = Command.create(Procedure.toOrdinal(Procedure.PurgeList));
		command.addArg(flag);
		command.callback = callback;
		thread.post(command);
	}

	/**
	 * Only the storage request is handled. initDeviceUuid is called whatever grantResults contain,
	 * which covers the step 12 that startup skipped when it requested the permission.
	 */
	@Override
	public void onPermissionsEvent(int rc, String[] permissions, int[] grantResults) {

		if (permissions != null && grantResults != null && rc < PermissionRequest.values().length) {
			PermissionRequest reqRc = PermissionRequest.values()[rc];
			switch(reqRc) {
			case WriteExternalStorage:
				getBaseManager().initDeviceUuid();
				break;

			default:
				return;
			}
		}
	}

	/**
	 * Validation and the login check happen in the posted NewOnlineCanvasStart command.
	 */
	@Override
	public void onLaunch(String title, int pmax, String[] tagNames, boolean withTweet, JsonStore layersInfoJo, StateRecord entryboardRec, boolean disableMutualFollow) {

		if(hasPendingWork()){
			return;
		}

		startNewOnlineCanvas(title, pmax, tagNames, withTweet, layersInfoJo, entryboardRec, disableMutualFollow);
	}

	@Override
	public void onCreate(String title, CanvasInfo.CanvasType kind) {

		if(hasPendingWork()){
			return;
		}

		createAndLaunchLocalCanvas(title, kind);
	}

	/**
	 * Args 0 and 1 are read by runIntentCreateStep: the ticket at step 0 and the entry-board
	 * record at step 2.
	 */
	public void intentCreate(String ticket, StateRecord entryboardRec){
		//直接にキャンバスをつくる

		Command command = Command.create(Procedure.toOrdinal(Procedure.IntentCreate));
		command.addArg(ticket);
		command.addArg(entryboardRec);
		thread.post(command);
	}
	public void intentLaunchCanvas(String canvasId, CanvasMode canvasMode, String name, String message){
		//直接にキャンバスを開く

		Command command = Command.create(Procedure.toOrdinal(Procedure.IntentLaunchCanvas));
		command.addArg(canvasId);
		command.addArg(canvasMode);
		command.addArg(name);
		command.addArg(message);
		thread.post(command);
	}

	/**
	 * Result of the ClipLogin popup. A ticket means success: the popup closes first, and the
	 * ticket is stored and the after-login callback run only once the close completes. A null
	 * ticket shows a failure alert, after which the login page is reloaded in the ClipLogin popup
	 * if it is still open.
	 */
	@Override
	public void onInput(String ticket, CallbackHolder callback) {

		if(ticket != null){
			//ログイン成功時

			PropertyBag bag = new PropertyBag();
			bag.putString("ticket", ticket);
			bag.putObject("after_login_procedure", callback);

			closePopup(false, new CallbackHolder(bag){
				@Override
				public void handle(Object info) {
					PropertyBag bag = (PropertyBag)info;
					String ticket = bag.getString("ticket");

					Preferences.putString(MainView.this.getActivity().getApplicationContext(), "ClipTicket", ticket);
					CallbackHolder callback = (CallbackHolder)bag.get("after_login_procedure");
					if(callback != null){
						callback.dispatch();
					}
				}
			});
			return;
		}

		//ログイン失敗時

		PropertyBag bag = new PropertyBag();
		bag.putInt("body_rid", R.string.label_login_fail);
		bag.putInt("ok_rid", R.string.label_ok);
		bag.putBoolean("cancelable", true);

		getBaseManager().alert(bag, new CallbackHolder(null){
			@Override
			public void handleCode(int code, Object info) {

				PostedCallback postedCallback = new PostedCallback();
				postedCallback.postCallback(MainView.this.getActivity().handler, new CallbackHolder(null){
					@Override
					public void handle(Object info) {
						ClipLoginPopup popup = (ClipLoginPopup)MainView.this.getPopupCtrl().findPopup(PopupCtrl.PopupType.ClipLogin);
						if(popup != null){
							popup.loadLoginPage();
						}
					}
				});
			}
		});
	}

	public void enqueueUploadTinami(String canvasId, GalleryItem galleryItem, CallbackHolder callback){
		//TINAMIへのアップロードを挿入する

		Command command = Command.create(Procedure.toOrdinal(Procedure.UploadCanvasToTinami));
		command.addArg(canvasId);
		command.addArg(galleryItem);
		command.callback = callback;
		thread.post(command);
	}

	/**
	 * Binds the four pages, hidden, and the four footer buttons in ordinal order. It sets
	 * currentPage to Unknown so that the first change zooms in, then posts OpenMain and activates
	 * the thread. The launch-argument test below must match startup step 0, which decides whether
	 * a page is ever shown.
	 */
	@Override
	public void attach(ActivityBase base) {
		super.attach(base);

		for(int i = 0; i < pageViewIds.length; i++){
			MainPageBase page = (MainPageBase)findViewById(pageViewIds[i]);
			pages.add(new WeakReference<MainPageBase>(page));
			page.attach(this);
			page.setVisibility(View.INVISIBLE);
		}
		currentPage = PageKind.Unknown;

		LinearLayout footerLayout = (LinearLayout)findViewById(R.id.main_footer);
		footerLayoutRef = new WeakReference<>(footerLayout);
		for(int i = 0; i < FooterTab.values().length; i++){
			FooterTab tab = FooterTab.values()[i];
			MainFooterBtn btn = (MainFooterBtn)findViewById(tab.viewId);
			btn.bind(this, i, tab.iconRes, tab.labelRes);
			footerButtons.add(new WeakReference<MainFooterBtn>(btn));
		}

		//起動引数がある場合は画面を隠しておく
		DeliveryData delivery = getActivity().delivery;
		if(delivery.relaunchCanvasId != null || delivery.state != null || delivery.createTicket != null || delivery.canvasId != null){
			footerLayout.setVisibility(View.INVISIBLE);
			if(headerRef != null){
				headerRef.get().setVisibility(View.INVISIBLE);
			}
		}

		openMainFlow();
		thread.activate();
	}

	public void shareCanvasDefault(CanvasInfo canvasRec){

		if(hasPendingWork()){
			return;
		}
		shareCanvas(canvasRec, true);
	}
	/**
	 * Arg 1 picks online or local share sources in runShareCanvasStep.
	 */
	public void shareCanvas(CanvasInfo canvasRec, boolean isOnline){
		//キャンバスをシェアする

		Command command = Command.create(Procedure.toOrdinal(Procedure.ShareCanvas));
		command.addArg(canvasRec);
		command.addArg(isOnline);
		thread.post(command);
	}
	public void addFollow(UserInfo userInfo){
		//Followを追加する

		Command command = Command.create(Procedure.toOrdinal(Procedure.AddFollow));
		command.addArg(userInfo);
		thread.post(command);
	}

	/**
	 * follow true adds the follow, false removes it.
	 */
	@Override
	public void updateState(UserInfo userInfo, boolean follow) {

		if(hasPendingWork()){
			return;
		}
		if(follow){
			addFollow(userInfo);
			return;
		}
		removeFollow(userInfo);
	}

	/**
	 * Handles intents that arrive while this view runs. They are ignored once a closer is set. One
	 * field is handled per call, in the order state, createTicket, canvasId, and each is cleared
	 * after use. relaunchCanvasId is not handled here, and alertPending is left as it is.
	 */
	@Override
	public void onNewDelivery(DeliveryData delivery) {

		if(closer == null){
			if(delivery.state != null){
				intentCreate(delivery.state.name, delivery.state);
				delivery.state = null;
				return;
			}
			if(delivery.createTicket != null){
				intentCreate(delivery.createTicket, null);
				delivery.createTicket = null;
				return;
			}
			if(delivery.canvasId != null){
				intentLaunchCanvas(delivery.canvasId, delivery.mode, delivery.canvasName, delivery.message);
				delivery.canvasId = null;
			}
		}
	}

	@Override
	public void requestPlay(CanvasMode canvasMode, String canvasId){

		if(hasPendingWork()){
			return;
		}
		launchCanvasByMode(canvasMode, canvasId);
	}
	/**
	 * The argument order must match the getArg indices 0 to 6 in runLaunchCanvasStep.
	 */
	public void enqueueLaunchCanvas(CanvasMode canvasMode, String canvasId, CanvasInfo canvasInfo, SavedState resumeInfo, JsonStore layersInfoJo, String name, String message){
		//描画・再生画面を開く

		Command command = Command.create(Procedure.toOrdinal(Procedure.LaunchCanvas));
		command.addArg(canvasMode);
		command.addArg(canvasId);
		command.addArg(canvasInfo);
		command.addArg(resumeInfo);
		command.addArg(layersInfoJo);
		command.addArg(name);
		command.addArg(message);
		thread.post(command);
	}
	public void twLogout(CallbackHolder callback){

		Command command = Command.create(Procedure.toOrdinal(Procedure.TwLogout));
		command.callback = callback;
		thread.post(command);
	}

	@Override
	public void setLoadListener(PropertyBag args){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showPlayerMenu(this, args);
	}

	@Override
	public void onLoginSucceeded(PropertyBag loginBag, CallbackHolder callback) {

		if(hasPendingWork()){
			return;
		}
		twLogin(loginBag, callback);
	}

	/**
	 * Pending work blocks only a follow-navigation scroll.
	 */
	@Override
	public void scrollTo(FollowerListPopup popup, int page, int canvasIndex, ScrollPosition scrollPos, boolean animated, boolean followNav, CallbackHolder callback) {

		if(followNav && hasPendingWork()){
			return;
		}
		getPopupManager().showFollowerListLoad(popup, page, canvasIndex, scrollPos, animated, callback);
	}

	@Override
	public void onTypePaneClick(LocalCanvasNewPopup popup){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showLocalCanvasTypeList(popup);
	}

	@Override
	public void onTypeSelected(LocalCanvasNewPopup popup, CanvasInfo.CanvasType type) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().hideLocalCanvasTypeList(popup, type);
	}

	@Override
	public void onAddTag(TagTable tagTable, String tag) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().addTagCanvas(tagTable, tag, null);
	}

	@Override
	public void addTag(TagTable tagTable, String tag, String hint) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().addTagCanvas(tagTable, tag, hint);
	}

	/**
	 * These tutorial callbacks check only the popup manager's busy state, not hasPendingWork.
	 * showPage checks it only when blocksAnim is set.
	 */
	@Override
	public void showPage(TutorialPopup popup, int page, TutorialPopup.PageTransition transAnim, boolean blocksAnim) {

		if(blocksAnim && getPopupManager().isBusy()){
			return;
		}
		getPopupManager().showTutorialPage(popup, page, transAnim);
	}

	@Override
	public void setAgreed(TutorialPopup popup, boolean isAgreed) {

		if(getPopupManager().isBusy()){
			return;
		}
		getPopupManager().showTutorialAgreement(popup, isAgreed);
	}

	@Override
	public void showPopup(UserProfPopup popup) {
		getPopupManager().requestCheckNotice(popup);
	}

	@Override
	public void loadPage(UserProfView view, int pageIdx, int count, String userId,
			ScrollPosition scrollPos, boolean animated, boolean blocksAnim,
			CallbackHolder callback) {

		if(blocksAnim && hasPendingWork()){
			return;
		}
		getPopupManager().loadUserProfList(view, pageIdx, count, userId, scrollPos, animated, callback);
	}

	@Override
	public void setView(UserProfView view, UserProfView.PageType viewType) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().changeUserProfPage(view, viewType);
	}

	@Override
	public void onReport(ReportProblemView reportView, String reportText) {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
		getPopupManager().showReportProblem(reportView, null, reportText);
	}

	@Override
	public void reportProblem(ReportProblemView view, String requestBody, String targetName) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showReportProblem(view, requestBody, targetName);
	}

	@Override
	public void sendReport(ReportProblemView view, boolean isSending) {
		getPopupManager().requestCloseReport(view, isSending);
	}

	/**
	 * animated becomes arg 0 for runClosePopupStep; the callback runs after the close completes.
	 */
	public void closePopup(boolean animated, CallbackHolder callback){
		//ポップアップを閉じる

		Command command = Command.create(Procedure.toOrdinal(Procedure.ClosePopup));
		command.addArg(animated);
		command.callback = callback;
		thread.post(command);
	}

	@Override
	public boolean onInputBoxResult(InputBoxPopup.InputBoxType inputType, String text, boolean flag, String target) {

		if(hasPendingWork()){
			return false;
		}
		closePopup(false, null);
		switch(inputType){
		case GifTweet:
			getBaseManager().sendGifTweet(target, text, null);
			return true;

		default:
			return true;
		}
	}

	/**
	 * Without a popup, the current page saves its state with the canvas id. With a popup, the page
	 * saves without the id, and the top popup records its type and the id in popupArgs, which
	 * startup step 18 uses to reopen UserProf or NoticeList. A current page must exist.
	 */
	public SavedState buildResumeInfo(String canvasId){
		//復帰情報を組み立てる

		SavedState resumeInfo = new SavedState();
		MainPageBase curPage = getPageCurrent();
		PopupBase topPopup = getPopupCtrl().getPopupTop();
		if(topPopup == null){
			curPage.saveState(resumeInfo, canvasId);
			return resumeInfo;
		}

		//ポップアップの復帰情報も保存する
		curPage.saveState(resumeInfo, null);
		resumeInfo.popupArgs = new PopupArgs();
		topPopup.applyMenuType(resumeInfo.popupArgs, canvasId);
		return resumeInfo;
	}

	public void startNewOnlineCanvas(String title, int pmax, String[] tagNames, boolean withTweet, JsonStore layersInfoJo, StateRecord entryboardRec, boolean disableMutualFollow){
		//新規オンラインキャンバスを開始する

		Command command = Command.create(Procedure.toOrdinal(Procedure.NewOnlineCanvasStart));
		command.addArg(title);
		command.addArg(pmax);
		command.addArg(tagNames);
		command.addArg(withTweet);
		command.addArg(layersInfoJo);
		command.addArg(entryboardRec);
		command.addArg(disableMutualFollow);
		thread.post(command);
	}
	public void createAndLaunchLocalCanvas(String canvasName, CanvasInfo.CanvasType canvasType){
		//ローカルキャンバスを新規作成して開く

		Command command = Command.create(Procedure.toOrdinal(Procedure.CreateAndLaunchLocalCanvas));
		command.addArg(canvasName);
		command.addArg(canvasType);
		thread.post(command);
	}

	@Override
	public void updateItem(CanvasInfo canvasRec){

		if(hasPendingWork()){
			return;
		}
		shareCanvas(canvasRec, true);
	}
	public void removeFollow(UserInfo userInfo){
		//Followを削除する

		Command command = Command.create(Procedure.toOrdinal(Procedure.RemoveFollow));
		command.addArg(userInfo);
		thread.post(command);
	}
	/**
	 * DrawLive asks for confirmation first when logged in. When not logged in, a successful login
	 * launches directly without that confirmation. Other modes launch at once with resume info.
	 */
	public void launchCanvasByMode(CanvasMode canvasMode, String canvasId){
		//CanvasModeにもとづいてキャンバスを開く

		if(hasPendingWork()){
			return;
		}

		switch(canvasMode){
		case DrawLive: {
			if(getBaseManager().accountManager.isLoggedIn()) {
				enqueueConfirmOnlineDraw(canvasId);
				return;
			}

			//ログイン後に開く
			CallbackHolder callback = new CallbackHolder(canvasId){
				@Override
				public void handle(Object info) {
					String canvasId = (String)info;
					MainView.this.enqueueLaunchCanvas(CanvasMode.DrawLive, canvasId, null, MainView.this.buildResumeInfo(canvasId), null, null, null);
				}
			};
			getPopupManager().showTwLogin(this, callback, null);
			return;
		}

		default:
			enqueueLaunchCanvas(canvasMode, canvasId, null, buildResumeInfo(canvasId), null, null, null);
			return;
		}
	}

	@Override
	public void onClose(CallbackHolder callback) {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, callback);
	}

	@Override
	public void submitReport(PropertyBag args){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showPlayerMenu(this, args);
	}

	public void twLogin(PropertyBag loginBag, CallbackHolder callback){

		Command command = Command.create(Procedure.toOrdinal(Procedure.TwLogin));
		command.addArg(loginBag);
		command.callback = callback;
		thread.post(command);
	}

	@Override
	public void onRemoveTag(TagTable tagTable, String tag) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().removeTagCanvas(tagTable, tag, null);
	}

	@Override
	public void removeTag(TagTable tagTable, String tag, String hint) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().removeTagCanvas(tagTable, tag, hint);
	}

	@Override
	public void hidePopup(UserProfPopup popup) {
		getPopupManager().requestReadNotice(popup);
	}

	@Override
	public void setReportState(ReportProblemView view, boolean isSending) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().requestCloseReport(view, isSending);
	}

	public void openUserProf(String userId){
		//ユーザプロフィールを開く

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}
	/**
	 * The argument order must match the getArg indices in runCreateOnlineCanvasStep.
	 */
	public void createAndLaunchOnlineCanvas(String title, int pmax, String[] tagNames, boolean withTweet, JsonStore layersInfoJo, StateRecord entryboardRec, boolean disableMutualFollow){
		//オンラインキャンバスを作成して開く

		Command command = Command.create(Procedure.toOrdinal(Procedure.CreateAndLaunchOnlineCanvas));
		command.addArg(title);
		command.addArg(pmax);
		command.addArg(tagNames);
		command.addArg(withTweet);
		command.addArg(layersInfoJo);
		command.addArg(entryboardRec);
		command.addArg(disableMutualFollow);
		thread.post(command);
	}

	/**
	 * The popup closes at once. On a successful block a toast is shown, and purgeList(779) closes
	 * any popup, purges the Online, Ranking and Extra lists and reloads the current page.
	 */
	@Override
	public void onSubmit(String userId, String reason) {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
		getBaseManager().addBlockUser(userId, reason, new CallbackHolder(null){
			@Override
			public void handleFlag(boolean result, Object info) {
				if(result){
					MainView.this.getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Lower,
							MainView.this.getResources().getString(R.string.label_blocked), 3000);
					MainView.this.purgeList(779, null);
				}
			}
		});
	}

	@Override
	public void deleteCanvas(CanvasInfo canvasRec) {

		if(hasPendingWork()){
			return;
		}
		deleteOnlineCanvas(canvasRec);
	}

	/**
	 * The avatarUrl key in followList decides the direction: absent means follow, present means
	 * unfollow.
	 */
	@Override
	public void toggleFollow(UserInfo userInfo) {

		if(hasPendingWork()){
			return;
		}
		if(!getBaseManager().followList.containsKey(userInfo.avatarUrl)){
			addFollow(userInfo);
			return;
		}
		removeFollow(userInfo);
	}

	@Override
	public void onLoginFailed(CallbackHolder callback) {
		closePopup(false, callback);
	}

	/**
	 * The popup closes first. Its callback then shows the success message for code 1 and the error
	 * message for any other code.
	 */
	@Override
	public void onProgress(int code) {
		//アップロード結果を表示する

		closePopup(false, new CallbackHolder(Integer.valueOf(code)){
			@Override
			public void handle(Object info) {
				int code = (Integer)info;

				PropertyBag args = new PropertyBag();
				args.putInt("body_rid", code == 1 ? R.string.alert_body_success_upload_creatubbles : R.string.alert_body_err_upload_creatubbles);
				args.putInt("ok_rid", R.string.label_ok);
				args.putBoolean("cancelable", true);

				MainView.this.getBaseManager().alert(args, null);
			}
		});
	}

	public void openCanvasInfo(String canvasId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showOnlineCanvasInfo(this, canvasId);
	}
	public void deleteOnlineCanvas(CanvasInfo canvasRec){
		//オンラインキャンバスを削除する

		Command command = Command.create(Procedure.toOrdinal(Procedure.DeleteOnlineCanvas));
		command.addArg(canvasRec);
		thread.post(command);
	}

	@Override
	public void toggleFollowInFollowerList(UserInfo userInfo) {

		if(hasPendingWork()){
			return;
		}
		if(!getBaseManager().followList.containsKey(userInfo.avatarUrl)){
			addFollow(userInfo);
			return;
		}
		removeFollow(userInfo);
	}

	public void openClipLogin(CallbackHolder callback){
		//ClipStudioアカウントログイン

		Command command = Command.create(Procedure.toOrdinal(Procedure.OpenClipLogin));
		command.addArg(callback);
		thread.post(command);
	}

	public MainFooterBtn getFooterButton(int index){
		if(index >= 0 && index < footerButtons.size()){
			return footerButtons.get(index).get();
		}
		return null;
	}

	@Override
	public void openProfileFromFollowList(String userId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}

	@Override
	public void followUser(UserInfo userInfo) {

		if(hasPendingWork()){
			return;
		}
		if(!getBaseManager().followList.containsKey(userInfo.avatarUrl)){
			addFollow(userInfo);
			return;
		}
		removeFollow(userInfo);
	}

	/**
	 * Tap indices match FooterTab order; any other index is ignored.
	 */
	public void onFooterTap(int index) {

		if(hasPendingWork()){
			return;
		}
		Utils.logMessage(logTag, "footer btn " + index);

		PageKind nextPage;
		switch(index){
		case 0: nextPage = PageKind.Online; break;
		case 1: nextPage = PageKind.Ranking; break;
		case 2: nextPage = PageKind.Local; break;
		case 3: nextPage = PageKind.Extra; break;
		default: return;
		}
		enqueuePageChange(nextPage, null);
	}

	@Override
	public void openReport(String url){

		if(hasPendingWork()){
			return;
		}
		Utils.openUrl(getActivity(), url);
	}

	@Override
	public void destroy() {
		thread.stopThread();
		for(int i = 0; i < pages.size(); i++){
			pages.get(i).get().onCreate();
		}
		for(int i = 0; i < footerButtons.size(); i++){
			footerButtons.get(i).get().unbind();
		}
		super.destroy();
	}

	@Override
	public void openSettings(String canvasId) {

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showOnlineCanvasInfo(this, canvasId);
	}

	public MainPageBase getPageCurrent(){
		return getPage(currentPage);
	}

	@Override
	public void heartCanvas(String canvasId){

		if(hasPendingWork()){
			return;
		}
		requestAddHeart(canvasId);
	}

	@Override
	public void searchTag(String tagName){

		if(hasPendingWork()){
			return;
		}
		requestSearchTag(tagName);
	}

	@Override
	public void openProfileFromFollowerList(String userId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}

	/**
	 * Always consumes the key. The base view, then the current page, get the first chance; only
	 * when neither goes back does the view close with IgnoreAlert.
	 */
	@Override
	public boolean onBackKey() {

		if(super.onBackKey()){
			return true;
		}

		MainPageBase pageCurrent = getPageCurrent();
		if(pageCurrent != null && pageCurrent.canGoBack()){
			return true;
		}

		//ページで戻れない場合は終了する
		setCloser(ViewAction.IgnoreAlert, null);
		return true;
	}

	@Override
	public void openHelp(String canvasId){

		if(hasPendingWork()){
			return;
		}
		requestAddHeart(canvasId);
	}

	/**
	 * Restarts the current page and resumes the top popup, if any; the follow procedures call it
	 * after a change.
	 */
	public void refresh() {
		MainPageBase pageCurrent = getPageCurrent();
		if(pageCurrent != null){
			pageCurrent.onStart();
		}
		PopupBase popupTop = getPopupCtrl().getPopupTop();
		if(popupTop != null){
			popupTop.onResume();
		}
	}

	@Override
	public void showPlayer(String userId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}

	@Override
	public void onOpenUrl(String canvasId){

		if(hasPendingWork()){
			return;
		}
		enqueueLaunchCanvas(CanvasMode.PlayAuto, canvasId, null, buildResumeInfo(canvasId), null, null, null);
	}

	@Override
	public void openProfile(String userId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}

	@Override
	public void onOpenMedia(String userId){

		if(hasPendingWork()){
			return;
		}
		getPopupManager().showUserProf(this, userId, null);
	}

	public void requestAddHeart(String canvasId){
		//ハートを追加する要求.

		Command command = Command.create(Procedure.toOrdinal(Procedure.AddHeart));
		command.addArg(canvasId);
		thread.post(command);
	}
	public void requestSearchTag(String tagName){
		//タグを検索させる

		Command command = Command.create(Procedure.toOrdinal(Procedure.SearchTagName));
		command.addArg(tagName);
		thread.post(command);
	}

	@Override
	public void onStartPressed() {

		// The startup command waits at the head of the thread for this close, so it goes to the
		// popup control directly, like the other tutorial requests.
		if(getPopupManager().isBusy()){
			return;
		}
		getPopupCtrl().closePopup(false, null);
	}

	public void requestUploadClip(String canvasId){
		//ClipStudioアカウントによるアップロードをする

		Command command = Command.create(Procedure.toOrdinal(Procedure.UploadCanvasToClip));
		command.addArg(canvasId);
		thread.post(command);
	}

	@Override
	public void onStop() {

		if(hasPendingWork()){
			return;
		}
		closePopup(false, null);
	}

	public void enqueueConfirmOnlineDraw(String canvasId){
		//オンライン描画を行うか確認する.

		Command command = Command.create(Procedure.toOrdinal(Procedure.ConfirmLaunchOnlineDrawCanvas));
		command.addArg(canvasId);
		thread.post(command);
	}

	/**
	 * Closing sequence driven by the closer set through setCloser. Step 0 waits for no pending
	 * work, 1 stops the API, 2 waits until it has no requests, and 3 erases toasts, waiting at 4.
	 * Step 5 acts: LaunchCanvas posts the launch from the bag, and any other action posts
	 * CloseMain. Steps that break add one at the bottom; later steps do nothing.
	 */
	@Override
	public void onFinishUpdate() {
		//画面を閉じる手続きを進める

		if(closer == null){
			return;
		}
		switch(closer.step){
		case 0:
			if(hasPendingWork()){
				return;
			}
			break;

		case 1:
			getBaseManager().api.stop();
			break;

		case 2:
			if(getBaseManager().api.getCount() == 0){
				break;
			}
			return;

		case 3:
			// The step is 4 while toasts are erased, and the erase callback makes it 5.
			closer.step += 1;
			getToastView().enqueueErase(new CallbackHolder(null){
				@Override
				public void handle(Object info) {
					MainView.this.closer.step += 1;
				}
			});
			return;

		case 4:
			return;

		case 5: {
			ViewAction action = (ViewAction)closer.getArg(0);
			switch(action){
			case LaunchCanvas: {
				PropertyBag bag = (PropertyBag)closer.getArg(1);
				// The bag's keys are read by name; a bag from startup or from
				// runIntentLaunchCanvasStep supplies only some of them.
				enqueueLaunchCanvas((CanvasMode)bag.get("canvas_mode"), bag.getString("canvas_id"), (CanvasInfo)bag.get("canvas_rec"),
						(SavedState)bag.get("resume_info"), (JsonStore)bag.get("layers_jo"),
						bag.getString("canvas_name"), bag.getString("message"));
				closer.step += 1;
				return;
			}

			default:
				closeMain();
				closer.step += 1;
				return;
			}
		}

		default:
			return;
		}
		closer.step += 1;
	}

	/**
	 * Busy when the base view reports pending work, or when any page's data reports busy.
	 */
	@Override
	public boolean hasPendingWork() {
		boolean busy = super.hasPendingWork();
		for(int i = 0; i < pages.size(); i++){
			busy |= pages.get(i).get().data.isBusy();
		}
		return busy;
	}

	/**
	 * Each update first calls every page's onStop, then advances only the command at index 0.
	 */
	@Override
	public void onUpdate() {
		for(int i = 0; i < pages.size(); i++){
			pages.get(i).get().onStop();
		}

		Command command = thread.get(0);
		if(command == null){
			return;
		}
		switch(Procedure.fromOrdinal(command.type)){
		case OpenMain:						runStartupSteps(command); break;
		case ChangePage:					runChangePageStep(command, false); break;
		case ClosePopup:					runClosePopupStep(command); break;
		case TwLogin:						runTwLoginStep(command); break;
		case TwLogout:						runTwLogoutStep(command); break;
		case AddFollow:						runAddFollowStep(command); break;
		case RemoveFollow:					runRemoveFollowStep(command); break;
		case LaunchCanvas:					runLaunchCanvasStep(command); break;
		case NewOnlineCanvasStart:			runNewOnlineCanvasStep(command); break;
		case AddHeart:						runAddHeartStep(command); break;
		case SearchTagName:					runSearchTagStep(command); break;
		case CreateAndLaunchLocalCanvas:	runCreateLocalCanvasStep(command); break;
		case CloseMain:						runCloseMainStep(command); break;
		case ShareCanvas:					runShareCanvasStep(command); break;
		case DeleteOnlineCanvas:			runDeleteCanvasStep(command); break;
		case UploadCanvasToTinami:			runUploadTinamiStep(command); break;
		case CreateAndLaunchOnlineCanvas:	runCreateOnlineCanvasStep(command); break;
		case IntentCreate:					runIntentCreateStep(command); break;
		case OpenClipLogin:					runOpenClipLoginStep(command); break;
		case UploadCanvasToClip:			runUploadClipStep(command); break;
		case PurgeList:						runPurgeListStep(command); break;
		case IntentLaunchCanvas:			runIntentLaunchCanvasStep(command); break;
		case ConfirmLaunchOnlineDrawCanvas:	runConfirmOnlineDrawStep(command); break;
		default: break;
		}
	}

	/**
	 * Returns this view; the news callback in startup step 14 passes it to showInformation.
	 */
	public MainView self(){
		return this;
	}

	/**
	 * With alertPending set, the view closes with IgnoreAlert instead of only closing the popup.
	 */
	@Override
	public void onSync() {

		if(hasPendingWork()){
			return;
		}
		if(alertPending){
			setCloser(ViewAction.IgnoreAlert, null);
			return;
		}
		closePopup(false, null);
	}

	/**
	 * Like the tutorial callbacks, it checks only the popup manager's busy state, and it closes
	 * through PopupCtrl directly instead of posting ClosePopup.
	 */
	@Override
	public void onConfirm() {

		if(getPopupManager().isBusy()){
			return;
		}
		getPopupCtrl().closePopup(false, null);
	}
}
