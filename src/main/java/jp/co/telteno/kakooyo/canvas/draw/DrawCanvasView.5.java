package jp.co.telteno.kakooyo.canvas.draw;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.ClearSelectionOp;
import jp.co.telteno.kakooyo.canvas.edit.command.LiveEndOp;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

/**
 * Each run*Step method is re-entered with the same Command and switches on c.step. Steps that
 * start async work move c.step to a waiting value first, and the callback moves it on. The command
 * ends with thread.advance(c).
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener{

    private enum GalleryKind {
        GalleryPicture,
        GalleryBackground,
        GalleryAccessory,
        GalleryEffect,
    };

    // ------------------------------------------------------------------------
    //          ツール
    // ------------------------------------------------------------------------

    public WeakReference<ToolBar> toolBarRef;


    // ------------------------------------------------------------------------
    //          モード
    // ------------------------------------------------------------------------
    public int mode;

    // 指定以外の表示中パネル (Layer/Material/Chat) を隠し、隠したものを hidden に追加する。
    private void hidePanelsExcept(PanelCtrl.PanelType exception,
                                  List<PanelCtrl.PanelType> hidden) {

        // Only these three panels are considered. The hidden list is appended to and never
        // cleared, so a reused list keeps entries from earlier calls.
        PanelCtrl.PanelType[] types = new PanelCtrl.PanelType[] {
                PanelCtrl.PanelType.Layer,
                PanelCtrl.PanelType.Material,
                PanelCtrl.PanelType.Chat,
        };

        for (int i = 0; i < types.length; i++) {
            PanelCtrl.PanelType t = types[i];
            if (t == exception) continue;
            if (getPanelCtrl().isPanelVisible(t)) {
                getPanelCtrl().findPanel(t).visible = false;
                hidden.add(t);
            }
        }

    }

    public int drawHeight;

    public BrushStore drawState2 = new BrushStore();

    /**
     * 自動保存のステップを進めるメソッド。
     * @param isStart falseだったら終了時に thread.advance() する。
     * @return isStart が true で保存が終了した場合に true、それ以外は false
     */
    private boolean advanceSaveSequence(Command c, boolean isStart) {

        // Steps 1, 3, 6, 9 and 11 have no case and return false. Repeated calls while a callback
        // is pending therefore do nothing until that callback moves the step on.
        switch (c.step) {
            case 0:
                if (!isStart) {
                    c.step++;
                    // Outside start mode, the sequence waits at step 1 for a zero-delay callback
                    // before checking for pending work.
                    RestoreSelectionAction.scheduleDelay(0, new CallbackHolder(c) {
                        @Override
                        public void handle(Object obj) {
                            Command c = (Command) obj;
                            c.step++;
                        }
                    });
                    return false;
                }

                // In start mode the zero-delay wait through step 1 is skipped, and the check in
                // step 2 runs on the next call.
                c.step += 2;
                return false;

            case 2:
            {
                // 保存待ちが無ければ保存しない。
                Sheet s = sheets.getCurrentSheet();

                // A pendingCount of zero means nothing is waiting to be saved, so no busy state or
                // progress view is shown.
                if (s != null && s.pendingCount != 0) {
                    Utils.logMessage("DrawCanvasView", " **** AUTO SAVE ****");
                    getBaseManager().setBusy(true);
                    String p = getResources().getString(R.string.label_auto_saving);
                    c.step++;
                    getProgressView().show(p,
                            new CallbackHolder(c) {
                                @Override
                                public void handle(Object obj) {
                                    Command c = (Command)obj;
                                    c.step++;
                                }
                            });
                    return false;
                }

                if (!isStart) {
                    thread.advance(c);
                    return false;
                }
                // In start mode the caller gets true instead of a thread.advance call, meaning the
                // sequence is over with nothing saved.
                return true;
            }

            case 4:
                // isIdle() が true の間はこのステップに留まる。
                if (sheets.getCurrentSheet().tileCache.isIdle()) {
                    return false;
                }

                c.step++;
                return false;

            case 5:
                {
                    Sheet cs = sheets.getCurrentSheet();

                    // ステージ(1)
                    // 保存段階
                    ValueUpdater v = new ValueUpdater() {
                        @Override
                        public void update(float progress, CallbackHolder holder) {
                            // Saving fills 0 to 80 percent of the bar, release sets 90 and the
                            // thumbnail sets 100. For example, progress 0.5 shows 40.
                            getProgressView().setProgress((int)(80 * progress), holder);
                        }
                    };
                    c.step++;
                    cs.requestSave(canvasId, null, v,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {
                                    Sheet s = sheets.getCurrentSheet();
                                    s.pendingCount = 0;

                                    Command c = (Command)obj;
                                    c.step++;
                                }
                            });
                }
                return false;

            case 7:
                // ステージ(2)
                sheets.getCurrentSheet().release();

                {
                    getProgressView().setProgress(90, null);
                }
                c.step++;

                return false;

            case 8:
                // ステージ(3)
                // サムネイル保存
                {
                    Sheet cs = sheets.getCurrentSheet();

                    // The thumbnail width is 64 dp converted to pixels, and the cast drops
                    // fractions. For example, density 2.0 gives 128 and density 1.33 gives 85.
                    int outWidth = (int) (64 * getResources().getDisplayMetrics().density);

                    c.step++;

                    cs.requestThumbSave(canvasId, outWidth, null,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {
                                    getProgressView().setProgress(100, null);

                                    Command c = (Command)obj;
                                    c.step++;
                                }
                            });
                }

                return false;

            case 10:
                c.step++;
                getProgressView().hide(new CallbackHolder(c) {
                    @Override
                    public void handle(Object obj) {
                        Command c = (Command)obj;
                        c.step++;
                    }
                });
                return false;

            case 12:
                {
                    Sheet s12 = sheets.getCurrentSheet();
                    // The sequence always ends with pendingCount at zero and busy cleared.
                    s12.pendingCount = 0;
                    getBaseManager().setBusy(false);
                }
                if (!isStart) {
                    thread.advance(c);
                    return false;
                }
                return true;
        }

        return false;
    }

    private DrawCanvasView asDrawCanvas() {
        return this;
    }

    private void refreshToolBar() {
        if (strokeToastRef != null) {
            strokeToastRef.get().dismiss();
        }
    }

    /**
     * Closing a canvas: local canvases save, verify and write a thumbnail (steps 10 to 17), while
     * live ones send LiveEndOp and pause (steps 50 to 56). Both normally meet at step 100. A
     * failed save or verify goes to step 20 and ends at step 25 instead.
     */
    private void runEndStep(Command c) {
        switch (c.step) {
            case 0:
                getBaseManager().setBusy(true);
                // Modes other than DrawLocal and DrawLive leave the step at 0, with busy already
                // set.
                switch (canvasMode) {
                    default:
                        return;
                    case DrawLocal:
                        c.step = 10;
                        return;
                    case DrawLive:
                        c.step = 50;
                        return;
                }

            case 10: // LOCAL
            {
                if (lastError != null) {
                    // アラートはすでに出ている。
                    c.step = 100;
                    return;
                }

                // Selection のクリア
                Sheet s = sheets.getCurrentSheet();
                if (s != null) {
                    ClearSelectionOp op = new ClearSelectionOp();
                    op.attach(this, s.viewId);
                    c.step++;
                    s.tileCache.queueSend(canvasId, op,
                            new CallbackHolder(c) {
                                @Override
                                public void handle(Object obj) {
                                    Command c = (Command) obj;
                                    c.step++;
                                }
                            });
                    return;
                }
                // With no current sheet the waiting step is skipped. Steps 12, 15 and 50 follow
                // the same pattern.
                c.step += 2;
            }
            return;

            case 11: // LOCAL
            case 13: // LOCAL
            case 16: // LOCAL
                return;

            case 12: // LOCAL
            {
                Sheet s = sheets.getCurrentSheet();
                if (s != null) {
                    ValueUpdater v = new ValueUpdater() {
                        @Override
                        public void update(float progress, CallbackHolder holder) {
                            getProgressView().setProgress((int)(80 * progress), holder);
                        }
                    };
                    c.step++;
                    s.requestSave(canvasId, null, v, new CallbackHolder(c) {
                        @Override
                        public void handleFlag(boolean normal,  Object obj) {
                            Command c = (Command)obj;
                            // A failed save skips verification and goes to the error dialog at
                            // step 20. Only a save that also verifies clears pendingCount and
                            // continues to step 14.
                            if (!normal) {
                                c.jumpTo(20);
                                return;
                            }

                            // verify
                            sheets.getCurrentSheet().requestVerify(canvasId, null,
                                    new CallbackHolder(c) {
                                        @Override
                                        public void handleFlag(boolean normal, Object obj) {
                                            Command c = (Command)obj;
                                            if (normal) {
                                                Sheet s2 = sheets.getCurrentSheet();
                                                s2.pendingCount = 0;
                                                c.step++;
                                            }
                                            else {
                                                c.jumpTo(20);
                                                return;
                                            }
                                        }
                                    });
                        }
                    });

                    return;
                }
                c.step += 2;
            }
            return;

            case 14: // LOCAL
            {
                Sheet s = sheets.getCurrentSheet();
                if (s != null) {
                    s.release();
                    getProgressView().setProgress(90, null);
                }
                c.step++;
            }
            return;

            case 15: // LOCAL
            {
                // サムネイル保存
                Sheet s = sheets.getCurrentSheet();

                if (s != null) {
                    int outWidth = (int) (64 * getResources().getDisplayMetrics().density);
                    c.step++;

                    s.requestThumbSave(canvasId, outWidth, null,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {

                                    getProgressView().setProgress(100, null);

                                    Command c = (Command)obj;
                                    c.step++;
                                }
                            });

                    return;
                }
                c.step += 2;
            }
            return;

            case 17: // LOCAL
            {
                c.step = 100;
            }
            return;

            case 20:// エラー処理
            {
                PropertyBag args = new PropertyBag();
                args.putInt("body_rid", R.string.alert_body_error_local_canvas_close);
                args.putInt("ok_rid", R.string.label_yes);
                args.putInt("cancel_rid", R.string.label_no);
                args.putBoolean("cancelable", false);

                c.step++;
                getBaseManager().showDialog(args, new CallbackHolder(c) {
                    @Override
                    public void handleCode(int code, Object obj) {
                        Command c = (Command) obj;
                        // Only code 1 goes on to trimming action.tmp. Any other code finishes the
                        // command here, so neither step 25 nor step 100 runs.
                        if (code == 1) {
                            c.step++;
                            return;
                        }
                        c.finish();
                    }
                });
            }
            return;

            case 21:
            case 24:
                // ダイアログ/プログレスの完了を待つ。
                return;

            case 22: // LOCAL
            {

                {
                    // The path is dataDir/canvas/canvasId/action.tmp.
                    StringBuffer sb = new StringBuffer(getBaseManager().getSettings().dataDir);
                    sb.append(File.separator);
                    sb.append("canvas");
                    sb.append(File.separator);
                    sb.append(canvasId);
                    sb.append(File.separator);
                    sb.append("action.tmp");
                    String actionTmpPath1 = sb.toString();
                    // sb is appended to in place, so the first path must be read out before ".1"
                    // is added. The shortened copy is written to action.tmp.1 in the same folder.
                    String actionTmpPath2 = sb.append(".1").toString();

                    // action.tmp の末尾 16 バイトを取り除き、アクション数を減らす。
                    {
                        // The original is deleted and replaced only after the shortened copy
                        // succeeds, and actionCount drops by exactly one for the 16 bytes cut, so
                        // file and count stay in step. If the copy fails, the original file and
                        // the count are left unchanged.
                        if (FileUtil.copyFileRange(actionTmpPath1, 0, FileUtil.fileSize(actionTmpPath1) - 16, actionTmpPath2)) {
                            FileUtil.deleteRecursive(actionTmpPath1);
                            FileUtil.renameFile(actionTmpPath2, actionTmpPath1);
                            Sheet s = sheets.getCurrentSheet();
                            if (s != null) {
                                s.actionCount--;
                            }
                        }
                    }
                }
                c.step++;
            }
            return;

            case 23:
            {
                {
                    c.step++;
                    getProgressView().hide(new CallbackHolder(c) {
                        @Override
                        public void handle(Object obj) {
                            Command c = (Command) obj;
                            c.step++;
                        }
                    });
                }
            }
            return;

            case 25:
            {
                // This error path ends here without reaching step 100, so drawState2.saveAll is
                // not run.
                closer = null;
                getBaseManager().setBusy(false);

                startPending = true;
                thread.advance(c);
            }
            return;

            case 50: // LIVE
            {
                Sheet s = sheets.getCurrentSheet();
                if (s != null) {
                    LiveEndOp op = new LiveEndOp();
                    op.attach(this, s.viewId);
                    op.normalEnd = true;
                    // A close caused by BlockUser is sent as an abnormal end. Every other reason
                    // counts as normal.
                    if ((ViewBase.EndReason) c.getArg(0) == ViewBase.EndReason.BlockUser) {
                        op.normalEnd = false;
                    }

                    c.step++;
                    s.tileCache.queueSend(canvasId, op,
                            new CallbackHolder(c) {
                                @Override
                                public void handle(Object obj) {
                                    Command c = (Command) obj;
                                    c.step++;
                                }
                            });

                    return;
                }
                c.step += 2;
            }
            return;

            case 51: // LIVE
            case 53: // LIVE
                return;

            case 52: // LIVE
            {
                // Without the permission the load is skipped, and the step jumps straight to the
                // pause at step 54.
                if (getBaseManager().permissions.check(CallbackHolder.REQUIRED_PERMISSION)) {
                    c.step++;
                    getBaseManager().loader.load(new CallbackHolder(c) {
                        @Override
                        public void handle(Object obj) {
                            Command c = (Command) obj;
                            c.step++;
                        }
                    });
                    return;
                }

                c.step += 2;
            }
            return;

            case 54: // LIVE
            {
                // 一定時間待ってから次のステップに進む。
                long nowMs = System.currentTimeMillis();
                c.data.putLong("wait_time", nowMs);
                c.step++;

            }
            return;

            case 55: // LIVE
            {
                long t1 = c.data.getLong("wait_time");
                // Step 55 is re-entered until more than 1000 ms have passed since step 54 stored
                // the time.
                if (System.currentTimeMillis() - t1 > 1000L) {
                    c.step++;
                }
            }
            return;

            case 56: // LIVE
            {
                c.step = 100;
                return;
            }

            case 100: {
                // Both local and live closes finish here, and drawState2 is saved before the
                // command ends.
                drawState2.saveAll(true);
                thread.advance(c);
                return;
            }
        }
    }

    private void runClosePopupStep(Command c) {
        switch (c.step) {
            case 0: {
                c.step++;

                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                            @Override
                            public void handle(Object obj) {
                                Command c = (Command) obj;

                                // Arg 0 is the tool to show. Selection and the panel refresh are
                                // skipped when that tool is already current.
                                ToolManager.ToolId toolId = (ToolManager.ToolId) c.getArg(0);

                                // 現在のツールと異なる場合のみ切り替える。
                                BaseTool t = toolSet.getCurrentTool();
                                ToolManager.ToolId showingTool = t != null ? t.toolId : null;

                                if (showingTool != toolId) {
                                    toolSet.select(toolId);

                                    t = toolSet.getCurrentTool();
                                    // Tools that allow selection or direct touch become penTool.
                                    // Otherwise only an eraser-mode tool becomes eraserTool, and
                                    // any other tool leaves both unchanged.
                                    if (t.isSelectionAllowed(true) || t.isDirectTouch()) {
                                        penTool = toolId;
                                    } else {
                                        if (t.isEraserMode()) {
                                            eraserTool = toolId;
                                        }
                                    }

                                    PanelBrush pb = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
                                    pb.refresh();

                                    getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool).onLayoutChanged(-1);
                                }
                                // The step advances even when no tool switch was needed, so step 2
                                // always runs.
                                c.step++;
                            }
                        });

            }
            return;

            case 1:
                return;

            case 2: {
                // 選択パネルのレイアウトに切り替える。
                List<PanelCtrl.PanelType> openings = new ArrayList<>();
                openings.add(PanelCtrl.PanelType.Select);

                getPanelCtrl().changeLayout(openings, null);

                thread.advance(c);
                return;
            }
        }
    }

    private void runAddSheetStep(Command c) {
        switch (c.step) {
            case 0:
                // If the toolbar is already showing, the command ends at once without touching the
                // busy state.
                if (toolBarRef.get().isShowing) {
                    break;
                }

                getBaseManager().setBusy(true);
                c.step++;
                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                            @Override
                            public void handle(Object obj) {
                                // The command is passed on as obj to the inner callback. That
                                // callback moves step 1 to 2 only after show completes.
                                toolBarRef.get().show(new CallbackHolder(obj) {
                                    @Override
                                    public void handle(Object obj) {
                                        getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool).onLayoutChanged(-1);

                                        Command c = (Command) obj;
                                        c.step++;
                                    }
                                });
                            }
                        });
                return;

            case 1:
                // show 完了を待つケース
                return;

            case 2:
                getBaseManager().setBusy(false);
                break;

            default:
                return;
        }
        thread.advance(c);
    }

    private void runCompositeSheetStep(Command c) {
        switch (c.step) {
            case 0:
                // This mirrors runAddSheetStep but hides the toolbar. If the toolbar is already
                // closed, the command ends without calling closeCanvas, even when a tool was
                // passed.
                if (!toolBarRef.get().isShowing) {
                    Utils.logMessage("DrawCanvasView", "************************** ALREADY CLOSE !!");
                    break;
                }

                getBaseManager().setBusy(true);
                c.step++;
                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                    @Override
                    public void handle(Object obj) {
                        toolBarRef.get().hide(new CallbackHolder(obj) {
                            @Override
                            public void handle(Object obj) {
                                getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool).onLayoutChanged(-1);

                                Command c = (Command) obj;
                                c.step++;
                            }
                        });
                    }
                });
                return;

            case 1:
                // クローズ完了を待つケース
                return;

            case 2: {
                getBaseManager().setBusy(false);

                ToolManager.ToolId newToolId = (ToolManager.ToolId) c.getArg(0);
                // A null arg 0 only hides the toolbar.
                if (newToolId != null) {
                    closeCanvas(newToolId);
                }
                break;
            }

            default:
                return;
        }
        thread.advance(c);
    }

    private void runAddFollowStep(Command c) {
        switch (c.step) {
            case 0:
                c.step++;
                // Step 1 waits for the scheduled callback even with a delay of 0.
                RestoreSelectionAction.scheduleDelay(0, new CallbackHolder(c) {
                    @Override
                    public void handle(Object obj) {
                        Command c = (Command) obj;
                        c.step++;
                    }
                });
                return;

            case 1:
                return;

            case 2: {
                getBaseManager().setBusy(true);
                Sheet sheet = sheets.getCurrentSheet();
                {
                    // Arg 0 must be a non-null Integer. If no layer has that id, the first layer
                    // is used, so the sheet needs at least one layer.
                    sheet.currentLayerId = (Integer) c.getArg(0);

                    // 指定レイヤーが無ければ先頭のレイヤーにする。
                    if (sheet.findLayerById(sheet.currentLayerId) == null) {
                        sheet.currentLayerId = sheet.getLayerAt(0).layerId;
                    }

                    // A non-zero pendingCount is what makes the auto-save in advanceSaveSequence
                    // actually save.
                    sheet.pendingCount++;
                }

                c.step++;
                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                            @Override
                            public void handle(Object obj) {
                                Command c = (Command) obj;
                                List<PanelCtrl.PanelType> list = new ArrayList<>();
                                list.add(PanelCtrl.PanelType.Layer);
                                list.add(PanelCtrl.PanelType.Select);
                                getPanelCtrl().changeLayout(list, -1);

                                PanelLayer pl2 = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);

                                // Arg 1 must be a non-null Boolean. When it is true, the list
                                // selects the position of the id from arg 0, not of the fallback
                                // layer.
                                boolean sync = (Boolean) c.getArg(1);

                                if (sync) {
                                    int layerId = (Integer) c.getArg(0);
                                    int pos = sheets.getCurrentSheet().indexOfLayer(layerId);
                                    pl2.viewRef.get().selectIndex(pos);
                                }

                                c.step++;
                            }
                        });
                return;
            }

            case 3:
                return;

            case 4:
                // cancelHolder, if set, is dispatched before busy is cleared and the command ends.
                CallbackHolder h = c.cancelHolder;
                if (h != null) {
                    h.dispatch();
                }

                getBaseManager().setBusy(false);
                break;

            default:
                return;
        }

        thread.advance(c);
    }

}
