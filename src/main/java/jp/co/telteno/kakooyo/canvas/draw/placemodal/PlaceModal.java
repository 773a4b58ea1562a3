/*
 * Binds the placement panel's buttons and sliders to the item held in the canvas's selection
 * handles. init must run after the layout is inflated and before any input, because it looks up
 * each subview, keeps weak references to them and wires the listeners; each handler then expects a
 * non-null selection. Rotation lives in the item's left field in degrees from -180 to 180, the
 * flips toggle bits of its top field, and alpha runs 0 to 255 but is shown as a percentage.
 * Touches on the panel itself go to the canvas.
 */
package jp.co.telteno.kakooyo.canvas.draw.placemodal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.StampItem;

/**
 * Panel for placing a stamp. It steps and flips the rotation, sets alpha, and cancels or confirms.
 * Every change is made on the canvas's placed item (selectionHandles.selection), followed by slider
 * and label sync, the handles' redraw and a view redraw.
 */
public class PlaceModal extends LinearLayout {

	private WeakReference<ImageButton> rotMinusBtn, rotPlusBtn;
	private WeakReference<PlaceModalSliderRotate> rotateSlider;
	private WeakReference<TextView> rotDegreeText;
	private WeakReference<Button> cancelBtn, doneBtn;
	private WeakReference<PlaceModalSliderAlpha> alphaSlider;
	private WeakReference<TextView> alphaText;
	public WeakReference<LinearLayout> alphaPane;
	private WeakReference<Button> vFlipBtn, hFlipBtn;

	private WeakReference<DrawCanvasView> canvasRef;
	
	private FloatRect modalHelper = new FloatRect();
	
	public PlaceModal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private StampItem getDrawState() {
		return this.getCanvas().selectionHandles.selection;
	}
	
	
	public DrawCanvasView getCanvas() {
		return this.canvasRef.get();
	}
	
