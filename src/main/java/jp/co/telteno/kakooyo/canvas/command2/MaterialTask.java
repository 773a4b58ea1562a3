/*
 * Registers a material by copying its record fields and up to four file buffers into a folder
 * under the document path and adding the record to the material store. loadByName fills a task
 * from an existing record and its files, and save and restore carry the same fields and buffers.
 * execute writes the files at step 0 and stores the record at step 1. At step 3 it refreshes the
 * material grid if it shows the same category, and at step 5 it records a MaterialAdd undo entry.
 * Steps 2 and 4 wait for callbacks.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.MaterialLoader;

// マテリアルを新規に登録するときのTask.
public class MaterialTask extends CanvasOp {
	// マテリアル名.
	public String name;
	/**
	 * Fields from date to kind map one to one onto MaterialLoader fields with other names, for
	 * example category to revision and kind to sourceIndex. loadByName and execute step 1 use the
	 * same pairing.
	 */
	public Date date;
	public int category;
	public String tag;
	public int colorIndex;
	// チェックサム.
	public String checksum;
	public String keyword;
	public String description;
	public String author;
	public String license;
	public String source;
	public String version;
	public int rank;
	//  フォルダ名.
	public String folder;
	/**
	 * Index into MaterialLoader.Source values that picks the root folder; an out-of-range value
	 * makes that lookup throw.
	 */
	public int kind;

	// 画像データ.
	public SerialBuffer scriptData;// JavaScript.
	public SerialBuffer thumbData;// サムネイルデータ.
	public SerialBuffer imageData;// 画像本体.
	public SerialBuffer nozzleData;// ノズル画像.

	/**
	 * Category found at step 1 and read again at step 3 and its callbacks. It is not saved, so a
	 * restored task must pass step 1 before step 3.
	 */
	private MaterialLoader.Category pendingRequest;

	public MaterialTask() {
	}

	// データ保存.
	@Override
	public SerialBuffer save() {
		SerialBuffer out = newPacket();
		// The scalar fields come first in a fixed order, then the four buffers; restore reads them
		// back in the same order.
		out.writeString(this.name);
		out.writeDate(this.date);
		out.writeInt(this.category);
		out.writeString(this.tag);
		out.writeInt(this.colorIndex);
		out.writeString(this.checksum);
		out.writeString(this.keyword);
		out.writeString(this.description);
		out.writeString(this.author);
		out.writeString(this.license);
		out.writeString(this.source);
		out.writeString(this.version);
		out.writeInt(this.rank);
		out.writeString(this.folder);
		out.writeInt(this.kind);

		out.writeBuffer(scriptData);
		out.writeBuffer(thumbData);
		out.writeBuffer(imageData);
		out.writeBuffer(nozzleData);

		return out;
	}

	@Override
	public void attach(CanvasView view, int cvIndex) {
		super.attach(view, cvIndex);
		opType = 105;
	}

	// データ復帰.
	@Override
	public void restore(SerialBuffer buf) {
		readHeader(buf);
		this.name = buf.readString();
		this.date = buf.readDate();
		this.category = buf.readInt();
		this.tag = buf.readString();
		this.colorIndex = buf.readInt();
		this.checksum = buf.readString();
		this.keyword = buf.readString();
		this.description = buf.readString();
		this.author = buf.readString();
		this.license = buf.readString();
		this.source = buf.readString();
		this.version = buf.readString();
		this.rank = buf.readInt();
		this.folder = buf.readString();
		this.kind = buf.readInt();

		this.scriptData = buf.readBuffer();// スクリプトデータ.
		this.thumbData = buf.readBuffer();// サムネイルデータ.
		this.imageData = buf.readBuffer();// 画像本体.
		this.nozzleData = buf.readBuffer();// ノズル画像.
	}

	// nameでレコードを取得しておく.
	//  また画像データバッファをロードする.
	public boolean loadByName(String name) {
		// Returns false, leaving every field untouched, when no record has this name.
		MaterialLoader item = getDocument().materialLoader.findItem(name, null,
				LayerManager.FilterMode.None);
		if (item == null) {
			return false;
		}

		this.name = name;
		this.date = item.modified;
		this.category = item.revision;
		this.tag = item.path;
		this.colorIndex = item.pageCount;
		// フォルダ.
		this.checksum = item.checksum;
		this.keyword = item.iconName;
		this.description = item.thumbnail;
		this.author = item.colorName;
		this.license = item.shape;
		this.source = item.categoryKey;
		this.version = item.label;
		this.rank = item.sortOrder;
		//  フォルダ名.
		this.folder = item.folder;
		this.kind = item.sourceIndex;

		// Buffers are cleared first, so a file missing now leaves null rather than data from an
		// earlier load.
		this.imageData = null;
		this.thumbData = null;
		this.nozzleData = null;
		this.scriptData = null;

		// フォルダのパスを生成する.
		StringBuffer str = new StringBuffer(getActivity().documentPath);
		str.append(File.separator);
		str.append(MaterialLoader.Source.values()[item.sourceIndex].folder);
		str.append(File.separator);
		str.append(item.folder);
		str.append(File.separator);

		String filepath = str.toString() + "material.png";
		if (FileUtil.fileExists(filepath)) {
			// Each file that exists is read whole into a new buffer; an absent file leaves its
			// buffer null.
			byte[] data = FileUtil.readFile(filepath, (FloatRange) null);
			this.imageData = new SerialBuffer(data);
		}
		filepath = str.toString() + "thumb.png";
		if (FileUtil.fileExists(filepath)) {
			byte[] data = FileUtil.readFile(filepath, (FloatRange) null);
			this.thumbData = new SerialBuffer(data);
		}
		filepath = str.toString() + "nozzle.png";
		if (FileUtil.fileExists(filepath)) {
			byte[] data = FileUtil.readFile(filepath, (FloatRange) null);
			this.nozzleData = new SerialBuffer(data);
		}
		filepath = str.toString() + "material.js";// スクリプトデータ.
		if (FileUtil.fileExists(filepath)) {
			byte[] data = FileUtil.readFile(filepath, (FloatRange) null);
			this.scriptData = new SerialBuffer(data);
		}
		return true;
	}

	@Override
	public boolean execute(boolean isRedo) {
		switch (step) {
		case 0: {
			StringBuffer str = new StringBuffer(getActivity().documentPath);
			str.append(File.separator);
			str.append(MaterialLoader.Source.values()[kind].folder);
			// ルートが無い場合は作成.
			if(!FileUtil.fileExists(str.toString())) {
				FileUtil.makeDirectory(str.toString());
			}
			str.append(File.separator);
			str.append(this.folder);// フォルダ名.
			// フォルダが無い場合は作成.
			if(!FileUtil.fileExists(str.toString())) {
				FileUtil.makeDirectory(str.toString());
			}
			str.append(File.separator);
			// ファイルを作成.
			String filepath = str.toString() + "material.png";
			// Null or empty buffers are skipped, so an existing file of that name is left as it
			// is.
			if (this.imageData != null && this.imageData.remaining() > 0) {
				this.imageData.saveToFile(filepath, false);
			}

			filepath = str.toString() + "thumb.png";
			if (this.thumbData != null && this.thumbData.remaining() > 0) {
				this.thumbData.saveToFile(filepath, false);
			}

			filepath = str.toString() + "nozzle.png";
			if (this.nozzleData != null && this.nozzleData.remaining() > 0) {
				this.nozzleData.saveToFile(filepath, false);
			}

			filepath = str.toString() + "material.js";// スクリプトデータ.
			if (this.scriptData != null && this.scriptData.remaining() > 0) {
				this.scriptData.saveToFile(filepath, false);
			}

			step++;
		}
			break;
		case 1: {
			MaterialLoader item = new MaterialLoader();
			item.name = this.name;
			item.modified = this.date;
			item.revision = this.category;
			item.path = this.tag;
			item.pageCount = this.colorIndex;
			// フォルダ.
			item.checksum = this.checksum;
			item.iconName = this.keyword;
			item.thumbnail = this.description;
			item.colorName = this.author;
			item.shape = this.license;
			item.categoryKey = this.source;
			item.label = this.version;
			item.sortOrder = this.rank;
			//  フォルダ名.
			item.folder = this.folder;
			item.sourceIndex = this.kind;

			List<MaterialLoader> list = new ArrayList<MaterialLoader>();
			list.add(item);

			// The category is kept so step 3 can compare it with the panel's list and query it
			// again.
			this.pendingRequest = item.findCategory();
			// Step becomes 2 before the store call; step 2 has no case, so the task waits until
			// setMaterialRec calls back and moves it to 3.
			step++;
			getDocument().setMaterialRec(list, this.pendingRequest,
					new CallbackHolder(null) {
				@Override
				public void handle(Object caller) {
					step++;
				}
			});
		}
			return false;

		case 3: {
			PanelMaterial p = (PanelMaterial) getView().getPanelCtrl().findPanel(
					PanelCtrl.PanelType.Material);
			// The grid is refreshed only when the panel's list shows the category just written.
			// Otherwise step skips to 5 and break returns false, so the undo entry is recorded on
			// the next call.
			if (p.getList().materialType == pendingRequest) {
				step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(null) {
					@Override
					public void handle(Object caller) {
						PanelMaterial p = (PanelMaterial) getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
						// The items are queried again from the store, so the list includes the new
						// record before the grid recounts its cells.
						p.getList().materials =
								getDocument().materialLoader.queryItems(
										pendingRequest, LayerManager.FilterMode.None, null);
						p.getList().getGrid().updateCellCount(new CallbackHolder(null) {
							@Override
							public void handle(Object caller) {
								PanelMaterial p = (PanelMaterial) getView().getPanelCtrl().findPanel(
										PanelCtrl.PanelType.Material);
								// パスを設定する.
								getView().panelManager
										.selectMaterial(pendingRequest, name);
								step++;
							}
						});
					}
				});
				return false;
			} else {
				step += 2;
			}
			break;
		}

		case 5: {
			// スタックへ積む.
			{
				// The undo entry is recorded last, after the files, the record and the panel have
				// been updated.
				MaterialAdd op = new MaterialAdd();
				op.attach(getView(), canvasIndex);
				op.materialName = this.name;
				Sheet sheet = getView().sheets.findSheetByOwnerId(canvasIndex);
				// With no sheet for this canvas, the task ends without recording an undo entry.
				if (sheet == null) {
					return true;
				}
				// The second argument is true on a first run and false on a redo.
				sheet.undoManager.recordUndo(op, !isRedo);
				op.release();
			}
		}
			return true;
		}
		return false;
	}
}
