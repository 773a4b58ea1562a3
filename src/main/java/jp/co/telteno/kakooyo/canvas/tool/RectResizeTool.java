/*
 * Lets a single finger move or resize the stamp held by the canvas's selection handles. A touch
 * down, only while the draw canvas has a placeModalRef, hit-tests the handles in render
 * coordinates. On a hit it snapshots the touch point, the item's bounds, the rotation and the
 * handle index. Each move rebuilds the bounds from that snapshot: by a plain offset for index 0,
 * or through resizeRect for the others, which uses constrainPoint to slide the finger along the
 * handle's axis and scaleRectAround to build the new rect. Touch up ends the drag, and any touch
 * mode other than Single goes to the hand tool.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.model.StrokeState;

public class RectResizeTool extends BaseTool {
    /**
     * Lower length bound for resizing. Every resizeRect case passes only its height to
     * constrainPoint, so the 16 applies to corner and edge drags alike.
     */
    private static final FloatSize MIN_SIZE = new FloatSize(16.0f, 16.0f);
    /**
     * Index from hitTestHandle at touch down: 0 means move, 1–8 a resize handle.
     */
    private int handleIndex;
    /**
     * Rotation, startPoint and originalRect are captured together at touch down and stay fixed
     * during a drag. Every move is therefore computed from the same base rather than from the
     * previous move's result.
     */
    private int rotation;
    private FloatPoint startPoint = new FloatPoint();
    private FloatRect originalRect = new FloatRect();

    /**
     * Z component of the cross product of (p1 - p0) and (p2 - p0). Its sign tells which side of
     * the directed line p0→p1 the point p2 lies on, and it is zero when the three points are
     * collinear.
     */
    private float cross(FloatPoint p0, FloatPoint p1, FloatPoint p2) {
        return (p1.x - p0.x) * (p2.y - p0.y) - (p1.y - p0.y) * (p2.x - p0.x);
    }

    /**
     * Projects projTo onto the line from startCorner through projFrom, then clamps how far the
     * result may lie from startCorner, so a dragged handle only slides along its own axis.
     * keepCenter selects the corner rule, which checks both side lengths measured against the
     * startCorner→endCorner line instead of the plain distance used for edges. A projection that
     * lands on the other side of that line from projFrom counts as reversed and is pulled back to
     * minLen.
     */
    private FloatPoint constrainPoint(FloatPoint startCorner, FloatPoint endCorner, FloatPoint projFrom, // 基点、方向を表す。向きを持つ線分をつくる
            FloatPoint projTo, // 移動先
            float minLen, float maxLen, boolean keepCenter) {
        // With no direction to project along, the anchor itself is returned; the calling case then
        // measures a zero length and gets a zero scale.
        if (startCorner.equalsPoint(projFrom)) {
            return startCorner;
        }
        FloatPoint projectOn = new FloatPoint(); // 座標移動したい点を線分に投影した点

        // Vertical and horizontal direction lines are handled separately: a vertical line would
        // divide by zero in the slope, and a horizontal one in -1/a0.
        if (startCorner.x == projFrom.x) {
            projectOn.x = startCorner.x;
            projectOn.y = projTo.y;
        } else if (startCorner.y == projFrom.y) {
            projectOn.x = projTo.x;
            projectOn.y = startCorner.y;
        } else {
            // General case: the direction line is y = a0·x + b0, and the perpendicular through
            // projTo has slope -1/a0; solving both line equations gives their intersection. E.g.
            // startCorner (0,0), projFrom (100,50), projTo (200,100): a0 = 0.5, b0 = 0, a1 = -2, x
            // = (100 + 400) / 2.5 = 200, y = 100.
            float a0 = (projFrom.y - startCorner.y) / (projFrom.x - startCorner.x);
            float b0 = startCorner.y - startCorner.x * a0;
            float a1 = -1 / a0;
            projectOn.x = (projTo.y - a1 * projTo.x - b0) / (a0 - a1);
            projectOn.y = a0 * projectOn.x + b0;
        }

        boolean reversed = false;
        // Corner rule: foot is where projectOn drops onto the startCorner→endCorner line.
        // footMoveVecLen2 is therefore the new extent along that line, and projectedVecLen the
        // extent across it.
        if (keepCenter) {
            FloatPoint foot = new FloatPoint();
            if (startCorner.x == endCorner.x) {
                foot.x = startCorner.x;
                foot.y = projectOn.y;
            } else if (startCorner.y == endCorner.y) {
                foot.x = projectOn.x;
                foot.y = startCorner.y;
            } else {
                float endA = (endCorner.y - startCorner.y) / (endCorner.x - startCorner.x);
                float endB = startCorner.y - startCorner.x * endA;
                float perpA = -1 / endA;
                foot.x = (projectOn.y - perpA * projectOn.x - endB) / (endA - perpA);
                foot.y = endA * foot.x + endB;
            }

            // endFromVecLen and startEndVecLen are original lengths. They turn minLen or maxLen
            // into a fraction of the startCorner→projFrom vector when a clamp is needed.
            float endFromVecLen = (float) Math
                    .sqrt((projFrom.x - endCorner.x) * (projFrom.x - endCorner.x)
                            + (projFrom.y - endCorner.y) * (projFrom.y - endCorner.y));
            float projectedVecLen = (float) Math
                    .sqrt((projectOn.x - foot.x) * (projectOn.x - foot.x) + (projectOn.y - foot.y) * (projectOn.y - foot.y));
            float footMoveVecLen2 = (float) Math.sqrt((foot.x - startCorner.x) * (foot.x - startCorner.x)
                    + (foot.y - startCorner.y) * (foot.y - startCorner.y));
            float startEndVecLen = (float) Math
                    .sqrt((endCorner.x - startCorner.x) * (endCorner.x - startCorner.x)
                            + (endCorner.y - startCorner.y) * (endCorner.y - startCorner.y));

            // reversed is true when projectOn has crossed the startCorner→endCorner line to the
            // side opposite projFrom, judged by comparing the signs of the two cross products.
            float cross0 = cross(startCorner, endCorner, projFrom);
            float cross1 = cross(startCorner, endCorner, projectOn);
            reversed = Utils.sign(cross0) != Utils.sign(cross1);

            FloatPoint p0 = new FloatPoint();
            // The shorter of the two extents is held to at least minLen and the longer to at most
            // maxLen, and any clamped point lies along startCorner→projFrom. Continuing the
            // example with endCorner (100,0): foot is (200,0), across is 100, along is 200, not
            // reversed. With maxLen 150 the result is p1 = (0,0) + (100,50)·150/100 = (150,75).
            if (projectedVecLen < footMoveVecLen2) {
                p0.x = startCorner.x + (projFrom.x - startCorner.x) * minLen / endFromVecLen;
                p0.y = startCorner.y + (projFrom.y - startCorner.y) * minLen / endFromVecLen;

                FloatPoint result = reversed || projectedVecLen < minLen ? p0 : projectOn;

                FloatPoint p1 = new FloatPoint();
                p1.x = startCorner.x + (projFrom.x - startCorner.x) * maxLen / startEndVecLen;
                p1.y = startCorner.y + (projFrom.y - startCorner.y) * maxLen / startEndVecLen;
                // The maxLen test is returned last, so when it fires it overrides the minLen
                // choice.
                return footMoveVecLen2 > maxLen ? p1 : result;
            } else {
                p0.x = startCorner.x + (projFrom.x - startCorner.x) * minLen / startEndVecLen;
                p0.y = startCorner.y + (projFrom.y - startCorner.y) * minLen / startEndVecLen;
                FloatPoint result;
                if (reversed || footMoveVecLen2 < minLen) {
                    result = p0;
                } else {
                    result = projectOn;
                }

                FloatPoint p1 = new FloatPoint();
                p1.x = startCorner.x + (projFrom.x - startCorner.x) * maxLen / endFromVecLen;
                p1.y = startCorner.y + (projFrom.y - startCorner.y) * maxLen / endFromVecLen;
                return projectedVecLen > maxLen ? p1 : result;
            }
        } else {
            // Edge rule: only the distance from startCorner is clamped, with maxLen checked first.
            // E.g. startCorner (0,0), projFrom (0,100), endCorner (50,0): projTo (30,250) projects
            // to (0,250) and becomes (0,200) with maxLen 200. projTo (5,-20) projects to (0,-20),
            // is reversed, and becomes (0,16) with minLen 16.
            float cross0 = cross(startCorner, endCorner, projFrom);
            float cross1 = cross(startCorner, endCorner, projectOn);
            reversed = Utils.sign(cross0) != Utils.sign(cross1);

            float fromVecLen = (float) Math
                    .sqrt((projFrom.x - startCorner.x) * (projFrom.x - startCorner.x)
                            + (projFrom.y - startCorner.y) * (projFrom.y - startCorner.y));
            float projectedVecLen = (float) Math.sqrt((projectOn.x - startCorner.x) * (projectOn.x - startCorner.x)
                    + (projectOn.y - startCorner.y) * (projectOn.y - startCorner.y));

            // newPos is the same object as projectOn, so the clamps overwrite it in place before
            // it is returned.
            FloatPoint newPos = projectOn;
            if (projectedVecLen > maxLen) {
                newPos.x = startCorner.x + (projFrom.x - startCorner.x) * maxLen / fromVecLen;
                newPos.y = startCorner.y + (projFrom.y - startCorner.y) * maxLen / fromVecLen;
            } else if (reversed || projectedVecLen < minLen) {
                newPos.x = startCorner.x + (projFrom.x - startCorner.x) * minLen / fromVecLen;
                newPos.y = startCorner.y + (projFrom.y - startCorner.y) * minLen / fromVecLen;
            }
            return newPos;
        }
    }

    /**
     * Builds a new rect from originalRect's width and height times scaleX and scaleY, centred on
     * center; originalRect's position is not used. E.g. 100×60 with scaleX 2, scaleY 1 and center
     * (50,30) gives left -50, top 0, width 200, height 60.
     */
    private FloatRect scaleRectAround(FloatRect originalRect, float scaleX, float scaleY, FloatPoint center) {
        float halfW = originalRect.width / 2;
        float halfH = originalRect.height / 2;

        float left = center.x - halfW * scaleX;
        float top = center.y - halfH * scaleY;
        float right = center.x + halfW * scaleX;
        float bottom = center.y + halfH * scaleY;

        return new FloatRect(left, top, right - left, bottom - top);
    }

    // Odd handles are corners and scale uniformly; even handles are edges and scale along one axis.
    private FloatRect resizeRect(
            FloatRect rect,
            int rotation,
            int handle,
            FloatPoint pt,
            FloatSize minSize,
            FloatSize maxSize) {
        // The result is built in a copy. Handle 0 and any index outside 1–8 return that copy with
        // the original bounds.
        FloatRect rect3 = new FloatRect(rect);
        // Each case takes its fixed anchor and the handle's starting point from the corner points
        // that Utils.transformCorners returns for rect and rotation.
        FloatPoint[] corners = Utils.transformCorners(rect, rotation, null);
        FloatRect scaledRect;
        FloatPoint pt3;
        FloatPoint scale;
        switch (handle) {
            default:
            case 0:
                return rect3;
            // Corner drag: corners[2] is the anchor and corners[0] the handle's start. The scale
            // is the constrained anchor-to-point length over the original one, and the rect is
            // re-centred on their midpoint, so the anchor keeps its place when the two are
            // opposite corners.
            case 1: {
                FloatPoint pt0 = corners[0];
                FloatPoint pt2 = corners[2];
                FloatPoint pt4 = corners[3];

                pt3 = constrainPoint(pt2, pt4, pt0, pt, minSize.height, maxSize.height, true);
                float originalHeight = (float) Math.sqrt((pt0.x - pt2.x) * (pt0.x - pt2.x) + (pt0.y - pt2.y) * (pt0.y - pt2.y));
                float handleMoveVecWidth = (float) Math
                        .sqrt((pt3.x - pt2.x) * (pt3.x - pt2.x) + (pt3.y - pt2.y) * (pt3.y - pt2.y));
                float scaleHeight = handleMoveVecWidth / originalHeight;
                scale = new FloatPoint((pt3.x - pt2.x) / 2.0f + pt2.x, (pt3.y - pt2.y) / 2.0f + pt2.y);
                scaledRect = scaleRectAround(rect, scaleHeight, scaleHeight, scale);
                break;
            }
            // Edge drag: pt0, the midpoint of corners 2 and 3, stays; pt1, the midpoint of corners
            // 0 and 1, moves, and only the height scales. E.g. with midpoints 60 apart and the
            // constrained point 90 from pt0, scaleHeight is 1.5 and the centre sits 45 from pt0.
            case 2: {
                FloatPoint pt0 = new FloatPoint((corners[2].x + corners[3].x) / 2.0f, (corners[2].y + corners[3].y) / 2.0f);
                FloatPoint pt1 = new FloatPoint((corners[0].x + corners[1].x) / 2.0f, (corners[0].y + corners[1].y) / 2.0f);
                FloatPoint pt2 = constrainPoint(pt0, corners[2], pt1, pt, minSize.height, maxSize.height, false);

                float originalHeight = (float) Math.sqrt((pt1.x - pt0.x) * (pt1.x - pt0.x) + (pt1.y - pt0.y) * (pt1.y - pt0.y));
                float handleMoveVecWidth = (float) Math
                        .sqrt((pt2.x - pt0.x) * (pt2.x - pt0.x) + (pt2.y - pt0.y) * (pt2.y - pt0.y));
                float scaleHeight = handleMoveVecWidth / originalHeight;

                pt3 = new FloatPoint((pt2.x - pt0.x) / 2.0f + pt0.x, (pt2.y - pt0.y) / 2.0f + pt0.y);
                scaledRect = scaleRectAround(rect, 1.0f, scaleHeight, pt3);
                break;
            }
            // Same corner rule as handle 1, with corners[3] as anchor and corners[1] as the
            // handle's start.
            case 3: {
                pt3 = constrainPoint(corners[3], corners[2], corners[1], pt, minSize.height, maxSize.height, true);
                float originalWidth = (float) Math
                        .sqrt((corners[1].x - corners[3].x) * (corners[1].x - corners[3].x)
                                + (corners[1].y - corners[3].y) * (corners[1].y - corners[3].y));
                float handleMoveVecWidth = (float) Math
                        .sqrt((pt3.x - corners[3].x) * (pt3.x - corners[3].x) + (pt3.y - corners[3].y) * (pt3.y - corners[3].y));
                float scaleWidth = handleMoveVecWidth / originalWidth;

                scale = new FloatPoint((pt3.x - corners[3].x) / 2.0f + corners[3].x,
                        (pt3.y - corners[3].y) / 2.0f + corners[3].y);
                scaledRect = scaleRectAround(rect, scaleWidth, scaleWidth, scale);
                break;
            }
            // Edge rule on the other axis: the midpoint of corners 0 and 3 stays, the midpoint of
            // corners 1 and 2 moves, and only the width scales.
            case 4: {
                FloatPoint pt5 = new FloatPoint((corners[0].x + corners[3].x) / 2.0f, (corners[0].y + corners[3].y) / 2.0f);
                FloatPoint pt6 = new FloatPoint((corners[1].x + corners[2].x) / 2.0f, (corners[1].y + corners[2].y) / 2.0f);
                pt3 = constrainPoint(pt5, corners[0], pt6, pt, minSize.height, maxSize.height, false);

                float originalWidth = (float) Math.sqrt((pt5.x - pt6.x) * (pt5.x - pt6.x) + (pt5.y - pt6.y) * (pt5.y - pt6.y));
                float handleMoveVecLen = (float) Math
                        .sqrt((pt3.x - pt5.x) * (pt3.x - pt5.x) + (pt3.y - pt5.y) * (pt3.y - pt5.y));
                float scaleWidth = handleMoveVecLen / originalWidth;

                scale = new FloatPoint((pt3.x - pt5.x) / 2.0f + pt5.x, (pt3.y - pt5.y) / 2.0f + pt5.y);
                scaledRect = scaleRectAround(rect, scaleWidth, 1.0f, scale);
                break;
            }
            // Corner rule with corners[0] as anchor and corners[2] as the handle's start.
            case 5: {
                pt3 = constrainPoint(corners[0], corners[1], corners[2], pt, minSize.height, maxSize.height, true);
                float originalWidth = (float) Math
                        .sqrt((corners[2].x - corners[0].x) * (corners[2].x - corners[0].x)
                                + (corners[2].y - corners[0].y) * (corners[2].y - corners[0].y));
                float handleMoveVecWidth = (float) Math
                        .sqrt((pt3.x - corners[0].x) * (pt3.x - corners[0].x) + (pt3.y - corners[0].y) * (pt3.y - corners[0].y));
                float scaleWidth = handleMoveVecWidth / originalWidth;

                scale = new FloatPoint((pt3.x - corners[0].x) / 2.0f + corners[0].x,
                        (pt3.y - corners[0].y) / 2.0f + corners[0].y);
                scaledRect = scaleRectAround(rect, scaleWidth, scaleWidth, scale);
                break;
            }
            // Edge rule: the midpoint of corners 0 and 1 stays, the midpoint of corners 2 and 3
            // moves, and only the height scales.
            case 6: {
                FloatPoint pt5 = new FloatPoint((corners[0].x + corners[1].x) / 2.0f, (corners[0].y + corners[1].y) / 2.0f);
                FloatPoint pt6 = new FloatPoint((corners[2].x + corners[3].x) / 2.0f, (corners[2].y + corners[3].y) / 2.0f);
                pt3 = constrainPoint(pt5, corners[0], pt6, pt, minSize.height, maxSize.height, false);
                float originalHeight = (float) Math
                        .sqrt((pt5.x - pt6.x) * (pt5.x - pt6.x) + (pt5.y - pt6.y) * (pt5.y - pt6.y));
                float handleMoveVecLen = (float) Math
                        .sqrt((pt3.x - pt5.x) * (pt3.x - pt5.x) + (pt3.y - pt5.y) * (pt3.y - pt5.y));
                float scaleHeight = handleMoveVecLen / originalHeight;

                scale = new FloatPoint((pt3.x - pt5.x) / 2.0f + pt5.x, (pt3.y - pt5.y) / 2.0f + pt5.y);
                scaledRect = scaleRectAround(rect, 1.0f, scaleHeight, scale);
                break;
            }
            // Corner rule with corners[1] as anchor and corners[3] as the handle's start.
            case 7: {
                pt3 = constrainPoint(corners[1], corners[0], corners[3], pt, minSize.height, maxSize.height, true);
                float originalHeight = (float) Math
                        .sqrt((corners[3].x - corners[1].x) * (corners[3].x - corners[1].x)
                                + (corners[3].y - corners[1].y) * (corners[3].y - corners[1].y));
                float handleMoveVecLen = (float) Math
                        .sqrt((pt3.x -corners[1].x) * (pt3.x - corners[1].x) + (pt3.y - corners[1].y) * (pt3.y - corners[1].y));
                float scaleHeight = handleMoveVecLen / originalHeight;

                scale = new FloatPoint((pt3.x - corners[1].x) / 2.0f + corners[1].x,
                        (pt3.y - corners[1].y) / 2.0f + corners[1].y);
                scaledRect = scaleRectAround(rect, scaleHeight, scaleHeight, scale);
                break;
            }
            // Edge rule: the midpoint of corners 1 and 2 stays, the midpoint of corners 0 and 3
            // moves, and only the width scales.
            case 8:
                FloatPoint pt5 = new FloatPoint((corners[1].x + corners[2].x) / 2.0f, (corners[1].y + corners[2].y) / 2.0f);
                FloatPoint pt6 = new FloatPoint((corners[0].x + corners[3].x) / 2.0f, (corners[0].y + corners[3].y) / 2.0f);
                pt3 = constrainPoint(pt5, corners[1], pt6, pt, minSize.height, maxSize.height, false);
                float originalWidth = (float) Math
                        .sqrt((pt5.x - pt6.x) * (pt5.x - pt6.x) + (pt5.y - pt6.y) * (pt5.y - pt6.y));
                float handleMoveVecLen = (float) Math
                        .sqrt((pt3.x - pt5.x) * (pt3.x - pt5.x) + (pt3.y - pt5.y) * (pt3.y - pt5.y));
                float scaleWidth = handleMoveVecLen / originalWidth;
                scale = new FloatPoint((pt3.x - pt5.x) / 2.0f + pt5.x, (pt3.y - pt5.y) / 2.0f + pt5.y);
                scaledRect = scaleRectAround(rect,scaleWidth,1.0f,scale);

                break;
        }
        rect3.set(scaledRect);
        return rect3;
    }

    /**
     * A drag starts only for a Single touch while placeModalRef is set and the point hits a
     * handle. A miss (-1) sets nothing, so later moves are ignored until a touch down hits a
     * handle.
     */
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] states) {
        if (mode == CanvasView.TouchMode.Single) {
            if (getDrawCanvas().placeModalRef != null) {
                Sheet sheet = getLayer();
                FloatPoint pt = states[0].position.toFloatPoint();
                // Convert to render coordinates and truncate, since hitTestHandle takes integer
                // pixels.
                sheet.viewToRenderPoint(pt);
                pt.truncate();
                int idx = getCanvasView().selectionHandles.hitTestHandle((int) pt.x, (int) pt.y);

                if (idx != -1) {
                    drawing = true;
                    // Stored in the same render space that onTouchMove converts to, so the move
                    // offset for handle 0 is a plain difference.
                    startPoint.set(pt.x, pt.y);
                    StampItem item = getCanvasView().selectionHandles.selection;
                    originalRect.set(item.bounds);
                    rotation = item.left;
                    handleIndex = idx;
                }
            }
        } else {
            getHandTool().onTouchDown(mode, states);
        }
    }

    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.LayerCopy;
    }

    /**
     * Acts only while a drag started by onTouchDown is active. The finger goes through the same
     * render conversion and truncation as at touch down, so both points share one space.
     */
    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] state) {
        if (mode == CanvasView.TouchMode.Single) {
            if (drawing) {
                Sheet sheet = getLayer();

                FloatPoint pos = state[0].position.toFloatPoint();
                sheet.viewToRenderPoint(pos);
                pos.truncate();

                StampItem item = getCanvasView().selectionHandles.selection;
                // The offset is applied to the saved bounds, not the current ones, so the total
                // shift always equals the finger's distance from startPoint. E.g. start (10,10)
                // and finger (25,4) move the original rect by (15,-6).
                if (handleIndex == 0) {
                    float offsetX = pos.x - startPoint.x;
                    float offsetY = pos.y - startPoint.y;
                    item.bounds.set(originalRect);
                    item.bounds.offset(offsetX, offsetY);
                } else {
                    // The sheet's padded size is the upper bound and MIN_SIZE the lower one;
                    // resizeRect passes only their heights on as length limits.
                    FloatSize paddedSize = sheet.getPaddedSize();
                    FloatRect rect = resizeRect(originalRect, rotation, handleIndex, pos, MIN_SIZE, paddedSize);
                    item.bounds.set(rect);
                }
                // The handles and document are redrawn after every move, so the new bounds show
                // during the drag.
                getCanvasView().selectionHandles.redraw();
                getCanvasView().getBinderDoc().postInvalidate();
            }
        } else {
            getHandTool().onTouchMove(mode, state);
        }
    }

    /**
     * Ending the drag only clears drawing; the item keeps the bounds from the last onTouchMove.
     */
    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] state) {
        if (mode == CanvasView.TouchMode.Single) {
            if (drawing) {
                drawing = false;
            }
        } else {
            getHandTool().onTouchUp(mode, state);
        }
    }
}
