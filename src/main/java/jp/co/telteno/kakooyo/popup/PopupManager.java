/*
 * Queues popup and panel requests as commands and runs each one as a small step machine. Each
 * public show or request method packs its arguments into a Command in a fixed order and posts it.
 * dispatch takes the head command and calls the matching step method, which reads those arguments
 * back by the same indexes. Before starting asynchronous work (a server call, a post to the
 * activity handler, an animation, an alert), a step method advances cmd.step to a value with no
 * case, and the completion callback advances it again; that valueless step is how a command waits.
 * Most flows bracket their UI work with adjustBusyDepth(true) and adjustBusyDepth(false), and turn
 * server failures into alerts chosen through the error enums. setView must run first, because
 * every step reaches the activity, session and popup controller through the weakly held view.
 */
package jp.co.telteno.kakooyo.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ServerConfigs;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.PageItems;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.model.StringPair;
import jp.co.telteno.kakooyo.main.online.MainPageOnline;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserPopup;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListCallback;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListGrid;
import jp.co.telteno.kakooyo.popup.followerlist.FollowerListPopup;
import jp.co.telteno.kakooyo.popup.followlist.FollowListCallback;
import jp.co.telteno.kakooyo.popup.followlist.FollowListPopup;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasNewListener;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasNewPopup;
import jp.co.telteno.kakooyo.popup.localcanvasnew.LocalCanvasTypeList;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListListener;
import jp.co.telteno.kakooyo.popup.noticelist.NoticeListPopup;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoController;
import jp.co.telteno.kakooyo.popup.onlinecanvasinfo.OnlineCanvasInfoPopup;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.popup.tagtable.TagTableCell;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialAgreement;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialListener;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialPageBase;
import jp.co.telteno.kakooyo.popup.tutorial.TutorialPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfInfo;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPageCallback;
import jp.co.telteno.kakooyo.popup.userprof.UserProfPopup;
import jp.co.telteno.kakooyo.popup.userprof.UserProfView;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageBase;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageList;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageListGrid;
import jp.co.telteno.kakooyo.view.ErrReasonView;
import jp.co.telteno.kakooyo.view.NoticeIconView;
import jp.co.telteno.kakooyo.view.ReportProblemView;

/**
 * Uses post, get(0) and finish inherited from BaseSession. Every flow below ends by calling finish
 * on its command once its last step runs; a step that only waits leaves the command in place.
 */
public class PopupManager extends BaseSession {

	/**
	 * Null until setView runs, and get() yields null once the view has been collected. Every
	 * helper below dereferences it, so commands need a live view for as long as they run.
	 */
	private WeakReference<ViewBase> viewRef;

///////////////////////
	public enum ErrorKind {
		/**
		 * Turns a server result into an alert message. A step picks the constant whose ordinal
		 * equals the ApiResult.ResultCode ordinal, so Success, Disconnect, Response and AppVersion
		 * must keep the same positions as in that enum. It is used by stepFollowerListLoad, which
		 * never stores Success, so the Success entry here only fills its ordinal.
		 */
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_follow_appver);

		public int messageRes;

		ErrorKind(int messageRes) {
			this.messageRes = messageRes;
		}
	}

	/**
	 * Same constants and messages as ErrorKind, looked up the same way by ordinal. It is used by
	 * stepFollowList, which stores the code only when it is not Success.
	 */
	public enum FollowErrorKind {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_follow_appver);

		public int messageRes;

		FollowErrorKind(int messageRes) {
			this.messageRes = messageRes;
		}
	}

	/**
	 * Used by stepNoticeList. A Success code reaches this lookup when the list payload is null,
	 * and then the invalid-response text is shown under the notice title.
	 */
	public enum NoticeErrorKind {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_notice_appver);

		public int messageRes;

		NoticeErrorKind(int messageRes) {
			this.messageRes = messageRes;
		}
	}

	/**
	 * Used by stepOnlineCanvasInfo. That method rewrites a Success that carries no record to
	 * Response before storing it, so the Success entry is not reached from there.
	 */
	public enum OnlineCanvasInfoErrorKind {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_online_canvas_info_appver);

		public int messageRes;

		OnlineCanvasInfoErrorKind(int messageRes) {
			this.messageRes = messageRes;
		}
	}

	/**
	 * Used by stepUserProf. As with notices, a Success with a null account payload lands on the
	 * Success entry and shows the invalid-response text.
	 */
	public enum UserProfErrorKind {
		Success(R.string.err_body_server_response),
		Disconnect(R.string.err_body_server_disconnect),
		Response(R.string.err_body_server_response),
		AppVersion(R.string.err_body_userprof_appver);

		public int messageRes;

		UserProfErrorKind(int messageRes) {
			this.messageRes = messageRes;
		}
	}

///////////////////////

	private ViewBase getView() {
		// Returns null before setView and after the view is collected. Callers chain on the result
		// directly, so a missing view fails at the first use.
		return viewRef.get();
	}

	/**
	 * This helper and the two below all go through getView, so each step's calls to them must
	 * happen while the same view is alive.
	 */
	private ActivityBase getActivity() {
		return getView().getActivity();
	}

	private AppRoot getSession() {
		return getView().getBaseManager();
	}

	private PopupCtrl getPopupCtrl() {
		return getView().getPopupCtrl();
	}

    ////////////////////////////////////////////////////////////////////////////
	public void dispatch() {
		// Only the head command is handled, and only one step runs per call. If cmd.step holds a
		// value with no case, the step method does nothing, and the command stays put until a
		// callback moves the step on.
		Command cmd = get(0);
		if (cmd == null) {
			return;
		}
		// cmd.type holds the ordinal written by the public methods through Command.create. Because
		// both ends use this enum, reordering it changes nothing as long as posting and
		// dispatching happen in the same build.
		CommandType ct = CommandType.values()[cmd.type];

		switch (ct) {
		case OpenTwLogin:
			stepTwLogin(cmd);
			break;

		case OpenUserProf:
			stepUserProf(cmd);
			break;
		case ChangePageUserProf:
			stepChangePageUserProf(cmd);
			break;

		case UserProfViewListLoadAndAttach:
			stepUserProfViewListLoad(cmd);
			break;

		case OpenNewOnlineCanvas:
			stepNewOnlineCanvas(cmd);
			break;

		case AddTagCanvasTagTable:
			stepAddTagCanvas(cmd);
			break;

		case DelTagCanvasTagTable:
			stepDelTagCanvas(cmd);
			break;

		case OpenOnlineCanvasInfo:
			stepOnlineCanvasInfo(cmd);
			break;

		case OpenReportProblem:
			stepReportProblem(cmd);
			break;

		case CloseReportProblem:
			stepCloseReportProblem(cmd);
			break;

		case OpenFollowList:
			stepFollowList(cmd);
			break;

		case OpenNoticeList:
			stepNoticeList(cmd);
			break;

		case OpenTutorial:
			stepTutorial(cmd);
			break;
		case ChangePageTutorial:
			stepChangePageTutorial(cmd);
			break;
		case OpenCloseAgreementTutorial:
			stepAgreementTutorial(cmd);
			break;

		case OpenLocalNewCanvas:
			stepLocalNewCanvas(cmd);
			break;

		case OpenSortChoice:
			stepSortChoice(cmd);
			break;

		case OpenBlendChoice:
			stepBlendChoice(cmd);
			break;

		case OpenLocalCanvasInfo:
			stepLocalCanvasInfo(cmd);
			break;

		case OpenCanvasSetting:
			stepCanvasSetting(cmd);
			break;

		case OpenColChooser:
			stepColChooser(cmd);
			break;

		case OpenLimitOnline:
			stepLimitOnline(cmd);
			break;

		case OpenInputBox:
			stepInputBox(cmd);
			break;

		case OpenResetDB:
			stepResetDb(cmd);
			break;

		case UserProfCheckNotice:
			stepCheckNotice(cmd);
			break;
		case UserProfReadNotice:
			stepReadNotice(cmd);
			break;

		case OpenAutoSaveChoice:
			stepAutoSaveChoice(cmd);
			break;

		case OpenClipLogin:
			stepClipLogin(cmd);
			break;
		case OpenLocalCanvasTypeList:
			stepLocalCanvasTypeList(cmd);
			break;
		case CloseLocalCanvasTypeList:
			stepCloseLocalCanvasTypeList(cmd);
			break;
		case OpenPlayerMenu:
			stepPlayerMenu(cmd);
			break;

		case OpenFollowerList:
			stepFollowerList(cmd);
			break;

		case OpenInformation:
			stepInformation(cmd);
			break;

		case FollowerListPopupLoadFollowerList:
			stepFollowerListLoad(cmd);
			break;

		case OpenCreatubbles:
			stepCreatubbles(cmd);
			break;

		default:
			break;
		}
	}

///////////////////////
    public void setView(ViewBase view) {
		// Takes effect for every later step, including steps of commands already in progress,
		// because each step reads the view afresh through getView.
		viewRef = new WeakReference<>(view); // 弱参照.
    }

