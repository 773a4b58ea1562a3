package jp.co.telteno.kakooyo.canvas.draw;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.BrushTool;
import jp.co.telteno.kakooyo.canvas.edit.command.LayerClipCommand;
import jp.co.telteno.kakooyo.canvas.edit.command.LayerTransformCommand;
import jp.co.telteno.kakooyo.canvas.command.LayerVisibilityUndoItem;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.draw.placemodal.PlaceModal;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * Canvas view that runs placement commands as step machines. Each run...Step method handles one
 * Command, and cmd.step records how far it got. The method only advances when it is entered again
 * with the same Command. An asynchronous stage bumps step before it starts, and its callback bumps
 * it again, so the step in between is an empty wait case until the callback fires.
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

    private static final int[] DEFAULT_SIZES = { 5, 1 };

    private enum GalleryKind {
        GalleryPicture,
        GalleryBackground,
        GalleryAccessory,
        GalleryEffect
    }

    // ===============
    // == 変数宣言 ==
    // ===============

    public int mode;    // モード

    private List<String> excludedNames = new ArrayList<>();

    public WeakReference<ToolBar> toolBarRef;

    /**
     * Places the StampItem passed as arg(0) through a PlaceModal. Steps 0-1 restore the selection,
     * 2-3 switch to the full edit layout, 4-5 build the hidden modal, 6-7 reveal it once it has
     * been laid out, and 8 sets the edit target to TranscriptionMaterial.
     */
    private void runDeleteCommentStep(Command cmd) {

        switch (cmd.step) {
            // Step moves to 1 before the restore starts, so re-entering while it runs waits at
            // case 1.
            case 0:
                cmd.step++;
                RestoreSelectionAction.run(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            // Wait state: the restore callback moves step to 2.
            case 1:
                break;
            case 2: {
                final StampItem item = (StampItem) cmd.getArg(0);
                Layer layer = sheets.getCurrentLayer();
                if (layer != null && layer.visible) {

                    // The stamp image is loaded only when the item has none yet. The temporary
                    // canvas is released as soon as its bitmap has been copied.
                    if (item.bitmap == null) {
                        BitmapCanvas bitmapCanvas = getBaseManager().createCanvas(item.category, item.itemName, "material.png");
                        item.bitmap = bitmapCanvas.copyBitmap(false);
                        bitmapCanvas.release();
                    }

                    editMode = EditMode.Full;
                    cmd.step++;

                    getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            ((Command)arg).step++;
                        }
                    });
                } else {
                    // With no visible current layer, the item is recycled and the command ends
                    // without placing anything.
                    getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Upper, getResources().getString(R.string.label_no_active_add_material), 3000);
                    item.recycle();
                    commandRunner.finish(cmd);
                }
                break;
            }
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getCurrentSheet();
                // While the modal is up, selection animation is off and the outline is drawn from
                // an empty path. The add and extend commands turn animation back on at their last
                // step.
                sheet.selection.animated = false;
                sheet.selection.drawOutline(new Path());

                cmd.step++;

                // Modal creation is posted to the activity handler, so it runs later on that
                // handler rather than inside this step.
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    public void handle(Object arg) {
                        Command inst = (Command)arg;
                        PlaceModal modal = (PlaceModal) getActivity().getLayoutInflater().inflate(R.layout.place_modal, null);
                        modal.init(asDrawCanvas());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        paneRef.get().addView(modal, lp);
                        placeModalRef = new WeakReference<>(modal);
                        // The modal is added invisible and only shown in step 6, after layout has
                        // given it a width.
                        modal.setVisibility(View.INVISIBLE);

                        StampItem item = (StampItem)inst.getArg(0);

                        resourceManager.setStamp(item);
                        resourceManager.refresh();
                        getBinderDoc().invalidate(null);
                        modal.syncSliders();
                        ((Command) arg).step++;
                    }
                });
                break;
            }
            case 5:
                break;
            case 6:
                // Until the modal has a non-zero width, step stays at 6 and this check repeats on
                // the next entry.
                if (placeModalRef.get().getWidth() != 0) {
                    cmd.step++;
                    new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                        @Override
                        public void handle(Object arg) {
                            // Sliders are synced a second time now that the modal has been
                            // measured.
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
                editTarget = EditTarget.TranscriptionMaterial;
                commandRunner.finish(cmd);
                break;
        }
    }

    /**
     * Commits or discards the placed stamp. When arg(0) is true, resourceManager.stamp is pasted
     * into the current layer first. When it is false, the command jumps straight to the teardown
     * at step 10.
     */
    private void runAddChatStep(Command cmd) {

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
                    // Skips the progress display and the commit and goes directly to removing the
                    // modal.
                    cmd.step = 10;
                }
                break;
            case 1:
                break;
            case 2:{
                Sheet sheet = sheets.getCurrentSheet();
                if (sheet != null) {
                    Layer layer = sheet.getCurrentLayer();
                    if (layer != null) {
                        StampItem item = resourceManager.stamp;
                        LayerPasteOp undo = new LayerPasteOp();
                        undo.attach(this, sheet.viewId);

                        // The undo region is the bounding box of the transformed stamp corners,
                        // grown by 4 on each side. For corners spanning x 10..50 and y 20..60, the
                        // captured rect covers 6..54 by 16..64.
                        FloatPoint[] pts = Utils.transformCorners(item.bounds, item.left, null);
                        FloatRect r1 = new FloatRect();
                        r1.setFromPoints(pts);
                        r1.inflate(4.0f, 4.0f);
                        // Captured and pushed before drawing, so the undo entry holds the layer
                        // pixels from before the paste.
                        undo.captureRegion(layer.layerIndex, layer.bitmapCanvas.getBitmap(), r1);

                        sheet.drawState.push(undo, null);

                        BitmapCanvas bitmapCanvas = getBaseManager().createCanvas(item.category, item.itemName, "material.png");
                        // In DrawLive the source image is reduced to the 409600 ceiling before
                        // drawing. Other modes draw it at the size it was loaded.
                        if (canvasMode == CanvasMode.DrawLive) {
                            bitmapCanvas.reduceUntil(409600);
                        }
                        SelectionHandles.drawTransformed(layer.bitmapCanvas.getCanvas(), bitmapCanvas.getBitmap(), item.bounds, item.left, item.top, item.alpha);
                        // Only the region r1 is recomposited.
                        sheet.drawComposite(null, r1);

                        // When postDeleteComment returns true, a clip command for the same item is
                        // queued and the item name is added to the excluded list.
                        if (postDeleteComment(item.itemName, item.category)) {
                            LayerClipCommand clipCmd = new LayerClipCommand();
                            clipCmd.attach(this, sheet.viewId);
                            clipCmd.category = item.category;
                            clipCmd.itemName = item.itemName;
                            sheet.tileCache.enqueue(canvasId, clipCmd, null);
                            addExcludedName(item.itemName);
                        }

                        // The transform command carries the placement in view coordinates, with
                        // the same alpha and offsets used for the local draw.
                        LayerTransformCommand tranCmd = new LayerTransformCommand();
                        tranCmd.attach(this, sheet.viewId);
                        tranCmd.itemName = item.itemName;
                        tranCmd.layerIndex = layer.layerIndex;
                        tranCmd.bounds.set(sheet.copyRenderToView(item.bounds));
                        tranCmd.alpha = item.alpha;
                        tranCmd.left = item.left;
                        tranCmd.top = item.top;
                        sheet.tileCache.enqueue(canvasId, tranCmd, null);

                        bitmapCanvas.release();
                    }
                }
                // Advances even without a current sheet or layer, so the teardown still runs.
                cmd.step++;
            }
                break;
            case 3:
                cmd.step++;
                new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                    @Override
                    public void handle(Object arg) {
                        getPlaceModal().setVisibility(View.INVISIBLE);

                        resourceManager.dirty = true;
                        getBinderDoc().invalidate(null);

                        Sheet sheet = sheets.getCurrentSheet();
                        if (sheet != null) {
                            Layer layer = sheet.getCurrentLayer();
                            if (layer != null) {
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                // Panel selection is cleared, then only the cell of the layer that
                                // was drawn on is reselected. A missing cell is skipped.
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().getCell(layer.layerIndex);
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
                // The callback jumps to 10, so steps 7 to 9 never occur.
                getProgressView().show(new CallbackHolder(cmd) {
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
                        // placeModalRef is cleared after removal, so later steps must not touch
                        // the modal.
                        getPlaceModal().detachViews();
                        paneRef.get().removeView(getPlaceModal());
                        placeModalRef = null;

                        resourceManager.dirty = true;
                        getBinderDoc().postInvalidate();

                        ((Command) arg).step++;
                    }
                });
                break;
            case 11:
                break;
            case 12:
                // Edit mode returns to None before the layout change is requested, mirroring the
                // switch to Full at the start.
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
                // Last step: clears the stamp, restores selection animation and resets the edit
                // target.
                resourceManager.clear();
                getBinderDoc().invalidate(null);
                sheets.getCurrentSheet().selection.animated = true;
                editTarget = EditTarget.None;

                commandRunner.finish(cmd);
                break;
        }
    }

    /**
     * Places the Bitmap passed as arg(0) through the same modal sequence as runDeleteCommentStep.
     * It builds a new StampItem centred in the frame and ends with the TranscriptionImage target.
     */
    private void runToggleFollowStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                cmd.step++;
                RestoreSelectionAction.run(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            case 1:
                break;
            case 2: {
                Layer layer = sheets.getCurrentLayer();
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
                    // With no visible layer, the command ends here. No item exists yet, so nothing
                    // is recycled.
                    getToastView().enqueueShow(KKToastView.Theme.Light, KKToastView.Position.Upper, getResources().getString(R.string.label_no_active_add_material), 3000);
                    commandRunner.finish(cmd);
                }
                break;
            }
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getCurrentSheet();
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

                        StampItem item = new StampItem();
                        item.bitmap = (Bitmap)inst.getArg(0);
                        FloatSize size = new FloatSize(item.bitmap.getWidth(), item.bitmap.getHeight());
                        int frameWidth = (int) frame.width;
                        int frameHeight = (int) frame.height;
                        // The image is fitted into a square half the shorter frame side, then
                        // centred. Example: a 1080x1920 frame gives length 540. A fitted size of
                        // 540x270 would then be placed at origin (270, 825).
                        int length = frameWidth < frameHeight ? (frameWidth / 2) : (frameHeight / 2);
                        size = Utils.fitSize(size, new FloatSize((float) length, (float) length));
                        FloatRect rect = new FloatRect((frameWidth - size.width) / 2.0f, (frameHeight - size.height) / 2.0f, size.width, size.height);
                        // The rect is computed in frame coordinates, then converted to canvas
                        // coordinates and snapped to whole pixels.
                        convertRectToCanvas(rect);
                        rect.snapToPixels(true);
                        item.bounds.set(rect);

                        resourceManager.setStamp(item);
                        resourceManager.refresh();
                        getBinderDoc().invalidate(null);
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
                editTarget = EditTarget.TranscriptionImage;
                commandRunner.finish(cmd);
                break;
        }
    }


    /**
     * Same commit and teardown sequence as runAddChatStep, but for a bitmap-based stamp. It draws
     * item.bitmap and queues a BrushTool that carries the image as PNG bytes.
     */
    private void runExtendCanvasStep(Command cmd) {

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
                Sheet sheet = sheets.getCurrentSheet();
                if (sheet != null) {
                    Layer layer = sheet.getCurrentLayer();
                    if (layer != null) {
                        StampItem item = resourceManager.stamp;
                        LayerPasteOp undo = new LayerPasteOp();
                        undo.attach(this, sheet.viewId);

                        FloatPoint[] pts = Utils.transformCorners(item.bounds, item.left, null);
                        FloatRect r1 = new FloatRect();
                        r1.setFromPoints(pts);
                        r1.inflate(4.0f, 4.0f);
                        undo.captureRegion(layer.layerIndex, layer.bitmapCanvas.getBitmap(), r1);

                        sheet.drawState.push(undo, null);

                        // The bitmap is copied into a new ARGB_8888 canvas so the item's bitmap
                        // can be recycled. item.bitmap must not be used after this.
                        BitmapCanvas bitmapCanvas = new BitmapCanvas();
                        bitmapCanvas.createBlank(new FloatSize(item.bitmap.getWidth(), item.bitmap.getHeight()), Bitmap.Config.ARGB_8888);
                        KKG.drawBitmapRegion(bitmapCanvas.getCanvas(), null, item.bitmap, null, null);
                        item.recycle();

                        // Size ceiling for reduceUntil: 10485760 normally, 409600 in DrawLive.
                        // Unlike the add path, reduction always runs here.
                        int limit = 10485760;
                        if (canvasMode == CanvasMode.DrawLive) {
                            limit = 409600;
                        }
                        bitmapCanvas.reduceUntil(limit);

                        SelectionHandles.drawTransformed(layer.bitmapCanvas.getCanvas(), bitmapCanvas.getBitmap(), item.bounds, item.left, item.top, item.alpha);
                        sheet.drawComposite(null, r1);

                        BrushTool brushTool = new BrushTool();
                        brushTool.attach(this, sheet.viewId);
                        brushTool.layerIndex = layer.layerIndex;
                        brushTool.bounds.set(sheet.copyRenderToView(item.bounds));
                        // The queued command carries the reduced image as PNG, so the canvas is
                        // released only after encoding.
                        brushTool.data = new SerialBuffer(bitmapCanvas.toPngBytes());
                        brushTool.alpha = item.alpha;
                        brushTool.left = item.left;
                        brushTool.top = item.top;
                        sheet.tileCache.enqueue(canvasId, brushTool, null);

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

                        resourceManager.dirty = true;
                        getBinderDoc().invalidate(null);

                        Sheet sheet = sheets.getCurrentSheet();
                        if (sheet != null) {
                            Layer layer = sheet.getCurrentLayer();
                            if (layer != null) {
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().getCell(layer.layerIndex);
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
                getProgressView().show(new CallbackHolder(cmd) {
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
                        // Same teardown as the add path, except resources are marked dirty before
                        // the modal is removed.
                        resourceManager.dirty = true;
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
                resourceManager.clear();
                getBinderDoc().invalidate(null);
                sheets.getCurrentSheet().selection.animated = true;
                editTarget = EditTarget.None;

                commandRunner.finish(cmd);
                break;
        }
    }

    /**
     * Sets the visibility of the layer with id arg(0) to arg(1), with an undo entry, and updates
     * the layer and select panels. It then queues a visibility item. A missing sheet or layer ends
     * the command at step 2.
     */
    private void runRelaunchStep(Command cmd) {

        switch (cmd.step) {
            case 0:
                cmd.step++;
                RestoreSelectionAction.run(0, new CallbackHolder(cmd) {
                    @Override
                    public void handle(final Object arg) {
                        ((Command)arg).step++;
                    }
                });
                break;
            case 1:
                break;
            case 2: {
                Sheet sheet = sheets.getCurrentSheet();
                if (sheet != null) {
                    int layerId = (int) cmd.getArg(0);
                    Layer layer = sheet.findLayerById(layerId);

                    if (layer != null) {
                        // The undo entry records the visibility before the change, which is why it
                        // is pushed before setVisible.
                        LayerVisibilityOp undoItem = new LayerVisibilityOp();
                        undoItem.attach(this, sheet.viewId);
                        undoItem.cellIndex = layerId;
                        undoItem.visible = layer.visible;

                        sheet.drawState.push(undoItem, null);

                        boolean visible = (boolean) cmd.getArg(1);
                        layer.setVisible(visible);

                        // Recomposites with no region, unlike the paste paths that pass r1.
                        sheet.drawComposite((BitmapCanvas) null, (FloatRect) null);

                        cmd.step++;
                        new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
                            @Override
                            public void handle(Object arg) {
                                Sheet sheetToPost = sheets.getCurrentSheet();
                                int layerIdToPost = (int)((Command)arg).getArg(0);
                                // Clears the clip rect, clears the panel selection and leaves this
                                // layer's cell deselected.
                                sheetToPost.setClipRect((FloatRect) null);
                                PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                                panel.setSelectedIndex(-1);
                                PanelLayerGridCell cell = panel.getGrid().getCell(layerIdToPost);
                                if (cell != null) {
                                    cell.setSelected(false);
                                }

                                PanelSelect selectPanel = (PanelSelect)getPanelCtrl().findPanel(PanelCtrl.PanelType.Select);
                                selectPanel.onLayoutChanged(-1);

                                ((Command)arg).step++;
                            }
                        });
                        // Returning skips the finish below; the callback moves the command on to
                        // step 4.
                        return;
                    }
                }
                // Reached only when the sheet or the layer is missing.
                commandRunner.finish(cmd);
            }
            break;
            case 3:
                break;
            case 4: {
                Sheet sheet = sheets.getCurrentSheet();

                int layerId = (int)cmd.getArg(0);
                boolean flag = (boolean)cmd.getArg(1);
                LayerVisibilityUndoItem visibleUndoItem = new LayerVisibilityUndoItem();
                visibleUndoItem.attach(this, sheet.viewId);
                // The layer id serves as the layer index here, as well as the cell index in the
                // callback and the undo entry.
                visibleUndoItem.layerIndex = layerId;
                visibleUndoItem.flag = flag;

                sheet.tileCache.enqueue(canvasId, visibleUndoItem, null);

                // Step 4 is the last step of this command.
                commandRunner.finish(cmd);
            }
            break;
        }
    }

}
