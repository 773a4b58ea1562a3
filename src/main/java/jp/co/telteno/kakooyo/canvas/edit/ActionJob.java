/*
 * Runs a queue of step-driven jobs that either send a locally made canvas action through the
 * model's canvas client or replay a received action onto the sheet. process() takes the job
 * returned by get(0) and dispatches on its type. Each job keeps a step counter: it waits on one
 * step while an asynchronous request is pending, and moves on when that request's callback
 * increments the step. queueSend and queuePlay build the jobs, and setCanvas must run before any
 * job is processed because every path goes through the weakly held Sheet. Both flows share the
 * sheet's actionCount, which numbers outgoing actions and lets replay skip actions already
 * applied.
 */
package jp.co.telteno.kakooyo.canvas.edit;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command.CanvasAction;
import jp.co.telteno.kakooyo.canvas.command.LayerVisibilityUndoItem;
import jp.co.telteno.kakooyo.canvas.command.PathClearAction;
import jp.co.telteno.kakooyo.canvas.command.StrokeCommand;
import jp.co.telteno.kakooyo.canvas.command.LayerAlphaAction;
import jp.co.telteno.kakooyo.canvas.command.FlattenLayerOp;
import jp.co.telteno.kakooyo.canvas.command.SelectLayerOp;
import jp.co.telteno.kakooyo.canvas.command.LayerSelectCommand;
import jp.co.telteno.kakooyo.canvas.command.LayerPropertyCommand;
import jp.co.telteno.kakooyo.canvas.command.ShapeSelectionUndoItem;
import jp.co.telteno.kakooyo.canvas.command.MoveSelectionCommand;
import jp.co.telteno.kakooyo.canvas.command.RegionTransformAction;
import jp.co.telteno.kakooyo.canvas.command.RasterizeAction;
import jp.co.telteno.kakooyo.canvas.command.CutLayer;
import jp.co.telteno.kakooyo.canvas.command.UndoRecord;
import jp.co.telteno.kakooyo.canvas.command.ClearSelectionOp;
import jp.co.telteno.kakooyo.canvas.command.StampCommand;
import jp.co.telteno.kakooyo.canvas.command.SetLayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command.FillCommand;
import jp.co.telteno.kakooyo.canvas.command.BrushTool;
import jp.co.telteno.kakooyo.canvas.command.CopyLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.MoveLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.BlendModeAction;
import jp.co.telteno.kakooyo.canvas.command.MagicWandUndoItem;
import jp.co.telteno.kakooyo.canvas.command.RemoveLayerOp;
import jp.co.telteno.kakooyo.canvas.command.LayerListCommand;
import jp.co.telteno.kakooyo.canvas.command.RegionClipAction;
import jp.co.telteno.kakooyo.canvas.command.LayerLockUndoItem;
import jp.co.telteno.kakooyo.canvas.command.TileFilterAction;
import jp.co.telteno.kakooyo.canvas.command.SheetOwnerAction;
import jp.co.telteno.kakooyo.canvas.command.SetLayerVisibilityOp;
import jp.co.telteno.kakooyo.canvas.command.AddLayerAction;
import jp.co.telteno.kakooyo.canvas.command.AddLayerFullAction;
import jp.co.telteno.kakooyo.canvas.command.LoadMaterialAction;
import jp.co.telteno.kakooyo.canvas.command.MaterialDrawAction;
import jp.co.telteno.kakooyo.canvas.command.MaterialWarpAction;
import jp.co.telteno.kakooyo.canvas.command.SetFlagAction;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;

public class ActionJob extends BaseSession {
    /**
     * Weak so this session does not keep the sheet alive; the helpers below dereference get()
     * without a check, so jobs may only run while the sheet still exists.
     */
    private WeakReference<Sheet> canvasRef;

    /**
     * The ordinal is stored in Command.type and mapped back in process() through values(), so
     * reordering these constants changes which handler a queued job reaches.
     */
    private enum JobType {
        SendAct,
        PlayAct,
    }

    private Sheet getCanvas() {
        return canvasRef.get();
    }

    private AppRoot getModel() {
        return getCanvas().getCanvasData();
    }

    private CanvasView getCanvasView() {
        return getCanvas().getView();
    }