///////////////////////
	private enum CommandType {
		/**
		 * The ordinals of these constants are the command types posted by this class. A new
		 * constant also needs a case in dispatch; without one, dispatch falls to default and never
		 * calls finish for it.
		 */
		OpenTwLogin,
		OpenUserProf,
		ChangePageUserProf,
		UserProfViewListLoadAndAttach,
		OpenNewOnlineCanvas,
		AddTagCanvasTagTable,
		DelTagCanvasTagTable,
		OpenOnlineCanvasInfo,
		OpenReportProblem,
		CloseReportProblem,
		OpenFollowList,
		OpenNoticeList,
		OpenTutorial,
		ChangePageTutorial,
		OpenCloseAgreementTutorial,
		OpenLocalNewCanvas,
		OpenSortChoice,
		OpenBlendChoice,
		OpenLocalCanvasInfo,
		OpenCanvasSetting,
		OpenColChooser,
		OpenLimitOnline,
		OpenInputBox,
		OpenResetDB,
		UserProfCheckNotice,
		UserProfReadNotice,
		OpenAutoSaveChoice,
		OpenClipLogin,
		OpenLocalCanvasTypeList,
		CloseLocalCanvasTypeList,
		OpenPlayerMenu,
		OpenFollowerList,
		OpenInformation,
		FollowerListPopupLoadFollowerList,
		OpenCreatubbles,
	}

    /**
     * Stores the arguments at indexes 0 to 2 in this order, and stepTwLogin casts them back from
     * the same indexes.
     */
    public void showTwLogin(LoginCallback onComplete, CallbackHolder onSuccess, CallbackHolder onCancel) {
		Command cmd = Command.create(CommandType.OpenTwLogin.ordinal());
		cmd.addArg(onComplete);
		cmd.addArg(onSuccess);
		cmd.addArg(onCancel);
		this.post(cmd);
    }

	/**
	 * The basic open-popup flow. Step 0 calls adjustBusyDepth(true), moves to the waiting step 1
	 * and builds the popup on the activity handler. The openPopup completion moves the step to 2,
	 * where busy depth is lowered and the command is finished.
	 */
	private void stepTwLogin(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			// The step is advanced before posting, so any dispatch that arrives while the UI work
			// is pending sees step 1. Step 1 has no case, so such a dispatch does not build a
			// second popup.
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					LoginCallback onComplete = (LoginCallback)cmd.getArg(0);
					CallbackHolder onSuccess = (CallbackHolder)cmd.getArg(1);
					CallbackHolder onCancel = (CallbackHolder)cmd.getArg(2);
					LayoutInflater inflater = getActivity().getLayoutInflater();
					// Inflated with a null parent, so the popup is a detached view until openPopup
					// receives it.
					TwLoginPopup popup = (TwLoginPopup)inflater.inflate(R.layout.tw_login_popup, null);
					popup.init(getView(), onComplete, onSuccess, onCancel);
					// This callback only advances the step from 1 to 2. The busy depth is restored
					// and the command finished on the next dispatch, not inside the callback.
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * When args carries data, stepUserProf uses the userId from that data instead of the userId
	 * argument.
	 */
	public void showUserProf(UserProfPageCallback onComplete, String userId, PopupArgs args) {
		Command cmd = Command.create(CommandType.OpenUserProf.ordinal());
		cmd.addArg(onComplete);
		cmd.addArg(userId);
		cmd.addArg(args);
		this.post(cmd);
    }

	/**
	 * Loads the account, then opens the profile popup. Success path: 0 → wait 1 → 2 → wait 3 → 4,
	 * which finishes. Failure path: 10 → wait 11 → 12, which finishes. adjustBusyDepth(true) is
	 * called only at step 2, so the error path never changes busy depth.
	 */
	private void stepUserProf(Command cmd) {
		switch (cmd.step) {
		case 0:
			String userId = (String)cmd.getArg(1);
			PopupArgs args = (PopupArgs)cmd.getArg(2);
			// args.data is cast to UserProfInfo, so any non-null data must be of that type. Its
			// userId overrides the userId argument.
			if (args != null && args.data != null) {
				userId = ( (UserProfInfo)args.data ).userId;
			}

			// Waits at step 1 while loadAccount runs. Its callback moves the step to 2 on success
			// or jumps to the error branch at 10.
			++cmd.step;
			// 非同期.
			getSession().loadAccount(userId, true, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					ApiResult result = (ApiResult)firstObj;

					// A Success result with a null payload also counts as an error. In that case
					// the Success code itself is stored, and it maps to the Success entry of
					// UserProfErrorKind.
					if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
						cmd.data.putObject("account", result.payload);
						++cmd.step;
					} else {
						cmd.data.putObject("server_err", result.code);
						cmd.step = 10;
					}
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					AccountInfo account = (AccountInfo)cmd.data.get("account");
					// When the loaded account belongs to the signed-in user, its data is copied
					// into accountManager, so the cached account matches what the popup shows.
					if (getSession().accountManager.matchesId(account.twitterId)) {
						getSession().accountManager.copyFrom(account, false);
					}

					UserProfPageCallback onComplete = (UserProfPageCallback)cmd.getArg(0);
					LayoutInflater inflater = getActivity().getLayoutInflater();
					UserProfPopup popup = (UserProfPopup)inflater.inflate(R.layout.user_prof_popup, null);
					popup.setup(getView(), onComplete, account);

					PopupArgs args = (PopupArgs)cmd.getArg(2);
					if (args != null) {
						// fillMenu runs only when args were passed. Without args the menu is left
						// as setup built it.
						popup.fillMenu(args);
					}

					account.destroy();
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 4:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;

		// The stored ResultCode selects a message by ordinal. The step goes from 10 to 11 here,
		// and the alert's callback moves it to 12, which finishes.
		case 10:
			ApiResult.ResultCode rc = (ApiResult.ResultCode)cmd.data.get("server_err");
			UserProfErrorKind ek = UserProfErrorKind.values()[rc.ordinal()];

			++cmd.step;
			// App-version errors go through showAppVerAlert. Every other code gets a plain OK
			// alert that cannot be cancelled.
			if (ek == UserProfErrorKind.AppVersion) {
				getSession().showAppVerAlert(R.string.err_title_userprof, ek.messageRes, new CallbackHolder(cmd) {
					@Override
					public void handle(Object target) {
						Command cmd = (Command)target;
						++cmd.step;
					}
				});

				break;
			}

			PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid", R.string.err_title_userprof);
			eb.putInt("body_rid" , ek.messageRes);
			eb.putInt("ok_rid"   , R.string.label_ok);
			eb.putBoolean("cancelable", false);
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
			this.finish(cmd);
			break;
		}
	}

	/**
	 * The profile popup is carried as argument 0, and its notice marker is set from the server's
	 * unread flag.
	 */
	public void requestCheckNotice(UserProfPopup popup) {
		Command cmd = Command.create(CommandType.UserProfCheckNotice.ordinal());
		cmd.addArg(popup);
		this.post(cmd);
	}

	/**
	 * Returns at every step that must not finish, and breaks only where the flow ends: at step 0
	 * when no one is logged in, and at step 4. Busy depth is not touched here. The flow runs 0 →
	 * wait 1 → 2 → wait 3 → 4.
	 */
	private void stepCheckNotice(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (!getSession().accountManager.isLoggedIn()) {
				break;
			}
			++cmd.step;
			// async.
			getSession().checkNotice(false, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					ApiResult result = (ApiResult)firstObj;
					if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
						// The payload is an Integer turned into a boolean. On failure nothing is
						// stored but the step still advances, so step 2 runs anyway and reads a
						// key that may never have been set.
						int value = (Integer)result.payload;
						cmd.data.putBoolean("not_yet_read_notice", Utils.intToBoolean(value));
					}
					++cmd.step;
				}
			});
			return;

		case 2:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					UserProfPopup popup = (UserProfPopup)cmd.getArg(0);
					// The popup holds the icon weakly. If the icon is gone, the marker update is
					// skipped, but the step still advances to 4.
					NoticeIconView noticeIcon = popup.noticeIconRef.get();
					if (noticeIcon != null) {
						noticeIcon.setMarkerVisible(cmd.data.getBoolean("not_yet_read_notice"));
					}
					++cmd.step;
				}
			});
			return;

		case 4:
			break;

		// The waiting steps 1 and 3 land here and return, so the command is not finished early.
		default:
			return;
		}
		this.finish(cmd);
	}

	/**
	 * The popup is carried as argument 0. Its unread marker is cleared after the server has been
	 * told the notices were read.
	 */
	public void requestReadNotice(UserProfPopup popup) {
		Command cmd = Command.create(CommandType.UserProfReadNotice.ordinal());
		cmd.addArg(popup);
		this.post(cmd);
	}

	/**
	 * Same return and break layout as stepCheckNotice. With no login it finishes at once;
	 * otherwise it runs readNotice, then clears the marker, then finishes at step 4.
	 */
	private void stepReadNotice(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (!getSession().accountManager.isLoggedIn()) {
				break;
			}
			++cmd.step;
			// async.
			getSession().readNotice(false, new CallbackHolder(cmd) {
				// Any answer advances the step, so the marker is hidden whether or not the call
				// succeeded.
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			return;

		case 2:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					UserProfPopup popup = (UserProfPopup)cmd.getArg(0);
					popup.noticeIconRef.get().setMarkerVisible(false);
					++cmd.step;
				}
			});
			return;

		case 4:
			break;

		default:
			return;
		}
		this.finish(cmd);
	}

	public void changeUserProfPage(UserProfView view, UserProfView.PageType pageType) {
		Command cmd = Command.create(CommandType.ChangePageUserProf.ordinal());
		cmd.addArg(view);
		cmd.addArg(pageType);
		this.post(cmd);
	}

	/**
	 * Slides between the two pages of a UserProfView over 200 ms, with the target page coming in
	 * as the other one goes out. The step reaches 2 only when the incoming animation ends.
	 * adjustBusyDepth(true) covers the whole slide.
	 */
	private void stepChangePageUserProf(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object target) {
					Command cmd = (Command)target;
					UserProfView view = (UserProfView)cmd.getArg(0);
					UserProfView.PageType pageType = (UserProfView.PageType)cmd.getArg(1);

					// The slide distance is the page container's width, read on the UI thread when
					// the post runs.
					int width = view.pageRef.get().getWidth();
					int dir = 1;
					UserProfViewPageBase fromPage;
					// A target of List sets dir to -1. With a width of 1080, List then moves from
					// -1080 to 0 while Detail moves from 0 to 1080. Any other target keeps dir at
					// 1, so the new page enters from 1080 and List leaves toward -1080.
					if (pageType == UserProfView.PageType.List) {
						fromPage = view.getPage(UserProfView.PageType.Detail);
						dir = -1;
					} else {
						fromPage = view.getPage(UserProfView.PageType.List);
					}
					UserProfViewPageBase toPage = view.getPage(pageType);
					PropertyBag data = cmd.data;
					// The pages are stored in cmd.data because the end listener receives only the
					// command.
					data.putObject("from_page", fromPage);
					data.putObject("to_page", toPage);

					ObjectAnimator to = ObjectAnimator.ofFloat(toPage, "translationX", dir * width, 0);
					to.setDuration(200);
					// The start offset is set before the page is made visible, so the page is not
					// shown for a frame at its final spot.
					toPage.setTranslationX(dir * width);
					toPage.setVisibility(View.VISIBLE);
					toPage.bringToFront();
					// onShow and onHide fire as the slide starts. onShown and onHidden fire from
					// the end listener, followed by a refresh of the view.
					toPage.onShow();
					fromPage.onHide();

					to.addListener(new AnimationEndCallback(cmd) {
						@Override
						public void onAnimationFinished(Animator anim, Object target) {
							Command cmd = (Command)target;
							UserProfView view = (UserProfView)cmd.getArg(0);
							PropertyBag data = cmd.data;
							UserProfViewPageBase fromPage = (UserProfViewPageBase)data.get("from_page");
							UserProfViewPageBase toPage = (UserProfViewPageBase)data.get("to_page");

							toPage.onShown();
							fromPage.onHidden();
							view.refreshViews();

							++cmd.step;
						}
					});

					// add animator
					ObjectAnimator from = ObjectAnimator.ofFloat(fromPage, "translationX", 0, - dir * width);
					from.setDuration(200);

					// start
					AnimatorSet mAnimatorSet = new AnimatorSet();
					// Both animators run together for the same 200 ms. Only the incoming page's
					// listener drives the step.
					mAnimatorSet.play(to).with(from);
					mAnimatorSet.start();

					// currentPage and the section bar selection change as the slide starts, not
					// when it ends.
					view.currentPage = pageType;
					view.sectionBarRef.get().setSelectSection(pageType.ordinal());
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * Arguments are stored at indexes 0 view, 1 count, 2 offset, 3 userName, 4 curPos and 5
	 * enabled. onComplete goes into cmd.callback and is told true on success or false on failure.
	 */
	public void loadUserProfList(UserProfView view, int count, int offset, String userName, ScrollPosition curPos, boolean enabled, CallbackHolder onComplete) {
		Command cmd = Command.create(CommandType.UserProfViewListLoadAndAttach.ordinal());
		cmd.addArg(view);
		cmd.addArg(count);
		cmd.addArg(offset);
		cmd.addArg(userName);
		cmd.addArg(curPos);
		cmd.addArg(enabled);
		cmd.callback = onComplete;
		this.post(cmd);
	}

	/**
	 * Loads one page of canvases and lays out the profile list grid. Success path: 0 → wait 1 → 2
	 * → 3 → wait 4 → 5 → wait 6 → 7, which finishes with true. Failure path: 2 → 10 (alert) → wait
	 * 11 → 12 → wait 13 → 14, which finishes with false. adjustBusyDepth(true) at step 0 is
	 * matched at step 7 or step 10.
	 */
	private void stepUserProfViewListLoad(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			UserProfView view = (UserProfView)cmd.getArg(0);
			int listLimit = ((Integer)cmd.getArg(1)).intValue();
			int listOffset = ((Integer)cmd.getArg(2)).intValue();

			String userId = (String)cmd.getArg(3);
			CanvasFilter filter = null;
			// Argument 3 becomes a TwId filter. When it is null the filter stays null and the load
			// is unfiltered.
			if (userId != null) {
				filter = new CanvasFilter();
				filter.setFilter(userId, CanvasFilter.FilterType.TwId);
			}

			++cmd.step;
			// async
			getSession().loadCanvasList(listLimit, listOffset, filter, true, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					cmd.data.putObject("api_response", firstObj);
					++cmd.step;
				}
			});
			break;

		case 2:
			view = (UserProfView)cmd.getArg(0);
			ApiResult apiResult = (ApiResult)cmd.data.get("api_response");
			UserProfViewPageList page = (UserProfViewPageList)view.getPage(UserProfView.PageType.List);
			// The reason is cleared first, so a successful reload removes an error left by an
			// earlier one. An empty result then sets the empty-list reason.
			page.setErrReason(ErrReasonView.Reason.None);
			if (apiResult.code == ApiResult.ResultCode.Success) {
				// APIレスポンス取得成功
				view.cache = (RankingResult)apiResult.payload;
				if (view.cache.size() == 0) {
					page.setErrReason(ErrReasonView.Reason.UserProfListEmpty);
				}
				// Moves straight to step 3, which has a case, so the next dispatch lays out the
				// grid without waiting on anything.
				++cmd.step;
			} else {
				if (apiResult.code == ApiResult.ResultCode.AppVersion) {
					// アプリバージョン
					cmd.data.putObject("server_err", MainPageOnline.ServerError.AppVersion);
					page.setErrReason(ErrReasonView.Reason.AppVer);
				} else if (apiResult.code == ApiResult.ResultCode.Disconnect) {
					// 接続失敗
					cmd.data.putObject("server_err", MainPageOnline.ServerError.Disconnect);
					page.setErrReason(ErrReasonView.Reason.Disconnect);
				} else {
					// 応答不正
					cmd.data.putObject("server_err", MainPageOnline.ServerError.Response);
					page.setErrReason(ErrReasonView.Reason.Disconnect);
				}
				cmd.step = 10;
			}
			break;

		case 3:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					UserProfView view = (UserProfView)cmd.getArg(0);
					// Viewの更新
					UserProfViewPageListGrid grid = ((UserProfViewPageList)view.getPage(UserProfView.PageType.List)).getGrid();

					RankingResult list = view.cache;

					// The cell count is refreshed and announced before contentSize is recomputed.
					// The pane is then given that content height, so its scroll range matches the
					// new list.
					view.refreshViews();
					grid.updateCells();
					grid.cellCount = grid.getCellCount();
					grid.onCellCountChanged(grid.cellCount);

					// contentの再計算
					grid.contentSize.set(grid.computeContentSize(grid.cellSize));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)grid.contentSize.height);
					grid.paneRef.get().setLayoutParams(lp);

					// offsetY stays 0 unless curPos names an item still in the list. Top puts that
					// item's top at the view's top, clamped at the content end: index 5, row
					// height 100, visible height 300 and content 700 give 500, and since 500 + 300
					// > 700 it becomes 400. Bottom puts the item's bottom at the view's bottom:
					// index 5 gives 600 − 300 = 300, while index 1 gives −100, which is clamped to
					// 0.
					int offsetY = 0;
					ScrollPosition curPos = (ScrollPosition)cmd.getArg(4);
					if (curPos != null && list.size() > 0) {
						int topIdx = list.indexOfName(curPos.label);
						if (topIdx != -1) {
							// The row height comes from cell 0, so every row is taken to share
							// that height. szGrid.height serves as the visible height.
							FloatSize szUnit = grid.getCellSize(0);
							FloatSize szGrid = grid.cellSize;
							FloatSize sz = grid.contentSize;
							switch (curPos.edge) {
							case Top: {
								offsetY = (int)(topIdx * szUnit.height);
								if ((offsetY + szGrid.height) > sz.height) {
									offsetY = (int)(sz.height - szGrid.height);
									if (offsetY < 0) {
										offsetY = 0;
									}
								}
								break;
							}
							case Bottom:
								offsetY = (int)(((topIdx + 1) * szUnit.height) - szGrid.height);
								if (offsetY < 0) {
									offsetY = 0;
								}
								break;
							default:
								break;
							}
						}
					}

					// Passed to step 5 through cmd.data, because the scroll runs in a later
					// handler post, after the pane has its new height.
					cmd.data.putInt("offy", offsetY);
					++cmd.step;
				}
			});
			break;

		case 5:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					UserProfView view = (UserProfView)cmd.getArg(0);
					UserProfViewPageListGrid grid = ((UserProfViewPageList)view.getPage(UserProfView.PageType.List)).getGrid();
					grid.paneRef.get().setVisibility(View.VISIBLE);
					grid.ready = true;

					// 指定位置へスクロールする
					grid.scrollContentTo(0, cmd.data.getInt("offy"));
					grid.onLayoutUpdated();
					grid.requestLayout();
					// Cells are activated only when argument 5 is true. With false they are left
					// as they are.
					Boolean enableAnimation = (Boolean)cmd.getArg(5);
					if (enableAnimation) grid.setCellsActive(enableAnimation);

					++cmd.step;
				}
			});
			break;

		case 7:
			getSession().adjustBusyDepth(false);
			// The callback is optional. true reports that the list loaded.
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(true);
			}
			this.finish(cmd);
			break;

		case 10:
			// Busy depth is lowered before the alert, so both the alert and the refresh at step 12
			// run without it.
			getSession().adjustBusyDepth(false);
			MainPageOnline.ServerError se = (MainPageOnline.ServerError)cmd.data.get("server_err");

			PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid" , R.string.err_title_online_canvas_list);
			eb.putInt("body_rid"  , se.messageResId);
			eb.putInt("ok_rid"    , R.string.label_ok);
			eb.putBoolean("cancelable", false);

			++cmd.step;
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					UserProfView view = (UserProfView)cmd.getArg(0);
					// view.cache is replaced only on success, so this refresh shows whatever an
					// earlier load left there.
					view.refreshViews();
					++cmd.step;
				}
			});
			break;

		case 14:
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(false);
			}
			this.finish(cmd);
			break;

		default:
			break;
		}
	}

