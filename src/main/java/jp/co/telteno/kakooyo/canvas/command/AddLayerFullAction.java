/*
 * Creates a layer from a complete record so it can be rebuilt exactly on replay: alpha, active
 * state, blend mode and, optionally, its pixels. configure converts a PropertyBag into fields and
 * encodes any supplied bitmap into imageBuffer. serialize and deserialize carry those fields in
 * one fixed order. run decodes the image, creates the layer, and then either registers a
 * LayerDelete undo or finishes at once. step drives run: 0 does the work, 1 waits for the undo
 * callback, and 2 returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * フルレコードによるレイヤー作成.
 */
public class AddLayerFullAction extends CanvasAction {
	public Layer.LayerType layerType;
	public FloatRect bounds = new FloatRect();
	public int insertIndex;
	public int parentId;
	public int layerId;
	public FloatSize renderSize = new FloatSize();
	public String materialRecId;

	/**
	 * When false, run skips the undo entry and moves step from 0 straight to 2.
	 */
	public boolean deleteOnUndo;
	public boolean hiddenFlag;
	public int alpha;
	public boolean active;
	public Layer.BlendMode blendMode;
	/**
	 * Encoded pixels of the layer image; it stays null when configure received no ly_arg_img
	 * bitmap.
	 */
	public SerialBuffer imageBuffer;
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeInt(this.layerType.ordinal());
		b.writeRectF(this.bounds);
		b.writeInt(this.insertIndex);
		b.writeInt(this.parentId);
		b.writeInt(this.layerId);
		b.writeSizeF(this.renderSize);
		b.writeString(this.materialRecId);
		
		b.writeBoolean(this.deleteOnUndo);
		b.writeBoolean(this.hiddenFlag);
		b.writeInt(this.alpha);
		b.writeBoolean(this.active);
		// Blend mode and layer type travel as enum ordinals, so both enums must keep their
		// constant order for stored packets to decode.
		b.writeInt(this.blendMode.ordinal());
		b.writeBuffer(this.imageBuffer);
	
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 32;
	}
	public void configure(
			Layer.LayerType type, PropertyBag args, boolean deleteOnUndo)
	{
		this.layerType = type;

		// パラメーターを変換保存
		this.bounds.set(args.getRectF("ly_arg_rect"));
		this.insertIndex = args.getInt("ly_arg_insert");
		this.parentId = args.getInt("ly_arg_parent_id");
		this.layerId = args.getInt("ly_arg_id");
		this.renderSize = args.getPointF("ly_arg_rreso");
		this.materialRecId = args.getString("ly_arg_matrecid");

		this.deleteOnUndo = deleteOnUndo;
		this.hiddenFlag = false;
		this.alpha = args.getInt("ly_arg_alpha");
		this.active = args.getBoolean("ly_arg_active");
		// An ordinal outside the BlendMode range throws ArrayIndexOutOfBoundsException here.
		this.blendMode = Layer.BlendMode.values()[args.getInt("ly_arg_blend_mode")];

		// 画像を内包バッファに転送
		BitmapCanvas bmp = (BitmapCanvas)args.get("ly_arg_img");
		if (bmp != null) {
			// Only the encoded store is kept; the caller's BitmapCanvas is not held by this
			// action.
			this.imageBuffer = bmp.toStore();
		}
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.layerType = Layer.LayerType.values()[b.readInt()];
		this.bounds.set(b.readRectF());
		this.insertIndex = b.readInt();
		this.parentId = b.readInt();
		this.layerId = b.readInt();
		this.renderSize.set(b.readSizeF());
		this.materialRecId = b.readString();
		
		this.deleteOnUndo = b.readBoolean();
		this.hiddenFlag = b.readBoolean();
		this.alpha = b.readInt();
		this.active = b.readBoolean();
		this.blendMode = Layer.BlendMode.values()[b.readInt()];
		this.imageBuffer = b.readBuffer();
		readTrailer(b);
	}
	@Override public boolean run()
	{
		Sheet sheet;
		Layer layer;
		
		final CanvasAction proc = this;
		boolean dirty = false;
		switch (this.step) {
			case 0:
				sheet = this.getCanvas().sheets.findSheetByOwnerId(this.sheetIndex);
				if (sheet == null) return true;

				// 挿入処理
				PropertyBag args = new PropertyBag();
				args.putRectF("ly_arg_rect", this.bounds);
				args.putInt("ly_arg_id", this.layerId);
				args.putInt("ly_arg_alpha", this.alpha);
				args.putBoolean("ly_arg_active", this.active);
				args.putInt("ly_arg_insert", this.insertIndex);
				args.putInt("ly_arg_parent_id", this.parentId);
				args.putPointF("ly_arg_rreso", this.renderSize);
				args.putInt("ly_arg_blend_mode", this.blendMode.ordinal());

				// 保存されていた画像があればそれを展開
				BitmapCanvas bmp = null;
				if (this.imageBuffer != null) {
					bmp = new BitmapCanvas();
					// Decoded as Argb8888. This BitmapCanvas belongs to run and goes into args
					// only for the createLayer call.
					bmp.loadFromStore(this.imageBuffer, KKG.DecodeMode.Argb8888);
					args.putObject("ly_arg_img", bmp);
				}
				layer = sheet.createLayer(this.layerType, args);
				// Released whether or not createLayer returned a layer, so the decoded image does
				// not outlive step 0.
				if (bmp != null) {
					bmp.release();
				}
				if (layer == null) return true;
		
				// 描画に反映
				sheet.drawComposite(null, null);
				sheet.setClipRect(null);
		
				if (this.deleteOnUndo) {
					// アンドゥ用にレイヤー削除アクションを作成
					LayerDelete op = new LayerDelete();
					op.attach(this.getCanvas(), this.sheetIndex);
					op.indices.add(layer.layerIndex);
					
					// Step 1 makes later calls idle until the undo manager's callback raises it to
					// 2.
					this.step++;
					sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
						@Override
						public void handle(Object obj) {
							proc.step++;	// これで処理を抜ける
						}
					});
				}
				else {
					// アンドゥレイヤー無しの処理で終了
					this.step += 2;
					break;
				}
				break;
			case 1:
				break;
			case 2:
				return true;
		}
		return dirty;
	}
}
