/*
 * Keeps one drawing sheet: an ordered stack of layers, the view and render sizes that convert
 * screen coordinates to pixel coordinates, a flattened composite bitmap and the selection. Saving,
 * loading, verifying, thumbnailing and lasso selection are queued as Command objects on history.
 * Each processTask call advances the command at the head by one step, and each step function keeps
 * its position in task.step and its working values in task.data. The run* methods drive the same
 * step functions in a tight loop with now set, so they return 1 or -1 instead of dispatching
 * callbacks. attach supplies the sizes that the coordinate helpers, enter and the file steps read,
 * and with a renderer it also sets the weak back-reference and allocates the bitmaps. On disk,
 * sheet.bin holds a JSON header record followed by one bitmap record per layer in list order;
 * serializeLayer and readLayer move layers through in-memory SerialBuffers.
 */
package jp.co.telteno.kakooyo.canvas.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.BinderDoc;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SheetList;
import jp.co.telteno.kakooyo.canvas.layer.BitmapLayer;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;

public class Sheet {
    /**
     * Each constant's ordinal is stored as Command.type by the request methods and mapped back
     * with values() in processTask, so both sides index the same enum.
     */
    private enum TaskType { Save, Load, ThumbSave, SelectLasso, Verify }

    /**
     * Weak so the sheet does not keep its SheetList alive. It stays null when attach gets no
     * renderer, and the file steps and getLayerLimit test that null to choose the path from
     * arguments and the fixed limit of 10.
     */
    private WeakReference<SheetList> canvasRef;
    /**
     * Compared with SheetList.activeSheetId in isActiveSheet and written to log lines.
     */
    public int sheetNo;
    /**
     * Passed to the view's addShownId when the sheet is left.
     */
    public int viewId;

    public String name;

    /**
     * Task queue: processTask only runs the command at the head via get(0), and each step function
     * calls history.finish when it reaches its end step, so queued tasks run one after another.
     */
    public BaseSession history = new BaseSession();

    // 複数のレイヤーを重ねる
    private List<Layer> layers = new ArrayList<Layer>();
    /**
     * Holds a layer ID, the Layer.layerIndex value, not a list position; stepLoad falls back to
     * the layer at index 0 when the saved ID no longer exists.
     */
    public int currentLayerId;

    /**
     * Screen-space size; together with renderReso it gives the ratio used by every view/render
     * conversion below. Both are set by attach and overwritten by a load.
     */
    public FloatSize viewReso = new FloatSize();
    /**
     * Pixel size of the drawing; sizes compositeImage, overlayImage and the two scratch bitmaps
     * when they are created.
     */
    public FloatSize renderReso = new FloatSize();

    /**
     * Next ID handed out by createLayer for a layer requested with ID -1; createLayer keeps it
     * above every explicit ID it is given, and it is saved and loaded with the sheet.
     */
    public int lastLayerId = 1;

    /**
     * In the shown code it is only stored to and restored from sheet.bin.
     */
    public int actionCount;

    public ActionJob actionJob = new ActionJob();

    public int pendingCount;

    public int toolLayerIndex;

    /**
     * Flattened image of all layers, redrawn by drawComposite and shown by draw; after leave it is
     * the only remaining copy of the sheet's pixels.
     */
    public BitmapCanvas compositeImage = new BitmapCanvas();
    /**
     * Scratch bitmaps at render size, created on demand by enter and released by reset(true).
     */
    public BitmapCanvas tempImageA = new BitmapCanvas();
    public BitmapCanvas tempImageB = new BitmapCanvas();

    public BrushSettings3.ToolType toolType;
    public int toolAlpha;

    public UndoManager undoManager = new UndoManager();
    public Selection selection = new Selection();

    public BitmapCanvas overlayImage = new BitmapCanvas();

    /**
     * Set at the end of leave; afterwards drawComposite no longer reads layers and leave returns
     * at once.
     */
    public boolean leaving;

    public int backupLayerId;
    /**
     * Pixel copy of one layer taken by backupLayer, with backupLayerId naming that layer and 0
     * meaning no backup; it is recycled when replaced, on leave and on destroy.
     */
    public Bitmap backupBitmap;
    public int undoSerial;
    public int redoSerial;

    /**
     * Queues an asynchronous load; stepLoad reads the arguments back by position (0 canvas ID, 1
     * document path, 2 progress updater) and cb receives true or false when the task ends.
     */
    public void requestLoad(String canvasId, String docPath, ValueUpdater upd, CallbackHolder cb) {
        Command task = Command.create(TaskType.Load.ordinal());
        task.addArg(canvasId);
        task.addArg(docPath);
        task.addArg(upd);
        task.callback = cb;
        history.post(task);
    }

    /**
     * Same argument layout as requestLoad, read by stepSave.
     */
    public void requestSave(String canvasId, String docPath, ValueUpdater upd, CallbackHolder cb) {
        Command task = Command.create(TaskType.Save.ordinal());
        task.addArg(canvasId);
        task.addArg(docPath);
        task.addArg(upd);
        task.callback = cb;
        history.post(task);
    }

    /**
     * Queues a check of sheet.bin against the layers in memory; cb gets true only when the header
     * matches and every layer record reads back.
     */
    public void requestVerify(String canvasId, String docPath, CallbackHolder cb) {
        Command task = Command.create(TaskType.Verify.ordinal());
        task.addArg(canvasId);
        task.addArg(docPath);
        task.callback = cb;
        history.post(task);
    }

    /**
     * The argument order differs from save and load: width sits at position 1 and the document
     * path at 2, as stepThumbSave reads them.
     */
    public void requestThumbSave(String canvasId, int width, String docPath, CallbackHolder cb) {
        Command task = Command.create(TaskType.ThumbSave.ordinal());
        task.addArg(canvasId);
        task.addArg(width);
        task.addArg(docPath);
        task.callback = cb;
        history.post(task);
    }

    /**
     * runLassoStep turns the polygon into selection outlines over two processTask calls.
     */
    public void requestSelectLasso(List<FloatPoint> polygon, CallbackHolder cb) {
        Command task = Command.create(TaskType.SelectLasso.ordinal());
        task.addArg(polygon);
        task.callback = cb;
        history.post(task);
    }