    /**
     * Step 0 stamps and sends the action, step 1 idles until the send callback fires, and step 2
     * releases the action, notifies the caller and finishes the job.
     */
    private void sendAction(final Command job) {
        switch(job.step) {
            case 0:
                String resource = (String)job.getArg(0);
                CanvasAction action = (CanvasAction)job.getArg(1);

                // Returning with step still 0 leaves the job queued, so the same action is tried
                // again on the next process() call until it reports ready.
                if(action.isReady() == false) {
                    return;
                }

                // Stamps the action with the next serial number, e.g. actionCount 7 gives extra 7
                // and leaves the counter at 8; playAction compares received actions against this
                // counter.
                action.extra = getCanvas().actionCount;
                getCanvas().actionCount++;


                // Advanced before the request so the job is already at the waiting step; the
                // callback's increment then moves it to step 2.
                job.step++;

                // In DrawLive mode the action object alone is sent; otherwise the resource string
                // from arg 0 goes with it through the file request.
                if(getCanvasView().canvasMode == CanvasView.CanvasMode.DrawLive) {
                    getModel().canvasClient.requestSendAction(action, new CallbackHolder(job) {
                        @Override
                        public void handle(Object payload) {
                            ((Command)payload).step++;
                        }
                    });
                } else {
                    getModel().canvasClient.requestSendActionFile(resource, action, new CallbackHolder(job) {
                        @Override
                        public void handle(Object payload) {
                            ((Command)payload).step++;
                        }
                    });
                }
                break;


            // Nothing to do while the send is in flight; the job stays queued until the callback
            // moves it to step 2.
            case 1:
                break;

            case 2:
                CanvasAction sentAction = (CanvasAction)job.getArg(1);
                sentAction.release();
                if(job.callback != null) {
                    job.callback.dispatch();
                }
                finish(job);
                break;
        }
    }

