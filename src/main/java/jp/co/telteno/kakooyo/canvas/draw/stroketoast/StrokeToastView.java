package jp.co.telteno.kakooyo.canvas.draw.stroketoast;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.ItemInfo;

/**
 * Shows colored name chips near where other players draw on a shared canvas. Requests arrive
 * through enqueueShowChip and enqueueClearAll as Commands on messageQueue. Each processNext call
 * first ages the chips, then advances the head command one step; the view work is posted to the
 * activity handler, whose callback bumps the command's step so a later processNext can finish it.
 * Colors come from a style list kept in line with the canvas's active players, with a distinct
 * ToastStyle type per player. attach must run before any of this, since the canvas, activity and
 * size limits all come from it.
 */
public class StrokeToastView extends FrameLayout {
    private enum ToastMessage {
        ShowToastChip,
        ClearToastChipAll,
    };

    /**
     * Minimum chip text width in pixels, two dp16 margins, set by attach.
     */
    public int edgeMargin;
    /**
     * Largest chip text width in pixels, half the shorter display side, set by attach.
     */
    public int maxChipWidth;

    private WeakReference<CanvasView> canvasRef;

    public BaseSession messageQueue = new BaseSession();

    private List<WeakReference<StrokeToastChip>> chipRefs = new ArrayList<>();

    /**
     * Holds one style per active player other than the local account, each with a different type;
     * rebuilt by refreshStyles and emptied by clearAllChips.
     */
    private List<ToastStyle> styles = new ArrayList<>();

    public StrokeToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linear search by player key; returns null when that player has no style yet.
     */
    private ToastStyle findStyle(String key) {
        for (int i = 0; i < styles.size(); i++) {
            ToastStyle item = styles.get(i);
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Step 0 moves to 1 before posting, so calls made while the handler callback is pending land
     * in case 1 and do nothing. The callback moves the command to 2, and the next call finishes
     * it.
     */
    private void processShowChip(final Command c) {
        switch (c.step) {
            case 0:
                ++c.step;
                // チップがなければ、作成する。
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
                    @Override public void handle(Object param) {
                        Command c = (Command)param;
                        String key = (String)c.getArg(0);
                        FloatPoint vCoords = (FloatPoint)c.getArg(1);
                        StrokeToastChip chip = findChip(key);
                        // An existing chip for the key is reused; only its position, lifetime and
                        // opacity are reset below.
                        if (chip == null) {
                            // スタイル定義を取得
                            ToastStyle style = findStyle(key);
                            if (style == null) {
                                // スタイルを更新して再取得
                                refreshStyles();
                                style = findStyle(key);
                                if (style == null) {
                                    // それでも未定義なら、次へ
                                    ++c.step;
                                    return;
                                }
                            }

                            // チップを作成
                            chip = (StrokeToastChip)getActivity().getLayoutInflater().inflate(R.layout.stroke_toast_chip, null);
                            addView(chip);
                            chipRefs.add(new WeakReference<StrokeToastChip>(chip));
                            chip.bind(getToastView(), style);
                        }
                        chip.offset.set(vCoords.x, vCoords.y);
                        // A fresh request restarts the 30-pass countdown and cancels any fade in
                        // progress.
                        chip.lifetime = 30;
                        chip.setAlpha(1);

                        layoutChips();

                        ++c.step;
                    }
                });
                break;

            case 1:
                // awaiting completion
                break;

            case 2:
                messageQueue.finish(c);
                break;
        }
    }

    /**
     * Matches on the key bound to each chip; processShowChip creates at most one chip per key.
     */
    private StrokeToastChip findChip(String key) {
        for (int i = 0; i < chipRefs.size(); i++) {
            StrokeToastChip chip = chipRefs.get(i).get();
            if (chip.key.equals(key)) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Follows the same three-step pattern as processShowChip; the caller's callback, if any, is
     * dispatched in case 2, after the chips are gone and just before the command is finished.
     */
    private void processClearChips(final Command c) {
        switch (c.step) {
            case 0:
                ++c.step;
                // チップをすべてクリア
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
                    @Override public void handle(Object param) {
                        clearAllChips();

                        Command c = (Command)param;
                        ++c.step;
                    }
                });
                break;

            case 1:
                // awaiting completion
                break;

            case 2:
                if (c.callback != null) {
                    c.callback.dispatch();
                }

                messageQueue.finish(c);
                break;
        }
    }

    private AppRoot getCanvasState() {
        return getCanvas().getBaseManager();
    }

    private StrokeToastView getToastView() {
        return this;
    }

