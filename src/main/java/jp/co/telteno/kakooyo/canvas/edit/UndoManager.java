/*
 * Runs undo bookkeeping as queued commands: pushAddUndo and pushExecUndo post jobs, and runJob
 * advances the head job by one stage per call using the command's step. Adding writes an operation
 * to a file, trims old entries, reports counts to the view and bumps the sheet's undoSerial;
 * executing reads the newest entry back, deletes its file, rebuilds the operation by type and runs
 * it until it reports done. The sheet, reached through a weak reference, holds the shared counters
 * undoSerial, redoSerial and pendingCount that both paths read and change.
 */
package jp.co.telteno.kakooyo.canvas.edit;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.BrushAction;
import jp.co.telteno.kakooyo.canvas.command2.BrushAdd;
import jp.co.telteno.kakooyo.canvas.command2.BrushCreate;
import jp.co.telteno.kakooyo.canvas.command2.BrushTask;
import jp.co.telteno.kakooyo.canvas.command2.CanvasOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerBitmapOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerBlendModeOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerCellSelectOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.command2.LayerIndexTask;
import jp.co.telteno.kakooyo.canvas.command2.LayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerProperty;
import jp.co.telteno.kakooyo.canvas.command2.LayerSelectTask;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityAction;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.command2.MaterialAdd;
import jp.co.telteno.kakooyo.canvas.command2.MaterialTask;
import jp.co.telteno.kakooyo.canvas.command2.MoveLayerAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAdd;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.canvas.command2.PaletteTask;
import jp.co.telteno.kakooyo.canvas.command2.PasteLayerAction;
import jp.co.telteno.kakooyo.canvas.command2.RemoveLayerAction;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.command2.SelectCellsAction;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Queues undo work as commands and runs the head one stage at a time. Entries are files named
 * u_<canvas>_<seq> (undo) and r_<canvas>_<seq> (redo). The sheet's undoSerial counts undo entries
 * and redoSerial counts redo entries; each count is also the seq of the next file of that kind.
 */
public class UndoManager extends BaseSession {
    /**
     * Ordinals are stored as Command.type and mapped back in runJob, so the order of these
     * constants must not change while jobs are queued.
     */
    private enum UndoJobType {
        AddUndo,
        ExecUndo,
    }

    /**
     * Weak, so this manager does not keep the sheet reachable; every getter below reads through
     * it.
     */
    private WeakReference<Sheet> canvasRef;

    public void attachDocument(Sheet canvasData) {
        canvasRef = new WeakReference<>(canvasData);
    }

    private Sheet getDocument() {
        return canvasRef.get();
    }

    private AppRoot getEngine() {
        return getDocument().getCanvasData();
    }

    private CanvasView getCanvasView() {
        return getDocument().getView();
    }

    public void runJob() {
        // Only the head of the queue is handled; an empty queue leaves nothing to do.
        Command cmd = this.get(0);
        if (cmd == null) {
            return;
        }

        UndoJobType type = UndoJobType.values()[cmd.type];
        switch (type) {
            case AddUndo:
                handleAddUndo(cmd);
                break;
            case ExecUndo:
                handleExecUndo(cmd);
                break;
            default:
                break;
        }
    }

    public void pushAddUndo(CanvasOp op, CallbackHolder callback) {
        // The operation rides as argument 0; the callback, if any, is dispatched once the entry is
        // stored or discarded, which is how undo items such as LayerLockUndoItem move from step 1
        // to step 2.
        Command cmd = Command.create(UndoJobType.AddUndo.ordinal());
        cmd.addArg(op);
        cmd.callback = callback;
        post(cmd);
    }

    private void handleAddUndo(Command cmd) {
        switch (cmd.step) {
            case 0:
                CanvasOp op = (CanvasOp)cmd.getArg(0);
                Context appContext = getEngine().getActivity().getApplicationContext();

                // Operations below 100 are always stored; types 100 and above, the Palette, Brush
                // and Material classes in the type table, are stored only when the UseSysUndo
                // preference is on and are otherwise released without an entry.
                if (op.opType < 100 || Preferences.getBoolean(appContext, "UseSysUndo")) {
                    int[] undoCountPack = new int[2];
                    // The file is written at the current undoSerial, before the increment below.
                    // So the cleanup keeps this file, and the counts include it.
                    recordUndo(op, false, true, undoCountPack);
                    op.release();

                    if (getDocument().isActiveSheet()) {
                        getCanvasView().onUndoRedoChange(undoCountPack[0], undoCountPack[1]);
                    }

                    // pendingCount rises by one per stored entry; discarded operations leave it
                    // unchanged.
                    getDocument().pendingCount++;

                    // a new entry clears the redo history
                    getDocument().redoSerial = 0;
                    // With undoSerial 5, the file u_<canvas>_5 has just been written and the
                    // counter becomes 6, the seq of the next entry.
                    getDocument().undoSerial++;

                    if (cmd.callback != null) {
                        cmd.callback.dispatch();
                    }
                } else {
                    // Discarded operations still dispatch the callback so the waiting item can
                    // finish.
                    op.release();

                    if (cmd.callback != null) {
                        cmd.callback.dispatch();
                    }
                }

                finish(cmd);
                break;
        }
    }

