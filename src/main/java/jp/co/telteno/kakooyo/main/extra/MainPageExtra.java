/*
 * Drives the extra tab of the main view: four cells, four header buttons, and a stack of sliding
 * sub-pages kept in a frame layout. Every multi-step action is wrapped in a Command and posted to
 * the inherited data queue. onStop reads the head command and hands it, by CommandKind, to a
 * handler that advances a numeric step. A handler usually bumps the step before starting an
 * asynchronous call and bumps it again in that call's callback, so the waiting step in between
 * just returns until a later pump. View changes are posted to the activity handler, and the top
 * page of the stack is written to SavedState and rebuilt from it.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.main.SavedState;
import jp.co.telteno.kakooyo.main.extra.gallery.GalleryItem;
import jp.co.telteno.kakooyo.main.extra.gallery.MainPageExtraPageGallery;
import jp.co.telteno.kakooyo.main.extra.mypage.MainPageExtraPageMyPage;
import jp.co.telteno.kakooyo.main.online.MainPageOnline;
import jp.co.telteno.kakooyo.popup.PopupManager;
import jp.co.telteno.kakooyo.popup.VisibilityListener;
import jp.co.telteno.kakooyo.popup.userprof.UserProfView;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageList;
import jp.co.telteno.kakooyo.popup.userprof.UserProfViewPageListGrid;
import jp.co.telteno.kakooyo.view.AlertDialogHelper;

/**
 * attach finds the buttons and the two panes, so it must run before anything that dereferences
 * those weak view fields; an unset field makes get() throw on null. Commands run one at a time in
 * queue order, so a handler may assume no queued push or pop changes the stack while it waits.
 */