///オンラインキャンバス作成
    public void showOnlineCanvasNew(TagListener listener, PropertyBag params, JsonStore json2, StateRecord stateRec) {
		// The arguments are stored in the same order the popup's show method takes them.
		Command cmd = Command.create(CommandType.OpenNewOnlineCanvas.ordinal());
		cmd.addArg(listener);
		cmd.addArg(params);
		cmd.addArg(json2);
		cmd.addArg(stateRec);
		this.post(cmd);
    }

	/**
	 * Same open-popup flow as stepTwLogin. The popup's show method receives all four stored
	 * arguments.
	 */
	private void stepNewOnlineCanvas(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TagListener listener = (TagListener)cmd.getArg(0);
					PropertyBag params = (PropertyBag)cmd.getArg(1);
					JsonStore json2 = (JsonStore)cmd.getArg(2);
					StateRecord stateRec = (StateRecord)cmd.getArg(3);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					OnlineCanvasNewPopup popup = (OnlineCanvasNewPopup)inflater.inflate(R.layout.online_canvas_new_popup, null);
					popup.show(getView(), listener, params, json2, stateRec);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * Passing a null twId adds the tag on screen only, with no server call.
	 */
	public void addTagCanvas(TagTable view, String tagStrInput, String twId) {
		Command cmd = Command.create(CommandType.AddTagCanvasTagTable.ordinal());
		cmd.addArg(view);
		cmd.addArg(tagStrInput);
		cmd.addArg(twId);
		this.post(cmd);
	}

	/**
	 * Validates the tag, stores it on the server when an id is given, then adds a cell and slides
	 * it in. Success path: 0 → wait 1 → 2 → wait 3 until the pane reports its new size → 4 → wait
	 * 5 for the slide → 6 → 10, which finishes. Validation failures go 20 → wait 21 → 22 and
	 * finish without ever calling adjustBusyDepth.
	 */
	private void stepAddTagCanvas(Command cmd) {
		switch (cmd.step) {
		case 0:
			TagTable view = (TagTable)cmd.getArg(0);
			String tagStrInput = (String)cmd.getArg(1);
			Resources r = view.getResources();
			// タグ文字列の有効性を検証する
			String msg = null;
			// The checks run in order, and the first failure sets the message: null or empty,
			// longer than 64 UTF-16 chars, any emoji, then a tag already in the table. A 65-char
			// tag that also holds an emoji therefore gets the length message.
			if (tagStrInput == null || tagStrInput.length() == 0) {
				msg = r.getString(R.string.alert_body_canvas_tag_empty);
			} else if (tagStrInput.length() > 64) {
				msg = String.format(r.getString(R.string.alert_body_canvas_tag_over_form), 64);
			} else if (Utils.containsEmoji(tagStrInput)) {
				msg = r.getString(R.string.alert_body_canvas_tag_emoji);
			} else if (view.indexOfTag(tagStrInput) != -1) {
				msg = r.getString(R.string.alert_body_canvas_tag_same);
			}
			if (msg != null) {
				cmd.data.putString("body_str", msg);
				cmd.step = 20;
				break;
			}

			// adjustBusyDepth(true) runs only after validation passes. That is why step 10 undoes
			// it and the alert path at 20 to 22 does not.
			getSession().adjustBusyDepth(true);
			String twId = (String)cmd.getArg(2);
			// without an id, don't call the API.
			if (twId != null) {
				++cmd.step;
				// async
				getSession().addTag(twId, tagStrInput, false, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object firstObj, Object secondObj) {
						Command cmd = (Command)secondObj;
						ApiResult result = (ApiResult)firstObj;
						// A null result counts as a failure. A failure jumps to 10, which lowers
						// busy depth and finishes without adding a cell.
						cmd.step = result != null && result.code == ApiResult.ResultCode.Success
								? cmd.step + 1 : 10;
					}
				});
			} else {
				// With no id, the API is skipped and the step goes straight from 0 to 2.
				cmd.step += 2;
			}
			break;

		case 2:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					// UIスレッド
					TagTable view = (TagTable)cmd.getArg(0);
					String tag = (String)cmd.getArg(1);
					StringPair pair = new StringPair();
					pair.first = tag;
					// The cell's second value is the signed-in user's id from accountManager, not
					// argument 2.
					pair.second = getSession().accountManager.twitterId;
					TagTableCell cell = view.createCell(pair);
					// The cell stays invisible until step 4 moves it off to the right, so it is
					// not seen at its laid-out position.
					cell.setVisibility(View.INVISIBLE);

					cmd.data.putObject("cell", cell);

					// The size handler is set before addView, so the pane's resize after the cell
					// is added is what moves the step from 3 to 4.
					view.cellPane.get().setSizeChangedHandler(new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});

					view.cellPane.get().addView(cell);
					view.cells.add(new WeakReference<TagTableCell>(cell));
					view.nameEdit.get().setText(null);

					// Five cells is the limit. Reaching it hides the add bar, and stepDelTagCanvas
					// shows it again after a removal.
					if (view.cells.size() >= 5) {
						view.addBar.get().setVisibility(View.GONE);
					}
				}
			});
			break;

		case 4:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TagTable view = (TagTable)cmd.getArg(0);
					TagTableCell cell = (TagTableCell)cmd.data.get("cell");
					// The width is read here, after the resize, so the cell starts just past the
					// pane's right edge and slides to 0.
					float x = view.cellPane.get().getWidth();
					cell.setTranslationX(x);
					cell.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(cell, "translationX", x, 0);
					animator.setDuration(200);
					animator.addListener(new AnimationEndCallback(cmd) {
					    @Override
						public void onAnimationFinished(Animator anim, Object obj) {
					    	Command cmd = (Command)obj;
							++cmd.step;
						}
					});
					animator.start();
				}
			});
			break;

		// Joins the success path to the shared finish at step 10.
		case 6:
			cmd.step = 10;
			break;

		case 10:
			getSession().adjustBusyDepth(false);

			this.finish(cmd);
			break;

		case 20:
			String msgStr = cmd.data.getString("body_str");
			PropertyBag eb = new PropertyBag();
			eb.putString("body_str", msgStr);
			eb.putInt("ok_rid"   , R.string.label_ok);
			eb.putBoolean("cancelable", true);

			++cmd.step;
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 22:
			this.finish(cmd);
			break;
		}
	}

	/**
	 * Passing a null twId removes only the on-screen cell.
	 */
	public void removeTagCanvas(TagTable view, String tag, String twId) {
		Command cmd = Command.create(CommandType.DelTagCanvasTagTable.ordinal());
		cmd.addArg(view);
		cmd.addArg(tag);
		cmd.addArg(twId);
		this.post(cmd);
	}

	/**
	 * Runs the server removal and the slide-out at the same time. Step 4 finishes only once the
	 * removal has answered (api_complete) and the cell has left the pane. adjustBusyDepth(true)
	 * covers the whole flow.
	 */
	private void stepDelTagCanvas(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			TagTable view = (TagTable)cmd.getArg(0);
			String tag = (String)cmd.getArg(1);
			// The index is captured once and reused by every later step, so the cells list must
			// not change before step 2 removes the entry.
			int idx = view.indexOfTag(tag);
			cmd.data.putInt("tag_index", idx);

			String twId = (String)cmd.getArg(2);
			// without an id, don't call the API.
			if (twId != null) {
				// Any answer, success or not, only marks the call complete. The cell is removed
				// either way.
				getSession().removeTag(twId, tag, false, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object firstObj, Object secondObj) {
						( (Command)secondObj ).data.putBoolean("api_complete", true);
					}
				});
			} else {
				cmd.data.putBoolean("api_complete", true);
			}

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					// UIスレッド
					TagTable view = (TagTable)cmd.getArg(0);
					int tagIndex = cmd.data.getInt("tag_index");

			 		// The cell slides left by the full pane width over 200 ms and is hidden when
			 		// the slide ends, before step 2 removes it.
			 		TagTableCell cell = (TagTableCell)view.cells.get(tagIndex).get();
			 		ObjectAnimator anim = ObjectAnimator.ofFloat(cell, "translationX", 0, -view.cellPane.get().getWidth());
					anim.setDuration(200);
					anim.addListener(new AnimationEndCallback(cmd) {
					    @Override
						public void onAnimationFinished(Animator anim, Object obj) {
					    	Command cmd = (Command)obj;
							TagTable view = (TagTable)cmd.getArg(0);
							int tagIndex = cmd.data.getInt("tag_index");
							view.cells.get(tagIndex).get().setVisibility(View.INVISIBLE);
							++cmd.step;
						}
					});
					anim.start();
				}
			});
			break;

		case 2:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TagTable view = (TagTable)cmd.getArg(0);
					int tagIndex = cmd.data.getInt("tag_index");
					TagTableCell cell = view.cells.get(tagIndex).get();
					// As in stepAddTagCanvas, the pane's size-change callback, triggered by
					// removeView, moves the step from 3 to 4.
					view.cellPane.get().setSizeChangedHandler(new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
					view.cellPane.get().removeView(cell);
					// The cell is removed from the pane and from cells by the same index. The add
					// bar is made visible again, since the count is now below five.
					view.cells.remove(tagIndex);
					view.addBar.get().setVisibility(View.VISIBLE);
				}
			});
			break;

		case 4:
			// While the server call is still pending, step 4 returns without finishing and is
			// checked again on the next dispatch.
			if (!cmd.data.getBoolean("api_complete")) {
				break;
			}
			getSession().adjustBusyDepth(false);

			this.finish(cmd);
			break;
		}
	}

