/*
 * Runs a drawing canvas view as a queue of step-by-step commands. Public methods and panel
 * callbacks build a Command from a DrawCommand code and its arguments, then post it to thread.
 * Each time onUpdate runs, it takes the command at position 0 and passes it to the matching step
 * method. That method switches on command.step and does one step's work. It then either advances
 * the step itself or leaves a callback to advance it, and calls thread.finish at the end. Shared
 * fields such as timer, editTarget, editMode, placeModalRef and the busy flag carry state between
 * steps. Undo records go to sheet.undoManager, and outgoing actions go to sheet.actionJob.
 */
package jp.co.telteno.kakooyo.canvas.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.util.AttributeSet;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.BrushAdd;
import jp.co.telteno.kakooyo.canvas.command2.BrushCreate;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAdd;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command.RegionClipAction;
import jp.co.telteno.kakooyo.canvas.command.ShapeSelectionUndoItem;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;
import jp.co.telteno.kakooyo.view.KKToastView;
import android.graphics.Bitmap;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.command.BrushTool;
import jp.co.telteno.kakooyo.canvas.command.LayerPropertyCommand;
import jp.co.telteno.kakooyo.canvas.command2.BrushAction;
import jp.co.telteno.kakooyo.canvas.command2.BrushTask;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.MoveLayerAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteTask;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.BrushEngine.ColorMode;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import java.io.InputStream;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityAction;
import jp.co.telteno.kakooyo.canvas.command.LayerLockUndoItem;
import jp.co.telteno.kakooyo.canvas.command.MagicWandUndoItem;
import android.view.View;
import java.io.File;
import java.util.Date;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.HttpCtrl;
import jp.co.telteno.kakooyo.canvas.command.AddLayerFullAction;
import jp.co.telteno.kakooyo.canvas.command.RemoveLayerOp;
import jp.co.telteno.kakooyo.canvas.command.SheetOwnerAction;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.Message;
import org.json.JSONArray;
import jp.co.telteno.kakooyo.canvas.command.ClearSelectionOp;
import jp.co.telteno.kakooyo.canvas.command.SetLayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.command2.LayerCellSelectOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.command2.LayerIndexTask;
import jp.co.telteno.kakooyo.canvas.command2.MaterialAdd;
import jp.co.telteno.kakooyo.canvas.command2.MaterialTask;
import jp.co.telteno.kakooyo.canvas.command.AddLayerAction;
import jp.co.telteno.kakooyo.canvas.command.FlattenLayerOp;
import jp.co.telteno.kakooyo.canvas.command.LayerListCommand;
import jp.co.telteno.kakooyo.canvas.command.SelectLayerOp;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.command.LoadMaterialAction;
import jp.co.telteno.kakooyo.canvas.command.MaterialWarpAction;
import jp.co.telteno.kakooyo.canvas.command.LayerVisibilityUndoItem;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.draw.placemodal.PlaceModal;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.canvas.command.BlendModeAction;
import jp.co.telteno.kakooyo.canvas.command.FillCommand;
import jp.co.telteno.kakooyo.canvas.command.LayerAlphaAction;
import jp.co.telteno.kakooyo.canvas.command.SetLayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerBlendModeOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerProperty;
import jp.co.telteno.kakooyo.model.Shape;
import android.view.LayoutInflater;
import jp.co.telteno.kakooyo.canvas.command.CopyLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.MoveLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.RegionTransformAction;
import jp.co.telteno.kakooyo.canvas.command2.PasteLayerAction;
import android.app.Activity;
import android.widget.Toast;
import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.canvas.command.SetFlagAction;
import jp.co.telteno.kakooyo.canvas.tool.RectResizeTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.canvas.draw.stroketoast.StrokeToastView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabBack;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabFore;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabMid;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChat;
import jp.co.telteno.kakooyo.canvas.panel.colchooser.PanelColChooser;
import jp.co.telteno.kakooyo.canvas.panel.colchooser.PanelColChooserFS;
import jp.co.telteno.kakooyo.canvas.panel.color.PanelColor;
import jp.co.telteno.kakooyo.canvas.panel.tool.PanelTool;

/**
 * Implements the tool, selection, colour-chooser and refresh listener interfaces. Nearly every
 * callback returns at once while hasPendingWork() is true. Otherwise it closes popups, changes the
 * panel layout or posts a command, so state changes run through the step methods and not inside
 * the callback itself.
 */
