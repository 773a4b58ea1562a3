/*
 * Hosts a shared drawing or playback canvas inside an Android view. It turns touch and stylus
 * input into canvas coordinates for the active tool, and runs each longer job as a numbered-step
 * Command queued on the inherited command thread. onUpdate runs once per tick and advances only
 * the first queued command. Waiting steps return unchanged until an asynchronous callback raises
 * command.step past them. When the queue is empty, each tick does periodic work instead: a
 * watcher-count refresh, a comment reload and a ping/pong check. Closing is a separate step
 * machine on the closer field, driven by onFinishUpdate; it ends by posting EndCanvas, which
 * starts MainActivity with the carried-over delivery.
 */
package jp.co.telteno.kakooyo.canvas;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.KKBroadcastReceiver;
import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ReceiverJob;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.draw.placemodal.PlaceModal;
import jp.co.telteno.kakooyo.canvas.draw.stroketoast.StrokeToastView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelDragController;
import jp.co.telteno.kakooyo.canvas.panel.PanelPlayFooter;
import jp.co.telteno.kakooyo.canvas.panel.PanelPlayHeader;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabBack;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabFore;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabMid;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChat;
import jp.co.telteno.kakooyo.canvas.panel.color.PanelColor;
import jp.co.telteno.kakooyo.canvas.panel.comment.PanelComment;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.canvas.panel.tool.PanelTool;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.tool.RectResizeTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.IndexedItemList;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerRegistry;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.TopItemList;
import jp.co.telteno.kakooyo.lib.TrackList;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.Message;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.model.TwitterEntry;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.ServerConfigs.CanvasSource;
import jp.co.telteno.kakooyo.ServerConfigs.ImageSource;
import jp.co.telteno.kakooyo.ServerConfigs.ShowState;
import jp.co.telteno.kakooyo.view.KKOutlinedTextView;
import jp.co.telteno.kakooyo.view.KKToastView;

public class CanvasView extends ViewBase {
    public WeakReference<PlaceModal> placeModalRef;
    /**
     * Set outside this class. While true, updateLapTime rewrites the elapsed-time label and
     * onStart may refresh the watcher count.
     */
    public boolean lapTimerActive;
    /**
     * Time in ms of the last watcher-count check in onStart. Checks are at least 10 s apart, and
     * this moves forward even when nothing was dirty.
     */
    public long lastWatcherRefresh;
    /**
     * Set by onWatcherChanged and cleared when onStart posts UpdateWatcherNum. However many
     * changes arrive, at most one refresh is queued per 10 s window.
     */
    public boolean watcherDirty;
    public WeakReference<KKOutlinedTextView> lapTimeView;
    public WeakReference<KKOutlinedTextView> watcherNumView;
    /**
     * Time in ms of the last periodic comment reload. While it is 0, onEnd never reloads, so the
     * reload only starts once this holds a real time.
     */
    public long lastCommentUpdate;
    /**
     * Unread chat count shown on the footer and tab badges. runAddChatStep raises it when a chat
     * arrives while the chat panel is hidden.
     */
    public int badgeNumber;
    public WeakReference<WebView> digestWebViewRef;
    public boolean startPending;
    /**
     * Set by onPong. checkPing clears it when it sends a ping and treats it as a timeout if it is
     * still false 60 s later.
     */
    public boolean pongReceived;
    /**
     * Time in ms of the last ping; 0 turns checkPing off. checkPing sets it back to 0 after a
     * timeout, so the ping alert is requested only once.
     */
    public long lastPingTime;
    /**
     * One-shot flag. When set, the next EndCanvas command clears it and finishes at step 0, with
     * no fade, no socket close and no activity restart.
     */
    public boolean skipEndCanvas;
    public WeakReference<StrokeToastView> strokeToastRef;
    /**
     * stylusTilt and stylusTiltAngle are read from preferences again on each interactive
     * touch-down, so changed settings apply from the next stroke.
     */
    public boolean stylusTilt;
    public int stylusTiltAngle;
    /**
     * Tool that receives touches while editTarget is a copy, cut or transcription edit. destroy
     * resets it.
     */
    public RectResizeTool lastTool;
    /**
     * Last hours, minutes and seconds written to the lap label, so updateLapTime rewrites the text
     * only when one of them changes.
     */
    private long lapHours;
    private long lapMinutes;
    private long lapSeconds;
    /**
     * Counts updateLapTime calls; the label is recomputed only on every eleventh call.
     */
    private int lapTickCount;
    /**
     * Tool chosen at touch-down. It gets every move, up and cancel of the current gesture, and is
     * null whenever no gesture is tracked.
     */
    private BaseTool touchTool;
    /**
     * Number of filled slots in pointers, from 0 to 2.
     */
    private int pointerCount;
    /**
     * Non-null for 500 ms after a single-finger touch-down. A second finger inside that window
     * turns the gesture into a pinch.
     */
    private Timer tapTimer;
    /**
     * Copied from the DisStylusPress preference at touch-down. When set, stylus pressure is fixed
     * at 1 instead of going through the curve.
     */
    private boolean stylusPressDisabled;
    /**
     * 33 pressure samples over inputs 0..1, built by updatePressureCurve. While null,
     * applyPressureCurve returns pressure as reported.
     */
    private float[] pressureCurve;
    public String canvasId;
    /**
     * Taken from the delivery in attach. It decides where StartCanvas loads canvas info from, what
     * ShareCanvas sends and whether layoutCanvas reserves footer space.
     */
    public CanvasMode canvasMode;
    /**
     * Set on the UI thread at StartCanvas step 11. Until then getBinderDoc and every coordinate
     * helper that calls getBinderLocationOnView cannot be used.
     */
    public WeakReference<BinderDoc> binderDocRef;
    public WeakReference<PanelCtrl> panelCtrlRef;
    public WeakReference<FrameLayout> paneRef;
    /**
     * Set when a StartCanvas fetch fails; step 102 shows its resId in the close alert.
     */
    public LaunchError lastError;
    /**
     * Last display rotation seen by onSizeChanged; a change triggers relayoutCanvas.
     */
    public int orientation;
    public BitmapCanvas canvasData;
    /**
     * Holds the canvas record, with sizes, creation and finish times and watcher counts.
     * StartCanvas fills it and UpdateWatcherNum refreshes it with copyFrom.
     */
    public CanvasInfo canvasInfo = new CanvasInfo();
    public SheetList sheets = new SheetList();
    public ToolManager toolSet = new ToolManager();
    public PanelDragController panelManager = new PanelDragController();
    public TrackList paletteList = new TrackList();
    public LayerRegistry brushList = new LayerRegistry();
    /**
     * Rectangle, in this view's coordinates, where the canvas is drawn. Its width and height set
     * the scale of every view/canvas conversion below.
     */
    public FloatRect viewport = new FloatRect();
    /**
     * Size of this view, recorded on each onSizeChanged.
     */
    public FloatSize canvasSize = new FloatSize();
    /**
     * Switched between None and Edit by onTouchPanelTabFore. Outside None, a touch-down never
     * hides panels on phones.
     */
    public EditMode editMode = EditMode.None;
    public CanvasSecondThread secondThread = new CanvasSecondThread();
    /**
     * Current special edit. While it is not None, onTouchDown routes touches to lastTool or the
     * curve tool, and both checkPing and the closer's step 0 wait.
     */
    public EditTarget editTarget = EditTarget.None;
    /**
     * Integer ids with no duplicates, kept by addShownId and tested by containsShownId with a
     * linear scan.
     */
    private List<Integer> shownIds = new ArrayList<>();
    public SelectionHandles selectionHandles = new SelectionHandles();
    public CurveOverlay curveOverlay = new CurveOverlay();
    public ShowState resultStatus = ShowState.Not;
    public ToolManager.ToolId penTool = ToolManager.ToolId.Pen;
    public ToolManager.ToolId eraserTool = ToolManager.ToolId.Eraser;
    /**
     * Filled when edit mode is entered, in the order chosen by onTouchPanelTabFore.
     */
    public ToolManager.ToolId[] toolPair = new ToolManager.ToolId[2];
    /**
     * Cleared when a load starts and replaced by the server's list on success. SendComment and
     * DeleteComment edit it in place.
     */
    public IndexedItemList commentList = new IndexedItemList();
    /**
     * Chat messages kept in sorted order; runAddChatStep inserts each parsed message.
     */
    public TopItemList chatCache = new TopItemList();
    /**
     * Gesture state. Any value other than None makes isTouching true and so counts as pending
     * work.
     */
    private TouchMode touchMode = TouchMode.None;
    /**
     * Two reusable slots, one per tracked finger or pen. addPointer ignores a third pointer.
     */
    private StrokeState[] pointers = {new StrokeState(), new StrokeState()};

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the anonymous callback in StartCanvas step 11 pass this view to BinderDoc.setup.
     */
    private CanvasView self() {
        return this;
    }