///オンラインキャンバス情報取得
	public void showOnlineCanvasInfo(OnlineCanvasInfoController ctrl, String twId) {
		// twId is stored as argument 1. It serves both as the record key for loadCanvasRec and as
		// the heartHistory key.
		Command cmd = Command.create(CommandType.OpenOnlineCanvasInfo.ordinal());
		cmd.addArg(ctrl);
		cmd.addArg(twId);
		this.post(cmd);
	}

	/**
	 * Shows the progress view, loads the canvas record, works out the heart state, hides the
	 * progress view, then opens the info popup or shows an error alert. Steps: 0 → wait 1 → 2 →
	 * wait 3 → 4 → 6 → 10 → wait 11 → 12, then 13 → 14 for the popup or 20 → 21 → 22 for an error.
	 * Every path passes through step 10, so the progress view is hidden before either outcome.
	 */
	private void stepOnlineCanvasInfo(Command cmd) {
		switch (cmd.step) {
		case 0:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					// The progress view's show completion moves the step to 2, so the server call
					// starts only once the progress view is up.
					getView().getProgressView().show(null, new CallbackHolder(obj) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			String twId = (String)cmd.getArg(1);
			//サーバに問い合わせ
			++cmd.step;
			getSession().loadCanvasRec(twId, false, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					ApiResult result = (ApiResult)firstObj;
					if (result.code == ApiResult.ResultCode.Success) {
						CanvasInfo canvasInfoRec = (CanvasInfo)result.payload;
						if (canvasInfoRec != null) {
							cmd.data.putObject("canvas_rec", canvasInfoRec);
							++cmd.step;
						} else {
							// A success with no record is rewritten as a Response error, so it
							// gets the invalid-response message.
							result.code = ApiResult.ResultCode.Response;
							cmd.data.putObject("server_error", result.code);
							cmd.step = 10;
						}
					} else {
						// エラー処理
						cmd.data.putObject("server_error", result.code);
						cmd.step = 10;
					}
				}
			});
			break;

		case 4:
			// Argument 1, the twId, is the key looked up in heartHistory.
			String canvasId = (String)cmd.getArg(1);
			CanvasInfo canvasInfo = (CanvasInfo)cmd.data.get("canvas_rec");
			ServerConfigs.ShowState showState;
			// Own canvas gives Not. Another user's canvas already found by heartHistory gives
			// Already. Any other canvas gives Still.
			if (!getSession().accountManager.matchesId(canvasInfo.twitterId)) {
				// 自分じゃない
				showState = ServerConfigs.ShowState.Still;
				if (getSession().heartHistory.getRecordByKey(canvasId) != null) {
					showState = ServerConfigs.ShowState.Already;
				}
			} else {
				showState = ServerConfigs.ShowState.Not;
			}
			cmd.data.putObject("heart_stat", showState);

			// Jumps from 4 to 6, and step 6 then moves to 10 to hide the progress view.
			cmd.step += 2;
			break;

		case 6:
			cmd.step = 10;
			break;

		case 10:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					getView().getProgressView().hide(new CallbackHolder(obj) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 12:
			// server_error is stored only by failed loads, so its presence selects the error
			// branch.
			Object error = cmd.data.get("server_error");
		 	if (error != null) {
				cmd.step = 20;
				break;
			}
			// adjustBusyDepth(true) is used only on the popup path. The error path from 20 to 22
			// leaves busy depth unchanged.
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					//取得したデータで画面を生成
					CanvasInfo rec = (CanvasInfo)cmd.data.get("canvas_rec");
					ServerConfigs.ShowState showState = (ServerConfigs.ShowState)cmd.data.get("heart_stat");
					OnlineCanvasInfoController ctrl = (OnlineCanvasInfoController)cmd.getArg(0);
					LayoutInflater inflater = getActivity().getLayoutInflater();
					OnlineCanvasInfoPopup popup = (OnlineCanvasInfoPopup)inflater.inflate(R.layout.online_canvas_info_popup, null);
					popup.attachTo(getView(), ctrl, rec, showState);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 14:
		 	getSession().adjustBusyDepth(false);
		 	this.finish(cmd);
		 	break;

		case 20:
		 	ApiResult.ResultCode resultCode = (ApiResult.ResultCode)cmd.data.get("server_error");
		 	OnlineCanvasInfoErrorKind kind = OnlineCanvasInfoErrorKind.values()[resultCode.ordinal()];

			++cmd.step;
		 	if (kind == OnlineCanvasInfoErrorKind.AppVersion) {
				getSession().showAppVerAlert(R.string.err_title_online_canvas_info, kind.messageRes, new CallbackHolder(cmd) {
					@Override
					public void handle(Object target) {
						Command cmd = (Command)target;
						++cmd.step;
					}
				});

				break;
		 	}

		 	PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid" , R.string.err_title_online_canvas_info);
			eb.putInt("body_rid"  , kind.messageRes);
			eb.putInt("ok_rid"    , R.string.label_ok);
			eb.putBoolean("cancelable", false);
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 22:
			this.finish(cmd);
			break;
		}
	}

