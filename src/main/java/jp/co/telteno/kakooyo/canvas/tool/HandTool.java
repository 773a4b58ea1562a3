/*
 * Pans and pinch-zooms the canvas viewport; the other tools forward multi-touch events here. Down
 * saves the viewport as startRect and sets pinchCenter to the finger, or to the two-finger
 * midpoint along with the starting span. Each move rebuilds the viewport from startRect: a pan
 * offset, or a scale about pinchCenter by the span ratio, kept between limits based on canvas size
 * times baseZoom and shifted by how far the midpoint has drifted. Up hides the zoom toast, resumes
 * the selection animation and, if clampViewport reports a clamp, queues a binder rect adjustment.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * 手の平ツール
 */
public class HandTool extends BaseTool {

    /**
     * Finger distance at pinch start, kept at least 1 so the zoom ratio never divides by zero.
     */
    private float startSpan;
    /**
     * Display density from attach; zoom 1.0 means viewport width equals canvas width times this
     * value.
     */
    private float baseZoom;
    /**
     * Viewport at touch down; every move is computed from it rather than step by step, so errors
     * do not build up.
     */
    private FloatRect startRect = new FloatRect();
    /**
     * Anchor for the gesture: the finger for a pan, the starting midpoint for a pinch.
     */
    private FloatPoint pinchCenter = new FloatPoint();
    
    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_hand;
    }
    
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] pointers) {
        startRect.set(getCanvasView().viewport);

        Sheet sheet = getLayer();
        if (sheet != null) {
            sheet.selection.animated = false;
        }

        if (mode == CanvasView.TouchMode.Single) {
            // Single-finger pan measures later moves from this point.
            pinchCenter.set(pointers[0].tilt);
        } else {
            getCanvasView().getToastView().enqueueShow(
                    KKToastView.Theme.Dark,
                    KKToastView.Position.Upper,
                    formatZoom(), 3000);
            FloatPoint p0 = pointers[0].tilt;
            FloatPoint p1 = pointers[1].tilt;
            pinchCenter.set((p0.x+p1.x)/2, (p0.y+p1.y)/2);
            float dx = p1.x - p0.x;
            float dy = p1.y - p0.y;
            startSpan = (float) Math.sqrt(dx * dx + dy * dy);
            if (startSpan < 1.0f) {
                startSpan = 1.0f;
            }
        }
    }

    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] pointers) {
        if (mode == CanvasView.TouchMode.Single) {
            float dx = pointers[0].tilt.x - pinchCenter.x;
            float dy = pointers[0].tilt.y - pinchCenter.y;
            // Panning moves only left and top; the viewport size stays the same.
            getCanvasView().viewport.left = startRect.left + dx;
            getCanvasView().viewport.top = startRect.top + dy;
            getCanvasView().layoutViews();
        } else {
            FloatPoint p0 = pointers[0].tilt;
            FloatPoint p1 = pointers[1].tilt;
            FloatPoint span = new FloatPoint((p0.x+p1.x)/2, (p0.y+p1.y)/2);
            float zoom;
            float dx = p1.x - p0.x;
            float dy = p1.y - p0.y;
            float fSpan = (float) Math.sqrt(dx * dx + dy * dy);
            if (fSpan < 1.0f) {
                fSpan = 1.0f;
            }
            // Scale relative to the pinch start; e.g. span 100 → 200 gives zoom 2.
            zoom = fSpan / this.startSpan;

            float left = startRect.left;
            float right = startRect.left + startRect.width;
            float top = startRect.top;
            float bottom = startRect.top + startRect.height;
            // Scaling the edges about pinchCenter keeps that point fixed on screen; e.g. left 0,
            // centre 100, zoom 2 gives left −100.
            left = (left - pinchCenter.x) * zoom + pinchCenter.x;
            right = (right - pinchCenter.x) * zoom + pinchCenter.x;
            top = (top - pinchCenter.y) * zoom + pinchCenter.y;
            bottom = (bottom - pinchCenter.y) * zoom + pinchCenter.y;

            FloatRect restRect = new FloatRect(left, top, right - left, bottom - top);
            boolean isLargeScreen = getCanvasView().getActivity().isPad;
            FloatSize canvasSize = getCanvasView().canvasInfo.canvasSize;

            // maxW and maxH are the viewport size at zoom 1.0; the upper limit is 8 times that,
            // e.g. canvas width 1000 at density 2 gives 2000 and a cap of 16000.
            float maxW = canvasSize.width * baseZoom;
            float maxH = canvasSize.height * baseZoom;
            final float maxRange = 8.0f;
            float maxW2 = maxW * maxRange;
            float maxH2 = maxH * maxRange;
            // 拡大の上限
            if (maxW2 < restRect.width || maxH2 < restRect.height) {
                // When clamped, the rect is rebuilt at exactly the limit size, keeping pinchCenter
                // at the same fraction of the rect as in startRect; both width and height take
                // limit values even if only one exceeded.
                float ofsX = ((pinchCenter.x - startRect.left) / startRect.width) * maxW2;
                float ofsY = ((pinchCenter.y - startRect.top) / startRect.height) * maxH2;
                left = -ofsX + pinchCenter.x;
                right = maxW2-ofsX + pinchCenter.x;
                top = -ofsY + pinchCenter.y;
                bottom = maxH2-ofsY + pinchCenter.y;
                restRect.set(left, top, right - left, bottom - top);
            }

            // 縮小の下限
            final float minRange = isLargeScreen ? 0.5f : 0.25f;
            float minW = maxW * minRange;
            float minH = maxH * minRange;
            if (restRect.width < minW || restRect.height < minH) {
                float ofsX = ((pinchCenter.x - startRect.left) / startRect.width) * minW;
                float ofsY = ((pinchCenter.y - startRect.top) / startRect.height) * minH;
                left = -ofsX + pinchCenter.x;
                right = minW-ofsX + pinchCenter.x;
                top = -ofsY + pinchCenter.y;
                bottom = minH-ofsY + pinchCenter.y;
                restRect.set(left, top, right - left, bottom - top);
            }

            // Adds the midpoint drift so a pinch also pans with the fingers.
            float ofsX = span.x - pinchCenter.x;
            float ofsY = span.y - pinchCenter.y;
            getCanvasView().viewport.set(
                    restRect.left + ofsX,
                    restRect.top + ofsY,
                    restRect.width,
                    restRect.height);
            getCanvasView().layoutViews();

            getCanvasView().getToastView().enqueueShow(
                    KKToastView.Theme.Dark,
                    KKToastView.Position.Upper,
                    formatZoom(), 3000);
        }
    }

    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] pointers) {
        // The zoom toast is hidden only after a multi-touch gesture.
        if (mode != CanvasView.TouchMode.Single) {
            getCanvasView().getToastView().hideToast();
        }
        // Selection animation resumes only when no edit target is active.
        if (getCanvasView().editTarget == CanvasView.EditTarget.None) {
            Sheet sheet = getLayer();
            if (sheet != null) {
                sheet.selection.animated = true;
            }
        }

        FloatRect restRect = new FloatRect();
        // clampViewport fills restRect and reports whether the viewport was out of range; only
        // then is the second thread asked to adjust from the current viewport to restRect.
        boolean isClamped = getCanvasView().clampViewport(restRect, getCanvasView().frame);
        if (isClamped) {
            getCanvasView().secondThread.enqueueAdjustBinderRect(getCanvasView().viewport, restRect);
        }
    }

    @Override
    public void onTouchEnd(CanvasView.TouchMode mode, StrokeState[] pointers) {
        onTouchUp(mode, pointers);
    }

    /**
     * Cancel leaves the viewport where the gesture put it.
     */
    @Override
    public void onTouchCancel(CanvasView.TouchMode mode, StrokeState[] pointers) {
    }

    public String formatZoom() {
        FloatSize canvasSize = getCanvasView().canvasInfo.canvasSize;
        // Zoom shown relative to baseZoom; e.g. viewport width 3000, canvas 1000, density 2 gives
        // "1.50".
        float zoom = getCanvasView().viewport.width / canvasSize.width;
        zoom /= baseZoom;
        return String.format("%s %.2f", getCanvasView().getResources().getString(R.string.label_zoom), zoom);
    }
    
    /**
     * 対応ツール
     */
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Hand;
        // baseZoom is set here, so attach must run before any move or formatZoom call.
        baseZoom = getActivity().density;
    }

}
