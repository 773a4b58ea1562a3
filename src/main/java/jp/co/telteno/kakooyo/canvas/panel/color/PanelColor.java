/*
 * Side panel that holds the hue, saturation and value sliders, the palette preview and the action
 * buttons. attach looks up each child view, keeps weak references to them and sends their clicks
 * to canvas handlers. computeLayout hides the panel past the right edge in any edit mode. On
 * tablets a hidden panel keeps a thumbnail strip on screen as a handle, and "FlipPnl" mirrors
 * everything to the left. onLayoutChanged swaps the icons to suit the side and passes update flags
 * to the children. attach must precede layout and updates, because both dereference the stored
 * references.
 */
package jp.co.telteno.kakooyo.canvas.panel.color;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

//カラーコントローラ
public class PanelColor extends PanelBase implements View.OnClickListener {
	/**
	 * These are all set in attach. Layout and update calls made before attach would dereference
	 * null.
	 */
	private WeakReference<LinearLayout> paneLayout;			//パネル全体
	private WeakReference<ImageView> thumbImage;			//サムネイル画像
	private WeakReference<ImageButton> backButton;			//戻るボタン
	private WeakReference<ImageButton> chooserButton;		//カラーチューザを開くボタン
	private WeakReference<PanelColorPalette> palette;		//カラーパレット
	private WeakReference<ImageButton> addButton;			//追加ボタン
	private WeakReference<PanelColorSliderH> hSlider;		//色相スライダ
	private WeakReference<PanelColorSliderS> sSlider;		//彩度スライダ
	private WeakReference<PanelColorSliderV> vSlider;		//明度スライダ

	//コンストラクタ
	public PanelColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Lets the anonymous listeners below pass the panel, since inside them this refers to the
	 * listener.
	 */
	private PanelColor getSelf() {
		return this;
	}

	@Override
	public ViewStateList computeLayout(FloatSize size) {
		ViewStateList states = new ViewStateList();

		//パネル配置を取得する
		boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");

		//編集状態を取得する
		CanvasView.EditMode mode= getCanvas2().editMode;

		//リソースからサイズを取得する
		ActivityBase act = getActivity();
		boolean isPad = act.isPad;
		Resources res = getResources();
		int panelSize = res.getDimensionPixelSize(R.dimen.panel_wh);
		int thumbW = res.getDimensionPixelSize(R.dimen.panel_thumb_w);
		int thumbH = res.getDimensionPixelSize(R.dimen.panel_thumb_h);
		int tabSize = res.getDimensionPixelSize(R.dimen.tab_h);
		int posX;
		int posY;

		//位置を決める
		int y = tabSize * 2;
		int x;
		// Example: panelSize 200 and thumbW 40 give panelW 240 on a tablet and 200 on a phone.
		int panelW = panelSize;
		if (isPad) {
			panelW += thumbW;
		}
		// An edit mode hides everything, including the tablet thumbnail.
		if (mode != CanvasView.EditMode.None) {
			x = (int) size.width;
		} else if (visible) {
			x = (int)(size.width) - panelW;
		} else {
			// With the example sizes, x = width - 40, so only the thumbnail strip stays on screen.
			// On a phone the extra is 0, so the panel goes fully off-screen.
			x = (int)(size.width) - (panelW - panelSize);
		}
		posX = x;
		posY = y;

		//パネル配置を反転するか
		if (flip) {
			// Example: width 1000, visible posX 760, panelW 240 gives 1000 - (760 + 240) = 0,
			// flush with the left edge.
			posX = (int)(size.width - (posX + panelW));
		}
		// The panel spans from y down to the bottom of the canvas. Child rectangles below are
		// relative to this panel.
		states.addView(this, new FloatRect(posX, posY, panelW, (int)(size.height - y)), 0, 1);


		if (!isPad) {
			//パネル全体に配置する
			states.addView(paneLayout.get(), new FloatRect(0, 0, panelW, (int)(size.height - y)), 0, 1);
		} else {
			//子コンポーネントを配置する
			//タブレットの場合
			//パネル
			int x2 = panelSize;
			// Unflipped, the pane sits after the thumbnail at x = 40. Flipped, it is 240 - (40 +
			// 200) = 0, and the thumbnail column moves to the right.
			if (flip) {
				x2 = panelW - (thumbW + x2);
			} else {
				x2 = thumbW;
			}
			states.addView(paneLayout.get(), new FloatRect(x2, 0, panelSize, (int)(size.height - y)), 0, 1);
		}

		// Hidden and unflipped, the thumbnail is at 0, which is the strip left on screen. Hidden
		// and flipped, it is at 240 - 40 = 200; the panel then starts at -200, so the thumbnail
		// lands at screen x 0.
		if (isPad) {
			//サムネイル
			int xt = (visible) ? thumbW : 0;
			if (flip) {
				xt = panelW - (xt + thumbW);
			}
			states.addView(thumbImage.get(), new FloatRect(xt, 0, thumbW, thumbH), 0, 1);
		}

		//新しい情報を返す
		return states;
	}

