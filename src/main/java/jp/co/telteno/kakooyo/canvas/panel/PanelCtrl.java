package jp.co.telteno.kakooyo.canvas.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

/**
 * Hosts the canvas panels and drives their layout. A size change is debounced for 25 ms and then
 * applied at once to every panel through setLayout. changeLayout instead queues a command that
 * processMessage walks through five steps: collect the target panels, run their animators
 * together, wait 100 ms after the end, call onHidden, then release the busy count and dispatch the
 * caller's callback. View work in each step is posted to the activity handler, whose callback
 * advances the step, so processMessage must keep being called until hasPendingMessages turns
 * false. Panel visibility is saved and restored as a preferences bitmask with one bit per
 * PanelType ordinal.
 */
public class PanelCtrl extends FrameLayout {
    /**
     * Ordinals are the bit positions in the saved visibility mask, so reordering or inserting
     * entries changes what a stored mask means.
     */
    public enum PanelType {
        PlayHeader,
        PlayFooter,

        TabBack,
        TabMid,
        TabFore,

        Tool,
        Color,
        Brush,
        Palette,
        Layer,
        Material,
        Select,
        ColChooser,
        ColChooserFS,
        Comment,
        Chat,
    };

    private enum LayoutMessage {
        ChangeLayoutPanel,
    };

    private WeakReference<CanvasView> canvasRef;

    /**
     * Kept in the same order as the child views; insertPanel uses one index for both.
     */
    private List<WeakReference<PanelBase>> panels = new ArrayList<>();

    /**
     * Last size from onSizeChanged, passed to every computeLayout call.
     */
    private FloatSize viewSize = new FloatSize();

    /** パネルの再レイアウトを遅延させるためのタイマー */
    private Timer layoutTimer = null;

    private BaseSession messageQueue = new BaseSession();

    public PanelCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the first panel with that type, or null.
     */
    public PanelBase findPanel(PanelType type) {
        for (int i = 0; i < panels.size(); i++) {
            PanelBase item = panels.get(i).get();
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * Calls each panel's onDestroy before the list is cleared, and cancels a pending debounce
     * timer so no layout is posted after teardown.
     */
    public void destroy() {
        for (int i = 0; i < panels.size(); i++) {
            PanelBase panel = panels.get(i).get();
            panel.onDestroy();
        }
        panels.clear();
        Utils.recycleView(this);

        if (layoutTimer != null) {
            layoutTimer.cancel();
            layoutTimer = null;
        }
    }

    /**
     * A null types list selects every panel. state is passed unchanged to onLayoutChanged;
     * onSizeChanged passes -1.
     */
    public void updatePanelStates(List<PanelType> types, int state) {
        for (int i = 0; i < panels.size(); i++) {
            PanelBase panel = panels.get(i).get();
            PanelBase target = null;
            if (types == null || types.indexOf(panel.type) != -1) {
                target = panel;
            }
            if (target != null) {
                target.onLayoutChanged(state);
            }
        }
    }

    /**
     * Queues the change; null targets means all panels. finished is dispatched after the
     * animation, the 100 ms wait and the onHidden calls.
     */
    public void changeLayout(List<PanelType> targets, CallbackHolder finished) {
        Command c = Command.create(LayoutMessage.ChangeLayoutPanel.ordinal());
        c.addArg(targets);
        c.callback = finished;
        messageQueue.post(c);
    }

    private CanvasView getCanvas() {
        return canvasRef.get();
    }

    private AppRoot getDocument() {
        return getCanvas().getBaseManager();
    }

    private ActivityBase getActivity() {
        return getCanvas().getActivity();
    }

    public void attach(CanvasView canvasView) {
        canvasRef = new WeakReference<>(canvasView);
    }

    public void addPanel(PanelBase panel) {
        panels.add(new WeakReference<>(panel));
        addView(panel);
    }

    public void insertPanel(PanelBase panel, int index) {
        panels.add(index, new WeakReference<>(panel));
        addView(panel, index);
    }

    /**
     * Stores one bit per visible panel at its type's ordinal; with only Tool (5) and Color (6)
     * visible, the mask is 32 + 64 = 96.
     */
    public void savePanelVisibility() {
        int flag = 0;
        for (int i = 0; i < panels.size(); i++) {
            PanelBase panel = panels.get(i).get();
            if (panel.visible) {
                flag |= 1 << panel.type.ordinal();
            }
        }
        Preferences.putInt(getActivity().getApplicationContext(), "PanelAppear", flag);
    }

    public boolean isPanelVisible(PanelType type) {
        PanelBase panel = findPanel(type);
        if (panel == null) {
            return false;
        }
        return panel.visible;
    }

    /**
     * Without a saved mask, Tool and Color start visible, plus Brush and Palette on a pad. A saved
     * Chat bit is always dropped here. Each panel's refresh runs after its visible flag is set.
     */
    public void restorePanelVisibility() {
        Context ctx = getActivity().getApplicationContext();

        int flag = 0;
        if (Preferences.contains(ctx, "PanelAppear")) {
            flag = Preferences.getInt(ctx, "PanelAppear");
            flag &= ~(1 << PanelType.Chat.ordinal());
        } else {
            flag |= 1 << PanelType.Tool.ordinal();
            flag |= 1 << PanelType.Color.ordinal();
            if (getActivity().isPad) {
                flag |= 1 << PanelType.Brush.ordinal();
                flag |= 1 << PanelType.Palette.ordinal();
            }
        }
        for (int i = 0; i < panels.size(); i++) {
            PanelBase panel = panels.get(i).get();
            panel.visible = (flag & (1 << panel.type.ordinal())) != 0;
            panel.refresh();
        }
    }

    public boolean hasPendingMessages() {
        return messageQueue.isBusy();
    }

    /**
     * Handles only the head command, which stays queued until processLayoutMessage calls finish in
     * step 4.
     */
    public void processMessage() {
        Command msg = messageQueue.get(0);
        if (msg != null) {
            LayoutMessage type = LayoutMessage.values()[msg.type];
            switch (type) {
                case ChangeLayoutPanel:
                    processLayoutMessage(msg);
                    break;
            }
        }
    }

    /**
     * Even steps do work and move to the next odd step at once. Odd steps wait for a handler or
     * animation callback to move them on, so repeated calls in between do nothing.
     */
    private void processLayoutMessage(final Command msg) {
        switch (msg.step) {
            case 0: // prepare the animator
                // Raised here and lowered only in step 4, so the document stays busy for the whole
                // change.
                getDocument().adjustBusyDepth(true);

                List<PanelType> targets = (List<PanelType>)msg.getArg(0);

                List<PanelBase> layoutedPanel = new ArrayList<>();
                for (int i = 0; i < panels.size(); i++) {
                    PanelBase panel = panels.get(i).get();
                    PanelBase target = null;
                    if (targets == null || targets.indexOf(panel.type) != -1) {
                        target = panel;
                    }
                    if (target != null) {
                        layoutedPanel.add(target);
                    }
                }

                // The chosen panels reach the later steps through the command's data under ar_pnl.
                msg.data.putObject("ar_pnl", layoutedPanel);
                ++msg.step;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(msg) {
                    @Override
                    public void handle(Object param) {
                        Command msg = (Command)param;

                        List<PanelBase> layoutedPanel = (List<PanelBase>)msg.data.get("ar_pnl");

                        List<Animator> anims = new ArrayList<>();
                        for (int i = 0; i < layoutedPanel.size(); i++) {
                            PanelBase panel = layoutedPanel.get(i);
                            anims.addAll(panel.createAnimators(viewSize));
                            panel.onShown();
                        }

                        // All animators play together, and the end of the first one is taken as
                        // the end of the change; its time is stored for the wait in step 2.
                        if (anims.size() > 0) {
                            Animator anim = anims.get(0);
                            anim.addListener(new AnimationEndCallback(msg) {
                                @Override
                                public void onAnimationFinished(Animator animator, Object data) {
                                    Command msg = (Command)data;
                                    msg.data.putObject("time", System.currentTimeMillis());
                                    ++msg.step;
                                }
                            });
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(anims);
                            set.start();

                        } else {
                            // With nothing to animate the list is emptied, so the onHidden loop in
                            // the later callback visits no panels.
                            layoutedPanel.clear();
                            ++msg.step;
                        }
                    }
                });
                break;

            case 1:
                // pending animation
                break;

            case 2: // finished animation
                // アニメーション終了から100ms経過するのを待つ
                long then = msg.data.getLong("time");
                // Leaves the step unchanged until 100 ms have passed, so the check repeats on
                // later calls.
                if (System.currentTimeMillis() - then < 100) {
                    break;
                }
                ++msg.step;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(msg) {
                    @Override
                    public void handle(Object param) {
                        Command msg = (Command)param;

                        List<PanelBase> layoutedPanel = (List<PanelBase>)msg.data.get("ar_pnl");

                        for (int i = 0; i < layoutedPanel.size(); i++) {
                            PanelBase panel = layoutedPanel.get(i);
                            panel.onHidden();
                        }

                        layoutedPanel.clear();

                        ++msg.step;
                    }
                });
                break;

            case 3: // pending callback
                break;

            // Releases the busy count taken in step 0 before the callback runs.
            case 4: {   // finished callback
                getDocument().adjustBusyDepth(false);

                if(msg.callback != null) {
                    msg.callback.dispatch();
                }
                messageQueue.finish(msg);
            } break;
        }
    }

