/*
 * Runs popups as a stack of child views over the screen, opening and closing them one at a time
 * through a command queue. openPopup and closePopup only queue a Command, and processNextTask must
 * then be called again and again. Each call moves the first queued command forward by at most one
 * step through stepOpen or stepClose. Steps that change views post their work to the activity
 * handler and bump the step first, so the next step just waits until that posted code, or an
 * animation end listener, bumps it again. The list popups follows the child views in stacking
 * order, with the last entry on top.
 */
package jp.co.telteno.kakooyo.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.AnimationUpdateCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;

/** ポップアップ機能
 *
 * ポップアップ機能全てを集約。コマンドを順に処理してAnimatorの順次処理を行う
 */
public class PopupCtrl extends FrameLayout implements View.OnClickListener{

    /** ビューの集約 */
    private WeakReference<ViewBase> viewBase;
    /** ポップアップの集約 */
    private List<WeakReference<PopupBase>> popups = new ArrayList<>();
    /**
     * 処理コマンドのキュー
     */
    private BaseSession taskQueue = new BaseSession();

    /**
     * Popups cannot be opened or closed until setViewBase has been called, because every step
     * reaches the activity and AppRoot through it.
     */
    public PopupCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * ViewBaseを取得
     * @return 取得されたViewBase
     */
    public ViewBase getViewBase(){
        // Returns null if the ViewBase has been collected, and throws NullPointerException if
        // setViewBase was never called, because viewBase starts out null.
        return viewBase.get();
    }

    /**
     * ViewBaseをセットする
     * @param base セットするViewBase
     */
    public void setViewBase(ViewBase base){
        // Only a weak reference is kept, so the owner of the ViewBase must keep it alive for as
        // long as popups are in use.
        viewBase = new WeakReference<>(base);
        // A tap on the control itself, outside any pane, goes to onClick and then to the top
        // popup's onBackdropTap.
        setOnClickListener(this);
    }

    /**
     * 指定されたポップアップを追加する
     * @param pop 追加するポップアップ
     */
    public void addPopup(PopupBase pop){
        // addView places the popup above all earlier children, and appending to popups keeps the
        // list order the same as that stacking, so the last entry is the visible top. The view
        // tree holds the popup strongly, which keeps its weak entry valid while it stays attached.
        addView(pop);
        popups.add(new WeakReference<>(pop));
    }

    /**
     * 指定されたポップアップを開く
     * @param pop 開くポップアップ
     * @param dir 開く方向
     * @param cb 通知リスナー
     */
    public void openPopup(PopupBase pop, Direction dir, CallbackHolder cb){
        // Nothing changes on screen until processNextTask reaches this command. Arguments are read
        // back by position: 0 is the popup and 1 is the direction.
        Command cmd = Command.create(PopupAction.OpenPopup.ordinal());
        cmd.addArg(pop);
        cmd.addArg(dir);
        cmd.callback = cb;
        taskQueue.post(cmd);
    }

    /**
     * 最前面のポップアップを閉じる
     * @param force trueの場合、ポップアップが無くなるまで閉じ続ける
     * @param cb 通知リスナー
     */
    public void closePopup(boolean force, CallbackHolder cb){
        // Argument 0 is the force flag read at step 3 of stepClose. When it is true, the close
        // sequence loops until no popup is left. When the stack is already empty, the command just
        // runs through and finishes.
        Command cmd = Command.create(PopupAction.ClosePopup.ordinal());
        cmd.addArg(force);
        cmd.callback = cb;
        taskQueue.post(cmd);
    }

    /**
     * 親を取得
     * @return 親の取得
     */
    public ActivityBase getActivity() {
        // Goes through getViewBase, so setViewBase must come first; every command step posts its
        // view work to this activity's handler.
        return getViewBase().getActivity();
	}

    /**
     * 指定されたポップアップを削除する
     * @param index ポップアップのインデックス
     */
    public void removePopup(int index){
        // getPopup returns null for an index outside the list, so an invalid index such as -1 does
        // nothing.
        PopupBase pop = getPopup(index);
        if(pop!=null){
            // The entry leaves the list before destroy and removeView run, so getPopupTop and
            // getPopupCount already see the shorter stack by then.
            popups.remove(index);
            pop.destroy();
            this.removeView(pop);
        }
    }