    private void onShowStart() {
        // Each single touch-down starts a new Timer. Its task runs on the Timer's own thread and
        // only clears the field, so a non-null tapTimer means fewer than 500 ms have passed.
        tapTimer = new Timer();
        tapTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CanvasView.this.tapTimer = null;
            }
        }, 500L);
    }

    /**
     * Stops the pending tap window, if any, so a late second finger is not taken as a pinch.
     */
    private void cancelTapTimer() {
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer = null;
        }
    }

    /**
     * Refreshes only the watcher count. onUpdate calls it when no command is queued, and it posts
     * UpdateWatcherNum at most once per 10 s, only if a watcher change was signalled, the lap
     * timer runs and no close is pending.
     */
    private void onStart() {
        if (lapTimerActive && closer == null) {
            long now = System.currentTimeMillis();
            if (now - lastWatcherRefresh > 10000L) {
                lastWatcherRefresh = now;
                if (watcherDirty) {
                    watcherDirty = false;
                    postUpdateWatcherNum();
                    Utils.logMessage("CanvasView", "**** REFRESH WATCHER NUM ****");
                }
            }
        }
    }

    /**
     * Reloads the first 100 comments at most once a minute while the comment panel shows and no
     * close is pending. onUpdate calls it only when the command queue is empty.
     */
    private void onEnd() {
        if (panelCtrlRef != null && getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Comment) && closer == null
                && lastCommentUpdate != 0L) {
            long now = System.currentTimeMillis();
            if (now - lastCommentUpdate > 60000L) {
                lastCommentUpdate = now;
                postLoadCommentList(canvasId, 0, 100);
                Utils.logMessage("CanvasView", "**** UPDATE COMMENT ****");
            }
        }
    }

    // Maps a raw stylus pressure through the sampled pressure curve
    private float applyPressureCurve(float pressure) {
        if (this.pressureCurve != null) {
            int last = this.pressureCurve.length;
            // A curve with fewer than two points cannot be interpolated, so the pressure is then
            // returned unchanged and unclamped.
            if (last >= 2) {
                if (pressure < 0.0F) {
                    pressure = 0.0F;
                }
                if (pressure > 1.0F) {
                    pressure = 1.0F;
                }
                // With the usual 33 samples, last becomes 32. Inputs 0..1 then split into 32 equal
                // segments, and index is the segment that pressure falls in.
                last--;
                float span = last;
                int index = (int) (span * pressure);
                if (index < last) {
                    float start = index / span;
                    float base = this.pressureCurve[index];
                    // Linear interpolation inside the segment. For example, pressure 0.51 gives
                    // index 16 and start 0.5, and returns curve[16] + (curve[17] - curve[16]) *
                    // 0.32.
                    return (this.pressureCurve[index + 1] - base) * (pressure - start) * span + base;
                }
                // Only pressure 1.0 gets here (index equals last), and it takes the final sample.
                pressure = this.pressureCurve[last];
            }
        }
        return pressure;
    }

    /**
     * Launch sequence, one step per tick: show progress, start the base manager, load canvas info,
     * clear caches, load brushes and palettes, then build the BinderDoc. Steps 1, 3, 5, 8, 10 and
     * 12 only return, and each asynchronous callback moves step past its wait. Any failed fetch
     * stores lastError and jumps to 100, which hides progress and requests a close carrying that
     * error.
     */
    private void runStartCanvasStep(Command command) {
        int nextStep;
        switch (command.step) {
            case 0: {
                // Busy is raised here for the whole launch; this method lowers it only on the
                // failure path, at step 102.
                getBaseManager().setBusy(true);
                Intent intent = KKBroadcastReceiver.createIntent(KKBroadcastReceiver.BroadcastAction.Exit, null);
                getActivity().sendBroadcast(intent);
                // Step goes to 1 before show, so the callback's own increment lands on 2 and ends
                // the wait. The same pattern holds for each asynchronous step below.
                command.step++;
                String label = getResources().getString(R.string.label_launching_canvas);
                getProgressView().show(label, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 1:
            case 3:
            case 5:
            case 8:
            case 10:
            case 12:
                return;
            case 2:
                command.step++;
                // Base manager start-up; its callback moves the wait at 3 on to 4.
                getBaseManager().startUp(new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            case 4: {
                // Portrait sizes are written first; the JSON or fetched record below may then
                // replace them.
                canvasInfo.canvasSize.set(CanvasInfo.CanvasType.Portrait.canvasSize);
                canvasInfo.canvasSizeDoubleDensity.set(CanvasInfo.CanvasType.Portrait.canvasSizeDoubleDensity);
                // Canvas JSON delivered with the intent takes priority over any fetch. It is
                // parsed in place, and step jumps from 4 straight to 6.
                if (getActivity().delivery.canvasJs != null) {
                    JsonStore json = new JsonStore(getActivity().delivery.canvasJs);
                    canvasInfo.fromJson(json);
                    nextStep = command.step + 2;
                    break;
                }
                // Online modes load the record from the server with loadCanvasRec. The two local
                // modes read it with getCanvasRec by id.
                if (canvasMode != CanvasMode.DrawLocal && canvasMode != CanvasMode.PlayLocal) {
                    command.step++;
                    getBaseManager().loadCanvasRec(canvasId, false, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object result, Object context) {
                            Command current = (Command) context;
                            ApiResult apiResult = (ApiResult) result;
                            int step;
                            if (apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null) {
                                CanvasView.this.canvasInfo.copyFrom((CanvasInfo) apiResult.payload);
                                step = current.step + 1;
                            } else {
                                // An AppVersion result is kept apart, so step 102 closes with
                                // ViewAction.AppVersion instead of a plain OK alert.
                                if (apiResult.code == ApiResult.ResultCode.AppVersion) {
                                    CanvasView.this.lastError = LaunchError.AppVersion;
                                } else {
                                    CanvasView.this.lastError = LaunchError.GetData;
                                }
                                step = 100;
                            }
                            current.step = step;
                        }
                    });
                    return;
                }
                List<String> ids = new ArrayList<>();
                ids.add(canvasId);
                command.step++;
                getBaseManager().getCanvasRec(ids, null, null, 0, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        int step;
                        if (result != null) {
                            // Only the first record in the returned list is used.
                            CanvasInfo info = (CanvasInfo) ((List) result).get(0);
                            CanvasView.this.canvasInfo.copyFrom(info);
                            step = current.step + 1;
                        } else {
                            CanvasView.this.lastError = LaunchError.GetData;
                            step = 100;
                        }
                        current.step = step;
                    }
                });
                return;
            }
            case 6: {
                // Deletes the undo, material_cache and receiver_cache folders under documentPath
                // before brushes and palettes load.
                String dir = getActivity().documentPath + File.separator;
                String[] paths = {dir + "undo", dir + "material_cache", dir + "receiver_cache"};
                getBaseManager().deleteFiles(paths, true);
                nextStep = command.step + 1;
                break;
            }
            case 7:
                // The brush list is tied to the material loader before it is filled.
                brushList.setOwner(getBaseManager().materialLoader);
                command.step++;
                getBaseManager().getBrushRec(null, null, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        List list = (List) result;
                        int step;
                        // An empty or null brush list counts as a failure and is reported as
                        // BrokenDatabase, the same as the palette list at step 9.
                        if (list != null && !list.isEmpty()) {
                            CanvasView.this.brushList.addAll(list, null, false);
                            step = current.step + 1;
                        } else {
                            CanvasView.this.lastError = LaunchError.BrokenDatabase;
                            step = 100;
                        }
                        current.step = step;
                    }
                });
                return;
            case 9:
                command.step++;
                getBaseManager().getPaletteRec(null, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        List list = (List) result;
                        int step;
                        if (list != null && !list.isEmpty()) {
                            // Palettes are inserted in sorted order.
                            CanvasView.this.paletteList.addSorted(list, false);
                            step = current.step + 1;
                        } else {
                            CanvasView.this.lastError = LaunchError.BrokenDatabase;
                            step = 100;
                        }
                        current.step = step;
                    }
                });
                return;
            case 11:
                command.step++;
                // The BinderDoc is a view, so it is built on the activity's handler, and step 12
                // waits until that callback has finished.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        Context appContext = CanvasView.this.getActivity().getApplicationContext();
                        // The document is built with the application context and inserted at index
                        // 0 of the pane, beneath its other children, with MATCH_PARENT for
                        // both sizes.
                        BinderDoc doc = new BinderDoc(appContext, null);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        CanvasView.this.paneRef.get().addView(doc, 0, params);
                        doc.setup(CanvasView.this.self(), CanvasView.this.canvasInfo.canvasSizeDoubleDensity);
                        CanvasView.this.binderDocRef = new WeakReference<>(doc);
                        // The document is added hidden.
                        doc.setVisibility(View.INVISIBLE);
                        ((Command) context).step++;
                    }
                });
                return;
            case 13:
                // The success path ends here; onStartCanvasFinished is an empty hook in this
                // class.
                thread.finish(command);
                onStartCanvasFinished();
                return;
            case 100:
                // Error path: the progress view is hidden first, with step 101 waiting for it,
                // before the close request at 102.
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            case 101:
                return;
            case 102:
                getBaseManager().setBusy(false);
                // AppVersion errors close through the app-version alert and every other error
                // through an OK alert; both show lastError's text.
                setCloser(lastError == LaunchError.AppVersion ? ViewAction.AppVersion : ViewAction.AlertOk,
                        Integer.valueOf(lastError.resId));
                thread.finish(command);
                return;
            default:
                return;
        }
        command.step = nextStep;
    }

    /**
     * Teardown run after the closer reaches step 113. It fades the BinderDoc out, closes the web
     * socket, hides the progress view, then starts MainActivity and finishes this activity.
     */
    private void runEndCanvasStep(Command command) {
        int nextStep;
        switch (command.step) {
            case 0:
                if (skipEndCanvas) {
                    skipEndCanvas = false;
                    thread.finish(command);
                    return;
                }
                nextStep = command.step + 1;
                break;
            case 1:
                if (binderDocRef != null) {
                    command.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                        @Override
                        public void handle(Object context) {
                            // The 100 ms alpha fade is started but not awaited; step moves on as
                            // soon as the animator starts.
                            ObjectAnimator animator = ObjectAnimator.ofFloat(CanvasView.this.getBinderDoc(), "alpha",
                                    new float[]{1.0F, 0.0F});
                            animator.setDuration(100L);
                            animator.start();
                            ((Command) context).step++;
                        }
                    });
                    return;
                }
                // Without a BinderDoc the fade is skipped, and step goes from 1 straight to 3.
                nextStep = command.step + 2;
                break;
            case 2:
            case 4:
            case 6:
                return;
            case 3:
                command.step++;
                // The socket close callback ends the wait at step 4.
                getBaseManager().closeWS(new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            case 5:
                command.step++;
                getProgressView().hide(new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            case 7: {
                getBaseManager().setBusy(false);
                Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                // A fresh DeliveryData carries over only the main view's saved state, the relaunch
                // fields and the search tag. processCloser step 30 fills the relaunch fields when a
                // relaunch was requested.
                DeliveryData delivery = new DeliveryData();
                delivery.savedState = getActivity().delivery.savedState;
                delivery.relaunchCanvasId = getActivity().delivery.relaunchCanvasId;
                delivery.relaunchCanvasMode = getActivity().delivery.relaunchCanvasMode;
                delivery.relaunchCanvasJs = getActivity().delivery.relaunchCanvasJs;
                delivery.relaunchInitialSetLayersJs = getActivity().delivery.relaunchInitialSetLayersJs;
                delivery.tag = getActivity().delivery.tag;
                intent.putExtra("Delivery", delivery);
                // The new MainActivity is started before this activity finishes with result Ok.
                getActivity().startActivity(intent);
                getActivity().finishWithResult(ActivityBase.ActivityResult.Ok);
                thread.finish(command);
                return;
            }
            default:
                return;
        }
        command.step = nextStep;
    }

    /**
     * Moves reach the tool only while a Single or Pinch gesture is tracked; every other mode drops
     * them.
     */
    private void onTouchMove(MotionEvent event) {
        switch (touchMode) {
            case Single:
            case Pinch:
                updatePointers(event);
                touchTool.onTouchMove(touchMode, pointers);
                return;
            default:
                return;
        }
    }

    /**
     * Closes popups, hiding the keyboard first when needed, then dispatches the caller's callback.
     * Argument 0 is the all flag given to postClosePopup.
     */
    private void runClosePopupStep(Command command) {
        switch (command.step) {
            case 0:
                // The keyboard is hidden first only when all popups close or exactly one is open;
                // otherwise step jumps from 0 to 2.
                if (!(Boolean) command.getArg(0) && getPopupCtrl().getPopupCount() != 1) {
                    command.step += 2;
                    return;
                }
                command.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        CanvasView.this.hideKeyboard();
                        ((Command) context).step++;
                    }
                });
                break;
            case 1:
            case 3:
                break;
            case 2: {
                boolean all = (Boolean) command.getArg(0);
                command.step++;
                // closePopup's callback moves the wait at 3 on to 4.
                getPopupCtrl().closePopup(all, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 4:
                // The caller's callback runs only after closePopup has called back.
                if (command.callback != null) {
                    command.callback.dispatch();
                }
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Ends the gesture for the whole view: the tool gets a final pointer update and onTouchUp,
     * then every slot is cleared, even in a pinch where only one finger lifted.
     */
    private void onTouchUp(MotionEvent event) {
        cancelTapTimer();
        switch (touchMode) {
            case Single:
            case Pinch:
                updatePointers(event);
                touchTool.onTouchUp(touchMode, pointers);
                break;
            default:
                break;
        }
        resetTouch();
    }

    /**
     * Adds a playback sheet in viewId order, then queues a play index on it. Arguments are 0 sheet
     * number and 1 play index.
     */
    private void runAddSheetStep(Command command) {
        switch (command.step) {
            case 0: {
                int sheetNumber = (Integer) command.getArg(0);
                // Finds the first sheet whose viewId is greater than sheetNumber. For viewIds 2, 5
                // and 9, sheetNumber 6 gives index 2, while sheetNumber 10 or an empty list gives
                // -1.
                int count = sheets.sheetCount();
                int insertIndex = 0;
                while (true) {
                    if (insertIndex >= count) {
                        insertIndex = -1;
                        break;
                    }
                    if (sheetNumber < sheets.getSheet(insertIndex).viewId) {
                        break;
                    }
                    insertIndex++;
                }
                command.data.putObject("insert_index", insertIndex);
                command.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        Command current = (Command) context;
                        int index = current.data.getInt("insert_index");
                        // Sheet creation and layer drawing happen on the activity handler; step
                        // moves from 1 to 2 only after they finish.
                        int sheetId = CanvasView.this.sheets.createSheet(index);
                        Utils.logMessage("CanvasView",
                                "================ SHEET ADD!!(" + sheetId + ") ================");
                        Sheet sheet = CanvasView.this.sheets.findSheetById(sheetId);
                        if (sheet != null) {
                            // The new sheet gets one active, fully opaque bitmap layer the size of
                            // its view resolution, inserted at position 0, and then its composite
                            // is drawn.
                            FloatRect rect = new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height);
                            sheet.viewId = (Integer) current.getArg(0);
                            PropertyBag args = new PropertyBag();
                            args.putObject("ly_arg_rect", rect);
                            args.putObject("ly_arg_id", -1);
                            args.putObject("ly_arg_alpha", 255);
                            args.putObject("ly_arg_active", true);
                            args.putObject("ly_arg_insert", 0);
                            args.putPointF("ly_arg_rreso", sheet.renderReso);
                            sheet.createLayer(Layer.LayerType.Bitmap, args);
                            sheet.drawComposite(null, null);
                        }
                        current.step++;
                    }
                });
                break;
            }
            case 1:
                break;
            case 2: {
                int sheetNumber = (Integer) command.getArg(0);
                int playIndex = (Integer) command.getArg(1);
                // Step 2 looks the sheet up with findSheetByOwnerId using the number stored as
                // viewId. If nothing matches, the play request is dropped and the command still
                // finishes.
                Sheet sheet = sheets.findSheetByOwnerId(sheetNumber);
                if (sheet != null) {
                    sheet.actionJob.queuePlay(playIndex);
                }
                thread.finish(command);
                return;
            }
            default:
                return;
        }
    }

    /**
     * A second finger turns a single touch into a pinch only inside the 500 ms tap window; after
     * that, extra fingers are ignored and the single touch goes on. The tool first gets
     * onTouchCancel for the single touch, then a fresh onTouchDown with both pointers.
     */
    private void onPointerDown(MotionEvent event) {
        if (tapTimer != null && touchMode == TouchMode.Single && event.getPointerCount() >= 2) {
            touchTool.onTouchCancel(touchMode, pointers);
            touchMode = TouchMode.Pinch;
            addPointer(event, 1);
            updatePointers(event);
            touchTool.onTouchDown(touchMode, pointers);
        }
    }

    // Merges neighbouring finished sheets into one
    private void runCompositeSheetStep(Command command) {
        switch (command.step) {
            case 0:
                // frozen stays true for the whole scan and is cleared before the callback. The
                // scan starts at index 1 because each sheet is paired with the one before it.
                sheets.frozen = true;
                command.data.putObject("sheet_idx", 1);
                command.step++;
                return;
            case 1: {
                int index = command.data.getInt("sheet_idx");
                // Past the last index the scan is done; the caller's callback from
                // postCompositeSheet runs before the command finishes.
                if (index >= sheets.sheetCount()) {
                    sheets.frozen = false;
                    if (command.callback != null) {
                        command.callback.dispatch();
                    }
                    thread.finish(command);
                    return;
                }
                // Only pairs in which both sheets are leaving are merged. Otherwise the scan moves
                // to the next index on the next tick.
                if (sheets.getSheet(index).leaving && sheets.getSheet(index - 1).leaving) {
                    command.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                        @Override
                        public void handle(Object context) {
                            Command current = (Command) context;
                            int sheetIndex = current.data.getInt("sheet_idx");
                            Sheet upper = CanvasView.this.sheets.getSheet(sheetIndex);
                            Sheet lower = CanvasView.this.sheets.getSheet(sheetIndex - 1);
                            Utils.logMessage("CanvasView",
                                    "================= SHEET COMPOSITE " + upper.sheetNo + "=>" + lower.sheetNo
                                    + " =================");
                            // The upper sheet's canvas first receives the lower sheet's bitmap.
                            // The lower canvas is then cleared and redrawn from the upper bitmap,
                            // so the lower sheet keeps the combined image while the upper one is
                            // destroyed and removed.
                            KKG.drawBitmapRegion(upper.compositeImage.getCanvas(),
                                    new FloatRect(0.0F, 0.0F, upper.renderReso.width, upper.renderReso.height),
                                    lower.compositeImage.getBitmap(),
                                    new FloatRect(0.0F, 0.0F, lower.renderReso.width, lower.renderReso.height), null);
                            KKG.clearArea(lower.compositeImage.getCanvas(), null);
                            KKG.drawBitmapRegion(lower.compositeImage.getCanvas(),
                                    new FloatRect(0.0F, 0.0F, lower.renderReso.width, lower.renderReso.height),
                                    upper.compositeImage.getBitmap(),
                                    new FloatRect(0.0F, 0.0F, upper.renderReso.width, upper.renderReso.height), null);
                            upper.destroy();
                            CanvasView.this.sheets.removeSheet(sheetIndex);
                            System.gc();
                            // Step 2 has no case, so the command idles until this line returns it
                            // to 1 with sheet_idx unchanged; removal shifted the next sheet into
                            // that index. For leaving sheets A, B, C and a non-leaving D, B merges
                            // into A, then C into A, then D ends the merging.
                            current.step--;
                        }
                    });
                    return;
                }
                command.data.putObject("sheet_idx", index + 1);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Lifting any tracked pointer ends the whole gesture through onTouchUp, after which
     * pointerCount is 0 and the loop stops. A lifted pointer that was never tracked, such as a
     * finger added after the tap window, is ignored.
     */
    private void onPointerUp(MotionEvent event) {
        switch (touchMode) {
            case Single:
            case Pinch: {
                int pointerId = event.getPointerId(event.getActionIndex());
                for (int index = 0; index < pointerCount; index++) {
                    if (pointers[index].penX == pointerId) {
                        onTouchUp(event);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Follows the user in argument 0, shows a toast on success, and hides the keyboard on the UI
     * thread before finishing at step 2. The keyboard is hidden whether or not the follow
     * succeeded.
     */
    private void runAddFollowStep(Command command) {
        switch (command.step) {
            case 0: {
                UserInfo user = (UserInfo) command.getArg(0);
                command.step++;
                getBaseManager().addFollow(user, new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean success, Object context) {
                        Command current = (Command) context;
                        if (success) {
                            UserInfo target = (UserInfo) current.getArg(0);
                            // The toast appears only when followList now holds the key read from
                            // the user's avatarUrl field.
                            if (CanvasView.this.getBaseManager().followList.containsKey(target.avatarUrl)) {
                                CanvasView.this.getToastView()
                                        .enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Center,
                                        CanvasView.this.getResources()
                                        .getString(R.string.label_add_follow), 3000);
                            }
                        }
                        new PostedCallback().postCallback(CanvasView.this.getActivity().handler,
                                new CallbackHolder(current) {
                            @Override
                            public void handle(Object context) {
                                CanvasView.this.hideKeyboard();
                                ((Command) context).step++;
                            }
                        });
                    }
                });
                break;
            }
            case 1:
                break;
            case 2:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Same flow as AddFollow without the toast; the success flag is ignored and the keyboard is
     * always hidden.
     */
    private void runRemoveFollowStep(Command command) {
        switch (command.step) {
            case 0: {
                UserInfo user = (UserInfo) command.getArg(0);
                command.step++;
                getBaseManager().removeFollow(user, new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean success, Object context) {
                        Command current = (Command) context;
                        new PostedCallback().postCallback(CanvasView.this.getActivity().handler,
                                new CallbackHolder(current) {
                            @Override
                            public void handle(Object context) {
                                CanvasView.this.hideKeyboard();
                                ((Command) context).step++;
                            }
                        });
                    }
                });
                break;
            }
            case 1:
                break;
            case 2:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Sends a heart for the id in argument 0. A failure finishes at once with no toast. On
     * success, step 2 shows the thanks toast, then tells open popups and onHeartAdded about the id
     * on the UI thread.
     */
    private void runAddHeartStep(Command command) {
        switch (command.step) {
            case 0: {
                String id = (String) command.getArg(0);
                command.step++;
                getBaseManager().addHeart(id, false, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        if (((ApiResult) result).code == ApiResult.ResultCode.Success) {
                            current.step++;
                            return;
                        }
                        CanvasView.this.thread.finish(current);
                    }
                });
                break;
            }
            case 1:
            case 3:
                break;
            case 2:
                getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Center,
                        getResources().getString(R.string.label_thunk_you_heart), 3000);
                command.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        Command current = (Command) context;
                        String id = (String) current.getArg(0);
                        CanvasView.this.getPopupCtrl().notifyPopups(id);
                        CanvasView.this.onHeartAdded(id);
                        current.step++;
                    }
                });
                return;
            case 4:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Runs in a single tick. With a CanvasInfo argument, that canvas is shared from the server: a
     * live one (online == 1) as its thumbnail, any other as the online image. With null, the
     * current canvas is shared according to canvasMode.
     */
    private void runShareCanvasStep(Command command) {
        if (command.step != 0) {
            return;
        }
        CanvasInfo info = (CanvasInfo) command.getArg(0);
        if (info != null) {
            ImageSource source;
            CanvasSource origin;
            if (info.online == 1) {
                source = ImageSource.Thumb;
                origin = CanvasSource.OnlineLive;
            } else {
                source = ImageSource.Online;
                origin = CanvasSource.OnlinePast;
            }
            getBaseManager().shareCanvas(source, info, null, origin);
        } else {
            switch (canvasMode) {
                case PlayLocal:
                case PlayPast:
                case PlayDigest: {
                    // Non-live play modes send canvasData encoded as PNG, so canvasData must be
                    // loaded in these modes.
                    byte[] image = canvasData.toPngBytes();
                    CanvasSource origin = canvasMode == CanvasMode.PlayLocal ? CanvasSource.Local
                            : CanvasSource.OnlinePast;
                    getBaseManager().shareCanvas(ImageSource.Buf, canvasInfo, image, origin);
                    break;
                }
                case PlayLive:
                case DrawLive:
                    getBaseManager().shareCanvas(ImageSource.Thumb, canvasInfo, null, CanvasSource.OnlineLive);
                    break;
                case DrawLocal:
                    // DrawLocal passes the sheet list itself instead of image bytes; PlayAuto
                    // matches no case and shares nothing.
                    getBaseManager().shareCanvas(ImageSource.Binder, canvasInfo, sheets, CanvasSource.Local);
                    break;
                default:
                    break;
            }
        }
        thread.finish(command);
    }

    /**
     * Reloads the canvas record and writes the current and total watcher counts into the label.
     * When the chat panel shows, it then calls refreshPlayerList until it reports done. A failed
     * load finishes at once and leaves the label unchanged.
     */
    private void runUpdateWatcherNumStep(Command command) {
        int nextStep;
        switch (command.step) {
            case 0:
                command.step++;
                getBaseManager().loadCanvasRec(canvasId, false, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        ApiResult apiResult = (ApiResult) result;
                        if (apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null) {
                            CanvasView.this.canvasInfo.copyFrom((CanvasInfo) apiResult.payload);
                            current.step++;
                            return;
                        }
                        CanvasView.this.thread.finish(current);
                    }
                });
                return;
            case 1:
            case 3:
                return;
            case 2:
                command.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        String text = String.format(CanvasView.this.getResources()
                                .getString(R.string.label_watcher_num_form),
                                Integer.valueOf(CanvasView.this.canvasInfo.currentWatcherNum),
                                Integer.valueOf(CanvasView.this.canvasInfo.totalWatcherNum));
                        // The label reference from attach must still be alive; the text is set on
                        // the activity handler.
                        CanvasView.this.watcherNumView.get().setText(text);
                        CanvasView.this.watcherNumView.get().invalidate();
                        ((Command) context).step++;
                    }
                });
                return;
            case 4:
                // With the chat panel hidden, step goes from 4 straight to 6.
                if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
                    nextStep = command.step + 1;
                    break;
                }
                nextStep = command.step + 2;
                break;
            case 5:
                // Repeated on every tick until refreshPlayerList returns true.
                if (((PanelChat) getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).playerListRef.get().refreshPlayerList()) {
                    nextStep = command.step + 1;
                    break;
                }
                return;
            case 6:
                thread.finish(command);
                return;
            default:
                return;
        }
        command.step = nextStep;
    }

    /**
     * Loads comments for arguments 0 id, 1 offset and 2 count, replaces commentList and refreshes
     * the comment panel if it shows.
     */
    private void runLoadCommentStep(Command command) {
        switch (command.step) {
            case 0: {
                String id = (String) command.getArg(0);
                int offset = (Integer) command.getArg(1);
                int count = (Integer) command.getArg(2);
                // Cleared before the request, so a failed load leaves the list empty.
                commentList.clear();
                command.step++;
                getBaseManager().loadCommentList(id, offset, count, true, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        current.data.putObject("api_response", result);
                        current.step++;
                    }
                });
                break;
            }
            case 1:
            case 3:
                break;
            case 2: {
                // Busy is raised at step 2 and lowered at step 4, which every path from here
                // reaches.
                getBaseManager().setBusy(true);
                ApiResult apiResult = (ApiResult) command.data.get("api_response");
                if (apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null) {
                    // The payload object becomes the new list.
                    commentList = (IndexedItemList) apiResult.payload;
                    if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Comment)) {
                        command.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                            @Override
                            public void handle(Object context) {
                                PanelComment panel = (PanelComment) CanvasView.this.getPanelCtrl()
                                        .findPanel(PanelCtrl.PanelType.Comment);
                                // The panel is marked as showing its empty state and relaid out.
                                // With existing cells the count is updated asynchronously, with
                                // step waiting at 3; with none, it refreshes and moves on at once.
                                panel.showingEmpty = true;
                                panel.onLayoutChanged(-1);
                                if (panel.commentListRef.get().getCellCount() != 0) {
                                    panel.commentListRef.get().updateCellCount(new CallbackHolder(context) {
                                        @Override
                                        public void handle(Object context) {
                                            ((Command) context).step++;
                                        }
                                    });
                                    return;
                                }
                                panel.commentListRef.get().refresh();
                                ((Command) context).step++;
                            }
                        });
                        return;
                    }
                }
                command.step += 2;
                return;
            }
            case 4:
                getBaseManager().setBusy(false);
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Sends a comment from arguments 0 id, 1 text and 2 share flag, then inserts the returned
     * entry into commentList in sorted order and updates the comment panel if it shows. A failure
     * jumps to step 10, shows an error alert and finishes at 12 after it is dismissed.
     */
    private void runSendCommentStep(Command command) {
        switch (command.step) {
            case 0: {
                String id = (String) command.getArg(0);
                String text = (String) command.getArg(1);
                boolean share = (Boolean) command.getArg(2);
                command.step++;
                getBaseManager().sendComment(id, text, share, true, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        current.data.putObject("api_response", result);
                        current.step++;
                    }
                });
                return;
            }
            case 1:
            case 3:
                return;
            case 2: {
                getBaseManager().setBusy(true);
                ApiResult apiResult = (ApiResult) command.data.get("api_response");
                int nextStep;
                if (apiResult.code == ApiResult.ResultCode.Success && apiResult.payload != null) {
                    TwitterEntry entry = (TwitterEntry) apiResult.payload;
                    // Only the server's returned entry is inserted, not the text that was sent.
                    commentList.addSorted(entry);
                    if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Comment)) {
                        command.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                            @Override
                            public void handle(Object context) {
                                PanelComment panel = (PanelComment) CanvasView.this.getPanelCtrl()
                                        .findPanel(PanelCtrl.PanelType.Comment);
                                // With existing cells the count is updated asynchronously; with
                                // none, the list refreshes and the panel relays out at once.
                                if (panel.commentListRef.get().getCellCount() != 0) {
                                    panel.commentListRef.get().updateCellCount(new CallbackHolder(context) {
                                        @Override
                                        public void handle(Object context) {
                                            ((Command) context).step++;
                                        }
                                    });
                                    return;
                                }
                                panel.commentListRef.get().refresh();
                                panel.onLayoutChanged(-1);
                                ((Command) context).step++;
                            }
                        });
                        return;
                    }
                    nextStep = command.step + 2;
                } else {
                    // A failed send or an empty payload goes to the error alert.
                    nextStep = 10;
                }
                command.step = nextStep;
                return;
            }
            case 4:
                getBaseManager().setBusy(false);
                // Step 4 lowers busy and falls through to the finish after the switch.
                break;
            case 10: {
                getBaseManager().setBusy(false);
                PropertyBag args = new PropertyBag();
                args.putInt("title_rid", R.string.err_title_send_comment);
                args.putInt("body_rid", R.string.err_body_send_comment);
                args.putInt("ok_rid", R.string.label_ok);
                args.putObject("cancelable", true);
                command.step++;
                // Any answer to the cancelable error alert moves 11 on to 12.
                getBaseManager().alert(args, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 11:
                return;
            case 12:
                thread.finish(command);
                return;
            default:
                return;
        }
        thread.finish(command);
    }

    /**
     * Deletes comment argument 1 from canvas argument 0 after confirmation. Any answer other than
     * code 1 finishes without deleting, and busy is never raised.
     */
    private void runDeleteCommentStep(Command command) {
        switch (command.step) {
            case 0: {
                PropertyBag args = new PropertyBag();
                args.putInt("title_rid", R.string.alert_title_delete_comment);
                args.putInt("body_rid", R.string.alert_body_delete_comment);
                args.putInt("ok_rid", R.string.label_ok);
                args.putInt("cancel_rid", R.string.label_cancel);
                args.putObject("cancelable", false);
                command.step++;
                getBaseManager().alert(args, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object context) {
                        Command current = (Command) context;
                        if (code == 1) {
                            current.step++;
                            return;
                        }
                        CanvasView.this.thread.finish(current);
                    }
                });
                break;
            }
            case 1:
            case 3:
            case 5:
                break;
            case 2: {
                String id = (String) command.getArg(0);
                String commentId = (String) command.getArg(1);
                command.step++;
                getBaseManager().deleteComment(id, commentId, true, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        current.data.putObject("api_response", result);
                        current.step++;
                    }
                });
                return;
            }
            case 4:
                getBaseManager().setBusy(true);
                // The entry is removed locally only after the server reports success. A failed
                // delete keeps it and still lowers busy at step 6.
                if (((ApiResult) command.data.get("api_response")).code == ApiResult.ResultCode.Success) {
                    String commentId = (String) command.getArg(1);
                    commentList.removeByKey(commentId);
                    if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Comment)) {
                        command.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                            @Override
                            public void handle(Object context) {
                                ((PanelComment) CanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Comment))
                                        .commentListRef.get().updateCellCount(new CallbackHolder(context) {
                                    @Override
                                    public void handle(Object context) {
                                        ((PanelComment) CanvasView.this.getPanelCtrl()
                                                .findPanel(PanelCtrl.PanelType.Comment)).onLayoutChanged(-1);
                                        ((Command) context).step++;
                                    }
                                });
                            }
                        });
                        return;
                    }
                }
                command.step += 2;
                return;
            case 6:
                getBaseManager().setBusy(false);
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Fetches the stored payload for the message id in argument 0 from the receiver job. If
     * nothing came back, step 2 finishes without touching the chat list or busy.
     */
    private void runAddChatStep(Command command) {
        switch (command.step) {
            case 0: {
                int messageId = (Integer) command.getArg(0);
                command.step++;
                getBaseManager().receiverJob.requestGetData(messageId, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object result, Object context) {
                        Command current = (Command) context;
                        if (result != null) {
                            current.data.putObject("data", (byte[]) result);
                        }
                        current.step++;
                    }
                });
                return;
            }
            case 1:
            case 3:
                return;
            case 2: {
                if (!command.data.contains("data")) {
                    break;
                }
                getBaseManager().setBusy(true);
                byte[] bytes = (byte[]) command.data.get("data");
                // The payload is JSON; the parsed Message is inserted into chatCache in order.
                JsonStore json = new JsonStore(bytes);
                Message message = new Message();
                message.fromJson(json);
                chatCache.addSorted(message);
                int messageId = (Integer) command.getArg(0);
                // Removal of the stored copy is requested without waiting for it.
                getBaseManager().receiverJob.requestRemoveData(messageId, null);
                command.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        if (CanvasView.this.getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
                            ((PanelChat) CanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat))
                                    .chatListRef.get().updateCellCount(new CallbackHolder(context) {
                                @Override
                                public void handle(Object context) {
                                    ((Command) context).step++;
                                }
                            });
                            return;
                        }
                        // A hidden chat panel raises the unread badge instead of updating the
                        // list.
                        CanvasView.this.badgeNumber++;
                        CanvasView.this.updateBadge();
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 4:
                getBaseManager().setBusy(false);
                break;
            default:
                return;
        }
        thread.finish(command);
    }

    /**
     * Follows or unfollows depending on whether followList already holds argument 0, then
     * refreshes the chat panel if it shows. The UserInfo is filled field by field from the three
     * arguments, exactly as written below.
     */
    private void runToggleFollowStep(Command command) {
        switch (command.step) {
            case 0: {
                String userId = (String) command.getArg(0);
                String nickname = (String) command.getArg(1);
                String imageUrl = (String) command.getArg(2);
                boolean follow = !getBaseManager().followList.containsKey(userId);
                UserInfo user = new UserInfo();
                user.userId = nickname;
                user.avatarUrl = userId;
                user.userName = imageUrl;
                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean success, Object context) {
                        Command current = (Command) context;
                        if (success) {
                            String id = (String) current.getArg(0);
                            // After success, the key still being in followList means this was a
                            // follow, so only then is the toast shown.
                            if (CanvasView.this.getBaseManager().followList.containsKey(id)) {
                                CanvasView.this.getToastView()
                                        .enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Center,
                                        CanvasView.this.getResources()
                                        .getString(R.string.label_add_follow), 3000);
                            }
                        }
                        current.step++;
                    }
                };
                command.step++;
                if (follow) {
                    getBaseManager().addFollow(user, callback);
                    return;
                }
                getBaseManager().removeFollow(user, callback);
                break;
            }
            case 1:
            case 3:
                break;
            case 2:
                if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
                    command.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                        @Override
                        public void handle(Object context) {
                            ((PanelChat) CanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).refresh();
                            ((Command) context).step++;
                        }
                    });
                    return;
                }
                // chat panel hidden: finish right away
            case 4:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Asks the server for more minutes (argument 0), moves finishedAt forward locally, shows a
     * confirmation alert and refreshes the chat panel if it shows.
     */
    private void runExtendCanvasStep(Command command) {
        switch (command.step) {
            case 0: {
                int minutes = (Integer) command.getArg(0);
                long start = canvasInfo.createdAt.getTime();
                // If finishedAt is already at least timeLimit minutes after createdAt, nothing is
                // requested and the command finishes. For example, timeLimit 60 with a 60-minute
                // span stops here.
                if (canvasInfo.finishedAt.getTime() - start >= canvasInfo.timeLimit * 60 * 1000) {
                    break;
                }
                command.step++;
                getBaseManager().extendCanvas(minutes, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 1:
            case 3:
            case 5:
                return;
            case 2: {
                int minutes = (Integer) command.getArg(0);
                // finishedAt moves locally without reading the server's reply; 30 minutes adds
                // 1,800,000 ms.
                canvasInfo.finishedAt.setTime(canvasInfo.finishedAt.getTime() + minutes * 60 * 1000);
                String form = getResources()
                        .getString(R.string.alert_body_extend_canvas_form);
                PropertyBag args = new PropertyBag();
                args.putObject("body_str", String.format(form, Integer.valueOf(minutes)));
                args.putInt("title_rid", R.string.alert_title_extend_canvas);
                args.putInt("ok_rid", R.string.label_ok);
                args.putObject("cancelable", true);
                command.step++;
                getBaseManager().alert(args, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 4:
                // With the chat panel hidden, step goes from 4 straight to 6 and finishes.
                if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
                    command.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                        @Override
                        public void handle(Object context) {
                            ((PanelChat) CanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).refresh();
                            ((Command) context).step++;
                        }
                    });
                    return;
                }
                command.step += 2;
                return;
            case 6:
                break;
            default:
                return;
        }
        thread.finish(command);
    }

    /**
     * Confirms, then requests a switch to another canvas. The switch happens later: step 5 sets a
     * RelaunchCanvas closer, whose step 30 stores the new canvas in the delivery that EndCanvas
     * hands to the next MainActivity.
     */
    private void runRelaunchStep(Command command) {
        int nextStep;
        switch (command.step) {
            case 0:
                // A close already under way takes priority, and the relaunch is dropped.
                if (closer != null) {
                    thread.finish(command);
                    return;
                }
                nextStep = command.step + 1;
                break;
            case 1:
                if (canvasMode == CanvasMode.DrawLocal) {
                    List<String> ids = new ArrayList<>();
                    ids.add(canvasId);
                    command.step++;
                    getBaseManager().getCanvasRec(ids, null, null, 0, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object result, Object context) {
                            Command current = (Command) context;
                            // For DrawLocal, a found local record goes to the confirmation at 3,
                            // while no record jumps to 5 and relaunches without asking. Other
                            // modes always confirm.
                            current.step = result != null && ((List) result).size() > 0 ? current.step + 1 : 5;
                        }
                    });
                    return;
                }
                nextStep = command.step + 2;
                break;
            case 2:
            case 4:
                return;
            case 3: {
                getBaseManager().relaunching = false;
                String name = (String) command.getArg(4);
                String message = (String) command.getArg(5);
                Resources res = getResources();
                // The alert text uses the message if there is one, else the name, else a generic
                // text.
                String text = message != null
                        ? String.format(res.getString(R.string.alert_body_relaunch_canvas_mess_form), message)
                        : name != null
                        ? String.format(res.getString(R.string.alert_body_relaunch_canvas_name_form), name)
                        : res.getString(R.string.alert_body_relaunch_canvas);
                PropertyBag args = new PropertyBag();
                args.putObject("body_str", text);
                args.putInt("ok_rid", R.string.label_ok);
                args.putInt("cancel_rid", R.string.label_cancel);
                args.putObject("cancelable", false);
                command.step++;
                getBaseManager().alert(args, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object context) {
                        Command current = (Command) context;
                        // Only code 1 goes on to the relaunch; any other answer finishes and keeps
                        // the current canvas.
                        if (code == 1) {
                            current.step++;
                            return;
                        }
                        CanvasView.this.thread.finish(current);
                    }
                });
                return;
            }
            case 5: {
                String newCanvasId = (String) command.getArg(0);
                CanvasMode newCanvasMode = (CanvasMode) command.getArg(1);
                String newCanvasJs = (String) command.getArg(2);
                String newInitialSetLayersJs = (String) command.getArg(3);
                PropertyBag args = new PropertyBag();
                args.putObject("canvas_id", newCanvasId);
                args.putObject("canvas_mode", newCanvasMode);
                args.putObject("canvas_js", newCanvasJs);
                args.putObject("initial_set_layers_js", newInitialSetLayersJs);
                setCloser(ViewAction.RelaunchCanvas, args);
                // A draw canvas ends any copy, cut, placement or curve edit in progress (passing
                // false to each end call), because the closer's step 0 waits until editTarget is
                // None.
                if (isDrawCanvas()) {
                    DrawCanvasView view = (DrawCanvasView) this;
                    switch (editTarget) {
                        case CopyLayer:
                        case CutLayer:
                            view.sendEndCopyLayer(false);
                            break;
                        case TranscriptionMaterial:
                            view.sendPlaceMaterialEvent(false);
                            break;
                        case TranscriptionImage:
                            view.sendEndPlaceImage(false);
                            break;
                        case EditCurve:
                            curveOverlay.clear();
                            getBinderDoc().redrawRegion(null);
                            editTarget = EditTarget.None;
                            break;
                        default:
                            break;
                    }
                }
                thread.finish(command);
                return;
            }
            default:
                return;
        }
        command.step = nextStep;
    }

    /**
     * Retried on every tick until toggleCellSelection returns true.
     */
    private void runToggleChatPlayerStep(Command command) {
        switch (command.step) {
            case 0: {
                String peerId = (String) command.getArg(0);
                if (((PanelChat) getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).playerListRef.get().toggleCellSelection(peerId)) {
                    command.step++;
                }
                return;
            }
            case 1:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Confirms with the name in argument 1, sends the block request, shows a toast, drops the user
     * from followList and refreshes the chat panel if it shows. Declining the alert finishes at
     * once.
     */
    private void runBlockUserStep(Command command) {
        switch (command.step) {
            case 0: {
                String text = String.format(getResources()
                        .getString(R.string.alert_body_blockuser_live), (String) command.getArg(1));
                PropertyBag args = new PropertyBag();
                args.putObject("body_str", text);
                args.putInt("ok_rid", R.string.label_ok);
                args.putInt("cancel_rid", R.string.label_cancel);
                args.putObject("cancelable", false);
                command.step++;
                getBaseManager().alert(args, new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object context) {
                        Command current = (Command) context;
                        if (code == 1) {
                            current.step++;
                            return;
                        }
                        CanvasView.this.thread.finish(current);
                    }
                });
                break;
            }
            case 1:
            case 3:
            case 5:
                break;
            case 2: {
                String userId = (String) command.getArg(0);
                command.step++;
                // The block request's callback moves the wait at 3 on to 4.
                getBaseManager().canvasClient.requestBlockUser(userId, new CallbackHolder(command) {
                    @Override
                    public void handle(Object context) {
                        ((Command) context).step++;
                    }
                });
                return;
            }
            case 4: {
                getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Lower,
                        getResources().getString(R.string.label_blocked), 3000);
                String userId = (String) command.getArg(0);
                // A user not in followList skips the chat refresh, going from 4 straight to 6.
                UserInfo user = getBaseManager().followList.getItemByKey(userId);
                if (user != null) {
                    getBaseManager().followList.remove(user);
                    if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
                        command.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
                            @Override
                            public void handle(Object context) {
                                ((PanelChat) CanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).refresh();
                                ((Command) context).step++;
                            }
                        });
                        return;
                    }
                }
                command.step += 2;
                return;
            }
            case 6:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    private void runToggleChatCellStep(Command command) {
        switch (command.step) {
            case 0: {
                int index = (Integer) command.getArg(0);
                // Retried every tick until getCellBounds returns true; then the command finishes.
                if (((PanelChat) getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat)).chatListRef.get().getCellBounds(index)) {
                    command.step++;
                }
                return;
            }
            case 1:
                thread.finish(command);
                return;
            default:
                return;
        }
    }

    /**
     * Used by hasPendingWork and as the return value of onTouchEvent.
     */
    public boolean isTouching() {
        return touchMode != TouchMode.None;
    }

    /**
     * Clears the tool and every pointer slot. The tap timer is not touched here, so callers cancel
     * it themselves.
     */
    public void resetTouch() {
        touchMode = TouchMode.None;
        touchTool = null;
        pointerCount = 0;
        for (int index = 0; index < pointers.length; index++) {
            pointers[index].reset();
        }
    }

    // Builds the stylus pressure curve from a cubic Bezier shaped by the hardness setting
    public void updatePressureCurve() {
        // angle is the StylusPressHardness preference scaled so that 100 gives pi/3 (60 degrees)
        // and 0 gives 0.
        double angle = 1.0471975511965976
                * Preferences.getInt(getActivity().getApplicationContext(), "StylusPressHardness") / 100.0;
        double startAngle = 1.5707963267948966 - angle;
        double cos = Math.cos(startAngle);
        double radius = 0.5F;
        // Control 1 lies on a circle of radius 0.5 around (0,0), and control 2 on one around
        // (1,1). Hardness 0 gives controls (0, 0.5) and (0.5, 1); hardness 100 gives about (0.433,
        // 0.25) and (0.75, 0.567).
        float control1Y = (float) (Math.sin(startAngle) * radius);
        double endAngle = 3.141592653589793 + angle;
        float control2X = (float) (Math.cos(endAngle) * radius + 1.0);
        float control2Y = (float) (1.0 + Math.sin(endAngle) * radius);
        FloatPoint start = new FloatPoint(0.0F, 0.0F);
        FloatPoint control1 = new FloatPoint((float) (cos * radius), control1Y);
        FloatPoint control2 = new FloatPoint(control2X, control2Y);
        FloatPoint end = new FloatPoint(1.0F, 1.0F);
        FloatPoint[] samples = new FloatPoint[101];
        int index = 0;
        // 101 points of the cubic Bezier at t = 0, 0.01 ... 1, using the weights u^3, 3tu^2, 3t^2u
        // and t^3.
        for (int sample = 0; sample <= 100; sample++) {
            float t = sample * 1.0F / 100;
            float u = 1.0F - t;
            float t3 = t * t * t;
            float endX = end.x * t3;
            float t3x = 3.0F * t;
            float weight2 = t * t3x * u;
            float sumX2 = endX + control2.x * weight2;
            float weight1 = t3x * u * u;
            float sumX1 = sumX2 + control1.x * weight1;
            float u3 = u * u * u;
            float x = sumX1 + start.x * u3;
            float y = t3 * end.y + weight2 * control2.y + weight1 * control1.y + u3 * start.y;
            samples[sample] = new FloatPoint(x, y);
        }
        // The Bezier is parametric in t, so it is resampled here into 33 values at evenly spaced x
        // = index/32, which applyPressureCurve can index directly.
        pressureCurve = new float[33];
        int sampleIndex = 0;
        for (; index <= 32; index++) {
            float value;
            found: {
                // sampleIndex only moves forward across all indices, so the walk assumes sample x
                // grows with t.
                if (sampleIndex < 100) {
                    float x = index * 1.0F / 32;
                    FloatPoint current = samples[sampleIndex];
                    while (true) {
                        FloatPoint next;
                        if (sampleIndex < 100) {
                            int nextIndex = sampleIndex + 1;
                            next = samples[nextIndex];
                            // Advances until current.x <= x < next.x, the pair that brackets x.
                            if (!(current.x <= x) || !(x < next.x)) {
                                sampleIndex = nextIndex;
                                current = next;
                                continue;
                            }
                        } else {
                            next = current;
                        }
                        if (sampleIndex < 100) {
                            if (current.x != next.x) {
                                // Linear interpolation between the bracketing samples; equal x
                                // values take current.y.
                                float offset = (next.y - current.y) * (x - current.x) / (next.x - current.x);
                                value = current.y + offset;
                                break found;
                            }
                            value = current.y;
                            break found;
                        }
                        break;
                    }
                }
                // Reached when the walk runs off the last sample. This happens at least at index
                // 32, since the last sample's x is exactly 1 and no sample lies above it, so the
                // curve ends at 1.0.
                value = 1.0F;
            }
            pressureCurve[index] = value;
        }
    }

    /**
     * Returns false here; runRelaunchStep casts this to DrawCanvasView only when it returns true.
     */
    public boolean isDrawCanvas() {
        return false;
    }

    /**
     * Pushes badgeNumber to whichever of the footer and tab-mid badges exist; either panel may be
     * absent.
     */
    public void updateBadge() {
        PanelPlayFooter footer = (PanelPlayFooter) getPanelCtrl().findPanel(PanelCtrl.PanelType.PlayFooter);
        if (footer != null) {
            footer.chatBadge.get().setBadgeNumber(badgeNumber);
            footer.chatBadge.get().invalidate();
        }
        PanelTabMid mid = (PanelTabMid) getPanelCtrl().findPanel(PanelCtrl.PanelType.TabMid);
        if (mid != null) {
            mid.chatBadgeRef.get().setBadgeNumber(badgeNumber);
            mid.chatBadgeRef.get().invalidate();
        }
    }

    /**
     * Re-applies viewport to the views that follow it: the BinderDoc is redrawn, the digest web
     * view is scaled and moved, and stroke toast chips are laid out again.
     */
    public void layoutViews() {
        if (binderDocRef != null) {
            getBinderDoc().redrawRegion(null);
        }
        if (digestWebViewRef != null) {
            float width = canvasInfo.canvasSizeDoubleDensity.width;
            float height = canvasInfo.canvasSizeDoubleDensity.height;
            float centerX = viewport.left + viewport.width / 2.0F;
            float centerY = viewport.top + viewport.height / 2.0F;
            // The web view is scaled about its pivot, which Android puts at the view centre by
            // default, then moved so that centre sits on the viewport centre. With a 1000x1500
            // canvas at x 0 and a viewport at (40,100) sized 500x750, the scale is 0.5, centerX
            // 290 and translationX -210, so it covers 40..540.
            float scaleX = viewport.width / width;
            float scaleY = viewport.height / height;
            digestWebViewRef.get().setScaleX(scaleX);
            digestWebViewRef.get().setScaleY(scaleY);
            digestWebViewRef.get().setTranslationX(centerX - width / 2.0F);
            digestWebViewRef.get().setTranslationY(centerY - height / 2.0F);
        }
        if (strokeToastRef != null) {
            strokeToastRef.get().layoutChips();
        }
    }

    public void clearShownIds() {
        shownIds.clear();
    }

    public void updateLapTime() {
        if (lapTimerActive) {
            lapTickCount++;
            // The counter resets on its eleventh call, so this block runs once per eleven calls.
            if (lapTickCount > 10) {
                lapTickCount = 0;
                long now = new Date().getTime();
                long start = canvasInfo.createdAt.getTime();
                // For example, 3725 s elapsed gives 1 h, 2 min, 5 s and the text "01:02:05". Under
                // an hour the hour part is left out, as in "02:05".
                long elapsed = (now - start) / 1000L;
                long hours = elapsed / 3600L;
                long rest = elapsed - 3600L * hours;
                long minutes = rest / 60L;
                long seconds = rest - minutes * 60L;
                if (lapHours != hours || lapMinutes != minutes || lapSeconds != seconds) {
                    lapHours = hours;
                    lapMinutes = minutes;
                    lapSeconds = seconds;
                    StringBuffer buffer = new StringBuffer();
                    if (hours != 0L) {
                        buffer.append(String.format("%02d:", Integer.valueOf((int) hours)));
                    }
                    buffer.append(String.format("%02d:%02d", Integer.valueOf((int) minutes),
                            Integer.valueOf((int) seconds)));
                    // The total covers the whole session from createdAt to finishedAt, so an
                    // ExtendCanvas shows up here at the next change of the clock.
                    long totalMinutes = (canvasInfo.finishedAt.getTime() - start) / 1000L / 60L;
                    buffer.append(" / ")
                            .append(String.format(getResources().getString(R.string.label_min_form),
                            Integer.valueOf((int) totalMinutes)));
                    lapTimeView.get().setText(buffer.toString());
                    lapTimeView.get().postInvalidate();
                }
            }
        }
    }

    /**
     * Keep-alive check run when the queue is empty. Once 60 s pass with no pending work, no edit
     * and no popup, a missing pong closes the canvas with the ping alert; otherwise a new ping is
     * sent and the pong flag cleared. The clock moves only when a ping is sent, so busy time
     * delays the next check.
     */
    public void checkPing() {
        if (lastPingTime != 0L && closer == null && !hasPendingWork() && editTarget == EditTarget.None
                && getPopupCtrl().getPopupTop() == null) {
            long now = new Date().getTime();
            if (now - lastPingTime > 60000L) {
                if (!pongReceived) {
                    lastPingTime = 0L;
                    getBaseManager().pingTimedOut = true;
                    setCloser(ViewAction.AlertOk, Integer.valueOf(R.string.alert_body_ping_pong));
                    return;
                }
                pongReceived = false;
                lastPingTime = now;
                getBaseManager().canvasClient.requestPing(null);
            }
        }
    }

    public void onCanvasOpen() {}

    public void onCanvasClose() {}

    public void onStartCanvasFinished() {}

    public void postStartCanvas() {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.StartCanvas));
        thread.post(command);
    }

    public void postEndCanvas() {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.EndCanvas));
        thread.post(command);
    }

    public void postUpdateWatcherNum() {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.UpdateWatcherNum));
        thread.post(command);
    }

    /**
     * Only URLs starting with "cameraroll" get a suffix: "cameraroll/a" with index 3 becomes
     * "cameraroll/a_3", and any other URL is returned unchanged.
     */
    public String appendIndexSuffix(String url, int index) {
        return url.startsWith("cameraroll") ? String.format("%s_%d", url, Integer.valueOf(index)) : url;
    }

    @Override
    public void onIntEvent(int messageId) {
        postAddChat(messageId);
    }

    /**
     * On rotation, either refits the canvas or keeps the current zoom. Non-draw canvases always
     * refit; a draw canvas refits only when AdjustRotate is off.
     */
    public void relayoutCanvas(int width, int height) {
        boolean fit = isDrawCanvas() ? !Preferences.getBoolean(getActivity().getApplicationContext(), "AdjustRotate") : true;
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_h);
        if (!fit) {
            // centerX and centerY are the offset from the viewport origin to the centre of the
            // area below the tab in frame, and the viewport moves so that point sits at the centre
            // of the new size. Frame 1000x800, tab 100 and viewport at (200,150) give an offset of
            // (300,300); a new size of 800x1000 puts the viewport at (100,250).
            float centerX = frame.width / 2.0F - viewport.left;
            float viewHeight = frame.height;
            float tab = tabHeight;
            float centerY = (viewHeight - tab) / 2.0F + tab - viewport.top;
            float x = width / 2 - centerX;
            float y = (height - tabHeight) / 2 + tabHeight - centerY;
            viewport.left = x;
            viewport.top = y;
            FloatRect clamped = new FloatRect();
            // If that leaves the canvas too far off the frame, the clamped position is used
            // instead.
            if (clampViewport(clamped, frame)) {
                viewport.set(clamped);
                return;
            }
        } else {
            layoutCanvas(width, height);
        }
    }

    public void onLayerUpdate(int layerId, boolean changed, boolean redraw) {}

    public void onTouchDown(MotionEvent event) {
        BaseTool tool;
        // The tool is picked by editTarget: copy, cut and transcription edits use lastTool, curve
        // editing uses the ShapeCurve tool, and anything else takes the current tool, which the
        // stylus and finger rules below may replace.
        switch (editTarget) {
            case CopyLayer:
            case CutLayer:
            case TranscriptionMaterial:
            case TranscriptionImage:
                tool = this.lastTool;
                break;
            case EditCurve:
                tool = this.toolSet.getTool(ToolManager.ToolId.ShapeCurve);
                break;
            default: {
                tool = this.toolSet.getCurrentTool();
                Context appContext = getActivity().getApplicationContext();
                int toolType = event.getToolType(0);
                BaseTool stylusTool;
                // Tool type 4 is MotionEvent.TOOL_TYPE_ERASER, the eraser end of a stylus; it
                // always selects the Eraser tool, even when DisStylusBtn is set.
                if (toolType == 4) {
                    stylusTool = this.toolSet.getTool(ToolManager.ToolId.Eraser);
                } else if (Preferences.getBoolean(appContext, "DisStylusBtn")) {
                    stylusTool = null;
                } else {
                    // Button bits 2 and 4 are MotionEvent.BUTTON_SECONDARY and BUTTON_TERTIARY.
                    // Secondary picks Eraser, and tertiary picks Dropper and wins when both are
                    // held.
                    int buttonState = event.getButtonState();
                    stylusTool = (buttonState & 2) != 0 ? this.toolSet.getTool(ToolManager.ToolId.Eraser) : null;
                    if ((4 & buttonState) != 0) {
                        stylusTool = this.toolSet.getTool(ToolManager.ToolId.Dropper);
                    }
                }
                if (stylusTool != null) {
                    tool = stylusTool;
                }
                BaseTool handTool;
                // Tool type 1 is TOOL_TYPE_FINGER. With DrawOnlyStylus on, a finger on a drawing
                // or shape tool pans with the Hand tool instead.
                if ((tool != null && tool.isDrawTool() || tool.isShapeTool()) && toolType == 1
                        && Preferences.getBoolean(appContext, "DrawOnlyStylus")) {
                    handTool = this.toolSet.getTool(ToolManager.ToolId.Hand);
                } else {
                    handTool = null;
                }
                if (handTool != null) {
                    tool = handTool;
                }
                break;
            }
        }
        // With no tool, touchMode stays None, onTouchEvent returns false for ACTION_DOWN, and
        // Android sends no more events for this gesture.
        if (tool == null) {
            return;
        }
        if (tool.isInteractive()) {
            // Any earlier gesture is cleared, and the stylus preferences are read again so changes
            // apply from this stroke.
            resetTouch();
            Context appContext = getActivity().getApplicationContext();
            stylusPressDisabled = Preferences.getBoolean(appContext, "DisStylusPress");
            stylusTilt = Preferences.getBoolean(appContext, "StylusTilt");
            stylusTiltAngle = Preferences.getInt(appContext, "StylusTiltAngle");
            touchTool = tool;
            // On phones, an interactive touch in a draw canvas outside edit mode hides whichever
            // of the Material and Layer panels are open, in one changeLayout call.
            if (!getActivity().isPad && isDrawCanvas() && editMode == EditMode.None
                    && !getPanelCtrl().hasPendingMessages()) {
                PanelBase material = getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                PanelBase layer = getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                List<PanelCtrl.PanelType> list = new ArrayList<>();
                if (material.visible) {
                    material.visible = false;
                    list.add(PanelCtrl.PanelType.Material);
                }
                if (layer.visible) {
                    layer.visible = false;
                    list.add(PanelCtrl.PanelType.Layer);
                }
                if (list.size() != 0) {
                    getPanelCtrl().changeLayout(list, null);
                }
            }
            // Two or more pointers at touch-down start a pinch at once with the first two. One
            // pointer starts a single touch and its 500 ms tap window.
            if (event.getPointerCount() >= 2) {
                touchMode = TouchMode.Pinch;
                addPointer(event, 0);
                addPointer(event, 1);
            } else {
                touchMode = TouchMode.Single;
                addPointer(event, 0);
                onShowStart();
            }
            updatePointers(event);
            touchTool.onTouchDown(touchMode, pointers);
            return;
        }
        Utils.logMessage("CanvasView", "**********************");
        Utils.logMessage("CanvasView", "** TOUCH ON GOING!! **");
        Utils.logMessage("CanvasView", "**********************");
    }

    /**
     * Stores, in the next free slot, the pointer id in penX and the tool type in penY.
     * updatePointer later finds the pointer by that id and branches on that type. Pointers beyond
     * two are ignored.
     */
    public void addPointer(MotionEvent event, int pointerIndex) {
        if (pointerCount < pointers.length) {
            pointers[pointerCount].active = true;
            pointers[pointerCount].penX = event.getPointerId(pointerIndex);
            pointers[pointerCount].penY = event.getToolType(pointerIndex);
            pointerCount++;
        }
    }

    /**
     * The view closes only when this user is not already in blockList.
     */
    @Override
    public void onStringEvent(String userId) {
        Utils.logMessage("CanvasView", "==================================");
        Utils.logMessage("CanvasView", "BLOCK USER = " + userId);
        Utils.logMessage("CanvasView", "==================================");
        if (getBaseManager().blockList.findByName(userId) == null) {
            setCloser(ViewAction.BlockUser, null);
        }
    }

    /**
     * runLoadCommentStep reads the arguments back by index, so their order here matters.
     */
    public void postLoadCommentList(String id, int offset, int count) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.LoadCommentList));
        command.addArg(id);
        command.addArg(Integer.valueOf(offset));
        command.addArg(Integer.valueOf(count));
        thread.post(command);
    }

    public void postDeleteComment(String id, String commentId) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.DeleteComment));
        command.addArg(id);
        command.addArg(commentId);
        thread.post(command);
    }

    /**
     * Arguments 0 to 2 are read by runToggleFollowStep in this order.
     */
    public void postToggleFollow(String userId, String nickname, String imageUrl) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ToggleFollow));
        command.addArg(userId);
        command.addArg(nickname);
        command.addArg(imageUrl);
        thread.post(command);
    }

    public void postSendComment(String id, String text, boolean share) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.SendComment));
        command.addArg(id);
        command.addArg(text);
        command.addArg(Boolean.valueOf(share));
        thread.post(command);
    }

    /**
     * runRelaunchStep reads arguments 0 to 5 in this order; 4 and 5 only shape the confirmation
     * text.
     */
    public void postRelaunchCanvas(String newCanvasId, CanvasMode newCanvasMode, String newCanvasJs,
            String newInitialSetLayersJs, String name, String message) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.RelaunchCanvas));
        command.addArg(newCanvasId);
        command.addArg(newCanvasMode);
        command.addArg(newCanvasJs);
        command.addArg(newInitialSetLayersJs);
        command.addArg(name);
        command.addArg(message);
        thread.post(command);
    }

    @Override
    public void attach(ActivityBase base) {
        super.attach(base);
        FrameLayout layout = (FrameLayout) findViewById(R.id.pane);
        paneRef = new WeakReference<>(layout);
        sheets.setCanvas(this);
        PanelCtrl ctrl = (PanelCtrl) findViewById(R.id.panel_ctrl);
        panelCtrlRef = new WeakReference<>(ctrl);
        ctrl.attach(this);
        ctrl.setVisibility(View.INVISIBLE);
        toolSet.initialize(this);
        panelManager.setCanvas(this);
        canvasId = base.delivery.canvasId;
        canvasMode = base.delivery.mode;
        Utils.logMessage("CanvasView", "---------------------------------");
        Utils.logMessage("CanvasView", "canvas_id=" + canvasId);
        Utils.logMessage("CanvasView", "canvas_mode=" + canvasMode.toString());
        Utils.logMessage("CanvasView", "---------------------------------");
        KKOutlinedTextView lapText = (KKOutlinedTextView) findViewById(R.id.lap_time_text);
        lapTimeView = new WeakReference<>(lapText);
        lapText.setVisibility(View.INVISIBLE);
        Resources resources = getResources();
        Context appContext = getActivity().getApplicationContext();
        int textSize = resources.getDimensionPixelSize(R.dimen.dp14);
        int textColor = ContextCompat.getColor(appContext, R.color.white);
        int outlineColor = ContextCompat.getColor(appContext, R.color.black);
        int outlineWidth = resources.getDimensionPixelSize(R.dimen.dp1);
        // Both labels use the same size, white fill and black outline and start hidden; lap time
        // aligns left and the watcher count right.
        lapText.setStyle(textSize, textColor, outlineColor, outlineWidth, KKOutlinedTextView.Alignment.Left);
        KKOutlinedTextView watcherText = (KKOutlinedTextView) findViewById(R.id.watcher_num_text);
        watcherNumView = new WeakReference<>(watcherText);
        watcherText.setVisibility(View.INVISIBLE);
        watcherText.setStyle(textSize, textColor, outlineColor, outlineWidth, KKOutlinedTextView.Alignment.Right);
        selectionHandles.setCanvas(this);
        curveOverlay.setCanvas(this);
        secondThread.attachView(this);
        secondThread.activate();
        thread.activate();
    }

    /**
     * Attach without layout views. It stores the activity, starts the command thread under the
     * class's simple name, registers with the base manager and activates both threads. View-bound
     * fields such as paneRef, panelCtrlRef and the labels stay null.
     */
    public void attachForCanvas(ActivityBase base, String canvasId) {
        activityRef = new WeakReference<>(base);
        thread.startThread(getClass().getSimpleName() + " Thread");
        getBaseManager().attachView(this);
        sheets.setCanvas(this);
        this.canvasId = canvasId;
        secondThread.attachView(this);
        secondThread.activate();
        thread.activate();
    }

    public void onCloseFinished(ViewAction action) {}

    /**
     * Turns a screen point into this view's coordinates by subtracting the view's on-screen
     * position.
     */
    public void screenToView(FloatPoint point) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        point.x -= (float) location[0];
        point.y -= (float) location[1];
    }

    /**
     * Walks from view up through its parents to this view, adding each one's left/top and
     * translation, turning a point local to view into this view's coordinates. view must be this
     * view or lie inside it; scale and rotation are not applied.
     */
    public void addViewOffset(FloatPoint point, View view) {
        for (; view != this; view = (View) view.getParent()) {
            point.x += view.getTranslationX() + view.getLeft();
            point.y += view.getTranslationY() + view.getTop();
        }
    }

    /**
     * Moves the rect to the binder origin, then scales all four values by canvas size over
     * viewport size. A 500-wide viewport over a 1000-wide canvas doubles every horizontal value.
     */
    public void viewToCanvasRect(FloatRect rect) {
        int[] binderLocationOnView = getBinderLocationOnView();
        rect.left -= (float) binderLocationOnView[0];
        rect.top -= (float) binderLocationOnView[1];
        FloatSize size = canvasInfo.canvasSizeDoubleDensity;
        rect.left = rect.left * size.width / viewport.width;
        rect.top = rect.top * size.height / viewport.height;
        rect.width = rect.width * size.width / viewport.width;
        rect.height = rect.height * size.height / viewport.height;
    }

    public void postShareCanvas(CanvasInfo info) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ShareCanvas));
        command.addArg(info);
        thread.post(command);
    }

    public void postAddFollow(UserInfo user) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.AddFollow));
        command.addArg(user);
        thread.post(command);
    }

    @Override
    public void onNewDelivery(DeliveryData delivery) {
        if (delivery.canvasId != null && !delivery.canvasId.equals(canvasId) && !hasCloser()) {
            Intent intent = KKBroadcastReceiver.createIntent(KKBroadcastReceiver.BroadcastAction.Exit, null);
            getActivity().sendBroadcast(intent);
            getBaseManager().relaunching = true;
            postRelaunchCanvas(delivery.canvasId, delivery.mode, delivery.canvasJs,
                    delivery.initialSetLayersJs, delivery.canvasName, delivery.message);
        }
    }

    public void onFooterPlay(PanelPlayFooter footer) {}

    public void onHeaderClose(PanelPlayHeader header) {}

    public void onSelect(PanelSelect select) {}

    public void onTabBack(PanelTabBack back) {}

    public void onTabFore(PanelTabFore fore) {}

    public void onTabMid(PanelTabMid mid) {}

    public void onBrush(PanelBrush brush) {}

    public void onBrushSelected(PanelBrush brush, BrushSettings3.ToolType toolType, String brushId) {}

    public void onChatToggle(PanelChat chat) {
        // The chat handlers below ignore input while hasPendingWork is true, so a tap during any
        // running job is dropped, not queued.
        if (hasPendingWork()) {
            return;
        }
        PanelChat panel = (PanelChat) getPanelCtrl().findPanel(PanelCtrl.PanelType.Chat);
        if (panel != null) {
            // Flips the chat panel's visibility and relays out only that panel.
            panel.visible = !panel.visible;
            List<PanelCtrl.PanelType> list = new ArrayList<>();
            list.add(PanelCtrl.PanelType.Chat);
            getPanelCtrl().changeLayout(list, null);
        }
    }

    public void onChatIndex(PanelChat chat, int index) {
        if (hasPendingWork()) {
            return;
        }
        postToggleChatCell(index);
    }

    public void onChatPlayer(PanelChat chat, String peerId) {
        if (hasPendingWork()) {
            return;
        }
        postToggleChatPlayerCell(peerId);
    }

    public void onChatBlock(PanelChat chat, String peerId, String peerName) {
        if (hasPendingWork()) {
            return;
        }
        postBlockUserLive(peerId, peerName);
    }

    public void onChatFollow(PanelChat chat, String peerId, String peerName, String peerImage) {
        if (hasPendingWork()) {
            return;
        }
        postToggleFollow(peerId, peerName, peerImage);
    }

    public void onColor(PanelColor color) {}

    public void onComment(PanelComment comment) {}

    public void onCommentText(PanelComment comment, String text) {}

    public void onLayer(PanelLayer layer) {}

    public void onLayerIndex(PanelLayer layer, int index) {}

    public void onLayerFlag(PanelLayer layer, int index, boolean value) {}

    public void onMaterial(PanelMaterial material) {}

    public void onMaterialCategory(PanelMaterial material, MaterialLoader.Category category) {}

    public void onMaterialText(PanelMaterial material, MaterialLoader.Category category, String materialId) {}

    public void onPalette(PanelPalette palette) {}

    public void onPaletteText(PanelPalette palette, String paletteId) {}

    public void onTool(PanelTool tool) {}

    public void onToolIndex(PanelTool tool, int index) {}

    public void onToolSetting(PanelTool tool, BrushSettings3.ToolType toolType, String toolId, int cmd, int old,
            int current) {}

    @Override
    public void onSource(ReceiverJob.Source type) {
        if (hasCloser()) {
            return;
        }
        Utils.logMessage("CanvasView", "!!!!!!!!!!!!!!!! RECEIVER ERROR!! !!!!!!!!!!!!!!!!");
        int messageId;
        switch (type) {
            case Http:
            case Socket:
                messageId = R.string.canvas_close_alert_receiver_error_disconnect;
                break;
            default:
                messageId = R.string.canvas_close_alert_receiver_error_loc;
                break;
        }
        setCloser(ViewAction.AlertOk, Integer.valueOf(messageId));
    }

    /**
     * The callback is dispatched after the merge pass, just before the command finishes.
     */
    public void postCompositeSheet(CallbackHolder callback) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.CompositeSheet));
        command.callback = callback;
        thread.post(command);
    }

    /**
     * The callback runs after closePopup has called back.
     */
    public void postClosePopup(boolean all, CallbackHolder callback) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ClosePopup));
        command.addArg(Boolean.valueOf(all));
        command.callback = callback;
        thread.post(command);
    }

    // Keeps the viewport from leaving the given area (with a small gap); returns true when moved
    public boolean clampViewport(FloatRect result, FloatRect area) {
        FloatRect rect = new FloatRect(viewport);
        FloatRect bounds = new FloatRect(area);
        // Insetting by the negated viewport_gap widens the bounds by that gap on each side.
        float gap = -getResources().getDimensionPixelSize(R.dimen.viewport_gap);
        bounds.inflate(-gap, -gap);
        boolean moved;
        // Each axis only brings the viewport back until one of its edges touches the bounds, so
        // most of the canvas may still lie outside. With bounds 0..1000, a 400-wide viewport at
        // left -450 (right edge -50) moves to left -400, right edge 0.
        if (rect.left + rect.width < bounds.left) {
            rect.left = bounds.left - rect.width;
            moved = true;
        } else {
            moved = false;
        }
        if (rect.left > bounds.left + bounds.width) {
            rect.left = bounds.left + bounds.width;
            moved = true;
        }
        if (rect.top + rect.height < bounds.top) {
            rect.top = bounds.top - rect.height;
            moved = true;
        }
        if (rect.top > bounds.top + bounds.height) {
            rect.top = bounds.top + bounds.height;
            moved = true;
        }
        // result may be null when only the test is wanted; viewport itself is never changed here.
        if (result != null) {
            result.set(rect);
        }
        return moved;
    }

    @Override
    public boolean onInputBoxResult(InputBoxPopup.InputBoxType type, String text, boolean share, String extra) {
        if (hasPendingWork()) {
            return false;
        }
        postClosePopup(false, null);
        switch (type) {
            case Comment:
                postSendComment(canvasId, text, share);
                return true;
            case Chat:
                getBaseManager().sendChat(text, null);
                return true;
            case GifTweet:
                getBaseManager().sendGifTweet(extra, text, null);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onWsClosed(int closeCode) {
        if (closer == null) {
            setCloser(ViewAction.AlertOk, Integer.valueOf(R.string.canvas_close_alert_ws_did_close));
        }
    }

    /**
     * Fits the double-density canvas into the area left after spacing on each side, the tab bar,
     * the footer in play modes and the ad banner when one is attached. It then centres the canvas
     * horizontally in the full width and vertically below the tab. With 1080x1920, spacing 16, tab
     * 120 and a fitted 1000x1500, left is 40 and top 120 + 16 + 134 = 270.
     */
    public void layoutCanvas(int sw, int sh) {
        float width = sw;
        FloatSize space = new FloatSize(width, sh);
        int footerHeight;
        switch (canvasMode) {
            case PlayLocal:
            case PlayPast:
            case PlayDigest:
            case PlayLive:
                footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_h);
                break;
            default:
                footerHeight = 0;
                break;
        }
        int adHeight = adViewRef != null ? getResources().getDimensionPixelSize(R.dimen.admob_banner_h) : 0;
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_h);
        int spacing = getResources().getDimensionPixelSize(R.dimen.binder_space);
        float spaceWidth = space.width;
        int doubleSpacing = spacing * 2;
        space.width = spaceWidth - doubleSpacing;
        space.height -= (float) (doubleSpacing + tabHeight + footerHeight + adHeight);
        float canvasWidth = canvasInfo.canvasSizeDoubleDensity.width;
        float canvasHeight = canvasInfo.canvasSizeDoubleDensity.height;
        FloatSize fitted = Utils.fitSize(new FloatSize(canvasWidth, canvasHeight), space);
        viewport.set((width - fitted.width) / 2.0F, tabHeight + spacing + (space.height - fitted.height) / 2.0F,
                fitted.width, fitted.height);
    }

    public void updatePointers(MotionEvent event) {
        for (int index = 0; index < pointerCount; index++) {
            updatePointer(event, index);
        }
    }

    /**
     * Refreshes one slot from the event by pointer id; a pointer missing from the event leaves the
     * slot unchanged. tilt gets the raw view coordinates before conversion, and position gets the
     * virtual canvas coordinates.
     */
    public void updatePointer(MotionEvent event, int index) {
        StrokeState state = pointers[index];
        FloatPoint point = findPointer(event, state.penX);
        if (point != null) {
            state.tilt.set(point);
            viewToVirtual(point);
            state.position.x = point.x;
            state.position.y = point.y;
            float tilt;
            // Types 2 and 4 are TOOL_TYPE_STYLUS and TOOL_TYPE_ERASER. They get curve-mapped
            // pressure (or 1 with DisStylusPress) and axis 25, AXIS_TILT, in the pressure field;
            // fingers and mice get z 1 and 0.
            if (state.penY != 2 && state.penY != 4) {
                state.position.z = 1.0F;
                tilt = 0.0F;
            } else {
                if (!stylusPressDisabled) {
                    state.position.z = applyPressureCurve(event.getPressure());
                } else {
                    state.position.z = 1.0F;
                }
                tilt = event.getAxisValue(25);
            }
            state.pressure = tilt;
        }
    }

    public void onHeartAdded(String id) {}

    public void postBlockUserLive(String userId, String name) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.BlockUserLive));
        command.addArg(userId);
        command.addArg(name);
        thread.post(command);
    }

    /**
     * Like viewToCanvas, but scales to canvasSize rather than the double-density size; pointer
     * positions use this space.
     */
    public void viewToVirtual(FloatPoint point) {
        int[] binderLocationOnView = getBinderLocationOnView();
        point.x -= (float) binderLocationOnView[0];
        point.y -= (float) binderLocationOnView[1];
        FloatSize size = canvasInfo.canvasSize;
        point.x = point.x * size.width / viewport.width;
        point.y = point.y * size.height / viewport.height;
    }

    /**
     * Inverse of viewToCanvasRect: scales into viewport units first, then adds the binder origin.
     */
    public void canvasToViewRect(FloatRect rect) {
        int[] binderLocationOnView = getBinderLocationOnView();
        FloatSize size = canvasInfo.canvasSizeDoubleDensity;
        rect.left = rect.left * viewport.width / size.width;
        rect.top = rect.top * viewport.height / size.height;
        rect.width = rect.width * viewport.width / size.width;
        rect.height = rect.height * viewport.height / size.height;
        rect.left += (float) binderLocationOnView[0];
        rect.top += (float) binderLocationOnView[1];
    }

    public void postRemoveFollow(UserInfo user) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.RemoveFollow));
        command.addArg(user);
        thread.post(command);
    }

    public void onFooterRewind(PanelPlayFooter footer) {}

    public void onHeaderInfo(PanelPlayHeader header) {}

    public void onSelectCancel(PanelSelect select) {}

    public void onTouchTabBack(PanelTabBack back) {}

    public void onTouchTabFore(PanelTabFore fore) {}

    public void onTouchTabMid(PanelTabMid mid) {
        if (hasPendingWork()) {
            return;
        }
        postShareCanvas((CanvasInfo) null);
    }

    public void onTouchChat(PanelChat chat) {
        if (hasPendingWork()) {
            return;
        }
        getPopupManager().showInputBox(this, InputBoxPopup.InputBoxType.Chat, null, null);
    }

    public void onTouchColor(PanelColor color) {}

    public void onTouchComment(PanelComment comment) {}

    public void onTouchCommentText(PanelComment comment, String text) {}

    public void onTouchLayer(PanelLayer layer) {}

    public void onTouchLayerIndex(PanelLayer layer, int index) {}

    public void onTouchMaterial(PanelMaterial material) {}

    public void onTouchMaterialCategory(PanelMaterial material, MaterialLoader.Category category) {}

    public void onTouchMaterialText(PanelMaterial material, MaterialLoader.Category category, String materialId) {}

    public void onTouchTool(PanelTool tool) {}

    public boolean onTouchBrush(PanelBrush brush, BrushSettings3.ToolType toolType, String brushId) {
        return false;
    }

    public boolean onTouchPalette(PanelPalette palette, String paletteId) {
        return false;
    }

    /**
     * Returns the raw view coordinates of the pointer with that id, or null if it is not in this
     * event. Pointer ids stay fixed through a gesture, while pointer indexes can shift.
     */
    public FloatPoint findPointer(MotionEvent event, int pointerId) {
        int count = event.getPointerCount();
        for (int index = 0; index < count; index++) {
            if (event.getPointerId(index) == pointerId) {
                return new FloatPoint(event.getX(index), event.getY(index));
            }
        }
        return null;
    }

    public void onUndoRedoChange(int undoCount, int redoCount) {
        Utils.logMessage("CanvasView", "!!!!!!!!!!!!!!!! UNDO/REDO CHANGE COUNT !!!!!!!!!!!!!!!!");
    }

    /**
     * Called by UndoManager when an undo (enabled false) or redo of opType id runs on the active
     * sheet; visible is true when the user asked for it. DrawCanvasView broadcasts it.
     */
    public void onLayerToggle(int id, boolean enabled, boolean visible) {
    }

    public void postAddHeart(String id) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.AddHeart));
        command.addArg(id);
        thread.post(command);
    }

    /**
     * Inverse of viewToVirtual, using canvasSize and the binder origin.
     */
    public void virtualToView(FloatPoint point) {
        int[] binderLocationOnView = getBinderLocationOnView();
        FloatSize size = canvasInfo.canvasSize;
        point.x = point.x * viewport.width / size.width;
        point.y = point.y * viewport.height / size.height;
        point.x += (float) binderLocationOnView[0];
        point.y += (float) binderLocationOnView[1];
    }

    public void onFooterSpeed(PanelPlayFooter footer) {}

    public void onSelectCopy(PanelSelect select) {}

    public void onTouchPanelTabFore(PanelTabFore fore) {
        if (hasPendingWork()) {
            return;
        }
        if (editMode == EditMode.None) {
            editMode = EditMode.Edit;
            BaseTool tool = toolSet.getCurrentTool();
            // When the current tool draws or makes shapes, the eraser goes first in toolPair;
            // otherwise the pen does.
            if (!tool.isDrawTool() && !tool.isShapeTool()) {
                toolPair[0] = penTool;
                toolPair[1] = eraserTool;
            } else {
                toolPair[0] = eraserTool;
                toolPair[1] = penTool;
            }
        } else {
            editMode = EditMode.None;
            // Leaving edit mode on a tablet also hides the ColChooserFS panel if it is showing.
            if (getActivity().isPad) {
                PanelBase chooser = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooserFS);
                if (chooser.visible) {
                    chooser.visible = false;
                }
            }
        }
        getPanelCtrl().changeLayout(null, null);
    }

    public void onTabMidUndo(PanelTabMid mid) {}

    public void onChatExtend(PanelChat chat) {
        if (hasPendingWork()) {
            return;
        }
        // Each extend request asks for 30 minutes.
        postExtendCanvas(30);
    }

    public void onColorPick(PanelColor color) {}

    public void onLayerAdd(PanelLayer layer) {}

    public void onToolSettings(PanelTool tool) {}

    public boolean canSelectLayer(PanelLayer layer, int index) {
        return false;
    }

    public boolean canSelectMaterial(PanelMaterial material, MaterialLoader.Category category, String materialId) {
        return false;
    }

    public void postAddPlaySheet(int sheetNumber, int playIndex) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.AddPlaySheet));
        command.addArg(Integer.valueOf(sheetNumber));
        command.addArg(Integer.valueOf(playIndex));
        thread.post(command);
    }

    public void postToggleChatPlayerCell(String peerId) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ToggleOpenChatPlayerCell));
        command.addArg(peerId);
        thread.post(command);
    }

    /**
     * Subtracts the binder origin, then scales by double-density canvas size over viewport size.
     * With a 500-wide viewport over a 1000-wide canvas, view x 250 past the origin becomes canvas
     * x 500.
     */
    public void viewToCanvas(FloatPoint point) {
        int[] binderLocationOnView = getBinderLocationOnView();
        point.x -= (float) binderLocationOnView[0];
        point.y -= (float) binderLocationOnView[1];
        FloatSize size = canvasInfo.canvasSizeDoubleDensity;
        point.x = point.x * size.width / viewport.width;
        point.y = point.y * size.height / viewport.height;
    }

    public void onFooterChat(PanelPlayFooter footer) {}

    public void onSelectCut(PanelSelect select) {}

    public void onTabMidRedo(PanelTabMid mid) {}

    public void onColorDropper(PanelColor color) {}

    public void onLayerDelete(PanelLayer layer) {}

    /**
     * Keeps shownIds free of duplicates with a linear scan.
     */
    public void addShownId(int viewId) {
        if (!containsShownId(viewId)) {
            shownIds.add(Integer.valueOf(viewId));
        }
    }

    public void canvasToView(FloatPoint point) {
        int[] binderLocationOnView = getBinderLocationOnView();
        FloatSize size = canvasInfo.canvasSizeDoubleDensity;
        point.x = point.x * viewport.width / size.width;
        point.y = point.y * viewport.height / size.height;
        point.x += (float) binderLocationOnView[0];
        point.y += (float) binderLocationOnView[1];
    }

    public void onTabMidSave(PanelTabMid mid) {}

    public void onColorChanged(PanelColor color) {}

    public void onLayerMerge(PanelLayer layer) {}

    public void onTabMidSettings(PanelTabMid mid) {}

    public void onLayerCopy(PanelLayer layer) {}

    public boolean containsShownId(int viewId) {
        for (int index = 0; index < shownIds.size(); index++) {
            if (shownIds.get(index).intValue() == viewId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The command thread and lifecycle are halted before the objects they drive are released, and
     * super.destroy() runs last.
     */
    @Override
    public void destroy() {
        thread.stopThread();
        secondThread.stopThread();
        // The digest web view is stopped, detached from its client and removed from the pane
        // before it is destroyed.
        if (digestWebViewRef != null) {
            Utils.logMessage("CanvasView", "digest web release");
            WebView web = digestWebViewRef.get();
            web.stopLoading();
            web.setWebViewClient(null);
            paneRef.get().removeView(web);
            web.removeAllViews();
            web.clearCache(false);
            web.destroy();
        }
        sheets.release();
        if (binderDocRef != null) {
            binderDocRef.get().releaseBuffers();
        }
        if (panelCtrlRef != null) {
            panelCtrlRef.get().destroy();
        }
        if (panelManager != null) {
            panelManager.release();
        }
        cancelTapTimer();
        touchTool = null;
        if (canvasData != null) {
            canvasData.release();
        }
        if (lastTool != null) {
            lastTool.reset();
        }
        selectionHandles.release();
        curveOverlay.release();
        super.destroy();
    }

    public void postAddChat(int messageId) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.AddChat));
        command.addArg(Integer.valueOf(messageId));
        thread.post(command);
    }

    public void onTabMidHelp(PanelTabMid mid) {}

    public void onLayerCut(PanelLayer layer) {}

    /**
     * Returns the viewport's origin in this view's coordinates: the BinderDoc's screen position
     * plus the viewport offset, minus this view's screen position. It needs the BinderDoc from
     * StartCanvas step 11, as every conversion helper does.
     */
    public int[] getBinderLocationOnView() {
        int[] viewLocation = new int[2];
        getLocationOnScreen(viewLocation);
        int[] binderLocation = new int[2];
        getBinderDoc().getLocationOnScreen(binderLocation);
        binderLocation[0] += (int) viewport.left;
        binderLocation[1] += (int) viewport.top;
        binderLocation[0] -= viewLocation[0];
        binderLocation[1] -= viewLocation[1];
        return binderLocation;
    }

    /**
     * Returns the part of the canvas now inside this view's frame, in double-density canvas
     * coordinates snapped to pixels. If none of it is visible, the empty intersection is returned
     * as is.
     */
    public FloatRect getRealRectOnView() {
        FloatRect rect = new FloatRect(0.0F, 0.0F, canvasInfo.canvasSizeDoubleDensity.width, canvasInfo.canvasSizeDoubleDensity.height);
        canvasToViewRect(rect);
        FloatRect visible = new FloatRect(0.0F, 0.0F, frame.width, frame.height).intersection(rect);
        if (!visible.isEmpty()) {
            viewToCanvasRect(visible);
            visible.snapToPixels(true);
        }
        return visible;
    }

    /**
     * One scale factor per axis from canvasSize to the viewport.
     */
    public FloatPoint getScaleVirtualToView() {
        FloatPoint scale = new FloatPoint();
        FloatSize size = canvasInfo.canvasSize;
        scale.x = viewport.width / size.width;
        scale.y = viewport.height / size.height;
        return scale;
    }

    @Override
    public void pause() {
        secondThread.pauseThread();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.pause();
    }

    public void postExtendCanvas(int minutes) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ExtendCanvas));
        command.addArg(Integer.valueOf(minutes));
        thread.post(command);
    }

    public void onLayerPaste(PanelLayer layer) {}

    @Override
    public void resume() {
        super.resume();
        secondThread.resumeThread();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void postToggleChatCell(int index) {
        Command command = Command.create(CanvasCommand.ordinalOf(CanvasCommand.ToggleOpenChatChatCell));
        command.addArg(Integer.valueOf(index));
        thread.post(command);
    }

    public void onLayerClear(PanelLayer layer) {}

    public void onLayerUp(PanelLayer layer) {}

    @Override
    public void hideKeyboard() {
        getPanelCtrl().updatePanelStates(null, -1);
        PopupBase top = getPopupCtrl().getPopupTop();
        if (top != null) {
            top.onBackdropTap();
        }
    }

    @Override
    public void onReceiverEnd() {
        if (hasCloser()) {
            return;
        }
        Utils.logMessage("CanvasView", "!!!!!!!!!!!!!!!! RECEIVER END MESSAGE !!!!!!!!!!!!!!!!");
        setCloser(ViewAction.AlertOk, Integer.valueOf(R.string.canvas_close_alert_receiver_end_message));
    }

    @Override
    public void onWatcherChanged() {
        watcherDirty = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode()) {
            return;
        }
        if (sheets != null) {
            canvasSize.set(w, h);
            int screenOrientation = getActivity().getDisplayRotation();
            if (orientation != screenOrientation) {
                orientation = screenOrientation;
                relayoutCanvas(w, h);
            }
            layoutViews();
            Utils.logMessage("CanvasView", "onSizeChanged(w=" + w + "/h=" + h + ")");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_UP:
                // ACTION_UP with no tracked gesture still resets, clearing any partial state.
                cancelTapTimer();
                switch (touchMode) {
                    case Single:
                    case Pinch:
                        onTouchUp(event);
                        return isTouching();
                    default:
                        resetTouch();
                        return isTouching();
                }
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                break;
            default:
                break;
        }
        return isTouching();
    }

    @Override
    public void onPong() {
        pongReceived = true;
    }

    @Override
    public void onCancelInput() {
        if (hasPendingWork()) {
            return;
        }
        postClosePopup(false, null);
    }

    public void setTouchMode(TouchMode mode) {
        touchMode = mode;
    }

    // Steps through closing the canvas once a close was requested
    @Override
    public void onFinishUpdate() {
        if (this.closer == null) {
            return;
        }
        // Steps that do not set nextStep go to 100, the shared closing path. Waiting steps return,
        // and a callback moves step on.
        int nextStep = 100;
        switch (this.closer.step) {
            case 0: {
                // Closing waits until no work is pending and no edit target is active.
                if (hasPendingWork()) {
                    return;
                }
                if (editTarget != EditTarget.None) {
                    return;
                }
                getBaseManager().relaunching = false;
                thread.interval = 80;
                getBaseManager().setInterval(80);
                ViewAction action = (ViewAction) this.closer.getArg(0);
                // AlertOk shows its alert at 10, AppVersion its alert at 40 and RelaunchCanvas
                // stores the target at 30. Any other action, such as BlockUser, goes straight to
                // 100.
                switch (action) {
                    case AlertOk:
                        nextStep = 10;
                        break;
                    case AppVersion:
                        nextStep = 40;
                        break;
                    case RelaunchCanvas:
                        // Set directly and returned, so step 30 runs on the next call.
                        this.closer.step = 30;
                        return;
                    default:
                        break;
                }
                break;
            }
            case 30: {
                // Writes the new canvas into the current delivery's relaunch fields, which
                // EndCanvas copies into the delivery for the next MainActivity.
                PropertyBag args = (PropertyBag) this.closer.getArg(1);
                String newCanvasId = args.getString("canvas_id");
                CanvasMode newCanvasMode = (CanvasMode) args.get("canvas_mode");
                String newCanvasJs = args.getString("canvas_js");
                String newInitialSetLayersJs = args.getString("initial_set_layers_js");
                DeliveryData delivery = getActivity().delivery;
                delivery.relaunchCanvasId = newCanvasId;
                delivery.relaunchCanvasMode = newCanvasMode;
                delivery.relaunchCanvasJs = newCanvasJs;
                delivery.relaunchInitialSetLayersJs = newInitialSetLayersJs;
                break;
            }
            case 10: {
                int messageId = (Integer) this.closer.getArg(1);
                PropertyBag args = new PropertyBag();
                args.putObject("body_rid", messageId);
                args.putInt("ok_rid", R.string.label_ok);
                args.putObject("cancelable", false);
                this.closer.step++;
                // The alert callback jumps to 100, so step 11 idles until the alert closes.
                getBaseManager().alert(args, new CallbackHolder(null) {
                    @Override
                    public void handleCode(int code, Object context) {
                        CanvasView.this.closer.step = 100;
                    }
                });
                return;
            }
            case 11:
            case 41:
                return;
            case 40:
                this.closer.step++;
                // The app-version alert is shown from the activity handler, and its callback also
                // jumps to 100.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object context) {
                        int messageId = (Integer) CanvasView.this.closer.getArg(1);
                        CanvasView.this.getBaseManager().showAppVerAlert(0, messageId, new CallbackHolder(null) {
                            @Override
                            public void handle(Object context) {
                                CanvasView.this.closer.step = 100;
                            }
                        });
                    }
                });
                return;
            case 100: {
                // Steps 100 to 113 run in order: progress view, closing all popups, closing the
                // receiver, waiting on sheets, stopping the API and draining it, clearing toasts
                // and stroke toasts, then onCloseFinished and EndCanvas.
                this.closer.step++;
                String label = getResources().getString(R.string.label_closing_canvas);
                getProgressView().show(label, new CallbackHolder(null) {
                    @Override
                    public void handle(Object context) {
                        CanvasView.this.closer.step++;
                    }
                });
                return;
            }
            case 101:
            case 103:
            case 110:
            case 112:
                return;
            case 102:
                this.closer.step++;
                getPopupCtrl().closePopup(true, new CallbackHolder(null) {
                    @Override
                    public void handle(Object context) {
                        CanvasView.this.closer.step++;
                    }
                });
                return;
            case 104:
                this.closer.step++;
                getBaseManager().receiverJob.requestClose(new CallbackHolder(null) {
                    @Override
                    public void handle(Object context) {
                        CanvasView.this.closer.step++;
                    }
                });
                return;
            case 105:
                Utils.logMessage("CanvasView", "(CLOSER) RECEIVER WAIT");
                return;
            case 106:
                // Checked on every call until no sheet reports a change.
                if (this.sheets.anyChanged()) {
                    Utils.logMessage("CanvasView", "(CLOSER) ACTION WAIT");
                    return;
                }
                nextStep = this.closer.step + 1;
                break;
            case 107:
                getBaseManager().api.stop();
                nextStep = this.closer.step + 1;
                break;
            case 108:
                // Checked on every call until api.getCount() reaches 0 after the stop at 107.
                if (getBaseManager().api.getCount() == 0) {
                    nextStep = this.closer.step + 1;
                    break;
                }
                return;
            case 109:
                this.closer.step++;
                getToastView().enqueueErase(new CallbackHolder(null) {
                    @Override
                    public void handle(Object context) {
                        CanvasView.this.closer.step++;
                    }
                });
                return;
            case 111:
                if (strokeToastRef != null) {
                    this.closer.step++;
                    strokeToastRef.get().enqueueClearAll(new CallbackHolder(null) {
                        @Override
                        public void handle(Object context) {
                            CanvasView.this.closer.step++;
                        }
                    });
                    return;
                }
                // Without stroke toasts, step skips 112 and goes from 111 to 113.
                nextStep = this.closer.step + 2;
                break;
            case 113:
                onCloseFinished((ViewAction) this.closer.getArg(0));
                postEndCanvas();
                // Step becomes 114, which the default case ignores, so EndCanvas is posted only
                // once.
                nextStep = this.closer.step + 1;
                break;
            default:
                return;
        }
        this.closer.step = nextStep;
    }

    @Override
    public boolean hasPendingWork() {
        // The non-short-circuit | evaluates every check. Any sheet change, panel drag,
        // second-thread job or tracked touch counts as pending.
        return super.hasPendingWork() | sheets.anyChanged() | panelManager.isBusy() | secondThread.isBusy() | isTouching();
    }

    @Override
    public void onUpdate() {
        sheets.refreshAll();
        if (panelCtrlRef != null) {
            getPanelCtrl().processMessage();
        }
        if (panelManager != null) {
            panelManager.process();
        }
        updateLapTime();
        Command command = thread.get(0);
        if (command != null) {
            // Type numbers that CanvasCommand maps to null are skipped here.
            CanvasCommand type = CanvasCommand.fromIndex(command.type);
            if (type != null) {
                switch (type) {
                    case StartCanvas:
                        runStartCanvasStep(command);
                        return;
                    case EndCanvas:
                        runEndCanvasStep(command);
                        return;
                    case ClosePopup:
                        runClosePopupStep(command);
                        return;
                    case AddPlaySheet:
                        runAddSheetStep(command);
                        return;
                    case CompositeSheet:
                        runCompositeSheetStep(command);
                        return;
                    case AddFollow:
                        runAddFollowStep(command);
                        return;
                    case RemoveFollow:
                        runRemoveFollowStep(command);
                        return;
                    case AddHeart:
                        runAddHeartStep(command);
                        return;
                    case ShareCanvas:
                        runShareCanvasStep(command);
                        return;
                    case UpdateWatcherNum:
                        runUpdateWatcherNumStep(command);
                        return;
                    case LoadCommentList:
                        runLoadCommentStep(command);
                        return;
                    case SendComment:
                        runSendCommentStep(command);
                        return;
                    case DeleteComment:
                        runDeleteCommentStep(command);
                        return;
                    case AddChat:
                        runAddChatStep(command);
                        return;
                    case ToggleFollow:
                        runToggleFollowStep(command);
                        return;
                    case ExtendCanvas:
                        runExtendCanvasStep(command);
                        return;
                    case RelaunchCanvas:
                        runRelaunchStep(command);
                        return;
                    case ToggleOpenChatPlayerCell:
                        runToggleChatPlayerStep(command);
                        return;
                    case BlockUserLive:
                        runBlockUserStep(command);
                        return;
                    case ToggleOpenChatChatCell:
                        runToggleChatCellStep(command);
                        return;
                    default:
                        return;
                }
            }
        } else {
            onStart();
            onEnd();
            checkPing();
        }
    }

    /**
     * Valid only after StartCanvas step 11 has set the reference.
     */
    public BinderDoc getBinderDoc() {
        return binderDocRef.get();
    }

    public PanelCtrl getPanelCtrl() {
        return panelCtrlRef.get();
    }

    public PlaceModal getPlaceModal() {
        return placeModalRef.get();
    }

    public enum TouchMode {
        None,
        Single,
        Pinch,
        PinchWait,
        Other
    }

    public enum EditMode {
        None,
        Edit,
        Full
    }

    public enum EditTarget {
        None,
        CopyLayer,
        CutLayer,
        TranscriptionMaterial,
        TranscriptionImage,
        EditCurve
    }

    /**
     * Each error carries the string resource shown in the close alert; this class sets only
     * AppVersion, GetData and BrokenDatabase.
     */
    public enum LaunchError {
        AppVersion(R.string.err_body_launch_canvas_appver),
        GetData(R.string.err_body_launch_canvas_get_data),
        VerifyToken(R.string.err_body_launch_canvas_verify_token),
        ServerResponse(R.string.err_body_launch_canvas_server_response),
        OverEntry(R.string.err_body_launch_canvas_over_entry),
        UserBlock(R.string.alert_body_blocked_me),
        MutualFollow(R.string.alert_body_cannot_open_mutual_follow),
        BrokenDatabase(R.string.alert_body_broken_database);

        public int resId;

        LaunchError(int resId) {
            this.resId = resId;
        }
    }

    /**
     * The ordinal is the command's type number, so reordering the constants changes which step
     * method a queued number reaches.
     */
    private enum CanvasCommand {
        StartCanvas,
        EndCanvas,
        ClosePopup,
        AddPlaySheet,
        CompositeSheet,
        AddFollow,
        RemoveFollow,
        AddHeart,
        ShareCanvas,
        UpdateWatcherNum,
        LoadCommentList,
        SendComment,
        DeleteComment,
        AddChat,
        ToggleFollow,
        ExtendCanvas,
        RelaunchCanvas,
        ToggleOpenChatPlayerCell,
        BlockUserLive,
        ToggleOpenChatChatCell;

        public static int ordinalOf(CanvasCommand command) {
            return command.ordinal();
        }

        /**
         * Indexes of 100 or more give null.
         */
        public static CanvasCommand fromIndex(int index) {
            if (index < 100) {
                return values()[index];
            }
            return null;
        }
    }

    public enum CanvasMode {
        DrawLive,
        DrawLocal,
        PlayLive,
        PlayPast,
        PlayLocal,
        PlayDigest,
        PlayAuto
    }
}