    /**
     * Records the new size and restarts a 25 ms timer, so a burst of size changes ends in a single
     * relayout. The timer thread only posts to the activity handler, where every panel is laid out
     * without animation and then told of the change with state -1. Cancelling the timer afterwards
     * ends its thread.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewSize.set(w, h);

        if (layoutTimer != null) {
            layoutTimer.cancel();
            layoutTimer = null;
        }
        final Timer timer = new Timer();
        layoutTimer = timer;
        layoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = getActivity().handler;
                new PostedCallback().postCallback(handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object param) {
                        setLayout(null);
                        updatePanelStates(null, -1);

                        Utils.logMessage("PanelCtrl", "onSizeChanged(w=" + viewSize.width + "/h=" + viewSize.height + ")");
                    }
                });
                timer.cancel();
            }
        }, 25);
    }

    /**
     * Applies computeLayout results immediately. Each target's layoutState and viewStates are
     * updated first, so a later createAnimators starts from this layout. States from all targets
     * are collected and applied in one pass at the end.
     */
    public void setLayout(List<PanelType> targets) {
        ViewStateList allStates = new ViewStateList();
        for (int i = 0; i < panels.size(); i++) {
            PanelBase panel = panels.get(i).get();
            PanelBase target = null;
            if (targets == null || targets.indexOf(panel.type) != -1) {
                target = panel;
            }
            if (target != null) {
                ViewStateList states = panel.computeLayout(viewSize);
                if (states != null) {
                    panel.layoutState.set(states.get(0).rect.getSize());
                    panel.viewStates.replaceAll(states);
                    allStates.addAll(states);
                }
            }
        }
        allStates.applyAll();
    }

    /**
     * Takes touches from the child panels while the canvas has an edit target, and never before
     * attach.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return canvasRef != null && getCanvas().editTarget != CanvasView.EditTarget.None;
    }
}
