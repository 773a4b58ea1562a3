/*
 * Holds the state that every layer shares: its owner sheet, size, position index, bitmap surface,
 * alpha, blend mode, visibility, bounds and dirty flag. drawTo, onToolChanged, composite, restore
 * and createBitmap are hooks that do nothing here or return false or null, and a subclass supplies
 * the real behavior. The owner Sheet is held only through a WeakReference. Subclasses call
 * getOwner to reach the sheet's scratch images and tool state.
 */
package jp.co.telteno.kakooyo.canvas.layer;

import android.graphics.PorterDuff;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;

public class Layer
{
	/** レイヤータイプ */
	public enum LayerType
	{
		Bitmap,
	}
	/** ブレンドモード */
	public enum BlendMode
	{
		/**
		 * Each mode pairs the PorterDuff mode that composite puts on its Paint with the string
		 * resource used as its label.
		 */
		Normal			(PorterDuff.Mode.SRC_OVER, R.string.label_blend_normal),	// 通常描画
		Multiply		(PorterDuff.Mode.MULTIPLY, R.string.label_blend_multiple),	// 乗算
		Screen			(PorterDuff.Mode.SCREEN, R.string.label_blend_screen),	// スクリーン
		Add				(PorterDuff.Mode.ADD, R.string.label_blend_add),	// 加算
		Overlay			(PorterDuff.Mode.OVERLAY, R.string.label_blend_overlay),	// オーバーレイ
		;
		public PorterDuff.Mode		 mode;
		public int						 labelResId;
		private BlendMode(PorterDuff.Mode mode, int labelResId)
		{
			this.mode = mode;
	        this.labelResId = labelResId;
		}
	}

	/** 親シートオブジェクトの参照 */
	public WeakReference<Sheet>	owner;
	/** レイヤーのサイズ */
	public FloatSize	size;
	/** レイヤーのインデックス */
	public int			layerIndex;
	/** レイヤーのタイプ */
	public LayerType		layerType;
	/** レイヤーのビットマップ */
	public BitmapCanvas surface;
	/** 不透明度 */
	public int				alpha;
	/** ブレンドモード */
	public BlendMode		blendMode;
	/** レイヤーの可視性 */
	public boolean			visible;
	/** 範囲 */
	public FloatRect			bounds;
	/** 変更フラグ */
	public boolean			dirty;
	/** レイヤーの順序 */
	public int					order;

	/**
	 * owner is left null here, so setOwner must be called before getOwner.
	 */
	public Layer()
	{
		size = new FloatSize();
		surface = new BitmapCanvas();
		bounds = new FloatRect();
	}
	public Sheet getOwner()
	{
		// getOwner returns null once the Sheet has been collected, because only a weak reference
		// is held.
		return owner.get();
	}
	public void setOwner(Sheet parent)
	{
		owner = new WeakReference<Sheet>(parent);
	}
	public SerialBuffer createBitmap()
	{
		return null;
	}

	/** 現在のレイヤーの不透明度を設定 */
	public void setAlpha(int transparency)
	{
		// No range check is made. The value goes to Paint.setAlpha in composite, and 0 makes
		// composite skip the layer.
		alpha = transparency;
	}

	/**
	 * 指定範囲の一時画像をレイヤーに反映する
	 */
	public void drawTo(FloatRect rect, boolean commitTemp)
	{
	}

	/**
	 * ツール変更時のコールバック
	 */
	public void onToolChanged(ToolType tool, int subId)
	{
	}

	public void composite(BitmapCanvas surface, FloatRect rect, boolean onlyAlpha)
	{
	}

	public void setBlendMode(BlendMode blendMode)
	{
		this.blendMode = blendMode;
	}

	/** レイヤーの可視性を設定 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * レイヤーのピクセルを復元
	 */
	public boolean restore(SerialBuffer data)
	{
		return false;
	}

	/**
	 * レイヤーを破棄
	 * 画像リソースも解放
	 */
	public void destroy()
	{
		surface.release();
		// After destroy the surface is null, so no drawing, compositing or saving may follow.
		surface = null;
	}

	/** 変更状態をセット */
	public void setDirty(boolean flag)
	{
		this.dirty = flag;
	}
}