///ユーザーからの問合せ
	public void showReportProblem(ReportProblemView reportProblemView, String reportTitle, String reportType) {
		Command cmd = Command.create(CommandType.OpenReportProblem.ordinal());
		cmd.addArg(reportProblemView);
		cmd.addArg(reportTitle);
		cmd.addArg(reportType);
		this.post(cmd);
	}

	/**
	 * Fills the report view's title and type from arguments 1 and 2, then slides the view in from
	 * the right over 300 ms. The animation end moves the step to 2, which finishes.
	 */
	private void stepReportProblem(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ReportProblemView reportProblemView = (ReportProblemView)cmd.getArg(0);
					int width = reportProblemView.getWidth();
					// パラメータ設定
					reportProblemView.reportTitle = (String)cmd.getArg(1);
					reportProblemView.reportType  = (String)cmd.getArg(2);

					reportProblemView.setTranslationX(width);
					reportProblemView.setVisibility(View.VISIBLE);
					ObjectAnimator anim = ObjectAnimator.ofFloat(reportProblemView, "translationX", width, 0);
					anim.setDuration(300);
					anim.addListener(new AnimationEndCallback(cmd) {
					    @Override
						public void onAnimationFinished(Animator anim, Object obj) {
					    	Command cmd = (Command)obj;
							++cmd.step;
						}
					});
					anim.start();
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

///問合せのキャンセル、送信
	public void requestCloseReport(ReportProblemView reportProblemView, boolean doSend) {
		Command cmd = Command.create(CommandType.CloseReportProblem.ordinal());
		cmd.addArg(reportProblemView);
		cmd.addArg(doSend);
		this.post(cmd);
	}

	/**
	 * When doSend is true, a failed pre-check jumps from the UI thread straight to step 10 and the
	 * view stays open. Otherwise the view slides out while postReport runs, and step 2 waits for
	 * the send. Step 10 lowers busy depth and shows an OK alert, whose callback moves 11 to 12,
	 * which finishes.
	 */
	private void stepCloseReportProblem(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ReportProblemView reportProblemView = (ReportProblemView)cmd.getArg(0);

					if ((Boolean)cmd.getArg(1)) {
						String reportText = reportProblemView.getReportText();
						// ネットワーク接続をチェック
						int type = Utils.getNetworkType(getSession().getActivity().getApplicationContext());
						// The connection is checked before the text, so with no connection the
						// disconnect message wins even for an empty report.
						if (type == 0) {
							//未接続
							cmd.data.putInt("alert_body_rid", R.string.alert_body_send_report_disconnect);
							// Returning here skips the slide-out, so the view stays open with its
							// text. The step jumps from 1 to 10 directly.
							cmd.step = 10;
							return;
						} else if (reportText == null || reportText.length() == 0) {
							//未入力
							cmd.data.putInt("alert_body_rid", R.string.alert_body_send_report_empty);
							cmd.step = 10;
							return;
						}
						//送信
						final String reportTitle = reportProblemView.reportTitle;
						final String reportType  = reportProblemView.reportType;

						// The result is not inspected. Any answer sets api_complete, and step 2
						// then reports the report as sent.
						getSession().postReport(reportTitle, reportType, 1, reportText, true, new CallbackHolder(cmd) {
							@Override
							public void handlePair(Object firstObj, Object secondObj) {
								( (Command)secondObj ).data.putBoolean("api_complete", true);
							}
						});
					}

					ObjectAnimator anim = ObjectAnimator.ofFloat(reportProblemView, "translationX", 0, reportProblemView.getWidth());
					anim.setDuration(300);
					anim.addListener(new AnimationEndCallback(cmd) {
					    @Override
						public void onAnimationFinished(Animator anim, Object target) {
					    	Command cmd = (Command)target;
							ReportProblemView reportProblemView = (ReportProblemView)cmd.getArg(0);
							reportProblemView.setVisibility(View.INVISIBLE);

							//viewの入力部分を初期の文面に戻す
							reportProblemView.showBodyHint();
							getView().hideKeyboard();

							++cmd.step;
						}
					});
					anim.start();
				}
			});
			break;

		case 2:
			// When sending, the flow stays at 2 until postReport answers, then reuses step 10 with
			// the sent message. When not sending, it lowers busy depth and finishes here.
			if ((Boolean)cmd.getArg(1)) {
				boolean complete = cmd.data.getBoolean("api_complete");
				if (!complete) {
					break;
				}
				cmd.data.putInt("alert_body_rid", R.string.label_sent_report);
				cmd.step = 10;
				break;
			}
			getSession().adjustBusyDepth(false);

			this.finish(cmd);
			break;

		case 10:
	 		getSession().adjustBusyDepth(false);

			int bodyRid = cmd.data.getInt("alert_body_rid");
			PropertyBag eb = new PropertyBag();
			eb.putInt("body_rid" , bodyRid);
			eb.putInt("ok_rid"    , R.string.label_ok);
			eb.putBoolean("cancelable", true);

			++cmd.step;
			getSession().alert(eb, new CallbackHolder(cmd){
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
	 		this.finish(cmd);
			break;

		}
	}

///フォローリスト
	public void showFollowList(FollowListCallback onComplete) {
		Command cmd = Command.create(CommandType.OpenFollowList.ordinal());
		cmd.addArg(onComplete);
		this.post(cmd);
	}

	/**
	 * Refreshes the follow list on the server and opens the popup only on success. The popup
	 * receives just the callback. adjustBusyDepth(true) waits until step 2, so the error path from
	 * 10 to 12 never touches busy depth.
	 */
	private void stepFollowList(Command cmd) {
		switch (cmd.step) {
		case 0:
			//フォローリストを更新
			++cmd.step;
			getSession().updateFollowList(true, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					ApiResult result = (ApiResult)firstObj;
					// Any code other than Success is stored and looked up in FollowErrorKind by
					// ordinal at step 10.
					if (result.code == ApiResult.ResultCode.Success) {
						++cmd.step;
					} else {
						// エラー処理
						cmd.data.putObject("server_err", result.code);
						cmd.step = 10;
					}
				}
			});
			break;

		case 2:
  			getSession().adjustBusyDepth(true);

  			++cmd.step;
   			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					FollowListCallback onComplete = (FollowListCallback)cmd.getArg(0);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					FollowListPopup popup = (FollowListPopup)inflater.inflate(R.layout.follow_list_popup, null);
					popup.init(getView(), onComplete);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 4:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;

		case 10:
			ApiResult.ResultCode rc = (ApiResult.ResultCode)cmd.data.get("server_err");
			FollowErrorKind ek = FollowErrorKind.values()[rc.ordinal()];

			++cmd.step;
			if (ek == FollowErrorKind.AppVersion) {
				getSession().showAppVerAlert(R.string.err_title_follow, ek.messageRes, new CallbackHolder(cmd) {
					@Override
					public void handle(Object target) {
						Command cmd = (Command)target;
						++cmd.step;
					}
				});

				break;
			}

			PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid", R.string.err_title_follow);
			eb.putInt("body_rid" , ek.messageRes);
			eb.putInt("ok_rid"   , R.string.label_ok);
			eb.putBoolean("cancelable", false);
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
			this.finish(cmd);
			break;
		}
	}

