/*
 * Owns the ordered sheets of a binder together with an optional background bitmap, and hands out
 * sheet numbers. Sheets come in through createSheet for new ones or loadSheet for saved ones. Both
 * attach the sheet at the canvas sizes, assign a number tracked by nextSheetId and place it with
 * insertSheet. Index 0 is the frontmost sheet, since BinderDoc and renderFlattened draw from the
 * last index down to 0. The active sheet is looked up by activeSheetId, and setCanvas must be
 * called before any method that reads canvas info.
 */
package jp.co.telteno.kakooyo.canvas;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;

//
// シートで構成されたバインダーを管理するクラス
//
//	役割
//		シートの集合を管理する
//

public class SheetList {
	/**
	 * While true, refreshAll does nothing; no other method reads it.
	 */
	public boolean frozen;	// 更新禁止
	
	private WeakReference<CanvasView> canvasRef;	// 本体ビュー

	private List<Sheet> sheets = new ArrayList<Sheet>();	// 管理リスト
    public int activeSheetId;                               // 現在アクティブなシート
    /**
     * Next number to hand out; loadSheet raises it past any loaded number and clearAll resets it
     * to 1.
     */
    public int nextSheetId = 1;                             // シートID生成用カウンタ
    /**
     * Owned here: setBackground and release recycle it.
     */
    public Bitmap background;								// 本画像の背景画像
	private Bitmap[] buffers = new Bitmap[2];
	
	
	// --------------------------------------------------------------------------------
	// シートの作成
	// --------------------------------------------------------------------------------

	// シートの作成
	public int createSheet(int insertAt) {
		Sheet s = new Sheet();
        CanvasInfo info = this.getCanvas().canvasInfo;
		// Each sheet gets both canvas sizes and a back reference to this list.
		s.attach(this, info.canvasSize, info.canvasSizeDoubleDensity);
		
		// IDの設定
		s.sheetNo = this.nextSheetId;
		// Incremented after use, so the next createSheet gets a fresh number.
		this.nextSheetId++;
	
		// リストに追加する
		this.insertSheet(s, insertAt);
		
		return s.sheetNo;
	}

	
	// シートの読み込み
    public int loadSheet(PropertyBag reader) {
		Sheet s = new Sheet();
        CanvasInfo info = this.getCanvas().canvasInfo;
		s.attach(this, info.canvasSize, info.canvasSizeDoubleDensity);
        
		// IDの設定
		int sheetNo = reader.getInt("sheet_id");
		// A stored number of 0 means none, so one is allocated; with nextSheetId 3 the sheet gets
		// 3 and the counter becomes 4.
		if (sheetNo == 0) {
			s.sheetNo = this.nextSheetId++;
			sheetNo = s.sheetNo;
		} else {
			s.sheetNo = sheetNo;
			// Keeps the counter above every loaded number: loading 7 with the counter at 3 sets it
			// to 8, while loading 2 leaves it at 3.
			if (sheetNo >= this.nextSheetId) {
				this.nextSheetId = sheetNo + 1;
			}
		}

		// 退出フラグ
		s.leaving = reader.getBoolean("sheet_leave");
		
		// オーナー
		s.viewId = reader.getInt("owner_id");
		s.undoSerial = reader.getInt("undo_serial_id");
		s.redoSerial = reader.getInt("redo_serial_id");
		s.lastLayerId = reader.getInt("last_layer_id");
		s.backupLayerId = reader.getInt("bkup_layer_id");
		s.actionCount = reader.getInt("act_cnt");
		
		// オーナー名(任意)
		if (reader.contains("owner_tw_id")) {
			s.name = reader.getString("owner_tw_id");
			Utils.logMessage("Binder", "===== sheet-" + s.viewId + " owner is " + s.name + " =====");
		}
		
		// リストに追加する
		this.insertSheet(s, reader.getInt("insert_index"));
        
        return s.sheetNo;
	}
	
	// 指定された幅・高さのキャンバスにすべてのレイヤーをレンダリングして、その結果を返す
	public BitmapCanvas renderFlattened(FloatSize size, boolean forThumb) {
		BitmapCanvas result = new BitmapCanvas();
		// Created at the requested size, and each sheet renders at that same size.
		result.createBlank(size, Bitmap.Config.ARGB_8888);

		// 白で塗りつぶす
		if (forThumb) {
			// Thumbnails get a white base under the layers.
			KKG.fillArea(result.getCanvas(), null, new ArgbColor(255,255,255,255));
		}
		
		// 背景レイヤー画像を上乗せする
		if (this.background != null) {
			// Drawn unscaled at the origin, so it must already match the requested size, as the
			// setBackground note requires.
			result.getCanvas().drawBitmap(this.background, 0, 0, null);
		}

		// シートからイメージを取得して、その上に上書きする
		for (int i = sheets.size() - 1; i >= 0; i--) {
			// Last index first, so sheet 0 is painted on top, the same order BinderDoc uses.
			Sheet s = sheets.get(i);
			BitmapCanvas canvas = s.renderComposite(size, false);
			result.getCanvas().drawBitmap(canvas.getBitmap(), 0, 0, null);
			// Each sheet's temporary render is released right after it is composited.
			canvas.release();
		}

		return result;
	}
	
