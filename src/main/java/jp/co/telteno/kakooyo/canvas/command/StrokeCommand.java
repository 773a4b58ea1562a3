/*
 * Records one brush stroke as brush parameters plus a list of points, serializes it, and replays
 * it onto a sheet over several run calls. run is a state machine on step. Step 0 builds
 * brushParams and posts a callback to the activity handler that prepares the layer and sets step
 * to 2. Each step-2 call draws up to pointsPerStep points into the sheet's temporary image,
 * smoothing through midpoints. Step 3 draws the tail and posts a second callback that merges
 * strokeRender onto the layer and sets step to 5, where run returns true. Steps 1 and 4 wait for
 * those callbacks, and strokeRender is shared between the drawing steps and the callbacks.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings2;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.model.MaterialLoader;

public class StrokeCommand extends CanvasAction
{

    //// ストローク描画コマンド

    /** 描く種類 */
    public BrushSettings3.ToolType brushType;

    /** 色 */
    public int color;

    /** 線幅 */
    public int width;

    /** 透明度 */
    public int alpha;

    /** その他の描画設定 */
    public ArgbColor settings = new ArgbColor();

    /** 描画レイヤ */
    public int layer;

    /** ブラシ名 */
    public String brushName;

    /** 対象レイヤID */
    public int layerId;

    /** 筆圧 */
    public float pressure;

    /** サイズ比率 */
    public float sizeRatio;

    /** 描かれる点の配列 */
    public FloatVector3[] points;

    /** 描画済みの範囲 */
    private FloatRect strokeRender = new FloatRect();

    /** 次に処理する点の位置 */
    private int pointIndex;

    /** ブラシ画像 */
    private BitmapCanvas handle;

    /** 描画用ブラシ設定 */
    private BrushSettings2 brushParams = new BrushSettings2();

    /** 1ステップで処理する点の数 */
    private int pointsPerStep;

    /**
     * 線の頂点情報をバッファにまとめる
     * @param points
     */
    public static SerialBuffer packPoints( FloatVector3[] points )
    {
        // 頂点を連続して書き込み
        SerialBuffer sb = null;
        // A null array gives a null buffer rather than an empty one. Otherwise each point becomes
        // three consecutive floats, x then y then z, with no count, so the reader must be given
        // the count separately.
        if( points != null ) {
            sb = new SerialBuffer();
            for( int i=0; i<points.length; i++ ){
                sb.writeFloat( points[i].x );
                sb.writeFloat( points[i].y );
                sb.writeFloat( points[i].z );
            }
        }
        return sb;
    }

    /**
     * バッファから線の座標情報を復元する
     * @param buffer
     * @param ps
     * @return
     */
    public static FloatVector3[] unpackPoints( SerialBuffer buffer, int ps )
    {
        // バッファから座標情報を復元
        FloatVector3[] points = null;
        if( buffer != null ) {
            // The buffer is switched to read mode first. A count of 0 gives an empty array, and a
            // null buffer gives null points, which run treats as nothing to draw.
            buffer.switchMode( SerialBuffer.Mode.Read );
            List<FloatVector3> list = new ArrayList<>();
            for( int i=0; i<ps; i++ )
            {
                float x = buffer.readFloat();
                float y = buffer.readFloat();
                float z = buffer.readFloat();
                list.add( new FloatVector3( x, y, z ));
            }
            points = list.toArray( new FloatVector3[0] );
        }
        return points;
    }

    /**
     * ポイントの中点を求める
     * @param p0
     * @param p1
     * @return
     */
    public FloatVector3 midpoint( FloatVector3 p0, FloatVector3 p1)
    {
        FloatVector3 pt = new FloatVector3();
        // Each coordinate lies halfway from p0 to p1. For x values 2 and 6 this gives 2 + (6 - 2)
        // / 2 = 4.
        pt.x = (p1.x - p0.x) / 2 + p0.x;
        pt.y = (p1.y - p0.y) / 2 + p0.y;
        pt.z = (p1.z - p0.z) / 2 + p0.z;
        return pt;
    }

    /**
     * ストローク描画位置を通知する
     * @param viewPoint
     */
    private void notifyStroke( FloatPoint viewPoint )
    {
        // ライブ描画時のみ
        if( getCanvas().canvasMode != CanvasView.CanvasMode.DrawLive ||
            getCanvas().strokeToastRef == null ) {
            // Reached outside live drawing mode, or when the canvas holds no toast reference.
            return;
        }

        // 設定がOFFの場合は表示しない
        boolean visible = Preferences.getBoolean( getEditor().getActivity().getApplicationContext(), "ShowStrokeToast" );
        // The ShowStrokeToast preference turns these chips off.
        if( !visible ) {
            return;
        }

        Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
        if( s == null ){
            return;
        }

        // The sheet's name must belong to a player listed in canvasInfo, and a sheet named after
        // the local account id is skipped. Only then is a chip with that name queued at viewPoint.
        if( getCanvas().canvasInfo.findPlayer( s.name) == null ){
            return;
        }

        if( getEditor().accountManager.twitterId.equals( s.name)) {
            return;
        }

        getCanvas().strokeToastRef.get().enqueueShowChip( s.name, viewPoint );
    }

    /**
     * パケット構築
     * @return
     */
    @Override
    public SerialBuffer serialize()
    {
        SerialBuffer sb = newPacket();
        sb.writeInt( brushType.ordinal() );
        sb.writeInt( color );
        sb.writeInt( width );
        sb.writeInt( alpha );
        sb.writeArgb( settings );
        sb.writeInt( layer );
        sb.writeString( brushName );
        sb.writeInt( layerId );
        sb.writeFloat( pressure );
        sb.writeFloat( sizeRatio );

        // points must be set here. Its length is written before the packed buffer because
        // packPoints writes no count.
        sb.writeInt( points.length );
        SerialBuffer pl = packPoints( points );
        sb.writeBuffer( pl );

        return buildPacket( sb );
    }

    /**
     * ブラシ設定から値をコピー
     * @param brush
     */
    public void copyFrom( BrushSettings2 brush )
    {
        this.brushType = brush.toolType;
        this.color = brush.size;
        this.width = brush.color;
        this.alpha = brush.opacity;
        this.settings.set( brush.tint );
        this.layer = brush.layerId;
        this.brushName = brush.imagePath;
        // Both layer and layerId take the brush's layerId.
        this.layerId = brush.layerId;
        this.pressure = brush.pressure;
        this.sizeRatio = brush.sizeRatio;
        // clone copies the array, so later changes to the brush's array slots do not reach this
        // command. The FloatVector3 objects themselves are still shared.
        this.points = brush.points.clone();
    }

    /**
     * キャンバスとシートを設定
     * @param canvas
     * @param sheet
     */
    @Override
    public void attach( CanvasView canvas, int sheet )
    {
        super.attach( canvas, sheet );
        // The type code is assigned after super.attach, so it replaces any value the base class
        // set.
        this.type = 4;
    }

    /**
     * コマンドからパラメータ復帰
     * @param sb
     */
    @Override
    public void deserialize( SerialBuffer sb )
    {
        readHeader( sb );

        // An ordinal outside ToolType's range makes the values() lookup throw
        // ArrayIndexOutOfBoundsException.
        brushType = BrushSettings3.ToolType.values()[ sb.readInt() ];
        color = sb.readInt();
        width = sb.readInt();
        alpha = sb.readInt();
        settings.set( sb.readArgb());
        layer = sb.readInt();
        brushName = sb.readString();
        layerId = sb.readInt();
        pressure = sb.readFloat();
        sizeRatio = sb.readFloat();

        int pl = sb.readInt();
        SerialBuffer buffer = sb.readBuffer();
        // The count read just before tells unpackPoints how many x, y, z triples to take from the
        // nested buffer.
        points = unpackPoints( buffer, pl );

        readTrailer( sb );
    }

    /**
     * 線を書くロジック
     */
    @Override
    public boolean run()
    {
        PostedCallback post = null;
        Handler handler = null;
        CallbackHolder holder = null;

        switch( this.step ){
            // Step 0 checks and prepares everything. Any return of true here ends the command
            // before anything is drawn or posted.
            case 0:

                // 描画先シート取得
                Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                if( s == null ){
                    return true;
                }

                // 対象レイヤが切り替わっていればバックアップ
                if( s.backupLayerId != layerId ){
                    // The sheet's backup is taken again when it currently holds a different layer
                    // than this stroke's.
                    s.backupLayer( layerId );
                }

                // 頂点が2つ未満なら描かない
                if( points == null ) {
                    return true;
                }

                // A stroke needs at least two points. Step 3 handles counts of exactly 2 and 3
                // with their own cases.
                if( points.length < 2 ) {
                    return true;
                }

                // ブラシのハンドル取得
                getCanvas().getActivity().getApplicationContext();
                // createBrush gives the brush tip image. A null result, or one without a bitmap,
                // ends the command.
                handle = getEditor().brushEngine.createBrush( brushType, brushName, 100, 255, alpha, 100, 0, BrushSettings3.BrushPart.Head );
                if( handle == null ){
                    return true;
                }

                // データがあるか
                if( !handle.hasBitmap()){
                    return true;
                }

                // 筆先のデータ生成
                brushParams.clear();
                brushParams.toolType = this.brushType;
                brushParams.size = this.color;
                brushParams.color = this.width;
                brushParams.opacity = this.alpha;
                brushParams.tint.set( settings );
                brushParams.imagePath = this.brushName;
                brushParams.sheetNo = s.sheetNo;
                brushParams.layerId = layerId;
                // The tip bitmap is composited into a square whose side is the value held in
                // color, the same value assigned to brushParams.size above.
                brushParams.bitmap = KKG.composite( handle.getBitmap(), new FloatSize(this.color, this.color));
                brushParams.scale = 1.0f;

                brushParams.offsetX = 0.0f;
                brushParams.offsetY = 0.0f;

                brushParams.pressure= pressure;
                brushParams.sizeRatio = sizeRatio;

                // 素材の設定を取得
                MaterialLoader header = getEditor().materialLoader.findItem( brushParams.imagePath, MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);
                // When the brush name matches a stamp material, that material's stored properties
                // fill the shaping fields. Otherwise those fields keep whatever clear() left in
                // them.
                if( header != null ) {

                    brushParams.iriNuki = header.properties.getInt( "IriNuki" );
                    brushParams.pressSize = header.properties.getInt( "PressSize" );
                    brushParams.pressOpaque = header.properties.getInt( "PressOpaque" );
                    brushParams.minWidth = header.properties.getInt( "MinWidth" );
                    brushParams.applyFore = header.properties.getInt( "ApplyFore" );

                    brushParams.brushInterval = header.properties.getInt("BrushInterval");
                    brushParams.brushAlong = header.properties.getInt("BrushAlong");
                    brushParams.brushRandom = header.properties.getInt("BrushRandom");

                    brushParams.scatterStrength = header.properties.getInt("ScatterStrength");
                    brushParams.particleSize = header.properties.getInt("ParticleSize");
                    brushParams.particleRandom = header.properties.getInt("ParticleRandom");
                    brushParams.particleOpaque = header.properties.getInt("ParticleOpaque");
                    brushParams.iriNukiType = header.properties.getInt("IriNukiType");

                    brushParams.iri = header.properties.getInt("Iri");
                    brushParams.nuki = header.properties.getInt("Nuki");
                }

                // 拡大率をコピー
                FloatPoint sp = s.getScaleRatio();
                brushParams.scaleX = sp.x;
                brushParams.scaleY = sp.y;

                // pointsPerStep caps each step-2 call at 10 passes of the point loop, so a long
                // stroke is drawn across many run calls.
                pointIndex = 0;
                pointsPerStep = 10;
                // step becomes 1 and stays there until the posted callback runs. Meanwhile run
                // returns false through the default case.
                this.step++;
                post = new PostedCallback();
                handler = getCanvas().getActivity().handler;
                // The callback runs later on the activity handler. It tells the layer the tool and
                // width, draws the selection preview, clears strokeRender and moves step to 2, so
                // drawing never starts before that setup.
                holder = new CallbackHolder( null ) {
                    @Override
                    public void handle( Object arg ) {

                        Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                        if( s != null ) {

                            Layer layer = s.findLayerById( layerId );
                            if( layer != null ) {
                                layer.onToolChanged( brushType, width );
                            }

                            s.selection.drawPreview();
                        }

                        // 描画範囲の初期化
                        strokeRender.reset();

                        step++;
                    }
                };
                // break rather than return leads to the postCallback call after the switch. Only
                // cases 0 and 3 reach that call, and both set post, handler and holder first.
                break;
            case 2:
                // ストローク描画処理
                Sheet s2 = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                // rect collects only what this call draws, while strokeRender builds up across
                // calls for the final merge onto the layer.
                FloatRect rect = new FloatRect();
                FloatPoint ptr = null;
                for( int i=0; i<pointsPerStep; i++ ){

                    // すべて描き切った場合はこのループで終了
                    if( points.length <= pointIndex ){
                        // The loop stops once pointIndex reaches the point count. pointIndex is
                        // left equal to points.length, and step 3 switches on that value.
                        step++;
                        break;
                    }

                    // Drawing lags two points behind the index. At pointIndex i, the curve from
                    // the midpoint of points[i-4] and points[i-3], through points[i-3], to the
                    // midpoint of points[i-3] and points[i-2] is drawn.
                    if( 4 <= pointIndex ) {

                        FloatVector3 p0 = points[pointIndex-4];
                        FloatVector3 mp0 = points[pointIndex-3];
                        FloatVector3 mp1 = points[pointIndex-2];
                        List<FloatVector3> mps = null;
                        // 前後の中点を算出
                        FloatVector3 fts = midpoint( p0, mp0 );
                        FloatVector3 fte = midpoint( mp0, mp1 );

                        // Only the first curve also draws the straight lead-in from points[0] to
                        // the first midpoint, so the stroke begins at its true first point.
                        if( pointIndex == 4 ){
                            mps = new ArrayList<>();
                            mps.add( p0 );
                            mps.add( fts );
                            FloatRect ur = getEditor().brushEngine.stroke( s2.tempImageA, brushParams, mps );
                            rect.union(ur);

                            fts.toFloatPoint();
                        }

                        mps = new ArrayList<>();
                        mps.add( fts );
                        mps.add( mp0 );
                        mps.add( fte );
                        FloatRect ur = getEditor().brushEngine.stroke( s2.tempImageA, brushParams, mps );
                        rect.union(ur);

                        // ptr ends at the end midpoint of the last curve drawn in this call, and
                        // that is the position passed to notifyStroke.
                        ptr = fte.toFloatPoint();
                        strokeRender.union(rect);
                    }
                    pointIndex++;
                }

                // 描画した範囲がある場合
                if( !rect.isEmpty() ){
                    // strokeRender was unioned with rect before this conversion, so it keeps the
                    // rectangle as stroke returned it. rect is converted for the selection,
                    // composite and clip calls.
                    s2.viewToRenderRect( rect );

                    s2.selection.draw( s2.tempImageA.getCanvas(), false, rect);

                    // コンポジット用バッファに描き込み
                    s2.drawComposite( null, rect);
                    s2.setClipRect( rect );

                    // 描画位置を通知
                    if( ptr != null ){
                        notifyStroke( ptr );
                    }
                }
                // Step 2 returns false so it runs again until the loop moves step to 3.
                return false;
            case 3:
                // 残りの点を書いて終端を実現

                Sheet s3 = getCanvas().sheets.findSheetByOwnerId(sheetIndex);

                FloatRect rect3 = new FloatRect();
                int num = points.length;

                FloatPoint ptr3;

                FloatVector3 lp0, lp1, np0, np1, fts, fte, fte2;
                List<FloatVector3> line;
                FloatRect rect4, rect5, rect6;

                // pointIndex equals the point count here, which the checks in step 0 keep at 2 or
                // more.
                switch( pointIndex ){
                    // With two points, step 2 drew nothing, so one straight segment joins them.
                    case 2:
                        lp0 = points[ num - 2];
                        lp1 = points[ num - 1];

                        line = new ArrayList<>();
                        line.add( lp0);
                        line.add( lp1);
                        rect3.union(
                            getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line)
                        );
                        ptr3 = lp1.toFloatPoint();
                        break;

                    // With three points, step 2 also drew nothing. This case draws the lead-in to
                    // the first midpoint, the curve through the middle point, and a straight run
                    // to the last point.
                    case 3:
                        lp0 = points[ num - 3];
                        lp1 = points[ num - 2];
                        np0 = points[ num - 1];

                        // 中間点を算出
                        fts = midpoint( lp0, lp1 );
                        fte = midpoint( lp1, np0 );

                        line = new ArrayList<>();
                        line.add( lp0);
                        line.add( fts);
                        rect4 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        line = new ArrayList<>();
                        line.add( fts);
                        line.add( lp1);
                        line.add( fte);
                        rect5 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        line = new ArrayList<>();
                        line.add( fte);
                        line.add( np0 );
                        rect6 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        rect3.union(rect4);
                        rect3.union(rect5);
                        rect3.union(rect6);
                        ptr3 = np0.toFloatPoint();
                        break;
                    // With four or more points, the last three curves are finished here. For 5
                    // points, step 2 drew points[0] to mid(0,1) and the curve through points[1].
                    // This branch then draws the curves through points[2] and points[3] and the
                    // straight run from mid(3,4) to points[4], so the pieces join end to end.
                    default:
                        lp0 = points[ num - 4];
                        lp1 = points[ num - 3];
                        np0 = points[ num - 2];
                        np1 = points[ num - 1];

                        // 中間点を算出
                        fts = midpoint( lp0, lp1 );
                        fte = midpoint( lp1, np0);
                        fte2 = midpoint( np0, np1);

                        // 始点は点が4つの場合のみ書く
                        if( num == 4 ){
                            line = new ArrayList<>();
                            line.add( lp0);
                            line.add( fts);
                            rect4 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);
                            rect3.union(rect4);
                        }

                        line = new ArrayList<>();
                        line.add( fts);
                        line.add( lp1);
                        line.add( fte);
                        rect4 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        line = new ArrayList<>();
                        line.add( fte);
                        line.add( np0);
                        line.add( fte2);
                        rect5 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        line = new ArrayList<>();
                        line.add( fte2);
                        line.add( np1);
                        rect6 = getEditor().brushEngine.stroke( s3.tempImageA, brushParams, line);

                        rect3.union(rect4);
                        rect3.union(rect5);
                        rect3.union(rect6);
                        ptr3 = np1.toFloatPoint();
                        break;
                }
                // The tail area joins strokeRender before the conversion below, as in step 2.
                strokeRender.union( rect3 );

                if( !rect3.isEmpty() ){

                    s3.viewToRenderRect( rect3 );

                    // コンポジットバッファ更新
                    s3.selection.draw( s3.tempImageA.getCanvas(), false, rect3 );
                    s3.drawComposite( null, rect3);
                    s3.setClipRect( rect3 );

                    // 描画位置を通知
                    if( ptr3 != null ){
                        notifyStroke( ptr3 );
                    }
                }

                // 描画結果をレイヤに反映
                this.step++;
                post = new PostedCallback();
                handler = getCanvas().getActivity().handler;
                holder = new CallbackHolder( null ) {
                    @Override
                    public void handle(Object arg) {

                        Sheet s = getCanvas().sheets.findSheetByOwnerId(sheetIndex);
                        Layer layer = s.findLayerById(layerId);

                        // バッファから本来の描画キャンバスに重ねる
                        layer.drawTo( strokeRender, true );
                        strokeRender.reset();
                        step++;
                    }
                };
                break;
            case 5:
                return true;
            default:
                return false;
        }
        post.postCallback( handler, holder );
        return false;
    }

    /**
     * リソースを開放
     */
    @Override
    public void release()
    {
        // release drops the point array, frees the brush tip image and clears brushParams.
        if( points != null ) {
            points = null;
        }

        if( handle != null ){
            handle.release();
        }
        brushParams.clear();
    }
}
