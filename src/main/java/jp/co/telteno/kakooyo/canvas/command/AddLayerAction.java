/*
 * Records the creation of one layer on a sheet as a serializable action and replays it. configure
 * copies layer parameters out of a PropertyBag, and serialize and deserialize move the same fields
 * through a SerialBuffer in one fixed order. run rebuilds a PropertyBag, asks the sheet to create
 * the layer and pushes a LayerDelete as its undo. run is driven by step: 0 does the work, 1 waits,
 * and the undo manager's callback raises it to 2, where run returns true.
 */
package jp.co.telteno.kakooyo.canvas.command;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * レイヤー作成
 */
public class AddLayerAction extends CanvasAction {
	/**
	 * Written as its ordinal, so reordering the LayerType constants changes how stored packets
	 * decode.
	 */
	public Layer.LayerType layerType;
	public FloatRect bounds = new FloatRect();
	public int insertIndex;
	public int parentId;
	public int layerId;
	public FloatSize renderSize = new FloatSize();
	public String materialRecId;
	
	/**
	 * Field order here must match deserialize exactly, because both sides read and write
	 * positionally with no tags.
	 */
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
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		// Fixed packet type code for this action; every action class in this package sets its own
		// code in attach.
		this.type = 2;
	}
	public void configure(Layer.LayerType type, PropertyBag args)
	{
		this.layerType = type;
		this.bounds.set(args.getRectF("ly_arg_rect"));
		this.insertIndex = args.getInt("ly_arg_insert");
		this.parentId = args.getInt("ly_arg_parent_id");
		this.layerId = args.getInt("ly_arg_id");
		this.renderSize = args.getPointF("ly_arg_rreso");
		this.materialRecId = args.getString("ly_arg_matrecid");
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
				if (sheet == null) {
					return true;
				}
		
				PropertyBag args = new PropertyBag();
				args.putRectF("ly_arg_rect", this.bounds);
				args.putInt("ly_arg_id", this.layerId);
				// Replay always creates an opaque, active layer, because alpha and active are not
				// carried in the packet.
				args.putInt("ly_arg_alpha", 255);
				args.putBoolean("ly_arg_active", true);
				args.putInt("ly_arg_insert", this.insertIndex);
				args.putInt("ly_arg_parent_id", this.parentId);
				args.putPointF("ly_arg_rreso", this.renderSize);

				layer = sheet.createLayer(this.layerType, args);
				if (layer == null) {
					return true;
				}
				
				// 描画に反映
				sheet.drawComposite(null, null);
				sheet.setClipRect(null);

				// アンドゥ用にレイヤー削除アクションを作成
				LayerDelete op = new LayerDelete();
				op.attach(this.getCanvas(), this.sheetIndex);
				// The undo deletes the new layer by the index the sheet assigned to it, not by
				// layerId.
				op.indices.add(layer.layerIndex);

				// Step becomes 1 so that later calls idle in case 1 until the callback below
				// raises it to 2.
				this.step++;
				sheet.undoManager.pushAddUndo(op, new CallbackHolder(null) {
					@Override
					public void handle(Object obj) {
						proc.step++;	// これで処理を抜ける
					}
				});
				break;
			case 1:
				break;
			case 2:
				return true;
		}
		return dirty;
	}
}