    /**
     * Brings styles in line with the canvas's player list. It first drops styles whose player is
     * gone or whose order is not 1. It then gives each order-1 player without a style a random
     * type that no kept style uses. Player keys are taken from ItemInfo.description.
     */
    private void refreshStyles() {
        CanvasInfo canvasInfo = getCanvas().canvasInfo;

        // 有効でなくなったプレイヤーのスタイルを削除する。
        for (int i = 0; i < styles.size(); i++) {
            ToastStyle style = styles.get(i);
            ItemInfo item = canvasInfo.findPlayer(style.key);
            boolean activeViewer = (item != null && (item.order == 1));
            if (activeViewer == false) {
                // Decrementing i after a removal keeps the next entry from being skipped.
                styles.remove(i);
                --i;
            }
        }

        // 新しくスタイル未割り当てのプレイヤーを登録する。
        Random random = null;
        for (int i = 0; i < canvasInfo.players.size(); i++) {
            ItemInfo item = canvasInfo.players.get(i);

            boolean activeViewer = (item.order == 1);
            if (activeViewer) {
                ToastStyle style = findStyle(item.description);
                if (style == null) {
                    // 自分を除く
                    if (getCanvasState().accountManager.twitterId.equals(item.description)) {
                        continue;
                    }

                    // Collects the type indices no style uses; with six types and types 0 and 3
                    // taken, the candidates are 1, 2, 4 and 5.
                    List<Integer> availableStyles = new ArrayList<>();
                    for (int j = 0; j < ToastStyle.COLORS.length / 2; j++) {
                        boolean available = true;
                        for (int k = 0; k < styles.size(); k++) {
                            if (styles.get(k).type == j) {
                                available = false;
                                break;
                            }
                        }
                        if (available) {
                            availableStyles.add(j);
                        }
                    }
                    // When every type is taken the player gets no style, and processShowChip then
                    // skips that player's chip.
                    if (availableStyles.size() != 0) {
                        if (random == null) {
                            // Seeded at most once per refresh, and only when a new style is
                            // actually needed.
                            random = new Random(System.currentTimeMillis());
                        }
                        int type = availableStyles.get(random.nextInt(availableStyles.size()));
                        style = new ToastStyle(type);
                        style.key = item.description;
                        styles.add(style);
                    }
                }
            }
        }
    }

    /**
     * Styles are dropped along with the chips, so players may get different colors after the next
     * refresh.
     */
    private void clearAllChips() {
        removeAllViews();
        chipRefs.clear();
        styles.clear();
    }

    public CanvasView getCanvas() {
        return canvasRef.get();
    }

    public void enqueueShowChip(String plyId, FloatPoint position) {
        Command c = Command.create(ToastMessage.ShowToastChip.ordinal());
        c.addArg(plyId);
        c.addArg(position);
        messageQueue.post(c);
    }

    /**
     * Stores the canvas weakly and derives the chip width limits. For a 1080 by 1920 display the
     * shorter side is 1080, so maxChipWidth is 540 pixels. Below API 17 the activity's display
     * size fields are used in place of the real display size.
     */
    public void attach(CanvasView view) {
        canvasRef = new WeakReference<>(view);

        // ２辺の余白を追加
        edgeMargin = view.getResources().getDimensionPixelSize(R.dimen.dp16) * 2;

        Point lastPoint = new Point();
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(lastPoint);
        } else {
            lastPoint.set(getActivity().displayWidth, getActivity().displayHeight);
        }
        maxChipWidth = lastPoint.x < lastPoint.y ? lastPoint.x : lastPoint.y;
        maxChipWidth /= 2;
        Utils.logMessage("StrokeToastView", "STROKE TOAST CHIP WIDTH MAX = " + maxChipWidth);
    }

    public void enqueueClearAll(CallbackHolder e) {
        Command c = Command.create(ToastMessage.ClearToastChipAll.ordinal());
        c.callback = e;
        messageQueue.post(c);
    }

    public ActivityBase getActivity() {
        return getCanvas().activityRef.get();
    }

    /**
     * Places only the chips whose key owns a sheet in the canvas; other chips keep their last
     * position.
     */
    public void layoutChips() {
        for (int i = 0; i < chipRefs.size(); i++) {
            StrokeToastChip chip = chipRefs.get(i).get();

            // キャンバス座標をビュー座標に変換して配置
            if (getCanvas().sheets.findSheetByOwner(chip.key) != null) {
                // The conversion runs on a copy, so chip.offset stays in canvas coordinates for
                // the next layout pass.
                FloatPoint offset = new FloatPoint(chip.offset);
                getCanvas().canvasToView(offset);
                Utils.applyLayout(chip, null, offset);
            }
        }
    }

    /**
     * Runs on the activity handler and takes one tick off every chip per pass. A chip at 0 is
     * removed, and below 8 its alpha is lifetime/8, so lifetime 4 gives 0.5. Starting from 30, a
     * chip stays opaque for 22 passes, fades over the next 7, and is removed on the 30th.
     */
    void fadeChips() {
        if (chipRefs.size() == 0) {
            return;
        }

        // 残り時間を減らし、残りわずかになったらフェードアウトする
        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
            @Override
            public void handle(Object param) {
                for (int i = 0; i < chipRefs.size(); i++) {
                    StrokeToastChip chip = chipRefs.get(i).get();
                    --chip.lifetime;
                    if (chip.lifetime == 0) {
                        removeView(chip);
                        // Removing the entry and stepping i back keeps the scan aligned with the
                        // shortened list.
                        chipRefs.remove(i);
                        --i;
                    } else if (chip.lifetime < 8) {
                        chip.setAlpha((float)chip.lifetime / 8);
                    }
                }
            }
        });
    }

    /**
     * Ages chips first, then handles only the head command. A command stays at the head until its
     * process method calls messageQueue.finish, so commands run one at a time in order.
     */
    public void processNext() {
        fadeChips();

        Command c = messageQueue.get(0);
        if (c != null) {
            // c.type holds the ordinal set by the enqueue methods.
            ToastMessage msg = ToastMessage.values()[c.type];
            switch (msg) {
                case ShowToastChip:
                    processShowChip(c);
                    break;

                case ClearToastChipAll:
                    processClearChips(c);
                    break;
            }
        }
    }
}