///お知らせリスト
	public void showNoticeList(NoticeListListener noticeListener) {
		Command cmd = Command.create(CommandType.OpenNoticeList.ordinal());
		cmd.addArg(noticeListener);
		this.post(cmd);
	}

	/**
	 * Loads notices with the fixed arguments 0 and 100 and hands the resulting PageItems to the
	 * popup. A failed load or a null payload goes to the alert at 10 instead, with the same 10 →
	 * 11 → 12 finish as the other error paths.
	 */
	private void stepNoticeList(Command cmd) {
		switch (cmd.step) {
		case 0:
			//通知リストを更新
			++cmd.step;
			getSession().loadNoticeList(0, 100 , true, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					ApiResult result = (ApiResult)firstObj;
					if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
						cmd.data.putObject("notice_list", result.payload);
						++cmd.step;
					} else {
						// エラー処理
						cmd.data.putObject("server_err", result.code);
						cmd.step = 10;
					}
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					PageItems noticeItems = (PageItems)cmd.data.get("notice_list");
					NoticeListListener noticeListener = (NoticeListListener)cmd.getArg(0);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					NoticeListPopup popup = (NoticeListPopup)inflater.inflate(R.layout.notice_list_popup, null);
					popup.initialize(getView(), noticeListener);
					// noticeItems is assigned after initialize, so initialize runs before the list
					// is on the popup.
					popup.noticeItems = noticeItems;
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 4:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;

		case 10:
			ApiResult.ResultCode rc = (ApiResult.ResultCode)cmd.data.get("server_err");
			NoticeErrorKind ek = NoticeErrorKind.values()[rc.ordinal()];

			++cmd.step;
			if (ek == NoticeErrorKind.AppVersion) {
				getSession().showAppVerAlert(R.string.err_title_notice, ek.messageRes, new CallbackHolder(cmd) {
					@Override
					public void handle(Object target) {
						Command cmd = (Command)target;
						++cmd.step;
					}
				});
				break;
			}

			PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid", R.string.err_title_notice);
			eb.putInt("body_rid" , ek.messageRes);
			eb.putInt("ok_rid", R.string.label_ok);
			eb.putBoolean("cancelable", false);
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
			this.finish(cmd);
			break;
		}
	}

	///チュートリアル

	public void showTutorial(TutorialListener tutorialListener, CallbackHolder onComplete) {
		Command cmd = Command.create(CommandType.OpenTutorial.ordinal());
		cmd.addArg(tutorialListener);
		cmd.addArg(onComplete);
		this.post(cmd);
	}

	/**
	 * Same open-popup flow as stepTwLogin. The tutorial popup receives the listener and the
	 * onComplete holder.
	 */
	private void stepTutorial(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TutorialListener tutorialListener = (TutorialListener)cmd.getArg(0);
					CallbackHolder onComplete = (CallbackHolder)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					TutorialPopup popup = (TutorialPopup)inflater.inflate(R.layout.tutorial_popup, null);
					popup.init(getView(), tutorialListener, onComplete);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * Arguments are stored at indexes 0 popup, 1 page and 2 transition. The page number is also
	 * what the indicator shows afterwards.
	 */
	public void showTutorialPage(TutorialPopup popup, int page, TutorialPopup.PageTransition pageTrans) {
		Command cmd = Command.create(CommandType.ChangePageTutorial.ordinal());
		cmd.addArg(popup);
		cmd.addArg(page);
		cmd.addArg(pageTrans);
		this.post(cmd);
	}

	/**
	 * Builds the requested page and swaps it with popup.currentPage over 300 ms. The new page's
	 * animation end listener retires the old page, records the new one, updates the indicator and
	 * moves the step to 2.
	 */
	private void stepChangePageTutorial(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TutorialPopup popup = (TutorialPopup)cmd.getArg(0);
					int page = (Integer)cmd.getArg(1);
					TutorialPopup.PageTransition pageTrans = (TutorialPopup.PageTransition)cmd.getArg(2);

					int width = popup.pane.get().getWidth();
					// The new page gets onShow at once and onReady only when the transition ends.
					TutorialPageBase pageBase = popup.createPage(page);
					pageBase.onShow();
					cmd.data.putObject("page", pageBase);
					if (popup.currentPage != null) {
						// release() is called on the outgoing page before it animates. The same
						// page still gets onHide and destroy when the transition ends.
						popup.currentPage.get().release();
					}

					ObjectAnimator nextPageAnim, currentPageAnim = null;
					// Back inserts the new page at index 0, under the old one, fades it in and
					// slides the old page off to the right. FadeIn only fades the new page in and
					// leaves the old page in place until it is removed. Any other value slides the
					// new page in from the right while the old one fades out; with a width of 720,
					// the new page moves from 720 to 0.
					switch (pageTrans) {
					case Back:
						popup.pagePane.get().addView(pageBase, 0);
						pageBase.setAlpha(0.0f);
						nextPageAnim = ObjectAnimator.ofFloat(pageBase, "alpha", 0.0f, 1.0f);
						if (popup.currentPage != null) {
							currentPageAnim = ObjectAnimator.ofFloat(popup.currentPage.get(), "translationX", 0, width);
							currentPageAnim.setDuration(300);
						}
						break;

					case FadeIn:
						popup.pagePane.get().addView(pageBase);
						pageBase.setAlpha(0.0f);
						nextPageAnim = ObjectAnimator.ofFloat(pageBase, "alpha", 0.0f, 1.0f);
						break;

					default:
						popup.pagePane.get().addView(pageBase);
						pageBase.setTranslationX(width);
						nextPageAnim = ObjectAnimator.ofFloat(pageBase, "translationX", width, 0);
						if (popup.currentPage != null) {
							currentPageAnim = ObjectAnimator.ofFloat(popup.currentPage.get(), "alpha", 1.0f, 0.0f);
							currentPageAnim.setDuration(300);
						}
						break;
					}
					nextPageAnim.setDuration(300);

					// finish animator
					nextPageAnim.addListener(new AnimationEndCallback(cmd) {
						@Override
						public void onAnimationFinished(Animator anim, Object target) {
							Command cmd = (Command)target;
							TutorialPopup popup = (TutorialPopup)cmd.getArg(0);
							TutorialPageBase page = (TutorialPageBase)cmd.data.get("page");
							// Ends the outgoing page: onHide, then destroy, then removeView.
							if (popup.currentPage != null) {
								popup.currentPage.get().onHide();
								popup.currentPage.get().destroy();
								popup.pagePane.get().removeView(popup.currentPage.get());
							}
							page.onReady();
							popup.currentPage = new WeakReference<TutorialPageBase>(page);
							popup.setPageIndicator((Integer)cmd.getArg(1));
							++cmd.step;
						}
					});

					// start animation
					AnimatorSet animatorSet = new AnimatorSet();
					AnimatorSet.Builder builder = animatorSet.play(nextPageAnim);
					// With no current page, only the new page animates.
					if (currentPageAnim != null) {
						builder.with(currentPageAnim);
					}
					animatorSet.start();
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * isShow true slides the agreement panel in; false slides it out and removes it.
	 */
	public void showTutorialAgreement(TutorialPopup popup, boolean isShow) {
		Command cmd = Command.create(CommandType.OpenCloseAgreementTutorial.ordinal());
		cmd.addArg(popup);
		cmd.addArg(isShow);
		this.post(cmd);
	}

	/**
	 * popup.agreementRef tracks the panel: it is set when the show animation ends and cleared when
	 * the hide animation ends. Both directions finish through step 2 after adjustBusyDepth(false).
	 */
	private void stepAgreementTutorial(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TutorialPopup popup = (TutorialPopup)cmd.getArg(0);
					boolean isShow = (Boolean)cmd.getArg(1);
					int height = popup.pane.get().getHeight();

					ObjectAnimator agreementAnim;
					if (isShow) {
						// When the panel already exists for a show, or is absent for a hide, the
						// step jumps to 2 with no animation, so a repeated request finishes
						// without changing anything.
						if (popup.agreementRef != null) {
							// すでにある
							++cmd.step;
							return;
						}
						TutorialAgreement agreement = popup.createAgreement();
						popup.tutoPane.get().addView(agreement);
						cmd.data.putObject("agree", agreement);

						// The panel starts one pane height below its place, for example 1200 for a
						// 1200-pixel pane, and rises to 0.
						float offsetY = height;
						agreement.setTranslationY(offsetY);
						agreementAnim = ObjectAnimator.ofFloat(agreement, "translationY", offsetY, 0);
					} else {
						if (popup.agreementRef == null) {
							// すでにない
							++cmd.step;
							return;
						}
						agreementAnim = ObjectAnimator.ofFloat(popup.agreementRef.get(), "translationY", 0, height);
					}
					agreementAnim.setDuration(300);
					agreementAnim.addListener(new AnimationEndCallback(cmd) {
						@Override
						public void onAnimationFinished(Animator anim, Object target) {
							Command cmd = (Command)target;
							TutorialPopup popup = (TutorialPopup)cmd.getArg(0);
							boolean isShow = (Boolean)cmd.getArg(1);
							WeakReference<TutorialAgreement> agreementRef = null;
							if (isShow) {
								agreementRef = new WeakReference<TutorialAgreement>((TutorialAgreement)cmd.data.get("agree"));
							} else {
								popup.tutoPane.get().removeView(popup.agreementRef.get());
							}
							// A hide leaves agreementRef null, which is what the next show checks.
							popup.agreementRef = agreementRef;
							++cmd.step;
						}
					});
					agreementAnim.start();
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	///ローカルキャンバス新規作成

	public void showLocalNewCanvas(LocalCanvasNewListener listener, List<CanvasInfo.CanvasType> types) {
		Command cmd = Command.create(CommandType.OpenLocalNewCanvas.ordinal());
		cmd.addArg(listener);
		cmd.addArg(types);
		this.post(cmd);
	}

	/**
	 * Same open-popup flow as stepTwLogin. The type list from argument 1 is handed to the popup as
	 * a raw List.
	 */
	private void stepLocalNewCanvas(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					LocalCanvasNewListener listener = (LocalCanvasNewListener)cmd.getArg(0);
					List types = (List)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					LocalCanvasNewPopup popup = (LocalCanvasNewPopup)inflater.inflate(R.layout.local_canvas_new_popup, null);
					popup.initialize(getView(), listener, types);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	/**
	 * sortOrder is boxed into the command and unboxed again by stepSortChoice.
	 */
	public void showSortChoice(TouchListener listener, int sortOrder) {
		Command cmd = Command.create(CommandType.OpenSortChoice.ordinal());
		cmd.addArg(listener);
		cmd.addArg(sortOrder);
		this.post(cmd);
	}

	/**
	 * Same open-popup flow as stepTwLogin, but the popup opens with the Zoom direction and
	 * receives the current sort order.
	 */
	private void stepSortChoice(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					TouchListener listener = (TouchListener)cmd.getArg(0);
					int sortOrder = (Integer)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					SortChoicePopup popup = (SortChoicePopup)inflater.inflate(R.layout.sort_choice_popup, null);
					popup.bind(getView(), listener, sortOrder);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showBlendChoice(CanvasToolListener listener, Layer.BlendMode bm) {
		Command cmd = Command.create(CommandType.OpenBlendChoice.ordinal());
		cmd.addArg(listener);
		cmd.addArg(bm);
		this.post(cmd);
	}

	/**
	 * Zoom open-popup flow. The popup receives the layer's current blend mode from argument 1.
	 */
	private void stepBlendChoice(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					CanvasToolListener listener = (CanvasToolListener)cmd.getArg(0);
					Layer.BlendMode bm = (Layer.BlendMode)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					BlendChoicePopup popup = (BlendChoicePopup)inflater.inflate(R.layout.blend_choice_popup, null);
					popup.init(getView(), listener, bm);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	///ローカルキャンバス情報
	public void showLocalCanvasInfo(ResultListener resultListener, CanvasInfo canvasRec) {
		Command cmd = Command.create(CommandType.OpenLocalCanvasInfo.ordinal());
		cmd.addArg(resultListener);
		cmd.addArg(canvasRec);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow. The popup receives the result listener and the canvas record.
	 */
	private void stepLocalCanvasInfo(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ResultListener resultListener = (ResultListener)cmd.getArg(0);
					CanvasInfo canvasRec = (CanvasInfo)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					LocalCanvasInfoPopup popup = (LocalCanvasInfoPopup)inflater.inflate(R.layout.local_canvas_info_popup, null);
					popup.init(getView(), resultListener, canvasRec);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showCanvasSetting(SelectionListener selectionListener) {
		Command cmd = Command.create(CommandType.OpenCanvasSetting.ordinal());
		cmd.addArg(selectionListener);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow, inflating and initialising the popup in one expression.
	 */
	private void stepCanvasSetting(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					SelectionListener selectionListener = (SelectionListener)cmd.getArg(0);
					CanvasSettingPopup popup = (CanvasSettingPopup)getActivity().getLayoutInflater().inflate(R.layout.canvas_setting_popup, null);
					popup.init(getView(), selectionListener);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showColChooser(ColChooserListener listener) {
		Command cmd = Command.create(CommandType.OpenColChooser.ordinal());
		cmd.addArg(listener);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow with only the listener passed to the popup.
	 */
	private void stepColChooser(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ColChooserListener listener = (ColChooserListener)cmd.getArg(0);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					ColChooserPopup popup = (ColChooserPopup)inflater.inflate(R.layout.colchooser_popup, null);
					popup.init(getView(), listener);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showLimitOnline(RefreshListener refreshListener, CanvasInfo canvasRec) {
		Command cmd = Command.create(CommandType.OpenLimitOnline.ordinal());
		cmd.addArg(refreshListener);
		cmd.addArg(canvasRec);
		this.post(cmd);
	}

	/**
	 * The popup is skipped entirely when the IgnoreLimitOnlineAlert preference is true: step 0
	 * breaks straight to finish without calling adjustBusyDepth. Otherwise it runs the usual Zoom
	 * open-popup flow, with finish reached from step 2.
	 */
	private void stepLimitOnline(Command cmd) {
		switch (cmd.step) {
		case 0:
			boolean igLoA = Preferences.getBoolean(getActivity().getApplicationContext(), "IgnoreLimitOnlineAlert");
			if (igLoA) {
				break;
			}
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					RefreshListener refreshListener = (RefreshListener)cmd.getArg(0);
					CanvasInfo canvasRec = (CanvasInfo)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					LimitOnlinePopup popup = (LimitOnlinePopup)inflater.inflate(R.layout.limit_online_popup, null);
					popup.init(getView(), refreshListener, canvasRec);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			// Returning keeps the command alive while the popup opens. Only a skipped step 0 and
			// step 2 reach finish.
			return;

		case 2:
			getSession().adjustBusyDepth(false);
			break;

		default:
			// The waiting step 1 returns without finishing.
			return;
		}

		this.finish(cmd);
	}

	public void showInputBox(InputBoxListener listener, InputBoxPopup.InputBoxType boxType, String title, String body) {
		Command cmd = Command.create(CommandType.OpenInputBox.ordinal());
		cmd.addArg(listener);
		cmd.addArg(boxType);
		cmd.addArg(title);
		cmd.addArg(body);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow. Box type, title and body are passed through to the popup unchanged.
	 */
	private void stepInputBox(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					InputBoxListener listener = (InputBoxListener)cmd.getArg(0);
					InputBoxPopup.InputBoxType boxType = (InputBoxPopup.InputBoxType)cmd.getArg(1);
					String title = (String)cmd.getArg(2);
					String body = (String)cmd.getArg(3);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					InputBoxPopup popup = (InputBoxPopup)inflater.inflate(R.layout.input_box_popup, null);
					popup.init(getView(), listener, boxType, title, body);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showResetDb(VisibilityListener listener) {
		Command cmd = Command.create(CommandType.OpenResetDB.ordinal());
		cmd.addArg(listener);
		this.post(cmd);
	}

	/**
	 * Zoom open-popup flow with only the listener bound.
	 */
	private void stepResetDb(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					VisibilityListener listener = (VisibilityListener)cmd.getArg(0);
					ResetDBPopup popup = (ResetDBPopup)getActivity().getLayoutInflater().inflate(R.layout.reset_db_popup, null);
					popup.bind(getView(), listener);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showAutoSaveChoice(KeyActionListener listener, int keyValue) {
		Command cmd = Command.create(CommandType.OpenAutoSaveChoice.ordinal());
		cmd.addArg(listener);
		cmd.addArg(keyValue);
		this.post(cmd);
	}

	/**
	 * Zoom open-popup flow. keyValue is unboxed from argument 1 and passed to the popup.
	 */
	private void stepAutoSaveChoice(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					KeyActionListener listener = (KeyActionListener)cmd.getArg(0);
					int keyValue = (Integer)cmd.getArg(1);
					AutoSaveChoicePopup popup = (AutoSaveChoicePopup)getActivity().getLayoutInflater().inflate(R.layout.auto_save_choice_popup, null);
					popup.init(getView(), listener, keyValue);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showClipLogin(InputListener listener, CallbackHolder onComplete) {
		Command cmd = Command.create(CommandType.OpenClipLogin.ordinal());
		cmd.addArg(listener);
		cmd.addArg(onComplete);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow. The popup receives both the listener and the onComplete holder.
	 */
	private void stepClipLogin(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					InputListener listener = (InputListener)cmd.getArg(0);
					CallbackHolder onComplete = (CallbackHolder)cmd.getArg(1);
					ClipLoginPopup popup = (ClipLoginPopup)getActivity().getLayoutInflater().inflate(R.layout.clip_login_popup, null);
					popup.init(getView(), listener, onComplete);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showLocalCanvasTypeList(LocalCanvasNewPopup popup) {
		Command cmd = Command.create(CommandType.OpenLocalCanvasTypeList.ordinal());
		cmd.addArg(popup);
		this.post(cmd);
	}

	/**
	 * Hides the keyboard, refreshes the type list's selection, then slides the list in from the
	 * popup's right edge over 300 ms. The new-canvas pane underneath is hidden only when the slide
	 * ends.
	 */
	private void stepLocalCanvasTypeList(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;

					// hide keyboard
					getView().hideKeyboard();

					LocalCanvasNewPopup popup = (LocalCanvasNewPopup)cmd.getArg(0);
					int width = popup.getWidth();
					LocalCanvasTypeList typeList = popup.canvasTypeList.get();
					// 選択状態を設定
					typeList.updateSelection();

					typeList.setTranslationX(width);
					typeList.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(typeList, "translationX", width, 0);
					animator.setDuration(300);
					animator.addListener(new AnimationEndCallback(cmd) {
						@Override
						public void onAnimationFinished(Animator anim, Object obj) {
							Command cmd = (Command)obj;
							LocalCanvasNewPopup popup = (LocalCanvasNewPopup)cmd.getArg(0);
							popup.newPane.get().setVisibility(View.INVISIBLE);
							++cmd.step;
						}
					});
					animator.start();
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void hideLocalCanvasTypeList(LocalCanvasNewPopup popup, CanvasInfo.CanvasType type) {
		Command cmd = Command.create(CommandType.CloseLocalCanvasTypeList.ordinal());
		cmd.addArg(popup);
		cmd.addArg(type);
		this.post(cmd);
	}

	/**
	 * Reverses stepLocalCanvasTypeList. A non-null type is applied, while null keeps the current
	 * one. The new-canvas pane is shown at once, and the list slides out to the right and is
	 * hidden when the slide ends.
	 */
	private void stepCloseLocalCanvasTypeList(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					LocalCanvasNewPopup popup = (LocalCanvasNewPopup)cmd.getArg(0);
					LocalCanvasTypeList typeList = popup.canvasTypeList.get();
					CanvasInfo.CanvasType selectedType = (CanvasInfo.CanvasType)cmd.getArg(1);
					if (selectedType != null) {
						popup.setCanvasType(selectedType);
					}

					// 新規作成リストへ移動
					int width = popup.getWidth();
					popup.newPane.get().setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(typeList, "translationX", 0, width);
					animator.setDuration(300);
					animator.addListener(new AnimationEndCallback(cmd) {
						@Override
						public void onAnimationFinished(Animator anim, Object obj) {
							Command cmd = (Command)obj;
							LocalCanvasNewPopup popup = (LocalCanvasNewPopup)cmd.getArg(0);
							popup.canvasTypeList.get().setVisibility(View.INVISIBLE);
							++cmd.step;
						}
					});
					animator.start();
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showPlayerMenu(ReportListener listener, PropertyBag bag) {
		Command cmd = Command.create(CommandType.OpenPlayerMenu.ordinal());
		cmd.addArg(listener);
		cmd.addArg(bag);
		this.post(cmd);
	}

	/**
	 * Zoom open-popup flow. The popup receives the listener and the PropertyBag from argument 1.
	 */
	private void stepPlayerMenu(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ReportListener listener = (ReportListener)cmd.getArg(0);
					PropertyBag dataBag = (PropertyBag)cmd.getArg(1);
					PlayerMenuPopup popup = (PlayerMenuPopup)getActivity().getLayoutInflater().inflate(R.layout.player_menu_popup, null);
					popup.show(getView(), listener, dataBag);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Zoom, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showFollowerList(FollowerListCallback onComplete) {
		Command cmd = Command.create(CommandType.OpenFollowerList.ordinal());
		cmd.addArg(onComplete);
		this.post(cmd);
	}

	/**
	 * Unlike stepFollowList, no server refresh happens before opening; the popup opens at once
	 * with the callback.
	 */
	private void stepFollowerList(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					FollowerListCallback onComplete = (FollowerListCallback)cmd.getArg(0);
					FollowerListPopup popup = (FollowerListPopup)getActivity().getLayoutInflater().inflate(R.layout.follower_list_popup, null);
					popup.init(getView(), onComplete);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	public void showInformation(OpenListener listener, String title, String url) {
		Command cmd = Command.create(CommandType.OpenInformation.ordinal());
		cmd.addArg(listener);
		cmd.addArg(title);
		cmd.addArg(url);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow. Title and url are passed to the popup as given.
	 */
	private void stepInformation(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					OpenListener listener = (OpenListener)cmd.getArg(0);
					String title = (String)cmd.getArg(1);
					String url = (String)cmd.getArg(2);
					InformationPopup popup = (InformationPopup)getActivity().getLayoutInflater().inflate(R.layout.information_popup, null);
					popup.init(getView(), listener, title, url);
					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}

	///フォロワーロード
	public void showFollowerListLoad(FollowerListPopup popup, int count, int offset, ScrollPosition curPos, boolean enableAnimation, CallbackHolder onComplete) {
		// Arguments are stored at indexes 0 popup, 1 count, 2 offset, 3 curPos and 4
		// enableAnimation. onComplete goes into cmd.callback.
		Command cmd = Command.create(CommandType.FollowerListPopupLoadFollowerList.ordinal());
		cmd.addArg(popup);
		cmd.addArg(count);
		cmd.addArg(offset);
		cmd.addArg(curPos);
		cmd.addArg(enableAnimation);
		cmd.callback = onComplete;
		this.post(cmd);
	}

	/**
	 * Follows the same step layout as stepUserProfViewListLoad. The differences: the result goes
	 * into popup.userList, the scroll anchor is found by key, the popup is resumed after layout,
	 * and on failure the list is cleared and the pane shrunk.
	 */
	private void stepFollowerListLoad(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			int listLimit = ((Integer)cmd.getArg(1)).intValue();
			int listOffset = ((Integer)cmd.getArg(2)).intValue();

			++cmd.step;
			// async
			getSession().loadFollowerList(listLimit, listOffset, true, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object firstObj, Object secondObj) {
					Command cmd = (Command)secondObj;
					cmd.data.putObject("api_response", firstObj);
					++cmd.step;
				}
			});
			break;

		case 2:
			FollowerListPopup popup = (FollowerListPopup)cmd.getArg(0);
			ApiResult apiResult = (ApiResult)cmd.data.get("api_response");
			// userList is replaced only on success, so a failure keeps the previous list until
			// step 12 clears it.
			if (apiResult.code == ApiResult.ResultCode.Success) {
				// フォロワーリスト取得成功
				popup.userList = (KeyedItemList)apiResult.payload;
				++cmd.step;
			} else {
				// Any code other than AppVersion or Disconnect is recorded as Response, so the
				// ErrorKind lookup at step 10 only ever sees those three.
				if (apiResult.code == ApiResult.ResultCode.AppVersion) {
					// アプリバージョン
					cmd.data.putObject("server_err", ApiResult.ResultCode.AppVersion);
				} else if (apiResult.code == ApiResult.ResultCode.Disconnect) {
					// 接続失敗
					cmd.data.putObject("server_err", ApiResult.ResultCode.Disconnect);
				} else {
					// 応答不正
					cmd.data.putObject("server_err", ApiResult.ResultCode.Response);
				}
				cmd.step = 10;
			}
			break;

		case 3:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object target) {
					Command cmd = (Command)target;
					FollowerListPopup popup = (FollowerListPopup)cmd.getArg(0);
					FollowerListGrid grid = popup.grid.get();
					KeyedItemList list = popup.userList;

					grid.updateCells();
					grid.cellCount = grid.getCellCount();
					grid.onCellCountChanged(grid.cellCount);
					// contentの再計算
					grid.contentSize.set(grid.computeContentSize(grid.cellSize));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)grid.contentSize.height);
					grid.paneRef.get().setLayoutParams(lp);
					// 表示位置の計算
					int offsetY = 0;
					ScrollPosition curPos = (ScrollPosition)cmd.getArg(3);
					if (curPos != null && list.size() > 0) {
						// Same scroll-offset rules and clamping as in stepUserProfViewListLoad,
						// with the anchor found by key instead of by name.
						int topIdx = list.indexOfKey(curPos.label);
						if (topIdx != -1) {
							FloatSize szUnit = grid.getCellSize(0);
							FloatSize szGrid = grid.cellSize;
							FloatSize sz = grid.contentSize;
							switch (curPos.edge) {
							case Top: {
								offsetY = (int)(topIdx * szUnit.height);
								if ((offsetY + szGrid.height) > sz.height) {
									offsetY = (int)(sz.height - szGrid.height);
									if (offsetY < 0) {
										offsetY = 0;
									}
								}
								break;
							}
							case Bottom:
								offsetY = (int)(((topIdx + 1) * szUnit.height) - szGrid.height);
								if (offsetY < 0) {
									offsetY = 0;
								}
								break;
							default:
								break;
							}
						}
					}

					cmd.data.putInt("offy", offsetY);
					++cmd.step;
				}
			});
			break;

		case 5:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					FollowerListPopup popup = (FollowerListPopup)cmd.getArg(0);
					FollowerListGrid grid = popup.grid.get();
					grid.paneRef.get().setVisibility(View.VISIBLE);
					grid.ready = true;

					// 指定位置へスクロールする
					grid.scrollContentTo(0, cmd.data.getInt("offy"));
					grid.onLayoutUpdated();
					grid.requestLayout();
					// onResume runs after the grid is visible and scrolled, and before the
					// optional cell activation.
					popup.onResume();

					Boolean enableAnimation = (Boolean)cmd.getArg(4);
					if (enableAnimation) grid.setCellsActive(enableAnimation);

					++cmd.step;
				}
			});
			break;

		case 7:
			getSession().adjustBusyDepth(false);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(true);
			}
			this.finish(cmd);
			break;

		case 10:
			// As in the profile list, busy depth is lowered before the alert, so the cleanup at
			// step 12 runs without it.
			getSession().adjustBusyDepth(false);
			ApiResult.ResultCode rc = (ApiResult.ResultCode)cmd.data.get("server_err");
			ErrorKind ek = ErrorKind.values()[rc.ordinal()];

			++cmd.step;
			if (ek == ErrorKind.AppVersion) {
				getSession().showAppVerAlert(R.string.err_title_follower, ek.messageRes, new CallbackHolder(cmd) {
					@Override
					public void handle(Object target) {
						Command cmd = (Command)target;
						++cmd.step;
					}
				});

				break;
			}

			PropertyBag eb = new PropertyBag();
			eb.putInt("title_rid", R.string.err_title_follower);
			eb.putInt("body_rid" , ek.messageRes);
			eb.putInt("ok_rid"   , R.string.label_ok);
			eb.putBoolean("cancelable", false);
			getSession().alert(eb, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int code, Object obj) {
					Command cmd = (Command)obj;
					++cmd.step;
				}
			});
			break;

		case 12:
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					FollowerListPopup popup = (FollowerListPopup)cmd.getArg(0);
					FollowerListGrid grid = popup.grid.get();
					popup.userList.clear();
					grid.refresh();
					// After the list is cleared, the pane is set to cellSize.height plus one
					// pixel, for example 121 when that height is 120.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)grid.cellSize.height + 1);
					grid.paneRef.get().setLayoutParams(lp);

					popup.onResume();

					++cmd.step;
				}
			});
			break;

		case 14:
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(false);
			}
			this.finish(cmd);
			break;

		default:
			break;
		}
	}

	public void showCreatubbles(ProgressListener listener, String canvasId) {
		Command cmd = Command.create(CommandType.OpenCreatubbles.ordinal());
		cmd.addArg(listener);
		cmd.addArg(canvasId);
		this.post(cmd);
	}

	/**
	 * Up open-popup flow. The popup receives the progress listener and the canvas id.
	 */
	private void stepCreatubbles(Command cmd) {
		switch (cmd.step) {
		case 0:
			getSession().adjustBusyDepth(true);

			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object obj) {
					Command cmd = (Command)obj;
					ProgressListener listener = (ProgressListener)cmd.getArg(0);
					String canvasId = (String)cmd.getArg(1);

					LayoutInflater inflater = getActivity().getLayoutInflater();
					CreatubblesPopup popup = (CreatubblesPopup)inflater.inflate(R.layout.creatubbles_popup, null);
					popup.init(getView(), listener, canvasId);

					getPopupCtrl().openPopup(popup, PopupCtrl.Direction.Up, new CallbackHolder(cmd) {
						@Override
						public void handle(Object obj) {
							Command cmd = (Command)obj;
							++cmd.step;
						}
					});
				}
			});
			break;

		case 2:
			getSession().adjustBusyDepth(false);
			this.finish(cmd);
			break;
		}
	}
}
