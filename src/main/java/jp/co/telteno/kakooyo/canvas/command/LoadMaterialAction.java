/*
 * Ships a material's files inside the action packet and installs them on the receiving side.
 * isReady looks up the material by id and category. It re-encodes material.png after shrinking it
 * to a size limit, re-encodes nozzle.png, reads material.js as raw bytes, and nests the three in
 * buffer in that order. run reads them back in the same order and saves them under a
 * sheet-specific record id. MaterialDrawAction and MaterialWarpAction rebuild that id with
 * appendIndexSuffix to load material.png.
 */
package jp.co.telteno.kakooyo.canvas.command;

import android.content.Context;

import java.io.InputStream;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.MaterialLoader;

public class LoadMaterialAction extends CanvasAction {
	public String materialId;
	public MaterialLoader.Category category;
	/**
	 * Three nested buffers in fixed order (material, nozzle, script); isReady writes null for any
	 * file whose stream did not open.
	 */
	public SerialBuffer buffer;	// 素材一式の詰め合わせ
	
	@Override public SerialBuffer serialize()
	{
		SerialBuffer b = newPacket();
		b.writeString(this.materialId);
		b.writeInt(this.category.ordinal());
		b.writeBuffer(this.buffer);
		return buildPacket(b);
	}
	@Override public void attach(CanvasView view, int sheetId)
	{
		super.attach(view, sheetId);
		this.type = 3;
	}
	@Override public void deserialize(SerialBuffer b)
	{
		readHeader(b);
		this.materialId = b.readString();
		this.category = MaterialLoader.Category.values()[b.readInt()];
		this.buffer = b.readBuffer();
		readTrailer(b);
	}
	@Override public boolean run()
	{
		boolean dirty = false;
		switch (this.step) {
			case 0:

				CanvasView view = this.getCanvas();
				// シート番号を入れ込んでおく
				String matrecid = view.appendIndexSuffix(this.materialId, this.sheetIndex);

				// With a null buffer nothing is saved, but step 0 still reports true.
				if (this.buffer != null) {
					// 素材本体
					SerialBuffer matbuf = this.buffer.readBuffer();

					// ノズルデータ
					SerialBuffer nozzlebuf = this.buffer.readBuffer();
					
					// 描画スクリプトデータ(Javascript)
					SerialBuffer jsbuf = this.buffer.readBuffer();
					
					// 素材のロード
					this.getEditor().saveMaterialFiles(
							this.category,
							matrecid,
							matbuf,		// material.png
							nozzlebuf,	// nozzle.png
							jsbuf);		// material.js
				}

				// 処理はこれで終了
				dirty = true;
				break;
		}
		return dirty;
	}
	
	@Override public boolean isReady()
	{
		// ストア側から見つけてデータを抽出する

		MaterialLoader ld;
		ld = this.getEditor().materialLoader.findItem(this.materialId,
				this.category, LayerManager.FilterMode.None);

		Context context = this.getCanvas().getActivity().getApplicationContext();
		InputStream input;

		// 素材本体の転送
		SerialBuffer material = null;
		input = ld.openStream(context, "material.png");
		if (input != null) {
			BitmapCanvas bmp;
			bmp = new BitmapCanvas();
			bmp.loadFromStream(input);
			try {
				input.close();
			}
			catch (Exception ex) {
			}

			// Live drawing mode passes the smaller of the two limits before the image is encoded.
			int imax = (this.getCanvas().canvasMode ==
					CanvasView.CanvasMode.DrawLive) ?
							409600 : 10485760;
			bmp.reduceUntil(imax);
			material = bmp.toStore();
			bmp.release();
		}

		// ノズルデータ
		SerialBuffer nozzle = null;
		input = ld.openStream(context, "nozzle.png");
		if (input != null) {
			BitmapCanvas bmp;
			bmp = new BitmapCanvas();
			bmp.loadFromStream(input);
			// Close failures are ignored because the bitmap has already been read from the stream.
			try {
				input.close();
			}
			catch (Exception ex) {
			}

			nozzle = bmp.toStore();
			bmp.release();
		}

		// スクリプト
		SerialBuffer script = null;
		input = ld.openStream(context, "material.js");
		if (input != null) {
			byte[] bytes = FileUtil.readStream(input, null);
			try {
				input.close();
			}
			catch (Exception ex) {
			}
			
			script = new SerialBuffer(bytes);
		}
		
		// The write order here must match the three readBuffer calls in run.
		this.buffer = new SerialBuffer();
		this.buffer.writeBuffer(material);
		this.buffer.writeBuffer(nozzle);
		this.buffer.writeBuffer(script);
		
		// Always reports ready once the buffer is built.
		return true;
	}
}
