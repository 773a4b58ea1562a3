/*
 * Hosts a pane of cells inside a scroll container that runs vertically, left to right, or right to
 * left. The subclass supplies the cell count, the geometry, the content size, the visible index
 * range and the mapping from old to new indexes through overridable hooks; here those hooks return
 * placeholders. Size changes, refreshes and count changes first work out the content size and
 * resize the pane. They then defer scrolling and placement by 10 ms on a Timer whose task posts
 * back to the activity's Handler, so that this work runs on the UI thread after the pane has been
 * measured. A count change picks an append, remove or in-place animation, and the callback stored
 * by updateCellCount is dispatched and cleared when the first animator of the set ends, or at once
 * when there are no animators. In right-to-left mode scrollOffset.x is kept mirrored, as a
 * distance from the right edge of the content.
 */
package jp.co.telteno.kakooyo.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * スクロールページベースクラス
 */
public class KKScrollView extends LinearLayout {

    /**
     * Chosen in init: it decides which scroll container is looked up, and whether horizontal
     * offsets are mirrored in scrollContentTo, scrollToCell and onScrolled.
     */
    public enum ScrollOrientation
    {
        Vertical,        // 上から下
        HorizonLeft,     // 左から右
        HorizonRight	 // 右から左
    }

    /**
     * Weakly held owner; getActivity and getViewBase read it, and every deferred task reaches the
     * UI Handler through it.
     */
    private WeakReference<ViewBase> viewBaseRef;
    public ScrollOrientation orientation;
    /**
     * Set only for Vertical orientation, while horizontalScrollRef is set only for the two
     * horizontal ones, so one of the two stays null after init.
     */
    public WeakReference<KKScrollV> verticalScrollRef;
    public WeakReference<KKScrollH> horizontalScrollRef;
    public WeakReference<FrameLayout> paneRef;// コンテンツペインレイアウト
    /**
     * Each updateSize cancels the pending timer, so a burst of size changes ends in a single
     * deferred placement that uses the latest size.
     */
    private Timer sizeTimer;                  // サイズ変更バッファタイマー
    /**
     * Shared by the append and remove paths; starting a new layout step cancels one that is still
     * pending.
     */
    private Timer layoutTimer;                // コンテンツサイズ変更バッファタイマー
    private Timer reloadTimer;                // リロードバッファタイマー
    /**
     * Stored by updateCellCount and dispatched and set to null by whichever animation path
     * finishes last, so it fires at most once per stored value.
     */
    private CallbackHolder finishCallback;    // アニメーション完了コールバック

    /**
     * Holds the visible area passed to updateSize (w by h); it is the viewport that
     * computeContentSize and the scroll arithmetic use.
     */
    public FloatSize cellSize = new FloatSize();            // 表示サイズ
    /**
     * Logical scroll position; in HorizonRight, x is the distance from the right edge of the
     * content rather than the container's raw scroll x.
     */
    public FloatPoint scrollOffset = new FloatPoint();      // 現在のスクロール位置
    /**
     * Start index and length of the cells treated as visible, as returned by getScrollRange;
     * createShowAnimations fills it and removeHiddenCells trims everything outside it.
     */
    public FloatRange scrollRange = new FloatRange();       // 現在のスクロール範囲
    public FloatSize contentSize = new FloatSize();         // コンテンツサイズ
    /**
     * The last value read from getCellCount; updateCellCount compares the new count with it to
     * choose between the append, remove and move paths.
     */
    public int cellCount;    // セル数
    public int pendingCount; // ペンディングセル数
    public int pendingIndex; // 先頭ペンディングセルのインデックス
    /**
     * Becomes true once refresh has placed the content; until then onScrolled ignores scroll
     * events and reset does nothing.
     */
    public boolean ready = false;     // 初期化済みフラグ
    /**
     * Checked by the deferred size callback so that work posted before destroy is dropped.
     */
    public boolean destroyed = false;

    public boolean scrollLocked;  // スクロールロックフラグ

    /**
     * Live cell views held weakly; the list position n is what getNewCellIndex receives, while
     * each cell's index field records which data item it shows.
     */
    public List<WeakReference<KKScrollCellView>> cells = new ArrayList<WeakReference<KKScrollCellView>>(); // セルリスト
    /**
     * Cleared whenever the cell count is re-read, in refresh and updateCellCount, so entries from
     * an earlier data set are not kept.
     */
    public List<FloatSize> cellSizes = new ArrayList<FloatSize>();// 各セルのサイズリスト

    // コンストラクタ
    public KKScrollView(Context context, AttributeSet attrs) {
        // Only passes through to LinearLayout; the scroll container and the pane are found later
        // by init, so init must run after the children are inflated.
        super(context, attrs);
    }

