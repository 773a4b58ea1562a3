/*
 * Records placing a stamp image onto a layer as a command that can be serialized, and replays it.
 * The image travels as encoded data inside the packet. run decodes it into a BitmapCanvas at step
 * 0, and release frees that decoded image. run uses the same step scheme as the fill command: step
 * 0 decodes the image, captures an undo region and draws. step then waits at 1 until the undo
 * callback raises it to 2, where run returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;

/**
 * スタンプをコマンド化
 */
public class StampCommand extends CanvasAction
{
    /** 対象のレイヤID */
    public int layerId;

    /** 画像データ */
    public SerialBuffer data;

    /** スタンプの配置矩形 */
    public FloatRect selection = new FloatRect();

    /** 透明度 */
    public int opacity;

    /** スタンプ画像 */
    private BitmapCanvas handle;


    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer sb = newPacket();
        sb.writeInt( layerId );
        sb.writeRectF( selection );
        sb.writeInt( opacity );
        // The encoded image is written last as a nested buffer, and deserialize reads the fields
        // back in this same order.
        sb.writeBuffer( data );
        return buildPacket( sb );
    }

    @Override
    public void attach( CanvasView canvas, int sheet )
    {
        super.attach( canvas, sheet );
        // The type code is set after super.attach, so it overrides whatever the base class
        // assigned.
        this.type = 23;
    }

    @Override
    public void deserialize( SerialBuffer sb )
    {
        readHeader( sb );

        layerId = sb.readInt();
        selection.set( sb.readRectF());
        opacity = sb.readInt();
        data = sb.readBuffer();

        readTrailer( sb );
    }

    @Override
    public boolean run()
    {
        // スタンプをレイヤに反映
        switch( step ){
            case 0:
                handle = new BitmapCanvas();
                // Decoding happens at step 0 of run. Data that yields no bitmap ends the command
                // with nothing drawn and no undo entry.
                handle.loadFromStore( data, KKG.DecodeMode.Immutable);
                if( !handle.hasBitmap()){
                    return true;
                }

                // 対象シートとレイヤを取得
                Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if( s == null ){
                    return true;
                }
                Layer layer = s.findLayerById( layerId );
                if( layer == null ){
                    return true;
                }

                // レンダー座標を取得
                FloatRect rp = s.copyToRenderRect( selection );

                // 描画前に対象領域を記録
                LayerPasteOp op = new LayerPasteOp();
                op.attach( getCanvas(), s.viewId );
                FloatRect save = new FloatRect( rp);
                // The placement rectangle, converted to render coordinates and inflated by 4.0 in
                // both directions, is used for the undo capture, the composite and the clip alike.
                save.inflate( 4.0f, 4.0f );
                op.captureRegion( layerId, null, save
                );

                // step is raised before the undo push, so the callback's increment brings it to 2
                // whether the callback fires during pushAddUndo or afterwards.
                this.step++;
                s.undoManager.pushAddUndo( op, new CallbackHolder( null ) {
                    @Override
                    public void handle(Object arg) {
                        step++;
                    }
                });

                // The stamp is drawn straight onto the layer's surface canvas at rp with the given
                // opacity. The fill and stroke commands instead go through the sheet's temporary
                // image.
                SelectionHandles.drawTransformed(
                        layer.surface.getCanvas(),
                        handle.getBitmap(),
                        rp,
                        0, 0,
                        opacity
                );

                s.drawComposite( null, save );
                s.setClipRect( save );
                s.backupLayer( 0 );
                break;
            case 2:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * リソースを開放
     */
    @Override
    public void release()
    {
        // handle is nulled after it is released, so a second call to release does nothing.
        if( handle != null ){
            handle.release();
            handle = null;
        }
    }
}
