/*
 * Vertical saturation slider that drives the working palette state through the same drag cycle as
 * the hue slider. onColorUpdated reacts to two bits. Bit 2 rebuilds the background gradient from
 * zero to full saturation at the current hue and value, and bit 4 moves the thumb. bindPanel must
 * run first. A drag start snapshots the state for undo and may open ColChooser on tablets. Drag
 * moves apply the value live. An end or cancel saves the palette, clears the name, closes a
 * chooser this drag opened and pushes a PaletteEdit.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.model.HsvColor;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.view.KKSliderView;

//彩度スライダ
public class PanelColorSliderS extends KKSliderView {
	/**
	 * Null until bindPanel. The drag callbacks dereference it without checks.
	 */
	private WeakReference<PanelColor> colorPanelRef;		//カラーパネルへの参照
	/**
	 * True only while a drag that opened the chooser is still under way.
	 */
	private boolean layoutChanged;							//レイアウトを変更したか

	/**
	 * Holds the colour from before the drag and is used as the undo palette.
	 */
	private PaintState touchState = new PaintState();		//タッチ時点描画情報

	//コンストラクタ
	public PanelColorSliderS(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//描画キャンバスを取得する
	private DrawCanvasView getDrawCanvas() {return ((DrawCanvasView)(colorPanelRef.get().getCanvas2())); }

	//アクティビティ
	private ActivityBase getActivity() {
		return colorPanelRef.get().getActivity();
	}

	//パネルコントローラ
	private PanelCtrl getPanelCtrl() {
		return colorPanelRef.get().getPanelCtrl();
	}

	//色が変化した。スライダ位置を更新する
	public void onColorUpdated(int flags)
	{
		// Updates that arrive before bindPanel are ignored.
		if (colorPanelRef == null) {
			return;
		}

		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		PaintState paint_state = view.brushStore.getPalette();

		if ((flags & 2) != 0) {
			//色相に合わせて背景のグラデーションを更新する
			int[] colors = new int[2];

			// Keeps the current hue and value, and changes only saturation between the two
			// gradient ends.
			HsvColor hsv = new HsvColor(paint_state.getParams());
			hsv.saturation = 0;
			colors[0] = hsv.toRgb().toArgb(255);
			hsv.saturation = 255;
			colors[1] = hsv.toRgb().toArgb(255);
			// Bottom-to-top orientation puts saturation 0 at the bottom and 255 at the top.
			GradientDrawable gr = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
			getBackgroundView().setBackground(gr);
		}

		if ((flags & 4) != 0) {
			//彩度スライダ
			value = paint_state.getParams().saturation;
			refreshThumb();
		}
	}
	//カラーパネルに関連づける
	public void bindPanel(PanelColor panel) {
		//ビューを取得する
		super.findViews();

		//関連付け先を保存する
		colorPanelRef = new WeakReference<PanelColor>(panel);


		vertical = true;
		// The range runs from 255 at the minimum end down to 0 at the maximum end.
		minValue = 255;
		maxValue = 0;
		// The onColorUpdated(-1) call below has every bit set, so it builds the gradient and moves
		// the thumb to the real saturation.
		value = 0;

		//色の更新を行う
		onColorUpdated(-1);
	}

	@Override
	//スライダ操作が開始された
	public void onDragStart() {
		// Touch mode stays Other until onDragEnd resets it to None.
		getDrawCanvas().setTouchMode(CanvasView.TouchMode.Other);

		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		// touchState must be copied before applyParams below, so undo restores the colour from
		// before the drag.
		PaintState paint_state = view.brushStore.getPalette();

		//描画状態をコピーする
		touchState.copyBasicFrom(paint_state);

		//彩度値のみを更新する
		HsvColor hsv = paint_state.getParams();
		hsv.saturation = value;
		paint_state.applyParams(hsv);

		//カラーチューザを開く
		if (getActivity().isPad) {
			PanelBase cc = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooser);
			// The chooser is opened only if it was hidden, and layoutChanged remembers that this
			// drag opened it.
			if (!cc.visible) {
				List<PanelCtrl.PanelType> types = new ArrayList<PanelCtrl.PanelType>();
				types.add(PanelCtrl.PanelType.ColChooser);
				cc.visible = true;
				getPanelCtrl().setLayout(types);
				layoutChanged = true;
			}
		}
		//必要な情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, 2097128);
	}

	@Override
	//スライダが操作された
	public void onDragMove() {
		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		PaintState paint_state = view.brushStore.getPalette();

		//彩度値のみを更新する
		HsvColor hsv = paint_state.getParams();
		// Each move writes the slider value straight into the working state, with no undo entry
		// until the drag ends.
		hsv.saturation = value;
		paint_state.applyParams(hsv);

		//必要な情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, 1572840);
	}

	@Override
	//スライダ操作が終了した
	public void onDragEnd() {
		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		PaintState paint_state = view.brushStore.getPalette();

		//彩度値を取得する
		HsvColor hsv = paint_state.getParams();
		// Syncs the thumb value with the saturation the state now holds.
		value = hsv.saturation;

		//色名を消す
		int flags = 0;
		// The name bit is added to the flags only when a name was actually cleared.
		if (paint_state.name != null) {
			paint_state.name = null;
			flags = 134217728;
		}

		//逐次編集を完了する
		view.brushStore.savePalette();

		//情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, flags | 0x17ffe8);

		// Closes the chooser only when this drag opened it, so one that was already open stays
		// visible.
		if (layoutChanged) {
			PanelBase cc = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooser);
			cc.visible = false;
			List<PanelCtrl.PanelType> types = new ArrayList<PanelCtrl.PanelType>();
			types.add(PanelCtrl.PanelType.ColChooser);
			getPanelCtrl().setLayout(types);
			layoutChanged = false;
		}

		//元に戻すための編集を登録する
		PaletteEdit palette_edit = new PaletteEdit();
		Sheet sheet = getDrawCanvas().sheets.getActiveSheet();
		palette_edit.attach(getDrawCanvas(), sheet.viewId);
		// The undo entry goes to the active sheet and carries the pre-drag snapshot.
		palette_edit.setPalette(touchState, true);
		sheet.undoManager.pushAddUndo(palette_edit, null);

		//タッチ状態をリセットする
		getDrawCanvas().setTouchMode(CanvasView.TouchMode.None);
	}

	@Override
	//スライダ操作がキャンセルされた
	public void onDragCancel() {
		//終了した場合と同様に扱う
		onDragEnd();
	}

	//スライダ操作を受け入れるか
	@Override
	public boolean canDrag() {
		DrawCanvasView view = getDrawCanvas();
		// Drags are refused while the canvas has pending work.
		return !view.hasPendingWork();
	}
}