	public void init(DrawCanvasView canvas) {
		
		this.canvasRef = new WeakReference<DrawCanvasView>(canvas);
		
		// subview references
		
        ImageButton rotMinusBtn = (ImageButton)this.findViewById(R.id.rot_minus_btn);
        this.rotMinusBtn = new WeakReference<ImageButton>(rotMinusBtn);
        rotMinusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StampItem item = getDrawState();
				// Adding 360 keeps the dividend non-negative over the -180..180 range, so the
				// division floors to the 45-degree step at or below the angle; an angle already on
				// a step moves one step lower. Example: 30 gives 390/45 = 8 and becomes 0, while
				// 45 gives 9, is decremented to 8 and also becomes 0.
				int d = (item.left + 360) / 45;
				if (item.left % 45==0)
					--d;
				item.left = d * 45 - 360;
				// -180 would step to -225, so it is clamped back to -180.
				if (item.left<-180)
					item.left = -180;
				rotateSlider.get().syncFromState();
				updateRotateLabel();
				getCanvas().selectionHandles.redraw();
				getCanvas().getBinderDoc().postInvalidate();
			}
        });
        
        PlaceModalSliderRotate rotateSlider = (PlaceModalSliderRotate)this.findViewById(R.id.rot_sldr);
        this.rotateSlider = new WeakReference<PlaceModalSliderRotate>(rotateSlider);
        rotateSlider.bind(this);

        ImageButton rotPlusBtn = (ImageButton)this.findViewById(R.id.rot_plus_btn);
        this.rotPlusBtn = new WeakReference<ImageButton>(rotPlusBtn);
        rotPlusBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StampItem item = getDrawState();
				// Moves to the step above the floored one: 30 becomes 45, 45 becomes 90, and 180
				// would become 225 but is clamped to 180.
				int d = (item.left + 360) / 45;
				d = d + 1;
				item.left = d * 45 - 360;
				if (item.left>180)
					item.left = 180;
				PlaceModal.this.rotateSlider.get().syncFromState();
				updateRotateLabel();
				
				getCanvas().selectionHandles.redraw();
				getCanvas().getBinderDoc().postInvalidate();
			}
        });

        TextView rotDegreeText = (TextView)this.findViewById(R.id.rot_degree_text);
        this.rotDegreeText = new WeakReference<TextView>(rotDegreeText);
        
        Button cancelBtn = (Button)this.findViewById(R.id.cancel_btn);
        this.cancelBtn = new WeakReference<Button>(cancelBtn);
        cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCanvas().cancel();
			}
        });

        Button doneBtn = (Button)this.findViewById(R.id.done_btn);
        this.doneBtn = new WeakReference<Button>(doneBtn);
        doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCanvas().confirm();
			}
        });
        
        LinearLayout alphaPane = (LinearLayout)this.findViewById(R.id.alpha_pane);
        this.alphaPane = new WeakReference<LinearLayout>(alphaPane);
        
        PlaceModalSliderAlpha alphaSlider = (PlaceModalSliderAlpha)this.findViewById(R.id.alpha_sldr);
        this.alphaSlider = new WeakReference<PlaceModalSliderAlpha>(alphaSlider);
        alphaSlider.bind(this);
        
        TextView alphaText = (TextView)this.findViewById(R.id.alpha_text);
        this.alphaText = new WeakReference<TextView>(alphaText);
        
        Button vFlipBtn = (Button)this.findViewById(R.id.v_flip_btn);
        this.vFlipBtn = new WeakReference<Button>(vFlipBtn);
        vFlipBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StampItem item = getDrawState();
				// A vertical flip mirrors the angle and toggles bit 2 of top; the horizontal flip
				// below toggles bit 1, so top 0 becomes 2 here and 3 after both.
				item.left = -1 * item.left;
				item.top = item.top ^ 2;
				PlaceModal.this.rotateSlider.get().syncFromState();
				updateRotateLabel();
				getCanvas().selectionHandles.redraw();
				getCanvas().getBinderDoc().postInvalidate();
			}
        });
        
        Button hFlipBtn = (Button)this.findViewById(R.id.h_flip_btn);
        this.hFlipBtn = new WeakReference<Button>(hFlipBtn);
        hFlipBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StampItem item = getDrawState();
				item.left = -1 * item.left;
				item.top = item.top ^ 1;
				PlaceModal.this.rotateSlider.get().syncFromState();
				updateRotateLabel();
				getCanvas().selectionHandles.redraw();
				getCanvas().getBinderDoc().postInvalidate();
			}
        });
        
        modalHelper.set(getCanvas().viewport);
	}
	
	public void detachViews() {
		Utils.recycleView(PlaceModal.this);
	}
	
	public void syncSliders() {
		
		// Returns early when nothing is selected, since both slider syncs read the item.
		if (this.getCanvas().selectionHandles.selection==null) {
			return;
		}
		
		StampItem item = this.getDrawState();
		
		this.rotateSlider.get().syncFromState();
		this.updateRotateLabel();
		
		// The alpha slider and label are refreshed only when the item is not visible; otherwise
		// the alpha pane is hidden, and this method never makes it visible again.
		if (!item.visible) {
			this.alphaSlider.get().syncFromState();
			this.updateAlphaLabel();
		} else {
			this.alphaPane.get().setVisibility(View.GONE);
		}
		
	}
	
	public void updateRotateLabel() {
		String strForm = this.getResources().getString(R.string.label_rot_degree_form);
		this.rotDegreeText.get().setText(String.format(strForm, this.getDrawState().left));
	}
	
	public void updateAlphaLabel() {
		String strForm = this.getResources().getString(R.string.label_alpha_form);
		// Converts 0..255 alpha to a truncated percentage: 128 gives 50, and the slider minimum 4
		// gives 1.
		this.alphaText.get().setText(String.format(strForm, (int)(100 * this.getDrawState().alpha / 255.0)));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent in) {
		// Touches landing on the panel are handed to the canvas, and its result is returned.
		return getCanvas().onTouchEvent(in);
	}
	
}