    /** AppRoot取得
     * @return AppRoot
     */
    public AppRoot getController(){
        return getViewBase().getBaseManager();
    }

    /**
     * Returns null both for an index out of range and for an entry whose popup has been collected.
     */
    public PopupBase getPopup(int idx){
        if(idx>=0 && idx < popups.size())
            return popups.get(idx).get();
        return null;
    }

    /**
     * Scans from the bottom, so when several popups share a type, the lowest one is returned;
     * types are compared by enum identity.
     */
    public PopupBase findPopup(PopupType type){
        for(int i=0;i<popups.size();++i){
            PopupBase pop = popups.get(i).get();
            if(pop.popupType == type)
                return pop;
        }
        return null;
    }

    /** 全てのポップアップに文字列を通知する
     * @param message 通知する文字列
     */
    public void notifyPopups(String message){
        // Entries that return null are skipped, so the message reaches every living popup in order
        // from bottom to top.
        for(int i=0;i<popups.size();++i){
            PopupBase pop = getPopup(i);
            if(pop!=null)
                pop.onTagChanged(message);
        }
    }

    /** 既存のポップアップ全ての消去
     */
    public void clearPopups(){
        // The popups are destroyed and detached from the bottom up, and the list is emptied only
        // afterwards in one step, so the loop's indexes stay valid throughout.
        for(int i=0;i<popups.size();++i) {
            PopupBase pop = popups.get(i).get();
            pop.destroy();
            this.removeView(pop);
        }
        popups.clear();
    }

    /** 最前面ポップアップの消去
     */
    public void removeTopPopup(){
        // On an empty stack the index is -1, which removePopup ignores.
        removePopup(getPopupCount() - 1);
    }

    /** 処理のリクエスト
     * @return 処理リクエストが存在するか
     */
    public boolean hasPendingTasks(){
        return taskQueue.isBusy();
    }

    /** 処理タスクの実行
     */
    public void processNextTask(){
        // Only the command at index 0 is examined, so a queued command starts only after the one
        // ahead of it has called taskQueue.finish. Waiting steps return at once without doing
        // anything.
        Command cmd = taskQueue.get(0);
        if(cmd!=null){
            // cmd.type holds the ordinal set by openPopup or closePopup, and it is mapped back
            // here to choose the step machine.
            PopupAction action = PopupAction.values()[cmd.type];
            switch (action){
                case OpenPopup:
                    stepOpen(cmd);
                    break;
                case ClosePopup:
                    stepClose(cmd);
                    break;
            }
        }
    }