public class DrawCanvasView extends CanvasView
        implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {


    /**
     * Weak reference to the ToolBar that attach finds by id. The open and close toolbar steps and
     * the back and menu keys read it through get(), so they may only run after attach.
     */
    public WeakReference<ToolBar> toolBarRef;

    /**
     * Sheet id taken from the layr key of the join-canvas reply during a live launch. Step 58
     * activates the sheet with this viewId, or creates one with it. Step 64 builds the undo and
     * redo file prefixes from it.
     */
    public int mode;

    /**
     * Value of the resm key in the join reply. Zero makes a live launch send the initial
     * SheetOwnerAction, apply the initial layer list and show the time-limit popup. Any other
     * value keeps the progress view up with the resume text and sets dirty.
     */
    public int drawHeight;

    /**
     * Set at live launch step 76 when drawHeight is non-zero, cleared there otherwise.
     * onReceiverEnd turns a set flag into a FinishOnlineResume command and clears it.
     * onActivityResultEvent drops gallery results while it is true.
     */
    public boolean dirty;

    /**
     * Holds the active brush for each tool type and the active palette. It is loaded at launch
     * step 2 and saved with saveAll at launch step 92 and at close step 100. The preset, brush and
     * palette step methods read and change it.
     */
    public BrushStore brushStore = new BrushStore();

    public DrawCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ordinal of each constant is the request code that runLaunchGalleryStep passes to
     * startActivityForResult. onActivityResultEvent maps the code back through values(), so
     * reordering the constants changes which handler a returning picker reaches.
     */
    private enum GalleryKind {
        GalleryPicture, GalleryBackground, GalleryAccessory, GalleryEffect
    }

    /**
     * Milliseconds of the last remaining-time check for a live canvas. It stays zero until live
     * launch step 76 sets it, which keeps onShowStart from checking earlier.
     */
    private long lastActionTime;

    /**
     * Remaining minutes seen at the previous onShowStart check. Comparing it with the fresh value
     * decides whether a warning toast is due.
     */
    private int lastLeftMinutes;

    /**
     * Time of the last auto-save poll in onShowEnd, which polls at most once every 10 seconds.
     * While it is zero, onShowEnd returns at once, so auto-save stays off.
     */
    private long autoSaveTime;
    /**
     * Time the last auto-save was sent. onShowEnd compares the whole minutes since then with
     * autoSaveIntervalMinutes.
     */
    private long lastAutoSaveTime;
    /**
     * Read from the AutoSaveMin preference at local launch step 19. Zero leaves autoSaveTime
     * unset, so no auto-save is ever sent.
     */
    private int autoSaveIntervalMinutes;

    /**
     * Set only when launch step 92 completes. pause saves tool and panel state only while it is
     * true. Gallery results arriving while it is false are dropped with a toast.
     */
    private boolean active;

    /**
     * Progress timer for stepClearLayer. It is set in step 2 and cleared either by its own task
     * or by step 5.
     */
    private Timer timer;

    /**
     * Minute marks, largest first, at which onShowStart shows a remaining-time toast for a live
     * canvas. The first entry plus one and the last entry bound the range of previous values that
     * the check looks at.
     */
    private static final int[] DEFAULT_SIZES = new int[]{5, 1};

    /**
     * Clears an area of a layer. Argument 0 is the layer id and argument 1 the area; null or empty
     * means the whole render size. Argument 2 is passed to clearLayerArea and sent as keepAlpha. A
     * timer shows the progress view only if the work lasts over a second. The undo capture comes
     * before the clear, and the RegionClipAction is queued last, in step 7.
     */
    private void stepClearLayer(final Command com) {
        switch (com.step) {
            case 0: {
                // The step is raised to 1 before enqueueing. Later calls then sit in the waiting
                // case 1 until the enqueued callback moves the step to 2, whichever thread runs
                // it.
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            // Waiting for the force-stroke-undo callback to move the step to 2.
            case 1:
                break;
            case 2: {
                // タイマーを開始
                timer = new Timer();
                // If this task fires before step 5 cancels it, it shows the progress view and
                // clears timer itself. Step 5 then finds null and only calls hide.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        getProgressView().show(null, null);
                        timer = null;
                    }

                }, 1000);

                int srcIndex = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);

                Sheet sheet = sheets.getActiveSheet();

                // The id must name an existing layer, because its surface bitmap is read below
                // without a null check.
                Layer destLayer = sheet.findLayerById(srcIndex);

                LayerPasteOp op = new LayerPasteOp();
                op.attach(this, sheet.viewId);

                // 張り付け対象の範囲を求める。指定範囲が異常の場合はサイズ全体とする
                FloatRect targetRect;
                // Example: a null or empty area on a 1024 by 768 render gives the rect
                // 0,0,1024,768. A non-empty area is converted by copyToRenderRect first.
                targetRect = rc != null && !rc.isEmpty() ? sheet.copyToRenderRect(rc)
                                                   :
                        new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height);

                // The pixels inside targetRect are captured here, before step 3 clears them, which
                // is what gives undo the old content.
                op.captureRegion(srcIndex, destLayer.surface.getBitmap(), targetRect);
                sheet.undoManager.pushAddUndo(op, null);

                com.step++;
                return;
            }
            case 3: {
                int index = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);
                boolean followSrc = (boolean)com.getArg(2);

                Sheet sheet = sheets.getActiveSheet();

                sheet.clearLayerArea(index, rc, followSrc);

                // The composite is redrawn and the clip rect cleared only after the clear, because
                // the clear may still depend on them.
                sheet.drawComposite(null, null);
                sheet.setClipRect(null);

                com.step++;

                // On the activity handler, the Layer panel cell for the cleared layer is marked
                // active. If findCell returns null the cell is skipped, and the step still moves
                // from 4 to 5.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {

                    @Override
                    public void handle(Object arg) {
                        Command c = (Command)arg;
                        int index = (Integer)c.getArg(0);
                        PanelLayer layer = (PanelLayer)getPanelCtrl().findPanel(PanelType.Layer);
                        PanelLayerGridCell cell = layer.getGrid().findCell(index);
                        if (cell != null)
                            cell.setActive(true);
                        c.step++;
                    }

                });
            }
            break;
            // Waits for the posted cell update to move the step to 5.
            case 4:
                break;
            case 5:
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                com.step++;
                // hide runs whether or not the timer task already showed the view. Its callback
                // moves the step from 6 to 7.
                getProgressView().hide(new CallbackHolder(com) {

                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }

                });
                return;
            case 6:
                break;
            case 7: {
                Sheet sheet = sheets.getActiveSheet();
                int srcIndex = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);
                // A null area is sent as an empty FloatRect rather than as null.
                if (rc == null)
                    rc = new FloatRect();
                boolean followSrc = (boolean)com.getArg(2);

                // The action carries the layer id, the area and the flag. It is queued only after
                // the local clear, the composite redraw and the panel update have finished.
                RegionClipAction op = new RegionClipAction();
                op.attach(this, sheet.viewId);
                op.layerId = srcIndex;
                op.region = rc;
                op.keepAlpha = followSrc;
                sheet.actionJob.queueSend(canvasId, op, null);

                thread.finish(com);

                break;
            }
        }
    }

    /**
     * Discards the current selection. An undo record holding the saved selection is pushed, the
     * selection is reset, and the outline and clip are cleared. A Discard ShapeSelectionUndoItem
     * is then sent and the Select panel layout refreshed. With no selection, the method only
     * finishes the command.
     */
    private void stepDiscardSelection(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                Sheet sheet = sheets.getActiveSheet();
                if (sheet.selection.hasSelection()) {
                    RestoreSelectionAction ra = new RestoreSelectionAction();
                    ra.attach(this, sheet.viewId);
                    // A copy is saved before reset() so that undo can bring back the old
                    // selection.
                    ra.selectionData = sheet.selection.save();
                    // The undo record is pushed before reset, while the saved data still describes
                    // the selection being removed.
                    sheet.undoManager.pushAddUndo(ra, null);
                    sheet.selection.reset();
                    sheet.selection.drawOutline((Path)null);
                    sheet.setClipRect(null);

                    // 表層の編集用アンドゥバッファをクリアする
                    ShapeSelectionUndoItem op = new ShapeSelectionUndoItem();
                    op.attach(this, sheet.viewId);
                    op.shapeType = Selection.SelectMode.Discard;
                    // stepSelectLasso sends the same Discard item when a lasso leaves no
                    // selection.
                    sheet.actionJob.queueSend(canvasId, op, null);

                    // changeLayout gets just the Select panel, as in the magic wand and lasso
                    // steps, so that panel re-reads whether a selection exists.
                    List<PanelType> types = new ArrayList<PanelType>();
                    types.add(PanelType.Select);
                    getPanelCtrl().changeLayout(types, null);
                }
                thread.finish(com);
            }
        }
    }

    /**
     * Applies a palette preset. The arguments are the preset id and whether to record undo. An
     * unknown id, or the id already in use, skips to step 4, and the callback still runs.
     */
    private void stepSetDrawResPalette(final Command com) {
        // Steps: 0 hands off to the stroke-undo queue, 1 waits, 2 applies the preset, 3 waits for
        // the panel refresh, 4 dispatches the callback and finishes.
        switch (com.step) {
            case 0: {
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                String id = (String)com.getArg(0);
                PaintState srcState = paletteList.findByName(id);
                // The do-while(false) lets each check break to the shared step += 2 after the
                // loop. Only the path that applies the preset returns from inside it.
                do {
                    if (srcState == null)
                        break;
                    PaintState dstState = brushStore.getPalette();

                    // 同じIDのものを適用することは無し
                    if (srcState.name.equals(dstState.name))
                        break;

                    // アンドゥバッファに残す
                    if ((boolean)com.getArg(1)) {
                        // The PaletteEdit record is given dstState before copyFrom overwrites it,
                        // so the undo record is built from the palette as it was.
                        Sheet sheet = sheets.getActiveSheet();
                        PaletteEdit op = new PaletteEdit();
                        op.attach(this, sheet.viewId);
                        op.setPalette(dstState, false);
                        sheet.undoManager.pushAddUndo(op, null);
                    }

                    // copyFrom brings over the settings and the name is copied separately. The new
                    // name is what makes a repeated call with the same id match and skip.
                    dstState.copyFrom(srcState);
                    dstState.name = srcState.name;

                    // savePalette runs before the step moves on, so the stored palette already
                    // holds the new values when the panels refresh.
                    brushStore.savePalette();
                    com.step++;
                    // updatePanelStates is called with a null list and -1. The callback moves the
                    // step from 3 to 4.
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {

                        @Override
                        public void handle(Object arg) {
                            getPanelCtrl().updatePanelStates((List<PanelType>)null, -1);
                            ((Command)arg).step++;
                        }

                    });
                    return;
                } while (false);
            }
            // Reached only through a break. Adding 2 jumps from step 2 past the wait at 3 to step
            // 4, so the callback is still dispatched.
            com.step += 2;
            break;
            case 3:
                break;
            case 4: {
                // The optional callback is dispatched in every outcome, whether the preset was
                // applied or skipped.
                if (com.callback != null)
                    com.callback.dispatch();
                thread.finish(com);
            }
            break;
        }
    }

    /**
     * Applies brush preset argument 1 to tool type argument 0; argument 2 decides whether undo is
     * recorded. Besides copying the preset fields, it rebuilds the head and thumbnail bitmaps of
     * the tool's slot. It may also toast the material's Name. An unknown preset, or one whose
     * label is already active, skips to step 4.
     */
    private void stepSetDrawResBrush(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                ToolType toolType = (ToolType)com.getArg(0);
                String id = (String)com.getArg(1);

                BrushSettings3 srcSetting = brushList.find(id, toolType, LayerManager.FilterMode.NotHidden);
                do {
                    if (srcSetting == null)
                        break;
                    BrushSettings3 dstSetting = brushStore.getBrush(toolType);
                    // 同じIDのものを適用することは無し
                    if (srcSetting.label.equals(dstSetting.label))
                        break;

                    // アンドゥバッファに残す
                    if ((boolean)com.getArg(2)) {
                        Sheet sheet = sheets.getActiveSheet();
                        // BrushCreate receives dstSetting before its fields are overwritten below,
                        // so the undo record starts from the brush as it was.
                        BrushCreate op = new BrushCreate();
                        op.attach(this, sheet.viewId);
                        op.setBrush(dstSetting);
                        sheet.undoManager.pushAddUndo(op, null);
                    }

                    // label is copied first, so a later call with the same id matches and skips.
                    // Size, alpha, image path and opacity follow. The colour is copied only when
                    // the NotBrsAlpha preference, read through the application context, is false.
                    dstSetting.label = srcSetting.label;
                    dstSetting.size = srcSetting.size;
                    dstSetting.alpha = srcSetting.alpha;
                    dstSetting.imagePath = srcSetting.imagePath;
                    dstSetting.opacity = srcSetting.opacity;
                    // 設定によってはAlphaを変更しない
                    if (!Preferences.getBoolean(getActivity().getApplicationContext(), "NotBrsAlpha"))
                        dstSetting.color = srcSetting.color;

                    // 筆先サムネイルの更新
                    CanvasBitmaps part = brushStore.getSlot(toolType);
                    // The old slot bitmaps are recycled before the new ones are assigned, so
                    // nothing else may still be drawing them.
                    part.recycleBitmaps(); // 破棄
                    // 先端
                    BitmapCanvas brushBitmap = getBaseManager().brushEngine.createBrush(
                            toolType, srcSetting.imagePath, 100,
                            255,
                            srcSetting.opacity, 100, 0,
                            BrushSettings3.BrushPart.Head);
                    // Both bitmaps come from the preset's image path and opacity with 255 as the
                    // alpha argument. The head is made at size 100; the thumbnail is made at this
                    // dimension in pixels, with BrushPart.Thumb.
                    int toolThumbWH = getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
                    // サムネイル用に大きく作る
                    BitmapCanvas thumbnail = getBaseManager().brushEngine.createBrush(
                            toolType, srcSetting.imagePath, 100,
                            255,
                            srcSetting.opacity, toolThumbWH, 0,
                            BrushSettings3.BrushPart.Thumb);
                    // The slot takes bitmaps from copyBitmap(false) before both BitmapCanvas
                    // objects are released just below.
                    part.layerBitmap = brushBitmap.copyBitmap(false);
                    part.previewBitmap = thumbnail.copyBitmap(false);
                    brushBitmap.release();
                    thumbnail.release();

                    brushStore.saveBrush(toolType);

                    // The image path is also the key for a Stamp material lookup with
                    // FilterMode.None. If the material has a Name property, it is shown for 1000
                    // ms in a dark toast at the lower position.
                    MaterialLoader mat = getBaseManager().materialLoader.findItem(dstSetting.imagePath,
                            MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);
                    if (mat != null) {
                        String title = mat.properties.getString("Name");
                        if (title != null)
                            getToastView().enqueueShow(KKToastView.Theme.Dark,
                                    KKToastView.Position.Lower,
                                    title,
                                    1000);

                    }

                    com.step++;
                    // The Tool and Brush panel states are refreshed on the activity handler. The
                    // callback moves the step from 3 to 4.
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void handle(Object arg) {
                            List<PanelType> types = new ArrayList<PanelType>();
                            types.add(PanelType.Tool);
                            types.add(PanelType.Brush);
                            getPanelCtrl().updatePanelStates(types, -1);
                            ((Command)arg).step++;
                        }

                    });
                    return;
                } while (false);
            }
            // Reached only after a break. Adding 2 jumps from step 2 to step 4, so the callback
            // still dispatches.
            com.step += 2;
            break;
            case 3:
                break;
            case 4: {
                if (com.callback != null)
                    com.callback.dispatch();
                thread.finish(com);
            }
            break;
        }
    }

    /**
     * Adds the colour in argument 0 as a palette preset, unless findMatching already finds one.
     * The preset id is kept under prec_id. When the Palette panel is visible, its grid is updated
     * and scrolled to the preset. The preset is then applied through setDrawResPalette. A matched
     * preset skips the add and its undo record.
     */
    private void stepCreatePalettePreset(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                RgbColor srcState = (RgbColor)com.getArg(0);
                PaintState dstState = paletteList.findMatching(srcState);

                do {
                    if (dstState != null) {
                        // A match jumps from step 2 to step 6, past the record write and the grid
                        // count update, straight to the scroll.
                        com.step += 4;
                        break;
                    }

                    dstState = new PaintState();
                    dstState.applySettings(srcState);
                    // index starts at -1 and reindex runs right after addSorted. The id set next
                    // is pl followed by the IncrementId counter, the same counter used for brush
                    // and camera-roll ids. For example, 42 gives pl42.
                    dstState.index = -1;
                    // 新しいIDを設定する
                    dstState.name = String.format("pl%d", Preferences.incrementInt(
                            getActivity().getApplicationContext(), "IncrementId"));

                    List<PaintState> dstList = new ArrayList<PaintState>();
                    dstList.add(dstState);
                    // addSorted gets a one-item list with true, and reindex follows at once so
                    // indexes match the sorted order before the list is stored.
                    paletteList.addSorted(dstList, true);
                    paletteList.reindex();
                    com.step++;
                    // setPaletteRec stores the whole list after sorting. Its callback moves the
                    // step from 3 to 4. The undo push below runs straight away on this call, not
                    // in the callback.
                    getBaseManager().setPaletteRec(paletteList.items, new CallbackHolder(com) {

                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });

                    // アンドゥバッファに残す
                    Sheet sheet = sheets.getActiveSheet();
                    // PaletteAdd records only the name of the added preset.
                    PaletteAdd op = new PaletteAdd();
                    op.attach(this, sheet.viewId);
                    op.paletteName = dstState.name;
                    sheet.undoManager.pushAddUndo(op, null);

                } while (false);

                // 作成、またはマージ先のIDを示す
                com.data.putObject("prec_id", dstState.name);
            }
            break;
            case 3:
                break;
            case 4: {
                // When the Palette panel is hidden, step += 2 skips the grid update and its wait.
                if (getPanelCtrl().isPanelVisible(PanelType.Palette)) {
                    com.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void handle(Object arg) {
                            PanelPalette p =
                                    (PanelPalette)getPanelCtrl().findPanel(PanelType.Palette);
                            p.grid.get().updateCellCount(new CallbackHolder(arg) {

                                @Override
                                public void handle(Object arg) {
                                    Command c = (Command)arg;
                                    ++c.step;
                                }

                            });
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 5:
                break;
            case 6: {
                if (getPanelCtrl().isPanelVisible(PanelType.Palette)) {
                    com.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void handle(Object arg) {
                            Command c = (Command)arg;
                            String id = c.data.getString("prec_id");
                            // indexOfName returns -1 for an id not in the list, and then no scroll
                            // happens. The step still advances.
                            int idx = paletteList.indexOfName(id);
                            if (idx != -1) {
                                PanelPalette p = (PanelPalette)
                                        getPanelCtrl().findPanel(PanelType.Palette);
                                p.grid.get().scrollToCell(idx);
                            }
                            c.step++;
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 7:
                break;
            case 8: {
                String id = com.data.getString("prec_id");
                // This runs on the matched or new preset, with false as the second argument, which
                // stepSetDrawResPalette treats as not recording undo. The undo record stays the
                // PaletteAdd alone.
                setDrawResPalette(id, false, null);
                thread.finish(com);
            }
            break;
        }
    }

    /**
     * Creates a brush preset for tool type argument 0 from the material id, size, alpha and
     * smoothing in arguments 1 to 4, unless findByFilter already finds one with the same material,
     * size and alpha. The label is kept under brec_id. The Brush grid is then refreshed or reset,
     * scrolled when visible, and the preset applied through setDrawResBrush without undo.
     */
    private void stepCreateBrush(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(com) {
                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                ToolType toolType = (ToolType)com.getArg(0);
                String materialRecId = (String)com.getArg(1);
                int size = (int)com.getArg(2);
                int alpha = (int)com.getArg(3);
                int smoothing = (int)com.getArg(4);

                BrushSettings3 dstSetting;

                PropertyBag pb = new PropertyBag();
                pb.putString("material_rec_id", materialRecId);
                pb.putInt("size", size);
                pb.putInt("alpha", alpha);

                // 同じ設定を持ったものが無いか調べ
                dstSetting = brushList.findByFilter(pb, toolType, LayerManager.FilterMode.NotHidden);
                if (dstSetting != null) {
                    // A match jumps from step 2 to step 6, skipping the record write, the undo
                    // push and step 4's grid refresh.
                    com.step += 4;
                } else { // 無ければ作成
                    Context context = getActivity().getApplicationContext();

                    // Argument 3 goes into color, alpha is fixed at -1, and argument 4 goes into
                    // opacity; the later apply step copies the fields under these same names.
                    dstSetting = new BrushSettings3();
                    dstSetting.size = size;
                    dstSetting.color = alpha;
                    dstSetting.alpha = -1;
                    dstSetting.imagePath = materialRecId;
                    // toolIndex stores the tool type's ordinal. The label below is br followed by
                    // the shared IncrementId counter, for example br43.
                    dstSetting.toolIndex = toolType.ordinal();
                    // IDを割り振る
                    dstSetting.label = String.format("br%d",
                            Preferences.incrementInt(context,
                                    "IncrementId"));
                    dstSetting.opacity = smoothing;

                    List<BrushSettings3> dstList = new ArrayList<BrushSettings3>();
                    dstList.add(dstSetting);
                    // addAll with true, then reindex for this tool type only, before the bucket is
                    // stored.
                    brushList.addAll(dstList, toolType, true);
                    brushList.reindex(toolType);

                    com.step++;

                    // setBrushRec stores the bucket at this tool type's ordinal. Its callback
                    // moves the step from 3 to 4.
                    getBaseManager().setBrushRec(brushList.buckets[toolType.ordinal()].items,
                            new CallbackHolder(com) {

                                @Override
                                public void handle(Object arg) {
                                    ((Command)arg).step++;
                                }
                            });

                    // アンドゥバッファに残す
                    Sheet sheet = sheets.getActiveSheet();
                    BrushAdd op = new BrushAdd();
                    op.attach(this, sheet.viewId);
                    op.brushName = dstSetting.label;
                    sheet.undoManager.pushAddUndo(op, null);

                    // loadBrushes reloads the panel's data now. The grid cell count is updated
                    // later, in step 4.
                    PanelBrush p = (PanelBrush)getPanelCtrl().findPanel(PanelType.Brush);
                    p.loadBrushes();
                }

                // 作成、またはマージ先のIDを示す
                com.data.putObject("brec_id", dstSetting.label);
            }
            break;
            case 3:
                break;
            case 4: {
                com.step++;
                // Step 4 always posts. A visible Brush panel waits for updateCellCount, while a
                // hidden one resets its grid with false and advances at once.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                    @Override
                    public void handle(Object arg) {
                        PanelBrush p = (PanelBrush)getPanelCtrl().findPanel(PanelType.Brush);

                        if (getPanelCtrl().isPanelVisible(PanelType.Brush)) {

                            p.gridRef.get().updateCellCount(new CallbackHolder(arg) {

                                @Override
                                public void handle(Object arg) {
                                    ((Command)arg).step++;
                                }
                            });
                        } else {
                            p.gridRef.get().reset(false);
                            ((Command)arg).step++;
                        }
                    }

                });
                return;
            }
            case 5:
                break;
            case 6: {
                if (getPanelCtrl().isPanelVisible(PanelType.Brush)) {
                    com.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void handle(Object arg) {
                            Command c = (Command)arg;
                            ToolType toolType = (ToolType)c.getArg(0);

                            String id = c.data.getString("brec_id");
                            // indexOf gives -1 when the label is not in the NotHidden list, and
                            // then no scroll is done.
                            int idx = brushList.indexOf(id, toolType, LayerManager.FilterMode.NotHidden);
                            if (idx != -1) {
                                PanelBrush p =
                                        (PanelBrush)getPanelCtrl().findPanel(PanelType.Brush);
                                p.gridRef.get().scrollToCell(idx);
                            }
                            c.step++;
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 7:
                break;
            case 8: {
                ToolType toolType = (ToolType)com.getArg(0);
                String id = com.data.getString("brec_id");
                // Applied without undo. The BrushAdd pushed in step 2 is the only undo record, and
                // a matched preset adds none.
                setDrawResBrush(toolType, id, false, null);
                thread.finish(com);
            }
            break;
        }
    }

    /**
     * Shows a cancelable alert with send and settings items. Callback code 1 calls postShareCanvas
     * and code 2 opens the canvas settings popup. Any other code only advances the step, so step 2
     * finishes the command.
     */
    private void stepShowMenu(final Command com) {
        switch (com.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                Resources res = getResources();
                pb.putObject("items", new CharSequence[]{
                        res.getString(R.string.label_send2),
                        res.getString(R.string.label_setting)});
                pb.putBoolean("cancelable", true);
                com.step++;
                // Every alert outcome advances the step from 1 to 2, so the command cannot stay
                // stuck on the dialog.
                getBaseManager().alert(pb, new CallbackHolder(com) {

                    @Override
                    public void handleCode(int index, Object arg) {
                        switch (index) {
                            case 1: {
                                // 送信
                                postShareCanvas((CanvasInfo)null);
                            }
                            break;
                            case 2: { // 設定へ
                                getPopupManager().showCanvasSetting((SelectionListener)asDrawCanvas());
                            }
                            break;
                        }
                        ((Command)arg).step++;
                    }

                });
            }
            break;
            case 1:
                break;
            case 2: {
                thread.finish(com);
            }
            break;
        }
    }

    /**
     * Ends a resumed live launch. The layer panel grid is reset and refreshed, the progress view
     * hidden, the time-limit popup shown, and the sheet's current layer selected.
     */
    private void stepFinishOnlineResume(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                // p.dirty is cleared between reset and refresh on the activity handler.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(com) {
                    @Override
                    public void handle(Object arg) {
                        PanelLayer p = (PanelLayer)getPanelCtrl().findPanel(PanelType.Layer);
                        p.getGrid().reset(true);
                        p.dirty = false;
                        // The cells are dropped and editing ended before the refresh, so no stale
                        // cells survive it.
                        p.getGrid().refresh();
                        ((Command)arg).step++;
                    }

                });
            }
            break;
            case 1:
                break;
            case 2: {
                com.step++;
                // The hide callback moves the step from 3 to 4.
                getProgressView().hide(new CallbackHolder(com) {

                    @Override
                    public void handle(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }

                });
                return;
            }
            case 3:
                break;
            case 4: {
                // selectLayer posts a separate SelectLayer command, which runs after this one
                // finishes.
                getPopupManager().showLimitOnline(this, canvasInfo);

                Sheet sheet = sheets.getActiveSheet();

                selectLayer(sheet.currentLayerId, true, null);
                thread.finish(com);
            }
            break;
        }
    }




	/**
	 * Moves layer argument 0 to argument 1 with sheet.moveLayer. It then reloads the layer panel
	 * and recomposites, and finally queues a LayerPropertyCommand holding the two values.
	 */
	private void stepLayerMove(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				//レイヤーの移動をツールに記録
				int i1 = (Integer) c.getArg(0);
				Sheet sheet = sheets.getActiveSheet();
				MoveLayerAction move = new MoveLayerAction();
				move.attach(this, sheet.viewId);
				// fromIndex holds the id from argument 0, not a list position.
				move.fromIndex = i1;//from index
				// The old position is read before moveLayer runs. Afterwards the layer sits
				// elsewhere, so reading it later would record the wrong position.
				move.toIndex = sheet.indexOfLayer(i1);//レイヤー位置
				sheet.undoManager.pushAddUndo(move, null);

				//レイヤーを移動
				int i2 = (Integer) c.getArg(1);
				sheet.moveLayer(i1, i2);
				// Busy stays set until step 4 has added the move record to actionJob.
				getBaseManager().setBusy(true);
				c.step++;
				// The panel reload runs on the activity handler, and only after updateCellCount's
				// callback is the sheet recomposited and the step moved to 4.
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
						panel.gridRef.get().updateCellCount(new CallbackHolder(arg) {
							@Override
							public void handle(Object arg) {
								PanelLayer panel = (PanelLayer) getPanelCtrl()
										.findPanel(PanelCtrl.PanelType.Layer);
								// After the list reload, the buttons follow the new order, the
								// selection is cleared and the whole sheet is recomposited.
								panel.onLayoutChanged(-1);
								panel.setSelectedIndex(-1);
								Sheet sheet = sheets.getActiveSheet();
								sheet.drawComposite(null, null);
								sheet.setClipRect(null);
								Command c = (Command) arg;
								c.step++;
							}
						});
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4: {
				int fromIndex = (Integer) c.getArg(0);
				int toIndex = (Integer) c.getArg(1);
				Sheet sheet = sheets.getActiveSheet();
				// Arguments 0 and 1 are read again here. The record's layerIndex and value fields
				// get them in that order.
				LayerPropertyCommand record = new LayerPropertyCommand();
				record.attach(this, sheet.viewId);
				record.layerIndex = fromIndex;
				record.value = toIndex;
				// The move is added to actionJob only after the panel reload and recomposite have
				// finished.
				sheet.actionJob.queueSend(canvasId, record, null);
				// Busy, set in step 2, is cleared only once the record is queued.
				getBaseManager().setBusy(false);
				thread.finish(c);
			}
			break;
		}
	}


	/**
	 * Deletes brush preset argument 1 of tool type argument 0. The active label is cleared if it
	 * matches, and a BrushTask undo record is pushed with the brush's settings. The brush is then
	 * removed from brushList and from the stored records. Finally the Brush panel is reloaded, and
	 * its grid refreshed when visible.
	 */
	private void stepBrushRemove(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				BrushSettings3.ToolType toolType = (BrushSettings3.ToolType) c.getArg(0);
				String brushName = (String) c.getArg(1);
				BrushSettings3 brush = brushList
						.find(brushName, toolType, LayerManager.FilterMode.NotHidden);

				//削除対象が存在しなければ何もしない
				if (brush == null) {
					// An unknown name ends the command here, without busy, undo or record changes.
					thread.finish(c);
					break;
				}

				//アクティブなブラシを変更する必要があるか
				BrushSettings3 active = brushStore.getBrush(toolType);
				// A null label never equals a preset label, so the next setDrawResBrush for this
				// tool type always applies.
				if (brushName.equals(active.label)) {
					active.label = null;
				}
				//削除したブラシをツールに記録
				Sheet sheet = sheets.getActiveSheet();
				BrushTask task = new BrushTask();
				task.attach(this, sheet.viewId);
				// The brush settings are copied into the record before removeItem takes the brush
				// out of brushList.
				task.copyFrom(brush);
				sheet.undoManager.pushAddUndo(task, null);

				//ブラシを削除
				brushList.remove(brushName, toolType);

				// 削除したブラシ名のリストを作成
				List<String> names = new ArrayList<String>();
				names.add(brushName);

				//ブラシ群の更新
				c.step++;
				// deleteBrushRec gets the one-name list with null tool type and list arguments.
				// Its callback moves the step from 3 to 4.
				getBaseManager().deleteBrushRec(names, (BrushSettings3.ToolType) null,
						(List) null, new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								c.step++;
							}
						});

				//パネル内のペンセットの表示の更新
				PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
				// The panel reloads its brushes right after the removal, before the stored records
				// report back.
				panel.loadBrushes();
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				// Busy covers only the grid refresh and is cleared at step 6. A hidden Brush panel
				// skips steps 4 and 5.
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
							panel.gridRef.get().updateCellCount(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	/**
	 * Moves brush preset argument 1 of tool type argument 0 to position argument 2 in the
	 * NotHidden list. The old index goes into a BrushAction undo record, the bucket is stored, and
	 * the Brush panel is refreshed.
	 */
	private void stepBrushInsert(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				BrushSettings3.ToolType toolType = (BrushSettings3.ToolType) c.getArg(0);
				String brushName = (String) c.getArg(1);
				int i2 = (Integer) c.getArg(2);
				Sheet sheet = sheets.getActiveSheet();
				BrushAction insert = new BrushAction();
				insert.attach(this, sheet.viewId);
				insert.brushName = brushName;
				// The old index is read before move, so the undo record holds where the brush sat.
				insert.brushIndex = brushList
						.indexOf(brushName, toolType, LayerManager.FilterMode.NotHidden);
				sheet.undoManager.pushAddUndo(insert, null);

				//リストに挿入
				brushList
						.move(brushName, i2, toolType, LayerManager.FilterMode.NotHidden);

				//ブラシ群の更新
				c.step++;
				// The whole bucket for this tool type is stored again, since every later item's
				// position may have shifted.
				getBaseManager().setBrushRec(brushList.buckets[toolType.ordinal()].items, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});

				//パネル内のペンセットの表示の更新
				PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
				panel.loadBrushes();
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
							panel.gridRef.get().updateCellCount(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	/**
	 * Deletes palette preset argument 0. The active name is cleared if it matches, and a
	 * PaletteTask undo record is pushed. The preset is then removed from paletteList and from the
	 * stored records, and the Palette grid refreshed when visible.
	 */
	private void stepPaletteRemove(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				String paletteName = (String) c.getArg(0);
				PaintState palette = paletteList.findByName(paletteName);

				//削除対象が存在しなければ何もしない
				if (palette == null) {
					thread.finish(c);
					break;
				}

				//アクティブな色を変更する必要があるか
				PaintState active = brushStore.getPalette();
				// With a null active name, the next setDrawResPalette for any preset no longer
				// matches and so applies.
				if (paletteName.equals(active.name)) {
					active.name = null;
				}

				//削除したパレットをツールに記録
				Sheet sheet = sheets.getActiveSheet();
				PaletteTask task = new PaletteTask();
				task.attach(this, sheet.viewId);
				task.name = paletteName;
				// The colour and position are copied into the record before removeByName runs.
				task.colorList.set(palette.getSettings());
				// count holds the preset's index in the list, so undo can tell where it was.
				task.count = palette.index;
				sheet.undoManager.pushAddUndo(task, null);

				//パレットを削除
				paletteList.removeByName(paletteName);

				// 削除したパレット名のリストを作成
				List<String> names = new ArrayList<String>();
				names.add(paletteName);

				//パレット群の更新
				c.step++;
				// Unlike brush removal, no panel data reload happens here. The grid count is
				// refreshed in step 4, and only when the Palette panel is visible.
				getBaseManager().deletePaletteRec(names, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelPalette panel = (PanelPalette) getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette);
							panel.grid.get().updateCellCount(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	/**
	 * Moves palette preset argument 0 to position argument 1, records its old index for undo, and
	 * stores the whole list through setPaletteRec.
	 */
	private void stepPaletteUpdate(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				String paletteName = (String) c.getArg(0);
				int i1 = (Integer) c.getArg(1);
				Sheet sheet = sheets.getActiveSheet();
				PaletteAction change = new PaletteAction();
				change.attach(this, sheet.viewId);
				change.paletteName = paletteName;
				// The old index is read before moveItem changes it.
				change.paletteIndex = paletteList.indexOfName(paletteName);
				sheet.undoManager.pushAddUndo(change, null);

				//リストを更新
				paletteList.moveItem(paletteName, i1);

				//パレット群の更新
				c.step++;
				// The full list is stored because moving one preset shifts the others.
				getBaseManager().setPaletteRec(paletteList.items, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelPalette panel = (PanelPalette) getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette);
							panel.grid.get().updateCellCount(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	/**
	 * Runs one undo through pushExecUndo with argument 0 as its first flag. The progress view
	 * appears if this lasts over a second, and is hidden afterwards. Steps 3 and 5 wait for
	 * callbacks.
	 */
	private void stepUndoExec(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2:
				// Same delayed-progress timer as stepClearLayer: if the undo finishes within a
				// second, the view is never shown.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						getProgressView().show(null, null);
						timer = null;
					}
				}, 1000);
				Sheet sheet = sheets.getActiveSheet();
				boolean incrementAutoSaveIdl = (Boolean) c.getArg(0);
				c.step++;
				// Argument 0 comes from sendUndoExec. onTabFore passes false and onTouchTabFore
				// passes true. The second argument is always true here.
				sheet.undoManager.pushExecUndo(incrementAutoSaveIdl, true, new CallbackHolder(c) {
																			   @Override
																			   public void handle(Object arg) {
																				   Command c = (Command) arg;
																				   c.step++;
																			   }
																		   }
				);
				break;
			case 3:
			case 5:
				//処理中
				break;
			case 4:
				// Cancelling here stops a still-pending task. If it already ran, timer is null and
				// only hide runs.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				c.step++;
				getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 6:
				thread.finish(c);
				break;
		}
	}

	/**
	 * close view with confirm dialog.
	 **/
	private void stepCloseConfirm(Command c) {
		// Steps: 0 and 1 pass through the stroke-undo queue, 2 shows the dialog, 3 waits, 4 marks
		// the closer.
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0,
						new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								c.step++;
							}
						});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				// show confirm dialog
				int bodyResId = canvasMode == CanvasView.CanvasMode.DrawLive ? R.string.canvas_close_alert_draw_live
						: R.string.canvas_close_alert_draw_local;
				// The body text, chosen above by canvasMode, differs for live and local canvases.
				PropertyBag bag = new PropertyBag();
				bag.putInt("body_rid", bodyResId);
				bag.putInt("ok_rid", R.string.label_ok);
				bag.putInt("cancel_rid", R.string.label_cancel);
				// Not cancelable, so only the buttons answer. Code 1 means OK and moves to step 4;
				// any other code finishes without closing.
				bag.putBoolean("cancelable", false);
				c.step++;
				getBaseManager().alert(bag,
						new CallbackHolder(c) {
							@Override
							public void handleCode(int code, Object arg) {
								Command c = (Command) arg;
								if (code == 1) {
									// OK
									c.step++;
								} else {
									// Cancel
									thread.finish(c);
								}
							}
						});
			}
			break;
			case 3:
				//ダイアログで処理中
				break;
			// Confirming only calls setCloser with IgnoreAlert. Nothing else in this method closes
			// the view.
			case 4:
				//Closeされるっぽい、アラートを出さない設定をする
				setCloser(ViewBase.ViewAction.IgnoreAlert, null);
				thread.finish(c);
				break;
		}
	}


	/**
	 * 塗りつぶし専用の描画処理
	 **/
	private void stepFillDraw(Command c) {
		// Steps: 0 and 1 hand off to the stroke-undo queue, 2 and 3 show progress, 4 fills and
		// records, 5 waits for the cell update, and 10 to 12 hide progress and clear busy. Every
		// outcome of step 4 leads to 10.
		switch (c.step) {
			case 0:
				c.step++;
				secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				getBaseManager().setBusy(true);
				String name = getResources().getString(R.string.label_processing);
				c.step++;
				getProgressView().show(name, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4: {
				// Arguments in order: view point, layer id, colour, a parameter index, an optional
				// mask bitmap, a radius and a hardness. The parameter index goes to onToolChanged
				// and BrushTool.radius; hardness goes to floodFill.
				FloatPoint viewDrawPoint = (FloatPoint) c.getArg(0);
				int layerId = (Integer) c.getArg(1);
				RgbColor color = (RgbColor) c.getArg(2);
				int parameterIndex = (Integer) c.getArg(3);
				Bitmap brushMask = (Bitmap) c.getArg(4);
				int radius = (Integer) c.getArg(5);
				float hardness = (Float) c.getArg(6);

				Sheet sheet = sheets.getActiveSheet();
				if (sheet == null) {
					// A missing sheet or layer jumps to 10, which still hides the progress view
					// shown in step 2 and clears busy.
					c.step = 10;
					break;
				}

				Layer layer = sheet.findLayerById(layerId);
				if (layer == null) {
					c.step = 10;
					break;
				}

				// The view point is converted and truncated to render coordinates before the
				// selection test and the fill.
				FloatPoint renderPoint = sheet.copyViewToRenderPoint(viewDrawPoint);
				renderPoint.truncate();

				//描画点が選択範囲外であれば何も描画しない
				if (!sheet.selection.hasSelection() || sheet.selection.contains(renderPoint)) {
					sheet.selection.animated = false;

					Bitmap mask = null;
					// Mask scaling example: radius 10 at a scale ratio of 0.5 gives brushRadius 5,
					// so a 5 by 5 composite is made. A result of 1 or 2 leaves mask null. A result
					// below 1 is raised to 1 first.
					if (brushMask != null) {
						final float scale = sheet.getScaleRatio().x;
						int brushRadius = (int) (radius * scale);
						if (brushRadius < 1) {
							brushRadius = 1;
						}
						if (brushRadius > 2) {
							mask = KKG.composite(brushMask, new FloatSize(brushRadius, brushRadius));
						}
					}

					// onToolChanged is told Fill with the parameter index before the fill.
					layer.onToolChanged(BrushSettings3.ToolType.Fill, parameterIndex);

					Bitmap selectionMask = null;
					// With a selection, its preview is drawn first so the selection layer's bitmap
					// can be passed to floodFill as a limit.
					if (sheet.selection.hasSelection()) {
						sheet.selection.drawPreview();
						selectionMask = sheet.selection.layer.getBitmap();
					}
					// floodFill writes into tempImageA and returns the dirty rect. An empty rect
					// means nothing was filled, so no undo record or action follows.
					FloatRect dirtyRect = getBaseManager().brushEngine.floodFill(renderPoint, mask,
							new ArgbColor(color, 255), layer.surface.getBitmap(),
							sheet.tempImageA.getCanvas(), ColorMode.rgba, hardness,
							selectionMask);
					sheet.selection.drawPreview();
					sheet.selection.draw(sheet.tempImageA.getCanvas(), false, dirtyRect);

					if (!dirtyRect.isEmpty()) {
						// pendingCount counts unsaved edits. advanceSaveSequence only saves when
						// it is non-zero.
						sheet.pendingCount++;

						//変更前のレイヤーを保存
						LayerPasteOp op = new LayerPasteOp();
						op.attach(this, sheet.viewId);
						// The capture reads the layer surface before layer.drawTo below, so undo
						// receives the pixels as they were before the fill.
						op.captureRegion(layer.layerIndex, layer.surface.getBitmap(), dirtyRect);
						sheet.undoManager.pushAddUndo(op, null);

						//描画内容をツールに記録
						BrushTool tool = new BrushTool();
						tool.attach(this, sheet.viewId);
						tool.layerId = layer.layerIndex;
						// The record's rect is in view coordinates, while the fill itself worked
						// in render coordinates.
						tool.rect.set(sheet.copyRenderToView(dirtyRect));

						Bitmap src = sheet.tempImageA.getBitmap();
						// Only the dirty rect of tempImageA is cropped and PNG-encoded into the
						// record. The cropped bitmap is recycled once encoded.
						Bitmap dst = KKG.cropWithMask(src, dirtyRect, null, null);
						byte[] bytes = KKG.toPng(dst);
						SerialBuffer sb = new SerialBuffer(bytes);
						tool.data = sb;
						dst.recycle();
						tool.radius = parameterIndex;
						tool.angle = 0;
						tool.mode = 0;

						sheet.actionJob.queueSend(canvasId, tool, null);
					}

					// drawTo runs even when the dirty rect is empty.
					layer.drawTo(sheet.copyRenderToView(dirtyRect), false);

					sheet.selection.animated = true;
					// Only a real change recomposites and posts the panel update. Otherwise the
					// step jumps straight to 10.
					if (!dirtyRect.isEmpty()) {
						sheet.drawComposite(null, null);
						sheet.setClipRect(null);

						c.step++;
						new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								int layerId = (Integer) c.getArg(1);
								PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
								PanelLayerGridCell cell = panel.getGrid().findCell(layerId);
								if (cell != null) {
									cell.setActive(true);
								}
								c.step = 10;
							}
						});
					} else {
						c.step = 10;
					}
				} else {
					//描画点が選択範囲外なので、何もしない
					c.step = 10;
				}
			}
			break;
			case 5:
				//処理中
				break;
			case 10:
				c.step++;
				// Every path from step 4 reaches here. Hide's callback moves 11 to 12, where busy
				// is cleared.
				getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 11:
				//処理中
				break;
			case 12:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}



	/**
	 * Builds a selection by flood-filling opaque white from point argument 0 on layer argument 1,
	 * using argument 2 as the tolerance, into a blank ARGB_4444 canvas. The filled area is
	 * cropped, padded and traced into outlines. When outlines exist, the old selection is saved
	 * for undo, a MagicWandUndoItem is sent, and the new strokes and preview replace the
	 * selection.
	 */
	private void stepSelectMagicWand(final Command command)
	{
		switch(command.step)
		{
		case 0:
			command.step++;
			secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		case 1:
			// Wait
			break;
		case 2:
		{
			// progress
			getBaseManager().setBusy(true);

			String message = getResources().getString(jp.co.telteno.kakooyo.R.string.label_processing);
			command.step++;
			getProgressView().show(message, new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		}
		case 3:
			// Wait
			break;
		case 4:
		{
			FloatPoint point = (FloatPoint )command.getArg(0);
			int layer = (Integer )command.getArg(1);
			float tolerance = (Float )command.getArg(2);
			// A missing sheet or layer skips all work; the step still moves to 10, so progress is
			// hidden.
			Sheet sheet = sheets.getActiveSheet();
			if (sheet != null)
			{
				Layer tile = sheet.findLayerById(layer);
				if (tile != null)
				{
					point = sheet.copyViewToRenderPoint(point);
					point.truncate();

					// 描画されるところなのでこの時点でオフにしておく
					sheet.selection.animated = false;

					// 選択できる画像を取得
					BitmapCanvas bitmap = new BitmapCanvas();
					// The work canvas covers the full render size, so any fill position fits in
					// it.
					bitmap.createBlank(sheet.renderReso, Bitmap.Config.ARGB_4444);
					// Opaque white on a blank canvas means the filled pixels form the mask. The
					// returned rect bounds them, and an empty rect means nothing was selected.
					FloatRect rect = getBaseManager().brushEngine.floodFill(point, null, new ArgbColor(255, 255, 255, 255), tile.surface.getBitmap(), bitmap.getCanvas(), ColorMode.rgba, tolerance, null);
					if (rect.isEmpty() == false)
					{
						// 選択範囲を画像から切り出し
						Bitmap select = KKG.cropWithMask(bitmap.getBitmap(), rect, null, null);

						// 選択範囲の画像を使って切り抜き
						BitmapCanvas bitmap2 = new BitmapCanvas();
						// rect2 is the crop rect grown by inflate(2, 2). The crop is drawn at
						// offset 2,2 inside it, so the filled shape sits inside a blank margin
						// when outlines are traced.
						FloatRect rect2 = new FloatRect(rect);
						rect2.inflate(2, 2);
						bitmap2.createBlank(new FloatSize(rect2.width, rect2.height), Bitmap.Config.ARGB_4444);
						bitmap2.getCanvas().drawBitmap(select, 2, 2 , null);

						// ここで輪郭のデータ抽出
						List<List<FloatPoint>> list = getBaseManager().brushEngine.extractOutlines(bitmap2.getBitmap());
						if (list != null && list.size() > 0)
						{
							// 選択範囲の更新
							RestoreSelectionAction undo1 = new RestoreSelectionAction();
							undo1.attach(this, sheet.viewId);
							undo1.selectionData = sheet.selection.save();
							sheet.undoManager.pushAddUndo(undo1, null);

							// アンドゥ元
							MagicWandUndoItem undo2 = new MagicWandUndoItem();
							{
								undo2.attach(this, sheet.viewId);
								undo2.selection.set(sheet.copyRenderToView(rect2));
								undo2.bitmapData = bitmap2.toStore();
							}
							sheet.actionJob.queueSend(canvasId, undo2, null);

							// The outline points are relative to the padded canvas, so its left
							// and top plus 0.5 are passed as the offset.
							sheet.selection.addStrokes(rect, list, rect2.left + 0.5f, rect2.top + 0.5f);
							sheet.selection.buildPreview(Selection.SelectMode.Stroke, rect, select);
							sheet.selection.drawOutline((Path) null);
							sheet.setClipRect(null);
						}

						// Both temporary bitmaps are freed whether or not outlines were found.
						select.recycle();
						bitmap2.release();
					}
					bitmap.release();
					sheet.selection.animated = true;
				}
			}
			// Every path through step 4 goes to 10, whether or not a selection resulted.
			command.step = 10;
			break;
		}
		case 10:
			command.step++;
			getProgressView().hide(new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		case 11:
			// Wait
			break;
		case 12:
		{
			// The Select panel layout refreshes even when nothing was selected.
			List <PanelCtrl.PanelType> active = new ArrayList <PanelCtrl.PanelType>();
			active.add(PanelCtrl.PanelType.Select);
			getPanelCtrl().changeLayout(active, null);
			getBaseManager().setBusy(false);

			thread.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Sets layer argument 0's dirty flag to argument 1, with an undo record of the old flag. It
	 * then recomposites, refreshes the layer panel and sends a LayerLockUndoItem. Waiting steps
	 * use return, and only completed steps fall through to the shared thread.finish at the end.
	 */
	private void stepLayerChange(final Command command)
	{
		switch(command.step)
		{
		case 0:
			command.step++;
			secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(command) {	@Override	public void handle(Object arg)
			{
				Command command = (Command) arg;
				command.step++;
			}});
			// return, not break, so the shared finish after the switch is skipped while waiting.
			return;
		case 1:
			// Wait
			return;
		case 2:
		{
			Sheet sheet = sheets.getActiveSheet();
			if (sheet != null)
			{
				int index = (Integer) command.getArg(0);
				Layer layer = sheet.findLayerById(index);
				if (layer != null)
				{
					// undo
					LayerVisibilityAction undo = new LayerVisibilityAction();
					undo.attach(this, sheet.viewId);
					undo.layerIndex = index;
					// The record's visible field holds the layer's old dirty flag.
					undo.visible = layer.dirty;

					sheet.undoManager.pushAddUndo(undo, null);
					layer.setDirty((Boolean) command.getArg(1));

					sheet.drawComposite(null, null);

					command.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {	@Override	public void handle(Object arg)
					{
						Command command = (Command) arg;
						sheets.getActiveSheet().setClipRect(null);
						((PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).onLayoutChanged(-1);
						command.step++;
					}});
					return;
				}
			}

			// A missing sheet or layer breaks to the shared finish without any change or action.
			break;
		}
		case 3:
			// wait
			return;
		case 4:
		{
			Sheet sheet = sheets.getActiveSheet();
			int index = (Integer) command.getArg(0);
			boolean flag = (Boolean) command.getArg(1);

			// The action repeats the id and the new flag; break then reaches thread.finish after
			// the switch.
			LayerLockUndoItem undo1 = new LayerLockUndoItem();
			undo1.attach(this, sheet.viewId);
			undo1.layerIndex = index;
			undo1.flag = flag;
			sheet.actionJob.queueSend(canvasId, undo1, null);
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}
	/**
	 * Decodes the picked image in two passes, first for its bounds and then for its pixels with a
	 * power-of-two sample size. The result is redrawn into ARGB_8888. The EXIF orientation is
	 * looked up according to the document provider, and the rotated or flipped copy is returned.
	 * Any exception yields null; both streams are closed in finally.
	 */
	private Bitmap loadBitmapFromIntent(Intent data)
	{
		Bitmap bitmap = null;

		InputStream stream1 = null;
		InputStream stream2 = null;
		try
		{
			// まず画像のサイズ取得のみ
			stream1 = getActivity().getContentResolver().openInputStream(data.getData());
			// The same options object serves both decodes; inJustDecodeBounds is turned off before
			// it is reused.
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream1, null, bitmapOptions);
			stream1.close();
			stream1 = null;

			// 画像のサイズが大きい場合は縮小して読み込む
			int w = bitmapOptions.outWidth;
			int h = bitmapOptions.outHeight;
			int scale = 1;
			// Halves the measured size until it fits within the maximum image size, doubling the
			// sample size for each pass, as the decoder rounds it down to a power of two.
			FloatSize maxImageSize = sheets.getActiveSheet().renderReso;
			// Example: a 4000 by 3000 image with a 1000 by 1000 render size halves twice, giving
			// 1000 by 750 and inSampleSize 4.
			while (maxImageSize.width < w || maxImageSize.height < h)
			{
				scale *= 2;
				w /= 2;
				h /= 2;
			}

			stream2 = getActivity().getContentResolver().openInputStream(data.getData());
			// With scale 1 the plain decodeStream overload is used, so the bounds-only options
			// never reach the second decode.
			if (scale > 1)
			{
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(stream2, null, bitmapOptions);
			}
			else
			{
				bitmap = BitmapFactory.decodeStream(stream2);
			}
			stream2.close();
			stream2 = null;

			// A decode that yields null returns before any copy is made.
			if (bitmap == null) return null;

			// w and h now hold the decoded size; the final createBitmap uses them too.
			w = bitmap.getWidth();
			h = bitmap.getHeight();

			// ARGB_8888 のビットマップにいったん描画し直す
			{
				// Redrawing into ARGB_8888 gives every image the same config, whatever format the
				// decoder chose.
				Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap2);
				canvas.drawBitmap(bitmap, 0, 0, null);
				bitmap.recycle();
				bitmap = bitmap2;
			}

			// 向きは EXIF 参照
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			Cursor cursor = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			// From API 19 the URI is read as a document URI. Each known authority finds the
			// orientation differently, and an unlisted one leaves it undefined.
			if (Build.VERSION.SDK_INT >= 19)
			{
				String wholeID = DocumentsContract.getDocumentId(data.getData());
				// Split at colon, use second item in the array
				switch(data.getData().getAuthority())
				{
				case "com.android.providers.media.documents":
					// The media id is the part after the colon, so image:123 gives 123, which is
					// matched against _ID.
					wholeID = wholeID.split(":")[1];
					String sel = MediaStore.Images.Media._ID + "=?";
					cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, new String[]{ wholeID }, null);
					break;
				case "com.android.providers.downloads.documents":
					// An id that is not a number, such as "raw:/storage/...", names no public
					// download row; the orientation is then left undefined.
					try
					{
						// A document id that is not a number makes Long.valueOf throw
						// NumberFormatException, which is caught. The cursor then stays null and
						// the orientation undefined.
						Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(wholeID));
						cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
					}
					catch(NumberFormatException e)
					{
					}
					break;
				case "com.google.android.apps.docs.storage":
					// For this authority, from API 24 the EXIF data is read straight from a fresh
					// stream, since ExifInterface accepts an InputStream from that level. No
					// cursor is made.
					if (24 <= Build.VERSION.SDK_INT)
					{
						InputStream stream = null;
						try
						{
							stream = this.getActivity().getContentResolver().openInputStream(data.getData());
							ExifInterface exif = new ExifInterface(stream);
							String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
							orientation = Integer.parseInt(orient);
						}
						catch(Exception e)
						{
						}
						finally
						{
							if (stream != null)
							{
								try
								{
									stream.close();
								}
								catch(Exception v)
								{
								}
							}
						}
					}
					break;
				}
			}
			else
			{
				// Before API 19 the content URI is queried directly for its DATA column.
				cursor = getActivity().getContentResolver().query(data.getData(), proj, null, null, null);
			}
			if (cursor != null)
			{
				// The DATA column gives a file path for ExifInterface. A null path leaves the
				// orientation as it was, and a failed read resets it to undefined.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst())
				{
					String path = cursor.getString(column_index);
					if (path != null)
					{
						// Exif
						try
						{
							ExifInterface exif = new ExifInterface(path);
							String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
							orientation = Integer.parseInt(orient);
						}
						catch(Exception e)
						{
							orientation = ExifInterface.ORIENTATION_UNDEFINED;
						}

					}
				}
				cursor.close();
			}
			Matrix matrix = new Matrix();
			// Each EXIF value builds the matrix. TRANSPOSE and TRANSVERSE apply postScale(1, -1)
			// and fall through to the 270 and 90 rotations.
			switch(orientation)
			{
			default:
			case ExifInterface.ORIENTATION_UNDEFINED:
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(1.0f, -1.0f);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(-1.0f, 1.0f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180.0f);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postScale(1.0f, -1.0f);
				// fall through
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270.0f);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postScale(1.0f, -1.0f);
				// fall through
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90.0f);
				break;
			}

			// The transformed bitmap replaces the ARGB copy, which is recycled.
			Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
			bitmap.recycle();
			bitmap = bitmap2;

		}
		catch (Exception e)
		{
			// Any exception returns null, and onActivityResultEvent then skips placing or storing
			// the image.
			return null;
		}
		finally
		{
			if (stream1 != null)
				try
				{
					stream1.close();
					stream1 = null;
				}
				catch(Exception e)	{}
			if (stream2 != null)
				try
				{
					stream2.close();
					stream2 = null;
				}
				catch(Exception e)	{}
		}

		return bitmap;
	}


	

	///////////////////////////////////////////////////////////////////////////////////
	// スレッドからのステップをここで処理
	///////////////////////////////////////////////////////////////////////////////////
	private void runLaunchStep(Command command) {
		
		// Launch runs in numbered ranges. 0 to 2 lay out the canvas and load brushes, 10 to 19
		// open a local canvas, and 50 to 76 open a live one. 90 to 92 restore panels and tools,
		// and 100 to 102 report lastError and close. Most odd steps only wait for a callback.
		int step = command.step;
		switch (step) {
		case 0: {
			// エラーが発生済みなら終了します
			if (lastError != null) {
				// An error set before this command starts ends it at once, without the error
				// teardown at 100.
				thread.finish(command);
				return;
			}
			
			// 回転ロック設定
			boolean lock = Preferences.getBoolean(getActivity().getApplicationContext(), "LockRotate");
			// The LockRotate preference is applied before the canvas is shown.
			getBaseManager().lockOrientation(lock);
			
			// A canvas with a mutual-follow value but no mutual-follow owner stops with the
			// MutualFollow error.
			if ((canvasInfo.mutualFollowCanvas != 0) && (canvasInfo.mutualFollowCanvasOwner == 0)) {
				lastError = CanvasView.LaunchError.MutualFollow;
				command.step = 100;
				return;
			}
				
			command.step++;
			// The canvas is made visible and laid out on the activity handler from frame's width
			// and height; step 1 waits for it.
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					
					// キャンバスを表示
					getBinderDoc().setVisibility(View.VISIBLE);
					
					// レイアウト変更メイン処理
					layoutCanvas((int)frame.width, (int)frame.height);
					
					// ビューの座標変換を適用
					layoutViews();
					
					// 次へ
					((Command)sender).step++;
				}
			});
			return;
		}
			
		case 1:
			// カンバスレイアウトを待ちます
			return;
			
		case 2:
			// Brush and palette state are loaded before the mode ranges. canvasMode then picks 10
			// for local or 50 for live.
			brushStore.loadAll();
			switch(canvasMode) {
			case DrawLocal:
				command.step = 10;
				return;
				
			case DrawLive:
				command.step = 50;
				return;
	
			default:
				return;
			}
	
		case 10:
			// Any leftover action.tmp under documentPath/canvas/<canvasId> is deleted before the
			// local canvas loads.
			FileUtil.deleteRecursive(new StringBuffer(getActivity().documentPath)
					.append(File.separator).append("canvas").append(File.separator).append(canvasId)
					.append(File.separator).append("action.tmp").toString());
			command.step++;
			// A new sheet is created with createSheet(0) on the activity handler, and its id
			// becomes activeSheetId.
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					
					// シートの選択を解除（シートなし）
					sheets.activeSheetId = sheets.createSheet(0);
					
					// 次へ
					((Command)sender).step++;
				}
			});
			return;
			
		case 11:
		case 13:
		case 15:
		case 18:
			// コールバックの完了を待ちます
			return;
			
		case 12: {
			// Network type 0 counts as offline and skips the log send. The send mode is Edit when
			// action.bin exists for this canvas, and New otherwise.
			if (Utils.getNetworkType(getActivity().getApplicationContext()) != 0) {
				// ローカルログを送信
				HttpCtrl.CanvasOpenMode sendMode = FileUtil.fileExists(getActivity().documentPath + File.separator + "canvas"
						+ File.separator + canvasId + File.separator + "action.bin")
						? HttpCtrl.CanvasOpenMode.Edit : HttpCtrl.CanvasOpenMode.New;
				// Login state, device name and SDK level go along with the event; the callback
				// moves 13 to 14.
				boolean loggedIn = getBaseManager().accountManager.isLoggedIn();
				String device = Build.DEVICE;
				String sdk = String.valueOf(Build.VERSION.SDK_INT);
				command.step++;
				getBaseManager().api.enqueueAddLocalEvent(sendMode, loggedIn, device, sdk,
						new CallbackHolder(command) {
		
						// キャッチャー
						@Override
						public void handlePair(Object sender1, Object sender2) {
							
							// 次へ
							((Command)sender2).step++;
						}
					});
				return;
			}
			
			// オフラインなら送信をスキップ
			command.step += 2;
			return;
		}
			
		case 14: {
			// シートのキャンバス描画
			final Sheet sheet = sheets.getActiveSheet();
			// Load progress arrives as a fraction mapped to a bar position, so 0.42 becomes 42.
			ValueUpdater progressCallback = new ValueUpdater() {
				@Override
				public void update(float value, CallbackHolder completion) {
					getProgressView().setBarPosition((int)(100.0F * value), completion);
				}
			};
			command.step++;
			sheet.requestLoad(canvasId, null, progressCallback, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = ((Command)sender);
					
					// A failed load becomes a GetData launch error and goes to 100.
					if (result) {
						command.step++;
					}
					else {
						// キャンバスデータの取得に失敗
						lastError = CanvasView.LaunchError.GetData;
						command.step = 100;
					}
				}
			});
			return;
		}
			
		case 16: {
			Sheet current0 = sheets.getActiveSheet();
			current0.drawComposite(null, null);		// 再描画
			current0.setClipRect(null);				// クリップの解除
			command.step++;
			return;
		}
			
		case 17: {
			Sheet current0 = sheets.getActiveSheet();
			if (current0 != null) {
				
				// A local canvas sends this with layerId 3 and a null owner. The live path at step
				// 68 sends the same action with the account's id from accountManager.
				SheetOwnerAction action = new SheetOwnerAction();
				action.attach(this, current0.viewId);
				action.layerId = 3;
				action.path.set(canvasInfo.canvasSize);
				action.owner = null;
				
				command.step++;
				current0.actionJob.queueSend(canvasId, action, new CallbackHolder(command) {
	
					@Override
					public void handle(Object sender) {
						Command command = (Command)sender;
						
						// 次へ
						command.step++;
					}
				});
				return;
			}
			
			// キャンバスデータが空です
			lastError = CanvasView.LaunchError.GetData;
			command.step = 100;
			return;
		}
			
		case 19:
			//ツール選択を反映
			selectLayer(sheets.getActiveSheet().currentLayerId, true, null);
			
			// hide is passed no callback, so launch moves straight to step 90.
			getProgressView().hide(null);
			
			// 自動保存用変数の初期化
			autoSaveIntervalMinutes = Preferences.getInt(getActivity().getApplicationContext(), "AutoSaveMin");
			// With AutoSaveMin 0 the timestamps stay zero, and onShowEnd never auto-saves.
			if (autoSaveIntervalMinutes != 0) {
				autoSaveTime = (new Date()).getTime();
				lastAutoSaveTime = autoSaveTime;
			}
			command.step = 90;
			return;
			
		case 50:
			command.step++;
			// An AppVersion result gets its own launch error, so step 102 can close with the
			// AppVersion view action. Any other failure becomes VerifyToken.
			getBaseManager().verifyAccessToken(false, new CallbackHolder(command) {
				
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					ApiResult result = (ApiResult)sender1;
					Command command = (Command)sender2;
					
					if (result.code == ApiResult.ResultCode.Success)
						// 次へ
						command.step++;
					else {
						// 起動エラーコードを設定
						lastError = (result.code == ApiResult.ResultCode.AppVersion ? CanvasView.LaunchError.AppVersion : CanvasView.LaunchError.VerifyToken);
						command.step = 100;
					}
				}
	        });
			return;
			
		case 51:
		case 53:
		case 55:
		case 57:
		case 59:
		case 61:
		case 63:
		case 67:
		case 69:
		case 71:
		case 74:
			// コールバックの完了を待ちます
			return;
			
		case 52: {
			String url = String.format("wss://%s/canvas/ws", canvasInfo.wsServer);
			Utils.logMessage("DrawCanvasView", "WS OPEN(" + url + ")");
			command.step++;
			// A failed socket open becomes a ServerResponse error.
			getBaseManager().openSocket(url, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = (Command)sender;
					
					if (result) {
						// WebSocket接続が確立されました
						command.step++;
					}
					else {
						// WebSocket接続に失敗しました
						lastError = CanvasView.LaunchError.ServerResponse;
						command.step = 100;
					}
				}
	        });
			return;
		}
			
		case 54: {
			String userName = getBaseManager().accountManager.screenName;
			command.step++;
			// Join arguments are the canvas id, 1, the player and watcher limits, and the screen
			// name. Reply 0 accepts. 21 maps to OverEntry, 22 and 23 to UserBlock, and anything
			// else or a null reply to ServerResponse.
			getBaseManager().canvasClient.requestJoinCanvas(canvasId, 1, canvasInfo.maxPlayers, canvasInfo.maxWatchers, userName, new CallbackHolder(command) {
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					CanvasView.LaunchError error;
					if (sender1 != null) {
						
						// 結果確認
						PropertyBag bag = (PropertyBag)sender1;
						int response = bag.getInt("response");
						if (response == 0) {
							// mode and drawHeight change only when the reply holds layr; otherwise
							// they keep their earlier values.
							if (bag.contains("layr")) {
								mode = bag.getInt("layr");
								drawHeight = bag.getInt("resm");
								Utils.logMessage("DrawCanvasView", "==================");
								Utils.logMessage("DrawCanvasView", "COLLABO ID = " + mode);
								Utils.logMessage("DrawCanvasView", "RESUME = " + drawHeight);
								Utils.logMessage("DrawCanvasView", "==================");
							}
							
							// 次へ
							command.step++;
							return;
						}
						else if (response == 21)
							error = CanvasView.LaunchError.OverEntry;
						else if ((response == 22) || (response == 23))
							error = CanvasView.LaunchError.UserBlock;
						else {
							error = CanvasView.LaunchError.ServerResponse;
						}
					}
					else
						error = CanvasView.LaunchError.ServerResponse;
					lastError = error;
					command.step = 100;
				}
	        });
			return;
		}
			
		case 56:
			command.step++;
			// A failed restore resets thumbStrokeNum to 0, and launch still goes on.
			// requestStrokeOpen later receives that 0.
			secondThread.enqueueRestoreCanvas(canvasInfo.thumbStrokeNum, false, new CallbackHolder(command) {
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = (Command)sender;
					
					if ( !result) {
						canvasInfo.thumbStrokeNum = 0;
					}
					command.step++;
				}
			});
			return;

		case 58:
			// 次へ
			command.step++;
			// Sheet activation runs on the activity handler; step 59 waits for it.
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					// 参加シートをアクティブにします
					Sheet sheet = sheets.findSheetById(mode);
					if (sheet == null) {
						
						// 参加シートIDより後ろの最初のシート位置を探します
						int index = -1; 
						// The new sheet is inserted before the first sheet whose viewId exceeds
						// mode. Example: viewIds 3, 5 and 9 with mode 6 give index 2. When none is
						// larger, index stays -1.
						int count = sheets.sheetCount();
						for (int index1 = 0; index1 < count; index1++) {
							Sheet sheet1 = sheets.getSheet(index1);
							if (mode < sheet1.viewId) {
								index = index1;
								break;
							}
						}
						sheets.activeSheetId = sheets.createSheet(index);
						
						sheet = sheets.getActiveSheet();
						sheet.viewId = mode;
						
						// レイヤーを作成
						PropertyBag args = new PropertyBag();
						// The first layer covers the whole view resolution at alpha 255, is
						// active, and is inserted at 0.
						args.putRectF("ly_arg_rect", new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height));
						args.putInt("ly_arg_id", -1);
						args.putInt("ly_arg_alpha", 255);
						args.putBoolean("ly_arg_active", true);
						args.putInt("ly_arg_insert", 0);
						args.putPointF("ly_arg_rreso", sheet.renderReso);
						Layer layer = sheet.createLayer(Layer.LayerType.Bitmap, args);
						if (layer == null) {
														
							// 初期レイヤーの作成に失敗
							lastError = CanvasView.LaunchError.GetData;
							command.step = 100;
							return;
						}
						sheet.currentLayerId = layer.layerIndex;
					} else {
						sheets.activeSheetId = sheet.sheetNo;

						// An existing sheet makes its layer at position 0 current, if there is
						// one.
						Layer dispLayer = sheet.getLayerAt(0);
						if (dispLayer != null) {
							sheet.currentLayerId = dispLayer.layerIndex;
						}
					}

					//キャンバスを再描画
					sheet.drawComposite(null, null);
					sheet.setClipRect(null);

					// シートがアクティブになりました
					command.step++;
				}
			});
			return;
			
		case 60:
			command.step++;
			// A null reply or a non-zero response becomes a ServerResponse error.
			getBaseManager().canvasClient.requestCanvasInfo(new CallbackHolder(command) {

				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					if (sender1 != null) {
						// 結果確認
						PropertyBag bag = (PropertyBag)sender1;
						if (bag.getInt("response") == 0) {
							// nums sets the stroke count. numc is kept in command.data as
							// chat_count for step 62.
							canvasInfo.strokeNum = bag.getInt("nums");
							int chat_count = bag.getInt("numc");
							command.data.putInt("chat_count", chat_count);
							Utils.logMessage("DrawCanvasView", "==================");
							Utils.logMessage("DrawCanvasView", "stroke count = " + canvasInfo.strokeNum);
							Utils.logMessage("DrawCanvasView", "chat count = " + chat_count);
							Utils.logMessage("DrawCanvasView", "==================");
							
							// 次へ
							command.step++;
							return;
						}
					}
					lastError = CanvasView.LaunchError.ServerResponse;
					command.step = 100;
				}
	        });
			return;
			
		case 62: {
			int count = command.data.getInt("chat_count");
			if (count != 0) {
				// コメントを取得（最新100件まで）
				int baseNum = 0;
				// Example: 250 comments fetch from 150 with count 100, while 40 fetch from 0 with
				// count 40.
				if (count > 100) {
					baseNum = count - 100;
					count = 100;
				}
				command.step++;
				getBaseManager().canvasClient.requestChat(baseNum, count, new CallbackHolder(command) {
					
					// キャッチャー
					@Override
					public void handlePair(Object sender1, Object sender2) {
						if (sender1 != null) {
							// The reply is JSON bytes whose comments object holds count and
							// entries comment0, comment1 and so on. Missing entries are skipped,
							// and a null reply only advances.
							JsonStore childStore = new JsonStore((byte[])sender1).getObject("comments");
							if (childStore != null) {
								List<Message> newComments = new ArrayList<>();
								int count = childStore.getInt("count");
								for (int index = 0; index < count; ++index) {
									JsonStore messageStore = childStore.getObject(String.format("comment%d", index));
									if (messageStore != null) {
										Message message = new Message();
										message.fromJson(messageStore);
										newComments.add(message);
									}
								}
								
								// コメント追加
								chatCache.setItems(newComments, false);
							}
						}
						
						// 次へ
						((Command)sender2).step++;
					}
				});
				return;
			}
			
			// コメントが0件の場合は取得をスキップ
			command.step += 2;
			return;
		}
			
		case 64: {
			StringBuffer cmd = new StringBuffer(getActivity().documentPath);
			cmd.append(File.separator).append("undo");
			// Undo and redo files for this sheet are counted by name prefix. Mode 7 gives u_7_ and
			// r_7_, and the trailing underscore keeps files starting u_70_ out.
			File[] files = new File(cmd.toString()).listFiles();
			
			if (files != null) {
				String undoStart = String.format("u_%d_", mode);
				String redoStart = String.format("r_%d_", mode);
				int lastUndo = 0, lastRedo = 0;
				
				for (int index = 0; index < files.length; index++) {
					String fname = files[index].getName();
					if( fname.startsWith( undoStart ) ){
						lastUndo++;
					}
					if( fname.startsWith( redoStart ) ){
						lastRedo++;
					}
				}
				
				Utils.logMessage("DrawCanvasView", "RESUME UNDO COUNT = " + lastUndo);
				Utils.logMessage("DrawCanvasView", "RESUME REDO COUNT = " + lastRedo);
				// The counts matter only as zero or non-zero, since onUndoRedoChange enables a
				// button for any non-zero count.
				if (lastUndo != 0 || lastRedo != 0) {
					onUndoRedoChange(lastUndo, lastRedo);
				}
			}
			
			command.step++;
			return;
		}
			
		// Step 65 only passes on to 66.
		case 65:
			command.step++;
			return;
			
		case 66:
			command.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
			
				// キャッチャー
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					// The lap timer and watcher count become visible. lastWatcherRefresh is set 10
					// seconds in the past and watcherDirty is set.
					lapTimeView.get().setVisibility(View.VISIBLE);
					watcherNumView.get().setVisibility(View.VISIBLE);
					lapTimerActive = true;
					lastWatcherRefresh = System.currentTimeMillis() - 10000L;
					watcherDirty = true;
					
					command.step++;
				}
			});
			return;
			
		case 68:
			// 初期データ送信ですか
			if (drawHeight == 0) {
				// Only when drawHeight is 0 is the initial SheetOwnerAction sent. Otherwise step
				// += 2 takes 68 to 70.
				Sheet sheet = sheets.getActiveSheet();
				if (sheet != null) {
					SheetOwnerAction action = new SheetOwnerAction();
					action.attach(this, sheet.viewId);
					action.layerId = 3;
					action.path.set(canvasInfo.canvasSize);
					// The owner is the account's id from accountManager; the local launch sends
					// null here.
					action.owner = getBaseManager().accountManager.twitterId;

					// アクション送信
					command.step++;
					sheet.actionJob.queueSend(canvasId, action, new CallbackHolder(command) {
	
						@Override
						public void handle(Object sender) {
							Command command = (Command)sender;
							
							// 作成成功
							command.step++;
						}
					});
					return;
				}
				
				// キャンバスデータが不正です
				lastError = CanvasView.LaunchError.GetData;
				command.step = 100;
				return;
			}
			
			command.step += 2;
			return;
			
		case 70:
			command.step++;
			getBaseManager().getBackgroundImage(canvasId, new CallbackHolder(command) {
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					// A null reply is a GetData error, while empty data just means the canvas has
					// no background.
					if (sender1 == null) {
						lastError = CanvasView.LaunchError.GetData;
						command.step = 100;
						return;
					}
					
					byte[] data = (byte[])sender1;
					if (data.length != 0) {
						Bitmap bitmap = KKG.decodePng(data);
						sheets.setBackground(bitmap);
					}
					
					// 次へ
					command.step++;
				}
	        });
			return;
			
		case 72:
			// Initial layers are applied only when drawHeight is 0 and delivery.initialSetLayersJs
			// holds a non-empty layers array.
			if (drawHeight == 0) {
				DeliveryData dd = getActivity().delivery;
				if (dd.initialSetLayersJs != null) {
					
					// レイヤーストレージを分析
					JsonStore jo = new JsonStore(dd.initialSetLayersJs);
					if (jo.has("layers") && (jo.getArray("layers").length() > 0)) {
						
						command.data.putObject("layers_jo", jo);
						
						// カレントレイヤーを削除
						Sheet current = sheets.getActiveSheet();

						// The current layer is removed both through RemoveLayerOp and locally, so
						// the listed layers replace it.
						RemoveLayerOp action = new RemoveLayerOp();
						action.attach(this, current.viewId);
						action.layerId = current.currentLayerId;
						current.actionJob.queueSend(canvasId, action, null);
						current.removeLayer(current.currentLayerId);
						
						// 次へ
						command.step++;
						return;
					}
				}
			}
			
			// レイヤー設定をスキップ
			command.step += 4;
			// Without initial layers, 72 jumps to 76.
			return;
			
		case 73: {
			// 設定ループ完了ですか
			int index = command.data.incrementInt("ini_set_ly_idx");
			// ini_set_ly_idx is the loop counter kept in command.data. Once it reaches the array
			// length, the layer at current_ly_index becomes current, or position 0 when no entry
			// was flagged current.
			JSONArray ja = ((JsonStore)command.data.get("layers_jo")).getArray("layers");
			if (index >= ja.length()) {
				// 初期設定完了です
				command.data.remove("layers_jo");
				Sheet sheet1 = sheets.getActiveSheet();
				
				// レイヤーを選択
				Layer layer = sheet1.getLayerAt(command.data.contains("current_ly_index")
						? command.data.getInt("current_ly_index") : 0);
				if (layer != null) {
					sheet1.currentLayerId = layer.layerIndex;
					
					// 次へ
					command.step++;
					// From 74, the posted callback adds 2 and lands on 76.
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
					
						// キャッチャー
						@Override
						public void handle(Object sender) {
							
							// レイヤーパネルを更新
							PanelLayer layerPanel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							layerPanel.getGrid().refresh();
							layerPanel.getGrid().updateCells();
							layerPanel.getGrid().setEnabled(true);
							
							// 全レイヤー設定が完了しました
							((Command)sender).step += 2;
						}
					});
					return;
				}
				
				// レイヤーの取得に失敗しました
				lastError = CanvasView.LaunchError.GetData;
				command.step = 100;
				return;
			}
			
			// A thrown exception returns with the step as it then stood.
			try {
				JsonStore jLayer = new JsonStore(ja.getJSONObject(index));
				String url = (jLayer.has("url") ? Utils.normalizeString(jLayer.getString("url"), 1) : null);
				int alpha = 255;
				// Example: opacity 0.5 gives ceil(127.5), which is 128. A missing key keeps 255.
				if (jLayer.has("opacity"))
					alpha = (int)Math.ceil(jLayer.getFloat("opacity") * 255.0F);
				String bmmStr = (jLayer.has("mode") ? jLayer.getString("mode") : null);
				int blendMode = Layer.BlendMode.Normal.ordinal();
				// multiply, overlay, screen and add map to their BlendMode ordinals. Any other or
				// missing string keeps Normal.
				if (bmmStr != null) {
					
					// 合成モードを変換
					if (bmmStr.equals("multiply")) blendMode = Layer.BlendMode.Multiply.ordinal();
					else if (bmmStr.equals("overlay")) blendMode = Layer.BlendMode.Overlay.ordinal();
					else if (bmmStr.equals("screen")) blendMode = Layer.BlendMode.Screen.ordinal();
					else if (bmmStr.equals("add")) blendMode = Layer.BlendMode.Add.ordinal();
				}
				// visible is read as an integer through intToBoolean and defaults to true.
				boolean visibleCfg = true;
				if (jLayer.has("visible"))
					visibleCfg = Utils.intToBoolean(jLayer.getInt("visible"));
				
				// カレント？
				if (jLayer.has("current") && (jLayer.getInt("current") != 0))
					command.data.putInt("current_ly_index", index);
				
				// 残りのパラメータをバックアップ
				command.data.putInt("ly_alpha", alpha);
				command.data.putInt("blend_mode", blendMode);
				// ly_img is reset to null on each pass, so a layer without a URL is created blank
				// in step 75.
				command.data.putObject("ly_img", null);
				command.data.putBoolean("ly_active", visibleCfg);
				// Without a URL, 73 jumps to 75 and creates the layer from the saved settings.
				if (url == null) {
					// このレイヤーに画像はありません
					command.step += 2;
					return;
				}
				
				// 次へ
				command.step++;
				
				// レイヤー画像を取得
				getBaseManager().api.enqueueGetData(url, new CallbackHolder(command) {
	
					// キャッチャー
					@Override
					public void handlePair(Object sender1, Object sender2) {
						Command command = (Command)sender2;
						
						ApiResponse res = (ApiResponse)sender1;
						// Success stores the decoded BitmapCanvas under ly_img and moves to 75.
						// Any failure sets the step back one, to 73.
						if ((res != null) && (res.status == ApiResponse.ResultCode.Success)) {
					        if (res.data != null) {
					        	
					        	BitmapCanvas lyi = new BitmapCanvas();
					        	boolean result = lyi.loadFromStore(new SerialBuffer(res.data), KKG.DecodeMode.Argb8888);
					        	if (result) {
				                	command.data.putObject("ly_img", lyi);
				            		command.step++;
				            	}
					        	else
					        		// 取得をやり直します
					        		command.step += -1;
							}
							else
								// 取得をやり直します
								command.step += -1;
						}
						else
							// 取得をやり直します
							command.step += -1;
					}
		        });
				return;
			}catch( Exception e ){
				
				//	例外が発生して中断
				return;
			}
		}
			
		case 75: {
			Sheet sheet = sheets.getActiveSheet();
			// 保留中のレイヤーを追加
			int alpha = command.data.getInt("ly_alpha");
			int blendMode = command.data.getInt("blend_mode");
			BitmapCanvas lyi = (BitmapCanvas)command.data.get("ly_img");
			boolean initState = command.data.getBoolean("ly_active");
			
			// Each initial layer covers the whole view resolution and is appended with insert -1.
			// It takes the saved alpha, visibility and blend mode.
			FloatRect rect = new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height);
			PropertyBag args = new PropertyBag();
			args.putRectF("ly_arg_rect", rect);
			args.putInt("ly_arg_id", -1);
			args.putInt("ly_arg_alpha", alpha);
			args.putBoolean("ly_arg_active", initState);
			args.putInt("ly_arg_insert", -1);
			args.putInt("ly_arg_parent_id", 0);
			args.putPointF("ly_arg_rreso", sheet.renderReso);
			args.putInt("ly_arg_blend_mode", blendMode);
			if (lyi != null)
				args.putObject("ly_arg_img", lyi);
			// If creation fails, the redraw and the AddLayerFullAction are skipped, but the loop
			// still goes on to the next entry.
			if (sheet.createLayer(Layer.LayerType.Bitmap, args) != null) {
				
				// レイヤーが作成されました
				sheet.drawComposite(null, null);		// 再描画
				sheet.setClipRect(null);			// クリップの解除
	
				// レイヤー作成アクションを送信
				AddLayerFullAction action = new AddLayerFullAction();
				action.attach(this, sheet.viewId);
				action.configure(Layer.LayerType.Bitmap, args, false);
				sheet.actionJob.queueSend(canvasId, action, null);
			}
			// The downloaded image is released after creation, whatever the outcome.
			if (lyi != null) {
				lyi.release();
				command.data.remove("ly_img");
			}
			
			// ループして次のレイヤーを設定
			command.step -= 2;
			// From 75, subtracting 2 returns to 73 for the next entry.
			return;
		}
			
		case 76:
			// The receiver job opens strokes between the restored thumbnail count and the server's
			// stroke count.
			getBaseManager().receiverJob.requestStrokeOpen(canvasInfo.thumbStrokeNum, canvasInfo.strokeNum);
			getBaseManager().receiverJob.requestContainerAct();
			
			// 最終アクション時間を初期化
			lastActionTime = new Date().getTime();
			
			// The ping is sent and lastPingTime set right after lastActionTime, so both start at
			// the same moment.
			getBaseManager().canvasClient.requestPing(null);
			
			lastPingTime = new Date().getTime();

			// A fresh session, with drawHeight 0, finishes setup here and hides progress. A
			// resumed one keeps the progress view with the resume text instead.
			if( drawHeight == 0){
				
				getPopupManager().showLimitOnline( this, canvasInfo );	
				
				dirty = false;
				
				//ツール選択を反映
				selectLayer( sheets.getActiveSheet().currentLayerId, true, null );
										
				getProgressView().hide(null);
				
				command.step = 90;
				return;
			}
				
			String messageFormat = getResources().getString( R.string.label_resume_online_canvas);
		
			getProgressView().changeText( messageFormat, null);
			
			// dirty makes onReceiverEnd post FinishOnlineResume once the receiver finishes.
			dirty = true;

			command.step = 90;
			return;
			
		case 90:
			// 次へ
			command.step++;
			
			// Both modes meet here: panel visibility is restored, the layout set, panel states
			// refreshed and the panels shown, all on the activity handler.
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
	
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					// パネル表示状態を復帰
					getPanelCtrl().restorePanelVisibility();
					
					// 画面をレイアウト
					getPanelCtrl().setLayout(null);
					
					// パネルを更新
					getPanelCtrl().updatePanelStates(null, -1);
					
					// パネルを表示
					getPanelCtrl().setVisibility(View.VISIBLE);
					
					// 設定ステップが完了
					command.step++;
				}
			});
			return;
			
		case 91:
			// 初期設定を待ちます
			return;
			
		case 92: {
			// brushStore is saved with true before the tools are reset.
			brushStore.saveAll(true);
			
			// 現在のツールと状態を再設定
			sheets.getActiveSheet().enter(0, BrushSettings3.ToolType.Pen, 255);
			// The pen and eraser tools come from the tool set's first two active ids, after the
			// sheet enters with the Pen tool type and 255.
			ToolManager.ToolId[] toolIds = toolSet.getActiveIds();
			penTool = toolIds[0];
			eraserTool = toolIds[1];
			updatePressureCurve();
			// Busy is cleared and active set only here, at the end of a successful launch.
			getBaseManager().setBusy(false);
	    	
			// 描画準備が完了しました
	        active = true;
	        
	        thread.finish(command);
	    
	        // ログバッファ解放
	        Utils.logMessage("DrawCanvasView", "=========================== SUCCESS ===========================");
	        // Utils.reset runs after the success log line.
	        Utils.reset();
			return;
		}
			
		case 100:
			command.step++;
			
			// The error path hides progress, waits at 101, and at 102 sets the closer with
			// lastError's resource id.
			getProgressView().hide(new CallbackHolder(command) {
	
				@Override
				public void handle(Object sender) {
					((Command)sender).step++;
				}
			});
			return;
			
		case 101:
			// 終了処理待ちです
			return;
			
		case 102:
			// 非同期処理が終了
			getBaseManager().setBusy(false);
			// AppVersion errors close with their own view action; all others use AlertOk.
			setCloser(lastError == CanvasView.LaunchError.AppVersion ? ViewBase.ViewAction.AppVersion
					: ViewBase.ViewAction.AlertOk, lastError.resId);
			thread.finish(command);
			return;
			
		default:
			return;
		}
	}



    // 指定以外の表示中パネル (Layer/Material/Chat) を隠し、隠したものを hidden に追加する。
    private void hidePanelsExcept(PanelCtrl.PanelType exception,
                                  List<PanelCtrl.PanelType> hidden) {

        // The exception is skipped, so opening Layer hides Material and Chat but not itself. Each
        // panel hidden here is added to hidden, so the caller's changeLayout lays it out too.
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

    /**
     * 自動保存のステップを進めるメソッド。
     * @param isStart falseだったら終了時に thread.advance() する。
     * @return isStart が true で保存が終了した場合に true、それ以外は false
     */
    private boolean advanceSaveSequence(Command c, boolean isStart) {

        // Steps: 0, or a jump to 2 when isStart; 2 shows progress if pendingCount is non-zero; 4
        // waits for actionJob; 5 saves with the bar up to 80; 7 resets the sheet at 90; 8 saves a
        // thumbnail at 100; 10 hides progress; 12 clears busy. Waiting steps fall out of the
        // switch and return false.
        switch (c.step) {
            case 0:
                if (!isStart) {
                    c.step++;
                    secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
                        @Override
                        public void handle(Object obj) {
                            Command c = (Command) obj;
                            c.step++;
                        }
                    });
                    return false;
                }

                // A caller stepping it inline (isStart true) skips the stroke-undo hand-off and
                // starts at 2.
                c.step += 2;
                return false;

            case 2:
            {
                // 保存待ちが無ければ保存しない。
                Sheet s = sheets.getActiveSheet();

                // Nothing is saved unless edits are pending, and that check happens before busy or
                // progress is touched.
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

                // With nothing pending, an AutoSave command finishes here. An inline caller gets
                // true at once.
                if (!isStart) {
                    thread.finish(c);
                    return false;
                }
                return true;
            }

            case 4:
                // isBusy() が true の間はこのステップに留まる。
                if (sheets.getActiveSheet().actionJob.isBusy()) {
                    return false;
                }

                // Moves on once actionJob is no longer busy.
                c.step++;
                return false;

            case 5:
                {
                    Sheet cs = sheets.getActiveSheet();

                    // ステージ(1)
                    // 保存段階
                    ValueUpdater v = new ValueUpdater() {
                        @Override
                        public void update(float progress, CallbackHolder holder) {
                            // Example: progress 0.5 puts the bar at 40. The save uses the first 80
                            // percent, and reset and thumbnail take it to 90 and 100.
                            getProgressView().setBarPosition((int)(80 * progress), holder);
                        }
                    };
                    c.step++;
                    cs.requestSave(canvasId, null, v,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {
                                    Sheet s = sheets.getActiveSheet();
                                    // pendingCount is cleared even when the save failed. Only a
                                    // successful save writes the action file.
                                    s.pendingCount = 0;
                                    if (normal) {
                                        s.saveActionFile();
                                    }

                                    Command c = (Command)obj;
                                    c.step++;
                                }
                            });
                }
                return false;

            case 7:
                // ステージ(2)
                sheets.getActiveSheet().reset(true);

                {
                    // Set to 90 before the thumbnail step.
                    getProgressView().setBarPosition(90, null);
                }
                c.step++;

                return false;

            case 8:
                // ステージ(3)
                // サムネイル保存
                {
                    Sheet cs = sheets.getActiveSheet();

                    // Example: density 2.0 gives a 128-pixel thumbnail width.
                    int outWidth = (int) (64 * getResources().getDisplayMetrics().density);

                    c.step++;

                    cs.requestThumbSave(canvasId, outWidth, null,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {
                                    getProgressView().setBarPosition(100, null);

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
                    Sheet s12 = sheets.getActiveSheet();
                    // pendingCount is cleared again at the end of the sequence.
                    s12.pendingCount = 0;
                    getBaseManager().setBusy(false);
                }
                if (!isStart) {
                    thread.finish(c);
                    return false;
                }
                return true;
        }

        return false;
    }

    /**
     * Gives the outer instance inside anonymous callbacks, where this would mean the callback.
     */
    private DrawCanvasView asDrawCanvas() {
        return this;
    }

    /**
     * Drives the stroke toast queue on each onUpdate. Nothing happens before attach sets
     * strokeToastRef.
     */
    private void refreshToolBar() {
        if (strokeToastRef != null) {
            strokeToastRef.get().processNext();
        }
    }

    /**
     * Closing a canvas: local canvases save, verify and write a thumbnail (steps 10 to 17), while
     * live ones send SetLayerVisibilityOp and pause (steps 50 to 56). Both normally meet at step 100. A
     * failed save or verify goes to step 20 and ends at step 25 instead.
     */
    private void runEndStep(Command c) {
        switch (c.step) {
            case 0:
                // Busy is set at once. Step 100 does not clear it; only the error path at 25 does.
                getBaseManager().setBusy(true);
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
                // An earlier launch error already showed its alert, so the save is skipped.
                if (lastError != null) {
                    // アラートはすでに出ている。
                    c.step = 100;
                    return;
                }

                // Selection のクリア
                Sheet s = sheets.getActiveSheet();
                if (s != null) {
                    // ClearSelectionOp is queued before saving. Its callback moves 11 to 12.
                    ClearSelectionOp op = new ClearSelectionOp();
                    op.attach(this, s.viewId);
                    c.step++;
                    s.actionJob.queueSend(canvasId, op,
                            new CallbackHolder(c) {
                                @Override
                                public void handle(Object obj) {
                                    Command c = (Command) obj;
                                    c.step++;
                                }
                            });
                    return;
                }
                // Without a sheet, 10 jumps to 12, and 12 then jumps on to 14.
                c.step += 2;
            }
            return;

            case 11: // LOCAL
            case 13: // LOCAL
            case 16: // LOCAL
                return;

            case 12: // LOCAL
            {
                Sheet s = sheets.getActiveSheet();
                if (s != null) {
                    ValueUpdater v = new ValueUpdater() {
                        @Override
                        public void update(float progress, CallbackHolder holder) {
                            getProgressView().setBarPosition((int)(80 * progress), holder);
                        }
                    };
                    c.step++;
                    // Save, then verify. Either failure goes to 20. Success clears pendingCount,
                    // writes the action file and moves 13 to 14.
                    s.requestSave(canvasId, null, v, new CallbackHolder(c) {
                        @Override
                        public void handleFlag(boolean normal,  Object obj) {
                            Command c = (Command)obj;
                            if (!normal) {
                                c.step = 20;
                                return;
                            }

                            // verify
                            sheets.getActiveSheet().requestVerify(canvasId, null,
                                    new CallbackHolder(c) {
                                        @Override
                                        public void handleFlag(boolean normal, Object obj) {
                                            Command c = (Command)obj;
                                            if (normal) {
                                                Sheet s2 = sheets.getActiveSheet();
                                                // pendingCount is cleared and the action file
                                                // written only after verify succeeds.
                                                s2.pendingCount = 0;
                                                s2.saveActionFile();
                                                c.step++;
                                            }
                                            else {
                                                c.step = 20;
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
                Sheet s = sheets.getActiveSheet();
                if (s != null) {
                    // The sheet is reset and the bar set to 90 before the thumbnail is made.
                    s.reset(true);
                    getProgressView().setBarPosition(90, null);
                }
                c.step++;
            }
            return;

            case 15: // LOCAL
            {
                // サムネイル保存
                Sheet s = sheets.getActiveSheet();

                if (s != null) {
                    // The thumbnail uses the same 64-dp width as auto-save.
                    int outWidth = (int) (64 * getResources().getDisplayMetrics().density);
                    c.step++;

                    s.requestThumbSave(canvasId, outWidth, null,
                            new CallbackHolder(c) {
                                @Override
                                public void handleFlag(boolean normal, Object obj) {

                                    getProgressView().setBarPosition(100, null);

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
                // The local path ends by joining the live path at 100.
                c.step = 100;
            }
            return;

            case 20:// エラー処理
            {
                PropertyBag args = new PropertyBag();
                // A Yes answer (code 1) trims the last action from action.tmp and continues. Any
                // other answer finishes the command without closing.
                args.putInt("body_rid", R.string.alert_body_error_local_canvas_close);
                args.putInt("ok_rid", R.string.label_yes);
                args.putInt("cancel_rid", R.string.label_no);
                args.putBoolean("cancelable", false);

                c.step++;
                getBaseManager().alert(args, new CallbackHolder(c) {
                    @Override
                    public void handleCode(int code, Object obj) {
                        Command c = (Command) obj;
                        if (code == 1) {
                            c.step++;
                            return;
                        }
                        thread.finish(c);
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
                    StringBuffer sb = new StringBuffer(getActivity().documentPath);
                    sb.append(File.separator);
                    sb.append("canvas");
                    sb.append(File.separator);
                    sb.append(canvasId);
                    sb.append(File.separator);
                    sb.append("action.tmp");
                    String actionTmpPath1 = sb.toString();
                    // The trimmed copy goes to action.tmp.1, which replaces action.tmp once the
                    // original is deleted.
                    String actionTmpPath2 = sb.append(".1").toString();

                    // action.tmp の末尾 16 バイトを取り除き、アクション数を減らす。
                    {
                        // Example: a 1600-byte file keeps its first 1584 bytes. Nothing changes
                        // unless the copy succeeds.
                        if (FileUtil.copyFileRange(actionTmpPath1, 0, FileUtil.fileSize(actionTmpPath1) - 16, actionTmpPath2)) {
                            FileUtil.deleteRecursive(actionTmpPath1);
                            FileUtil.renameFile(actionTmpPath2, actionTmpPath1);
                            Sheet s = sheets.getActiveSheet();
                            if (s != null) {
                                // actionCount drops by one to match the trimmed file.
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
                    // Hide's callback moves 24 to 25.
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
                // This error path ends here without reaching step 100, so brushStore.saveAll is
                // not run.
                closer = null;
                // The closer is cleared first. Busy is cleared and startPending set, and the view
                // stays open.
                getBaseManager().setBusy(false);

                startPending = true;
                thread.finish(c);
            }
            return;

            case 50: // LIVE
            {
                Sheet s = sheets.getActiveSheet();
                if (s != null) {
                    SetLayerVisibilityOp op = new SetLayerVisibilityOp();
                    op.attach(this, s.viewId);
                    op.visible = true;
                    // Blocked-user closes send visible false; every other close action sends true.
                    if ((ViewBase.ViewAction) c.getArg(0) == ViewBase.ViewAction.BlockUser) {
                        op.visible = false;
                    }

                    c.step++;
                    s.actionJob.queueSend(canvasId, op,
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
                // Without a network the canvas-end request is skipped, and the step jumps straight
                // to the pause at step 54.
                if (getBaseManager().isNetworkAvailable()) {
                    // requestCanvasEnd's callback moves 53 to 54.
                    c.step++;
                    getBaseManager().canvasClient.requestCanvasEnd(new CallbackHolder(c) {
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
                // The wait start time is stored, so step 55 can measure from it.
                c.data.putLong("wait_time", nowMs);
                c.step++;

            }
            return;

            case 55: // LIVE
            {
                long t1 = c.data.getLong("wait_time");
                // Polled each call. After more than 1000 ms the step reaches 56, which sends the
                // live path to 100.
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
                // Both local and live closes finish here, and brushStore is saved before the
                // command ends.
                brushStore.saveAll(true);
                // Both paths end here, after saveAll.
                thread.finish(c);
                return;
            }
        }
    }

    /**
     * On the activity handler, selects tool argument 0 when it differs from the tool shown. It
     * updates penTool or eraserTool and refreshes the Brush and Tool panels, then lays out the
     * Select panel.
     */
    private void runSetCurrentToolStep(Command c) {
        switch (c.step) {
            case 0: {
                c.step++;

                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                            @Override
                            public void handle(Object obj) {
                                Command c = (Command) obj;

                                ToolManager.ToolId toolId = (ToolManager.ToolId) c.getArg(0);

                                // 現在のツールと異なる場合のみ切り替える。
                                BaseTool t = toolSet.getCurrentTool();
                                // With no current tool, showingTool is null and any id counts as
                                // different.
                                ToolManager.ToolId showingTool = t != null ? t.toolId : null;

                                if (showingTool != toolId) {
                                    toolSet.select(toolId);

                                    t = toolSet.getCurrentTool();
                                    // Tools that allow selection or direct touch become the pen
                                    // tool. Otherwise an eraser-mode tool becomes the eraser tool,
                                    // and any other tool updates neither.
                                    if (t.isSelectionAllowed(true) || t.isDirectTouch()) {
                                        penTool = toolId;
                                    } else {
                                        if (t.isEraserMode()) {
                                            eraserTool = toolId;
                                        }
                                    }

                                    // The Brush panel refreshes for the newly selected tool, and
                                    // the Tool panel is relaid.
                                    PanelBrush pb = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
                                    pb.refresh();

                                    getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool).onLayoutChanged(-1);
                                }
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
                // The Select panel layout is refreshed even when the tool did not change.
                openings.add(PanelCtrl.PanelType.Select);

                getPanelCtrl().changeLayout(openings, null);

                thread.finish(c);
                return;
            }
        }
    }

    private void runOpenToolBarStep(Command c) {
        switch (c.step) {
            case 0:
                // If the toolbar is already showing, break finishes the command without touching
                // busy.
                if (toolBarRef.get().isShowing) {
                    break;
                }

                getBaseManager().setBusy(true);
                c.step++;
                new PostedCallback().postCallback(getActivity().handler,
                        new CallbackHolder(c) {
                            @Override
                            public void handle(Object obj) {
                                // show's callback relays the Tool panel and moves 1 to 2.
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
        thread.finish(c);
    }

    private void runCloseToolBarStep(Command c) {
        switch (c.step) {
            case 0:
                // This mirrors runOpenToolBarStep but hides the toolbar. If the toolbar is already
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

                // A non-null tool id posts a SetCurrentTool command after the toolbar has closed.
                ToolManager.ToolId newToolId = (ToolManager.ToolId) c.getArg(0);
                if (newToolId != null) {
                    setCurrentTool(newToolId);
                }
                break;
            }

            default:
                return;
        }
        thread.finish(c);
    }

    /**
     * Makes layer argument 0 current, falling back to the layer at position 0 when the id is
     * unknown. It bumps pendingCount and refreshes the Layer and Select panels. When argument 1 is
     * true, the panel also selects the layer's position.
     */
    private void runSelectLayerStep(Command c) {
        switch (c.step) {
            case 0:
                c.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(c) {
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
                Sheet sheet = sheets.getActiveSheet();
                {
                    // The id is set before the lookup, so the fallback only replaces it when no
                    // layer has that id.
                    sheet.currentLayerId = (Integer) c.getArg(0);

                    // 指定レイヤーが無ければ先頭のレイヤーにする。
                    if (sheet.findLayerById(sheet.currentLayerId) == null) {
                        sheet.currentLayerId = sheet.getLayerAt(0).layerIndex;
                    }

                    // Selecting a layer counts as an unsaved change for auto-save.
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
                                getPanelCtrl().updatePanelStates(list, -1);

                                PanelLayer pl2 = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);

                                // pos is computed from argument 0, not from a fallback id.
                                boolean sync = (Boolean) c.getArg(1);

                                if (sync) {
                                    int layerId = (Integer) c.getArg(0);
                                    int pos = sheets.getActiveSheet().indexOfLayer(layerId);
                                    pl2.setSelectedIndex(pos);
                                }

                                c.step++;
                            }
                        });
                return;
            }

            case 3:
                return;

            case 4:
                // The callback, if set, is dispatched before busy is cleared and the command ends.
                CallbackHolder h = c.callback;
                // The callback, if set, runs before busy is cleared.
                if (h != null) {
                    h.dispatch();
                }

                getBaseManager().setBusy(false);
                break;

            default:
                return;
        }

        thread.finish(c);
    }


    

    /**
     * Adds a layer beside layer argument 0. Normally this is a blank Bitmap layer with the same
     * bounds and size, inserted at its position; when argument 1 is true it is a copy made by
     * copyLayer. The new layer is composited, an undo LayerDelete of its id pushed, the grid count
     * refreshed, and the layer selected.
     */
    private void runAddLayerStep(Command cmd) {
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;

                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
                break;
            }
            
        case 1:
            break;
            
        case 2:
            {
                getBaseManager().setBusy(true);
                Sheet sheet = sheets.getActiveSheet();
                int layerId = (int)cmd.getArg(0);
                Layer layer = sheet.findLayerById(layerId);
                if (layer == null) {
                    // A missing source layer jumps to 4 without setting new_ly_id.
                    cmd.step += 2;
                    return;
                }
                
                int index = sheet.indexOfLayer(layerId);
                boolean dup = (boolean)cmd.getArg(1);
                
                Layer newLayer = null;
                
                // The blank layer takes the source's bounds and size, at alpha 255, active, with
                // parent id 0.
                if (!dup) {
                    PropertyBag pb = new PropertyBag();
                    pb.putRectF("ly_arg_rect", layer.bounds);
                    pb.putInt("ly_arg_id", -1);
                    pb.putInt("ly_arg_alpha", 255);
                    pb.putBoolean("ly_arg_active", true);
                    pb.putInt("ly_arg_insert", index);
                    pb.putInt("ly_arg_parent_id", 0);
                    pb.putPointF("ly_arg_rreso", layer.size);

                    newLayer = sheet.createLayer(Layer.LayerType.Bitmap, pb);
                    if (newLayer != null) {
                        AddLayerAction action = new AddLayerAction();
                        action.attach(this, sheet.viewId);
                        action.configure(Layer.LayerType.Bitmap, pb);
                        
                        sheet.actionJob.queueSend(canvasId, action, null);
                    }
                }
                else {
                    // A copy sends FlattenLayerOp carrying the source id.
                    newLayer = sheet.copyLayer(layerId);
                    if (newLayer != null) {
                        FlattenLayerOp action = new FlattenLayerOp();
                        action.attach(this, sheet.viewId);
                        
                        action.layerId = layerId;
                        sheet.actionJob.queueSend(canvasId, action, null);
                    }
                }
                if (newLayer != null) {
                    // The new id is kept for step 4, which selects it.
                    cmd.data.putInt("new_ly_id", newLayer.layerIndex);
                    
                    sheet.drawComposite(null, null);
                    sheet.setClipRect(null);

                    LayerDelete deleteAction = new LayerDelete();
                    deleteAction.attach(this, sheet.viewId);

                    deleteAction.indices.add(newLayer.layerIndex);
                    // The undo of an add is a delete of the new layer's id.
                    sheet.undoManager.pushAddUndo(deleteAction, null);
                }
            
                ++cmd.step;

                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().updateCellCount(new CallbackHolder(cmd2) {
                            @Override
                            public void handle(Object arg) {

                                Command cmd2 = (Command)arg;
                                ++cmd2.step;						
                            }
                        });
                        
                    }
                });
                break;
            }

        case 3:
            break;

        case 4:
            {
                getBaseManager().setBusy(false);
                
                int newLayerId = cmd.data.getInt("new_ly_id");
                // An id of 0 is treated as no new layer, so nothing is selected.
                if (newLayerId != 0) {		
                    selectLayer(newLayerId, true, null);
                }
                
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }
    
    
    /**
     * Merges the layer ids in argument 0, using arguments 1 and 2 as flags. A LayerCellSelectOp is
     * recorded for undo. The first id is then selected and a LayerListCommand sent.
     */
    private void runMergeLayerStep(Command cmd) {
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            break;

        case 1:
            break;
            
        case 2:
            {
                List<Integer> array = (List<Integer>)cmd.getArg(0);
                boolean hidden = (boolean)cmd.getArg(1);
                boolean locked = (boolean)cmd.getArg(2);

                // Fewer than two ids is nothing to merge, so the command finishes before busy is
                // set.
                if ((array == null) || (array.size() <= 1)) {
                    DrawCanvasView.this.thread.finish(cmd);
                    return;
                }
                
                getBaseManager().setBusy(true);

                //  ｎ秒経過でローディング表示
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {

                        getProgressView().show(null, null);
                        timer = null;
                    }
                };
                // Progress appears only if the merge lasts over a second.
                timer.schedule(task, 1000);

                Sheet sheet = sheets.getActiveSheet();

                LayerCellSelectOp layerCellAction = new LayerCellSelectOp();
                layerCellAction.attach(this, sheet.viewId);

                // The undo record keeps the ids plus both flags, stored in selectedBefore and
                // selectedAfter.
                layerCellAction.resolveCells(array);
                layerCellAction.selectedBefore = hidden;
                layerCellAction.selectedAfter = locked;
                layerCellAction.cells = new ArrayList<Integer>(array);
                sheet.undoManager.pushAddUndo(layerCellAction, null);
                
                // The first id in the list is then treated as the merged result and selected.
                sheet.mergeLayers(array, hidden, locked);
                sheet.drawComposite(null, null);
                
                ++cmd.step;
                
                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().updateCellCount(new CallbackHolder(cmd2) {
                            @Override
                            public void handle(Object arg) {

                                Command cmd3 = (Command)arg;
                                List<Integer> array = (List<Integer>)cmd3.getArg(0);
                                // The merged layer's cell is selected by the first id, after the
                                // grid has its new count.
                                int layerId = array.get(0);
                                        
                                //  生成されたレイヤーを選択	
                                PanelLayerGridCell cell = ((PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(layerId);
                                if (cell != null) {
                                    cell.setSelected(true);
                                }
                                
                                Sheet sheet = sheets.getActiveSheet();
                                sheet.setClipRect(null);
                                ++cmd3.step;
                            }
                        });
                    }
                });
            }
            break;
            
        case 3:
            break;
            
        case 4:
            {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                        
                ++cmd.step;

                getProgressView().hide(new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            
        // Case 4 runs on into this case, which only breaks.
        case 5:
            break;
            
        case 6:
            {
                getBaseManager().setBusy(false);
                
                Sheet sheet = sheets.getActiveSheet();

                List<Integer> array = (List<Integer>)cmd.getArg(0);
                boolean hidden = (boolean)cmd.getArg(1);
                boolean locked = (boolean)cmd.getArg(2);

                // The action repeats the ids and both flags after the panel work has finished.
                LayerListCommand layerListAction = new LayerListCommand();
                layerListAction.attach(this, sheet.viewId);
                layerListAction.layerIds = new ArrayList<Integer>(array);
                layerListAction.hidden = hidden;
                layerListAction.locked = locked;
                sheet.actionJob.queueSend(canvasId, layerListAction, null);
                
                //  生成されたレイヤーを選択
                int layerId = array.get(0);
                selectLayer(layerId, true, null);
                // System.gc is requested after the merge.
                System.gc();
        
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }
    
    /**
     * Removes the layer in arg(0), records LayerIndexTask for undo, and then selects a
     * neighbouring layer. The timer, progress view and busy flag follow the same pattern as
     * runMergeLayerStep.
     */
    private void runDeleteLayerStep(Command cmd) {
        // Steps: 0 and 1 go through the stroke-undo queue, 2 to 3 remove and refresh, 4 to 5 hide
        // progress, and 6 sends and selects.
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            break;
            
        case 1:
            break;
            
        case 2:
            {
                getBaseManager().setBusy(true);

                //  ｎ秒経過でローディング表示
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {

                        getProgressView().show(null, null);
                        timer = null;
                    }
                };
                timer.schedule(task, 1000);

                Sheet sheet = sheets.getActiveSheet();
                int layerId = (int)cmd.getArg(0);
                
                LayerIndexTask layerIndexAction = new LayerIndexTask();
                layerIndexAction.attach(this, sheet.viewId);

                // The undo record is pushed before the layer is removed.
                layerIndexAction.setSingle(layerId);
                sheet.undoManager.pushAddUndo(layerIndexAction, null);
                        
                // The neighbour is looked up before removeLayer, while the layer is still in the
                // list.
                int neighborIndex = sheet.getNeighborLayerId(layerId);

                cmd.data.putInt("new_ly_id", neighborIndex);
                
                //  レイヤーを削除する。
                sheet.removeLayer(layerId);

                // The composite is redrawn right after removal; the clip is cleared later, on the
                // handler.
                sheet.drawComposite(null, null);
                ++cmd.step;

                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd3 = (Command)arg;
                        Sheet sheet = sheets.getActiveSheet();
                        sheet.setClipRect(null);
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().updateCellCount(new CallbackHolder(cmd3) {
                            @Override
                            public void handle(Object arg) {

                                Command cmd2 = (Command)arg;
                                ++cmd2.step;						
                            }
                        });
                    }
                });
            }
            break;
            
        case 3:
            break;

        case 4:
            {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                        
                ++cmd.step;

                getProgressView().hide(new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            
        case 5:
            break;

        case 6:
            {
                getBaseManager().setBusy(false);

                Sheet sheet = sheets.getActiveSheet();
                int layerId = (int)cmd.getArg(0);
                
                // SelectLayerOp carries the deleted id, not the neighbour.
                SelectLayerOp selLayerAction = new SelectLayerOp();
                selLayerAction.attach(this, sheet.viewId);

                selLayerAction.layerId = layerId;
                sheet.actionJob.queueSend(canvasId, selLayerAction, null);
                        
                int newLayerId = cmd.data.getInt("new_ly_id");
                // A neighbour id of 0 selects nothing.
                if (newLayerId != 0) {
                    selectLayer(newLayerId, true, null);
                }
                System.gc();
                
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }
    
    /**
     * For a local canvas, runs the auto-save sequence inline on an inner command stored under tQ,
     * then opens the picker. A live canvas skips the save. The GalleryKind ordinal is the request
     * code.
     */
    private void runLaunchGalleryStep(Command cmd) {
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            break;

        case 1:
            break;

        case 2:
            // The inner command starts at step 0 and is driven by advanceSaveSequence with isStart
            // true.
            if (canvasMode == CanvasMode.DrawLocal) {
                Command cmd2 = new Command();
                cmd.data.putObject("tQ", cmd2);

                ++cmd.step;
            }
            else {
                cmd.step += 2;
            }
            break;

        case 3:
            {
                // advanceSaveSequence returns true only when the inline save has ended. Until then
                // this step repeats on each call.
                if (advanceSaveSequence((Command)cmd.data.get("tQ"), true)) {
                    Date today = new java.util.Date();
                    // As at launch, an AutoSaveMin of 0 leaves the auto-save timestamps unset.
                    if (autoSaveIntervalMinutes != 0) {
                        autoSaveTime = today.getTime();
                        lastAutoSaveTime = autoSaveTime;
                    }
                    
                    cmd.data.remove("tQ");
                    
                    ++cmd.step;
                }
            }
            break;

        case 4:
            {		
                // The kind's ordinal is the request code read back by onActivityResultEvent.
                GalleryKind gallery = (GalleryKind)cmd.getArg(0);
                
                Intent intent = new Intent();
                intent.setType("image/*");

                // Before API 19 GET_CONTENT is used. From 19, OPEN_DOCUMENT with the openable
                // category matches loadBitmapFromIntent's document-URI handling.
                if (Build.VERSION.SDK_INT < 19) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }
                else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                // The command finishes as soon as the picker is started; the result arrives
                // through onActivityResultEvent.
                getActivity().startActivityForResult(intent, gallery.ordinal());
                
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }
    
    /**
     * Stores the bitmap in arg(1) as a new camera-roll material under documentPath/cameraroll/<id>.
     * It writes material.png, thumb.png and material.js there, registers a record in the category
     * from arg(0), then shows the record and selects it.
     */
    private void runAddCameraRollMaterialStep(Command cmd) {
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            break;

        case 1:
            break;

        case 2:
            {
                getBaseManager().setBusy(true);
                
                Context ctx = getActivity().getApplicationContext();

                // 連番取得
                String id = String.valueOf(Preferences.incrementInt(ctx, "IncrementId"));
                // The id uses the IncrementId counter shared with palette and brush ids, and is
                // committed at once.
                Preferences.commit(ctx);
                
                MaterialLoader.Category category = (MaterialLoader.Category)cmd.getArg(0);
                
                // Folders are created as needed: documentPath/cameraroll, then a folder named by
                // the id.
                String destPath = new StringBuffer(getActivity().documentPath).
                append(File.separator).
                append("cameraroll").
                toString();
                if (!FileUtil.fileExists(destPath)) {
                    FileUtil.makeDirectory(destPath);
                }
                
                destPath += File.separator + id;
                if (!FileUtil.fileExists(destPath)) {
                    FileUtil.makeDirectory(destPath);
                }
                
                Bitmap bm = (Bitmap)cmd.getArg(1);

                byte[] src = null;
                
                // PNG
                {
                    // material.png holds the full bitmap as PNG.
                    src = KKG.toPng(bm);
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("material.png").toString();
                    FileUtil.writeFile(path, src, false);
                }
                
                // thumb.png
                {
                    // The thumbnail fits the bitmap into MaterialLoader.defaultSize, rounded,
                    // before scaling.
                    FloatSize zSize = Utils.fitSize(new FloatSize(bm.getWidth(), bm.getHeight()), MaterialLoader.defaultSize);
                    zSize.round();
                    Bitmap zoomed = KKG.composite(bm, zSize);
                    
                    src = KKG.toPng(zoomed);
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("thumb.png").toString();
                    FileUtil.writeFile(path, src, false);
                    
                    zoomed.recycle();
                }
                // The source bitmap is recycled after both PNGs are written, so the caller must
                // not use it afterwards.
                bm.recycle();
                
                // material.js
                {
                    String name = getResources().getString(R.string.label_cameraroll);
                    
                    // material.js holds only a root object whose Name is the camera-roll label.
                    src = String.format("{\n  \"root\": {\n    \"Name\": \"%s\"\n  }\n}", name).getBytes();
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("material.js").toString();
                    FileUtil.writeFile(path, src, false);
                }
            
                // レコードデータ生成
                {
                    // The record is built with revision 2, the camera-roll icon name, the
                    // category's label and key, and the CameraRoll source.
                    MaterialLoader data = new MaterialLoader();
                    data.modified = new Date();
                    data.revision = 2;
                    data.checksum = id;
                    data.iconName = "cameraroll";
                    data.shape = getResources().getString(category.labelRes);
                    data.categoryKey = category.key;
                    // sortOrder is one past the category's largest value, so the new item sorts
                    // after the existing ones.
                    data.sortOrder = getBaseManager().materialLoader.getMaxDepth(category) + 1;
                    data.folder = id;
                    data.sourceIndex = MaterialLoader.Source.CameraRoll.ordinal();
                    // Example: id 57 gives checksum 57, folder 57 and the record name
                    // cameraroll_57.
                    data.name = String.format("%s_%s", data.iconName, data.checksum);
                    
                    cmd.data.putString("material_id", data.checksum);
                    cmd.data.putString("material_rec_id", data.name);
                    
                    List<MaterialLoader> list = new ArrayList<MaterialLoader>();
                    list.add(data);
                    
                    ++cmd.step;

                    getBaseManager().setMaterialRec(list, category, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {

                            Command cmd2 = (Command)arg;
                            ++cmd2.step;
                        }
                    });
                }
            }
            break;

        case 3:
            break;

        case 4:
            {
                MaterialLoader.Category category = (MaterialLoader.Category)cmd.getArg(0);
                
                PanelMaterial panel = (PanelMaterial)getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                
                // The list is refreshed and scrolled only when the Material panel shows this
                // category. Otherwise 4 jumps to 8.
                if (panel.getList().materialType == category) {
                    cmd.data.putObject("panel", panel);
                    
                    ++cmd.step;

                    PostedCallback callback = new PostedCallback();
                    callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {

                            Command cmd2 = (Command)arg;
                            PanelMaterial panel = (PanelMaterial)cmd2.data.get("panel");
                            MaterialLoader.Category category = (MaterialLoader.Category)cmd2.getArg(0);
                            
                            // The list is queried again with FilterMode.None before its grid count
                            // is updated.
                            panel.getList().materials = getBaseManager().materialLoader.queryItems(category, LayerManager.FilterMode.None, null);
                            panel.getList().getGrid().updateCellCount(new CallbackHolder(cmd2) {
                                @Override
                                public void handle(Object arg) {

                                    Command cmd3 = (Command)arg;
                                    ++cmd3.step;
                                }
                            });
                        }
                    });
                    
                    break;
                }

                cmd.step += 4;
            }

            break;

        case 5:
            break;
            
        case 6:
            {
                ++cmd.step;

                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        String materialRecId = cmd2.data.getString("material_rec_id");
                        MaterialLoader.Category category = (MaterialLoader.Category)cmd2.getArg(0);

                        // The position is found with NotHidden, and the grid scrolls there.
                        int index = getBaseManager().materialLoader.indexOfItem(materialRecId, category, LayerManager.FilterMode.NotHidden);
                        PanelMaterial panel = (PanelMaterial)cmd2.data.get("panel");

                        panel.getList().getGrid().scrollToCell(index);
                        
                        panelManager.selectMaterial(category, materialRecId);
                        
                        ++cmd2.step;
                    }
                });
            }
            break;

        case 7:
            break;

        case 8:
            {
                Sheet sheet = sheets.getActiveSheet();

                // MaterialAdd is pushed last, once the record exists.
                MaterialAdd materialAction = new MaterialAdd();
                materialAction.attach(this, sheet.viewId);

                materialAction.materialName = cmd.data.getString("material_rec_id");
                sheet.undoManager.pushAddUndo(materialAction, null);
                
                getBaseManager().setBusy(false);
                
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }
    
    
    private void runDeleteMaterialStep(Command cmd) {
        switch (cmd.step) {
        case 0:
            {
                ++cmd.step;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            return;

        case 1:
            return;
            
        case 2:
            {
                Sheet sheet = sheets.getActiveSheet();

                // Steps: 2 records undo, 3 deletes the record, 5 deletes files and refreshes, 7
                // finishes.
                MaterialTask materialAction = new MaterialTask();
                materialAction.attach(this, sheet.viewId);
                
                String materialId = (String)cmd.getArg(1);
                
                // loadByName runs while the record still exists; it is deleted in step 3.
                materialAction.loadByName(materialId);
                sheet.undoManager.pushAddUndo(materialAction, null);
                ++cmd.step;
            }
            break;

        case 3:
            {
                MaterialLoader.Category category = (MaterialLoader.Category)cmd.getArg(0);
                String materialRecId = (String)cmd.getArg(1);

                // The next id and the folder path are both read before deleteMaterialRec. After
                // removal the record can no longer be found.
                String nextRecId = getBaseManager().materialLoader.getNextName(materialRecId, category, LayerManager.FilterMode.None);
                cmd.data.putString("next_select_id", nextRecId);
                        
                // データ削除
                MaterialLoader material = getBaseManager().materialLoader.findItem(materialRecId, category, LayerManager.FilterMode.None);
                
                // The folder is documentPath/<source folder>/<material folder>. The source folder
                // comes from the record's sourceIndex.
                StringBuffer path = new StringBuffer(getActivity().documentPath).
                    append(File.separator).
                    append(MaterialLoader.Source.values()[material.sourceIndex].folder).
                    append(File.separator).
                    append(material.folder);
                
                // The folder path is kept for step 5, which deletes it after the record is gone.
                cmd.data.putString("data_dir", path.toString());
                        
                List<String> list = new ArrayList<String>();
                list.add(materialRecId);
                        
                ++cmd.step;
            
                // deleteMaterialRec's callback moves 4 to 5.
                getBaseManager().deleteMaterialRec(list, category, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {

                        Command cmd2 = (Command)arg;
                        ++cmd2.step;
                    }
                });
            }
            break;
            
        case 4:
            return;
            
        case 5:
            {
                String materialId = (String)cmd.getArg(1);
                Utils.logMessage("DrawCanvasView", "======== DELETE MATERIAL(" + materialId + ") ========");
                
                String path = cmd.data.getString("data_dir");
                // Files are removed only once the record deletion has reported back.
                FileUtil.deleteRecursive(path);
                
                MaterialLoader.Category category = (MaterialLoader.Category)cmd.getArg(0);
                
                PanelMaterial panel = (PanelMaterial)getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                getBaseManager().setBusy(true);
                
                // The list refresh and selection of the next item happen only for the category
                // shown. Other categories jump from 5 to 7.
                if (panel.getList().materialType == category) {
                    cmd.data.putObject("panel", panel);
                    
                    ++cmd.step;

                    PostedCallback callback = new PostedCallback();
                    callback.postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {

                            Command cmd2 = (Command)arg;
                            PanelMaterial panel = (PanelMaterial)cmd2.data.get("panel");
                            MaterialLoader.Category category = (MaterialLoader.Category)cmd2.getArg(0);
                            
                            panel.getList().materials = getBaseManager().materialLoader.queryItems(category, LayerManager.FilterMode.None, null);
                            panel.getList().getGrid().updateCellCount(new CallbackHolder(cmd2) {
                                @Override
                                public void handle(Object arg) {

                                    Command cmd3 = (Command)arg;
                                    MaterialLoader.Category category = (MaterialLoader.Category)cmd3.getArg(0);
                                    String nextRecId = cmd3.data.getString("next_select_id");
                                    // The next item is selected only after the grid has its new
                                    // count.
                                    panelManager.selectMaterial(category, nextRecId);
                                    
                                    ++cmd3.step;
                                }
                            });
                        }
                    });
                    
                    break;
                }

                // Busy was set in step 5 and is cleared at 7.
                cmd.step += 2;
            }

            break;

        case 6:
            break;
            
        case 7:
            {
                getBaseManager().setBusy(false);
                DrawCanvasView.this.thread.finish(cmd);
            }
            break;
        }
    }

    // モード

    private List<String> excludedNames = new ArrayList<>();

    /**
     * Starts placing a stamp. It needs a visible active layer, and loads the material bitmap if
     * the item has none. It then switches to full edit mode, adds a PlaceModal over the pane,
     * attaches the item to selectionHandles, and shows the modal once it has a width.
     */
    private void runBeginPlaceMaterialStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                cmd.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            case 1:
                break;
            case 2: {
                final StampItem item = (StampItem) cmd.getArg(0);
                Layer layer = sheets.getActiveSheetLayer();
                // Without a visible active layer, a toast explains, the item is recycled and the
                // command ends.
                if (layer != null && layer.visible) {

                    // The material's material.png is loaded only when the item arrives without a
                    // bitmap.
                    if (item.bitmap == null) {
                        BitmapCanvas bitmapCanvas = getBaseManager().loadMaterial(item.category, item.itemName, "material.png");
                        item.bitmap = bitmapCanvas.copyBitmap(false);
                        bitmapCanvas.release();
                    }

                    // Full edit mode is set before the layout change, whose callback moves 3 to 4.
                    editMode = EditMode.Full;
                    cmd.step++;

                    getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });
                } else {
                    getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Upper, getResources().getString(R.string.label_no_active_add_material), 3000);
                    item.recycle();
                    thread.finish(cmd);
                }
                break;
            }
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getActiveSheet();
                sheet.selection.animated = false;
                // The selection animation stops and an empty outline is drawn while the stamp is
                // placed.
                sheet.selection.drawOutline(new Path());

                cmd.step++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    public void handle(Object arg) {
                        Command inst = (Command)arg;
                        // The modal is added hidden, so it is not seen before its sliders are
                        // synced.
                        PlaceModal modal = (PlaceModal) getActivity().getLayoutInflater().inflate(R.layout.place_modal, null);
                        modal.init(asDrawCanvas());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        paneRef.get().addView(modal, lp);
                        placeModalRef = new WeakReference<>(modal);
                        modal.setVisibility(View.INVISIBLE);

                        StampItem item = (StampItem)inst.getArg(0);

                        // The handles take the item and draw it.
                        selectionHandles.attach(item);
                        selectionHandles.redraw();
                        getBinderDoc().postInvalidate();
                        modal.syncSliders();
                        ((Command) arg).step++;
                    }
                });
                break;
            }
            case 5:
                break;
            case 6:
                // Step 6 repeats each call until the modal has a non-zero width. Only then are the
                // sliders synced and the modal shown.
                if (placeModalRef.get().getWidth() != 0) {
                    cmd.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            placeModalRef.get().syncSliders();
                            placeModalRef.get().setVisibility(View.VISIBLE);
                            ((Command)arg).step++;
                        }
                    });
                }
                break;
            case 7:
                break;
            case 8:
                // TranscriptionMaterial sends later confirm, cancel and back presses to
                // EndPlaceMaterial.
                editTarget = EditTarget.TranscriptionMaterial;
                thread.finish(cmd);
                break;
        }
    }

    /**
     * Commits or discards the placed stamp. When arg(0) is true, selectionHandles.selection is pasted
     * into the current layer first. When it is false, the command jumps straight to the teardown
     * at step 10.
     */
    private void runEndPlaceMaterialStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                // Argument 0 true commits through steps 1 to 5. False goes to 10 for teardown
                // only.
                if ((boolean) cmd.getArg(0)) {
                    cmd.step++;
                    String message = getResources().getString(R.string.label_processing);
                    getProgressView().show(message, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });
                } else {
                    cmd.step = 10;
                }
                break;
            case 1:
                break;
            case 2:{
                Sheet sheet = sheets.getActiveSheet();
                if (sheet != null) {
                    Layer layer = sheet.getCurrentLayer();
                    if (layer != null) {
                        StampItem item = selectionHandles.selection;
                        LayerPasteOp undo = new LayerPasteOp();
                        undo.attach(this, sheet.viewId);

                        // The undo area is the bounding rect of the item's corners transformed by
                        // item.left, grown with inflate(4, 4).
                        FloatPoint[] pts = Utils.transformCorners(item.bounds, item.left, null);
                        FloatRect r1 = new FloatRect();
                        r1.setFromPoints(pts);
                        r1.inflate(4.0f, 4.0f);
                        undo.captureRegion(layer.layerIndex, layer.surface.getBitmap(), r1);

                        sheet.undoManager.pushAddUndo(undo, null);

                        // The material is loaded again from material.png for drawing.
                        BitmapCanvas bitmapCanvas = getBaseManager().loadMaterial(item.category, item.itemName, "material.png");
                        if (canvasMode == CanvasMode.DrawLive) {
                            // Live canvases reduce the material with reduceUntil(409600) before
                            // drawing.
                            bitmapCanvas.reduceUntil(409600);
                        }
                        // item.left and item.top are passed as transform parameters.
                        // MaterialWarpAction stores them as angle and mode, and item.alpha as
                        // radius.
                        SelectionHandles.drawTransformed(layer.surface.getCanvas(), bitmapCanvas.getBitmap(), item.bounds, item.left, item.top, item.alpha);
                        sheet.drawComposite(null, r1);

                        // When isImportableMaterial returns true, a load command for the same item is
                        // queued and the item name is added to the excluded list.
                        if (isImportableMaterial(item.itemName, item.category)) {
                            LoadMaterialAction clipCmd = new LoadMaterialAction();
                            clipCmd.attach(this, sheet.viewId);
                            clipCmd.category = item.category;
                            clipCmd.materialId = item.itemName;
                            sheet.actionJob.queueSend(canvasId, clipCmd, null);
                            addExcludedName(item.itemName);
                        }

                        // The warp action carries the material id, the layer and the bounds in
                        // view coordinates.
                        MaterialWarpAction tranCmd = new MaterialWarpAction();
                        tranCmd.attach(this, sheet.viewId);
                        tranCmd.materialId = item.itemName;
                        tranCmd.layerId = layer.layerIndex;
                        tranCmd.rect.set(sheet.copyRenderToView(item.bounds));
                        tranCmd.radius = item.alpha;
                        tranCmd.angle = item.left;
                        tranCmd.mode = item.top;
                        sheet.actionJob.queueSend(canvasId, tranCmd, null);

                        bitmapCanvas.release();
                    }
                }
                cmd.step++;
            }
                break;
            case 3:
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        // The modal is hidden and the handles stop drawing before the layer cell
                        // is reselected.
                        getPlaceModal().setVisibility(View.INVISIBLE);

                        selectionHandles.hidden = true;
                        getBinderDoc().postInvalidate();

                        Sheet sheet = sheets.getActiveSheet();
                        if (sheet != null) {
                            Layer layer = sheet.getCurrentLayer();
                            if (layer != null) {
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().findCell(layer.layerIndex);
                                if (cell != null) {
                                    cell.setSelected(true);
                                }
                            }
                        }
                        ((Command)arg).step++;
                    }
                });
                break;
            case 4:
                break;
            case 5:
                cmd.step++;
                // Hide's callback sets the step to 10 directly.
                getProgressView().hide(new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step = 10;
                    }
                });
                break;
            case 6:
                break;
            case 10:
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        // The modal is detached and removed, and placeModalRef is cleared. A
                        // cancel reaches here straight from step 0.
                        getPlaceModal().detachViews();
                        paneRef.get().removeView(getPlaceModal());
                        placeModalRef = null;

                        selectionHandles.hidden = true;
                        getBinderDoc().postInvalidate();

                        ((Command) arg).step++;
                    }
                });
                break;
            case 11:
                break;
            case 12:
                // Edit mode returns to None through another layout change.
                editMode = EditMode.None;
                cmd.step++;
                getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
                break;
            case 13:
                break;
            case 14:
                // The handles are cleared, the selection animation resumes and editTarget returns
                // to None.
                selectionHandles.clear();
                getBinderDoc().postInvalidate();
                sheets.getActiveSheet().selection.animated = true;
                editTarget = EditTarget.None;

                thread.finish(cmd);
                break;
        }
    }

    /**
     * Places the Bitmap passed as arg(0) through the same modal sequence as runBeginPlaceMaterialStep.
     * It builds a new StampItem centred in the frame and ends with the TranscriptionImage target.
     */
    private void runBeginPlaceImageStep(Command cmd) {

        // Same steps as runBeginPlaceMaterialStep; only step 4 differs, building the item from the
        // passed bitmap.
        switch (cmd.step) {
            case 0:
                cmd.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            case 1:
                break;
            case 2: {
                Layer layer = sheets.getActiveSheetLayer();
                if (layer != null && layer.visible) {
                    editMode = EditMode.Full;
                    cmd.step++;

                    getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });
                } else {
                    getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Upper, getResources().getString(R.string.label_no_active_add_material), 3000);
                    thread.finish(cmd);
                }
                break;
            }
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getActiveSheet();
                sheet.selection.animated = false;
                sheet.selection.drawOutline(new Path());

                cmd.step++;

                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    public void handle(Object arg) {
                        Command inst = (Command)arg;
                        PlaceModal modal = (PlaceModal) getActivity().getLayoutInflater().inflate(R.layout.place_modal, null);
                        modal.init(asDrawCanvas());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        paneRef.get().addView(modal, lp);
                        placeModalRef = new WeakReference<>(modal);
                        modal.setVisibility(View.INVISIBLE);

                        // The item takes the passed bitmap; its bounds are fitted and centred
                        // below.
                        StampItem item = new StampItem();
                        item.bitmap = (Bitmap)inst.getArg(0);
                        FloatSize size = new FloatSize(item.bitmap.getWidth(), item.bitmap.getHeight());
                        int frameWidth = (int) frame.width;
                        int frameHeight = (int) frame.height;
                        // Example: a 1080 by 1920 frame gives length 540. The image is fitted into
                        // 540 by 540 and centred in the frame before being converted to canvas
                        // coordinates.
                        int length = frameWidth < frameHeight ? (frameWidth / 2) : (frameHeight / 2);
                        size = Utils.fitSize(size, new FloatSize((float) length, (float) length));
                        FloatRect rect = new FloatRect((frameWidth - size.width) / 2.0f, (frameHeight - size.height) / 2.0f, size.width, size.height);
                        // The view rect is converted to canvas coordinates and snapped to pixels.
                        viewToCanvasRect(rect);
                        rect.snapToPixels(true);
                        item.bounds.set(rect);

                        selectionHandles.attach(item);
                        selectionHandles.redraw();
                        getBinderDoc().postInvalidate();
                        modal.syncSliders();
                        ((Command) arg).step++;
                    }
                });
                break;
            }
            case 5:
                break;
            case 6:
                if (placeModalRef.get().getWidth() != 0) {
                    cmd.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            placeModalRef.get().syncSliders();
                            placeModalRef.get().setVisibility(View.VISIBLE);
                            ((Command)arg).step++;
                        }
                    });
                }
                break;
            case 7:
                break;
            case 8:
                // TranscriptionImage sends later confirm, cancel and back presses to
                // EndPlaceImage.
                editTarget = EditTarget.TranscriptionImage;
                thread.finish(cmd);
                break;
        }
    }


    /**
     * Same commit and teardown sequence as runEndPlaceMaterialStep, but for a bitmap-based stamp. It draws
     * item.bitmap and queues a BrushTool that carries the image as PNG bytes.
     */
    private void runEndPlaceImageStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                if ((boolean) cmd.getArg(0)) {
                    cmd.step++;
                    String message = getResources().getString(R.string.label_processing);
                    getProgressView().show(message, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });
                } else {
                    cmd.step = 10;
                }
                break;
            case 1:
                break;
            case 2:{
                Sheet sheet = sheets.getActiveSheet();
                if (sheet != null) {
                    Layer layer = sheet.getCurrentLayer();
                    if (layer != null) {
                        StampItem item = selectionHandles.selection;
                        LayerPasteOp undo = new LayerPasteOp();
                        undo.attach(this, sheet.viewId);

                        FloatPoint[] pts = Utils.transformCorners(item.bounds, item.left, null);
                        FloatRect r1 = new FloatRect();
                        r1.setFromPoints(pts);
                        r1.inflate(4.0f, 4.0f);
                        undo.captureRegion(layer.layerIndex, layer.surface.getBitmap(), r1);

                        sheet.undoManager.pushAddUndo(undo, null);

                        // The item bitmap is copied onto an ARGB_8888 canvas, which is what gets
                        // drawn and sent.
                        BitmapCanvas bitmapCanvas = new BitmapCanvas();
                        bitmapCanvas.createBlank(new FloatSize(item.bitmap.getWidth(), item.bitmap.getHeight()), Bitmap.Config.ARGB_8888);
                        KKG.drawBitmapRegion(bitmapCanvas.getCanvas(), null, item.bitmap, null, null);
                        // item.recycle runs right after the copy; only bitmapCanvas is used from
                        // here on.
                        item.recycle();

                        // Size limit for reduceUntil: 10485760 on a local canvas, 409600 on a live
                        // one.
                        int limit = 10485760;
                        if (canvasMode == CanvasMode.DrawLive) {
                            limit = 409600;
                        }
                        bitmapCanvas.reduceUntil(limit);

                        SelectionHandles.drawTransformed(layer.surface.getCanvas(), bitmapCanvas.getBitmap(), item.bounds, item.left, item.top, item.alpha);
                        sheet.drawComposite(null, r1);

                        // The image travels as PNG bytes in a BrushTool, with alpha in radius and
                        // the transform values in angle and mode.
                        BrushTool brushTool = new BrushTool();
                        brushTool.attach(this, sheet.viewId);
                        brushTool.layerId = layer.layerIndex;
                        brushTool.rect.set(sheet.copyRenderToView(item.bounds));
                        brushTool.data = new SerialBuffer(bitmapCanvas.toPngBytes());
                        brushTool.radius = item.alpha;
                        brushTool.angle = item.left;
                        brushTool.mode = item.top;
                        sheet.actionJob.queueSend(canvasId, brushTool, null);

                        bitmapCanvas.release();
                    }
                }
                cmd.step++;
            }
            break;
            case 3:
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        getPlaceModal().setVisibility(View.INVISIBLE);

                        selectionHandles.hidden = true;
                        getBinderDoc().postInvalidate();

                        Sheet sheet = sheets.getActiveSheet();
                        if (sheet != null) {
                            Layer layer = sheet.getCurrentLayer();
                            if (layer != null) {
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().findCell(layer.layerIndex);
                                if (cell != null) {
                                    cell.setSelected(true);
                                }
                            }
                        }
                        ((Command)arg).step++;
                    }
                });
                break;
            case 4:
                break;
            case 5:
                cmd.step++;
                getProgressView().hide(new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step = 10;
                    }
                });
                break;
            case 6:
                break;
            case 10:
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        // Same teardown as for materials: the handles hide, and the modal is
                        // detached and removed.
                        selectionHandles.hidden = true;
                        getBinderDoc().postInvalidate();

                        getPlaceModal().detachViews();
                        paneRef.get().removeView(getPlaceModal());
                        placeModalRef = null;

                        ((Command) arg).step++;
                    }
                });
                break;
            case 11:
                break;
            case 12:
                editMode = EditMode.None;
                cmd.step++;
                getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        ((Command) arg).step++;
                    }
                });
                break;
            case 13:
                break;
            case 14:
                selectionHandles.clear();
                getBinderDoc().postInvalidate();
                sheets.getActiveSheet().selection.animated = true;
                editTarget = EditTarget.None;

                thread.finish(cmd);
                break;
        }
    }

    /**
     * Sets layer argument 0 visible or hidden according to argument 1, with undo of the old
     * visibility. It then recomposites, refreshes the Layer and Select panels, and sends a
     * LayerVisibilityUndoItem.
     */
    private void runActiveLayerStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                cmd.step++;
                secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            case 1:
                break;
            case 2: {
                Sheet sheet = sheets.getActiveSheet();
                if (sheet != null) {
                    int layerId = (int) cmd.getArg(0);
                    Layer layer = sheet.findLayerById(layerId);

                    if (layer != null) {
                        // The undo record keeps the layer's visibility from before setVisible.
                        LayerVisibilityOp undoItem = new LayerVisibilityOp();
                        undoItem.attach(this, sheet.viewId);
                        undoItem.cellIndex = layerId;
                        undoItem.visible = layer.visible;

                        sheet.undoManager.pushAddUndo(undoItem, null);

                        boolean visible = (boolean) cmd.getArg(1);
                        // The composite is redrawn at once with the new visibility.
                        layer.setVisible(visible);

                        sheet.drawComposite(null, null);

                        cmd.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                            @Override
                            public void handle(Object arg) {
                                Sheet sheetToPost = sheets.getActiveSheet();
                                int layerIdToPost = (int)((Command)arg).getArg(0);
                                // Clears the clip rect, sets the panel's buttons from the sheet,
                                // clears the panel selection and leaves this layer's cell deselected.
                                sheetToPost.setClipRect(null);
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                panel.onLayoutChanged(-1);
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().findCell(layerIdToPost);
                                if (cell != null) {
                                    cell.setSelected(false);
                                }

                                PanelSelect selectPanel = (PanelSelect)getPanelCtrl().findPanel(PanelCtrl.PanelType.Select);
                                selectPanel.onLayoutChanged(-1);

                                ((Command)arg).step++;
                            }
                        });
                        return;
                    }
                }
                // A missing sheet or layer finishes here without any action.
                thread.finish(cmd);
            }
            break;
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getActiveSheet();

                int layerId = (int)cmd.getArg(0);
                boolean flag = (boolean)cmd.getArg(1);
                // The action repeats the id and the new flag once the panels are updated.
                LayerVisibilityUndoItem visibleUndoItem = new LayerVisibilityUndoItem();
                visibleUndoItem.attach(this, sheet.viewId);
                visibleUndoItem.layerIndex = layerId;
                visibleUndoItem.flag = flag;

                sheet.actionJob.queueSend(canvasId, visibleUndoItem, null);

                thread.finish(cmd);
            }
            break;
        }
    }


	
	/**
	 * Each call runs one step of the command, chosen by command.step. Steps 1 and 3 only wait for
	 * a callback to increment the step. Only step 4, or a missing sheet or layer at step 2,
	 * reaches thread.finish.
	 */
	private void stepLayerAlpha(final Command command) {
		// Steps: 0 enqueues, 1 and 3 wait, 2 applies and records, 4 sends.
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			secondThread.enqueueForceStrokeUndo(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = sheets.getActiveSheet();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) break;

			// アンドゥ情報登録
			{
				// The undo record keeps the layer's alpha from before the change.
				LayerOpacityOp op = new LayerOpacityOp();
				op.attach(this, sheet.viewId);
				op.cellIndex = layerId;
				op.opacity  = layer.alpha;  // Before
				sheet.undoManager.pushAddUndo(op, null);
			}

			// レイヤの画面表示更新
			{
				// setAlpha runs before drawComposite, so the composite shows the new opacity.
				layer.setAlpha((int)command.getArg(1));
				sheet.drawComposite(null, null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					Sheet sheet = DrawCanvasView.this.sheets.getActiveSheet();
					int layerId = (int)command.getArg(0);
					sheet.setClipRect(null);

					// レイヤー不透明度
					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.setActive(true);
					}
					command.step++;
				}
			});

			return;
		}
		case 4: {
			Sheet sheet = sheets.getActiveSheet();
			int layerId = (int)command.getArg(0);
			int alpha = (int)command.getArg(1);
			// The action repeats the id and alpha after the panel update.
			LayerAlphaAction action = new LayerAlphaAction();
			action.attach(this, sheet.viewId);
			action.layerId = layerId;
			action.alpha = alpha;
			sheet.actionJob.queueSend(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}

	/**
	 * Applies value argument 1 to layer argument 0 through layer.surface.scale, with a
	 * LayerProperty undo record. SetLayerOpacityOp is then sent with the same value. FlipLayer
	 * commands reach here: onTouchLayer passes 2 and onLayerCut passes 1.
	 */
	private void stepLayerProperty(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			this.secondThread.enqueueForceStrokeUndo(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = this.sheets.getActiveSheet();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) break;

			// アンドゥ情報登録
			{
				// The undo record stores the value that is applied, not a previous state.
				int property = (int)command.getArg(1);
				LayerProperty op = new LayerProperty();
				op.attach(this, sheet.viewId);
				op.layerIndex = layerId;
				op.value  = property;
				sheet.undoManager.pushAddUndo(op, null);
	
				// レイヤの画面表示更新
				layer.surface.scale(property);
				// The composite is redrawn right after scale changes the surface.
				sheet.drawComposite(null, null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					Sheet sheet = DrawCanvasView.this.sheets.getActiveSheet();
					int layerId = (int)command.getArg(0);
					sheet.setClipRect(null);

					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.setActive(true);
					}
					command.step++;
				}
			});

			return;
		}
		case 4: {
			Sheet sheet = this.sheets.getActiveSheet();
			int layerId = (int)command.getArg(0);
			int alpha = (int)command.getArg(1);
			// The value is sent in the opacity field.
			SetLayerOpacityOp action = new SetLayerOpacityOp();
			action.attach(this, sheet.viewId);
			action.layerId = layerId;
			action.opacity = alpha;
			sheet.actionJob.queueSend(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}

	/**
	 * Changes layer argument 0 to blend mode argument 1, with undo of the old mode. It then
	 * recomposites, refreshes the Layer panel and sends BlendModeAction.
	 */
	private void stepLayerBlend(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			this.secondThread.enqueueForceStrokeUndo(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = this.sheets.getActiveSheet();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) break;

			// アンドゥ情報登録
			{
				LayerBlendModeOp op = new LayerBlendModeOp();
				op.attach(this, sheet.viewId);
				op.layerIndex = layerId;
				// The undo record keeps the old mode, read before it is replaced.
				op.blendMode  = layer.blendMode;
				sheet.undoManager.pushAddUndo(op, null);
	
				// レイヤの画面表示更新
				layer.blendMode = (Layer.BlendMode)command.getArg(1);
				sheet.drawComposite(null, null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Sheet sheet = DrawCanvasView.this.sheets.getActiveSheet();
					sheet.setClipRect(null);
					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					panelLayer.onLayoutChanged(-1);
					((Command)owner).step++;
				}
			});

			return;
		}
		case 4: {
			Sheet sheet = this.sheets.getActiveSheet();
			int layerId = (int)command.getArg(0);
			Layer.BlendMode blendMode = (Layer.BlendMode)command.getArg(1);
			// The action carries the new mode after the panel update.
			BlendModeAction action = new BlendModeAction();
			action.attach(this, sheet.viewId);
			action.layerId = layerId;
			action.blendMode = blendMode;
			sheet.actionJob.queueSend(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}

	/**
	 * Selects the area inside the points in argument 0 through sheet.requestSelectLasso, behind a
	 * progress view. It then sends the result: a MagicWandUndoItem with the selection bounds and
	 * preview PNG, or a Discard item when nothing ended up selected.
	 */
	private void stepSelectLasso(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			secondThread.enqueueForceStrokeUndo(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			getBaseManager().setBusy(true);
			String text = getResources().getString(R.string.label_processing);
			command.step++;
			getProgressView().show(text, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			// The points list is passed as given; requestSelectLasso's callback moves 5 to 6.
			List list = (List)command.getArg(0);
			Sheet sheet = sheets.getActiveSheet();
			command.step++;
			sheet.requestSelectLasso(list, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 5: {
			break;
		}
		case 6: {
			Sheet sheet = sheets.getActiveSheet();
			Selection selection = sheet.selection;
			// The outcome is read from the selection after the lasso finished.
			if (selection.hasSelection()) {
				MagicWandUndoItem item = new MagicWandUndoItem();
				item.attach(this, sheet.viewId);
				// Here the bounds go through copyToRenderRect, while the magic wand path converts
				// with copyRenderToView.
				item.selection.set(sheet.copyToRenderRect(selection.bounds));
				item.bitmapData = new SerialBuffer(KKG.toPng(selection.previewBitmap));
				sheet.actionJob.queueSend(canvasId, item, null);
			}
			else {
				// No selection sends Discard, as stepDiscardSelection does.
				ShapeSelectionUndoItem item = new ShapeSelectionUndoItem();
				item.attach(this, sheet.viewId);
				item.shapeType = Selection.SelectMode.Discard;
				sheet.actionJob.queueSend(canvasId, item, null);
			}

			command.step++;
			getProgressView().hide(new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 7: {
			break;
		}
		case 8: {
			// 選択ペインを表示
			List<PanelCtrl.PanelType> panelTypes = new ArrayList<>();
			// The Select panel is laid out before busy is cleared.
			panelTypes.add(PanelCtrl.PanelType.Select);
			getPanelCtrl().changeLayout(panelTypes, null);

			// 操作不能解除
			getBaseManager().setBusy(false);
			
			thread.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Toggles the FlipPnl preference inside a full-edit layout change. It enters full mode, flips
	 * and commits the preference, relays and refreshes the panels, then returns to mode None.
	 */
	private void stepFlipPanel(final Command command) {
		switch (command.step) {
		case 0: {
			// 操作不能設定
			getBaseManager().setBusy(true);
			// Busy and full edit mode are set before the first layout change.
			editMode = CanvasView.EditMode.Full;

			command.step++;
			getPanelCtrl().changeLayout(null, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			// 左右反転フラグ設定
			Context context = getActivity().getApplicationContext();
			// Example: false becomes true and is committed before the layout reads it.
			boolean isFlip = Preferences.getBoolean(context, "FlipPnl");
			isFlip = !isFlip;
			Preferences.putBoolean(context, "FlipPnl", isFlip);
			Preferences.commit(context);

			// 表示更新
			command.step++;
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					// The layout and panel states are rebuilt on the activity handler.
					DrawCanvasView.this.getPanelCtrl().setLayout(null);
					DrawCanvasView.this.getPanelCtrl().updatePanelStates((List)null, -1);
					((Command)owner).step++;
				}
			});
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			// Edit mode returns to None through a second layout change; step 6 clears busy.
			editMode = CanvasView.EditMode.None;
			command.step++;
			getPanelCtrl().changeLayout(null, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 5: {
			break;
		}
		case 6: {
			getBaseManager().setBusy(false);
			thread.finish(command);
			break;
		}
		}
	}

	/**
	 * Draws shape argument 1 with colour argument 2, size argument 3 and points argument 4 on
	 * layer argument 0. A first drawShape on a null canvas gives the bounding box, which is
	 * clipped to the render size. An empty clip or missing layer skips to 4. Otherwise the area is
	 * captured, drawn into tempImageA, masked by the selection, copied into the layer, and a
	 * FillCommand sent.
	 */
	private void stepAddShape(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			// Any curve overlay is cleared first.
			curveOverlay.clear();
			int layerId = (int)command.getArg(0);
			Shape.ShapeType shapeType = (Shape.ShapeType)command.getArg(1);
			int color = (int)command.getArg(2);
			float size = (float)command.getArg(3);
			List list = (List)command.getArg(4);
			Sheet sheet = this.sheets.getActiveSheet();

			// レイヤー取得
			Layer layer = sheet.findLayerById(layerId);
			// A missing layer skips to 4, which only restarts the selection animation.
			if (layer == null) {
				command.step += 2;
				break;
			}

			// BBoxを求めてキャンバス範囲で切り取る
			FloatRect bbox = this.getBaseManager().brushEngine.drawShape(null, shapeType, size, color, list, true);
			// Example: a box reaching x 1100 on a 1024-wide render is clipped at 1024, and only
			// that part is captured and redrawn.
			FloatRect clip = new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height).intersection(bbox);
			if (clip.isEmpty()) {
				command.step += 2;
				break;
			}

			// アンドゥ情報登録(レイヤーコピー)
			{
				// The clipped area is captured before the shape is drawn.
				LayerPasteOp op = new LayerPasteOp();
				op.attach(this, sheet.viewId);
				op.captureRegion(layerId, layer.surface.getBitmap(), clip);
				sheet.undoManager.pushAddUndo(op, null);
			}

			// レイヤーに書き込み
			layer.onToolChanged(BrushSettings3.ToolType.Shape, 255);

			// The second drawShape renders into tempImageA and returns the box used for masking
			// and copying.
			bbox = this.getBaseManager().brushEngine.drawShape(sheet.tempImageA.getCanvas(), shapeType, size, color, list, true);
			sheet.selection.drawPreview();
			// The selection mask is drawn from its preview and then applied to the drawn shape in the work image.
			sheet.selection.draw(sheet.tempImageA.getCanvas(), false,  bbox);  // 選択範囲を適用
			// drawTo gets the box in view coordinates.
			layer.drawTo(sheet.copyRenderToView(bbox), false);
			// Only the clipped area is recomposited.
			sheet.drawComposite(null, clip);
			sheet.setClipRect(null);

			{
				// The record carries the layer, shape type, colour, points and size.
				FillCommand op = new FillCommand();
				op.attach(this, sheet.viewId);
				op.layerId = layerId;
				op.fillType = shapeType;
				op.pattern.set(new ArgbColor(color));
				// Points go into a new list and are converted from render to view coordinates for
				// the tile-cache record, which FillCommand converts back.
				op.points = new ArrayList<>(list);
				for (int i = 0; i < op.points.size(); i++) {
					sheet.renderToViewPoint(op.points.get(i));
				}
				// Rounded to the nearest whole number, so a view-space length of 2.6 becomes 3.
				op.size = Math.round(sheet.renderToView(size));
				sheet.actionJob.queueSend(this.canvasId, op, null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					int layerId = (int)command.getArg(0);

					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.setActive(true);
					}
					command.step++;
				}
			});

			break;
		}
		case 3: {
			break;
		}
		case 4: {
			// 選択範囲の枠アニメーション開始
			Sheet sheet = this.sheets.getActiveSheet();
			sheet.selection.animated = true;
			thread.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Loads curve points argument 3 into curveOverlay for interactive editing, when layer argument
	 * 0 exists and the curve's box meets the canvas. The shape fields carry the size in rotation,
	 * the colour in strokeWidth and the layer id in fillColor.
	 */
	private void stepEditCurve(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
			return;
		case 2: {
			// 曲線編集を行う
			int layerId = (int)command.getArg(0);
			int color = (int)command.getArg(1);
			float size = (float)command.getArg(2);
			List list = (List)command.getArg(3);
			Sheet sheet = sheets.getActiveSheet();

			// レイヤー取得
			Layer layer = sheet.findLayerById(layerId);
			// A missing layer or an empty clip goes to 10, which clears the overlay and restarts
			// the selection animation.
			if (layer == null) {
				command.step = 10;
				return;
			}

			// BBoxを求めてキャンバス範囲で切り取る
			FloatRect bbox = getBaseManager().brushEngine.drawShape(null, Shape.ShapeType.Curve, size, color, list, true);
			// The box is computed with a null canvas, only to test whether it meets the render
			// area.
			FloatRect clip = new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height).intersection(bbox);
			if (clip.isEmpty()) {
				command.step = 10;
				return;
			}
			// The curve is loaded into curveOverlay.tool for interactive editing.
			Shape shape = new Shape();
			// The shape is set up for EditCurve with a copy of the point list.
			shape.mode = Shape.EditMode.EditCurve;
			shape.shapeType = Shape.ShapeType.Curve;
			shape.rotation = size;
			shape.strokeWidth = color;
			shape.fillColor = layerId;
			shape.points = new ArrayList<>(list);

			// attach, redraw and redrawRegion(null) show the overlay at once.
			curveOverlay.attach(shape);
			curveOverlay.redraw();
			getBinderDoc().redrawRegion(null);
			editTarget = CanvasView.EditTarget.EditCurve;
			// On success the command finishes here, while curveOverlay stays begun and editTarget
			// stays EditCurve. Step 10 is reached only through the early exits above.
			break;
		}
		case 10: {
			// 処理完了
			curveOverlay.clear();
			// Cleanup for the early exits: the overlay is cleared and the region redrawn.
			getBinderDoc().redrawRegion(null);

			// 選択範囲の枠アニメーション開始
			Sheet sheet = sheets.getActiveSheet();
			sheet.selection.animated = true;
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}



	/**
	 * Begins a copy or cut of area argument 1 of layer argument 0. It stops the selection
	 * animation, enters full edit mode and adds the PlaceModal. The layer is cropped, through the
	 * selection mask if one exists, into a StampItem. For a cut (argument 2), the layer is backed
	 * up and cleared. Ends with editTarget CopyLayer or CutLayer.
	 */
	private void stepPlaceModal(final Command cmd) {

		switch (cmd.step) {
			case 0:
				cmd.step += 1;
				this.secondThread.enqueueForceStrokeUndo(0, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 1:
				break;
			case 2: {
				Sheet sheet = this.sheets.getActiveSheet();
				// The selection animation stops and the clip clears before the modal appears.
				sheet.selection.animated = false;
				sheet.selection.drawOutline(new Path());
				sheet.setClipRect(null);
				this.editMode = EditMode.Full;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			}
			case 3:
				break;
			case 4:
				cmd.step += 1;
				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						// Arguments are read inside the posted callback: layer id, area and the
						// cut flag.
						int id = (int) cmd.getArg(0);
						FloatRect rect = (FloatRect) cmd.getArg(1);

						LayoutInflater inflater = getActivity().getLayoutInflater();
						PlaceModal modal = (PlaceModal) inflater.inflate(R.layout.place_modal, null);

						modal.init(asDrawCanvas());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						paneRef.get().addView(modal, params);
						placeModalRef = new WeakReference<PlaceModal>(modal);
						modal.setVisibility(View.INVISIBLE);

						// bounds and offset both start as the area. Later, bounds follows the
						// handles while offset keeps the source area.
						StampItem item = new StampItem();
						item.bounds.set(rect);
						item.offset.set(rect);

						Sheet sheet = sheets.getActiveSheet();
						Layer layer = sheet.findLayerById(id);

						item.visible = true;
						// The item takes the layer's alpha and stores the layer id in zIndex.
						item.alpha = layer.alpha;
						item.zIndex = id;

						Bitmap mask = null;
						FloatPoint maskOffset = null;

						// 選択範囲があれば手を加える。
						if (sheet.selection.hasSelection()) {
							mask = sheet.selection.previewBitmap;
							maskOffset = new FloatPoint();
							// Example: selection bounds at 120,80 with the area at 100,50 give a
							// mask offset of 20,30.
							maskOffset.x = sheet.selection.bounds.left - rect.left;
							maskOffset.y = sheet.selection.bounds.top - rect.top;
							maskOffset.truncate();
						}

						// 選択範囲形状でクリップ
						Bitmap bitmap = KKG.cropWithMask(layer.surface.getBitmap(), rect, mask, maskOffset);
						// The cropped bitmap becomes the item's image.
						item.bitmap = bitmap;

						selectionHandles.attach(item);
						selectionHandles.redraw();

						getBinderDoc().redrawRegion(null);
						modal.syncSliders();

						boolean cut = (boolean) cmd.getArg(2);

						if (cut) {
							// 範囲だけ切り抜き。
							sheet.backupLayer(id);
							// For a cut, backupLayer runs first, so sheet.backupBitmap holds the
							// original for undo or restore.
							sheet.clearLayerArea(id, null, false);
						}

						cmd.step += 1;
					}
				});
				break;
			case 5:
				break;
			case 6:
				// Unlike the image steps, this one returns while waiting for a width.
				if (this.placeModalRef.get().getWidth() == 0) {
					return;
				}

				cmd.step += 1;
				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						placeModalRef.get().syncSliders();
						placeModalRef.get().setVisibility(View.VISIBLE);

						boolean cut = (boolean) cmd.getArg(2);

						// After a cut, the composite is redrawn to show the cleared area.
						if (cut) {
							// 残りのクリッピングパスを復旧。
							Sheet sheet = sheets.getActiveSheet();
							sheet.drawComposite(null, null);
							sheet.setClipRect(null);
						}

						cmd.step += 1;
					}
				});
				break;
			case 7:
				break;
			case 8:
				// The cut flag picks CutLayer or CopyLayer for later confirm and cancel routing.
				boolean cut = (boolean) cmd.getArg(2);
				this.editTarget = !cut ? EditTarget.CopyLayer : EditTarget.CutLayer;
				this.thread.finish(cmd);
				break;
		}
	}

	/**
	 * Ends a copy or cut. Argument 0 false goes to 100, which for a cut redraws backupBitmap and
	 * then removes the modal. True pastes the crop as a new layer at 2, sends the copy or move
	 * action at 12 and releases the handles at 16. An item lying wholly outside the canvas first
	 * asks for confirmation.
	 */
	private void stepCopyOrCutLayer(Command cmd) {
		switch (cmd.step) {
			case 0: {
				this.getBaseManager().setBusy(true);

				boolean cut = (boolean) cmd.getArg(0);

				// A cancel goes straight to 100.
				if (!cut) {
					cmd.step = 100;
				} else {
					StampItem item = this.selectionHandles.selection;
					Sheet sheet = this.sheets.getActiveSheet();

					FloatRect rect = new FloatRect(0.0f, 0.0f, sheet.renderReso.width, sheet.renderReso.height);

					// Wholly outside means no overlap with the render rect. OK skips the paste and
					// goes to 10, while cancel clears busy and finishes with the modal still up.
					if (rect.intersection(item.bounds).isEmpty()) {
						PropertyBag bag = new PropertyBag();
						bag.putInt("body_rid", R.string.alert_body_copy_layer_outside);
						bag.putInt("ok_rid", R.string.label_ok);
						bag.putInt("cancel_rid", R.string.label_cancel);
						bag.putBoolean("cancelable", false);

						cmd.step += 1;
						this.getBaseManager().alert(bag, new CallbackHolder(cmd) {
							@Override
                            public void handleCode(int code, Object arg) {
								Command cmd = (Command) arg;
								// OK hides the modal and, for a cut, reselects the source layer's
								// cell before jumping to 10.
								if (code == 1) {
									new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
										@Override
										public void handle(Object arg) {
											Command cmd = (Command) arg;

											getPlaceModal().setVisibility(View.INVISIBLE);

											// コピーはレイヤーの選択を解除しない。
											if (editTarget == EditTarget.CutLayer) {
												PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
												StampItem item = selectionHandles.selection;
												PanelLayerGridCell cell = panel.getGrid().findCell(item.zIndex);

												if (cell != null) {
													cell.setSelected(true);
												}
											}

											cmd.step = 10;
										}
									});
								}
								else {
									getBaseManager().setBusy(false);
									thread.finish(cmd);
								}
							}
						});
						break;
					} else {
						// An overlapping item goes from 0 to 2.
						cmd.step += 2;
						return;
					}
				}
				break;
			}
			case 1:
				break;
			case 2: {
				StampItem item = this.selectionHandles.selection;
				Sheet sheet = this.sheets.getActiveSheet();
				// The source layer supplies the alpha and blend mode for the new layer.
				Layer layer = sheet.findLayerById(item.zIndex);

				// 保存しておいた選択範囲で抜いたビットマップを一時レイヤーとして張り付ける。
				PropertyBag params = new PropertyBag();
				params.putRectF("ly_arg_rect", new FloatRect(0.0f, 0.0f, sheet.viewReso.width, sheet.viewReso.height));
				params.putInt("ly_arg_id", -1);
				params.putInt("ly_arg_alpha", layer.alpha);
				params.putBoolean("ly_arg_active", true);
				params.putInt("ly_arg_insert", 0);
				params.putInt("ly_arg_parent_id", 0);
				params.putPointF("ly_arg_rreso", sheet.renderReso);
				// The new layer spans the whole view resolution and is inserted at 0.
				params.putInt("ly_arg_blend_mode", layer.blendMode.ordinal());

				Layer created = sheet.createLayer(Layer.LayerType.Bitmap, params);
				if (created != null) {
					// The crop is drawn with its transform at full alpha and then recycled.
					SelectionHandles.drawTransformed(created.surface.getCanvas(), item.bitmap, item.bounds, item.left, item.top, 255);
					item.recycle();
					cmd.data.putInt("new_ly_id", created.layerIndex);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						getPlaceModal().setVisibility(View.INVISIBLE);

						// リソースマネージャの状態を更新。
						selectionHandles.hidden = true;

						// A new id of 0 means creation failed, so there is no redraw or panel
						// refresh.
						int id = cmd.data.getInt("new_ly_id");

						if (id != 0) {
							Sheet sheet = sheets.getActiveSheet();
							sheet.drawComposite(null, null);
							sheet.setClipRect(null);

							PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							panel.getGrid().refresh();
							panel.getGrid().updateCellCount(null);

							if (editTarget == EditTarget.CutLayer) {
								StampItem item = selectionHandles.selection;
								PanelLayerGridCell cell = panel.getGrid().findCell(item.zIndex);

								if (cell != null) {
									cell.setSelected(true);
								}
							}
						}

						cmd.step += 1;
					}
				});
				break;
			}
			case 3:
				break;
			case 4:
				cmd.step = 10;
				break;
			case 10:
				this.editMode = EditMode.None;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 11:
				break;
			case 12: {
				// The progress view appears only if finishing lasts over a second.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						getProgressView().show(null, null);
						timer = null;
					}
				}, 1000);

				Sheet sheet = sheets.getActiveSheet();
				StampItem item = selectionHandles.selection;

				int id = cmd.data.getInt("new_ly_id");

				// With a pasted layer, a copy pushes a delete of the new layer and sends
				// CopyLayerWithOffset. A cut pushes PasteLayerAction with backupBitmap as PNG and
				// sends MoveLayerWithOffset. Without a new layer, a cut still records the cleared
				// area.
				if (id != 0) {
					if (editTarget == EditTarget.CopyLayer) {
						// undo用。
						LayerDelete lyDel = new LayerDelete();
						lyDel.attach(this, sheet.viewId);
						lyDel.indices.add(id);
						sheet.undoManager.pushAddUndo(lyDel, null);

						// 張り付け。
						CopyLayerWithOffset copy = new CopyLayerWithOffset();
						copy.attach(this, sheet.viewId);
						copy.layerId = item.zIndex;
						copy.sourceRect.set(sheet.copyRenderToView(item.offset));
						copy.destRect.set(sheet.copyRenderToView(item.bounds));
						copy.offsetX = item.left;
						copy.offsetY = item.top;

						sheet.actionJob.queueSend(this.canvasId, copy, null);
						// コピー画像が選択された状態にする。
						selectLayer(id, true, null);
					} else {
						// レイヤー貼り付けのアンドゥ。
						PasteLayerAction lyPaste = new PasteLayerAction();
						lyPaste.attach(this, sheet.viewId);
						lyPaste.sourceIndex = id;
						lyPaste.targetIndex = item.zIndex;
						// backupBitmap holds the pre-cut layer from stepPlaceModal.
						lyPaste.bitmapData = new SerialBuffer(KKG.toPng(sheet.backupBitmap));
						sheet.undoManager.pushAddUndo(lyPaste, null);

						// 張り付け。
						MoveLayerWithOffset move = new MoveLayerWithOffset();
						move.attach(this, sheet.viewId);
						move.layerId = item.zIndex;
						move.sourceRect.set(sheet.copyRenderToView(item.offset));
						move.destRect.set(sheet.copyRenderToView(item.bounds));
						move.offsetX = item.left;
						move.offsetY = item.top;
						sheet.actionJob.queueSend(this.canvasId, move, null);
						selectLayer(id, true, null);
					}
				}
				// 切り取り＆アンドゥ用処理。
				else if (editTarget == EditTarget.CutLayer) {
					// undo用。
					LayerPasteOp lyPaste = new LayerPasteOp();
					lyPaste.attach(this, sheet.viewId);
					// Undo of a cut with no new layer pastes back the backed-up source area.
					lyPaste.captureRegion(item.zIndex, sheet.backupBitmap, item.offset);
					sheet.undoManager.pushAddUndo(lyPaste, null);

					RegionTransformAction region = new RegionTransformAction();
					region.attach(this, sheet.viewId);
					region.layerId = item.zIndex;
					region.region.set(sheet.copyRenderToView(item.offset));
					sheet.actionJob.queueSend(this.canvasId, region, null);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						getPlaceModal().detachViews();
						paneRef.get().removeView(getPlaceModal());
						placeModalRef = null;

						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			}
			case 13:
				break;
			case 14:
				if (this.timer != null) {
					this.timer.cancel();
					this.timer = null;
				}
				cmd.step += 1;
				this.getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 15:
				// Waits for hide's callback.
				return;
			case 16:
			case 104: {
				// Both the commit path (16) and the cancel path (104) release the handles, clear
				// editTarget and call backupLayer(0).
				this.selectionHandles.release();
				this.getBinderDoc().redrawRegion(null);
				this.editTarget = EditTarget.None;

				Sheet sheet = sheets.getActiveSheet();
				// backupLayer(0) runs at the end of both paths.
				sheet.backupLayer(0);
				sheet.selection.animated = true;

				this.getBaseManager().setBusy(false);
				this.thread.finish(cmd);
				break;
			}
			case 100:
				// A cancelled copy leaves the layer as is. A cancelled cut is restored from
				// backupBitmap.
				if (this.editTarget == EditTarget.CutLayer) {
					Sheet sheet = this.sheets.getActiveSheet();
					StampItem item = selectionHandles.selection;
					Layer layer = sheet.findLayerById(item.zIndex);

					// 抜けた部分をレイヤーに描き戻し。
					KKG.clearArea(layer.surface.getCanvas(), null);
					// The whole layer is cleared and backupBitmap drawn back before recompositing.
					KKG.drawBitmapRegion(layer.surface.getCanvas(), null, sheet.backupBitmap, null, null);
					sheet.drawComposite(null, null);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						getPlaceModal().detachViews();
						paneRef.get().removeView(getPlaceModal());
						placeModalRef = null;

						// リソースマネージャの状態を更新。
						selectionHandles.hidden = true;

						Sheet sheet = sheets.getActiveSheet();

						// クリッピングを解除。
						sheet.setClipRect(null);

						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				return;
			case 101:
				return;
			case 102:
				this.editMode = EditMode.None;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 103:
				return;
		}
	}

	@Override
	public boolean isDrawCanvas() {
		return true;
	}

	/**
	 * Routes a cancel to the end command for the current edit target. Other targets, EditCurve
	 * included, are left alone.
	 */
	public void cancel() {
		if (this.hasPendingWork()) {
			return;
		}

		switch (this.editTarget) {
			case CopyLayer:
			case CutLayer:
				this.sendEndCopyLayer(false);
				break;
			case TranscriptionMaterial:
				this.sendPlaceMaterialEvent(false);
				break;
			case TranscriptionImage:
				this.sendEndPlaceImage(false);
				break;
		}
	}

	/**
	 * Same routing as cancel, with commit true.
	 */
	public void confirm() {
		if (this.hasPendingWork()) {
			return;
		}

		switch (this.editTarget) {
			case CopyLayer:
			case CutLayer:
				this.sendEndCopyLayer(true);
				break;
			case TranscriptionMaterial:
				this.sendPlaceMaterialEvent(true);
				break;
			case TranscriptionImage:
				this.sendEndPlaceImage(true);
				break;
		}
	}

	/**
	 * Launch starts here by posting OpenCanvas.
	 */
	@Override
	public void onStartCanvasFinished() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenCanvas));
		this.thread.post(cmd);
	}

	/**
	 * Checks the live time limit at most every 10 seconds, once launch has set lastActionTime. A
	 * toast appears only when the previous value was one above a DEFAULT_SIZES mark and the new
	 * value equals it. So 6 to 5 warns with 5 and 2 to 1 warns with 1, while 4 to 3, or a jump
	 * from 6 to 4, shows nothing.
	 */
	public void onShowStart() {
		if (this.canvasMode == CanvasMode.DrawLive && this.lastActionTime != 0) {
			long timeNow = new Date().getTime();
			if (timeNow - this.lastActionTime > 10000) {
				this.lastActionTime = timeNow;

				// The remaining minutes come from canvasInfo on each check.
				int leftMin = this.canvasInfo.getRemainingMinutes();
				if (leftMin != this.lastLeftMinutes) {
					// The range test passes previous values from 2 to 6. The loop then looks for
					// the mark whose value plus one equals the previous value.
					if (DrawCanvasView.DEFAULT_SIZES[0] + 1 >= this.lastLeftMinutes
							&& this.lastLeftMinutes > DrawCanvasView.DEFAULT_SIZES[DrawCanvasView.DEFAULT_SIZES.length - 1]) {
						for (int i = 0; i < DrawCanvasView.DEFAULT_SIZES.length; i++) {
							if (DrawCanvasView.DEFAULT_SIZES[i]+ 1 == this.lastLeftMinutes) {
								if (leftMin == DrawCanvasView.DEFAULT_SIZES[i]) {
									Utils.logMessage("DrawCanvasView", "**** CANVAS LEFT MIN " + leftMin + " ****");
									String s = String.format(this.getResources().getString(R.string.label_canvas_left_time_min_form), DrawCanvasView.DEFAULT_SIZES[i]);
									this.getToastView().enqueueShow(KKToastView.Theme.Dark, KKToastView.Position.Upper, s, 3000);
									break;
								}
							}
						}
					}
					// The last value is updated whenever it changes, toast or not.
					this.lastLeftMinutes = leftMin;
				}
			}
		}
	}

	/**
	 * Sends AutoSave for a local canvas with auto-save on, only when there is no closer, pending
	 * work, edit target or popup. It polls every 10 seconds and sends when the whole minutes since
	 * the last save exceed the interval. With 5, an elapsed 5 minutes 59 seconds gives 5 and
	 * waits; 6 minutes gives 6 and saves.
	 */
	public void onShowEnd() {
		if (this.canvasMode != CanvasMode.DrawLocal || this.autoSaveTime == 0 ||
				this.closer != null || this.hasPendingWork() || this.editTarget != EditTarget.None ||
				this.getPopupCtrl().getPopupTop() != null) {
			return;
		}

		long timeNow = new Date().getTime();
		if (timeNow - this.autoSaveTime > 10000) {
			this.autoSaveTime = timeNow;

			// Integer division drops seconds, so only whole minutes count.
			int min = (int) ((timeNow - this.lastAutoSaveTime) / 1000 / 60);
			if (min > this.autoSaveIntervalMinutes) {
				this.sendAutoSave();
				this.lastAutoSaveTime = timeNow;
			}
		}
	}

	@Override
	public void onBlendModeClose() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	@Override
	public void onStart() {
		if (this.hasPendingWork()) {
			return;
		}
		this.updatePressureCurve();
		this.postClosePopup(false, null);
	}

	@Override
	public void onEnd() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
		this.flipPanel();
	}

	/**
	 * Reports busy for every live canvas, whatever work is pending.
	 */
	@Override
	public boolean isBusy() {
		return this.canvasMode == CanvasMode.DrawLive;
	}

	@Override
	public void onColorChanged() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	@Override
	public void onRefresh() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	public void openToolBar() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenToolBar));
		this.thread.post(cmd);
	}

	public void flipPanel() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FlipPanel));
		this.thread.post(cmd);
	}

	public void discardSelection() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.DiscardSelect));
		this.thread.post(cmd);
	}

	public void beginEditCurve(int toolId, int layerId, float strength, List<FloatPoint> points) {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.BeginEditCurve));
		cmd.addArg(toolId);
		cmd.addArg(layerId);
		cmd.addArg(strength);
		cmd.addArg(points);
		this.thread.post(cmd);
	}



	/**
	 * Routes an incoming action for the sheet owned by sheetNo. An unknown owner not yet shown
	 * gets a new play sheet. A sheet that is not leaving plays the action, unless it is the active
	 * sheet and tileSize is 4. Every other case asks the receiver job to remove the action's data.
	 */
	@Override
	public void onItemEvent(int sheetNo, int action, int tileSize) {
		Sheet sheet = sheets.findSheetByOwnerId(sheetNo);
		if (sheet == null) {
			if (!containsShownId(sheetNo)) {
				postAddPlaySheet(sheetNo, action);
				return;
			} else {
				Utils.logDebug("DrawCanvasView", "already leave owner action!!");
			}
		} else {
			// The active sheet plays the action only when tileSize differs from 4.
			if (!sheet.leaving && (sheets.activeSheetId != sheet.sheetNo || tileSize != 4)) {
				sheet.actionJob.queuePlay(action);
				return;
			}
		}

		// Reached for an owner already shown, a leaving sheet, or the active sheet with tileSize
		// 4.
		getBaseManager().receiverJob.requestRemoveData(action, null);

	}

	@Override
	public void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Results are dropped with a toast until launch has finished, and during a resume.
			if (!active || dirty) {
				String text = getResources().getString(R.string.toast_skip_gallery_result);
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				return;
			}
			// requestCode is the GalleryKind ordinal. A failed decode does nothing further.
			GalleryKind kind = GalleryKind.values()[requestCode];
			Bitmap bmp = null;
			switch (kind) {
			case GalleryPicture:
				bmp = loadBitmapFromIntent(data);
				if (bmp != null) {
					beginPlaceImage(bmp);
				}
				break;
			case GalleryBackground:
				bmp = loadBitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Background, bmp);
				}
				break;
			case GalleryAccessory:
				bmp = loadBitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Accessory, bmp);
				}
				break;
			case GalleryEffect:
				bmp = loadBitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Effect, bmp);
				}
				break;
			}
		}
	}


	/**
	 * The three arguments become arguments 0 to 2 of stepPlaceModal: layer, area and the cut flag.
	 */
	public void beginCopyLayer(int layerIndex, FloatRect area, boolean requireClear) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginCopyLayer));
		b.addArg(layerIndex);
		b.addArg(area);
		b.addArg(requireClear);
		thread.post(b);
	}

	public void beginDrawShape(int layerIndex, Shape.ShapeType type, int fill, float border, List<FloatPoint> points) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DrawShape));
		b.addArg(layerIndex);
		b.addArg(type);
		b.addArg(fill);
		b.addArg(border);
		b.addArg(points);
		thread.post(b);
	}

	public void beginBlendLayer(int toIndex, Layer.BlendMode fromMode) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BlendLayer));
		b.addArg(toIndex);
		b.addArg(fromMode);
		thread.post(b);
	}

	public void addLayer(final int layerIndex, final boolean fromCopy) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddLayer));
		b.addArg(layerIndex);
		b.addArg(fromCopy);
		thread.post(b);
	}

	/**
	 * cgSelect becomes argument 1 of SelectLayer and decides whether the panel highlights the
	 * layer. The callback is dispatched in the final step.
	 */
	public void selectLayer(int layerIndex, boolean cgSelect, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectLayer));
		b.addArg(layerIndex);
		b.addArg(cgSelect);
		b.callback = callback;
		thread.post(b);
	}

	@Override
	public void onLayerToggle(int id, boolean enabled, boolean visible) {
		// Only undo/redo run from this device (visible) of canvas ops, whose id is below 100, is
		// sent. The enabled (redo) flag becomes the action's flag.
		if (visible && id < 100) {
			Sheet sheet = sheets.getActiveSheet();
			SetFlagAction action = new SetFlagAction();
			action.attach(this, sheet.viewId);
			action.flag = enabled;
			sheet.actionJob.queueSend(canvasId, action, null);
		}
	}


	public void beginPlaceImage(Bitmap src) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginPlaceImage));
		b.addArg(src);
		thread.post(b);
	}

	/**
	 * The second argument decides whether stepSetDrawResPalette records undo. Panel taps pass
	 * true, while stepCreatePalettePreset passes false.
	 */
	public void setDrawResPalette(String pathForOpen, boolean canCancel, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetDrawResPalette));
		b.addArg(pathForOpen);
		b.addArg(canCancel);
		b.callback = callback;
		thread.post(b);
	}


	/**
	 * The callback is stored on the command, but stepSelectLasso never dispatches it.
	 */
	public void selectLasso(List<FloatPoint> points, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectLasso));
		b.addArg(points);
		b.callback = callback;
		thread.post(b);
	}

	/**
	 * The three values become arguments 0 to 2 of runMergeLayerStep, read there as the ids and two
	 * flags.
	 */
	public void mergeLayers(List<Integer> layerIndexes, boolean mergeObjToParent, boolean undoable) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.MergeLayer));
		b.addArg(layerIndexes);
		b.addArg(mergeObjToParent);
		b.addArg(undoable);
		thread.post(b);
	}


	///////////////////////////////////////////////////////
	//  Panels
	///////////////////////////////////////////////////////

	@Override
	public void attach(ActivityBase ab) {
		// Panels are added in a fixed order: Select, Palette, Brush, the pad-only ColChooser,
		// Color, Tool, Layer, Material, the pad-only ColChooserFS, three tabs, then Chat for live
		// canvases. The last call posts the canvas start.
		super.attach(ab);

		ToolBar toolBar = (ToolBar) findViewById(R.id.tool_bar);
		toolBarRef = new WeakReference<>(toolBar);
		toolBar.attachCanvas(this);

		// The pad flag picks extra panels and the tab layouts.
		final boolean pad = getActivity().isPad;
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final PanelSelect panelSelect = (PanelSelect) inflater.inflate(R.layout.panel_select, null);
		panelSelect.attach(this);
		getPanelCtrl().addPanel(panelSelect);

		final PanelPalette panelPalette = (PanelPalette) inflater.inflate(R.layout.panel_palette, null);
		panelPalette.attach(this);
		getPanelCtrl().addPanel(panelPalette);

		final PanelBrush panelBrush = (PanelBrush) inflater.inflate(R.layout.panel_brush, null);
		panelBrush.attach(this);
		getPanelCtrl().addPanel(panelBrush);

		if (pad) {
			final PanelColChooser panelColChooser = (PanelColChooser) inflater.inflate(R.layout.panel_colchooser, null);
			panelColChooser.attach(this);
			getPanelCtrl().addPanel(panelColChooser);
		}

		final PanelColor panelColor = (PanelColor) inflater.inflate(R.layout.panel_color, null);
		panelColor.attach(this);
		getPanelCtrl().addPanel(panelColor);

		final PanelTool panelTool = (PanelTool) inflater.inflate(R.layout.panel_tool, null);
		panelTool.attach(this);
		getPanelCtrl().addPanel(panelTool);

		final PanelLayer panelLayer = (PanelLayer) inflater.inflate(R.layout.panel_layer, null);
		panelLayer.attach(this);
		getPanelCtrl().addPanel(panelLayer);

		final PanelMaterial panelMaterial = (PanelMaterial) inflater.inflate(R.layout.panel_material, null);
		panelMaterial.attach(this);
		getPanelCtrl().addPanel(panelMaterial);

		if (pad) {
			PanelColChooserFS panelColChooserFS = (PanelColChooserFS) inflater.inflate(R.layout.panel_colchooser_fs,
				null);
			panelColChooserFS.attach(this);
			getPanelCtrl().addPanel(panelColChooserFS);
		}

		PanelTabBack panelTabBack = null;
		PanelTabFore panelTabFore = null;
		PanelTabMid panelTabMid = null;
		if (pad) {
			panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_pad, null);
			panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_pad, null);
			panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_pad, null);
		} else {
			// Phone tab layouts depend on the width in dp. 1080 px at density 3.0 is 360 and takes
			// the phone layouts, while 320 or less takes the 320w ones.
			if ((int) (ab.displayWidth / ab.density) > 320) {
				panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_phone, null);
				panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_phone, null);
				panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_phone, null);
			} else {
				panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_320w, null);
				panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_320w, null);
				panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_320w, null);
			}
		}
		panelTabBack.attach(this);
		getPanelCtrl().addPanel(panelTabBack);

		panelTabMid.attach(this);
		getPanelCtrl().addPanel(panelTabMid);

		panelTabFore.attach(this);
		getPanelCtrl().addPanel(panelTabFore);

		// Chat exists only for live canvases.
		if (canvasMode == CanvasMode.DrawLive) {
			PanelChat panelChat = (PanelChat) inflater.inflate(R.layout.panel_chat, null);
			panelChat.attach(this);
			if (!ab.isPad) {
				getPanelCtrl().addPanel(panelChat);
			} else {
				// On a pad, Chat is inserted at position 6 rather than appended.
				getPanelCtrl().insertPanel(panelChat, 6);
			}
		}

		// brushStore needs the canvas before launch step 2 loads it.
		brushStore.setCanvas(this);

		// lastTool starts as a RectResizeTool attached to this canvas.
		lastTool = new RectResizeTool();
		lastTool.attach(this);

		toolSet.restoreState();

		StrokeToastView strokeToast = (StrokeToastView) findViewById(R.id.strk_toast);
		strokeToastRef = new WeakReference<>(strokeToast);
		strokeToast.attach(this);

		// postStartCanvas comes last, after the panels, tools and toast views exist.
		postStartCanvas();
	}

	///////////////////////////////////////////////////////
	//  Life Cycle
	///////////////////////////////////////////////////////

	@Override
	public void onCloseFinished(final ViewBase.ViewAction action) {
		// The view action goes in as argument 0; runEndStep reads it at step 50 to spot BlockUser.
		Command b = Command.create(DrawCommand.toCode(DrawCommand.CloseCanvas));
		b.addArg(action);
		thread.post(b);
	}


	/**
	 * The three values become arguments 0 to 2 of stepSelectMagicWand.
	 */
	public void selectMagicWand(FloatPoint startLoc, int tolerance, float fontSize) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectMagicWand));
		b.addArg(startLoc);
		b.addArg(tolerance);
		b.addArg(fontSize);
		thread.post(b);
	}

	/**
	 * The seven values become arguments 0 to 6 of stepFillDraw, in order.
	 */
	public void seedFill(FloatPoint modelPoint, int tolerance, RgbColor color, int alpha, Bitmap dither, int blend, float fontSize) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SeedFill));
		b.addArg(modelPoint);
		b.addArg(tolerance);
		b.addArg(color);
		b.addArg(alpha);
		b.addArg(dither);
		b.addArg(blend);
		b.addArg(fontSize);
		thread.post(b);
	}

	public void addPalette(final RgbColor colorToAdd) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddPalette));
		b.addArg(colorToAdd);
		thread.post(b);
	}

	public void deleteBrush(final ToolType type, final String brushName) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DeleteBrush));
		b.addArg(type);
		b.addArg(brushName);
		thread.post(b);
	}

	public void orderBrush(final ToolType type, final String name, final int offset) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.OrderBrush));
		b.addArg(type);
		b.addArg(name);
		b.addArg(offset);
		thread.post(b);
	}

	/**
	 * The five values become arguments 0 to 4 of stepCreateBrush.
	 */
	public void addBrush(final ToolType type, final String brushName, final int size, final int alpha,
			final int strokeWidth) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddBrush));
		b.addArg(type);
		b.addArg(brushName);
		b.addArg(size);
		b.addArg(alpha);
		b.addArg(strokeWidth);
		thread.post(b);
	}

	/**
	 * undoable is argument 2, which decides whether BrushCreate is pushed.
	 */
	public void setDrawResBrush(final ToolType type, final String setName, final boolean undoable, final CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetDrawResBrush));
		b.addArg(type);
		b.addArg(setName);
		b.addArg(undoable);
		b.callback = callback;
		thread.post(b);
	}


	/**
	 * The bitmap is recycled by runAddCameraRollMaterialStep once written.
	 */
	public void addMaterialFromCameraRoll(final MaterialLoader.Category category, final Bitmap bitmap) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddMaterialCameraRoll));
		b.addArg(category);
		b.addArg(bitmap);
		thread.post(b);
	}

	public void deleteMaterial(final MaterialLoader.Category category, final String cgName) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DeleteMaterial));
		b.addArg(category);
		b.addArg(cgName);
		thread.post(b);
	}

	public void beginPlaceMaterial(StampItem item) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginPlaceMaterial));
		b.addArg(item);
		thread.post(b);
	}

	public void setCurrentTool(final ToolId toolId) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetCurrentTool));
		b.addArg(toolId);
		thread.post(b);
	}


	/**
	 * The kind's ordinal becomes the picker's request code.
	 */
	public void launchGallery(GalleryKind kind) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.LaunchGallery));
		b.addArg(kind);
		thread.post(b);
	}


	/**
	 * A null tool id closes the toolbar and leaves the current tool as it is.
	 */
	public void onToolBarClearCurrentTool(ToolBar toolBar) {
		if (hasPendingWork()) { return; }
		sendCloseToolBar((ToolId) null);
	}

	/**
	 * The chosen tool is applied after the toolbar finishes closing.
	 */
	public void onToolBarSetTool(ToolBar toolBar, ToolId toolId) {
		if (hasPendingWork()) { return; }
		sendCloseToolBar(toolId);
	}

	/**
	 * Copies the selection bounds on the current layer, with the cut flag false.
	 */
	@Override
	public void onSelect(PanelSelect panel) {
		if (hasPendingWork()) {
			return;
		}
		Sheet sheet = sheets.getActiveSheet();
		if (sheet != null && sheet.selection.hasSelection()) {
			FloatRect r = new FloatRect(sheet.selection.bounds);
			Layer layer = sheet.getCurrentLayer();
			if (layer != null) {
				beginCopyLayer(layer.layerIndex, r, false);
			}
		}

	}

	/**
	 * Selects the first tool of the pair and then swaps the pair, so each tap alternates. With pen
	 * then eraser, a tap selects pen and puts eraser first for the next tap.
	 */
	@Override
	public void onTabBack(PanelTabBack panel) {
		if (hasPendingWork()) { return; }
		setCurrentTool(toolPair[0]);
		ToolId tmp = toolPair[0];
		toolPair[0] = toolPair[1];
		toolPair[1] = tmp;
		panel.onLayoutChanged(-1);
	}

	/**
	 * Undo with false as the flag passed to pushExecUndo.
	 */
	@Override
	public void onTabFore(PanelTabFore panel) {
		if (hasPendingWork()) { return; }
		sendUndoExec(false);
	}

	/**
	 * An existing closer blocks a second close confirmation.
	 */
	@Override
	public void onTabMid(PanelTabMid panel) {
		if (hasCloser()) { return; }

		if (hasPendingWork()) { return; }
		sendConfirmClose();
	}


	/**
	 * On a pad, or with the Brush panel visible, hides Brush; otherwise toggles Tool. Palette
	 * joins the layout when visible. Layer and Material join unless FlipPnl is set and Tool is
	 * visible.
	 */
	@Override
	public void onBrush(PanelBrush panel) {
		if (hasPendingWork()) { return; }

		List<PanelType> panelTypes = new ArrayList<>();
		final boolean pad = getActivity().isPad;
		PanelBase tool = getPanelCtrl().findPanel(PanelType.Tool);
		// On a phone with Brush hidden, the Tool panel is toggled instead of Brush.
		if (pad || panel.visible) {
			panel.visible = false;
		} else {
			tool.visible = !tool.visible;
			panelTypes.add(PanelType.Tool);
		}
		panelTypes.add(PanelType.Brush);

		PanelBase palette = getPanelCtrl().findPanel(PanelType.Palette);
		if (palette.visible) {
			panelTypes.add(PanelType.Palette);
		}

		// The condition reduces to: not (FlipPnl and Tool visible).
		boolean flipParts = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");
		if (!flipParts || (flipParts && !tool.visible)) {
			if (getPanelCtrl().isPanelVisible(PanelType.Layer)) {
				panelTypes.add(PanelType.Layer);
			}
			if (getPanelCtrl().isPanelVisible(PanelType.Material)) {
				panelTypes.add(PanelType.Material);
			}
		}

		getPanelCtrl().changeLayout(panelTypes, null);
	}

	@Override
	public void onBrushSelected(PanelBrush panel, ToolType toolType, String brushName) {
		if (hasPendingWork()) { return; }

		setDrawResBrush(toolType, brushName, true, null);
	}


	/**
	 * Hides the Color panel and Palette, and on a pad the ColChooser as well, then relays them
	 * with Brush when it is visible.
	 */
	@Override
	public void onColor(PanelColor panel) {
		if (hasPendingWork()) { return; }

		panel.visible = false;
		List<PanelType> panelTypes = new ArrayList<>();
		panelTypes.add(PanelType.Color);

		PanelBase palette = getPanelCtrl().findPanel(PanelType.Palette);
		if (palette.visible) {
			palette.visible = false;
		}
		// Palette is added to the layout even when it was already hidden.
		panelTypes.add(PanelType.Palette);

		final boolean pad = getActivity().isPad;
		if (pad) {
			PanelBase colChooser = getPanelCtrl().findPanel(PanelType.ColChooser);
			if (colChooser.visible) {
				colChooser.visible = false;
			}
			panelTypes.add(PanelType.ColChooser);
		}

		if (getPanelCtrl().isPanelVisible(PanelType.Brush)) {
			panelTypes.add(PanelType.Brush);
		}

		getPanelCtrl().changeLayout(panelTypes, null);
	}



    // NOTE: Panel Layer
    @Override
    public void onLayer(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        do {

            l = sheets.getActiveSheetLayer();
            if (null == l) {
                break;
            }

            // showBlendChoice receives the active layer's current blend mode; with no active layer
            // nothing opens.
            getPopupManager().showBlendChoice(this, l.blendMode);

        } while (false);
    }
    /**
     * Sends the slider value as the active layer's alpha.
     */
    @Override
    public void onLayerIndex(PanelLayer panel, int value) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        l = sheets.getActiveSheetLayer();
        if (null == l) {
            return;
        }

        this.sendAlphaLayer(l.layerIndex, value);
    }
    /**
     * Forwards the layer id and flag to ActiveLayer.
     */
    @Override
    public void onLayerFlag(PanelLayer panel, int layerIndex, boolean active) {
        if (this.hasPendingWork()) {
            return;
        }

        this.sendActiveLayer(layerIndex, active);
    }

    // NOTE: panelMaterial
    @Override
    public void onMaterial(PanelMaterial panel)
    {
        if (this.hasPendingWork()) {
            return;
        }

        // The picture gallery result is placed as an image.
        this.launchGallery(GalleryKind.GalleryPicture);
    }
    @Override
    public void onMaterialCategory(PanelMaterial panel, MaterialLoader.Category matkind) {

        if (this.hasPendingWork()) {
            return;
        }

        // Opens the material list for the category through panelManager.
        panelManager.openMaterialList(matkind);
    }
    @Override
    public void onMaterialText(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        if (this.hasPendingWork()) {
            return;
        }

        // Deletes the named material of this category.
        this.deleteMaterial(matkind, path);
    }

    // NOTE: panelPalette
    @Override
    public void onPalette(PanelPalette panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase             patri;
        List<PanelCtrl.PanelType> plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Color)
            ;
            // On a phone with Palette hidden, toggles Color; otherwise hides Palette.
            if (false == this.getActivity().isPad
            &&          false == panel.visible) {
                patri.visible = (false == patri.visible);
                plis.add(PanelType.Color);
            } else {
                panel.visible = false;
            }

            plis.add(PanelType.Palette);

            if (this.getPanelCtrl()
                    .findPanel(PanelType.Brush).visible) {
                plis.add(PanelType.Brush);
            }

            // カラーパネルの切替をした場合の流し込み指定
            boolean             flipPnl;

            flipPnl = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl");

            // The condition reduces to FlipPnl set or Color now hidden; then visible Layer and
            // Material panels join the layout.
            if (flipPnl
            ||  (false == flipPnl
              && false == patri.visible)) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null)
            ;
        } while (false);
    }
    @Override
    public void onPaletteText(PanelPalette panel, String name) {

        if (this.hasPendingWork()) {
            return;
        }

        // Applying from a panel tap records undo.
        this.setDrawResPalette(name, true, null);
    }

    // NOTE: panelTool
    @Override
    public void onTool(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase             patri;
        List<PanelCtrl.PanelType> plis;

        // Hides Tool and Brush, and relays Palette when it is visible.
        panel.visible = false;

        plis = new ArrayList<PanelCtrl.PanelType>();
        plis.add(PanelType.Tool);

        patri = this.getPanelCtrl()
            .findPanel(PanelType.Brush);
        if (patri.visible) {
            patri.visible = false;
        }

        plis.add(PanelType.Brush);

        patri = this.getPanelCtrl()
            .findPanel(PanelType.Palette)
        ;
        if (patri.visible) {
            plis.add(PanelType.Palette);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null);
    }
    @Override
    public void onToolIndex(PanelTool panel, int index) {

        if (this.hasPendingWork()) {
            return;
        }

        ToolManager.ToolGroup grp;

        grp = this.toolSet.getGroup(index);
        // Tapping the current group opens the toolbar only when the group has more than one tool.
        // Tapping another group selects that group's current tool.
        if (this.toolSet.currentGroup == index) {
            if (1 < grp.size()) {
                this.openToolBar();
            }
        } else {
            this.setCurrentTool(grp.getCurrentTool().toolId);
        }
    }
    @Override
    public void onToolSetting(PanelTool panel, ToolType type, String matcode, int brushSize, int brushAlpha, int paletteOpacity) {

        if (this.hasPendingWork()) {
            return;
        }

        // The panel's values map to addBrush's type, material id, size, alpha and smoothing, in
        // that order.
        this.addBrush(type, matcode, brushSize, brushAlpha, paletteOpacity);
    }

    /**
     * commit becomes argument 0 of EndPlaceMaterial.
     */
    public void sendPlaceMaterialEvent(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndPlaceMaterial));
        cmd.addArg(commit);
        thread.post(cmd);
    }
    // Only camera-roll or downloaded materials that were not added to the excluded list qualify.
    public boolean isImportableMaterial(String path, MaterialLoader.Category matkind) {
        boolean          ret;

        do {

            ret = false;

            MaterialLoader mat;

            mat = this.getBaseManager().materialLoader.findItem(path, matkind, LayerManager.FilterMode.None);
            if (null == mat) {
                break;
            }

            // Only the CameraRoll and Download sources qualify; other sources return false.
            if (mat.sourceIndex != MaterialLoader.Source.CameraRoll.ordinal()
             && mat.sourceIndex != MaterialLoader.Source.Download.ordinal()) {
                break;
            }

            // A name already in excludedNames returns false. Since placement adds the name after
            // queuing, each material is sent once.
            for (int i = 0;i < this.excludedNames.size();i++) {
                if (this.excludedNames.get(i).equals(path)) {
                    return false;
                }
            }

            ret = true;

        } while (false);

        return (ret);
    }
    @Override
    public boolean onGesture(Layer.BlendMode cur) {

        boolean                 ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // Popups close before the layer check, so true is returned even when nothing further
            // happens.
            this.postClosePopup(false, null);

            ret = true;

            Layer l;

            l = sheets.getActiveSheetLayer();
            if (null == l) {
                break;
            }

            // The same mode, or no active layer, posts nothing.
            if (l.blendMode == cur) {
                break;
            }

            this.beginBlendLayer(l.layerIndex, cur);

        } while (false);

        return (ret);
    }
    public void openOption() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenOption));
        thread.post(cmd);
    }
    public void sendFinishOnlineResume() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FinishOnlineResume));
        thread.post(cmd);
    }
    public void sendConfirmClose() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ConfirmClose));
        thread.post(cmd);
    }
    public void sendAutoSave() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.AutoSave));
        thread.post(cmd);
    }
    /**
     * Becomes ReferenceClipLayer, handled by stepLayerChange.
     */
    public void sendReferenceClipLayer(int layerIndex, boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ReferenceClipLayer));
        cmd.addArg(layerIndex);
        cmd.addArg(sync);
        thread.post(cmd);
    }
    public void sendEndPlaceImage(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndPlaceImage));
        cmd.addArg(commit);
        thread.post(cmd);
    }
    /**
     * sync becomes argument 0, which stepUndoExec passes on as incrementAutoSaveIdl.
     */
    public void sendUndoExec(boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.UndoExec));
        cmd.addArg(sync);
        thread.post(cmd);
    }
    public void sendEndCopyLayer(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndCopyLayer));
        cmd.addArg(commit);
        thread.post(cmd);
    }
    public void sendFlipLayer(int layerIndex, int mode) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FlipLayer));
        cmd.addArg(layerIndex);
        cmd.addArg(mode);
        thread.post(cmd);
    }
    /**
     * The layer, area and flag become arguments 0 to 2 of stepClearLayer.
     */
    public void sendClearLayer(int layerIndex, FloatRect rect, boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ClearLayer));
        cmd.addArg(layerIndex);
        cmd.addArg(rect);
        cmd.addArg(sync);
        thread.post(cmd);
    }
    public void sendAlphaLayer(int layerIndex, int value) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.AlphaLayer));
        cmd.addArg(layerIndex);
        cmd.addArg(value);
        thread.post(cmd);
    }
    public void sendActiveLayer(int layerIndex, boolean active) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ActiveLayer));
        cmd.addArg(layerIndex);
        cmd.addArg(active);
        thread.post(cmd);
    }
    public void sendDeletePalette(String path) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.DeletePalette));
        cmd.addArg(path);
        thread.post(cmd);
    }
    public void sendOrderPalette(String path, int order) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OrderPalette));
        cmd.addArg(path);
        cmd.addArg(order);
        thread.post(cmd);
    }
    /**
     * A null id closes without changing tool.
     */
    public void sendCloseToolBar(ToolManager.ToolId toolId) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.CloseToolBar));
        cmd.addArg(toolId);
        thread.post(cmd);
    }

    /**
     * Names stay in the list for the view's lifetime; nothing here removes them.
     */
    public void addExcludedName(String path) {
        this.excludedNames.add(path);
    }

    // NOTE: panelSelect
    @Override
    public void onSelectCancel(PanelSelect panel) {

        FloatRect rect;
        Sheet     sheet;
        Layer     layer;

        if (this.hasPendingWork()) {
            return;
        }

        do {

            sheet = sheets.getActiveSheet();
            if (null == sheet) {
                break;
            }

            if (false == sheet.selection.hasSelection()) {
                break;
            }

            rect = new FloatRect(sheet.selection.bounds);

            layer = sheet.getCurrentLayer();
            if (null == layer) {
                break;
            }

            // Starts a cut of the selection bounds on the current layer, with the flag true.
            this.beginCopyLayer(layer.layerIndex, rect, true);

        } while (false);
    }
    @Override
    public void onSelectCopy(PanelSelect panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        l = sheets.getActiveSheetLayer();
        if (null == l) {
            return;
        }

        // Clears the whole active layer: a null area and a false flag.
        this.sendClearLayer(l.layerIndex, null, false);
    }
    @Override
    public void onSelectCut(PanelSelect panel) {
        if (this.hasPendingWork()) {
            return;
        }

        // Discards the selection.
        this.discardSelection();
    }

    // NOTE: panelTabBack
    @Override
    public void onTouchTabBack(PanelTabBack panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // On a pad the full-screen chooser panel toggles; on a phone a popup opens.
        if (this.getActivity().isPad) {

            PanelBase             paneltri;
            List<PanelCtrl.PanelType> panelList;

            panelList = new ArrayList<PanelType>();

            paneltri = this.getPanelCtrl().findPanel(PanelType.ColChooserFS);
            paneltri.visible = !paneltri.visible;
            panelList.add(PanelType.ColChooserFS);

            this.getPanelCtrl()
                .changeLayout(panelList, null)
            ;
        } else {
            this.getPopupManager().showColChooser((ColChooserListener)this);
        }
    }

    // NOTE: panelTabFore
    @Override
    public void onTouchTabFore(PanelTabFore panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Undo with true as the flag.
        this.sendUndoExec(true);
    }

    // NOTE: PanelColor
    @Override
    public void onTouchColor(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType> plis;

        plis = new ArrayList<PanelType>();

        // Makes Color visible and relays Brush when it is visible.
        panel.visible = true;
        plis.add(PanelType.Color);

        if (this.getPanelCtrl().isPanelVisible(PanelType.Brush)) {
            plis.add(PanelType.Brush);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null);
    }

    // NOTE: Panel Layer
    @Override
    public void onTouchLayer(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = sheets.getActiveSheetLayer();
        if (null == cur) {
            return;
        }

        // FlipLayer with value 2; onLayerCut sends 1.
        this.sendFlipLayer(cur.layerIndex, 2);
    }
    @Override
    public void onLayerCut(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = sheets.getActiveSheetLayer();
        if (null == cur) {
            return;
        }

        // FlipLayer with value 1.
        this.sendFlipLayer(cur.layerIndex, 1);
    }
    @Override
    public void onTouchLayerIndex(PanelLayer panel, int layerIndex) {

        if (this.hasPendingWork()) {
            return;
        }

        Sheet sheet;

        do {

            sheet = sheets.getActiveSheet();
            if (null == sheet) {
                break;
            }

            // Tapping the current layer again is ignored.
            if (sheet.currentLayerId == layerIndex) {
                break;
            }

            this.selectLayer(layerIndex, true, null);

        } while (false);

        return;
    }

    // NOTE: panelMaterial
    @Override
    public void onTouchMaterial(PanelMaterial panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Goes back from a material list to the category list through panelManager.
        panelManager.backMaterialCategory();
    }

    @Override
    public void onTouchMaterialCategory(PanelMaterial panel, MaterialLoader.Category matkind) {

        if (this.hasPendingWork()) {
            return;
        }

        GalleryKind             gid;

        do {

            gid = null;

            // Only Background, Accessory and Effect map to a gallery kind; other categories do
            // nothing.
            switch (matkind) {
              case Background:
                gid = GalleryKind.GalleryBackground;
                break;
              case Accessory:
                gid = GalleryKind.GalleryAccessory;
                break;
              case Effect:
                gid = GalleryKind.GalleryEffect;
                break;
              default:
                break;
            }
            if (null == gid) {
                break;
            }

            this.launchGallery(gid);

        } while (false);
    }
    @Override
    public void onTouchMaterialText(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        if (this.hasPendingWork()) {
            return;
        }

        panelManager.selectMaterial(matkind, path);
    }

    // NOTE: panelTool
    @Override
    public void onTouchTool(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType>   plis;

        plis = new ArrayList<PanelType>();

        // Makes Tool visible and relays Palette when it is visible.
        panel.visible = true;
        plis.add(PanelType.Tool);

        if (this.getPanelCtrl()
                .findPanel(PanelType.Palette).visible) {
            plis.add(PanelType.Palette);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null)
        ;
    }

    // NOTE: panelBrush
    @Override
    public boolean onTouchBrush(PanelBrush panel, ToolType type, String matcode) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // matcode must be non-null, and brushStore must return a brush for type. select runs
            // only when the name differs from the current brush; refresh runs on every accepted
            // call.
            if (false == matcode.equals(this.brushStore.getBrush(type).label)) {
                panelManager.selectBrush(type, matcode);
            }

            // The drag starts whether or not the brush changed.
            panelManager.dragBrush(type, matcode);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelPalette
    @Override
    public boolean onTouchPalette(PanelPalette panel, String path) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            PaintState  pst;

            pst = this.brushStore.getPalette();
            // Selects only when the name differs from the active palette's; path must be non-null.
            if (false == path.equals(pst.name)) {
                panelManager.selectPalette(path);
            }

            // The drag starts on every accepted call.
            panelManager.dragPalette(path);

            ret = true;

        } while (false);

        return (ret);
    }

    @Override
    public void onUndoRedoChange(int undo, int redo) {

        // The counts are passed as an array to the posted callback. The buttons are enabled for
        // non-zero counts on the activity handler.
        Utils.logDebug("DrawCanvasView", "UNDO_CNT=" + undo + "/REDO_CNT=" + redo);

        (new PostedCallback()).postCallback(this.getActivity().handler, new CallbackHolder(new int[]{undo, redo}) {
            @Override
            public void handle(Object arg) {
                // Undo enables for ur[0] non-zero and redo for ur[1] non-zero.
                int[] ur = (int[])arg;

                ((PanelTabFore)getPanelCtrl()
                    .findPanel(PanelType.TabFore))
                    .setUndoRedoEnabled(ur[0] != 0, ur[1] != 0);
            }
        });
    }

    // NOTE: Panel Layer
    @Override
    public void onLayerAdd(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = sheets.getActiveSheetLayer();
        if (null == cur) {
            return;
        }

        // Adds a blank layer beside the active one.
        this.addLayer(cur.layerIndex, false);
    }
    @Override
    public void onLayerCopy(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = sheets.getActiveSheetLayer();
        if (null == cur) {
            return;
        }

        // Adds a copy of the active layer.
        this.addLayer(cur.layerIndex, true);
    }
    @Override
    public boolean canSelectLayer(PanelLayer panel, int layerIndex) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // A different layer is selected through panelManager with false.
            if (sheets.getActiveSheet().currentLayerId != layerIndex) {
                panelManager.selectLayer(layerIndex, false);
            }

            // The drag starts whether or not the selection changed; false is returned only while
            // work is pending.
            panelManager.startLayerDrag(layerIndex);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelMaterial
    @Override
    public boolean canSelectMaterial(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        boolean                     ret;

        do {

            // 素材更新、有効化判定
            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // The reference is the path the panel reports for matkind, not brushStore. path must
            // be non-null.
            if (false == path.equals(panel.getPath(matkind))) {
                panelManager.selectMaterial(matkind, path);
            }

            // The drag starts on every accepted call.
            panelManager.dragMaterial(matkind, path);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelTabMid
    @Override
    public void onTabMidUndo(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Opens the canvas settings popup.
        this.getPopupManager().showCanvasSetting((SelectionListener)this);
    }
    @Override
    public void onTabMidRedo(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }


        // Opens the options menu command.
        this.openOption();
    }
    @Override
    public void onTabMidSave(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType>   plis;
        PanelBase                   patri;

        plis = new ArrayList<PanelType>();

        do {

            // レイヤーパネルの切替
            patri = this.getPanelCtrl()
                .findPanel(PanelType.Layer);
            // Toggles Layer; opening it also hides visible Material and Chat panels in the same
            // layout change.
            patri.visible = (!patri.visible);
            plis.add(PanelType.Layer);

            // レイヤーパネルの表示時の他パネルの表示、非表示
            if (patri.visible) {
                this.hidePanelsExcept(PanelType.Layer, plis);
            }

            // A single changeLayout applies both the toggle and any panels hidden by
            // hidePanelsExcept.
            this.getPanelCtrl()
                .changeLayout(plis, null)
            ;
        } while (false);
    }

    // NOTE: PanelColor
    @Override
    public void onColorPick(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // On a pad the ColChooser panel toggles; on a phone a popup opens.
        if (this.getActivity().isPad) {

            PanelBase             paneltri;
            List<PanelCtrl.PanelType> panelList;

            panelList = new ArrayList<PanelType>();

            paneltri = this.getPanelCtrl().findPanel(PanelType.ColChooser);
            paneltri.visible = !paneltri.visible;
            panelList.add(PanelType.ColChooser);

            this.getPanelCtrl()
                .changeLayout(panelList, null)
            ;
        } else {
            this.getPopupManager().showColChooser((ColChooserListener)this);
        }
    }

    @Override
    public void onColorDropper(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PaintState  sta;

        sta = this.brushStore.getPalette();

        // Adds the active palette colour as a preset; stepCreatePalettePreset reuses an existing
        // match.
        this.addPalette(new RgbColor(sta.getSettings()));
    }

    @Override
    public void onColorChanged(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase               patri;
        PanelBase               ptabc;
        List<PanelType>         plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Palette)
            ;
            // Toggles Palette. A visible Brush panel stays in the layout, but on a phone it is
            // hidden when Palette opens.
            patri.visible = (false == patri.visible);
            plis.add(PanelType.Palette);

            ptabc = this.getPanelCtrl()
                .findPanel(PanelType.Brush)
            ;
            if (ptabc.visible) {
                if (patri.visible
                && false == this.getActivity().isPad) {
                    ptabc.visible = false;
                }
                // パレットの表示状態に限らず、ブラシの表示状態で表示が優先される
                plis.add(PanelType.Brush);
            }

            boolean             flipPnl;

            flipPnl = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl");

            // Layer, Material and Chat are relaid only when FlipPnl is set, the reverse of
            // onToolSettings.
            if (flipPnl) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Chat)) {
                    plis.add(PanelType.Chat);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null);

            panel.onLayoutChanged(-1);

        } while (false);
    }

    // NOTE: panelTool
    @Override
    public void onToolSettings(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase               patri;
        PanelBase               ptabc;
        List<PanelType>         plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Brush)
            ;
            // Mirror of onColorChanged: Brush toggles and Palette gives way on a phone.
            patri.visible = (false == patri.visible);
            plis.add(PanelType.Brush);

            ptabc = this.getPanelCtrl()
                .findPanel(PanelType.Palette)
            ;
            if (ptabc.visible) {
                if (patri.visible
                && false == this.getActivity().isPad) {
                	ptabc.visible = false;
                }
                // ブラシの表示状態に限らず、パレットの表示状態で表示が優先される
                plis.add(PanelType.Palette);
            }

            boolean             flipPnl;

            flipPnl = Preferences.getBoolean(this.getActivity().getApplicationContext(), "FlipPnl");

            // The other panels are relaid only when FlipPnl is off.
            if (false == flipPnl) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Chat)) {
                    plis.add(PanelType.Chat);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null);

            panel.onLayoutChanged(-1);

        } while (false);
    }



	/**
	 * Command types, coded as ordinal plus 100; onUpdate maps codes back and dispatches them.
	 * Appending constants keeps existing codes, while inserting or reordering shifts them.
	 */
	private enum DrawCommand
	{
		OpenCanvas,
		CloseCanvas,
		SetCurrentTool,
		OpenToolBar,
		CloseToolBar,
		SelectLayer,
		AddLayer,
		MergeLayer,
		DeleteLayer,
		LaunchGallery,
		AddMaterialCameraRoll,
		DeleteMaterial,
		BeginPlaceMaterial,
		EndPlaceMaterial,
		BeginPlaceImage,
		EndPlaceImage,
		ActiveLayer,
		AlphaLayer,
		FlipLayer,
		BlendLayer,
		SelectLasso,
		FlipPanel,
		DrawShape,
		BeginEditCurve,
		BeginCopyLayer,
		EndCopyLayer,
		ClearLayer,
		DiscardSelect,
		SetDrawResPalette,
		SetDrawResBrush,
		AddPalette,
		AddBrush,
		OpenOption,
		FinishOnlineResume,
		OrderLayer,
		DeleteBrush,
		OrderBrush,
		DeletePalette,
		OrderPalette,
		UndoExec,
		ConfirmClose,
		AutoSave,
		SeedFill,
		SelectMagicWand,
		ReferenceClipLayer,
		;

		/**
		 * Example: OpenCanvas is 100, and ReferenceClipLayer, the 45th constant, is 144.
		 */
		public static int toCode(DrawCommand command){
			return command.ordinal() + 100;
		}

		/**
		 * Codes outside 100 to 199 give null, which onUpdate skips.
		 */
		public static DrawCommand fromCode(int code){
			if(100<=code && code<200){
				return values()[code - 100];
			}
			return null;
		}
	};

	@Override
	public void onTabMidSettings(PanelTabMid detailTab){
		if(hasPendingWork() == true){
			return;
		}
			
		List<PanelType> layout = new ArrayList<PanelType>();
		PanelBase panelMaterial = getPanelCtrl().findPanel(PanelType.Material);
		// Toggles Material; opening it also hides visible Layer and Chat panels.
		panelMaterial.visible = !panelMaterial.visible;
		layout.add(PanelType.Material);

		if(panelMaterial.visible == true){
			// オープンのときのパネルルール
			hidePanelsExcept(PanelType.Material, layout);
		}

		getPanelCtrl().changeLayout(layout, null);
	}

	@Override
	public void onLayerPaste(PanelLayer panel){
		if(hasPendingWork() == true){
			return;
		}
		Sheet sheet = sheets.getActiveSheet();
		if(sheet != null){
			Layer layer = sheets.getActiveSheetLayer();
			if(layer != null){
				// Merges the active layer with the ids from getPairLayers, using flags true and
				// false.
				mergeLayers(sheet.getPairLayers(layer.layerIndex), true, false);
			}
		}
	}


	@Override
	public void destroy() {
		Utils.logMessage("DrawCanvasView", "destroy");
		// Slots are cleared before the timer is cancelled and the superclass destroyed.
		brushStore.clearSlots();
		// Cancels a pending progress timer, so its task does not fire after destroy.
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.destroy();
	}

	// レイヤー順序変更
	public void postOrderLayer(int dest, int src) {
		// dest goes in as argument 0 and src as argument 1 for stepLayerMove.
		Command command = Command.create(DrawCommand.toCode(DrawCommand.OrderLayer));
		command.addArg(Integer.valueOf(dest));
		command.addArg(Integer.valueOf(src));
		thread.post(command);
	}

	@Override
	public void onTabMidHelp(PanelTabMid detailTab){
		if(hasPendingWork() == true){
			return;
		}
			
		List<PanelType> layout = new ArrayList<PanelType>();
		PanelBase panelChat = getPanelCtrl().findPanel(PanelType.Chat);
		// Toggles Chat; opening it also hides visible Layer and Material panels.
		panelChat.visible = !panelChat.visible;
		layout.add(PanelType.Chat);

		if(panelChat.visible == true){
			// オープンのときのパネルルール
			hidePanelsExcept(PanelType.Chat, layout);
		}

		getPanelCtrl().changeLayout(layout, null);
	}

	@Override
	public void onLayerDelete(PanelLayer panel){
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getActiveSheetLayer();
		if(layer != null){
			// Deletes the active layer.
			postDeleteLayer(layer.layerIndex);
		}
	}

	@Override
	public void pause(){
		// Tool and panel state are saved only after launch has completed.
		if(active == true){
			toolSet.saveState();
			
			getPanelCtrl().savePanelVisibility();
		}

		super.pause();
	}

	@Override
	public void onLayerUp(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getActiveSheetLayer();
		if(layer != null){
			// Sends the inverse of the layer's dirty flag, which stepLayerChange applies with
			// setDirty.
			sendReferenceClipLayer(layer.layerIndex, !layer.dirty);
		}
	}

	@Override
	public void onLayerMerge(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Sheet sheet = sheets.getActiveSheet();
		if(sheet != null){
			// Merges all visible layers; with fewer than two, the merge command finishes without
			// work.
			List<Integer> idList = sheet.getVisibleLayerIds();
			boolean last = true;
			mergeLayers(idList, true, last);
		}
	}

	// レイヤーの削除
	public void postDeleteLayer(int id) {
		Command command = Command.create(DrawCommand.toCode(DrawCommand.DeleteLayer));
		command.addArg(Integer.valueOf(id));
		thread.post(command);
	}

	@Override
	public void onLayerClear(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getActiveSheetLayer();
		if(layer != null){
			boolean last = true;
			// Clears the whole active layer with a null area and the flag true.
			sendClearLayer(layer.layerIndex, null, last);
		}
	}

	@Override
	public boolean onBackKey() {
		// Back is handled in order: the superclass, an open toolbar, an active edit target, the
		// pad chooser and chat panels, then a close confirmation. It always returns true.
		if (super.onBackKey()) {
			return true;
		}

		// An open toolbar closes without a tool change.
		if (toolBarRef.get().isShown())
		{
			sendCloseToolBar((ToolId) null);
			return true;
		}
		// Each edit target with an end command ends it as a cancel.
		if (editTarget != EditTarget.None) {
			switch (editTarget) {
			case CutLayer:
			case CopyLayer:
				sendEndCopyLayer(false);
				break;
			case TranscriptionMaterial:
				sendPlaceMaterialEvent(false);
				break;
			case TranscriptionImage:
				sendEndPlaceImage(false);
				break;
			// EditCurve has no end command, so its overlay is cleared here directly.
			case EditCurve:
				curveOverlay.clear();
				getBinderDoc().redrawRegion(null);
				Sheet sheet = sheets.getActiveSheet();
				if( sheet != null ){
					sheet.selection.animated = true;
				}
				editTarget = EditTarget.None;
				break;
			default:
				break;
			}
			return true;
		}

		// Panels are only collapsed on a pad, where the listed chooser panels exist. A single back
		// press closes every listed visible panel at once.
		if (getActivity().isPad) {
			PanelType[] pp = {
				PanelType.ColChooser,
				PanelType.ColChooserFS,
				PanelType.Chat,
			};
			List<PanelType> layout = new ArrayList<PanelType>();
			for(int i=0;i<pp.length;i++){
				PanelBase panel = getPanelCtrl().findPanel(pp[i]);
				if(panel != null && panel.visible == true){
					panel.visible = false;
					layout.add(pp[i]);
				}
			}
			if(layout.size() != 0){
				getPanelCtrl().changeLayout(layout, null);
				return true;
			}
		}

		// With nothing else to close, back asks to close the canvas.
		sendConfirmClose();
		return true;
	}
	
	@Override
	public boolean onMenuKey() {
		// After the superclass, a pad consumes the key when a toolbar or edit target is active;
		// otherwise it opens the options.
		if (super.onMenuKey()) {
			return true;
		}
		
		// False is returned only on a phone, leaving the key to the default handling.
		if (!getActivity().isPad) {
			return false;
		}

		// An open toolbar swallows the key without opening options.
		if (toolBarRef.get().isShown())
		{
			return true;
		}
		if (editTarget != EditTarget.None) {
			return true;
		}
		// Options open only on a pad with no toolbar or edit target active.
		openOption();
		return true;
	}

	@Override
	public void onReceiverEnd() {
		Utils.logMessage("DrawCanvasView", "!!!!!!!!!!!!!!!! RECEIVER REMOVE FINISH!! !!!!!!!!!!!!!!!!");
		// For a resumed live canvas, this is the point where FinishOnlineResume runs.
		if (canvasMode == CanvasMode.DrawLive && dirty) {
			sendFinishOnlineResume();
			dirty = false;
		}
	}
	
	@Override
	public void onUpdate() {
		// Each call checks the time limit, advances the stroke toast, and runs one step of the
		// command at position 0. With no command, it polls auto-save instead.
		super.onUpdate();
		onShowStart();

		refreshToolBar();

		// キュー先頭のコマンド受信、処理
		Command command = thread.get(0);
		// Only the command at position 0 is stepped, one step per call.
		if (command != null) {
			// A type outside the DrawCommand range gives null and is not dispatched.
			DrawCommand commandCode = DrawCommand.fromCode(command.type);
			if (commandCode != null) {
				// Dispatch follows the enum constant only; each constant runs the handler listed here.
				switch (commandCode) {
					case OpenCanvas:
						runLaunchStep(command);
						break;

					case CloseCanvas:
						runEndStep(command);
						break;

					case SetCurrentTool:
						runSetCurrentToolStep(command);
						break;

					case OpenToolBar:
						runOpenToolBarStep(command);
						break;
						
					case CloseToolBar:
						runCloseToolBarStep(command);
						break;

					case SelectLayer:
						runSelectLayerStep(command);
						break;

					// レイヤー・グループ 追加
					case AddLayer:
						runAddLayerStep(command);
						break;

					// 統合
					case MergeLayer:
						runMergeLayerStep(command);
						break;
					
					// 削除
					case DeleteLayer:
						runDeleteLayerStep(command);
						break;
						
					case LaunchGallery:
						runLaunchGalleryStep(command);
						break;

					// 素材追加（カメラロールから）
					case AddMaterialCameraRoll:
						runAddCameraRollMaterialStep(command);
						break;

					case DeleteMaterial:
						runDeleteMaterialStep(command);
						break;

					case BeginPlaceMaterial:
						runBeginPlaceMaterialStep(command);
						break;

					case EndPlaceMaterial:
						runEndPlaceMaterialStep(command);
						break;
						
					case BeginPlaceImage:
						runBeginPlaceImageStep(command);
						break;

					case EndPlaceImage:
						runEndPlaceImageStep(command);
						break;

					case ActiveLayer:
						runActiveLayerStep(command);
						break;
						
					case AlphaLayer:
						stepLayerAlpha(command);
						break;
						
					case FlipLayer:
						stepLayerProperty(command);
						break;
						
					case BlendLayer:
						stepLayerBlend(command);
						break;
						
					case SelectLasso:
						stepSelectLasso(command);
						break;
						
					case FlipPanel:
						stepFlipPanel(command);
						break;
						
					case DrawShape:
						stepAddShape(command);
						break;

					case BeginEditCurve:
						stepEditCurve(command);
						break;

					case BeginCopyLayer:
						stepPlaceModal(command);
						break;
							
					case EndCopyLayer:
						stepCopyOrCutLayer(command);
						break;

					case ClearLayer:
						stepClearLayer(command);
						break;

					case DiscardSelect:
						stepDiscardSelection(command);
						break;

					case SetDrawResPalette:
						stepSetDrawResPalette(command);
						break;

					case SetDrawResBrush:
						stepSetDrawResBrush(command);
						break;

					case AddPalette:
						stepCreatePalettePreset(command);
						break;

					case AddBrush:
						stepCreateBrush(command);
						break;

					case OpenOption:
						stepShowMenu(command);
						break;

					case FinishOnlineResume:
						stepFinishOnlineResume(command);
						break;

					case OrderLayer:
						stepLayerMove(command);
						break;

					case DeleteBrush:
						stepBrushRemove(command);
						break;

					case OrderBrush:
						stepBrushInsert(command);
						break;

					case DeletePalette:
						stepPaletteRemove(command);
						break;

					case OrderPalette:
						stepPaletteUpdate(command);
						break;

					case UndoExec:
						stepUndoExec(command);
						break;

					case ConfirmClose:
						stepCloseConfirm(command);
						break;

					case AutoSave:
						advanceSaveSequence(command, false);
						break;

					case SeedFill:
						stepFillDraw(command);
						break;

					case SelectMagicWand:
						stepSelectMagicWand(command);
						break;

					case ReferenceClipLayer:
						stepLayerChange(command);
						break;
				}
			}
		}
		else{
			// Auto-save is polled only while no command is queued.
			onShowEnd();
		}
	}
}
