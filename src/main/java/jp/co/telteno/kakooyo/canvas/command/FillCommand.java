/*
 * Records a filled shape as a command that can be written to a packet and replayed on a sheet's
 * layer. deserialize must read fields in exactly the order serialize writes them. run is a state
 * machine driven by step. At step 0 it measures the shape, captures the affected layer region as
 * an undo entry, and draws the shape. step then waits at 1 until the undo callback raises it to 2,
 * and at 2 run returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.Shape;

public class FillCommand extends CanvasAction
{
    // 図形描画コマンド

    /** 対象のレイヤID */
    public int layerId;

    /** 図形タイプ */
    public Shape.ShapeType fillType;

    /** サイズ */
    public int size;

    /** 色 */
    public ArgbColor pattern = new ArgbColor();

    /** 図形の頂点（画面座標） */
    public List<FloatPoint> points = new ArrayList<>();


    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer sb = newPacket();
        sb.writeInt( layerId );
        // The shape type is stored as its enum ordinal, so reordering ShapeType's constants
        // changes what existing packets decode to.
        sb.writeInt( fillType.ordinal() );
        sb.writeInt( size );
        sb.writeArgb( pattern );
        // The vertex count goes ahead of the nested buffer because the points themselves are
        // written with no count, and deserialize needs it to know how many to read.
        sb.writeInt( points.size());
        // 座標をまとめて書き込み
        SerialBuffer sub = new SerialBuffer();
        for(int i=0; i<points.size(); i++ ) {
            sub.writePointF( points.get(i));
        }
        sb.writeBuffer( sub );
        return buildPacket( sb );
    }

    @Override
    public void attach( CanvasView canvas, int sheet )
    {
        super.attach( canvas, sheet );
        // The type code is assigned after super.attach, so it is the value left on the command
        // whatever the base class set.
        this.type = 25;
    }

    @Override
    public void deserialize( SerialBuffer sb )
    {
        readHeader( sb );

        layerId = sb.readInt();
        // An ordinal outside ShapeType's range makes the values() lookup throw
        // ArrayIndexOutOfBoundsException.
        fillType = Shape.ShapeType.values()[ sb.readInt() ];
        size = sb.readInt();
        pattern = sb.readArgb();

        int ps = sb.readInt();
        points.clear();
        SerialBuffer sub = sb.readBuffer();
        // If the nested buffer is missing or the count is zero or less, points stays empty after
        // the clear above.
        if( sub != null && ps > 0 ){
            for (int i=0; i<ps; i++) {
                FloatPoint p = sub.readPointF();
                points.add(p);
            }
        }
        readTrailer( sb );
    }

    @Override
    public boolean run()
    {
        // 図形を描画

        switch (step) {
            // All drawing happens in step 0. A missing sheet or layer ends the command at once,
            // with nothing drawn and no undo entry.
            case 0:
                // 対象シートとレイヤを取得
                Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if( s == null ){
                    return true;
                }
                Layer layer = s.findLayerById( layerId );
                if( layer == null ){
                    return true;
                }

                List<FloatPoint> renderPts = new ArrayList<>();

                // 頂点をレンダー座標に変換
                for( int i=0; i<points.size(); i++ ){
                    FloatPoint p = s.copyViewToRenderPoint( points.get(i));
                    renderPts.add(p);
                }

                FloatPoint sp = s.getScaleRatio();
                // The size is scaled by the sheet's horizontal ratio, so size 10 at ratio 1.5
                // gives a brush size of 15.
                float bs = size * sp.x;

                // This first call passes no canvas and is used only for its returned rectangle.
                // That rectangle is clipped to the render resolution, and a shape lying wholly
                // outside the render area ends the command here without an undo entry.
                FloatRect shape = getEditor().brushEngine.drawShape( null, fillType, bs, pattern.toArgb(), renderPts, true );
                FloatRect bound = (new FloatRect( 0,0,s.renderReso.width, s.renderReso.height)).intersection( shape );
                if (bound.isEmpty()) {
                    return true;
                }

                // 描画前に対象領域を記録
                {
                    LayerPasteOp op = new LayerPasteOp();
                    op.attach( getCanvas(), sheetIndex );

                    // The layer pixels inside bound are captured before the shape is drawn, so
                    // undo can restore them.
                    op.captureRegion( layerId, layer.surface.getBitmap(), bound );
                    // step is raised to 1 before the undo push, so the callback's increment lands
                    // on 2 whether it fires during pushAddUndo or later.
                    this.step++;
                    s.undoManager.pushAddUndo( op, new CallbackHolder( null ) {
                        @Override
                        public void handle( Object arg ) {
                            step++;
                        }
                    });
                }

                // 作業バッファに図形を描画
                layer.onToolChanged( BrushSettings3.ToolType.Shape, 255 );
                // The shape is drawn into the sheet's temporary image, not the layer surface.
                // drawTo below then transfers the update rectangle, converted back to view
                // coordinates, onto the layer.
                FloatRect update = getEditor().brushEngine.drawShape( s.tempImageA.getCanvas(), fillType, bs, pattern.toArgb(), renderPts, true );

                s.selection.drawPreview();
                s.selection.draw( s.tempImageA.getCanvas(), false, update );

                layer.drawTo( s.copyRenderToView( update ), false );

                // Only the clipped bound is recomposited and set as the clip rectangle.
                s.drawComposite( null, bound );
                s.setClipRect( bound );
                break;
            case 2:
                return true;
            // At step 1, while the undo callback is pending, run falls through to return false.
            default:
                break;
        }
        return false;
    }
}