	// --------------------------------------------------------------------------------
	// 属性
	// --------------------------------------------------------------------------------

	
	public CanvasView getCanvas() {
		return this.canvasRef.get();
	}

	
	public Sheet findSheetByOwner(String owner) {
		// A null owner matches nothing.
		if (owner == null) {
			return null;
		}

		// 指定されたオーナーを含むシートを返す
		for (int i = 0; i < sheets.size(); i++) {
			Sheet s = sheets.get(i);
			// The first sheet whose name equals owner is returned.
			if (s.name != null && s.name.equals(owner)) {
				return s;
			}
		}
		
		return null;
	}
	
	/**
	 * 背景ビットマップをセットする。
	 * @param value すでにリサイズ済みのbitmap
	 */
	public void setBackground(Bitmap value) {
		// The old bitmap is recycled, so callers must stop using it once they replace it.
		if (this.background != null) {
			this.background.recycle();
			this.background = null;
		}
		
		this.background = value;
	}

	
	// --------------------------------------------------------------------------------
	// メソッド
	// --------------------------------------------------------------------------------

	
	// 親の設定
	public void setCanvas(CanvasView view) {
		this.canvasRef = new WeakReference<CanvasView>(view);
	}
	
	// 新しいシートをリストに追加
	public void insertSheet(Sheet s, int insertAt) {
		// With 3 sheets, insertAt 2 inserts before the last one, while -1, 3 or 5 append.
		int c = this.sheetCount();
		// An empty list or index 0 puts the sheet in front.
		if (c == 0 || insertAt == 0) {
			// 先頭に追加
			sheets.add(0, s);
		} else if(insertAt == -1 || c <= insertAt) {
			// 末尾に追加
			sheets.add(s);
		} else {
			// 指定位置に挿入
			sheets.add(insertAt, s);
		}
	}
	
	public Sheet getSheet(int index) {
		// Out-of-range indices return null instead of throwing.
		if (index < 0 || sheets.size() <= index) {
			return null;
		}
		
		return sheets.get(index);
	}

	
	// リソースの開放
	public void release() {
		// Sheets are destroyed first, then the background is recycled.
		this.clearAll();
		
		// 背景を破棄する
		if (this.background != null) {
			this.background.recycle();
			this.background = null;
		}
	}
	
	// シート番号で検索
	public Sheet findSheetById(int sheetNo) {
		for (int i = 0; i < sheets.size(); i++) {
			Sheet s = sheets.get(i);
			// Linear search by sheet number; returns the first match, or null.
			if (s.sheetNo == sheetNo) {
				return s;
			}
		}

		return null;
	}

	
	// 全シートの消去
	public void clearAll() {
		for (int i = 0; i < sheets.size(); i++) {
			// Each sheet is destroyed before the list is emptied.
			sheets.get(i).destroy();
		}

		sheets.clear();

		// Numbering restarts at 1 once no sheets remain.
		this.nextSheetId = 1;
	}


	
	// シート数
	public int sheetCount() {
		return sheets.size();
	}
	
	
	public Sheet findSheetByOwnerId(int viewId) {
		// viewIdと一致するオーナーを持つシートを返す
		for (int i = 0; i < sheets.size(); i++) {
			Sheet s = sheets.get(i);
			// Matches on viewId, the owner_id read in loadSheet, and returns the first such sheet.
			if (s.viewId == viewId) {
				return s;
			}
		}
		
		return null;
	}
	
	// アクティブなシートを返す
	public Sheet getActiveSheet() {
		// Null when activeSheetId names no sheet in the list.
		return this.findSheetById(this.activeSheetId);
	}
	
	public void removeSheet(int index) {
		if (index < 0 || sheets.size() <= index) {
			return;
		}
		
		// Only unlinks the sheet; unlike clearAll, it does not call destroy.
		sheets.remove(index);
	}
	
	// 現在のレイヤー
	public Layer getActiveSheetLayer() {
		Sheet sheet = this.findSheetById(this.activeSheetId);
		if (sheet != null) {
			return sheet.getCurrentLayer();
		}
		
		return null;
	}
	
	// アクティブなシートに保留中の履歴があるか
	public boolean hasActiveSheetChanges() {
		Sheet sheet = getActiveSheet();
		
		boolean b = false;
		if (sheet != null) {
			// No active sheet counts as no pending history.
			b |= sheet.hasPendingHistory();
		}
		
		return b;
	}
	
	
	// 保留されたシートの処理を行う
	public void refreshAll() {
		// 更新禁止設定をチェック
		if (this.frozen) {
			return;
		}
		
		for (int i = 0; i < sheets.size(); i++) {
			// Tasks run front to back, index 0 first.
			sheets.get(i).processTask();
		}
	}
	
	// 変更されているか
	public boolean anyChanged() {
		boolean b = false;
		for (int i = 0; i < sheets.size(); i++) {
			// |= calls hasPendingEdits on every sheet rather than stopping at the first true.
			b |= sheets.get(i).hasPendingEdits();
		}
		
		return b;
	}
	
}