    /**
     * Step 0 asks the receiver for the stored entry, step 1 waits, step 2 decodes and filters it,
     * and step 3 runs the action until it succeeds.
     */
    private void playAction(final Command job) {
        switch(job.step) {
            case 0:
                // The count identifies the received entry in receiverJob; every removal request in
                // this method passes the same value.
                final int count = (Integer)job.getArg(0);


                // When the sheet is leaving, the entry is discarded without being fetched and the
                // job finishes through the break below.
                if(getCanvas().leaving) {
                    getModel().receiverJob.requestRemoveData(count, null);
                } else {
                    // The callback stores the bytes under "dt" only when payload1 is non-null,
                    // then moves the job to step 2; without data step 2 finishes the job with no
                    // action applied.
                    job.step++;
                    getModel().receiverJob.requestGetData(count, new CallbackHolder(job) {
                        @Override
                        public void handlePair(Object payload1, Object payload2) {
                            Command job = (Command)payload2;
                            if(payload1 != null) {
                                byte[] body = (byte[])payload1;
                                SerialBuffer buffer = new SerialBuffer(body);
                                job.data.putObject("dt", buffer);
                            }
                            job.step++;
                        }
                    });
                    // Return rather than break, because breaking would reach finish() while the
                    // fetch is still pending.
                    return;
                }
                break;

            case 1:
                return;

            case 2:
                int count2 = (Integer)job.getArg(0);
                SerialBuffer buffer = (SerialBuffer)job.data.get("dt");
                CanvasAction action = null;
                if(buffer == null) {
                    break;
                }

                // These reads consume the type and the sub-id; the sub-id goes to attach() and the
                // type chooses the class below.
                int type = buffer.readInt();
                int actionSubId = buffer.readInt();
                // the action type read from the packet selects the concrete action class
                switch(type) {
                    case 4:
                        action = new StrokeCommand();
                        break;
                    case 27:
                        action = new BrushTool();
                        break;
                    case 20:
                        action = new UndoRecord();
                        break;
                    case 18:
                        action = new CutLayer();
                        break;
                    case 10:
                        action = new LayerPropertyCommand();
                        break;
                    case 9:
                        action = new LayerSelectCommand();
                        break;
                    case 34:
                        action = new LayerListCommand();
                        break;
                    case 8:
                        action = new SelectLayerOp();
                        break;
                    case 7:
                        action = new FlattenLayerOp();
                        break;
                    case 5:
                        action = new LayerAlphaAction();
                        break;
                    case 39:
                        action = new SetLayerVisibilityOp();
                        break;
                    case 6:
                        action = new LayerVisibilityUndoItem();
                        break;
                    case 36:
                        action = new LayerLockUndoItem();
                        break;
                    case 31:
                        action = new MagicWandUndoItem();
                        break;
                    case 14:
                        action = new ShapeSelectionUndoItem();
                        break;
                    case 19:
                        action = new SetFlagAction();
                        break;
                    case 25:
                        action = new FillCommand();
                        break;
                    case 3:
                        action = new LoadMaterialAction();
                        break;
                    case 15:
                        action = new MoveSelectionCommand();
                        break;
                    case 21:
                        action = new ClearSelectionOp();
                        break;
                    case 32:
                        action = new AddLayerFullAction();
                        break;
                    case 33:
                        action = new RemoveLayerOp();
                        break;
                    case 24:
                        action = new SetLayerOpacityOp();
                        break;
                    case 30:
                        action = new BlendModeAction();
                        break;
                    case 28:
                        action = new CopyLayerWithOffset();
                        break;
                    case 29:
                        action = new MoveLayerWithOffset();
                        break;
                    case 37:
                        action = new TileFilterAction();
                        break;
                    case 17:
                        action = new RasterizeAction();
                        break;
                    case 2:
                        action = new AddLayerAction();
                        break;
                    case 35:
                        action = new RegionClipAction();
                        break;
                    case 16:
                        action = new RegionTransformAction();
                        break;
                    case 1:
                        action = new PathClearAction();
                        break;
                    case 38:
                        action = new SheetOwnerAction();
                        break;
                    case 23:
                        action = new StampCommand();
                        break;
                    case 22:
                        action = new MaterialDrawAction();
                        break;
                    case 26:
                        action = new MaterialWarpAction();

                }

                // An unrecognised type leaves action null: the stored entry is removed and the job
                // finished without playing anything.
                if(action == null) {
                    getModel().receiverJob.requestRemoveData(count2, null);
                    break;
                }

                action.attach(getCanvasView(), actionSubId);

                // Rewound so deserialize() reads the packet again from its start, including the
                // two ints already consumed by the selection above.
                buffer.rewind();
                action.deserialize(buffer);

                Utils.logMessage("ActionJob", "ACTION ID(" + action.extra + ")=" + type);


                // actions older than the local counter were already applied, except types 21 and 39
                if ((action.type != 21) && (action.type != 39) && (action.extra < getCanvas().actionCount)) {
                    Utils.logDebug("ActionJob", "!! processed action(" + action.extra + ") !!");
                    action.release();
                    getModel().receiverJob.requestRemoveData(count2, null);
                    break;
                }


                // Kept in the job's data because run() may need several process() calls; step 3
                // reads it back from here.
                job.data.putObject("actpac", action);

                job.step++;
                return;

            case 3:

                final CanvasAction playedAction = (CanvasAction)job.data.get("actpac");
                // A false result returns with the job still at step 3, so run() is retried on the
                // next process() call. On success the counter is only raised, e.g. counter 5 and
                // extra 9 gives 10, while a counter of 12 stays 12.
                if(playedAction.run()) {
                    if (getCanvas().actionCount <= playedAction.extra) {
                        getCanvas().actionCount = (playedAction.extra + 1);
                    }

                    playedAction.release();
                    job.data.remove("actpac");

                    int count3 = (Integer)job.getArg(0);
                    getModel().receiverJob.requestRemoveData(count3, null);
                    break;
                } else {
                    return;
                }

            default:
                return;
        }

        // Reached through break from every step that completes or discards the job; waiting steps
        // leave by return instead.
        finish(job);
        return;
    }

    @Override
    public void process() {
        final Command job = get(0);

        if(job == null) {
            return;
        }

        // Maps the stored ordinal back to JobType; a type outside the enum's range would throw
        // here.
        JobType type = JobType.values()[job.type];
        switch(type) {
            case SendAct:
                sendAction(job);
                break;
            case PlayAct:
                playAction(job);
                break;
        }
    }

    /**
     * Queues a replay of the received entry identified by count; the job begins at step 0 of
     * playAction.
     */
    public void queuePlay(final int count) {
        Command job = Command.create(JobType.PlayAct.ordinal());
        job.addArg(count);
        post(job);
    }

    /**
     * Arg 0 is the resource and arg 1 the action, matching the getArg indices in sendAction; the
     * handler is dispatched only after the send callback has fired.
     */
    public void queueSend(final String resource, CanvasAction action, CallbackHolder handler) {
        Command job = Command.create(JobType.SendAct.ordinal());
        job.addArg(resource);
        job.addArg(action);
        job.callback = handler;
        post(job);
    }

    /**
     * Must be called before the first process() call, since every job reaches the sheet through
     * this reference.
     */
    public void setCanvas(final Sheet canvas) {
        canvasRef = new WeakReference<>(canvas);
    }
}
