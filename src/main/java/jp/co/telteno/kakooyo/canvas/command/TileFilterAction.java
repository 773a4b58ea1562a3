/*
 * Applies a blur at a list of tile points on a layer, spread over many run calls so each call
 * handles a small batch. Step 0 backs up the active layer, prepares the brush settings and posts a
 * UI-thread callback that switches the layer tool to blur. Step 2 blurs 10 points per call and
 * collects the dirty area in rect. Step 3 posts a callback that draws rect into the layer. Steps 1
 * and 4 return false while a posted callback is pending. Each callback advances step itself.
 */
package jp.co.telteno.kakooyo.canvas.command;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings2;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.model.BrushSettings3;

public class TileFilterAction extends CanvasAction
{
    public int layerId;

    /**
     * Read from and written back to the color field of BrushSettings2 in applyInfo and in step 0.
     */
    public int strength;

    public int activeLayerId;

    public FloatVector3[] tiles;
    private BrushSettings2 tileInfo = new BrushSettings2();
    /**
     * Accumulated dirty area across batches. It is reset by both posted callbacks.
     */
    private FloatRect rect = new FloatRect();

    /**
     * Index of the next tile to process in step 2.
     */
    private int batchOffset;
    private int batchSize;



    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer ret = newPacket();
        ret.writeInt(layerId);
        ret.writeInt(strength);
        ret.writeInt(activeLayerId);

        ret.writeInt(tiles.length);
        // The count is written before the packed data because unpackPoints needs it to read the
        // points back.
        SerialBuffer data = StrokeCommand.packPoints(tiles);
        ret.writeBuffer(data);

        return buildPacket(ret);
    }


    public void applyInfo(BrushSettings2 info)
    {
        this.layerId = info.layerId;
        this.strength = info.color;
        // The active layer is set to the same id as the target layer.
        this.activeLayerId = info.layerId;
        // clone gives a new array, but the FloatVector3 elements are shared with info.points.
        this.tiles = info.points.clone();
    }


    @Override
    public void attach(CanvasView canvas, int sheetIndex)
    {
        super.attach(canvas, sheetIndex);

        type = 37;
    }


    @Override
    public void deserialize(SerialBuffer pkt)
    {
        readHeader(pkt);

        this.layerId = pkt.readInt();
        this.strength = pkt.readInt();
        this.activeLayerId = pkt.readInt();

        int tilesCount = pkt.readInt();
        this.tiles = StrokeCommand.unpackPoints(pkt.readBuffer(), tilesCount);

        readTrailer(pkt);
    }


    @Override
    public boolean run()
    {
        switch (this.step)
        {
        case 0:
            {
                final Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if (sheet == null) return true;

                if (sheet.backupLayerId != this.activeLayerId)
                {
                    // The active layer is backed up only if the sheet's current backup is for a
                    // different layer.
                    sheet.backupLayer(this.activeLayerId);
                }

                // With no tiles, the action ends after the backup and never posts a callback.
                if (this.tiles == null) return true;

                this.tileInfo.clear();
                this.tileInfo.layerId = this.layerId;
                this.tileInfo.color = this.strength;
                this.tileInfo.sheetNo = sheet.sheetNo;
                FloatPoint scale = sheet.getScaleRatio();
                this.tileInfo.scaleX = scale.x;
                // The scale ratio is carried in the scaleX and scaleY fields.
                this.tileInfo.scaleY = scale.y;

                this.batchOffset = 0;
                // Each pass of step 2 handles at most 10 tiles.
                this.batchSize = 10;

                ++step;
                PostedCallback pc = new PostedCallback();
                // The callback runs on the activity handler. It sets the blur tool on the active
                // layer, redraws the selection preview, then advances step from 1 to 2.
                pc.postCallback(getCanvas().getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object value)
                    {
                        Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                        if (sheet != null)
                        {
                            Layer layer = sheet.findLayerById(activeLayerId);

                            if (layer != null)
                            {
                                layer.onToolChanged(BrushSettings3.ToolType.Blur, strength);
                            }

                            sheet.selection.drawPreview();
                        }

                        rect.reset();
                        step++;
                    }});
            }
            break;

        case 1: // Waiting for reacting
            return false;

        case 2:
            {
                final Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                List<FloatVector3> tiles = new ArrayList<>();
                for (int i = 0; i < this.batchSize; ++i)
                {
                    // Step advances to 3 only when the loop runs past the last tile. With 25
                    // tiles, the calls take 10, 10 and 5, and the third call advances. With 20
                    // tiles, a third call gets an empty batch and only advances.
                    if (this.tiles.length <= this.batchOffset)
                    {
                        ++step;
                        break;
                    }

                    // Each tile is copied, so the blur works on copies rather than on the stored
                    // array.
                    FloatVector3 p = new FloatVector3(this.tiles[this.batchOffset]);
                    tiles.add(p);

                    ++batchOffset;
                }

                if (tiles.size() != 0)
                {
                    FloatRect stored = null;

                    BitmapCanvas bitmap = null;
                    if (sheet.selection.hasSelection())
                    {
                        // With a selection, its layer is passed to blurPoints; otherwise null is
                        // passed.
                        bitmap = sheet.selection.layer;
                    }

                    {
                        stored = getEditor().brushEngine.blurPoints(
                            sheet.tempImageA, this.tileInfo, tiles, bitmap);
                    }

                    if (stored.isEmpty() == false)
                    {
                        // The batch's area is added to rect before stored is passed to
                        // viewToRenderRect, so rect stays in the coordinates blurPoints returned.
                        rect.union(stored);
                        if (stored.isEmpty() == false)
                        {
                            sheet.viewToRenderRect(stored);
                            // Only the area touched by this batch is recomposited and set as the
                            // clip.
                            sheet.drawComposite(null, stored);
                            sheet.setClipRect(stored);
                        }
                    }
                }
            }
            break;

        case 3:
            {
                getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                ++step;
                PostedCallback pc = new PostedCallback();
                // The callback draws the accumulated rect into the active layer, clears rect and
                // moves step from 4 to 5. It assumes the sheet and layer still exist.
                pc.postCallback(getCanvas().getActivity().handler, new CallbackHolder(null) {
                    @Override
                    public void handle(Object value)
                    {
                        Sheet sheet = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                        Layer layer = sheet.findLayerById(activeLayerId);
                        layer.drawTo(rect, true);

                        rect.reset();

                        step++;
                    }});
            }
            break;

        case 4: // Waiting for reacting
            return false;

        case 5: // Done
            return true;
        }

        return false;
    }


    @Override
    public void release()
    {
        if (this.tiles != null)
        {
            // Dropping the tile array and clearing tileInfo lets the action be discarded once it
            // has finished.
            this.tiles = null;
        }

        this.tileInfo.clear();
    }
}
