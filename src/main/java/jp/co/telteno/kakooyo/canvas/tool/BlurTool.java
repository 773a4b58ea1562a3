/*
 * Blur tool that turns a single-finger drag into a series of blur dabs queued to the canvas's
 * second thread, while multi-touch gestures go to the hand tool. Touch down starts a stroke,
 * queues begin-stroke and one blur at the contact point, and resets the distance counters. Each
 * move samples points along the new segment at half-brush-size spacing and queues them as one
 * batch. Touch up stores every collected point on the stroke and queues end-stroke, whose callback
 * clears the points and the stroke. On a hidden layer nothing is painted, and a move after 500 ms
 * shows a toast once.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.model.StrokeState;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * ぼかしツール
 */
public class BlurTool extends PenTool {
	
    /**
     * Total distance the finger has travelled in this stroke, summed from each move's segment
     * length.
     */
    private float strokeLength;
    /**
     * Distance already used by emitted dabs, advanced by one spacing per dab; strokeLength minus
     * this seeds the running distance at the start of each move, so spacing carries across move
     * events.
     */
    private float strokeResidue;
    /**
     * End point of the previous event; each move interpolates from here to the new point.
     */
    private FloatVector3 lastPoint = new FloatVector3();	// 前回値

    /** アイコンを取得する */
    @Override
    public int getIcon() {
        return R.mipmap.ic_tool_blur;
    }
    
    /**
     * タッチ イベント処理 - Down
     */
    @Override
    public void onTouchDown(CanvasView.TouchMode mode, StrokeState[] pointers) {
    	// Only single touch paints; other modes go to the hand tool and leave drawing untouched.
    	if (mode == CanvasView.TouchMode.Single) {
    		points.clear();
			// On a hidden layer drawing stays false, so move and up paint nothing; startTime lets
			// onTouchMove show the toast once the finger has stayed down over 500 ms.
			if (getLayerState().visible == false) {
				startTime = System.currentTimeMillis();
				return;
			}
			    		
    		drawing = true;
    		beginStroke(getToolMode(), false);
			FloatVector3 paintPt = new FloatVector3(pointers[0].position);
	        CallbackHolder cbh = null;
	        Sheet layer = getLayer();
	        // Selection animation is paused for the stroke and turned back on in onTouchUp.
	        layer.selection.animated = false;
	        getCanvasView().secondThread.enqueueBeginStroke(stroke, cbh);

	        List<FloatVector3> ptList = new ArrayList<>();
	        ptList.add(paintPt);
	        points.add(paintPt);
        
	        // The contact point is blurred at once, so a tap with no movement still leaves one
	        // dab.
	        getCanvasView().secondThread.enqueueBlurFilter(stroke, ptList);

	        // Counters restart here so distance from a previous stroke cannot trigger an early
	        // dab.
	        lastPoint.set(paintPt);
	        strokeLength = 0.0f;
	        strokeResidue = 0.0f;
	        
    	} else {
    		getHandTool().onTouchDown(mode, pointers);
    	}
    }
    
    /**
     * タッチ イベント処理 - Move
     */
    @Override
    public void onTouchMove(CanvasView.TouchMode mode, StrokeState[] pointers) {
    	if (mode == CanvasView.TouchMode.Single) {
	        if (drawing) {
	            FloatVector3 point = new FloatVector3(pointers[0].position);
	            
		        float dx = point.x - lastPoint.x;
		        float dy = point.y - lastPoint.y;
		        float dz = point.z - lastPoint.z;
		        float len = (float)Math.sqrt(dx * dx + dy * dy);
			    // Dab spacing is half the brush size, at least 1; e.g. size 10 gives spacing 5 and
			    // a step (unit) of 2.5.
			    float spacing = stroke.size / 2.0f;
			    if (spacing < 1.0f) {
			    	spacing = 1.0f;
			    }	

			    List<FloatVector3> ptList = new ArrayList<>();
			    float unit = spacing / 2.0f;

		        float chunk = strokeLength - strokeResidue;
		        // Walks the segment in unit steps and emits a dab whenever the running distance
		        // reaches spacing. Trace: first move of length 10 at size 10, chunk starts at 0;
		        // steps at 0 and 2.5 raise it to 5, so one dab lands at i = 5. Afterwards
		        // strokeLength is 10 and residue 5, so the next move starts with chunk 5 and dabs
		        // at its start point. With len 0 the loop does not run, so there is no division by
		        // zero.
		        for (float i = 0; i < len; i += unit) {
		            if (spacing <= chunk) {
		                FloatVector3 pt = new FloatVector3();

		                // Linear interpolation between lastPoint and the new point, z included.
		                pt.x = dx * i / len + lastPoint.x;
		                pt.y = dy * i / len + lastPoint.y;
		                pt.z = dz * i / len + lastPoint.z;

	                    points.add(pt);

	                    ptList.add(pt);
		                strokeResidue += spacing;
		                chunk = 0.0f;
		            }
		            chunk += unit;
		        }

		        // A short move may yield no dabs; then nothing is queued.
		        if (ptList.size() != 0) {
		            getCanvasView().secondThread.enqueueBlurFilter(stroke, ptList);
		        }
		        
		        strokeLength += len;
		        lastPoint.set(point);
		    } else {
                // Reached only when drawing is false, as on a hidden layer; resetting startTime to
                // 0 keeps the toast from repeating during the same touch.
                if (startTime != 0 && (System.currentTimeMillis() - startTime) > 500L) {	// レイヤー非表示 メッセージ表示
	        		getCanvasView().getToastView().enqueueShow(
	        				KKToastView.Theme.Dark,
	        				KKToastView.Position.Upper,
	        				getCanvasView().getResources().getString(R.string.label_not_ly_tool_op),
				        3000);
		                           
	                startTime = 0;
	            }
		    }
	        
    	} else {
    		getHandTool().onTouchMove(mode, pointers);
    	}
    }
    
    /**
     * タッチ イベント処理 - Up
     */
    @Override
    public void onTouchUp(CanvasView.TouchMode mode, StrokeState[] pointers) {
    	if (mode == CanvasView.TouchMode.Single) {
	        if (drawing) {
	            // All points gathered since touch down are stored on the stroke before end-stroke
	            // is queued.
	            stroke.points = points.toArray(new FloatVector3[0]);
	            // Run when the queued end-stroke work invokes it; clearing points and stroke there
	            // keeps them intact until that work has used them.
	            CallbackHolder cbh = new CallbackHolder(null) {
	                @Override
	                public void handle(Object data) {
	                    points.clear();
	                    stroke.clear();
	                }
	            };
	            getCanvasView().secondThread.enqueueEndStroke(stroke, cbh);
	            Sheet layer = getLayer();
	            // Resumes the selection animation paused in onTouchDown.
	            layer.selection.animated = true;
	            drawing = false;           
	        }
	        
    	} else {
    		getHandTool().onTouchUp(mode, pointers);
    	}
    }
    
    /**
     * 水彩筆、指先など、描画に参加しないツール判定
     */
    @Override
    public boolean isDrawTool() {
        return false;
    }
    
    @Override
    public BrushSettings3.ToolType getToolMode() {
        return BrushSettings3.ToolType.Blur;
    }
    
    /**
     * 対応ツール
     */
    @Override
    public void attach(CanvasView canvasView) {
        super.attach(canvasView);
        toolId = ToolManager.ToolId.Blur;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public boolean isPreviewable() {
        return false;
    }
}