    /** タスクの実行命令
     * @param cmd 実行するコマンド
     */
    private void stepOpen(final Command cmd) {
        // Steps run from 0 to 6. Steps 1, 3 and 5 only wait for posted code or the animation
        // listener to bump the step. Step 2 stays where it is, re-checking on every call, until
        // the popup reports isDismissable.
        switch (cmd.step) {
            case 0:
                getController().adjustBusyDepth(true);
                // The step is bumped before posting, so calls that arrive before the handler runs
                // fall into case 1 and do nothing instead of posting a second time.
                cmd.step++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object data) {
                        Command cmd = (Command) data;
                        PopupBase pop = (PopupBase) cmd.getArg(0);

                        // The popup is kept invisible while it is sized and attached, so it does
                        // not show before its entry animation at step 2.
                        pop.setVisibility(View.INVISIBLE);

                        int[] s = pop.getPaneSize();
                        pop.setPaneSize(s[0], s[1]);
                        // The popup that was on top before this one is stored as bk_pp. A null
                        // value means the stack was empty, and step 2 then fades in the control's
                        // own backdrop.
                        PopupBase bk_popup = getPopupTop();
                        cmd.data.putObject("bk_pp", bk_popup);
                        addPopup(pop);
                        getViewBase().hideKeyboard();
                        cmd.step++;
                    }
                });
                break;
            case 1:
                break;
            case 2:
                final PopupBase pop = (PopupBase) cmd.getArg(0);
                // While the popup is not dismissable, the step stays at 2 and this test repeats on
                // the next processNextTask call.
                if (pop.isDismissable()) {
                    cmd.step++;

                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object data) {
                            Command cmd = (Command) data;
                            PopupBase pop = (PopupBase) cmd.getArg(0);
                            pop.setVisibility(View.VISIBLE);
                            pop.onFocusChanged(true);
                            PopupBase bk_popup = (PopupBase) cmd.data.get("bk_pp");
                            if(bk_popup!=null)
                                bk_popup.setPaneSelected(false);

                            Direction dir = (Direction) cmd.getArg(1);
                            // The direction is saved on the popup so that stepClose can play the
                            // reverse animation.
                            pop.popupState = dir;
                            LinearLayout pane = pop.pane.get();
                            AnimatorSet aset = new AnimatorSet();
                            ObjectAnimator ob;
                            // Each direction slides the pane in from one full control width or
                            // height away to its resting offset of 0. Zoom instead scales from 0.8
                            // to 1.0 while fading in. Up also serves as the default branch.
                            switch (dir) {
                                case Left:
                                    ob = ObjectAnimator.ofFloat(pane, "translationX", - getWidth(), 0);
                                    break;
                                case Right:
                                    ob = ObjectAnimator.ofFloat(pane, "translationX", getWidth(), 0);
                                    break;
                                case Down:
                                    ob = ObjectAnimator.ofFloat(pane, "translationY", - getHeight(), 0);
                                    break;
                                case Zoom:
                                    ob = ObjectAnimator.ofPropertyValuesHolder(pane,
                                            PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1.0f),
                                            PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.0f),
                                            PropertyValuesHolder.ofFloat("alpha",0.0f,1.0f));
                                    ob.setInterpolator(new AnticipateOvershootInterpolator());
                                    break;
                                case Up:
                                default:
                                    ob = ObjectAnimator.ofFloat(pane, "translationY", getHeight(), 0);
                                    break;
                            }
                            // Only the end of the pane animation moves the command on to step 4;
                            // the backdrop animator plays alongside it with the same 250 ms
                            // duration.
                            ob.addListener(new AnimationEndCallback(cmd) {
                                @Override
                                public void onAnimationFinished(Animator anim, Object data) {
                                    Command cmd = (Command) data;
                                    cmd.step++;
                                }
                            });
                            ob.setDuration(250L);
                            AnimatorSet.Builder ab = aset.play(ob);
                            ValueAnimator bg;
                            // With no popup below, the control is made visible and its own
                            // background runs from 0 to 0x40000000 through ArgbEvaluator. Over an
                            // existing popup, only a popup with isPad set fades its own
                            // background; otherwise the backdrop already shown stays as it is.
                            if(bk_popup==null) {
                                PopupCtrl.this.setVisibility(View.VISIBLE);
                                bg = ValueAnimator.ofObject(new ArgbEvaluator(),0,0x40000000);
                                bg.setDuration(250L);
                                bg.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        PopupCtrl.this.setBackgroundColor((Integer) animation.getAnimatedValue());
                                    }
                                });
                                ab.with(bg);
                            }
                            else if(pop.isPad){
                                bg = ValueAnimator.ofObject(new ArgbEvaluator(),0,0x40000000);
                                bg.setDuration(250L);
                                bg.addUpdateListener(new AnimationUpdateCallback(pop){
                                    @Override
                                    public void onUpdate(ValueAnimator anim, Object data) {
                                        PopupBase pop = (PopupBase) data;
                                        pop.setBackgroundColor((Integer) anim.getAnimatedValue());
                                    }
                                });
                                ab.with(bg);
                            }
                            aset.start();
                        }
                    });
                }
                break;
            case 3:
                break;
            case 4:
                // Step 4 runs once the entry animation has ended, and the step is bumped before
                // posting for the same reason as in step 0.
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler,new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object data) {
                        Command cmd = (Command) data;

                        PopupBase bk_popup = (PopupBase) cmd.data.get("bk_pp");
                        if(bk_popup!=null)
                            bk_popup.onWindowFocus(false);

                        PopupBase ploc = (PopupBase) cmd.getArg(0);
                        // The new pane is made clickable only after its entry animation has
                        // finished.
                        ploc.setPaneClickable(true);

                        // 重複したpopuptypeを選択状態にして畳む
                        PopupBase cmp = getPopupTop();
                        // After each removal, i and count are both lowered, so the entry that
                        // shifted into slot i is still checked. For example, with [A:t1, B:t2,
                        // C:t1] and C on top, A is removed at i=0; i goes back to 0 and finds B,
                        // and the loop ends with [B, C].
                        int count = getPopupCount();
                        for(int i=0;i<count-1;++i){
                            PopupBase pop = getPopup(i);
                            if(pop.popupType == cmp.popupType){
                                pop.setPaneSelected(true);
                                pop.onWindowFocus(true);
                                removePopup(i);
                                i--;
                                count--;
                            }
                        }
                        cmd.step++;
                    }
                });
                break;
            case 5:
                break;
            case 6:
                // Lowers the busy depth raised at step 0, then notifies the caller before the
                // command leaves the queue, so the next queued command starts on a later call.
                getController().adjustBusyDepth(false);
                if(cmd.callback!=null)
                    cmd.callback.dispatch();
                taskQueue.finish(cmd);
                break;
        }
    }

    /**
     * Steps run from 0 to 4, with step 2 waiting for the posted close. Step 3 either finishes or,
     * when force is set, jumps back to step 1 to close the next popup.
     */
    private void stepClose(final Command cmd){
        switch(cmd.step){
            case 0:
                getController().adjustBusyDepth(true);
                cmd.step++;
                break;
            case 1:
                // 現在の状態を変更
                cmd.step++;
                // The step has already become 2, so calls that arrive before this code runs wait
                // in case 2 instead of posting again.
                new PostedCallback().postCallback(getActivity().handler,new CallbackHolder(cmd){
                    @Override
                    public void handle(Object data) {
                        Command cmd = (Command) data;

                        // The top is read when the handler runs, not when the close was queued.
                        // With an empty stack, the step moves straight on to 3.
                        PopupBase pop = getPopupTop();

                        if (pop!=null){
                            pop.setPaneSelected(true);
                            int count = getPopupCount();
                            PopupBase popend = null;
                            // popend is the popup just below the top, or null when the top is the
                            // only one. That null later decides whether the control's backdrop
                            // fades out and the control is hidden.
                            if(count>1) {
                                popend = getPopup(count-2);
                            }

                            if(popend!=null) {
                                popend.onFocusChanged(false);
                                cmd.data.putObject("bk_pp",popend);
                            }
                            else {
                                cmd.data.putObject("bk_pp", null);
                            }
                            getViewBase().hideKeyboard();
                            LinearLayout pane = pop.pane.get();
                            AnimatorSet aset = new AnimatorSet();
                            ObjectAnimator ob;
                            // popupState is the direction saved at open, so the pane leaves the
                            // way it came in. For example, Left slides from 0 to minus the control
                            // width, and Zoom shrinks to 0.8 while fading out.
                            switch (pop.popupState){
                                case Left:
                                    ob = ObjectAnimator.ofFloat(pane,"translationX", 0, -getWidth());
                                    break;
                                case Right:
                                    ob = ObjectAnimator.ofFloat(pane,"translationX", 0, getWidth());
                                    break;
                                case Down:
                                    ob = ObjectAnimator.ofFloat(pane,"translationY", 0, -getHeight());
                                    break;
                                case Zoom:
                                    ob = ObjectAnimator.ofPropertyValuesHolder(pane,
                                            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.8f),
                                            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.8f),
                                            PropertyValuesHolder.ofFloat("alpha",1.0f,0.0f));
                                    break;
                                case Up:
                                default:
                                    ob = ObjectAnimator.ofFloat(pane,"translationY", 0, getHeight());
                                    break;
                            }
                            ob.addListener(new AnimationEndCallback(cmd) {
                                @Override
                                public void onAnimationFinished(Animator anim, Object data) {
                                    Command cmd = (Command) data;
                                    // When no popup remains below, the whole control is hidden
                                    // once the pane has gone.
                                    PopupBase bkpp = (PopupBase) cmd.data.get("bk_pp");
                                    if(bkpp!=null){
                                        bkpp.setPaneClickable(false);
                                    }
                                    else {
                                        PopupCtrl.this.setVisibility(View.INVISIBLE);
                                    }
                                    // getPopupTop still returns the closing popup here, because
                                    // removeTopPopup runs only on the next line.
                                    getPopupTop().onWindowFocus(true);
                                    removeTopPopup();
                                    cmd.step++;
                                }
                            });
                            ob.setDuration(250L);
                            AnimatorSet.Builder ab = aset.play(ob);
                            ValueAnimator bg;
                            // The fade reverses the opening one, running from 0x40000000 to 0: on
                            // the control when this is the last popup, or on the popup itself when
                            // isPad is set.
                            if(popend==null) {
                                bg = ValueAnimator.ofObject(new ArgbEvaluator(),0x40000000,0);
                                bg.setDuration(250L);
                                bg.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        PopupCtrl.this.setBackgroundColor((Integer) animation.getAnimatedValue());
                                    }
                                });
                                ab.with(bg);
                            }
                            else if(pop.isPad){
                                bg = ValueAnimator.ofObject(new ArgbEvaluator(),0x40000000,0);
                                bg.setDuration(250L);
                                bg.addUpdateListener(new AnimationUpdateCallback(pop){
                                    @Override
                                    public void onUpdate(ValueAnimator anim, Object data) {
                                        PopupBase pop = (PopupBase) data;
                                        pop.setBackgroundColor((Integer) anim.getAnimatedValue());
                                    }
                                });
                                ab.with(bg);
                            }
                            aset.start();
                        }
                        else{
                            cmd.step++;
                        }
                    }
                });
                break;
            case 2:
                break;
            case 3:
                // Unboxes the force flag from closePopup. For example, with force set and two
                // popups, step 3 returns to 1 and closes the second popup, returns again and
                // closes the first, and with none left goes on to 4.
                boolean tryClose = (boolean)cmd.getArg(0);
                // 全て閉じる指定でポップアップが残っていれば再度閉じる
                if(!tryClose) {
                    cmd.step++;
                }
                else if(getPopupCount()!=0){
                    // Going back by two lands on step 1, which posts the next close.
                    cmd.step-=2;
                }
                else{
                    cmd.step++;
                }
                break;
            case 4:
                getController().adjustBusyDepth(false);
                // System.gc is only a request, and the runtime decides whether to collect.
                System.gc();
                if(cmd.callback!=null)
                    cmd.callback.dispatch();
                taskQueue.finish(cmd);
                break;
        }

    }


    /** ポップアップの数を取得
     * @return ポップアップの数
     */
    public int getPopupCount(){
        return popups.size();
    }

    /** 最前面ポップアップの取得
     * @return 最前面ポップアップ
     */
    public PopupBase getPopupTop(){
        // May still return null if the top entry's popup has been collected.
        if(popups.size()!=0)
            return popups.get(popups.size()-1).get();
        return null;
    }

    @Override
    public void onClick(View view) {
        // A backdrop tap goes only to the top popup; popups below it never see the tap.
        PopupBase pop = getPopupTop();
        if(pop!=null) {
            pop.onBackdropTap();
        }
    }

    /** 画面の開き方指定 */
    public enum Direction{
        /**
         * Up is also the default branch in both the open and close animation switches.
         */
        Up,Down,Left,Right,Zoom
    }
    /** ポップアップの種別 */
    public enum PopupType {
        /**
         * Compared by enum identity in findPopup and in the duplicate sweep at the end of opening.
         */
        TwLogin, UserProf, NewOnlineCanvas, OnlineCanvasInfo, FollowList, NoticeList
        , Tutorial, NewLocalCanvas, SortChoice, BlendChoice, LocalCanvasInfo, CanvasSetting
        , ColChooser, LimitOnline, InputBox, ResetDB
        , AutoSaveChoice, CanvasTypeChoice, ClipLogin, PlayerMenu, FollowerList
        , Information, MutualFollow, Creatubbles
    }
    /**
     * Stored in Command.type as an ordinal and read back through values(), so the order of these
     * constants must not change.
     */
    private enum PopupAction{
        OpenPopup, ClosePopup
    }
}
