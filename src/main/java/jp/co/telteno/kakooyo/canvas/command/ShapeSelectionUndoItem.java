/*
 * Restores a rectangle, ellipse or freehand selection from stored bounds and points, after
 * recording the current selection for undo. The stream holds the mode's ordinal, the rectangle,
 * the point count and a nested buffer of points. run moves through step 0 (save and post the undo
 * entry), 1 (wait for the undo callback), 2 (rebuild the shape), and for freehand shapes 3 (wait
 * for the lasso request) and 4 (done).
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;

public class ShapeSelectionUndoItem extends CanvasAction {
    /**
     * Stored by ordinal, so reordering Selection.SelectMode would change which mode an existing
     * stream decodes to.
     */
    public Selection.SelectMode shapeType;

    public FloatRect selection = new FloatRect();

    /**
     * Freehand outline points; run passes each one through copyViewToRenderPoint before use.
     */
    public List<FloatPoint> points = new ArrayList<>();

    @Override
    public SerialBuffer serialize() {
        SerialBuffer buffer = newPacket();

        buffer.writeInt(this.shapeType.ordinal());

        buffer.writeRectF(selection);

        buffer.writeInt(points.size());

        // With no points the nested buffer stays null and writeBuffer is given null; the zero
        // count written above tells deserialize not to read from it.
        SerialBuffer qPath = null;
        if (points.size() > 0) {
            qPath = new SerialBuffer();

            for (int i = 0; i < points.size(); i++) {
                qPath.writePointF(points.get(i));
            }
        }
        buffer.writeBuffer(qPath);

        return buildPacket(buffer);
    }

    @Override
    public void attach(CanvasView canvas, int index) {
        super.attach(canvas, index);
        type = 14;
    }

    @Override
    public void deserialize(SerialBuffer buffer) {
        readHeader(buffer);

        // The ordinal indexes values() directly, so a number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        this.shapeType = Selection.SelectMode.values()[buffer.readInt()];

        selection.set(buffer.readRectF());

        int ptCount = buffer.readInt();

        SerialBuffer qPath = buffer.readBuffer();
        // Cleared first so a reused instance does not keep points from an earlier read.
        points.clear();

        // Points are read only when the count is positive and the nested buffer is present;
        // otherwise the list stays empty.
        if (ptCount > 0) {
            if (qPath != null) {
                for (int i = 0; i < ptCount; i++) {
                    points.add(qPath.readPointF());
                }
            }
        }

        readTrailer(buffer);
    }

    @Override
    public boolean run() {
        switch (this.step) {
            case 0:
                Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) {
                    return true;
                }

                // 履歴選択状態を一時的に復帰するので、消しておく
                sheet.selection.animated = false;

                // step becomes 1 before the post, so later run calls return false until the
                // callback sets it to 2.
                step++;
                RestoreSelectionAction cmd = new RestoreSelectionAction();
                cmd.attach(getCanvas(), sheetIndex);
                // Saved before anything below changes the selection, so the undo entry brings back
                // the selection as it was.
                cmd.selectionData = sheet.selection.save();
                sheet.undoManager.pushAddUndo(cmd, new CallbackHolder(null) {
                    @Override
                    public void handle(Object object) {
                        step++;
                    }
                });
                break;

            case 2:
                // Fetched again because step 2 runs in a later call than step 0.
                sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                Selection selection = sheet.selection;
                FloatRect bounds;

                switch (shapeType) {
                    case Stroke:
                        selection.mode = shapeType;

                        // In each shape case, an empty stored rectangle resets the selection
                        // rather than rebuilding it.
                        if (!this.selection.isEmpty()) {
                            selection.path.reset();

                            // build bound rect
                            bounds = sheet.copyToRenderRect(this.selection);
                            bounds.snapToPixels(true);
                            selection.bounds.set(bounds);

                            // build outline.
                            List<FloatPoint> lasso = new ArrayList<>();
                            for (int i = 0; i < points.size(); i++) {
                                // Each point goes from view to render coordinates; the bounds
                                // above are converted with copyToRenderRect and snapped, the
                                // points are not snapped.
                                lasso.add(sheet.copyViewToRenderPoint(points.get(i)));
                            }

                            // Moves to step 3 and returns false; the lasso callback raises step to
                            // 4, where run returns true, so the lines after this switch do not run
                            // for this branch.
                            step++;
                            sheet.requestSelectLasso(lasso, new CallbackHolder(null) {
                                @Override
                                public void handle(Object object) {
                                    step++;
                                }
                            });
                            return false;

                        } else {
                            selection.reset();
                        }
                        break;

                    case Circle:
                        selection.mode = shapeType;

                        if (!this.selection.isEmpty()) {
                            selection.path.reset();

                            // build bound rect
                            bounds = sheet.copyToRenderRect(this.selection);
                            bounds.snapToPixels(true);
                            selection.bounds.set(bounds);

                            // build outline.
                            selection.path.addOval(bounds.toRectF(), Path.Direction.CW);
                            selection.buildPreview(shapeType, bounds, null);

                        } else {
                            selection.reset();
                        }
                        break;

                    case Rect:
                        selection.mode = shapeType;

                        if (!this.selection.isEmpty()) {
                            selection.path.reset();

                            // build bound rect
                            bounds = sheet.copyToRenderRect(this.selection);
                            bounds.snapToPixels(true);
                            selection.bounds.set(bounds);

                            // build outline.
                            selection.path.addRect(bounds.toRectF(), Path.Direction.CW);
                            selection.buildPreview(shapeType, bounds, null);

                        } else {
                            selection.reset();
                        }
                        break;

                    default:
                        // Any other mode clears the selection.
                        selection.reset();
                        break;
                }

                // Runs after the rectangle, ellipse, empty and default branches: redraws the
                // outline, clears the clip and resumes the animation turned off in step 0.
                selection.drawOutline(null);
                sheet.setClipRect(null);
                selection.animated = true;
                return true;

            case 4:
                // Reached once requestSelectLasso's callback has fired.
                return true;
        }

        return false;
    }
}