public class MainPageExtra
        extends MainPageBase
        implements VisibilityListener
{
    // member

    private List<WeakReference<MainPageExtraCell>> cells = new ArrayList<>();
    /**
     * Stack of pushed sub-pages, bottom first; the last entry is the top page that getPageTop
     * returns. While a page is a child of pageLayout the layout holds it strongly, so its weak
     * reference still resolves. Pushes, pops and clears add or remove the view and its entry
     * together to keep that pairing.
     */
    private List<WeakReference<MainPageExtraPageBase>> pages = new ArrayList<>();

    /**
     * Header buttons are stored once in attach. Only myPageButton is read again later, by
     * updateMyPageButton, which enables or disables it to follow the login state.
     */
    private WeakReference<Button> myPageButton;
    private WeakReference<Button> settingButton;
    private WeakReference<Button> appInfoButton;
    private WeakReference<Button> helpButton;
    /**
     * Container for the page stack; later children of a FrameLayout are drawn over earlier ones,
     * so the last page added is the one on screen.
     */
    private WeakReference<FrameLayout> pageLayout;
    private WeakReference<LinearLayout> cellLayout;

    /**
     * Command.create stores a constant's ordinal as Command.type, and onStop turns it back with
     * values()[type]. Each constant has a matching handle method that receives the command.
     */
    private enum CommandKind {
        PushPage,
        PopPage,
        DeleteAccount,
        DeleteCanvasList,
        ResetBrush,
        ResetPalette,
        ResetDB,
        LoadGalleryList,
        CheckNotice,
        ReadNotice,
        PurgeList,
        ResetBlockUser,
        ClipLogout,
    }


    /**
     * Layout-inflation constructor; views are not looked up here but in attach.
     */
    public MainPageExtra(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the anonymous listeners in attach and elsewhere a name for this page, since inside
     * them this is the listener object.
     */
    private MainPageExtra self() {
        return this;
    }

    /**
     * Destroys and detaches every cell and empties the list. onPageShowStart numbers cells from
     * cells.size(), so the new cells get positions 0 to 3 again only after this clear. Without it,
     * a second set would get 4 to 7 and fall into the default branch of onCellClick.
     */
    private void clearCells() {
        final LinearLayout layout = cellLayout.get();
        for(int i = 0; i < cells.size(); i++) {
            final MainPageExtraCell cell = cells.get(i).get();
            cell.destroy();
            layout.removeView(cell);
        }
        cells.clear();
    }

    /**
     * Releases and removes every page from bottom to top with no animation, no command and no
     * busy-depth change. This differs from handlePopPage and is used by onCreate and onPause to
     * drop the whole stack at once.
     */
    private void clearPages() {
        final FrameLayout layout = pageLayout.get();
        for(int i = 0; i < pages.size(); i++) {
            final MainPageExtraPageBase page = pages.get(i).get();
            page.release();
            layout.removeView(page);
        }
        pages.clear();
    }

    /**
     * Inflates a cell with no parent so addCell can attach it to the cell pane. image, title and
     * desc are resource ids resolved here; the image goes through the main view's drawable helper.
     */
    private MainPageExtraCell createCell(int image, int title, int desc) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final MainPageExtraCell cell = (MainPageExtraCell) inflater.inflate(R.layout.main_page_extra_cell, null);
        cell.bindExtra(this);

        cell.setContent(getMainView().getDrawableCompat(image), getResources().getString(title), getResources().getString(desc));

        return cell;
    }

    /**
     * Returns null for any index outside the stack. getPageTop relies on this when the stack is
     * empty (index -1), and handlePopPage relies on it for the page below a single page (count 1
     * gives index -1).
     */
    private MainPageExtraPageBase getPageAt(int pos) {
        if(pos < 0 || pos >= pages.size()) {
            return null;
        }
        return pages.get(pos).get();
    }

    /**
     * Only inflates; the caller still has to call attachExtra and then push or add the page. The
     * cast assumes each PageType layout has a MainPageExtraPageBase as its root.
     */
    public MainPageExtraPageBase createPage(PageType pageType) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        return (MainPageExtraPageBase) inflater.inflate(pageType.layoutId, null);
    }

    /**
     * Queues DeleteCanvasList with the string as argument 0. A non-null callback is dispatched in
     * every path of handleDeleteCanvasList, whether or not MyPage is on top.
     */
    public void deleteCanvasList(String accessToken, CallbackHolder callback) {
        Command command = Command.create(CommandKind.DeleteCanvasList.ordinal());
        command.addArg(accessToken);
        command.callback = callback;
        data.post(command);
    }

    /**
     * Ignored while the main view reports pending work. On success the callback reads the uploaded
     * item from its argument and stores that item's path as the Tinami page's pendingUrl. It then
     * pops one page. findPage returns null if no Tinami page is in the stack, so one is expected
     * there. A false result changes nothing here.
     */
    public void uploadToTinami(String path, GalleryItem item) {
        if (getMainView().hasPendingWork()) {
            return;
        }
        getMainView().enqueueUploadTinami(path, item, new CallbackHolder(item) {
            @Override
            public void handleFlag(boolean result, Object arg) {
                if (result) {
                    GalleryItem tinamiItem = (GalleryItem)arg;
                    MainPageExtraPageTinami tinamiPage = (MainPageExtraPageTinami)findPage(PageType.Tinami);
                    tinamiPage.pendingUrl = tinamiItem.path;
                    popPage(false);
                }
            }
        });
    }

    /**
     * Queues the account deletion flow. The callback is dispatched at the last step whether or not
     * the server call worked. If the user declines the confirmation, the command finishes at step
     * 0 without dispatching it.
     */
    public void deleteAccount(CallbackHolder callback) {
        Command command = Command.create(CommandKind.DeleteAccount.ordinal());
        command.callback = callback;
        data.post(command);
    }

    ////////////////////////////////////////////////////////////////
    // API

    @Override
    public void attach(MainView mainView) {
        // Sets pageListener, which saveState writes and restoreState compares, and caches the
        // buttons and panes. Each button opens its page only when no work is pending: it creates
        // the page, binds it with attachExtra and queues a horizontal push.
        super.attach(mainView);
        // Tags this page's saved state; restoreState ignores any SavedState whose pageListener is
        // different.
        pageListener = MainView.PageKind.Extra;

        Button button;

        button = (Button)findViewById(R.id.my_page_btn);
        myPageButton = new WeakReference<>(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }
                MainPageExtraPageBase page = createPage(PageType.MyPage);
                page.attachExtra(self());
                pushPage(page, MainPageExtraPageBase.Orientation.Horizon);
            }
        });

        button = (Button)findViewById(R.id.setting_btn);
        settingButton = new WeakReference<>(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }
                MainPageExtraPageBase page = createPage(PageType.Setting);
                page.attachExtra(self());
                pushPage(page, MainPageExtraPageBase.Orientation.Horizon);
            }
        });

        button = (Button)findViewById(R.id.app_info_btn);
        appInfoButton = new WeakReference<>(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }
                MainPageExtraPageBase page = createPage(PageType.AppInfo);
                page.attachExtra(self());
                pushPage(page, MainPageExtraPageBase.Orientation.Horizon);
            }
        });

        button = (Button)findViewById(R.id.help_btn);
        helpButton = new WeakReference<>(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getMainView().hasPendingWork()) {
                    return;
                }
                MainPageExtraPageBase page = createPage(PageType.Help);
                page.attachExtra(self());
                pushPage(page, MainPageExtraPageBase.Orientation.Horizon);
            }
        });

        // The page pane holds the sub-page stack and the cell pane holds the cells. Both are
        // looked up here because clearCells, clearPages, addCell and every push or pop dereference
        // them.
        FrameLayout pageLayoutView = (FrameLayout)findViewById(R.id.page_pane);
        pageLayout = new WeakReference<>(pageLayoutView);

        LinearLayout cellLayoutView = (LinearLayout)findViewById(R.id.cell_pane);
        cellLayout = new WeakReference<>(cellLayoutView);
    }

    @Override
    public void restoreState(SavedState savedState) {
        // Each early return leaves the stack empty. Only one page can come back, the top page that
        // saveState recorded, and a saved MyPage is dropped when the account manager reports no
        // login.
        if(savedState == null) return;
        if(savedState.pageListener != pageListener) return;
        // The payload is this package's SavedState class. The fully qualified name keeps it apart
        // from the imported jp.co.telteno.kakooyo.main.SavedState.
        jp.co.telteno.kakooyo.main.extra.SavedState myState = (jp.co.telteno.kakooyo.main.extra.SavedState) savedState.payload;
        if(myState == null) return;
        SavedEntry cellInfo = myState.state;
        if(cellInfo == null) return;

        PageType pageType = cellInfo.entry;
        if(pageType == PageType.MyPage) {
            if(!getPageController().accountManager.isLoggedIn()) {
                pageType = null;
            }
        }

        if(pageType != null) {
            // The page is built and filled from the saved entry at once. It is added to the layout
            // and to pages only in the posted callback, so getPageTop returns null until the
            // handler runs it.
            final MainPageExtraPageBase page = createPage(pageType);
            page.attachExtra(this);
            page.applyCellInfo(cellInfo);

            // ToDo: 複数ポーズから復帰すると現状一つしか復帰されていない
            new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(page) {
                @Override
                public void handle(Object arg) {
                    final MainPageExtraPageBase target = (MainPageExtraPageBase)arg;
                    final FrameLayout layout = pageLayout.get();
                    // Added directly, without the slide-in animation or the busy depth used by
                    // handlePushPage. The active and focus callbacks are both called with true
                    // right away.
                    layout.addView(target);
                    pages.add(new WeakReference<>(target));

                    target.onActiveChanged(true);
                    target.onFocusChanged(true);
                }
            });
        }
    }

    @Override
    public void saveState(SavedState savedState, String path) {
        // Only the top page is recorded, and applyType fills the entry using the given path. With
        // an empty stack the payload's state stays null, which restoreState treats as nothing to
        // restore.
        savedState.pageListener = pageListener;

        jp.co.telteno.kakooyo.main.extra.SavedState myState = new jp.co.telteno.kakooyo.main.extra.SavedState();
        MainPageExtraPageBase top = getPageTop();
        if(top != null) {
            myState.state = new SavedEntry();
            top.applyType(myState.state, path);
        }
        savedState.payload = myState;
    }

    public void onCellClick(MainPageExtraCell cell) {
        // Positions are the order in onPageShowStart: 0 pushes a vertical page, and 1 to 3 open external
        // links. Reordering the addCell calls changes which action a cell runs.
        switch(cell.position) {
            // Cell 0 opens the Tinami page sliding up from the bottom. It is the only push in this
            // class that uses the vertical orientation.
            case 0: {
                MainPageExtraPageBase page = createPage(PageType.Tinami);
                page.attachExtra(self());
                pushPage(page, MainPageExtraPageBase.Orientation.Vertical);
            } break;
            // Positions 1 to 3 only hand a URL to Utils.openUrl and leave the page stack
            // unchanged.
            case 1:
                Utils.openUrl(getActivity(), "https://twitter.com/example_app");
                break;
            case 2:
                Utils.openUrl(getActivity(), "https://twitter.com/example_app/timelines/1000000000000000000");
                break;
            case 3:
                Utils.openUrl(getActivity(), "https://www.app-site.example/help/guide");
                break;
            default:
                break;
        }
    }

    /**
     * Queues a push; nothing changes until the queue reaches it. The page and orientation travel
     * as arguments 0 and 1, which handlePushPage reads at steps 0, 2 and 4.
     */
    public void pushPage(MainPageExtraPageBase page, MainPageExtraPageBase.Orientation orientation) {
        Command command = Command.create(CommandKind.PushPage.ordinal());
        command.addArg(page);
        command.addArg(orientation);
        data.post(command);
    }

    /**
     * Queues a reload of the given gallery page's cells from the stored canvas records; the page
     * object itself is argument 0.
     */
    public void loadGalleryList(MainPageExtraPageGallery page) {
        Command command = Command.create(CommandKind.LoadGalleryList.ordinal());
        command.addArg(page);
        data.post(command);
    }

    /**
     * With false, one page is popped. With true, handlePopPage loops back after each pop until the
     * stack is empty. The flag is boxed because command arguments are objects, and step 3 unboxes
     * it.
     */
    public void popPage(boolean getImage) {
        Command command = Command.create(CommandKind.PopPage.ordinal());
        command.addArg(Boolean.valueOf(getImage));
        data.post(command);
    }

    ////////////////////////////////////////////////////////////////
    // Base Method

    @Override
    public void onTitleChanged(String title) {
        // Forwarded only to the top page and ignored when the stack is empty.
        MainPageExtraPageBase page = getPageTop();
        if(page != null) {
            page.onTitleChanged(title);
        }
    }

    @Override
    public void onCreate() {
        // Pages and cells are torn down before the base onCreate runs, so a re-created page starts
        // with empty lists and cell positions from 0.
        clearPages();
        clearCells();
        super.onCreate();
    }

    @Override
    public boolean canGoBack() {
        // Takes the back action by queueing a one-page pop whenever any page is open, and returns
        // true before that pop has run. With no page it returns false, leaving the back action to
        // the caller.
        if(getPageTop() != null) {
            popPage(false);
            return true;
        }
        return false;
    }

    @Override
    public void onPageShowStart() {
        // These four calls fix the cell positions 0 to 3 that onCellClick switches on, so their
        // order decides what each cell does. The cell list is expected to be empty here (see
        // clearCells). onStart then refreshes the My Page button and readies the top page.
        addCell(createCell(
                R.mipmap.ic_main_page_extra_tinami,
                R.string.label_extpage_tinami_title,
                R.string.label_extpage_tinami_desc));
        addCell(createCell(
                R.mipmap.ic_main_page_extra_official_tw,
                R.string.label_extpage_official_twitter_title,
                R.string.label_extpage_official_twitter_desc));
        addCell(createCell(
                R.mipmap.ic_main_page_extra_official_tips,
                R.string.label_extpage_official_tips_title,
                R.string.label_extpage_official_tips_desc));
        addCell(createCell(
                R.mipmap.ic_main_page_extra_use_guide,
                R.string.label_extpage_use_guide_title,
                R.string.label_extpage_use_guide_desc));
        onStart();
    }

    @Override
    public void onPageShowEnd() {
        // active comes from the base class. The first show end after it is set queues a ReadNotice
        // and clears it, so later show ends queue nothing until it is set again.
        if(active) {
            requestReadNotice();
            active = false;
        }
    }

    @Override
    public void onPause() {
        // Drops every page and cell at once with no animation and no command; after this,
        // restoreState is the path that brings a page back.
        clearPages();
        clearCells();
    }

    @Override
    public void onStart() {
        // The button is refreshed before the top page is readied, so the login state is current
        // whenever the page restarts.
        updateMyPageButton();
        MainPageExtraPageBase page = getPageTop();
        if(page != null) {
            page.onReady();
        }
    }

    @Override
    public void onStop() {
        // Works as the queue pump. Each call looks only at the head command and runs one step of
        // its handler. A handler that is waiting on a callback just returns, so the same command
        // comes back on the next call, and commands behind it wait until data.finish removes it.
        // When data.get(0) returns null, nothing runs.
        Command command = data.get(0);
        if(command != null) {
            // type holds an ordinal written by Command.create in this class. A type outside the
            // enum's range would make values()[type] throw ArrayIndexOutOfBoundsException.
            CommandKind kind = CommandKind.values()[command.type];
            switch(kind) {
                case PushPage:
                    // PushPage breaks while the other kinds return; nothing follows the switch, so
                    // both just end this call.
                    handlePushPage(command);
                    break;
                case PopPage:
                    handlePopPage(command);
                    return;
                case DeleteAccount:
                    handleDeleteAccount(command);
                    return;
                case DeleteCanvasList:
                    handleDeleteCanvasList(command);
                    return;
                case ResetBrush:
                    handleResetBrush(command);
                    return;
                case ResetPalette:
                    handleResetPalette(command);
                    return;
                case ResetDB:
                    handleResetDB(command);
                    return;
                case LoadGalleryList:
                    handleLoadGalleryList(command);
                    return;
                case CheckNotice:
                    handleCheckNotice(command);
                    return;
                case ReadNotice:
                    handleReadNotice(command);
                    return;
                case PurgeList:
                    handlePurgeList(command);
                    return;
                case ResetBlockUser:
                    handleResetBlockUser(command);
                    return;
                case ClipLogout:
                    handleClipLogout(command);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The button is enabled only while logged in; since onStart calls this, login changes show the
     * next time the page starts.
     */
    public void updateMyPageButton() {
        boolean enabled = getPageController().accountManager.isLoggedIn();
        myPageButton.get().setEnabled(enabled);
    }

    @Override
    public void onShow() {
        // With no pending work, a show closes any popup and queues a ResetDB. As a result, every
        // such show rebuilds the canvas records behind a progress view and ends with a result
        // alert.
        if (getMainView().hasPendingWork()) {
            return;
        }
        getMainView().closePopup(false, null);
        requestResetDB();
    }

    @Override
    public void onHide() {
        // Closes any popup when the page hides; no command is queued.
        if (getMainView().hasPendingWork()) {
            return;
        }
        getMainView().closePopup(false, null);
    }

    ////////////////////////////////////////////////////////////////

    private void addCell(MainPageExtraCell cell) {
        // The position is read before the add, so it equals the cell's index in cells: the first
        // cell gets 0 and the fourth gets 3.
        LinearLayout layout = cellLayout.get();
        layout.addView(cell);
        cell.position = cells.size();
        cells.add(new WeakReference<>(cell));
    }

    ////////////////////////////////////////////////////////////////

    private void handlePushPage(Command command) {
        // Step 0 either refreshes the account for MyPage (waiting at 1) or jumps to 2. Step 2
        // raises busy depth and posts the hidden insertion, then waits at 3 until the page calls
        // its worker. Step 4 posts the slide-in and waits at 5 for the animation end. Step 6
        // lowers busy depth and finishes. On an account error, step 10 shows an alert, waits at
        // 11, and step 12 finishes.
        PostedCallback pc;
        Handler handler;
        CallbackHolder ch;

        switch(command.step) {
            case 0: {
                MainPageExtraPageBase page = (MainPageExtraPageBase)command.getArg(0);
                if(page.entryType == PageType.MyPage) {
                    // MyPageの場合はアカウントを取り直す
                    command.step++;
                    // The logged-in twitterId is reloaded with true. The command rides along as
                    // the callback argument and comes back as arg1, with the ApiResult as arg0.
                    getPageController().loadAccount(getPageController().accountManager.twitterId, true, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object arg0, Object arg1) {
                            Command cm = (Command)arg1;
                            ApiResult result = (ApiResult)arg0;
                            // Only a success with a payload copies the account in and moves 1 to
                            // 2; the fetched object is destroyed after the copy. Any other result
                            // stores its code and jumps to 10. In that case the page is never
                            // added, and busy depth, not yet raised, is left untouched.
                            if(result.code == ApiResult.ResultCode.Success && result.payload != null) {
                                AccountInfo root = (AccountInfo)result.payload;
                                getPageController().accountManager.copyFrom(root, false);
                                root.destroy();
                                cm.step++;
                            } else {
                                cm.data.putObject("server_err", result.code);
                                cm.step = 10;
                            }
                        }
                    });
                } else {
                    // 他ページの場合は直ちに画面を遷移させる
                    command.step += 2;
                }
            } return;
            case 1:
                return;
            case 2: {
                // Raised here and lowered only at step 6, so a push that reaches this step keeps
                // busy depth raised until its slide-in has ended.
                getPageController().adjustBusyDepth(true);
                command.step++;
                pc = new PostedCallback();
                handler = getActivity().handler;
                ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        Command command = (Command)arg;
                        MainPageExtraPageBase newPage = (MainPageExtraPageBase)command.getArg(0);

                        // top page
                        MainPageExtraPageBase topPage = getPageTop();
                        if(topPage != null) {
                            topPage.onSelectedChanged(false);
                            command.data.putObject("top_page", topPage);
                        }

                        newPage.onActiveChanged(true);
                        // The page enters the stack invisible and at full size. It becomes visible
                        // only at step 4, where it is also moved off screen before the animation
                        // starts.
                        newPage.setVisibility(INVISIBLE);
                        newPage.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        // The command waits at step 3 until the page invokes this worker, which
                        // moves it to 4. If a page never calls it, the command and every command
                        // behind it stay where they are.
                        newPage.worker = new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command)arg).step++;
                            }
                        };

                        FrameLayout o = pageLayout.get();
                        o.addView(newPage);
                        // The page becomes the top of pages here, before it is visible, so
                        // getPageTop already returns it during steps 3 to 5.
                        pages.add(new WeakReference<>(newPage));
                    }
                };
            } break;
            case 3:
                return;
            case 4: {
                command.step++;
                pc = new PostedCallback();
                handler = getActivity().handler;
                ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        Command command = (Command)arg;
                        MainPageExtraPageBase newPage = (MainPageExtraPageBase)command.getArg(0);
                        MainPageExtraPageBase.Orientation orientation = (MainPageExtraPageBase.Orientation)command.getArg(1);
                        // The orientation is stored on the page so handlePopPage can slide it back
                        // out along the same axis.
                        newPage.orientation = orientation;
                        newPage.setVisibility(VISIBLE);

                        ObjectAnimator anime;
                        String prop;
                        float[] vals;
                        float start;

                        // Vertical starts one frame height below and animates translationY to 0.
                        // Any other orientation starts one frame width to the right and animates
                        // translationX. For a frame 1080 pixels wide, the horizontal slide runs
                        // from 1080 to 0 over 200 ms.
                        switch(orientation) {
                            case Vertical: {
                                start = getMainView().frame.height;
                                // The start offset is applied before the animator runs, so the
                                // now-visible page begins off screen rather than at 0.
                                newPage.setTranslationY(start);
                                prop = "translationY";
                                vals = new float[] {start, 0};
                            } break;
                            default: {
                                start = getMainView().frame.width;
                                newPage.setTranslationX(start);
                                prop = "translationX";
                                vals = new float[] {start, 0};
                            } break;
                        }

                        anime = ObjectAnimator.ofFloat(newPage, prop, vals);
                        anime.setDuration(200);
                        anime.addListener(new AnimationEndCallback(command) {
                            @Override
                            public void onAnimationFinished(Animator anim, Object arg) {
                                Command cm = (Command) arg;
                                MainPageExtraPageBase newPage = (MainPageExtraPageBase) cm.getArg(0);

                                // top page
                                MainPageExtraPageBase topPage = (MainPageExtraPageBase) cm.data.get("top_page");
                                if(topPage != null) {
                                    topPage.onLoadingChanged(false);
                                }

                                newPage.onFocusChanged(true);
                                // Moves 5 to 6 only after the slide ends, so busy depth stays
                                // raised for the whole animation.
                                cm.step++;
                            }
                        });
                        anime.start();
                    }
                };
            } break;
            case 5:
                return;
            case 6: {
                getPageController().adjustBusyDepth(false);
                data.finish(command);
            } return;
            case 10: {
                // The ResultCode's ordinal picks the UserProfErrorKind with the same ordinal, and
                // that kind's messageRes becomes the alert body. The two enums therefore need to
                // list their codes in the same order.
                ApiResult.ResultCode code = (ApiResult.ResultCode)command.data.get("server_err");
                PopupManager.UserProfErrorKind userProfErrorKind = PopupManager.UserProfErrorKind.values()[code.ordinal()];

                PropertyBag pb = new PropertyBag();
                pb.putInt("title_rid", R.string.err_title_userprof);
                pb.putInt("body_rid", userProfErrorKind.messageRes);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", false);
                command.step++;
                // The alert callback moves 11 to 12, and step 12 finishes without touching busy
                // depth, which was never raised on this path.
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        Command cm = (Command) arg;
                        cm.step++;
                    }
                });
            } return;
            case 11:
                return;
            case 12:
                data.finish(command);
                return;
            default:
                return;
        }
        // Reached only from steps 2 and 4, which break after assigning pc, handler and ch; every
        // other case returns before this line.
        pc.postCallback(handler, ch);
    }

    /**
     * Null when the stack is empty, because getPageAt rejects index -1.
     */
    public MainPageExtraPageBase getPageTop() {
        return getPageAt(getPageCount() - 1);
    }

    private int getPageCount() {
        return pages.size();
    }

    /**
     * Searches from the bottom and returns the first page of the given type, or null. Callbacks
     * use it to reach the MyPage or Tinami page wherever it sits in the stack.
     */
    private MainPageExtraPageBase findPage(PageType type) {
        for(int i = 0; i < pages.size(); i++) {
            MainPageExtraPageBase page = pages.get(i).get();
            if(page.entryType == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * Step 0 finishes at once on an empty stack, or else raises busy depth. Step 1 records the top
     * page and the page below it, posts the slide-out, and waits at 2 until the animation end
     * removes the top page. Step 3 either finishes or, for popPage(true) with pages left, goes
     * back to 1. With three pages and true, steps 1 to 3 run three times, then step 3 sees zero
     * pages and finishes; busy depth is raised and lowered once.
     */
    private void handlePopPage(Command command) {
        int count;
        MainPageExtraPageBase page;
        PostedCallback pc;
        Handler handler;
        CallbackHolder ch;

        switch(command.step) {
            case 0: {
                if(getPageCount() == 0) {
                    data.finish(command);
                    return;
                }
                getPageController().adjustBusyDepth(true);
                command.step++;
            } break;
            case 1: {
                count = getPageCount();
                page = getPageAt(count - 1);
                // Both pages are kept in the command data because the posted callback and the
                // animation listener run later and read them from there. back_page is null when
                // only one page remains.
                command.data.putObject("top_page", page);
                page = getPageAt(count - 2);
                command.data.putObject("back_page", page);
                // アニメを開始するpostedCallline
                command.step++;
                pc = new PostedCallback();
                handler = getActivity().handler;
                ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        Command cm = (Command)arg;
                        MainPageExtraPageBase topPage = (MainPageExtraPageBase)cm.data.get("top_page");
                        MainPageExtraPageBase backPage = (MainPageExtraPageBase)cm.data.get("back_page");
                        topPage.onSelectedChanged(true);
                        if(backPage != null) {
                            backPage.onActiveChanged(false);
                        }

                        ObjectAnimator anime;
                        String prop;
                        float[] vals;
                        float end;

                        // Mirrors handlePushPage, using the orientation stored at push time: a
                        // vertical page moves from 0 to one frame height down, and any other moves
                        // from 0 to one frame width right.
                        switch(topPage.orientation) {
                            case Vertical: {
                                prop = "translationY";
                                end = getMainView().frame.height;
                                vals = new float[] {0, end};
                            } break;
                            default: {
                                prop = "translationX";
                                end = getMainView().frame.width;
                                vals = new float[] {0, end};
                            } break;
                        }

                        anime = ObjectAnimator.ofFloat(topPage, prop, vals);
                        anime.setDuration(200);
                        anime.addListener(new AnimationEndCallback(cm) {
                            @Override
                            public void onAnimationFinished(Animator anim, Object arg) {
                                Command cm = (Command) arg;
                                MainPageExtraPageBase tp = ((MainPageExtraPageBase) cm.data.get("top_page"));
                                MainPageExtraPageBase bp = ((MainPageExtraPageBase) cm.data.get("back_page"));
                                tp.onLoadingChanged(true);
                                if(bp != null) {
                                    bp.onFocusChanged(false);
                                }
                                // The page is released and taken out of the layout, then its entry
                                // is removed by the current last index. That index is this top
                                // page, since no queued push can run while this command holds the
                                // head of the queue.
                                tp.release();

                                FrameLayout layout = pageLayout.get();
                                layout.removeView(tp);
                                pages.remove(getPageCount() - 1);
                                cm.step++;
                            }
                        });
                        anime.start();
                    }};
                pc.postCallback(handler, ch);
            } break;
            case 2:
                return;
            case 3: {
                boolean getImage = (Boolean)command.getArg(0);
                // With getImage true and pages left, step -= 2 turns 3 back into 1 for the next
                // pop. Busy depth is lowered only when this loop stops.
                if (!getImage || getPageCount() == 0) {
                    getPageController().adjustBusyDepth(false);
                    data.finish(command);
                } else {
                    command.step -= 2;
                }
            } break;
            default:
                return;
        }
    }

    /**
     * Steps: confirm (0), show progress (2), unsubscribe on the server (4), clear the local
     * account and cookies (6), purge the online list (8), hide progress (10), show the done alert
     * (12), then dispatch the callback and finish (14); the odd steps wait. A declined
     * confirmation finishes at once. A server failure sets error and jumps to 10, so the local
     * account, cookies and list are kept and no done alert appears.
     */
    private void handleDeleteAccount(Command command) {
        switch(command.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("title_rid", R.string.alert_title_delete_account);
                pb.putInt("body_rid", R.string.alert_body_delete_account);
                pb.putInt("ok_rid", R.string.label_yes);
                pb.putInt("cancel_rid", R.string.label_no);
                pb.putBoolean("cancelable", false);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        Command cm = (Command) arg;
                        // Only result 1 goes on to the progress step; any other code ends the
                        // command without dispatching the callback.
                        if (result == 1) {
                            cm.step++;
                        } else {
                            data.finish(cm);
                        }
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                String message = getResources().getString(R.string.label_processing);
                command.step++;
                getProgressView().show(message, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 3:
                return;
            case 4: {
                command.step++;
                // Uses the stored access token; the response arrives as arg0 and the command as
                // arg1.
                getSessionInfo().enqueueUnSubscribe(getPageController().accountManager.accessToken, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object arg0, Object arg1) {
                        Command cm = (Command)arg1;
                        ApiResponse response = (ApiResponse)arg0;
                        if (response.status == ApiResponse.ResultCode.Success) {
                            cm.step++;
                        } else {
                            cm.data.putBoolean("error", true);
                            cm.step = 10;
                        }
                    }
                });
            } break;
            case 5:
                return;
            case 6: {
                // The account is cleared, saved to preferences and committed here, before the
                // posted cookie removal runs.
                getPageController().accountManager.clear();
                Context context = getActivity().getApplicationContext();
                getPageController().accountManager.saveToPrefs(context);
                Preferences.commit(context);
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        // API 21 and above use the asynchronous removeAllCookies, whose callback
                        // only logs the outcome; older versions use the synchronous
                        // removeAllCookie. In both cases the step advances right after the call,
                        // without waiting for asynchronous removal to finish.
                        if(Build.VERSION.SDK_INT >= 21) {
                            CookieManager manager = CookieManager.getInstance();
                            manager.removeAllCookies(new ValueCallback() {
                                public void onRemoved(Boolean o) {
                                    Utils.logMessage("MainPageExtra", "onReceiveValue " + o);
                                }
                                @Override
                                public void onReceiveValue(Object o) {
                                    onRemoved((Boolean)o);
                                }
                            });
                        } else {
                            CookieManager manager = CookieManager.getInstance();
                            manager.removeAllCookie();
                        }
                        ((Command)arg).step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 7:
                return;
            case 8: {
                // Takes the Online page from the main view and queues its list purge; the command
                // waits at 9 until that purge calls back.
                MainPageOnline online = (MainPageOnline)getMainView().getPage(MainView.PageKind.Online);
                command.step++;
                online.enqueuePurgeList(new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 9:
                return;
            case 10: {
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 11:
                return;
            case 12: {
                // On the error path the done alert is skipped by jumping from 12 to 14, so the
                // callback still runs.
                if (command.data.getBoolean("error")) {
                    command.step += 2;
                } else {
                    PropertyBag pb = new PropertyBag();
                    pb.putInt("body_rid", R.string.label_delete_account_did);
                    pb.putInt("ok_rid", R.string.label_ok);
                    pb.putBoolean("cancelable", false);
                    command.step++;
                    getPageController().alert(pb, new CallbackHolder(command) {
                        @Override
                        public void handleCode(int result, Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                }
            } break;
            case 13:
                return;
            case 14:
                if (command.callback != null) {
                    command.callback.dispatch();
                }
                data.finish(command);
                break;
            default:
                break;
        }
    }

    /**
     * This acts only while MyPage is on top. It raises busy depth, removes the cache entry named
     * by the string argument, and posts a recount of the profile list grid, waiting at 1. Step 2
     * dispatches the callback, lowers busy depth and finishes. With any other top page, or none,
     * it dispatches the callback and finishes at once.
     */
    private void handleDeleteCanvasList(Command command) {
        switch(command.step) {
            case 0: {
                MainPageExtraPageBase page = getPageTop();
                if (page != null && page.entryType == PageType.MyPage) {
                    MainPageExtraPageMyPage myPage = (MainPageExtraPageMyPage) page;
                    getPageController().adjustBusyDepth(true);
                    String token = (String) command.getArg(0);
                    myPage.getUserProfView().cache.removeByName(token);
                    command.data.putObject("ex_mypage", myPage);
                    command.step++;
                    PostedCallback pc = new PostedCallback();
                    pc.postCallback(getActivity().handler, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            Command cm = (Command) arg;
                            MainPageExtraPageMyPage myPage = (MainPageExtraPageMyPage) cm.data.get("ex_mypage");
                            // The profile view's list page holds its grid weakly. updateCellCount
                            // advances 1 to 2 once the recount calls back.
                            UserProfViewPageList profile = (UserProfViewPageList) myPage.getUserProfView().getPage(UserProfView.PageType.List);
                            ((UserProfViewPageListGrid) profile.gridRef.get()).updateCellCount(new CallbackHolder(arg) {
                                @Override
                                public void handle(Object arg) {
                                    Command cm = (Command) arg;
                                    cm.step++;
                                }
                            });
                        }
                    });
                } else {
                    if (command.callback != null) {
                        command.callback.dispatch();
                    }
                    data.finish(command);
                }
            } break;
            case 1:
                return;
            case 2: {
                if (command.callback != null) {
                    command.callback.dispatch();
                }
                getPageController().adjustBusyDepth(false);
            } data.finish(command);
        }
    }

    /**
     * Steps: confirm (0), show progress (2), clear the PreLoadBrush preference and reset the
     * database with false (4), hide progress (6), alert done or fail from the stored result (8),
     * finish (10). Only a declined confirmation ends early, with no progress view or alert.
     */
    private void handleResetBrush(Command command) {
        switch(command.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("title_rid", R.string.alert_title_reset_brush);
                pb.putInt("body_rid", R.string.alert_body_reset_brush);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putInt("cancel_rid", R.string.label_cancel);
                pb.putBoolean("cancelable", false);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        Command cm = (Command)arg;
                        if(result == 1) {
                            cm.step++;
                        } else {
                            data.finish(cm);
                        }
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                command.step++;
                String message = getResources().getString(R.string.label_resetting);
                getProgressView().show(message, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 3:
                return;
            case 4: {
                Context context = getActivity().getApplicationContext();
                // Written as false before the reset starts, and left false even when resetDataBase
                // reports failure.
                Preferences.putBoolean(context, "PreLoadBrush", false);
                command.step++;
                // The result flag is kept in the command data and read at step 8 to pick the done
                // or fail message.
                getPageController().resetDataBase(false, new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean result, Object arg) {
                        Command cm = (Command)arg;
                        cm.data.putBoolean("result", result);
                        cm.step++;
                    }
                });
            } break;
            case 5:
                return;
            case 6: {
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 7:
                return;
            case 8: {
                int message;
                boolean result = command.data.getBoolean("result");
                if(result) {
                    message = R.string.label_done_reset;
                } else {
                    message = R.string.label_fail_reset;
                }

                PropertyBag pb = new PropertyBag();
                pb.putInt("body_rid", message);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", true);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 9:
                return;
            case 10:
                data.finish(command);
                break;
            default:
                break;
        }
    }

    /**
     * Follows the same steps as handleResetBrush; only the confirmation texts and the preference
     * key, PreLoadPalette, differ.
     */
    private void handleResetPalette(Command command) {
        switch(command.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("title_rid", R.string.alert_title_reset_palette);
                pb.putInt("body_rid", R.string.alert_body_reset_palette);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putInt("cancel_rid", R.string.label_cancel);
                pb.putBoolean("cancelable", false);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        Command cm = (Command)arg;
                        if(result == 1) {
                            cm.step++;
                        } else {
                            data.finish(cm);
                        }
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                command.step++;
                String message = getResources().getString(R.string.label_resetting);
                getProgressView().show(message, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 3:
                return;
            case 4: {
                Context context = getActivity().getApplicationContext();
                Preferences.putBoolean(context, "PreLoadPalette", false);
                command.step++;
                // As in the brush flow, the database reset is called with false and its outcome is
                // kept under result for step 8.
                getPageController().resetDataBase(false, new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean result, Object arg) {
                        Command cm = (Command)arg;
                        cm.data.putBoolean("result", result);
                        cm.step++;
                    }
                });
            } break;
            case 5:
                return;
            case 6: {
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 7:
                return;
            case 8: {
                int message;
                boolean result = command.data.getBoolean("result");
                if(result) {
                    message = R.string.label_done_reset;
                } else {
                    message = R.string.label_fail_reset;
                }

                PropertyBag pb = new PropertyBag();
                pb.putInt("body_rid", message);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", true);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 9:
                return;
            case 10:
                data.finish(command);
                break;
            default:
                return;
        }
    }

    /**
     * Queues the brush reset; the confirmation appears only when the pump reaches it.
     */
    public void requestResetBrush() {
        Command command = Command.create(CommandKind.ResetBrush.ordinal());
        data.post(command);
    }

    public void requestResetPalette() {
        Command command = Command.create(CommandKind.ResetPalette.ordinal());
        data.post(command);
    }

    /**
     * Queued by onShow on every show without pending work. Unlike the brush and palette resets, it
     * asks for no confirmation.
     */
    public void requestResetDB() {
        Command command = Command.create(CommandKind.ResetDB.ordinal());
        data.post(command);
    }

    /**
     * Steps: show progress (0), resetDataBase(true) (2), purgeList(7) on the main view (4),
     * rebuild canvas records from the canvas folder (6), hide progress (10), alert the outcome
     * (12), finish (14). A failed reset jumps from step 2's callback to 10. That skips the purge
     * and rebuild but still hides progress and shows the fail message.
     */
    private void handleResetDB(Command command) {
        switch(command.step) {
            case 0: {
                command.step++;
                String message = getResources().getString(R.string.label_resetting);
                getProgressView().show(message, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                command.step++;
                getPageController().resetDataBase(true, new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean result, Object arg) {
                        Command cm = (Command)arg;
                        cm.data.putBoolean("result", result);
                        if(result) {
                            cm.step++;
                        } else {
                            cm.step = 10;
                        }
                    }
                });
            } break;
            case 3:
                return;
            case 4: {
                command.step++;
                getMainView().purgeList(7, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 5:
                return;
            case 6:
            {
                // Each entry under documentPath/canvas is treated as one canvas. listFiles returns
                // null when the folder is missing or unreadable, and then the rebuild goes
                // straight to 10.
                StringBuffer sbDir = new StringBuffer(getActivity().documentPath);
                sbDir.append(File.separator).append("canvas");
                String dir = sbDir.toString();
                File list = new File(dir);
                File[] files = list.listFiles();
                if (files != null) {
                    // The current time is read once. It becomes the creation time of any entry
                    // whose record cannot be loaded and whose name has no underscore.
                    long milliSec = new Date().getTime();
                    List items = new ArrayList();
                    for (int i = 0; i < files.length; i++) {
                        String fileName = files[i].getName();
                        CanvasInfo info = new CanvasInfo();
                        String jsonPath = files[i] + File.separator + "canvas_rec.js";
                        // When canvas_rec.js loads, that record is used as is. Otherwise a minimal
                        // record is built: id is the name, and the text before the first
                        // underscore is parsed as epoch milliseconds. For an entry named 1234_x,
                        // createdAt is 1234 ms after the epoch and title is that time formatted as
                        // yyyy/MM/dd HH:mm:ss. A non-numeric prefix makes Long.valueOf throw
                        // NumberFormatException.
                        if (!info.loadFromFile(jsonPath)) {
                            info.id = fileName;
                            long milliTime;
                            int lineIndex = fileName.indexOf("_");
                            if (lineIndex != -1) {
                                milliTime = Long.valueOf(fileName.substring(0, lineIndex));
                            } else {
                                milliTime = milliSec;
                            }
                            info.createdAt = new Date(milliTime);
                            String format = Utils.formatDate(info.createdAt, "yyyy/MM/dd HH:mm:ss");
                            info.title = format;
                        }
                        items.add(info);
                    }
                    command.step++;
                    // All records, loaded or built, go to setCanvasRec as one list. Its callback
                    // jumps straight from 7 to 10, so steps 8 and 9 are passed over.
                    getPageController().setCanvasRec(items, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step = 10;
                        }
                    });
                } else {
                    command.step = 10;
                }
            }break;
            case 7:
                return;
            case 10: {
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command)arg).step++;
                    }
                });
            } break;
            case 11:
                return;
            case 12: {
                int message;
                // result was stored by step 2's callback in both outcomes, so it is always present
                // here.
                boolean result = command.data.getBoolean("result");
                if(result) {
                    message = R.string.label_done_reset;
                } else {
                    message = R.string.label_fail_reset;
                }

                PropertyBag pb = new PropertyBag();
                pb.putInt("body_rid", message);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", true);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 13:
                return;
            case 14:
                data.finish(command);
                break;
            default:
                return;
        }
    }

    /**
     * Raises busy depth, empties the gallery's cells and asks for canvas records with null
     * arguments and 0. A non-null list fills the cells, and step 2 posts a grid refresh. A null
     * list jumps to 4 and leaves the cells empty. Step 4 lowers busy depth and finishes on both
     * paths.
     */
    private void handleLoadGalleryList(Command command) {
        switch(command.step) {
            case 0: {
                getPageController().adjustBusyDepth(true);
                MainPageExtraPageGallery gallery = (MainPageExtraPageGallery)command.getArg(0);
                gallery.cells.clear();
                command.step++;
                getPageController().getCanvasRec(null, null, null, 0, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object arg0, Object arg1) {
                        Command cm = (Command)arg1;
                        if(arg0 != null) {
                            List<CanvasInfo> infos = (List<CanvasInfo>)arg0;
                            MainPageExtraPageGallery gallery = (MainPageExtraPageGallery)cm.getArg(0);
                            gallery.cells.setItems(infos, false);
                            cm.step++;
                        } else {
                            cm.step = 4;
                        }
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        Command cm = (Command)arg;
                        MainPageExtraPageGallery gallery = (MainPageExtraPageGallery)cm.getArg(0);
                        // Posted to the activity handler like the other view changes here. The
                        // gallery holds its grid weakly, and the refresh moves 3 to 4.
                        gallery.gridRef.get().refresh();
                        cm.step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 3:
                return;
            case 4:
                getPageController().adjustBusyDepth(false);
                data.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Logged out: finish at once. Otherwise the unread-notice state is queried (waiting at 1), an
     * update of the MyPage notice marker is posted (waiting at 3), and step 4 finishes. The step
     * advances even when the query fails, and the marker update then reads not_yet_read_notice
     * although it was not stored.
     */
    private void handleCheckNotice(Command command) {
        switch(command.step) {
            case 0: {
                if(!getPageController().accountManager.isLoggedIn()) {
                    // 未ログインの場合は何もしない
                    data.finish(command);
                } else {
                    // お知らせの未読を取得
                    command.step++;
                    getPageController().checkNotice(false, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object arg0, Object arg1) {
                            Command cm = (Command) arg1;
                            ApiResult result = (ApiResult) arg0;
                            if (result.code == ApiResult.ResultCode.Success && result.payload != null) {
                                // The payload is unboxed to int and turned into a boolean by
                                // Utils.intToBoolean before being stored for step 2.
                                int notice = ((int) result.payload);
                                cm.data.putBoolean("not_yet_read_notice", Utils.intToBoolean(notice));
                            }
                            cm.step++;
                        }
                    });
                }
            } break;
            case 1:
                return;
            case 2:{
                // 未読アイコンの表示を切り替える
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        Command cm = (Command)arg;
                        boolean notYetRead = cm.data.getBoolean("not_yet_read_notice");
                        MainPageExtraPageMyPage myPage = (MainPageExtraPageMyPage) findPage(MainPageExtra.PageType.MyPage);
                        // The marker changes only if a MyPage is somewhere in the stack; otherwise
                        // the step just moves on.
                        if (myPage != null) {
                            myPage.noticeIconRef.get().setMarkerVisible(notYetRead);
                        }
                        cm.step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 3:
                return;
            case 4: {
                data.finish(command);
            }
            break;
            default:
                return;
        }
    }

    /**
     * Queues a check of the unread-notice state; logged-out users get an immediate finish.
     */
    public void requestCheckNotice() {
        Command command = Command.create(CommandKind.CheckNotice.ordinal());
        data.post(command);
    }

    /**
     * Same shape as handleCheckNotice, but it marks notices read on the server and then hides the
     * marker. The callback receives only the command, so the step advances whatever the server
     * returned.
     */
    private void handleReadNotice(Command command) {
        switch(command.step) {
            case 0: {
                if(!getPageController().accountManager.isLoggedIn()) {
                    // 未ログインの場合は何もしない
                    data.finish(command);
                } else {
                    command.step++;
                    // お知らせを既読にする
                    getPageController().readNotice(false, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            Command cm = (Command) arg;
                            cm.step++;
                        }
                    });
                }
            } break;
            case 1:
                return;
            case 2: {
                // 未読アイコンの表示を切り替える
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        MainPageExtraPageMyPage myPage = (MainPageExtraPageMyPage) findPage(MainPageExtra.PageType.MyPage);
                        if (myPage != null) {
                            myPage.noticeIconRef.get().setMarkerVisible(false);
                        }
                        ((Command) arg).step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 3:
                return;
            case 4:{
                data.finish(command);
            }
            break;
            default:
                return;
        }
    }

    /**
     * Queued from onPageShowEnd when the base class's active flag is set.
     */
    public void requestReadNotice() {
        Command command = Command.create(CommandKind.ReadNotice.ordinal());
        data.post(command);
    }

    /**
     * Queues a reset of the MyPage profile list; the callback is dispatched both when the reset is
     * skipped and when it completes.
     */
    public void purgeList(CallbackHolder callback) {
        Command command = Command.create(CommandKind.PurgeList.ordinal());
        command.callback = callback;
        data.post(command);
    }

    /**
     * Runs only while MyPage is on top; otherwise it dispatches the callback and finishes at step
     * 0. Step 2 clears the profile view cache and posts a grid reset, and step 4 dispatches the
     * callback and finishes.
     */
    private void handlePurgeList(Command command) {
        switch(command.step) {
            case 0: {
                MainPageExtraPageBase page = getPageTop();
                if(page == null || page.entryType != PageType.MyPage) {
                    if (command.callback != null) {
                        command.callback.dispatch();
                    }
                    data.finish(command);
                } else {
                    command.step++;
                }
            } break;
            case 1:
                // This is a polling wait with no callback. The command stays at step 1 and is
                // re-checked on each pump until thumbLoader is empty, blocking every command
                // queued behind it.
                if(getPageController().thumbLoader.size() == 0) {
                    command.step++;
                }
                return;
            case 2: {
                // The top page is read again rather than kept from step 0 and cast to MyPage.
                // Queued pushes and pops cannot run in between, because this command holds the
                // head of the queue.
                MainPageExtraPageMyPage page = (MainPageExtraPageMyPage) getPageTop();
                page.getUserProfView().cache.clear();
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        MainPageExtraPageMyPage myPage = (MainPageExtraPageMyPage) getPageTop();
                        UserProfViewPageList profile = (UserProfViewPageList) myPage.getUserProfView().getPage(UserProfView.PageType.List);
                        profile.getGrid().reset(false);
                        ((Command) arg).step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 3:
                return;
            case 4:{
                if (command.callback != null) {
                    command.callback.dispatch();
                }
                data.finish(command);
            }
            break;
            default:
                return;
        }
    }

    /**
     * Queues the block-list reset; unlike the other resets, it has no confirmation step.
     */
    public void requestResetBlockUser() {
        Command command = Command.create(CommandKind.ResetBlockUser.ordinal());
        data.post(command);
    }

    /**
     * Resets local block data (0) and finishes silently on failure. It then runs purgeList(3) (2)
     * and, if logged in, resets the server block list (4), followed by a done alert (6) and finish
     * (8). When logged out, step += 2 skips the server call. The server callback advances in every
     * case, so the done alert appears either way.
     */
    private void handleResetBlockUser(Command command) {
        switch (command.step) {
            case 0: {
                command.step++;
                getPageController().resetBlockUser(new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean result, Object arg) {
                        Command cm = (Command) arg;
                        if(result) {
                            cm.step++;
                        } else {
                            data.finish(cm);
                        }
                    }
                });
            }
            break;
            case 1:
                return;
            case 2:
                command.step++;
                getMainView().purgeList(3, new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
                break;
            case 3:
                return;
            case 4:{
                if (getPageController().accountManager.isLoggedIn()) {
                    command.step++;
                    getPageController().api.enqueueResetBlockUsers(new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object arg0, Object arg1) {
                            ((Command) arg1).step++;
                        }
                    });
                } else {
                    command.step += 2;
                }
            }
            break;
            case 5:
                // The waiting step; break acts like return here because nothing follows the
                // switch.
                break;
            case 6: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("body_rid", R.string.label_done_reset);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", true);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 7:
                return;
            case 8:
                data.finish(command);
                break;
            default:
                break;
        }
    }

    /**
     * Queues the clip logout, which starts with an OK/Cancel confirmation.
     */
    public void requestClipLogout() {
        Command command = Command.create(CommandKind.ClipLogout.ordinal());
        data.post(command);
    }

    /**
     * Only the DialogResult.Ok code continues past the confirmation. Step 2 removes the ClipTicket
     * preference and posts onReady to the top page. Step 4 shows the done alert, and step 6
     * finishes. The posted call expects a page on the stack, since getPageTop returns null when it
     * is empty.
     */
    private void handleClipLogout(Command command) {
        switch(command.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("title_rid", R.string.alert_title_clip_logout);
                pb.putInt("body_rid", R.string.alert_body_clip_logout);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putInt("cancel_rid", R.string.label_cancel);
                pb.putBoolean("cancelable", false);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        Command cm = (Command) arg;
                        if (result == AlertDialogHelper.DialogResult.Ok.code) {
                            cm.step++;
                        } else {
                            data.finish(cm);
                        }
                    }
                });
            } break;
            case 1:
                return;
            case 2: {
                Context context = getActivity().getApplicationContext();
                // Removed before the page is readied, so onReady runs after the preference is
                // gone.
                Preferences.remove(context, "ClipTicket");
                command.step++;
                PostedCallback pc = new PostedCallback();
                Handler handler = getActivity().handler;
                CallbackHolder ch = new CallbackHolder(command) {
                    @Override
                    public void handle(Object arg) {
                        getPageTop().onReady();
                        ((Command) arg).step++;
                    }
                };
                pc.postCallback(handler, ch);
            } break;
            case 3:
                return;
            case 4: {
                PropertyBag pb = new PropertyBag();
                pb.putInt("body_rid", R.string.label_done_logout);
                pb.putInt("ok_rid", R.string.label_ok);
                pb.putBoolean("cancelable", true);
                command.step++;
                getPageController().alert(pb, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int result, Object arg) {
                        ((Command) arg).step++;
                    }
                });
            } break;
            case 5:
                return;
            case 6:
                data.finish(command);
                break;
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////////////////


    public static enum PageType {
        /**
         * Each type names the layout createPage inflates. That layout's root has to be the
         * matching page class, because createPage and several handlers cast pages found by
         * entryType, such as MyPage and Tinami.
         */
        MyPage(R.layout.main_page_extra_mypage),
        Setting(R.layout.main_page_extra_setting),
        AppInfo(R.layout.main_page_extra_app_info),
        Help(R.layout.main_page_extra_help),
        SettingCanvas(R.layout.main_page_extra_setting_canvas),
        SettingAccount(R.layout.main_page_extra_setting_account),
        Text(R.layout.main_page_extra_text),
        Tinami(R.layout.main_page_extra_tinami),
        Gallery(R.layout.main_page_extra_gallery),
        ;

        /**
         * Resource id passed unchanged to LayoutInflater.inflate in createPage.
         */
        public int layoutId;

        PageType(int layoutId) {
            this.layoutId = layoutId;
        }
    }
}
