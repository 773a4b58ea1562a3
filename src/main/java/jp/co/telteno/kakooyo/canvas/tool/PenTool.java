/*
 * Turns a single-finger drag into a smoothed, pressure-carrying stroke whose pieces are queued on
 * the canvas view's second thread. onTouchDown clears the point list and fills the reused stroke
 * through beginStroke, then queues the stroke's start. Each onTouchMove averages the previous
 * point with its neighbours and queues a curve piece that runs between midpoints. onTouchUp adds
 * the lifted point, queues the remaining tail by point count, and queues the end with a callback
 * that clears points and stroke. Touches with other modes go to the hand tool, and a cancel queues
 * an interrupt instead of an end.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings2;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * ペンツール
 */
public class PenTool extends BaseTool {

    /**
     * Set when a single touch goes down on a hidden layer. onTouchMove shows a toast after more
     * than 500 ms and then resets it to 0, so the toast appears once per touch.
     */
    public long startTime;

    /**
     * Set for each stroke from the material's "MinPress" percentage divided by 100, and 0 when the
     * material has none; for example MinPress 25 gives 0.25.
     */
    private float minPressure; // 最小筆圧
    /**
     * Read from preferences on every drawing touch-down. When true, onTouchMove drops points
     * closer than 3 units to the last kept point.
     */
    private boolean correctHandShake; // 手ぶれ補正
    /**
     * Touch positions of the current stroke, with the z component treated as pressure by
     * clampPressure. Queued segment lists hold references to these same objects.
     */
    public List<FloatVector3> points = new ArrayList<>();
    /**
     * Reused for every stroke. beginStroke clears it before filling it, and the end and interrupt
     * callbacks clear it again.
     */
    public BrushSettings2 stroke = new BrushSettings2();

    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_pen;
    }

    /**
     * 2点間の中点を求める
     *
     * @param p1 点1
     * @param p2 点2
     * @return 中点
     */
    private FloatVector3 midpoint(FloatVector3 p1, FloatVector3 p2) {
        // Averages each component, pressure included; for example (0,0,0.2) and (4,2,0.6) give
        // (2,1,0.4).
        FloatVector3 mid = new FloatVector3();
        mid.x = (p2.x - p1.x) / 2 + p1.x;
        mid.y = (p2.y - p1.y) / 2 + p1.y;
        mid.z = (p2.z - p1.z) / 2 + p1.z;
        return mid;
    }

    /**
     * 筆圧補正
     *
     * @param p 点
     */
    private void clampPressure(FloatVector3 p) {
        // Only raises z to the floor, leaving higher pressures unchanged, and never touches x or
        // y.
        if (p.z < minPressure) p.z = minPressure; // 最小筆圧補正
    }

    /**
     * 最初の１区間を描く
     */
    private void drawFirstSegment() {
        // Used by onTouchUp when the stroke has exactly two points. Nothing was drawn during the
        // moves, so one straight piece between them is the whole stroke.
        int size = points.size();
        FloatVector3 p1 = points.get(size - 2);
        FloatVector3 p2 = points.get(size - 1);
        List<FloatVector3> seg = new ArrayList<>();
        seg.add(p1);
        seg.add(p2);
        float length = getSettings().brushEngine.polylineLength(seg);
        // The piece's length is queued as the stroke's last distance before the draw command is
        // queued.
        getCanvasView().secondThread.enqueueSetStrokeLastDistance(stroke, length);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg);
    }

    /**
     * ３点目から描く
     */
    private void drawSecondSegment() {
        // Used by onTouchUp with exactly three points, when onTouchMove has drawn nothing yet. It
        // queues the whole stroke as a straight lead-in to the first midpoint, a bend through p2
        // between both midpoints, and a straight tail to the last point.
        int size = points.size();
        FloatVector3 p1 = points.get(size - 3);
        FloatVector3 p2 = points.get(size - 2);
        FloatVector3 p3 = points.get(size - 1);
        FloatVector3 mid1 = midpoint(p1, p2);
        FloatVector3 mid2 = midpoint(p2, p3);
        List<FloatVector3> seg1 = new ArrayList<>();
        seg1.add(p1);
        seg1.add(mid1);
        List<FloatVector3> seg2 = new ArrayList<>();
        seg2.add(mid1);
        seg2.add(p2);
        seg2.add(mid2);
        List<FloatVector3> seg3 = new ArrayList<>();
        seg3.add(mid2);
        seg3.add(p3);
        float length1 = getSettings().brushEngine.polylineLength(seg1);
        float length2 = getSettings().brushEngine.polylineLength(seg2);
        float length3 = getSettings().brushEngine.polylineLength(seg3);
        // The sum of all three piece lengths is queued before the draw commands.
        getCanvasView().secondThread.enqueueSetStrokeLastDistance(stroke, length1 + length2 + length3);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg1);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg2);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg3);
    }

    /**
     * ４点目以降から描く
     */
    private void drawCurveSegment() {
        // Used by onTouchUp when four or more points exist. It continues from the last midpoint
        // that onTouchMove reached, mid(p1,p2), and draws through to the lifted point p4.
        int size = points.size();
        FloatVector3 p1 = points.get(size - 4);
        FloatVector3 p2 = points.get(size - 3);
        FloatVector3 p3 = points.get(size - 2);
        FloatVector3 p4 = points.get(size - 1);
        // onTouchMove averages each point with its neighbours only when a successor arrives, so
        // the point before the lifted one still needs it; for example (0,0), (3,3), (6,0) turns
        // the middle into (3,1).
        p3.x = (p2.x + p3.x + p4.x) / 3.0f;
        p3.y = (p2.y + p3.y + p4.y) / 3.0f;
        p3.z = (p2.z + p3.z + p4.z) / 3.0f;
        // mid2 and mid3 use the averaged p3, matching how onTouchMove computes its midpoints.
        FloatVector3 mid1 = midpoint(p1, p2);
        FloatVector3 mid2 = midpoint(p2, p3);
        FloatVector3 mid3 = midpoint(p3, p4);
        List<FloatVector3> seg0 = null;
        // With exactly four points no move reached the drawing branch, so the straight lead-in
        // from the first point must also be drawn here; with more points it was already queued.
        if (size == 4) {
            seg0 = new ArrayList<>();
            seg0.add(p1);
            seg0.add(mid1);
        }
        List<FloatVector3> seg1 = new ArrayList<>();
        seg1.add(mid1);
        seg1.add(p2);
        seg1.add(mid2);
        List<FloatVector3> seg2 = new ArrayList<>();
        seg2.add(mid2);
        seg2.add(p3);
        seg2.add(mid3);
        List<FloatVector3> seg3 = new ArrayList<>();
        seg3.add(mid3);
        seg3.add(p4);
        float length0 = getSettings().brushEngine.polylineLength(seg0);
        float length1 = getSettings().brushEngine.polylineLength(seg1);
        float length2 = getSettings().brushEngine.polylineLength(seg2);
        float length3 = getSettings().brushEngine.polylineLength(seg3);
        // The combined length of every piece queued below is set first.
        getCanvasView().secondThread.enqueueSetStrokeLastDistance(stroke, length0 + length1 + length2 + length3);
        if (seg0 != null) {
            getCanvasView().secondThread.enqueueDrawStroke(stroke, seg0);
        }
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg1);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg2);
        getCanvasView().secondThread.enqueueDrawStroke(stroke, seg3);
    }

    /**
     * ストロークを開始する
     *
     * @param toolType　ツール種別
     * @param useTilt　ペンの焼き付けを使うか
     */
    public void beginStroke(BrushSettings3.ToolType toolType, boolean useTilt) {

        // Resets whatever the previous stroke left before any field is filled.
        stroke.clear();

        BrushSettings3 settings = getDrawCanvas().brushStore.getBrush(toolType);
        PaintState paintState = getDrawCanvas().brushStore.getPalette();
        stroke.toolType = toolType; // ツール種別
        stroke.size = settings.size; // サイズ
        stroke.color = settings.color; // 色
        stroke.opacity = settings.opacity; // 不透明度
        // The tint comes from the palette rather than the brush, and its alpha is forced to 255.
        stroke.tint.setRgbAlpha(paintState.getSettings(), 255);
        // Seed is in 0–999; initialSeed keeps the starting value alongside it.
        stroke.seed = getSettings().random.nextInt(1000); // 乱数シード
        stroke.initialSeed = stroke.seed; // 乱数初期シード
        stroke.imagePath = settings.imagePath; // 画像のパス
        stroke.sheetNo = getLayer().sheetNo; // シート番号
        stroke.layerId = getLayerState().layerIndex; // レイヤーインデックス
        // Starts every stroke with an identity transform: scale 1 and no rotation or offset.
        stroke.scale = 1.0f; // 拡大率
        stroke.rotation = 0.0f; // 回転量
        stroke.offsetX = 0.0f; // 移動量Ｘ
        stroke.offsetY = 0.0f; // 移動量Ｙ
        stroke.offsetZ = 0.0f; // 移動量Ｚ

        // The brush's own stamp material, looked up by image path; it may be null.
        MaterialLoader material = getSettings().materialLoader.findItem(stroke.imagePath,
                MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);

        if (useTilt) {
            // When tilt is requested and the material names a tilt stamp, the image path becomes
            // "<iconName>_<TiltStampId>". If that stamp exists, its "Type" index picks the tool
            // type and the size is fixed at 30. If it does not exist, material becomes null and
            // the property copy below is skipped.
            if (material != null && material.properties.contains("TiltStampId")) {
                String tiltId = material.properties.getString("TiltStampId");
                String stampId = String.format("%s_%s", material.iconName, tiltId);
                stroke.imagePath = stampId;
                material = getSettings().materialLoader.findItem(stroke.imagePath, MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);
                if (material != null) {
                    stroke.toolType = BrushSettings3.ToolType.values()[material.properties.getInt("Type")];
                    stroke.size = 30;
                }
            } else {
                // Without a tilt stamp the stroke falls back to the normal slot bitmap below.
                useTilt = false;
            }
        }

        if (material != null) {
            // Copies every per-material brush behaviour as an integer. When material is null these
            // keep whatever clear() set.
            stroke.iriNuki = material.properties.getInt("IriNuki");
            stroke.pressSize = material.properties.getInt("PressSize");
            stroke.pressOpaque = material.properties.getInt("PressOpaque");
            stroke.minWidth = material.properties.getInt("MinWidth");
            stroke.applyFore = material.properties.getInt("ApplyFore");
            stroke.brushInterval = material.properties.getInt("BrushInterval");
            stroke.brushAlong = material.properties.getInt("BrushAlong");
            stroke.brushRandom = material.properties.getInt("BrushRandom");
            stroke.scatterStrength = material.properties.getInt("ScatterStrength");
            stroke.particleSize = material.properties.getInt("ParticleSize");
            stroke.particleRandom = material.properties.getInt("ParticleRandom");
            stroke.particleOpaque = material.properties.getInt("ParticleOpaque");
            stroke.iriNukiType = material.properties.getInt("IriNukiType");
            stroke.iri = material.properties.getInt("Iri");
            stroke.nuki = material.properties.getInt("Nuki");
        }
        // Per-axis resolution correction taken from the layer's scale ratio.
        FloatPoint scaleRatio = getLayer().getScaleRatio();
        stroke.scaleX = scaleRatio.x; // 解像度補正値Ｘ
        stroke.scaleY = scaleRatio.y; // 解像度補正値Ｙ

        if (!useTilt) {
            // Normal case: the brush slot's bitmap, composited into a square of the brush
            // setting's size.
            Bitmap bitmap = getDrawCanvas().brushStore.getSlot(toolType).layerBitmap; // ペンの形
            stroke.bitmap = KKG.composite(bitmap, new FloatSize(settings.size, settings.size));
        } else {
            // Tilt case: the head bitmap of the tilt stamp is rendered, composited at stroke.size,
            // and the temporary canvas is released right after.
            BitmapCanvas canvas = getSettings().brushEngine.createBrush(
                    stroke.toolType, stroke.imagePath,
                    100, 255, settings.opacity, 100, 0, BrushSettings3.BrushPart.Head);
            stroke.bitmap = KKG.composite(canvas.getBitmap(), new FloatSize(stroke.size, stroke.size));
            canvas.release();
        }
    }

    /**
     * 描画開始の処理
     *
     * @param mode　タッチモード
     * @param states　タッチしている指の情報
     */
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] states) {
        // Only single-touch mode draws; every other mode is passed to the hand tool unchanged.
        if (mode == CanvasView.TouchMode.Single) {
            // Cleared even on a hidden layer, so onTouchMove never sees stale points.
            points.clear();
            if (getLayerState().visible) {
                drawing = true;
                correctHandShake = Preferences.getBoolean(getActivity().getApplication(), "CorrectHandShake");
                boolean useTilt = false;
                if (getCanvasView().stylusTilt) { // 傾き
                    // Converts stylusTiltAngle from degrees to radians; for example 45 gives about
                    // 0.785. Tilt is used when the first state's pressure exceeds that value.
                    double threshold = 1.5707963267948966 * getCanvasView().stylusTiltAngle / 90.0; // 傾きの閾値をラジアンに変換する
                    if (states[0].pressure > threshold) {
                        useTilt = true; // ペンの焼き付けを使う
                    }
                }
                // Must run before the MinPress lookup, because beginStroke may replace
                // stroke.imagePath with the tilt stamp's id.
                beginStroke(getToolMode(), useTilt);
                // Reset to 0 so that a material without "MinPress" clamps nothing.
                minPressure = 0.0f;
                MaterialLoader material = getSettings().materialLoader.findItem(stroke.imagePath,
                        MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);
                if (material != null) {
                    if (material.properties.contains("MinPress")) {
                        minPressure = material.properties.getInt("MinPress") / 100.0f;
                    }
                }
                FloatVector3 p1 = new FloatVector3(states[0].position);
                clampPressure(p1);
                points.add(p1);
                // Selection animation is paused while drawing and turned back on in onTouchUp.
                getLayer().selection.animated = false;
                // Queued after the first point is recorded and with no completion callback.
                getCanvasView().secondThread.enqueueBeginStroke(stroke, (CallbackHolder) null);
            } else {
                // Hidden layer: nothing is drawn, and only the time is recorded for the toast in
                // onTouchMove.
                startTime = System.currentTimeMillis();
            }
        } else {
            getHandTool().onTouchDown(mode, states);
        }
    }

    /**
     * 点を追加する
     *
     * @param mode　タッチモード
     * @param states　タッチしている指の情報
     */
    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] states) {
        if (mode == CanvasView.TouchMode.Single) {
            if (!drawing) {
                // startTime is nonzero only after a touch-down on a hidden layer.
                if (startTime != 0) {
                    if (System.currentTimeMillis() - startTime > 500) {
                        // トーストを表示する
                        getCanvasView().getToastView().enqueueShow(KKToastView.Theme.Dark, KKToastView.Position.Upper,
                                getCanvasView().getResources().getString(R.string.label_not_ly_tool_op), 3000);
                        startTime = 0;
                    }
                }
                // Every move of a non-drawing single touch stops here.
                return;
            }
            FloatVector3 p1 = new FloatVector3(states[0].position);
            clampPressure(p1); // 最小筆圧補正
            // 補正値が設定されている場合
            if (correctHandShake) {
                // 手ぶれ補正
                FloatVector3 p2 = points.get(points.size() - 1);
                float dx = p2.x - p1.x;
                float dy = p2.y - p1.y;
                float lineLength = (float) Math.sqrt(dx * dx + dy * dy);
                if (lineLength < 3.0f) return;
            }
            points.add(p1);
            int size = points.size();
            // Once three points exist, the previous point is replaced in place by the average of
            // itself and both neighbours, smoothing jitter before it is drawn.
            if (size >= 3) {
                FloatVector3 p2 = points.get(size - 3);
                FloatVector3 p3 = points.get(size - 2);
                FloatVector3 p4 = points.get(size - 1);
                p3.x = (p2.x + p3.x + p4.x) / 3.0f;
                p3.y = (p2.y + p3.y + p4.y) / 3.0f;
                p3.z = (p2.z + p3.z + p4.z) / 3.0f;
            }
            // From the fourth point on, each move queues a curve through points[size-3] bounded by
            // its two midpoints, stopping at mid(p2,p3). The next move or onTouchUp continues from
            // there.
            if (size >= 4) {
                // キューへ描画指示を送信する
                FloatVector3 p1a = points.get(size - 4);
                FloatVector3 p2 = points.get(size - 3);
                FloatVector3 p3 = points.get(size - 2);
                FloatVector3 mid1 = midpoint(p1a, p2);
                FloatVector3 mid2 = midpoint(p2, p3);
                // Only the first time the drawing branch runs does it also queue the straight
                // lead-in from the first point.
                if (size == 4) {
                    List<FloatVector3> seg1 = new ArrayList<>();
                    seg1.add(p1a);
                    seg1.add(mid1);
                    getCanvasView().secondThread.enqueueDrawStroke(stroke, seg1);
                }
                List<FloatVector3> seg2 = new ArrayList<>();
                seg2.add(mid1);
                seg2.add(p2);
                seg2.add(mid2);
                getCanvasView().secondThread.enqueueDrawStroke(stroke, seg2);
            }
        } else {
            getHandTool().onTouchMove(mode, states);
        }
    }

    /**
     * 描画終了の処理
     *
     * @param mode　タッチモード
     * @param states　タッチしている指の情報
     */
    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] states) {
        if (mode == CanvasView.TouchMode.Single) {
            // A lift after a touch-down on a hidden layer draws nothing.
            if (!drawing) return;
            FloatVector3 p1 = new FloatVector3(states[0].position);
            clampPressure(p1); // 最小筆圧補正
            points.add(p1);
            // Picks the tail by point count: two points draw one straight piece, three points draw
            // the whole three-piece stroke, and four or more finish the curve.
            switch (points.size()) {
                case 2:
                    drawFirstSegment();
                    break;
                case 3:
                    drawSecondSegment();
                    break;
                default:
                    drawCurveSegment();
                    break;
            }

            // Copies the points into the stroke before the end is queued.
            stroke.points = points.toArray(new FloatVector3[0]);

            // Points and stroke are cleared in this callback rather than immediately.
            getCanvasView().secondThread.enqueueEndStroke(stroke, new CallbackHolder(null) {
                @Override
                public void handle(Object value) {
                    points.clear();
                    stroke.clear();
                }
            });

            getLayer().selection.animated = true;

            // Cleared right away, so the next touch-down can start a stroke while the end is still
            // queued.
            drawing = false;
        } else {
            getHandTool().onTouchUp(mode, states);
        }
    }

    /**
     * 他の指がついたままペンタッチを離した場合の処理
     *
     * @param mode　タッチモード
     * @param states　タッチしている指の情報
     */
    @Override
    public void onTouchEnd(CanvasView.TouchMode mode, StrokeState[] states) {
        // Lifting the pen while another finger stays down ends the stroke exactly as a normal lift
        // does.
        onTouchUp(mode, states);
    }

    /**
     * @param mode       タッチモード
     * @param states     タッチしている指の情報
     * @see BaseTool#onTouchCancel(CanvasView.TouchMode, StrokeState[])
     */
    @Override
    public void onTouchCancel(CanvasView.TouchMode mode, StrokeState[] states) {
        // Only an active stroke is interrupted. Its callback logs and clears points and stroke,
        // while drawing is cleared right away.
        if (drawing) {
            getCanvasView().secondThread.enqueueInterruptStroke(stroke, new CallbackHolder(null) {
                @Override
                public void handle(Object value) {
                    Utils.logMessage("PenTool", "*************** Draw Interrupt ***************");
                    points.clear();
                    stroke.clear();
                }
            });
            drawing = false;
        }
    }

    @Override
    public boolean needsSnapshot() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public boolean isDrawTool() {
        return true;
    }

    @Override
    public void reset() {
        // Clears immediately, without queueing anything on the second thread.
        points.clear();
        stroke.clear();
    }

    @Override
    public boolean isPreviewable() {
        return true;
    }

    @Override
    public boolean isSelectionAllowed(boolean isLongPressed) {
        return true;
    }

    /**
     * ペンツール
     *
     * @param view　所有者
     */
    @Override
    public void attach(CanvasView view) {
        // Subclasses call this and then overwrite toolId, as PencilTool does.
        super.attach(view);
        toolId = ToolManager.ToolId.Pen; // ペン
    }

    /**
     * @see BaseTool#getToolMode()
     */
    @Override
    public BrushSettings3.ToolType getToolMode() {
        // Chooses which brush settings and slot bitmap onTouchDown's beginStroke loads.
        return BrushSettings3.ToolType.Pen;
    }
}