    /**
     * Finds the container that matches the orientation and the content pane among the inflated
     * children by id, and registers this view as the container's owner. It also clears ready so
     * that scroll events are ignored until refresh completes.
     */
    public void init(ViewBase parent, ScrollOrientation orientation) {
        // スクロールスタイルに応じたスクロールコンテナを用意する
        viewBaseRef = new WeakReference<ViewBase>(parent);
        this.orientation = orientation;
        // Both horizontal modes share the grid_scrl_h container; the right-to-left mirroring is
        // applied later, when scrolling, not here.
        switch(orientation)
        {
            case Vertical:
            {
                KKScrollV scroll = (KKScrollV)findViewById(R.id.grid_scrl_v);
                this.verticalScrollRef = new WeakReference<KKScrollV>(scroll);
                scroll.setOwner(this);
                break;
            }
            case HorizonLeft:
            case HorizonRight:
            {
                KKScrollH scroll = (KKScrollH)findViewById(R.id.grid_scrl_h);
                this.horizontalScrollRef = new WeakReference<KKScrollH>(scroll);
                scroll.setOwner(this);
                break;
            }
        }
        // コンテンツペインを取得する
        FrameLayout pane = (FrameLayout)findViewById(R.id.grid_pane);
        this.paneRef = new WeakReference<FrameLayout>(pane);
        // スクロールページを初期化する
        ready = false;
    }