    /**
     * Public entry without cleanup: it stores the file, reports counts when the sheet is active
     * and increments the matching counter, but deletes nothing and leaves redoSerial alone when
     * storing an undo entry.
     */
    public void recordUndo(CanvasOp op, boolean isRedo) {
        int[] undoCountPack = new int[2];
        recordUndo(op, isRedo, false, undoCountPack);

        if (getDocument().isActiveSheet()) {
            getCanvasView().onUndoRedoChange(undoCountPack[0], undoCountPack[1]);
        }

        if (!isRedo) {
            getDocument().undoSerial++;
        } else {
            getDocument().redoSerial++;
        }
    }

    private void recordUndo(CanvasOp op, boolean isRedo, boolean cleanup, int[] undoCountPack) {
        // The file's seq is the current counter of its kind, taken before callers increment it.
        int targetIndex = !isRedo ? getDocument().undoSerial : getDocument().redoSerial;
        String filepath = buildUndoPath(isRedo, op.canvasIndex, targetIndex);
        op.save().saveToFile(filepath, false);

        String dirpath = FileUtil.getParentPath(filepath);
        String undoPrefix = String.format("u_%d_", op.canvasIndex);
        String redoPrefix = String.format("r_%d_", op.canvasIndex);

        // remove redo files and undo files beyond the last 16.
        if (cleanup && !isRedo) {
            // With undoSerial 20 the file just written is seq 20; seqs up to 4 are deleted and 5
            // through 20 stay, sixteen in all, while every redo file of this canvas goes.
            File dir = new File(dirpath);
            String[] list = dir.list();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    String name = list[i];
                    if (name.startsWith(redoPrefix)) {
                        FileUtil.deleteRecursive(dirpath + File.separator + list[i]);
                    } else {
                        if (name.startsWith(undoPrefix)) {
                            // Names split on underscore as u, canvas and seq; the third part is
                            // the seq compared below.
                            String[] names = name.split("_");
                            if (names.length >= 3) {
                                if (Integer.parseInt(names[2]) <= getDocument().undoSerial - 16) {
                                    FileUtil.deleteRecursive(dirpath + File.separator + list[i]);
                                }
                            }
                        }
                    }
                }
            }
        }

        // count remaining undo and redo files.
        if (undoCountPack != null) {
            // Counts come from the directory listing after any deletions, matched by this canvas's
            // two prefixes.
            int undoCount = 0;
            int redoCount = 0;

            File dir = new File(dirpath);
            String[] list = dir.list();
            if (list != null) {
                for (String name : list) {
                    if (name.startsWith(redoPrefix)) {
                        redoCount++;
                    } else {
                        if (name.startsWith(undoPrefix)) {
                            undoCount++;
                        }
                    }
                }
            }

            // Slot 0 holds the undo count and slot 1 the redo count, the order onUndoRedoChange
            // receives them in.
            undoCountPack[0] = undoCount;
            undoCountPack[1] = redoCount;
        }
    }

    /**
     * Example: redo, canvas 2, seq 7 gives <documentPath>/undo/r_2_7.
     */
    private String buildUndoPath(boolean isRedo, int canvasIndex, int seq) {
        String canvasDir = getCanvasView().getActivity().documentPath;
        StringBuffer sb = new StringBuffer(canvasDir);

        sb.append(File.separator)
            .append("undo")
            .append(File.separator)
            .append(String.format("%s_%d_%d",
                !isRedo ? "u" : "r", canvasIndex, seq));

        return sb.toString();
    }

    public void pushExecUndo(boolean isRedo, boolean fromKey, CallbackHolder callback) {
        Command cmd = Command.create(UndoJobType.ExecUndo.ordinal());
        // Argument order matters: handleExecUndo reads isRedo at index 0 and fromKey at index 1.
        cmd.addArg(isRedo);
        cmd.addArg(fromKey);
        cmd.callback = callback;
        post(cmd);
    }

    private void handleExecUndo(Command cmd) {
        switch (cmd.step) {
            case 0:
                boolean isRedo = (boolean)cmd.getArg(0);
                // Loading also decrements the counter and deletes the file, so an entry is
                // consumed before it runs.
                CanvasOp op = loadUndoEntry(isRedo);
                // No entry, including one of an unknown type, finishes the job with only the
                // callback.
                if (op == null) {
                    if (cmd.callback != null) {
                        cmd.callback.dispatch();
                        finish(cmd);
                        return;
                    }
                    finish(cmd);
                    return;
                }

                Utils.logMessage("UndoJob", !isRedo ? ("UNDO EXEC ID = " + op.opType) : ("REDO EXEC ID = " + op.opType));

                if (getDocument().isActiveSheet()) {
                    boolean fromKey = (boolean)cmd.getArg(1);
                    getCanvasView().onLayerToggle(op.opType, isRedo, fromKey);
                }

                // The operation is parked in the command's data so step 1 can keep executing it on
                // later calls.
                cmd.data.putObject("udpac", op);
                cmd.step++;
                break;

            case 1:
                isRedo = (boolean)cmd.getArg(0);
                op = (CanvasOp)cmd.data.get("udpac");
                // execute may need several calls; step stays 1 until it returns true, then the
                // operation is released and removed.
                if (op.execute(isRedo)) {
                    op.release();
                    cmd.data.remove("udpac");
                    cmd.step++;
                }
                break;

            case 2:
                // Reached on the call after execution completes; dispatches the callback, then
                // removes the job.
                if (cmd.callback != null) {
                    cmd.callback.dispatch();
                    finish(cmd);
                    return;
                }
                finish(cmd);
                break;
        }
    }

    private CanvasOp loadUndoEntry(boolean isRedo) {
        int targetValue = !isRedo ? getDocument().undoSerial : getDocument().redoSerial;
        // A zero counter means no entry of that kind, and nothing is changed.
        if (targetValue == 0) {
            return null;
        }

        // Decremented before building the path, so the newest file is read: undoSerial 3 becomes 2
        // and u_<viewId>_2 is loaded.
        if (!isRedo) {
            getDocument().undoSerial--;
        } else {
            getDocument().redoSerial--;
        }

        String filepath = buildUndoPath(isRedo, getDocument().viewId, targetValue - 1);

        SerialBuffer buffer = new SerialBuffer();
        buffer.loadFromFile(filepath, false);
        // The file is deleted right after loading; from here the entry exists only in the buffer.
        FileUtil.deleteRecursive(filepath);

        buffer.switchMode(SerialBuffer.Mode.Read);
        int opType = buffer.readInt();
        // opVer, the second int, becomes the index argument of attach below.
        int opVer = buffer.readInt();
        // Only type and canvas index are peeked here. The rewind lets restore read the full header
        // itself.
        buffer.rewind();

        CanvasOp op = null;
        // Types 7 and 10, and any unlisted type, leave op null; the counter has already dropped
        // and the file is gone, so that entry is skipped for good.
        switch (opType) {
            case 1:
                op = new LayerPasteOp();
                break;
            case 2:
                op = new LayerDelete();
                break;
            case 3:
                op = new LayerIndexTask();
                break;
            case 4:
                op = new RemoveLayerAction();
                break;
            case 5:
                op = new LayerSelectTask();
                break;
            case 6:
                op = new MoveLayerAction();
                break;
            case 7:
            case 10:
                break;
            case 8:
                op = new LayerOpacityOp();
                break;
            case 9:
                op = new LayerVisibilityOp();
                break;
            case 11:
                op = new RestoreSelectionAction();
                break;
            case 12:
                op = new PasteLayerAction();
                break;
            case 13:
                op = new LayerBitmapOp();
                break;
            case 14:
                op = new LayerProperty();
                break;
            case 15:
                op = new LayerBlendModeOp();
                break;
            case 16:
                op = new LayerCellSelectOp();
                break;
            case 17:
                op = new SelectCellsAction();
                break;
            case 18:
                op = new LayerVisibilityAction();
                break;
            case 100:
                op = new PaletteAdd();
                break;
            case 101:
                op = new PaletteTask();
                break;
            case 102:
                op = new BrushAdd();
                break;
            case 103:
                op = new BrushTask();
                break;
            case 104:
                op = new MaterialAdd();
                break;
            case 105:
                op = new MaterialTask();
                break;
            case 106:
                op = new PaletteEdit();
                break;
            case 107:
                op = new BrushCreate();
                break;
            case 108:
                op = new PaletteAction();
                break;
            case 109:
                op = new BrushAction();
                break;
        }

        if (op != null) {
            // Must run before restore, which reads the header again.
            op.attach(getCanvasView(), opVer);
            op.restore(buffer);
        }

        return op;
    }
}
