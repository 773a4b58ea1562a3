/*
 * Vertical hue slider that edits the hue of the working palette state live during a drag.
 * bindPanel must run first; it stores the colour panel and builds the rainbow background.
 * onDragStart snapshots the state into touchState, and onDragMove keeps applying the slider value.
 * onDragEnd saves the palette, clears any colour name and pushes a PaletteEdit holding the
 * snapshot onto the active sheet's undo manager; a cancel takes the same path. On tablets a drag
 * can open the ColChooser panel temporarily, and layoutChanged records that so the end of the drag
 * hides it again.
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

//色相スライダ
public class PanelColorSliderH extends KKSliderView {
	private WeakReference<PanelColor> colorPanelRef;		//カラーパネルへの参照
	/**
	 * Set only when this drag opened the chooser, so a chooser that was already open stays open
	 * afterwards.
	 */
	private boolean layoutChanged;							//レイアウトを変更したか

	/**
	 * Holds the colour from before the drag. It becomes the undo entry's palette.
	 */
	private PaintState touchState = new PaintState();		//タッチ時点の主描画情報

	//コンストラクタ
	public PanelColorSliderH(Context context, AttributeSet attrs) {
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
		// Before bindPanel there is no panel, so updates are ignored.
		if (colorPanelRef == null) {
			return;
		}

		// Only bit 1 moves the thumb to the current hue.
		if ((flags & 1) != 0) {
			//現在の描画情報を取得する
			DrawCanvasView view = getDrawCanvas();
			PaintState paint_state = view.brushStore.getPalette();

			//色相スライダ
			value = paint_state.getParams().hue;
			refreshThumb();
		}
	}
	//カラーパネルに関連づける
	public void bindPanel(PanelColor panel) {
		//ビューを取得する
		super.findViews();

		//関連付け先を保存する
		colorPanelRef = new WeakReference<PanelColor>(panel);

		//色相スライダの設定を行う
		vertical = true;
		// The range runs from 359 at the minimum end down to 0 at the maximum end.
		minValue = 359;
		maxValue = 0;
		value = 0;
		int steps = 180;
		HsvColor hsv = new HsvColor();
		int[] colors = new int[steps];
		for (int i = 0; i < colors.length; i ++) {
			// Integer steps of 2 degrees: i = 0 gives 0, i = 90 gives 180, and i = 179 gives 358,
			// each at full saturation and value.
			hsv.setHsv(360 * i / steps, 255, 255);
			colors[i] = hsv.toRgb().toArgb(255);
		}
		GradientDrawable gr = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		getBackgroundView().setBackground(gr);

		//色の更新を行う
		onColorUpdated(-1);
	}

	//スライダ操作が開始された
	@Override
	public void onDragStart() {
		// Touch mode stays Other for the whole drag and is set back to None at the end of
		// onDragEnd.
		getDrawCanvas().setTouchMode(CanvasView.TouchMode.Other);

		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		// The snapshot must be copied before applyParams changes the hue, or undo would return the
		// already-edited colour.
		PaintState paint_state = view.brushStore.getPalette();

		//描画状態をコピーする
		touchState.copyBasicFrom(paint_state);

		//色相値のみを更新する
		HsvColor hsv = paint_state.getParams();
		hsv.hue = value;
		paint_state.applyParams(hsv);

		//カラーチューザを開く
		if (getActivity().isPad) {
			PanelBase cc = getPanelCtrl().findPanel(PanelCtrl.PanelType.ColChooser);
			// The chooser is opened only if it was hidden. The opened flag is undone in onDragEnd.
			if (!cc.visible) {
				List<PanelCtrl.PanelType> types = new ArrayList<PanelCtrl.PanelType>();
				types.add(PanelCtrl.PanelType.ColChooser);
				cc.visible = true;
				getPanelCtrl().setLayout(types);
				layoutChanged = true;
			}
		}

		//必要な情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, 2095850);
	}

	//スライダが操作された
	@Override
	public void onDragMove() {
		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		PaintState paint_state = view.brushStore.getPalette();

		//色相値のみを更新する
		HsvColor hsv = paint_state.getParams();
		hsv.hue = value;
		paint_state.applyParams(hsv);

		//必要な情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, 1571562);
	}

	//スライダ操作が終了した
	@Override
	public void onDragEnd() {
		//現在の描画状態を取得する
		DrawCanvasView view = getDrawCanvas();
		PaintState paint_state = view.brushStore.getPalette();

		//色相値を取得する
		HsvColor hsv = paint_state.getParams();
		// The thumb value is read back from the state, so it matches the hue the state actually
		// holds.
		value = hsv.hue;


		//色名を消す
		int flags = 0;
		// A named colour loses its name once its hue is edited. The extra flag bit is added only
		// when a name was actually cleared.
		if (paint_state.name != null) {
			paint_state.name = null;
			flags = 134217728;
		}

		//逐次編集を完了する
		view.brushStore.savePalette();

		//情報を更新する
		getDrawCanvas().getPanelCtrl().updatePanelStates(null, flags | 0x17faea);

		// The chooser is hidden again only when this drag was the one that opened it.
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
		// The undo entry gets the pre-drag snapshot taken in onDragStart.
		palette_edit.setPalette(touchState, true);
		sheet.undoManager.pushAddUndo(palette_edit, null);

		//タッチ状態をリセットする
		getDrawCanvas().setTouchMode(CanvasView.TouchMode.None);
	}

	//スライダ操作がキャンセルされた
	@Override
	public void onDragCancel() {
		//終了した場合と同様に扱う
		onDragEnd();
	}

	//スライダ操作を受け入れるか
	@Override
	public boolean canDrag() {
		DrawCanvasView view = getDrawCanvas();
		// Drags are refused while the canvas reports pending work.
		return !view.hasPendingWork();
	}
}