	//パネル配置に合わせてアイコンを設定し、更新内容を反映する
	@Override
	public void onLayoutChanged(int flags) {
		// The back button and thumbnail icons are chosen by the side the panel is on.
		boolean flip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");
		if (!flip) {
			backButton.get().setImageResource(R.drawable.ic_forward);
			thumbImage.get().setImageResource(R.mipmap.ic_panel_thumb_r_open);
		} else {
			backButton.get().setImageResource(R.drawable.ic_back);
			thumbImage.get().setImageResource(R.mipmap.ic_panel_thumb_l_open);
		}

		//更新内容を反映する
		hSlider.get().onColorUpdated(flags);
		// Each child tests its own bits. Hue uses bit 1, saturation uses bits 2 and 4, and the
		// palette edge uses 0x20, so flags of -1 refresh them all.
		sSlider.get().onColorUpdated(flags);
		vSlider.get().applyFlags(flags);
		palette.get().updateEdge(flags);
	}

	@Override
	public void attach(CanvasView canvas) {
		// super.attach must come first, because the sliders' bind calls below immediately read the
		// canvas through this panel.
		super.attach(canvas);

		//パネルタイプを設定する
		type = PanelCtrl.PanelType.Color;

		//サムネイル画像を取得する
		ImageView thumb = (ImageView)findViewById(R.id.pnl_thumb);
		thumbImage = new WeakReference<ImageView>(thumb);
		// The thumbnail tap goes to onTouchColor. The back button sends the same panel to onColor.
		thumb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getCanvas2().onTouchColor(getSelf());
			}
		});

		//パネル全体を取得する
		LinearLayout pane = (LinearLayout) findViewById(R.id.pnl_pane);
		paneLayout = new WeakReference<LinearLayout>(pane);

		//戻るボタンを取得する
		ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
		backButton = new WeakReference<ImageButton>(backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getCanvas2().onColor(getSelf());
			}
		});

		//カラーピッカーを開くボタンを取得する
		ImageButton ccBtn = (ImageButton) findViewById(R.id.chooser_btn);
		chooserButton = new WeakReference<ImageButton>(ccBtn);
		ccBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getCanvas2().onColorPick(getSelf());
			}
		});

		//色相スライダを取得する
		PanelColorSliderH hsl = (PanelColorSliderH)findViewById(R.id.sldr_h);
		hSlider = new WeakReference<PanelColorSliderH>(hsl);
		// bindPanel stores this panel and refreshes the slider from the current colour straight
		// away.
		hsl.bindPanel(this);

		//彩度スライダを取得する
		PanelColorSliderS sSldr = (PanelColorSliderS)findViewById(R.id.sldr_s);
		sSlider = new WeakReference<PanelColorSliderS>(sSldr);
		sSldr.bindPanel(this);

		//明度スライダを取得する
		PanelColorSliderV vSldr = (PanelColorSliderV)findViewById(R.id.sldr_v);
		vSlider = new WeakReference<PanelColorSliderV>(vSldr);
		// The value slider is wired through attach, not bindPanel, and onLayoutChanged updates it
		// through applyFlags.
		vSldr.attach(this);

		//追加ボタンを取得する
		ImageButton addBtn = (ImageButton) findViewById(R.id.add_btn);
		addButton = new WeakReference<ImageButton>(addBtn);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				getCanvas2().onColorDropper(getSelf());
			}
		});

		//カラーパレットを取得する
		PanelColorPalette clPlt = (PanelColorPalette)findViewById(R.id.plt_res);
		palette = new WeakReference<PanelColorPalette>(clPlt);
		// Binding also hands this panel to the palette's background view so it can draw the
		// current colour.
		clPlt.bindPanel(this);
		clPlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCanvas2().onColorChanged(getSelf());
			}
		});

		//タブレットでなければ、サムネイルと戻るボタンを消す
		if (!getActivity().isPad) {
			// Phones hide the thumbnail and back button. computeLayout also positions the
			// thumbnail only on tablets.
			thumbImage.get().setVisibility(View.GONE);
			backButton.get().setVisibility(View.GONE);
		}

		//イベント受取先を登録する
		pane.setOnClickListener(this);
	}
	/**
	 * Deliberately empty. Because the pane has a click listener, Android treats it as clickable,
	 * so taps on it are consumed there.
	 */
	@Override
	public void onClick(View v) {
	}
}