    /**
     * Sets destroyed first so an already posted size callback stops, then recycles and forgets
     * every cell, empties the pane, cancels all three timers and drops the finish callback so it
     * is never dispatched.
     */
    public void destroy() {
        Utils.logMessage("KKScrollView", "destroy");
        destroyed = true;// 破棄済みに設定する
        // セルを廃棄する
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            cell.recycle();
        }
        cells.clear();
        // ペインをクリアする
        Utils.recycleView(paneRef.get());
        // タイマーを解除する
        if (sizeTimer != null) {
            sizeTimer.cancel();
            sizeTimer = null;
        }
        if (layoutTimer != null) {
            layoutTimer.cancel();
            layoutTimer = null;
        }
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        finishCallback = null;
    }

    /**
     * Runs from onSizeChanged and is skipped in the layout editor preview. It stores the new
     * viewport size, lets the subclass adapt through onCellCountChanged, resizes the pane to the
     * computed content size, then schedules the scroll placement 10 ms later.
     */
    public void updateSize(int w, int h) {
        if (isInEditMode())
            return;
        cellSize.set(w, h);// 表示サイズを設定する
        // セル数の変更を通知する
        onCellCountChanged(cellCount);
        // コンテンツサイズを計算する
        contentSize.set(computeContentSize(cellSize));
        // コンテンツパネルのサイズを設定する
        LinearLayout.LayoutParams lpStack = new LinearLayout.LayoutParams(
                (int) contentSize.width, (int) contentSize.height);
        paneRef.get().setLayoutParams(lpStack);
        // 初期スクロール位置を設定する
        // ※スクロール位置の設定はコンテンツが配置された後で行う
        if (sizeTimer != null) {
            sizeTimer.cancel();
            sizeTimer = null;
        }
        // The final local copy lets the task clear sizeTimer only if it is still the current
        // timer, so a newer timer scheduled in the meantime keeps its reference.
        final Timer timer = new Timer();
        sizeTimer = timer;
        sizeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                KKScrollView self = asScrollView();
                Utils.logMessage(self.getClass().getSimpleName(), "CHANGE CONTENT SIZE(w=" + cellSize.width + "/h=" + cellSize.height + ")");
                // タイマーを解除する
                if (sizeTimer == timer)
                    sizeTimer = null;
                // メインスレッドで実行する
                Handler handler = getActivity().handler;
                new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object sender) {
                        KKScrollView self = asScrollView();
                        // destroy can run between the post and this handler, so the flag is
                        // checked here rather than in the timer task.
                        if (self.destroyed) {
                            // 破棄済みなので処理を中断する
                            return;
                        }
                        // 初期スクロール位置を設定する
                        scrollContentTo((int) scrollOffset.x, (int) scrollOffset.y);
                        // スクロールページに配置するコンテンツを更新する
                        onLayoutUpdated();
                        // Asks for a new layout pass after the content was re-placed, so the pane
                        // is measured again with the cells the layout hook produced.
                        self.requestLayout();
                    }
                });
            }
        }, 10);
    }

    /**
     * Returns this; inside the anonymous timer and callback classes, a bare this would refer to
     * the inner object instead of the view.
     */
    private KKScrollView asScrollView() {
        return this;
    }

    /**
     * Factory hook that returns null here; createShowAnimations calls it for every index that
     * needs a new cell, so a subclass that shows cells must return a fresh one.
     */
    public KKScrollCellView createCell() {
        return null;
    }

    /**
     * Ignores indexes outside 0..cellCount-1 and scrolls as little as possible: it aligns the
     * cell's leading edge if the cell starts before the window, aligns its trailing edge if it
     * ends past the window, and does nothing if it already fits.
     */
    public void scrollToCell(int index) {
        if(index<0 || index>=cellCount)
            return;
        // 指定のセルがスクロール内にあるか判定し、可視範囲外の場合は可視範囲内までスクロールする
        switch(orientation)
        {
            case Vertical: {
                FloatPoint cellPos = getCellPosition(index);// セル位置を取得する
                FloatSize cellSize = getCellSize(index);// セルサイズを取得する
                // Visible window in content coordinates. With viewport height 500, offset 300 and
                // a cell at y=900 of height 100, the window is 300..800; since 800 < 1000, l0
                // becomes 1000-500 = 500.
                int l0 = (int)scrollOffset.y;// スクロール範囲
                int l1 = l0 + (int)this.cellSize.height;
                if(cellPos.y < l0)
                    l0 = (int)cellPos.y;
                else
                if(l1 < (cellPos.y + cellSize.height))
                    l0 = (int)(cellPos.y + cellSize.height - this.cellSize.height);
                else
                    break;
                // smoothScrollTo animates the move, but scrollOffset is set to the target at once
                // instead of waiting for the scroll to arrive.
                verticalScrollRef.get().smoothScrollTo(0, l0);
                scrollOffset.y = l0;
                break;
            }
            case HorizonLeft:
            case HorizonRight:{
                FloatPoint cellPos = getCellPosition(index);// セル位置を取得する
                FloatSize cellSize = getCellSize(index);// セルサイズを取得する
                int x0, x1;
                // In HorizonRight the offset is measured from the right, so the window's right
                // edge is the content width minus the offset: content 2000, viewport 500 and
                // offset 300 give x1 = 1700 and x0 = 1200.
                if(orientation==ScrollOrientation.HorizonLeft)
                {
                    // スクロール範囲
                    x0 = (int)scrollOffset.x;
                    x1 = x0 + (int)this.cellSize.width;
                }
                else
                {
                    // スクロール範囲
                    x1 = (int)(contentSize.width - scrollOffset.x);
                    x0 = x1 - (int)this.cellSize.width;
                }
                if(cellPos.x < x0)
                {
                    x0 = (int)cellPos.x;
                    // The container's raw scroll x counts from the left in both modes, so the
                    // cell's x is passed as it is.
                    horizontalScrollRef.get().smoothScrollTo(x0, 0);
                    // In HorizonRight the offset is stored mirrored as content width minus the
                    // window's right edge: for a cell at x=1000, viewport 500 and content 2000,
                    // the offset becomes 2000-1500 = 500.
                    if (orientation == ScrollOrientation.HorizonLeft)
                        scrollOffset.x = x0;
                    else
                        scrollOffset.x = contentSize.width - (cellPos.x + this.cellSize.width);
                }
                else if(x1 < (cellPos.x + cellSize.width))
                {
                    // Raw scroll that puts the cell's right edge at the window's right edge, the
                    // cell's right edge minus the viewport width.
                    x0 = (int)(cellPos.x + cellSize.width - this.cellSize.width);
                    horizontalScrollRef.get().smoothScrollTo(x0, 0);
                    // In HorizonRight the offset becomes the content width minus the cell's right
                    // edge, which is the same as the content width minus (x0 + viewport width).
                    if(orientation==ScrollOrientation.HorizonLeft)
                        scrollOffset.x = x0;
                    else
                        scrollOffset.x = contentSize.width - (cellPos.x + cellSize.width);
                } else
                    break;
                break;
            }
        }
    }

    public ActivityBase getActivity() {
        // Reaches the activity through the weakly held owner; all deferred tasks use it to get the
        // Handler of the UI thread.
        return viewBaseRef.get().getActivity();
    }

    public ViewBase getViewBase() {
        return viewBaseRef.get();
    }

    // コンテンツペインを取得する
    public FrameLayout getPane() {
        return paneRef.get();
    }

    /**
     * Placeholder that returns 0; refresh treats 0 as an empty list and skips all placement work.
     */
    public int getCellCount() {
        return 0;
    }

    /**
     * Re-reads the count and sends only the sign of the change, through Utils.signum, to the
     * matching path: 1 appends, -1 removes, any other value (including no change) animates cells
     * in place. A jump from 5 to 8 items is therefore handled by the same append path as a single
     * new item.
     */
    public void updateCellCount(CallbackHolder finish) {
        cellSizes.clear();// セルサイズリストをクリアする
        int diff = Utils.signum(getCellCount() - cellCount);
        cellCount = getCellCount();
        onCellCountChanged(cellCount);
        // Stored before any animation starts; calling this again before the earlier run finishes
        // replaces the stored callback, and only the newer one is dispatched.
        finishCallback = finish;
        if(diff==1) {// 追加時
            // Right-to-left lists use the Start variants, which re-place the content at the
            // current mirrored offset after the pane changes size.
            if(orientation== ScrollOrientation.HorizonRight)// 右から左の場合
                animateAppendStart();
            else
                animateAppendEnd();
        }else if(diff==-1) {// 削除時
            if(orientation== ScrollOrientation.HorizonRight) {// 右から左の場合
                animateRemoveStart();
            }else{
                animateRemoveEnd();
            }
        } else {// 移動時
            // With the same count, existing cells move to their new indexes, cells entering the
            // visible range fade in, and cells whose item is gone fade out, all at once.
            List<Animator> animations = createMoveAnimations();
            // 出てくるセルのアニメーションを作成する
            animations.addAll(createShowAnimations());
            // 出ていくセルのアニメーションを作成する
            animations.addAll(createHideAnimations());
            // アニメーションを実行する
            if (animations.size() > 0) {
                // Every animator built in this class lasts 200 ms and all start together, so the
                // end of the first one stands for the end of the whole set.
                animations.get(0).addListener(new AnimationEndCallback(null) {
                    @Override
                    public void onAnimationFinished(Animator animation, Object sender) {
                        // アニメーション完了通知を実行する
                        if (finishCallback != null)
                            finishCallback.dispatch();
                        // アニメーション完了コールバックを解除する
                        finishCallback = null;
                    }
                });
                // アニメーションをタイミングを合わせて実行する
                AnimatorSet set = new AnimatorSet();
                // playTogether starts all the animators at the same moment, which the single
                // listener on the first animator depends on.
                set.playTogether(animations);
                set.start();
            } else {
                // アニメーション完了通知を実行する
                if (finishCallback != null)
                    finishCallback.dispatch();
                // アニメーション完了コールバックを解除する
                finishCallback = null;
            }
        }
    }

    // セル追加時のアニメーションを実行する
    public void animateAppendStart() {
        // コンテンツサイズを計算する
        contentSize.set(computeContentSize(cellSize));
        // スクロール範囲を計算する
        scrollRange.set(getScrollRange());
        // コンテンツペインに対してサイズを設定する
        float w = contentSize.width;
        // Pane growth happens right away, and placement waits 10 ms for the new size to be laid
        // out. In right-to-left mode, re-placing at the unchanged mirrored offset keeps the same
        // right-relative view: if content grows from 1000 to 1500 with viewport 500 and offset 0,
        // the raw scroll moves from 500 to 1000.
        float h = contentSize.height;
        LinearLayout.LayoutParams lpStack = new LinearLayout.LayoutParams(
                (int)w, (int)h);
        paneRef.get().setLayoutParams(lpStack);
        if (layoutTimer != null) {
            layoutTimer.cancel();
            layoutTimer = null;
        }
        // Any layout step still pending from an earlier append or removal is cancelled first, so
        // only one deferred placement is ever waiting.
        layoutTimer = new Timer();
        layoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                layoutTimer = null;// タイマーを解除する
                // メインスレッドで実行する
                Handler handler = getActivity().handler;
                new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object sender) {
                        // 現在のオフセット位置でコンテンツを配置する
                        scrollContentTo((int) scrollOffset.x, (int) scrollOffset.y);
                        // 出てくるセルのアニメーションを作成する
                        List<Animator> animations = createShowAnimations();
                        // Reposition animations cover every surviving cell, sliding each one from
                        // its current translation to the position for its new index; cells already
                        // in place add no animator.
                        animations.addAll(createRepositionAnimations());
                        // アニメーションを実行する
                        if (animations.size() > 0) {
                            // Completion is tied to the first animator, whether that is a fade-in
                            // or a slide.
                            animations.get(0).addListener(new AnimationEndCallback(null) {
                                @Override
                                public void onAnimationFinished(Animator animation, Object sender) {
                                    // アニメーション完了通知を実行する
                                    if (finishCallback != null)
                                        finishCallback.dispatch();
                                    // アニメーション完了コールバックを解除する
                                    finishCallback = null;
                                }
                            });
                            // アニメーションをタイミングを合わせて実行する
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(animations);
                            set.start();
                        } else {
                            // アニメーション完了通知を実行する
                            if (finishCallback != null)
                                finishCallback.dispatch();
                            // アニメーション完了コールバックを解除する
                            finishCallback = null;
                        }
                    }
                });
            }
        }, 10);
    }

    // セル追加時のアニメーションを実行する
    public void animateAppendEnd() {
        // コンテンツサイズを計算する
        contentSize.set(computeContentSize(cellSize));
        // スクロール範囲を計算する
        scrollRange.set(getScrollRange());
        // コンテンツペインに対してサイズを設定する
        float w = contentSize.width;
        // For top-to-bottom and left-to-right lists the offset stays valid when the pane grows, so
        // there is no re-placement; show, move and hide animations are built after the 10 ms
        // delay.
        float h = contentSize.height;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int)w, (int)h);
        paneRef.get().setLayoutParams(p);
        if (layoutTimer != null) {
            layoutTimer.cancel();
            layoutTimer = null;
        }
        layoutTimer = new Timer();
        layoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                layoutTimer = null;// タイマーを解除する
                // メインスレッドで実行する
                Handler handler = getActivity().handler;
                // Animators must be created and started on the UI thread, so the whole
                // build-and-start step is posted.
                new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object sender) {
                        // 出てくるセルのアニメーションを作成する
                        List<Animator> animations = createShowAnimations();
                        // 移動するセルのアニメーションを作成する
                        animations.addAll(createMoveAnimations());
                        // 出ていくセルのアニメーションを作成する
                        animations.addAll(createHideAnimations());
                        // アニメーションを実行する
                        if (animations.size() > 0) {
                            animations.get(0).addListener(new AnimationEndCallback(null) {
                                @Override
                                public void onAnimationFinished(Animator animation, Object sender) {
                                    // アニメーション完了通知を実行する
                                    if (finishCallback != null)
                                        finishCallback.dispatch();
                                    // アニメーション完了コールバックを解除する
                                    finishCallback = null;
                                }
                            });
                            // アニメーションをタイミングを合わせて実行する
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(animations);
                            set.start();
                        } else {
                            // アニメーション完了通知を実行する
                            if (finishCallback != null)
                                finishCallback.dispatch();
                            // アニメーション完了コールバックを解除する
                            finishCallback = null;
                        }
                    }
                });
            }
        }, 10);
    }


    // セル削除時のアニメーションを実行する
    public void animateRemoveStart() {
        // 出て行くセルのアニメーションを作成する
        List<Animator> animations = createHideAnimations();
        // アニメーションを実行する
        if(animations.size()>0) {
            // Removal runs in two phases: departing cells fade and shrink first, and only when
            // that ends are they taken out, the pane shrunk, and after 10 ms the remaining cells
            // slide into their new places.
            animations.get(0).addListener(new AnimationEndCallback(null) {
                @Override
                public void onAnimationFinished(Animator animation, Object sender) {
                    // 非表示セルを回収する
                    removeHiddenCells();
                    // コンテンツサイズを計算する
                    contentSize.set(computeContentSize(cellSize));
                    // スクロール範囲を計算する
                    scrollRange.set(getScrollRange());
                    // コンテンツペインに対してサイズを設定する
                    LinearLayout.LayoutParams lpStack = new LinearLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
                    // The pane is resized only after the hidden cells are gone, so the fading
                    // cells never lose their space during their own animation.
                    paneRef.get().setLayoutParams(lpStack);
                    if (layoutTimer != null) {
                        layoutTimer.cancel();
                        layoutTimer = null;
                    }
                    layoutTimer = new Timer();
                    layoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            layoutTimer = null;// タイマーを解除する
                            // メインスレッドで実行する
                            Handler handler = getActivity().handler;
                            new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                                @Override
                                public void handle(Object sender) {
                                    // 現在のオフセット位置でコンテンツを配置する
                                    scrollContentTo((int) scrollOffset.x, (int) scrollOffset.y);
                                    // 残ったセルの移動アニメーションを作成する
                                    List<Animator> animations = createRepositionAnimations();
                                    // アニメーションを実行する
                                    if (animations.size() > 0) {
                                        // The layout hook runs after the slide, so it sees the
                                        // cells at their final positions before the caller is
                                        // notified.
                                        animations.get(0).addListener(new AnimationEndCallback(null) {
                                            @Override
                                            public void onAnimationFinished(Animator animation, Object sender) {
                                                // レイアウトを更新する
                                                onLayoutUpdated();
                                                // アニメーション完了通知を実行する
                                                if (finishCallback != null)
                                                    finishCallback.dispatch();
                                                // アニメーション完了コールバックを解除する
                                                finishCallback = null;
                                            }
                                        });
                                        // アニメーションをタイミングを合わせて実行する
                                        AnimatorSet set = new AnimatorSet();
                                        set.playTogether(animations);
                                        set.start();
                                    } else {
                                        // アニメーション完了通知を実行する
                                        if (finishCallback != null)
                                            finishCallback.dispatch();
                                        // アニメーション完了コールバックを解除する
                                        finishCallback = null;
                                    }
                                }
                            });
                        }
                    }, 10);
                }
            });
            // Only the hide set is started here; the later phases are chained from its listener.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.start();
        } else {
            // コンテンツサイズを計算する
            contentSize.set(computeContentSize(cellSize));
            // スクロール範囲を計算する
            scrollRange.set(getScrollRange());
            // コンテンツペインに対してサイズを設定する
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
            // With nothing to hide, the pane is resized and the callback is dispatched
            // synchronously, before updateCellCount returns.
            paneRef.get().setLayoutParams(lp);
            // アニメーション完了通知を実行する
            if (finishCallback != null)
                finishCallback.dispatch();
            // アニメーション完了コールバックを解除する
            finishCallback = null;
        }
    }

    // セル削除時のアニメーションを実行する
    public void animateRemoveEnd() {
        // 出て行くセルのアニメーションを作成する
        List<Animator> animations = createHideAnimations();
        // 移動するセルのアニメーションを作成する
        animations.addAll(createMoveAnimations());
        // 出てくるセルのアニメーションを作成する
        animations.addAll(createShowAnimations());
        // アニメーションを実行する
        if(animations.size()>0) {
            // Hide, move and show animations run together; when the first one ends, cells marked
            // -1 or now outside the visible range are removed, the pane is shrunk, and after 10 ms
            // the layout hook runs and the caller is notified.
            animations.get(0).addListener(new AnimationEndCallback(null) {
                @Override
                public void onAnimationFinished(Animator animation, Object sender) {
                    // 非表示セルを回収する
                    removeHiddenCells();
                    // コンテンツサイズを計算する
                    contentSize.set(computeContentSize(cellSize));
                    // スクロール範囲を計算する
                    scrollRange.set(getScrollRange());
                    // コンテンツペインに対してサイズを設定する
                    LinearLayout.LayoutParams lpStack = new LinearLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
                    // The pane shrinks only after the departing cells have finished fading out.
                    paneRef.get().setLayoutParams(lpStack);
                    if (layoutTimer != null) {
                        layoutTimer.cancel();
                        layoutTimer = null;
                    }
                    layoutTimer = new Timer();
                    layoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            layoutTimer = null;// タイマーを解除する
                            // メインスレッドで実行する
                            Handler handler = getActivity().handler;
                            new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                                @Override
                                public void handle(Object sender) {
                                    // レイアウトを更新する
                                    onLayoutUpdated();
                                    // アニメーション完了通知を実行する
                                    if (finishCallback != null)
                                        finishCallback.dispatch();
                                    // アニメーション完了コールバックを解除する
                                    finishCallback = null;
                                }
                            });
                        }
                    }, 10);
                }
            });
            // The removal and resizing work above runs from this set's listener, not right away.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animations);
            set.start();
        } else {
            // コンテンツサイズを計算する
            contentSize.set(computeContentSize(cellSize));
            // スクロール範囲を計算する
            scrollRange.set(getScrollRange());
            // コンテンツペインに対してサイズを設定する
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
            paneRef.get().setLayoutParams(lp);
            // アニメーション完了通知を実行する
            if (finishCallback != null)
                finishCallback.dispatch();
            // アニメーション完了コールバックを解除する
            finishCallback = null;
        }
    }

    /**
     * Does nothing unless the view is ready. It recycles all cells, empties the pane and zeroes
     * the offset and range, then stores the argument as the new ready state; reset(false) leaves
     * scroll events ignored until refresh runs again.
     */
    public void reset(boolean ready) {
        if (!this.ready)
            return;
        // チェックフラグを設定する
        setUpdating(true);
        // セルを廃棄する
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            cell.recycle();// コンテンツのソースをクリアする
        }
        cells.clear();// コンテンツリストをクリアする
        // ペインをクリアする
        Utils.recycleView(paneRef.get());
        // スクロール位置とスクロール範囲を初期化する
        scrollOffset.set(0, 0);
        scrollRange.set(0, 0);
        // チェックフラグを設定する
        this.ready = ready;
        setUpdating(false);
    }

    /**
     * Hook called with the new count before the content size is computed, from updateSize,
     * updateCellCount and refresh.
     */
    public void onCellCountChanged(int cellCount){
    }

    /**
     * Receives the viewport size and returns the pane size; the placeholder 0 by 0 gives an empty
     * pane.
     */
    public FloatSize computeContentSize(FloatSize cellSize) {
        return new FloatSize(0,0);
    }

    /**
     * Hook called after deferred placement, after some animation paths, and from onScrolled
     * whenever the visible range changes.
     */
    public void onLayoutUpdated() {
    }

    /**
     * Linear search on each cell's index field, not on its list position; returns null when no
     * live cell shows item i.
     */
    public KKScrollCellView findCellAt(int i) {
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            if (cell.index == i)
                return cell;
        }
        return null;
    }

    /**
     * Placeholder; the returned point is used directly as translationX and translationY, so it is
     * in content coordinates from the top-left of the pane.
     */
    public FloatPoint getCellPosition(int index) {
        return new FloatPoint(0, 0);
    }

    /**
     * Takes a logical offset, stores it, scrolls the container, then recomputes the visible range
     * from the new offset. In HorizonRight with content 2000 and viewport 500, x=300 becomes raw
     * scroll 1200; an x large enough to drive the raw value below 0 is clamped to 0 with the
     * offset set to 1500, and content no wider than the viewport pins both to 0.
     */
    public void scrollContentTo(int x, int y) {
        // 指定のスクロール位置にスクロールする
        scrollOffset.set(x, y);
        switch(orientation)
        {
            case Vertical:
                // The null checks allow for the container that init did not look up for this
                // orientation.
                if(verticalScrollRef!=null)
                    verticalScrollRef.get().scrollTo(x,y);
                break;
            case HorizonLeft:
                if(horizontalScrollRef!=null)
                    horizontalScrollRef.get().scrollTo(x, y);
                break;
            case HorizonRight:
            {
                if(horizontalScrollRef!=null)
                {
                    int scrollX=0;
                    if(contentSize.width > cellSize.width) {
                        scrollX = (int) (contentSize.width - (x + cellSize.width));
                        if (scrollX < 0) {
                            scrollX = 0;
                            scrollOffset.x = contentSize.width - cellSize.width;
                        }
                    }
                    else
                        scrollOffset.x=0;
                    horizontalScrollRef.get().scrollTo(scrollX, y);
                }
                break;
            }
        }
        // The range is refreshed so that show and removal logic works from the cells visible at
        // the new offset.
        scrollRange.set(getScrollRange());
    }

    /**
     * Placeholder range of length 0, which gives createShowAnimations nothing to build and makes
     * removeHiddenCells treat every cell as outside the range.
     */
    public FloatRange getScrollRange() {
        return new FloatRange(0, 0);
    }

    /**
     * Re-reads the count. When it is zero, the cells and pane are cleared, the pane hidden and the
     * view made ready at once, with no deferred work. Otherwise the pane is resized and, 10 ms
     * later on the UI thread, shown, marked ready, placed at the current offset and handed to the
     * layout hook.
     */
    public void refresh() {
        cellSizes.clear();// セルサイズリストをクリアする
        cellCount = getCellCount();
        if (cellCount == 0) {
            // セルを廃棄する
            for (int n = 0; n < cells.size(); n++) {
                KKScrollCellView cell = cells.get(n).get();
                cell.recycle();
            }
            cells.clear();
            // ペインをクリアする
            Utils.recycleView(paneRef.get());
            // The pane stays hidden until a later refresh with items makes it visible again in its
            // deferred step.
            paneRef.get().setVisibility(INVISIBLE);
            // ページをレディ状態に設定する
            ready = true;
            return;
        }
        onCellCountChanged(cellCount);
        // コンテンツサイズを計算する
        contentSize.set(computeContentSize(cellSize));
        // コンテンツペインに対してサイズを設定する
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) contentSize.width, (int) contentSize.height);
        paneRef.get().setLayoutParams(lp);
        // セルの配置を更新する
        if (reloadTimer != null) {
            reloadTimer.cancel();
            reloadTimer = null;
        }
        reloadTimer = new Timer();
        reloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // タイマーを解除する
                reloadTimer = null;
                // メインスレッドで実行する
                Handler handler = getActivity().handler;
                new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object sender) {
                        // The pane is shown only after its size was applied and laid out, so
                        // content does not appear at the old size.
                        paneRef.get().setVisibility(VISIBLE);// ペインに対して可視化する
                        ready = true;// ページをレディ状態に設定する
                        // 初期レイアウト位置を配置する
                        scrollContentTo((int)scrollOffset.x, (int)scrollOffset.y);
                        // 配置を更新する
                        onLayoutUpdated();
                    }
                });
            }
        }, 10);
    }

    /**
     * Given a position n in the cells list, returns the data index that cell should show after a
     * change, or a negative value when its item is gone; the placeholder -1 treats every cell as
     * removed.
     */
    public int getNewCellIndex(int index) {
        return -1;
    }

    public void setCellsActive(boolean active) {
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            // Applies to each live cell, whether or not it lies in the visible range.
            cell.setActive(active);
        }
    }

    // セルマップを更新する
    public void updateCells() {
        // チェックフラグを設定する
        setUpdating(true);
        // リサイクルするセルを列挙する
        for (int n = 0; n < cells.size(); n++) {
            // updateCells applies getNewCellIndex without animation: cells with no new index are
            // taken out of the pane and the list, and the others take their new index.
            KKScrollCellView cell = cells.get(n).get();
            // 新インデックスが無い場合はセルを除外する
            int index = getNewCellIndex(n);
            if(index<0) {
                // セルを回収する
                paneRef.get().removeView(cell);
                cell.recycle();
                // セル配列から指定のセルを削除する
                cells.remove(n);
                // Removal shifts the next cell into position n, so n is stepped back to visit it.
                n--;
                continue;
            }
            // セルインデックスを更新する
            if(cell.index!=index) {
                cell.index=index;
                // A cell that now shows a different item is switched inactive; only cells created
                // in createShowAnimations are activated in this class.
                cell.setActive(false);
            }
        }
        // チェックフラグを設定する
        setUpdating(false);
    }

    /**
     * Hook bracketing reset and updateCells, called with true before and false after.
     */
    public void setUpdating(boolean updating) {
    }

    /**
     * Walks each index in scrollRange and asks getCellTypeAt about it: -2 skips it, -1 builds a
     * new cell with a fade-in, and any other value builds nothing. A range starting at 4 with
     * length 3 checks indexes 4, 5 and 6.
     */
    private List<Animator> createShowAnimations() {
        List<Animator> animations = new ArrayList<Animator>();
        for (int n = 0; n < scrollRange.length; n++) {
            // セルインデックスを取得する
            int index = (int) scrollRange.start + n;
            int type = getCellTypeAt(index);
            // 種類が-2の場合は処理をスキップする
            if(type==-2)
                continue;
            // 種類が-1の場合はセルを配置する
            if(type==-1) {
                // インデックスがセル数以上の場合はデータ不正のため処理をスキップする
                if(index>=cellCount) {
                    // An index at or beyond cellCount has no data behind it, so it is logged and
                    // no cell is made.
                    Utils.logMessage("KKScrollView", "******** adjustCellMakeAnimation error ********");
                    continue;
                }
                // 新規セルを作成する
                KKScrollCellView cell = createCell();
                // The cell is tied to this view, given its index and added to the pane before it
                // is recorded in cells, so findCellAt can see it from here on.
                cell.setScrollView(asScrollView());
                cell.index = index;
                getPane().addView(cell);
                cell.setActive(true);
                cells.add(new WeakReference<KKScrollCellView>(cell));
                // セル位置を取得する
                FloatPoint cellPos = getCellPosition(cell.index);
                // アニメーション初期位置を配置する
                Utils.applyLayout(cell, getCellSize(index), cellPos);
                // アニメーションを作成する
                cell.setAlpha(0.0f);
                // Fades from 0 to 1 while growing from half size to full size, over 200 ms.
                ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(cell,
                        PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f),
                        PropertyValuesHolder.ofFloat("scaleX", 0.5f, 1.0f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.5f, 1.0f));
                anime.setDuration(200);
                animations.add(anime);
            }
        }
        return animations;
    }

    /**
     * For each cell whose new index differs, updates its index and slides it from its current
     * translation to the position for that index; cells with a negative new index are left for
     * createHideAnimations.
     */
    private List<Animator> createMoveAnimations() {
        List<Animator> animations = new ArrayList<Animator>();
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            // チェックインデックスを取得する
            int index = getNewCellIndex(n);
            // インデックスが無い場合は移動しないためチェックをスキップする
            if (index<0)
                continue;
            // インデックスが一致した場合は移動しないためチェックをスキップする
            if (cell.index == index)
                continue;
            // 現在のセル位置を取得する
            FloatPoint p0 = new FloatPoint(cell.getTranslationX(), cell.getTranslationY());
            // 変更インデックスを設定する
            cell.index = index;
            // 移動先のセル位置を取得する
            FloatPoint p1 = getCellPosition(cell.index);
            // アニメーション開始位置を配置する
            Utils.applyLayout(cell, getCellSize(cell.index), p0);
            // アニメーションを作成する
            ObjectAnimator anime;
            // Both axes are animated only when both change; otherwise just the changed axis. If
            // the position is the same, no animator is made, but the cell keeps its new index.
            if (p0.x != p1.x && p0.y != p1.y) {
                anime = ObjectAnimator.ofPropertyValuesHolder(cell,
                        PropertyValuesHolder.ofFloat("translationX", p0.x, p1.x),
                        PropertyValuesHolder.ofFloat("translationY", p0.y, p1.y));
            } else if (p0.y != p1.y) {
                anime = ObjectAnimator.ofFloat(cell, "translationY", p0.y, p1.y);
            } else if (p0.x != p1.x) {
                anime = ObjectAnimator.ofFloat(cell, "translationX", p0.x, p1.x);
            } else
                continue;
            anime.setDuration(200);
            animations.add(anime);
        }
        return animations;
    }

    /**
     * Unlike createMoveAnimations, there is no early skip for an unchanged index and the layout is
     * not reapplied, so every surviving cell is checked against the position for its index.
     */
    private List<Animator> createRepositionAnimations() {
        List<Animator> animations = new ArrayList<Animator>();
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            // チェックインデックスを取得する
            int index = getNewCellIndex(n);
            // インデックスが無い場合は処理をスキップする
            if (index<0)
                continue;
            // 現在のセル位置を取得する
            FloatPoint p0 = new FloatPoint(cell.getTranslationX(), cell.getTranslationY());
            // 変更インデックスを設定する
            cell.index = index;
            // 移動先のセル位置を取得する
            FloatPoint p1 = getCellPosition(cell.index);
            // アニメーションを作成する
            ObjectAnimator anime;
            if (p0.x != p1.x && p0.y != p1.y) {
                anime = ObjectAnimator.ofPropertyValuesHolder(cell,
                        PropertyValuesHolder.ofFloat("translationX", p0.x, p1.x),
                        PropertyValuesHolder.ofFloat("translationY", p0.y, p1.y));
            } else if (p0.y != p1.y) {
                anime = ObjectAnimator.ofFloat(cell, "translationY", p0.y, p1.y);
            } else if (p0.x != p1.x) {
                anime = ObjectAnimator.ofFloat(cell, "translationX", p0.x, p1.x);
            } else
                continue;
            anime.setDuration(200);
            animations.add(anime);
        }
        return animations;
    }

    /**
     * Cells with a negative new index are marked -1, which removeHiddenCells later uses to collect
     * them, and fade to 0 while shrinking to half size over 200 ms; they stay in the pane until
     * collected.
     */
    private List<Animator> createHideAnimations() {
        List<Animator> animations = new ArrayList<Animator>();
        // 削除されるセルのアニメーションを作成する
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            // チェックインデックスを取得する
            int index = getNewCellIndex(n);
            // インデックスがある場合は非表示にしないためチェックをスキップする
            if (index>=0)
                continue;
            // 変更インデックスを設定する（インデックスが無い場合は-1とする）
            cell.index = -1;
            ObjectAnimator anime = ObjectAnimator.ofPropertyValuesHolder(cell,
                    PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f),
                    PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.5f),
                    PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.5f));
            anime.setDuration(200);
            animations.add(anime);
        }
        return animations;
    }

    /**
     * Recycles and removes cells marked -1 and cells outside [start, start+length) of scrollRange:
     * with start 10 and length 5, only indexes 10 to 14 remain.
     */
    private void removeHiddenCells() {
        // 削除済みまたはスクロール範囲外のセルを回収する
        for (int n = 0; n < cells.size(); n++) {
            KKScrollCellView cell = cells.get(n).get();
            // 非表示チェックを実行する
            if ((cell.index == -1 ||
                    cell.index < (int) scrollRange.start ||
                    (int) (scrollRange.start + scrollRange.length) <= cell.index)) {
                // セルを回収する
                cell.recycle();
                getPane().removeView(cell);
                // セル配列から指定のセルを削除する
                cells.remove(n);
                // Removal shifts the next cell into position n, so n is stepped back to visit it.
                n--;
            }
        }
    }

    // 指定インデックスのセルの種類を返す
    public int getCellTypeAt(int index) {
        // The default -1 makes every index in the visible range get a new cell; subclasses return
        // -2 for indexes that need no cell.
        return -1;
    }

    /**
     * The old width and height are ignored; only the new size reaches updateSize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        updateSize(w, h);
    }

    public FloatSize getCellSize(int index) {
        // Placeholder size used for layout and for scrollToCell's edge checks.
        return new FloatSize(16, 16);
    }

    /**
     * Turns a raw container position into the logical offset and calls the layout hook only when
     * the visible range actually changes, so scrolling within the same range does no layout work.
     * In HorizonRight with content 2000 and viewport 500, raw x 1200 becomes offset 300, and a
     * negative result is clamped to 0.
     */
    public void onScrolled(int x, int y) {
        if(!ready)
            return;
        if (orientation == ScrollOrientation.HorizonRight) {
            x = (int) (contentSize.width - (x + cellSize.width));
            if (x < 0) {
                x = 0;
            }
        }
        scrollOffset.set(x, y);
        // スクロール範囲を計算する
        FloatRange r = getScrollRange();
        if (!scrollRange.equalsRange(r)) {
            scrollRange.set(r);
            onLayoutUpdated();
        }
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void setScrollLock(boolean scrollLocked) {
        // Only stores the flag here.
        this.scrollLocked = scrollLocked;
    }
}
