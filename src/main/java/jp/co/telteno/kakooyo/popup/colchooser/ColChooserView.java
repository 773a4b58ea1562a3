/*
 * Color chooser panel that owns the hue, saturation and value sliders, the red, green and blue
 * sliders, the HSV field, the before and now swatches and a restore button. attachHost must run
 * first: it stores the host, finds each child and links it back to this view so children can reach
 * the host. refresh passes one flag word to every slider, then uses its own bits to repaint the
 * swatches and the field. The before color shown on the swatch is kept in restoreState, and the
 * restore button sends it back to the host through applyColor.
 */
package jp.co.telteno.kakooyo.popup.colchooser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.model.PaintState;

public class ColChooserView extends LinearLayout implements View.OnClickListener {

	/**
	 * Children and host are held through weak references and read with get() whenever needed.
	 */
	private WeakReference<ColChooserHost> hostRef;
	private WeakReference<ColChooserSldrH> hueSliderRef;
	private WeakReference<ColChooserSldrS> saturationSliderRef;
	private WeakReference<ColChooserSldrV> valueSliderRef;

	private WeakReference<ColChooserSldrR> redSliderRef;
	private WeakReference<ColChooserSldrG> greenSliderRef;
	private WeakReference<ColChooserSldrB> blueSliderRef;

	private WeakReference<View> beforeColorRef;
	private WeakReference<View> nowColorRef;

	private WeakReference<ColChooserSpace> spaceRef;
	private WeakReference<Button> restoreButtonRef;
	/**
	 * Color captured when refresh sees bit 0x80000; the restore button applies it.
	 */
	private PaintState restoreState = new PaintState();

	public ColChooserView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public ColChooserHost getHost() {
		return hostRef.get();
	}

	/**
	 * Assumes attachHost has run, since every reference read here is set there.
	 */
	public void refresh(int flags) {
		// Each slider receives the full flag word and checks its own bits.
		hueSliderRef.get().onFlagsChanged(flags);
		saturationSliderRef.get().refreshFromCanvas(flags);
		valueSliderRef.get().refreshFromCanvas(flags);
		redSliderRef.get().onFlagsChanged(flags);
		greenSliderRef.get().onFlagsChanged(flags);
		blueSliderRef.get().onFlagsChanged(flags);

		DrawCanvasView cv = getHost().getCanvas();
		if (cv != null) {
			// Bit 0x80000 records the current palette as the restore color and shows it on the
			// before swatch.
			if ((flags & 0x80000) != 0) {
				restoreState.copyBasicFrom(cv.brushStore.getPalette());
				beforeColorRef.get().setBackgroundColor(restoreState.getSettings().toArgb(255));
			}
			// Bit 0x40000 repaints the now swatch from the live palette.
			if ((flags & 0x40000) != 0) {
				PaintState ds = cv.brushStore.getPalette();
				nowColorRef.get().setBackgroundColor(ds.getSettings().toArgb(255));
			}
		}
		// Bit 0x20000 makes the field redraw; it reads the palette again in onDraw.
		if ((flags & 0x20000) != 0) {
			spaceRef.get().invalidate();
		}
	}

	/**
	 * Links every child to this view in turn; the field gets its reference before attachView so
	 * refresh can reach it.
	 */
	public void attachHost(ColChooserHost aHost){
		hostRef = new WeakReference<ColChooserHost>(aHost);

		ColChooserSldrH hueSlider = (ColChooserSldrH)findViewById(R.id.sldr_h);
		hueSlider.attach(this);
		hueSliderRef = new WeakReference<ColChooserSldrH>(hueSlider);

		ColChooserSldrS satSlider = (ColChooserSldrS)findViewById(R.id.sldr_s);
		satSlider.attachView(this);
		saturationSliderRef = new WeakReference<ColChooserSldrS>(satSlider);

		ColChooserSldrV valSlider = (ColChooserSldrV)findViewById(R.id.sldr_v);
		valSlider.attachView(this);
		valueSliderRef = new WeakReference<ColChooserSldrV>(valSlider);

		ColChooserSldrR rSlider = (ColChooserSldrR)findViewById(R.id.sldr_r);
		rSlider.attach(this);
		redSliderRef = new WeakReference<ColChooserSldrR>(rSlider);

		ColChooserSldrG gSlider = (ColChooserSldrG)findViewById(R.id.sldr_g);
		gSlider.attach(this);
		greenSliderRef = new WeakReference<ColChooserSldrG>(gSlider);

		ColChooserSldrB bSlider = (ColChooserSldrB)findViewById(R.id.sldr_b);
		bSlider.attach(this);
		blueSliderRef = new WeakReference<ColChooserSldrB>(bSlider);

		View beforeCol = findViewById(R.id.before_col);
		beforeColorRef = new WeakReference<View>(beforeCol);

		View nowCol = findViewById(R.id.now_col);
		nowColorRef = new WeakReference<View>(nowCol);

		ColChooserSpace space = (ColChooserSpace)findViewById(R.id.cc_space);
		spaceRef = new WeakReference<ColChooserSpace>(space);
		space.attachView(this);

		Button button = (Button)findViewById(R.id.btn_restore);
		restoreButtonRef = new WeakReference<Button>(button);
		// Clicking restore hands restoreState to the host.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				aHost.applyColor(restoreState);
			}
		});

		// Registering itself as click listener makes the panel clickable, so taps on its
		// background are taken by it.
		setOnClickListener(this);
	}

	/**
	 * Clicks on the panel itself do nothing.
	 */
	@Override
	public void onClick(View v){
	}
}