    /**
     * Records the active tool and makes sure both scratch bitmaps exist. Existing bitmaps are
     * reused, so they keep the size they were created with even if renderReso changed later.
     */
    public void enter(int toolLayerIndex, BrushSettings3.ToolType toolType, int toolAlpha) {
        this.toolLayerIndex = toolLayerIndex;
        this.toolType = toolType;
        this.toolAlpha = toolAlpha;
        if (!tempImageA.hasBitmap()) {
            tempImageA.createBlank(renderReso, Bitmap.Config.ARGB_8888);
        }
        if (!tempImageB.hasBitmap()) {
            tempImageB.createBlank(renderReso, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Clears the tool state set by enter; with bmpAlso the scratch bitmaps are released too, and
     * the next enter allocates them again.
     */
    public void reset(boolean bmpAlso) {
        toolLayerIndex = 0;
        toolType = null;
        toolAlpha = 0;
        if (bmpAlso) {
            tempImageA.release();
            tempImageB.release();
        }
    }

    /**
     * The composite must be drawn before the layers are destroyed and before leaving is set,
     * because drawComposite reads layers only while leaving is false. With fileSave the final
     * image stays in compositeImage; otherwise it is cleared.
     */
    public void leave(boolean fileSave) {
        if (leaving) {
            return;
        }
        Utils.logMessage("Sheet", "=========== SHEET LEAVE!!(" + sheetNo + ") ===========");
        selection.clear();
        if (fileSave) {
            drawComposite(null, null);
        }
        else {
            KKG.clearArea(compositeImage.getCanvas(), null);
        }
        // Frees every layer's resources and empties the list, so layer lookups return null from
        // here on.
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            layer.destroy();
        }
        layers.clear();
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
        backupLayerId = 0;
        reset(true);
        getView().addShownId(viewId);
        // Set last so that any later call returns at the check above.
        leaving = true;
    }

    /**
     * Frees the layers' resources, the backup, the scratch bitmaps and both full-size images;
     * unlike leave, it neither empties the layer list nor sets leaving.
     */
    public void destroy() {
        Utils.logMessage("Sheet", "destroy(" + sheetNo + ")");
        selection.clear();
        for (int i = 0; i < layers.size(); i++) {
            Layer layer = layers.get(i);
            layer.destroy();
        }
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }
        reset(true);
        compositeImage.release();
        overlayImage.release();
    }

    /**
     * Each call advances the action job, undo job and selection animation once, then runs one step
     * of the head command, so a multi-step task finishes over several calls. Return values of the
     * step functions are ignored here because queued tasks report through callbacks and
     * history.finish.
     */
    public void processTask() {
        actionJob.process();
        undoManager.runJob();
        selection.animate();
        Command exec = history.get(0);
        if (exec != null) {
            // exec.type must be a TaskType ordinal, which holds for commands built by the request
            // methods.
            TaskType task = TaskType.values()[exec.type];
            switch (task) {
                case SelectLasso:
                    runLassoStep(exec);
                    break;
                case Save:
                    stepSave(exec, false);
                    break;
                case Load:
                    stepLoad(exec, false);
                    break;
                case Verify:
                    stepVerify(exec);
                    break;
                case ThumbSave:
                    stepThumbSave(exec, false);
                    break;
            }
        }
    }

    /**
     * States: 0 writes the header, 1 waits for the progress callback, 2 appends one layer bitmap
     * per call, 3 waits again, 4 ends with success and 10 with failure. With now set (runSave) the
     * result is 1 or -1 at the end and 0 while unfinished, and neither the callback nor history is
     * touched.
     */
    private int stepSave(Command task, boolean now) {
        int result = 0;
        switch (task.step) {
            case 0: {
                String canvasId = (String)task.getArg(0);
                String docPath = null;
                // Without a renderer the path comes from argument 1, and a missing path fails the
                // task.
                if (canvasRef == null) {
                    docPath = (String)task.getArg(1);
                    if (docPath == null) {
                        task.step = 10;
                        return 0;
                    }
                }
                else {
                    docPath = getCanvasData().getActivity().documentPath;
                }
                // Target file is <docPath>/canvas/<canvasId>/sheet.bin.
                StringBuffer sb = new StringBuffer(docPath);
                sb.append(File.separator + "canvas");
                sb.append(File.separator + canvasId);
                sb.append(File.separator + "sheet.bin");
                JsonStore json = new JsonStore();
                json.putPoint("vreso", viewReso);
                json.putPoint("rreso", renderReso);
                json.putInt("current_layer_id", currentLayerId);
                json.putInt("last_layer_id", lastLayerId);
                json.putInt("action_count", actionCount);
                int layerCount = getLayerCount();
                json.putInt("layer_count", layerCount);
                for (int ii = 0; ii < layerCount; ii++) {
                    Layer layer = getLayerAt(ii);
                    JsonStore jsonLayer = new JsonStore();
                    // Some keys pair fields with different names: layer_id holds layerIndex,
                    // layer_parent_id holds order, layer_rreso holds size, layer_active holds
                    // visible and layer_reference_clip holds dirty. stepLoad maps them back the
                    // same way, so both must change together.
                    int type = layer.layerType.ordinal();
                    jsonLayer.putInt("layer_type", type);
                    jsonLayer.putInt("layer_id", layer.layerIndex);
                    jsonLayer.putRect("layer_rect", layer.bounds);
                    jsonLayer.putInt("layer_alpha", layer.alpha);
                    jsonLayer.putBoolean("layer_active", layer.visible);
                    jsonLayer.putInt("layer_parent_id", layer.order);
                    jsonLayer.putPoint("layer_rreso", layer.size);
                    jsonLayer.putInt("layer_blend_mode", layer.blendMode.ordinal());
                    jsonLayer.putBoolean("layer_reference_clip", layer.dirty);
                    json.putObject("layer_" + ii, jsonLayer);
                }
                // The header is saved without append and replaces any earlier file; the layer
                // records are appended after it.
                SerialBuffer buf = new SerialBuffer();
                buf.writeString(json.toString());
                String filePath = sb.toString();
                if (!buf.saveToFile(filePath, false)) {
                    task.step = 10;
                    return 0;
                }
                // Values for the later steps are kept in task.data because each step runs on a
                // separate call.
                task.data.putString("sheet_path", filePath);
                task.data.putInt("layer_count", layerCount);
                ValueUpdater upd = (ValueUpdater)task.getArg(2);
                // With an updater, step 1 waits until the updater's callback raises the step to 2.
                // The first report covers the header, 1/(layerCount+1), for example 0.25 for three
                // layers.
                if (upd != null) {
                    task.step++;
                    upd.update(1.f / (layerCount+1), new CallbackHolder(task) {
                        @Override
                        public void handle(Object hint) {
                            ((Command)hint).step++;
                        }
                    });
                    return 0;
                }
                // Without an updater the waiting step is skipped and the layer loop starts
                // directly.
                task.step += 2;
                return 0;
            }
            // Waiting states: nothing happens until the updater callback changes the step.
            case 1:
            case 3:
                return 0;
            case 2: {
                // The layer counter lives in task.data so it survives between calls; once it
                // reaches the saved count, the task jumps from 2 to the success step 4.
                int layerIdx = task.data.incrementInt("layer_idx");
                int layerCount2 = task.data.getInt("layer_count");
                if (layerIdx >= layerCount2) {
                    task.step += 2;
                    return 0;
                }
                Layer layer = getLayerAt(layerIdx);
                // Each layer's bitmap data is wrapped in its own buffer and appended, so the
                // records follow the header in list order, which stepLoad relies on.
                SerialBuffer bitmapBuf = layer.createBitmap();
                if (bitmapBuf != null) {
                    SerialBuffer buf2 = new SerialBuffer();
                    buf2.writeBuffer(bitmapBuf);
                    if (buf2.saveToFile(task.data.getString("sheet_path"), true)) {
                        ValueUpdater upd2 = (ValueUpdater)task.getArg(2);
                        if (upd2 != null) {
                            // Moves to waiting step 3, and the callback steps back to 2 for the
                            // next layer. Progress is (layerIdx+2)/(layerCount+1): with three
                            // layers, index 0 reports 0.5 and index 2 reports 1.0. Without an
                            // updater the step stays 2 and the next call writes the next layer.
                            task.step++;
                            upd2.update((float)(layerIdx + 1 + 1) / (layerCount2+1), new CallbackHolder(task) {
                                @Override
                                public void handle(Object hint) {
                                    ((Command)hint).step--;
                                }
                            });
                        }
                        return 0;
                    }
                }
                // Reached when a layer gives no bitmap data or the append fails; the file is left
                // holding the header and the records written so far.
                Utils.logDebug("Sheet", "*********** SHEET SAVE ERROR!!(layer_idx=" + layerIdx + ") ***********");
                task.step = 10;
                return 0;
            }
            // Success end: synchronous callers get 1, and queued tasks report true and leave the
            // queue.
            case 4:
                if (now) {
                    result = 1;
                }
                else {
                    if (task.callback != null) {
                        task.callback.dispatchFlag(true);
                    }
                    history.finish(task);
                }
                break;
            // ERROR
            case 10:
                // Failure end, reached from any step that set 10.
                if (now) {
                    result = -1;
                }
                else {
                    if (task.callback != null) {
                        task.callback.dispatchFlag(false);
                    }
                    history.finish(task);
                }
                break;
            default:
                return 0;
        }
        // Only the end states 4 and 10 reach this collection; waiting and in-progress steps return
        // earlier.
        System.gc();
        return result;
    }

    /**
     * States: 0 opens sheet.bin, 1 reads the header and checks its layer count and every recorded
     * layer ID against memory, 2 reads one layer record per call without comparing its contents,
     * 10 closes the stream and reports. Step 10 serves both outcomes, and success is true only
     * after step 2 has read every record.
     */
    private void stepVerify(Command task) {
        switch (task.step) {
            case 0: {
                String canvasId = (String)task.getArg(0);
                String docPath = null;
                if (canvasRef == null) {
                    docPath = (String)task.getArg(1);
                    if (docPath == null) {
                        task.step = 10;
                        break;
                    }
                }
                else {
                    docPath = getCanvasData().getActivity().documentPath;
                }
                StringBuffer sb = new StringBuffer(docPath);
                sb.append(File.separator + "canvas");
                sb.append(File.separator + canvasId);
                sb.append(File.separator + "sheet.bin");
                try {
                    File f = new File(sb.toString());
                    FileInputStream fis = new FileInputStream(f);
                    // The open stream stays in task.data between calls and is closed in step 10.
                    task.data.putObject("fi", fis);
                }
                catch (Exception ignored) {
                    task.step = 10;
                    break;
                }
                task.step++;
                break;
            }
            case 1: {
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                SerialBuffer sheetBuf = new SerialBuffer();
                if (!sheetBuf.readFromStream(fis, true)) {
                    task.step = 10;
                    break;
                }
                // switchMode(Read) comes before reading back what readFromStream loaded.
                sheetBuf.switchMode(SerialBuffer.Mode.Read);
                byte[] data = sheetBuf.readRemaining();
                if (data == null) {
                    task.step = 10;
                    break;
                }
                String json = null;
                try {
                    // new String(byte[]) decodes with the platform default charset.
                    json = new String(data);
                }
                catch (Exception ignored) {
                }
                if (json == null) {
                    task.step = 10;
                    break;
                }
                JsonStore jsonSheet = new JsonStore(json);
                int layerCount = jsonSheet.getInt("layer_count");
                task.data.putInt("layer_count", layerCount);
                if (getLayerCount() != layerCount) {
                    task.step = 10;
                    break;
                }
                int ii;
                // Stops at the first missing layer object or unknown ID; ii then falls short of
                // layerCount and the check below fails the task.
                for (ii = 0; ii < layerCount; ii++) {
                    JsonStore jsonLayer = jsonSheet.getObject("layer_" + ii);
                    if (jsonLayer == null) {
                        break;
                    }
                    int layerId = jsonLayer.getInt("layer_id");
                    Layer layer = findLayerById(layerId);
                    if (layer == null) {
                        break;
                    }
                }
                if (ii != layerCount) {
                    task.step = 10;
                    break;
                }
                task.step++;
                break;
            }
            case 2: {
                int layerCount = task.data.getInt("layer_count");
                int layerIdx = task.data.incrementInt("layer_index");
                if (layerIdx >= layerCount) {
                    task.data.putBoolean("success", true);
                    task.step = 10;
                    break;
                }
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                SerialBuffer buf = new SerialBuffer();
                if (!buf.readFromStream(fis, true)) {
                    task.step = 10;
                    break;
                }
                break;
            }
            case 10: {
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                if (fis != null) {
                    try { fis.close(); } catch (Exception ignored) { }
                    task.data.remove("fi");
                }
                if (task.callback != null) {
                    boolean success = task.data.getBoolean("success");
                    task.callback.dispatchFlag(success);
                }
                history.finish(task);
                break;
            }
        }
    }

    /**
     * Mirrors stepSave. State 0 opens the file, 1 reads the header and creates every layer, 2
     * waits for the progress callback, 3 restores one layer bitmap per call, 4 waits again, 5
     * checks currentLayerId and closes the file, and 10 fails. With now it returns 1 or -1 at the
     * end and 0 otherwise.
     */
    private int stepLoad(Command task, boolean now) {
        switch (task.step) {
            case 0: {
                String canvasId = (String)task.getArg(0);
                String docPath = null;
                if (canvasRef == null) {
                    docPath = (String)task.getArg(1);
                    if (docPath == null) {
                        task.step = 10;
                        break;
                    }
                }
                else {
                    docPath = getCanvasData().getActivity().documentPath;
                }
                StringBuffer sb = new StringBuffer(docPath);
                sb.append(File.separator + "canvas");
                sb.append(File.separator + canvasId);
                sb.append(File.separator + "sheet.bin");
                try {
                    File f = new File(sb.toString());
                    FileInputStream fis = new FileInputStream(f);
                    task.data.putObject("fi", fis);
                }
                catch (Exception ignored) {
                    task.step = 10;
                    break;
                }
                task.step++;
                break;
            }
            case 1: {
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                SerialBuffer sheetBuf = new SerialBuffer();
                if (!sheetBuf.readFromStream(fis, true)) {
                    task.step = 10;
                    break;
                }
                sheetBuf.switchMode(SerialBuffer.Mode.Read);
                byte[] data = sheetBuf.readRemaining();
                if (data == null) {
                    task.step = 10;
                    break;
                }
                String json = null;
                try {
                    json = new String(data);
                }
                catch (Exception ignored) {
                }
                if (json == null) {
                    task.step = 10;
                    break;
                }
                JsonStore jsonSheet = new JsonStore(json);
                // These overwrite the sizes given to attach; compositeImage and overlayImage keep
                // the size they were created with.
                viewReso.set(jsonSheet.getPoint("vreso"));
                renderReso.set(jsonSheet.getPoint("rreso"));
                currentLayerId = jsonSheet.getInt("current_layer_id");
                lastLayerId = jsonSheet.getInt("last_layer_id");
                actionCount = jsonSheet.getInt("action_count");
                int layerCount = jsonSheet.getInt("layer_count");
                task.data.putInt("layer_count", layerCount);
                for (int ii = 0; ii < layerCount; ii++) {
                    JsonStore jsonLayer = jsonSheet.getObject("layer_" + ii);
                    int type = jsonLayer.getInt("layer_type");
                    int layerId = jsonLayer.getInt("layer_id");
                    FloatRect bounds = jsonLayer.getRect("layer_rect");
                    int alpha = jsonLayer.getInt("layer_alpha");
                    boolean active = jsonLayer.getBoolean("layer_active");
                    int parentId = jsonLayer.getInt("layer_parent_id");
                    FloatSize rreso = jsonLayer.getPoint("layer_rreso");
                    int blendMode = jsonLayer.getInt("layer_blend_mode");
                    boolean referenceAndClip = jsonLayer.getBoolean("layer_reference_clip");
                    PropertyBag args = new PropertyBag();
                    args.putRectF("ly_arg_rect", bounds);
                    args.putInt("ly_arg_id", layerId);
                    args.putInt("ly_arg_alpha", alpha);
                    args.putBoolean("ly_arg_active", active);
                    // -1 appends each layer at the back, so the header order is kept and new
                    // layers go after any already in the list.
                    args.putInt("ly_arg_insert", -1);
                    args.putInt("ly_arg_parent_id", parentId);
                    args.putPointF("ly_arg_rreso", rreso);
                    args.putInt("ly_arg_blend_mode", blendMode);
                    args.putBoolean("ly_arg_reference_clip", referenceAndClip);
                    Layer.LayerType layerType = Layer.LayerType.values()[type];
                    // createLayer keeps each saved ID and raises lastLayerId above it, so IDs
                    // handed out later do not collide with loaded ones.
                    createLayer(layerType, args);
                }
                ValueUpdater upd = (ValueUpdater)task.getArg(2);
                // Same progress scheme as stepSave: step 2 waits for the callback to move to 3.
                if (upd != null) {
                    task.step++;
                    upd.update(1.f / (layerCount+1), new CallbackHolder(task) {
                        @Override
                        public void handle(Object hint) {
                            ((Command)hint).step++;
                        }
                    });
                    break;
                }
                task.step += 2;
                break;
            }
            case 2:
                break;
            case 3: {
                int layerCount2 = task.data.getInt("layer_count");
                // Records are read in the order they were written, so the i-th record restores the
                // i-th layer in the list.
                int layerIdx = task.data.incrementInt("layer_index");
                if (layerIdx >= layerCount2) {
                    task.step += 2;
                    break;
                }
                Layer layer = getLayerAt(layerIdx);
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                SerialBuffer bitmapBuf = new SerialBuffer();
                if (!bitmapBuf.readFromStream(fis, true)) {
                    task.step = 10;
                    break;
                }
                bitmapBuf.switchMode(SerialBuffer.Mode.Read);
                if (!layer.restore(bitmapBuf)) {
                    task.step = 10;
                    break;
                }
                ValueUpdater upd2 = (ValueUpdater)task.getArg(2);
                if (upd2 != null) {
                    // Moves to waiting step 4, and the callback steps back to 3 for the next
                    // layer.
                    task.step++;
                    upd2.update((float)(layerIdx + 1 + 1) / (layerCount2+1), new CallbackHolder(task) {
                        @Override
                        public void handle(Object hint) {
                            ((Command)hint).step--;
                        }
                    });
                }
                break;
            }
            case 4:
                break;
            case 5: {
                // Index 0 is the front layer, since drawComposite paints it last.
                if (findLayerById(currentLayerId) == null) {
                    // 存在しないレイヤーの場合、最上位のレイヤーを設定しておく
                    Layer lowestLayer = getLayerAt(0);
                    currentLayerId = lowestLayer.layerIndex;
                }
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                if (fis != null) {
                    try { fis.close(); } catch (Exception ignored) { }
                    task.data.remove("fi");
                }
                if (!now) {
                    if (task.callback != null) {
                        task.callback.dispatchFlag(true);
                    }
                    history.finish(task);
                    return 0;
                }
                return 1;
            }
            // Closes the stream if one was opened; layers created in step 1 remain in the list.
            case 10: {
                FileInputStream fis = (FileInputStream)task.data.get("fi");
                if (fis != null) {
                    try { fis.close(); } catch (Exception ignored) { }
                    task.data.remove("fi");
                }
                if (now) {
                    return -1;
                }
                if (task.callback != null) {
                    task.callback.dispatchFlag(false);
                }
                history.finish(task);
                break;
            }
        }
        return 0;
    }

    /**
     * Render pixels per view unit on each axis; a 2048x1536 render over a 1024x768 view gives (2,
     * 2).
     */
    public FloatPoint getScaleRatio() {
        // 描画範囲と画面表示での比率
        return new FloatPoint(renderReso.width / viewReso.width, renderReso.height / viewReso.height);
    }

    /**
     * Square whose side is the longer render side times 1.2; a 2048x1536 render gives 2457.6 by
     * 2457.6.
     */
    public FloatSize getPaddedSize() {
        // 描画範囲の長辺の1.2倍の正方形
        float size = renderReso.height > renderReso.width ? renderReso.height : renderReso.width;
        size *= 1.2f;
        return new FloatSize(size, size);
    }

    /**
     * Scales in place; with the sizes above, view point (100, 50) becomes (200, 100). A zero view
     * size yields infinite or NaN coordinates.
     */
    public void viewToRenderPoint(FloatPoint pos) {
        pos.x = pos.x * renderReso.width / viewReso.width;
        pos.y = pos.y * renderReso.height / viewReso.height;
    }

    public FloatPoint copyViewToRenderPoint(FloatPoint pos) {
        FloatPoint copy = new FloatPoint(pos);
        viewToRenderPoint(copy);
        return copy;
    }

    /**
     * Uses only the width ratio, so the result matches the vertical scale only when both axes
     * scale equally.
     */
    public float viewToRender(float len) {
        // 描画範囲と画面表示での比率
        return len * renderReso.width / viewReso.width;
    }

    /**
     * Inverse of viewToRenderPoint, also in place.
     */
    public void renderToViewPoint(FloatPoint pos) {
        pos.x = pos.x * viewReso.width / renderReso.width;
        pos.y = pos.y * viewReso.height / renderReso.height;
    }

    public float renderToView(float len) {
        return len * viewReso.width / renderReso.width;
    }

    /**
     * Position and size use the same per-axis ratio, so the right and bottom edges move
     * consistently with the left and top.
     */
    public void viewToRenderRect(FloatRect rect) {
        rect.left = rect.left * renderReso.width / viewReso.width;
        rect.top = rect.top * renderReso.height / viewReso.height;
        rect.width = rect.width * renderReso.width / viewReso.width;
        rect.height = rect.height * renderReso.height / viewReso.height;
    }

    public FloatRect copyToRenderRect(FloatRect srcRect) {
        FloatRect copy = new FloatRect(srcRect);
        viewToRenderRect(copy);
        return copy;
    }

    /**
     * Returns a scaled copy and leaves srcRect unchanged, like copyToRenderRect in the other
     * direction.
     */
    public FloatRect copyRenderToView(FloatRect srcRect) {
        FloatRect copy = new FloatRect(srcRect);
        renderToViewRect(copy);
        return copy;
    }

    public void renderToViewRect(FloatRect rect) {
        rect.left = rect.left * viewReso.width / renderReso.width;
        rect.top = rect.top * viewReso.height / renderReso.height;
        rect.width = rect.width * viewReso.width / renderReso.width;
        rect.height = rect.height * viewReso.height / renderReso.height;
    }

    /**
     * Dereferences canvasRef, so this and the accessors built on it need a sheet attached with a
     * renderer.
     */
    public SheetList getCanvas() {
        return canvasRef.get();
    }

    /**
     * The file steps take their document path from this object's activity.
     */
    public AppRoot getCanvasData() {
        return getView().getBaseManager();
    }

    public CanvasView getView() {
        return getCanvas().getCanvas();
    }

    public boolean isActiveSheet() {
        if (getCanvas().activeSheetId == sheetNo) {
            return true;
        }
        return false;
    }

    public BinderDoc getBinder() {
        return getView().getBinderDoc();
    }

    /**
     * Passing null redraws the whole view, as runLassoStep does.
     */
    public void setClipRect(FloatRect r) {
        getBinder().redrawRegion(r);
    }

    /**
     * The sizes are copied, not kept. With a null renderer only the sizes are set, canvasRef stays
     * null and no bitmaps or helpers are set up.
     */
    public void attach(SheetList renderer, FloatSize viewReso, FloatSize renderReso) {
        this.viewReso.set(viewReso);
        this.renderReso.set(renderReso);
        if (renderer != null) {
            canvasRef = new WeakReference<>(renderer);

            compositeImage.createBlank(renderReso, Bitmap.Config.ARGB_8888);

            actionJob.setCanvas(this);
            undoManager.attachDocument(this);
            selection.attach(this);

            overlayImage.createBlank(renderReso, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Both bitmaps are drawn unscaled at the origin, so the target canvas receives them in render
     * pixels.
     */
    public void draw(Canvas canvas) {
        canvas.drawBitmap(compositeImage.getBitmap(), 0, 0, null);
        if (selection.maskBitmap != null) {
            canvas.drawBitmap(selection.maskBitmap, 0, 0, null);
        }
    }

    public void drawComposite(BitmapCanvas reusableBmp, FloatRect bounds) {
        // -----------------------------------------------------------------------------
        // 呼び出し元指定のキャンバスに描画する(無指定の場合はcompositeImage)
        // reusableBmpが無ければ作る、という処理はしない
        // -----------------------------------------------------------------------------
        if (leaving) {
            if (reusableBmp == null) {
                // 離脱後はcompositeImageへは描画しない
                return;
            }
        }

        // Null selects the sheet's own composite.
        if (reusableBmp == null) {
            reusableBmp = compositeImage;
        }
        // Bounds are snapped to whole pixels in place, so the caller's rectangle is changed.
        if (bounds != null) {
            bounds.snapToPixels(true);
        }
        // Clears only the bounds area, or everything when bounds is null, before painting.
        KKG.clearArea(reusableBmp.getCanvas(), bounds);
        if (!leaving) {
            // Back to front: the last list entry is painted first and index 0 last, so index 0
            // ends on top.
            for (int i = getLayerCount() - 1; i >= 0; i--) {
                Layer layer = getLayerAt(i);
                layer.composite(reusableBmp, bounds, false);
            }
        }
        else {
            // 離脱後はレイヤーが無いので、compositeImageの内容を描画する
            if (compositeImage.hasBitmap()) {
                // Copies the kept composite into the bounds area from a source rectangle covering
                // the full render size.
                KKG.drawBitmapRegion(reusableBmp.getCanvas(), bounds, compositeImage.getBitmap(), new FloatRect(0, 0, renderReso.width, renderReso.height), null);
            }
        }
    }

    /**
     * Rejects sizes that are not whole numbers. Otherwise it renders at full resolution, scales
     * with KKG.composite to viewReso and draws onto a new bitmap, over opaque white when
     * background is set; the caller owns the returned BitmapCanvas and releases it.
     */
    public BitmapCanvas renderComposite(FloatSize viewReso, boolean background) {
        if (!viewReso.isIntegral()) {
            Utils.logDebug("Sheet", "getCompositeImage error!!");
            return null;
        }

        // The full-size intermediate is released right after scaling.
        BitmapCanvas largeImage = new BitmapCanvas();
        largeImage.createBlank(renderReso, Bitmap.Config.ARGB_8888);
        drawComposite(largeImage, null);

        Bitmap srcImg = KKG.composite(largeImage.getBitmap(), viewReso);
        largeImage.release();

        BitmapCanvas dstImg = new BitmapCanvas();
        dstImg.createBlank(viewReso, Bitmap.Config.ARGB_8888);
        if (background) {
            KKG.fillArea(dstImg.getCanvas(), null, new ArgbColor(255, 255, 255, 255));
        }
        dstImg.getCanvas().drawBitmap(srcImg, 0, 0, null);

        srcImg.recycle();
        return dstImg;
    }

    /**
     * Step 0 renders and writes thumb.png and returns 1 on success. On failure it sets step 10 and
     * returns 0, and the next call reports failure with -1.
     */
    public int stepThumbSave(Command task, boolean now) {
        switch (task.step) {
            case 0:
                String canvasId = (String) task.getArg(0);
                String docPath = null;
                int width = (Integer)task.getArg(1);
                if (canvasRef == null) {
                    docPath = (String) task.getArg(2);
                    if (docPath == null) {
                        task.step = 10;
                        break;
                    }
                } else {
                    docPath = getCanvasData().getActivity().documentPath;
                }

                FloatSize viewReso = new FloatSize();
                viewReso.width = width;
                // Height keeps the render aspect ratio: a 2048x1536 render at width 256 gives
                // round(1536*256/2048) = 192.
                viewReso.height = Math.round(renderReso.height * width / renderReso.width);
                BitmapCanvas dstImg = renderComposite(viewReso, true);
                StringBuffer sb = new StringBuffer(docPath);
                // Written next to sheet.bin in <docPath>/canvas/<canvasId>.
                sb.append(File.separator).append("canvas").append(File.separator).append(canvasId).append(File.separator).append("thumb.png");
                String filePath = sb.toString();
                if (dstImg != null && dstImg.saveToPng(filePath)) {
                    dstImg.release();
                    if (!now) {
                        if (task.callback != null) {
                            task.callback.dispatchFlag(true);
                        }
                        history.finish(task);
                    }
                    System.gc();
                    return 1;
                }
                if (dstImg != null) {
                    dstImg.release();
                }

                task.step = 10;
                break;
            case 10:
                if (!now) {
                    if (task.callback != null) {
                        task.callback.dispatchFlag(false);
                    }
                    history.finish(task);
                }
                System.gc();
                return -1;
        }
        return 0;
    }

    /**
     * Step 0 builds the selection from the polygon; step 1 draws its outline, redraws the view and
     * reports. Selection animation is turned off between the two steps.
     */
    private void runLassoStep(Command task) {
        switch (task.step) {
            case 0:
                selection.animated = false;
                List<FloatPoint> plist = (List<FloatPoint>)task.getArg(0);
                FloatRect rect = null;
                // Fewer than three points, or an empty bounding rectangle, clears the selection
                // instead.
                if (plist.size() >= 3) {
                    rect = Utils.createPath(plist);
                    if (rect.isEmpty()) {
                        rect = null;
                    }
                }
                if (rect == null) {
                    selection.reset();
                    task.step++;
                    break;
                }
                rect.snapToPixels(true);
                // The mask bitmap is sized from the snapped and inflated rectangle, in ARGB_4444.
                rect.inflate(2, 2);
                BitmapCanvas bg = new BitmapCanvas();
                bg.createBlank(rect.getSize(), Bitmap.Config.ARGB_4444);
                // 点列を矩形の左上基準に移す
                List<FloatPoint> ptsDrag = new ArrayList<>();
                for (int ii = 0; ii < plist.size(); ii++) {
                    FloatPoint fpos = new FloatPoint(plist.get(ii));
                    fpos.x -= rect.left;
                    fpos.y -= rect.top;
                    ptsDrag.add(fpos);
                }
                // The shifted polygon is filled into the mask and KKG.binarize is run on it before
                // the brush engine extracts outlines as point lists in mask coordinates.
                KKG.drawPath(bg.getCanvas(), ptsDrag, -1, true, KKG.PaintStyle.Fill, true, 0, null);
                KKG.binarize(bg.getBitmap(), 1);
                List<List<FloatPoint>> pathList = getCanvasData().brushEngine.extractOutlines(bg.getBitmap());
                // When no outline is found, the selection is cleared and the task still moves to
                // step 1 so it finishes and reports.
                if (pathList == null || pathList.size() == 0) {
                    bg.release();
                    selection.reset();
                    task.step++;
                    break;
                }
                // Outlines are moved back to sheet coordinates by the rectangle's top-left plus
                // half a pixel.
                selection.addStrokes(rect, pathList, rect.left + 0.5f, rect.top + 0.5f);
                selection.buildPreview(Selection.SelectMode.Stroke, rect, bg.getBitmap());
                bg.release();
                task.step++;
                break;
            case 1:
                // The outline is drawn with a null path, then setClipRect(null) repaints the whole
                // view before animation is re-enabled and the caller notified.
                selection.drawOutline((Path) null);
                setClipRect(null);
                selection.animated = true;
                if (task.callback != null) {
                    task.callback.dispatch();
                }
                history.finish(task);
                break;
        }
    }

    // =================================================================================================

    public boolean hasRoomForLayer() {
        // -----------------------------------------------------------------------------
        // レイヤーを増やすスペースがあるか
        // -----------------------------------------------------------------------------
        if (getLayerCount() + 1 > getLayerLimit()) {
            // With a limit of 10 and ten layers present, one more would exceed the limit.
            return false;
        }
        return true;
    }

    public boolean hasPendingEdits() {
        // -----------------------------------------------------------------------------
        // このシートのアクションジョブが残っているか
        // -----------------------------------------------------------------------------
        if (actionJob.isBusy()) {
            return true;
        }
        return false;
    }

    public boolean hasPendingHistory() {
        // -----------------------------------------------------------------------------
        // このシートのタスクが残っているか
        // -----------------------------------------------------------------------------
        if (history.isBusy()) {
            return true;
        }
        return false;
    }

    public int getLayerLimit() {
        // -----------------------------------------------------------------------------
        // レイヤー数の上限を取得する
        // -----------------------------------------------------------------------------
        if (canvasRef != null) {
            // The limit comes from getDrawPriority using the view's canvas mode, canvas type and
            // player count; typeId must be a valid CanvasType ordinal.
            CanvasInfo.CanvasType type = CanvasInfo.CanvasType.values()[getView().canvasInfo.typeId];
            int players = getView().canvasInfo.maxPlayers;
            return getCanvasData().getDrawPriority(getView().canvasMode, type, players);
        }
        // Sheets without a renderer use a fixed limit.
        return 10;
    }

    // ==================================================================

    public List<Integer> getVisibleLayerIds() {
        // -----------------------------------------------------------------------------
        // 現在表示されているレイヤーのID列を返す
        // -----------------------------------------------------------------------------
        List<Integer> layerIds = new ArrayList<Integer>();
        // Result is in list order, front to back.
        int layerCount = getLayerCount();
        for (int ii = 0; ii < layerCount; ii++) {
            Layer layer = getLayerAt(ii);
            if (layer == null) {
                continue;
            }
            if (layer.visible) {
                layerIds.add(layer.layerIndex);
            }
        }
        return layerIds;
    }

    public boolean mergeLayers(List<Integer> layerIds, boolean useBlendModes, boolean moveToFront) {
        // -----------------------------------------------------------------------------
        // 指定した複数レイヤーを合成させて一つのレイヤーにまとめる
        // -----------------------------------------------------------------------------
        if (layerIds == null) {
            return false;
        }
        int layerCount = layerIds.size();
        // At least two IDs are needed to merge.
        if (layerCount <= 1) {
            return false;
        }

        // 先頭のIDのレイヤーに合成結果を書き込む
        int layerId = layerIds.get(0);
        // The target must exist; other IDs that are missing are skipped.
        Layer layerNew = findLayerById(layerId);
        if (layerNew == null) {
            return false;
        }

        BitmapCanvas mergedImg = new BitmapCanvas();
        // Both work bitmaps take the target layer's size, so every layer is composited at that
        // size.
        mergedImg.createBlank(layerNew.size, Bitmap.Config.ARGB_8888);
        if (!mergedImg.hasBitmap()) {
            return false;
        }

        BitmapCanvas canvas = new BitmapCanvas();
        canvas.createBlank(layerNew.size, Bitmap.Config.ARGB_8888);
        if (!canvas.hasBitmap()) {
            mergedImg.release();
            return false;
        }
        // Paints layerIds in reverse: for [5, 8, 2] it paints 2, then 8, then 5 into mergedImg.
        // When the list runs front to back, as getVisibleLayerIds returns it, this paints back to
        // front.
        for (int ii = 0; ii < layerCount; ii++) {
            int layerId2 = layerIds.get(layerCount - ii - 1);
            Layer layer = findLayerById(layerId2);
            if (layer == null) {
                continue;
            }
            // Each layer is first composited alone into a cleared scratch canvas, and that result
            // is then blended into mergedImg.
            KKG.clearArea(canvas.getCanvas(), null);
            layer.composite(canvas, null, true);
            Paint p = new Paint();
            // The first painted layer is copied as it is. Later layers use their own blend mode
            // only when useBlendModes is set, and Multiply goes through KKG.copyRegion instead of a
            // Paint xfermode.
            if (ii != 0 && useBlendModes) {
                if (layer.blendMode == Layer.BlendMode.Multiply) {
                    // Multiply is written straight into mergedImg here, so the drawBitmapRegion
                    // below is skipped for it.
                    KKG.copyRegion(mergedImg.getBitmap(), canvas.getBitmap(), 0, 0, 255, null, KKG.BlendMode.Multiple);
                    continue;
                }
                p.setXfermode(new PorterDuffXfermode(layer.blendMode.mode));
            }
            KKG.drawBitmapRegion(mergedImg.getCanvas(), null, canvas.getBitmap(), null, p);
        }
        // The target's old pixels are cleared and replaced with the merged image, and its opacity
        // is set to 255.
        KKG.clearArea(layerNew.surface.getCanvas(), null);
        Paint pNew = new Paint();
        pNew.setAlpha(255);
        KKG.drawBitmapRegion(layerNew.surface.getCanvas(), null, mergedImg.getBitmap(), null, pNew);
        layerNew.setAlpha(255);

        // blend modeはlayerIdsの最後のレイヤーのものを引き継ぐ
        int layerId2 = layerIds.get(layerCount - 1);
        Layer layer2 = findLayerById(layerId2);
        layerNew.setBlendMode(layer2.blendMode);
        // merge後は参照とクリップ属性を外す
        layerNew.setDirty(false);

        // Starts at 1 so the target survives. In the [5, 8, 2] example, layers 8 and 2 are removed
        // and layer 5 keeps the result with layer 2's blend mode.
        for (int ii = 1; ii < layerCount; ii++) {
            int layerId3 = layerIds.get(ii);
            removeLayer(layerId3);
        }
        // Index 0 is the front of the stack.
        if (moveToFront) {
            moveLayer(layerId, 0);
        }

        canvas.release();
        mergedImg.release();
        return true;
    }

    public int getLayerCount() {
        return layers.size();
    }

    /**
     * Linear search by ID (the layerIndex field) that returns the list position, or -1 when the ID
     * is absent.
     */
    public int indexOfLayer(int layerId) {
        // レイヤーの表示順番を得る
        int layerCount = getLayerCount();
        for (int ii = 0; ii < layerCount; ii++) {
            Layer layer = layers.get(ii);
            if (layer.layerIndex == layerId) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Same search returning the layer; if IDs repeat, the one nearest the front wins.
     */
    public Layer findLayerById(int layerId) {
        // IDからレイヤーを得る
        int layerCount = getLayerCount();
        for (int ii = 0; ii < layerCount; ii++) {
            Layer layer = layers.get(ii);
            if (layer.layerIndex == layerId) {
                return layer;
            }
        }
        return null;
    }

    /**
     * layerId is ignored; only the total count against the limit matters.
     */
    public boolean hasLayerCapacity(int layerId) {
        // -----------------------------------------------------------------------------
        // 新しくレイヤーを挿入するスペースがあるか
        // -----------------------------------------------------------------------------
        return hasRoomForLayer();
    }

    public boolean isLayerVisible(int layerId) {
        Layer layer = findLayerById(layerId);
        if (layer == null) {
            return false;
        }
        return layer.visible;
    }

    public boolean hasMultipleLayers() {
        if (1 < getLayerCount()) {
            return true;
        }
        return false;
    }

    public boolean hasMultipleVisible() {
        // Counts visible layers only.
        List<Integer> layerIds = getVisibleLayerIds();
        if (layerIds == null) {
            return false;
        }
        if (2 <= layerIds.size()) {
            return true;
        }
        return false;
    }

    /**
     * Checks the given layer and the one directly behind it, and returns false when there is no
     * such pair.
     */
    public boolean isPairVisible(int layerId) {
        List<Integer> twoLayerIds = getPairLayers(layerId);
        if (twoLayerIds == null || twoLayerIds.size() != 2) {
            return false;
        }
        int layerId1 = twoLayerIds.get(0);
        int layerId2 = twoLayerIds.get(1);
        Layer layer1 = findLayerById(layerId1);
        Layer layer2 = findLayerById(layerId2);
        if (!layer1.visible || !layer2.visible) {
            return false;
        }
        return true;
    }

    /**
     * True when some layer lies behind the given one, at a higher index.
     */
    public boolean hasNextLayer(int layerId3) {
        // -----------------------------------------------------------------------------
        // layerId3のレイヤーより後ろにレイヤーが存在するならtrue
        // -----------------------------------------------------------------------------
        int typeIndex = indexOfLayer(layerId3);
        if (typeIndex == -1) {
            return false;
        }
        int layerCount = getLayerCount();
        if (typeIndex + 1 >= layerCount) {
            return false;
        }
        return true;
    }

    /**
     * The pair is [given ID, ID of the layer directly behind]. It is null when the ID is unknown
     * or names the last layer, since getLayerAt returns null past the end.
     */
    public List<Integer> getPairLayers(int layerId2) {
        if (findLayerById(layerId2) == null) {
            return null;
        }

        int typeIndex = indexOfLayer(layerId2);

        Layer layer3 = getLayerAt(typeIndex + 1);
        if (layer3 == null) {
            return null;
        }

        List<Integer> layerIds = new ArrayList<Integer>();
        layerIds.add(layerId2);
        layerIds.add(layer3.layerIndex);
        return layerIds;
    }

    public void clearLayerArea(int layerId, FloatRect clearArea, boolean forceClear) {
        // -----------------------------------------------------------------------------
        // レイヤー内の一部をクリアする
        // 選択範囲がある場合はその選択範囲のみ削除
        // -----------------------------------------------------------------------------
        Layer layer = findLayerById(layerId);
        if (layer == null) {
            return;
        }

        // clearArea is in view coordinates and is converted to render pixels; null or empty means
        // the whole render area.
        FloatRect rcErase = clearArea;
        if (clearArea == null || clearArea.isEmpty()) {
            rcErase = new FloatRect(0, 0, renderReso.width, renderReso.height);
        }
        else {
            rcErase = copyToRenderRect(clearArea);
        }

        Canvas offscreen = layer.surface.getCanvas();
        // With a selection and no forceClear, the work is confined to the clip rectangle and
        // handed to the selection, which draws into the layer after drawPreview. save/restore
        // lifts the clip afterwards so later drawing on the surface is not confined.
        if (selection.hasSelection() && !forceClear) {
            // 選択範囲クリップ
            offscreen.save();
            offscreen.clipRect(rcErase.toAndroidRect());
            selection.drawPreview();
            selection.draw(offscreen, true, null);

            offscreen.restore();
        }
        else {
            // Without a selection, or with forceClear, the rectangle is cleared directly.
            KKG.clearArea(offscreen, rcErase);
        }
    }

    // ======================================================

    public Layer getLayerAt(int index) {
        // Out-of-range indexes, including -1 from indexOfLayer, give null instead of throwing.
        if (index < 0 || index >= layers.size()) {
            return null;
        }
        return layers.get(index);
    }

    /**
     * Null when currentLayerId names no layer.
     */
    public Layer getCurrentLayer() {
        return findLayerById(currentLayerId);
    }

    public Layer findReferenceLayer(int layerId) {
        // 参照・クリップ属性のあるレイヤーなら、それより後ろにある属性の無いレイヤーを返す
        Layer layer = findLayerById(layerId);
        if (layer == null) {
            return null;
        }
        // Layer.dirty carries the reference/clip flag, saved as layer_reference_clip.
        if (!layer.dirty) {
            return null;
        }

        int myIndex = indexOfLayer(layerId);
        int layerCount = getLayerCount();
        // Walks toward the back, at higher indexes, and returns the first layer without the flag.
        for (int ii = myIndex + 1; ii < layerCount; ii++) {
            Layer layer2 = getLayerAt(ii);
            if (!layer2.dirty) {
                return layer2;
            }
        }
        return null;
    }

    /**
     * Builds a layer from the argument bag. Only the Bitmap type is constructed and other types
     * give null; ly_arg_img, when present, is handed to BitmapLayer.init.
     */
    public Layer createLayer(Layer.LayerType type, PropertyBag args) {
        FloatRect bounds = args.getRectF("ly_arg_rect");
        int layerId = args.getInt("ly_arg_id");
        int alpha = args.getInt("ly_arg_alpha");
        boolean active = args.getBoolean("ly_arg_active");
        int insert = args.getInt("ly_arg_insert");
        int parentId = args.getInt("ly_arg_parent_id");
        FloatSize rreso = args.getPointF("ly_arg_rreso");
        int blendMode = args.getInt("ly_arg_blend_mode");
        boolean referenceClip = args.getBoolean("ly_arg_reference_clip");
        BitmapLayer layer;
        switch (type) {
            case Bitmap:
                layer = new BitmapLayer();
                layer.init(this, (BitmapCanvas)args.get("ly_arg_img"));
                break;
            default:
                layer = null;
                break;
        }
        if (layer != null) {
            layer.bounds.set(bounds);
            // -1なら新しいIDを割り当てる
            if (layerId == -1) {
                layerId = lastLayerId;
                lastLayerId = lastLayerId + 1;
            }
            else if (layerId >= lastLayerId) {
                lastLayerId = layerId + 1;
            }
            layer.layerIndex = layerId;
            layer.setAlpha(alpha);
            layer.setVisible(active);
            layer.size.set(rreso);
            // A zero size is only logged, and the layer is still added.
            if (layer.size.isEmpty()) {
                Utils.logDebug("Sheet", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                Utils.logDebug("Sheet", "!!         RRESO ZERO            !!");
                Utils.logDebug("Sheet", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            // blendMode must be a valid BlendMode ordinal, or values() throws.
            layer.blendMode = Layer.BlendMode.values()[blendMode];
            layer.dirty = referenceClip;
            if (!addLayer(layer, insert, parentId)) {
                layer.destroy();
                layer = null;
            }
        }
        return layer;
    }

    public boolean addLayer(Layer layer, int insert, int parentId) {
        // parentIdは使っていない
        int layerCount = layers.size();
        // Insert 0, or an empty list, puts the layer at the front; -1 or any value at or beyond
        // the count appends it at the back; other values insert before that index. With three
        // layers, insert 5 appends.
        if (layerCount == 0 || insert == 0) {
            layers.add(0, layer);
        }
        else if (insert == -1 || insert >= layerCount) {
            layers.add(layer);
        }
        else {
            layers.add(insert, layer);
        }
        return true;
    }

    public boolean removeLayer(int layerId) {
        Layer layer = findLayerById(layerId);
        if (layer == null) {
            return false;
        }

        // Frees the layer's resources before dropping it from the list; currentLayerId is not
        // updated here.
        layer.destroy();
        int index = indexOfLayer(layerId);
        layers.remove(index);
        return true;
    }

    public int getNeighborLayerId(int layerId) {
        // 隣り合うレイヤーのIDを返す
        // 後ろにレイヤーがあればそのID、無ければ1つ前のレイヤーのIDを返す
        Layer layer = findLayerById(layerId);
        if (layer == null) {
            // 0 serves as the no-layer value; IDs from the default counter start at 1.
            return 0;
        }

        int index1 = indexOfLayer(layerId);
        int layerCount = getLayerCount();
        int index2 = index1 + 1;
        if (index2 >= layerCount) {
            index2 = index1 - 1;
            if (index2 < 0) {
                return 0;
            }
        }
        Layer layer2 = getLayerAt(index2);
        if (layer2 != null) {
            return layer2.layerIndex;
        }

        return 0;
    }

    /**
     * Reads one record written by serializeLayer, where sheetBuf holds a header buffer and then a
     * bitmap buffer. Header fields follow serializeLayer's write order, the saved list position
     * becomes the insert index, and the saved ID is kept. Returns that ID, or 0 when the layer is
     * not created or its bitmap does not restore.
     */
    public int readLayer(SerialBuffer sheetBuf) {
        int layerId = 0;
        int result = 0;
        SerialBuffer layerBuf = sheetBuf.readBuffer();
        // The first field must be a valid LayerType ordinal.
        Layer.LayerType type = Layer.LayerType.values()[layerBuf.readInt()];
        layerId = layerBuf.readInt();
        FloatRect bounds = layerBuf.readRectF();
        int alpha = layerBuf.readInt();
        boolean active = layerBuf.readBoolean();
        int parentId = layerBuf.readInt();
        FloatSize rreso = layerBuf.readSizeF();
        int insert = layerBuf.readInt();
        int blendMode = 0;
        // The last two fields are optional: records that end before them get blend mode 0 and flag
        // false.
        if (layerBuf.remaining() > 0) {
            blendMode = layerBuf.readInt();
        }
        boolean dirty = false;
        if (layerBuf.remaining() > 0) {
            dirty = layerBuf.readBoolean();
        }
        PropertyBag args = new PropertyBag();
        args.putRectF("ly_arg_rect", bounds);
        args.putInt("ly_arg_id", layerId);
        args.putInt("ly_arg_alpha", alpha);
        args.putBoolean("ly_arg_active", active);
        args.putInt("ly_arg_insert", insert);
        args.putInt("ly_arg_parent_id", parentId);
        args.putPointF("ly_arg_rreso", rreso);
        args.putInt("ly_arg_blend_mode", blendMode);
        args.putBoolean("ly_arg_reference_clip", dirty);
        Layer layer = null;
        // The bitmap buffer is read only when the layer was created; otherwise it stays unread in
        // sheetBuf.
        if ((layer = createLayer(type, args)) != null) {
            SerialBuffer bitmapBuf = sheetBuf.readBuffer();
            if (!layer.restore(bitmapBuf)) {
                return 0;
            }
            result = layerId;
        }
        return result;
    }

    // ==============================================================

    public boolean runLoad(String canvasId, String docPath) {
        // Synchronous load that drives stepLoad with now set until it returns 1 or -1. The command
        // is never posted, so no callback runs and history is untouched.
        Command task = new Command();
        task.addArg(canvasId);
        task.addArg(docPath);

        int status;
        do {
            status = stepLoad(task, true);
        } while (status == 0);
        return status == 1;
    }

    public boolean runSave(String canvasId, String docPath) {
        // Same synchronous loop for saving, returning true only on status 1.
        Command task = new Command();
        task.addArg(canvasId);
        task.addArg(docPath);

        int status;
        do {
            status = stepSave(task, true);
        } while (status == 0);
        return status == 1;
    }

    public boolean runThumbSave(String canvasId, int width, String docPath) {
        // Argument order matches requestThumbSave: canvas ID, width, document path.
        Command task = new Command();
        task.addArg(canvasId);
        task.addArg(width);
        task.addArg(docPath);

        int status;
        do {
            status = stepThumbSave(task, true);
        } while (status == 0);
        return status == 1;
    }

    public void backupLayer(int layerId) {
        // Replaces any earlier backup. An ID of 0, or one naming no layer, leaves no backup and
        // backupLayerId 0.
        if (backupBitmap != null) {
            backupBitmap.recycle();
            backupBitmap = null;
        }

        backupLayerId = 0;

        if (layerId != 0) {
            Layer layer = findLayerById(layerId);
            if (layer != null) {
                Utils.logMessage("Sheet", "***** bkupLayerBitmap *****");
                backupLayerId = layerId;
                backupBitmap = layer.surface.copyBitmap(false);
            }
        }
    }

    public void moveLayer(int layerId, int insert) {
        // -----------------------------------------------------------------------------
        // レイヤーを特定順番へ移動する
        // -----------------------------------------------------------------------------
        int index = indexOfLayer(layerId);
        // The layer is removed first, so insert counts positions in the shortened list: moving A
        // from [A, B, C] to 2 gives [B, C, A].
        if (index != -1 && index != insert) {
            Layer layer = layers.get(index);
            layers.remove(index);
            layers.add(insert, layer);
        }
    }

    public Layer copyLayer(int layerId) {
        // The copy gets a fresh ID through -1, is inserted directly behind the original, and takes
        // its alpha, visibility, order, size, blend mode and flag. For bitmap layers the original
        // surface is passed as ly_arg_img.
        Layer layerOriginal = findLayerById(layerId);
        if (layerOriginal == null) {
            return null;
        }

        int index = indexOfLayer(layerId);
        PropertyBag args = new PropertyBag();
        args.putRectF("ly_arg_rect", layerOriginal.bounds);
        args.putInt("ly_arg_id", -1);
        args.putInt("ly_arg_alpha", layerOriginal.alpha);
        args.putBoolean("ly_arg_active", layerOriginal.visible);
        args.putInt("ly_arg_insert",  index + 1);
        args.putInt("ly_arg_parent_id", layerOriginal.order);
        args.putPointF("ly_arg_rreso", layerOriginal.size);
        args.putInt("ly_arg_blend_mode", layerOriginal.blendMode.ordinal());
        args.putBoolean("ly_arg_reference_clip", layerOriginal.dirty);
        switch (layerOriginal.layerType) {
            case Bitmap:
                args.putObject("ly_arg_img", ((BitmapLayer)layerOriginal).surface);
                break;
        }
        Layer layer = createLayer(layerOriginal.layerType, args);
        return layer;
    }

    public SerialBuffer serializeLayer(final int layerId) {
        // Builds an outer buffer holding a header buffer (type, ID, bounds, alpha, visible, order,
        // size, list position, blend mode, flag) followed by the bitmap buffer, which readLayer
        // reads back in that order. An unknown ID yields an empty buffer.
        SerialBuffer sheetBuf = new SerialBuffer();
        Layer layer = findLayerById(layerId);
        if (layer != null) {
            SerialBuffer layerBuf = new SerialBuffer();
            layerBuf.writeInt(layer.layerType.ordinal());
            layerBuf.writeInt(layer.layerIndex);
            layerBuf.writeRectF(layer.bounds);
            layerBuf.writeInt(layer.alpha);
            layerBuf.writeBoolean(layer.visible);
            layerBuf.writeInt(layer.order);
            layerBuf.writeSizeF(layer.size);
            layerBuf.writeInt(indexOfLayer(layerId));
            layerBuf.writeInt(layer.blendMode.ordinal());
            layerBuf.writeBoolean(layer.dirty);
            sheetBuf.writeBuffer(layerBuf);
            SerialBuffer bitmapBuf = layer.createBitmap();
            sheetBuf.writeBuffer(bitmapBuf);
        }
        return sheetBuf;
    }

    public SerialBuffer serializeLayers(List<Integer> layerIds) {
        // Each layer goes in as a nested buffer, and a null buffer marks the end, where
        // readLayerIds stops.
        SerialBuffer sheetBuf = new SerialBuffer();
        for (int ii = 0; ii < layerIds.size(); ii++) {
            int layerId = layerIds.get(ii);
            sheetBuf.writeBuffer(serializeLayer(layerId));
        }
        // 終端
        sheetBuf.writeBuffer((SerialBuffer)null);
        return sheetBuf;
    }

    public List<Integer> readLayerIds(SerialBuffer sheetBuf) {
        // Recreates layers from a serializeLayers buffer; records that readLayer rejects with 0
        // are left out of the returned list.
        List<Integer> layerIds = new ArrayList<Integer>();
        for (;;) {
            SerialBuffer layerData = sheetBuf.readBuffer();
            if (layerData == null) {
                break;
            }
            int layerId = readLayer(layerData);
            if (layerId != 0) {
                layerIds.add(layerId);
            }
        }
        return layerIds;
    }

    public void saveActionFile() {
        // -----------------------------------------------------------------------------
        // action.tmpをaction.binに追加し、action.tmpを削除する
        // -----------------------------------------------------------------------------
        final String actionFile = "action.bin";
        // Uses the view's canvasId and activity path, unlike the file steps, which take the canvas
        // ID as an argument.
        StringBuffer sb = new StringBuffer(getView().getActivity().documentPath);
        sb.append(File.separator);
        sb.append("canvas");
        sb.append(File.separator);
        sb.append(getView().canvasId);
        // Both files live in <documentPath>/canvas/<canvasId> of the view.
        StringBuffer sb2 = new StringBuffer(sb);
        sb2.append(File.separator).append(actionFile);
        StringBuffer sb3 = new StringBuffer(sb);
        sb3.append(File.separator);
        sb3.append("action.tmp");

        // The append runs before the delete, so action.tmp is removed only after its contents were
        // handed to appendFile.
        FileUtil.appendFile(sb2.toString(), sb3.toString());
        FileUtil.deleteRecursive(sb3.toString());
    }
}
