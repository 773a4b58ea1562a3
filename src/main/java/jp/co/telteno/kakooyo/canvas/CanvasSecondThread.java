/*
 * Runs canvas work on a background command queue: the enqueue methods pack their arguments into a
 * Command, and process sends each Command to a handler chosen by its CommandType. Stroke handlers
 * draw into the sheet's temporary image and grow mStrokeRect. On stroke end they queue a
 * tile-cache action and add the area to mUndoRect. Two 500 ms idle checks in process then turn
 * that area into an undo entry and refresh the layer thumbnail; a start time of 0 holds either
 * check off while the pen is down. Restore is a stepped state machine that hands sheet and layer
 * creation to the activity handler and waits for each result before going on.
 */
package jp.co.telteno.kakooyo.canvas;

import android.graphics.Bitmap;
import android.graphics.Path;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.CanvasAction;
import jp.co.telteno.kakooyo.canvas.command.LoadMaterialAction;
import jp.co.telteno.kakooyo.canvas.command.StrokeCommand;
import jp.co.telteno.kakooyo.canvas.command.TileFilterAction;
import jp.co.telteno.kakooyo.canvas.command.UndoRecord;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings2;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.command.CommandQueue;
import jp.co.telteno.kakooyo.command.Command;

import org.json.JSONArray;

/**
 * Background command queue for stroke, blur, restore and viewport work. Commands with several
 * steps keep their state in cmd.step and cmd.data. Only the paths that reach finish
 * complete a command; a handler that returns early leaves it at its current step.
 */
public class CanvasSecondThread extends CommandQueue {
	
	/**
	 * Held weakly; every handler reaches the view through getView, which returns null once the
	 * view has been collected.
	 */
	private WeakReference<CanvasView> mViewRef; // 親のView
	
	private CanvasView getView() {
		return mViewRef.get();
	}
	
	/// 1回の処理で消化するコマンド数
	private int commandsPerTick;
	
	/// 非同期処理中のストローク領域
	private FloatRect mStrokeRect = new FloatRect(); 
	/**
	 * Time of the last stroke end, set by updateStroke; it is 0 while a stroke is drawing or after
	 * a flush, which keeps checkStrokeTimeout from firing.
	 */
	private long mStrokeStartTime;
	/**
	 * A value of 0 means no thumbnail refresh is pending.
	 */
	private int mSheetId;					// サムネイル更新対象のレイヤID 
	/**
	 * Time the thumbnail target was last set; 0 disables checkSwitchTimeout, and BeginStroke sets
	 * it to 0 by passing time 0.
	 */
	private long mSwitchTime;
	/**
	 * Union, in view coordinates, of finished strokes on sheet.backupLayerId not yet pushed to
	 * undo; EndStroke adds each stroke, and updateStroke or checkStrokeTimeout empties it.
	 */
	private FloatRect mUndoRect = new FloatRect();

	/**
	 * The enqueue methods store each entry's ordinal in cmd.type, and process maps it back through
	 * values().
	 */
	private enum CommandType {
		BeginStroke,
		EndStroke,
		DrawStroke,
		SetStrokeLastDistance,
		ForceStrokeUndo,
		RestoreCanvas,
		InterruptStroke,
		AdjustBinderRect,
		BlurFilter,
	}
	
	/**
	 * 強制的にストローク操作をUndoペインに積み上げる
	 * @param sheetId レイヤID
	 */
	public void enqueueForceStrokeUndo(int sheetId, CallbackHolder callback) {
		// Arg 0 is the layer id that handleForceStrokeUndo reads back.
		Command cmd = Command.create(CommandType.ForceStrokeUndo.ordinal());
		cmd.addArg(Integer.valueOf(sheetId));
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * Moves the undo bookkeeping to layer sheetId and records strTime. Pending area from a
	 * different layer is first turned into an undo entry for the old backup layer. The layer is
	 * then backed up again when it changed or force is set. Passing strTime 0 keeps the idle flush
	 * off until a later call sets a real time.
	 */
	private void updateStroke(
		int sheetId,
		long strTime,
		boolean force) {
		
		// シート情報を取得する
		Sheet sheet = getView().sheets.getActiveSheet();
		
		// ストローク中にターゲットが変わり、未確定の領域がある場合
		if (mStrokeStartTime != 0 && sheet.backupLayerId != sheetId &&
			!mUndoRect.isEmpty())  {
			
			// A backupLayerId of 0 means no layer is backed up, so the pending area is dropped
			// without an undo entry.
			if (sheet.backupLayerId != 0) {
				
				// ストローク情報をUndoペインに追加する
				Utils.writeText("SecondThread", 
					"STROKE UNDO!!(x=" + mUndoRect.left + 
					"/y=" + mUndoRect.top+ 
					"/w=" + mUndoRect.width + 
					"/h=" + mUndoRect.height + ")");
				
				{
					// The LayerPasteOp takes the backed-up pixels of the old layer over the
					// pending area in render coordinates and goes on the sheet's undo stack.
					LayerPasteOp op = new LayerPasteOp();
					op.attach(getView(), sheet.viewId);
					FloatRect rect = new FloatRect(this.mUndoRect);
					sheet.viewToRenderRect(rect);
					op.captureRegion(
						sheet.backupLayerId, sheet.backupBitmap, rect);
					sheet.undoManager.pushAddUndo(op, null);
				}
				
				{
					// The UndoRecord carries the same area to the action job, but in view
					// coordinates.
					UndoRecord record = new UndoRecord();
					record.attach(getView(), sheet.viewId);
					record.layerId = sheet.backupLayerId;
					record.rect.set(this.mUndoRect);
					sheet.actionJob.queueSend(
						getView().canvasId, record, null);
				}
			}
			
			// Undo領域をクリアする
			this.mUndoRect.reset();
		}
		
		// 対象レイヤIDを変更する
		if (sheet.backupLayerId != sheetId || force) {
			
			// ストローク情報をバックアップする
			sheet.backupLayer(sheetId);
			
			// クリア
			this.mStrokeRect.reset();
		}
		
		this.mStrokeStartTime = strTime;
	}
	
	/**
	 * サムネイル更新対象のレイヤを切り替える
	 * @param sheetId レイヤID
	 * @param strTime 切り替え時刻
	 * @param force true:sheetIdを無視して更新する
	 */
	private void switchSheet(
		int sheetId,
		long strTime,
		boolean force) {
		
		// A thumbnail is refreshed here only when a switch is already pending and the target
		// changes or force is set; otherwise the refresh waits for checkSwitchTimeout. In both
		// cases the new target and time replace the old ones.
		if (this.mSwitchTime != 0 && 
			((this.mSheetId != sheetId) || force)) {

			if (this.mSheetId != 0) {
				refreshCell(this.mSheetId);
			}
		}
		this.mSwitchTime = strTime;
		this.mSheetId = sheetId;
	}
	
	/**
	  * ストローク開始
	  */
	private void handleBeginStroke(Command cmd) {

		switch (cmd.step) {
		case 0:
			BrushSettings2 info = 
				(BrushSettings2)cmd.getArg(0);
			Sheet sheet = getView().sheets.findSheetById(
				info.sheetNo);
			Layer layer = sheet.findLayerById(info.layerId);
			// A missing layer still fires the callback so the caller is not left waiting, and the
			// command finishes with nothing drawn.
			if (layer == null) {
				if (cmd.callback != null) {
					cmd.callback.dispatch();
				}
				break;
			}
			
			// Time 0 in both calls suspends the thumbnail and undo idle checks for as long as the
			// pen is down.
			this.switchSheet(info.layerId, 0, false);
			this.updateStroke(info.layerId, 0, false);
			
			// ブラシの初期化
			layer.onToolChanged(info.toolType, info.color);
			
			// The selection mask is drawn from its preview, so the stroke is kept inside it.
			sheet.selection.drawPreview();
			
			// プロセッシング速度を変更する
			interval = 5;
			// While drawing, process handles up to 8 queued commands per call; EndStroke and
			// InterruptStroke drop this back to 1, with interval 80.
			this.commandsPerTick = 8;
			
			this.mStrokeRect.reset();
			
			// コールバックを呼び出す
			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			break;
		default:
			return;
		}
		
		finish(cmd);
	}
	
	/**
	  * ストローク完了(ペン離れ)通知
	  */
	private void handleEndStroke(Command cmd) {
		
		switch (cmd.step) {
		case 0:
			BrushSettings2 info = (BrushSettings2)cmd.getArg(0);
			Sheet sheet = getView().sheets.findSheetById(info.sheetNo);
			
			Layer layer = sheet.findLayerById(info.layerId);
			
			if (layer == null) {
				if (cmd.callback != null) {
					cmd.callback.dispatch();
				}
				break;
			}

			// 既存領域クリップ
			FloatRect rect = new FloatRect(this.mStrokeRect);
			// mStrokeRect is in view coordinates, so a render-space copy is tested against the
			// canvas bounds. A stroke entirely off the canvas, for example render x 1200 to 1300
			// on a 1000-wide canvas, gives an empty intersection and is treated as cancelled.
			sheet.viewToRenderRect(rect);
			FloatRect rcCanvas = new FloatRect(0, 0,
				sheet.renderReso.width,
				sheet.renderReso.height);
			if (rcCanvas.intersection(rect).isEmpty()) {
				Utils.logMessage(
					"SecondThread", "ストローク領域外");
				this.mStrokeRect.reset();
			}
			
			// ストロークキャンセルされていない場合、レイヤーに適用する
			if (!this.mStrokeRect.isEmpty()) {
				
				// ぼやかしフィルタ以外の場合
				CanvasAction cachedCmd = null;
				// Tools other than blur are cached as a StrokeCommand copied from the brush
				// settings.
				if (sheet.toolType != BrushSettings3.ToolType.Blur) {
					
					// スタンプの場合
					DrawCanvasView view = (DrawCanvasView)this.getView();
					boolean result = view.isImportableMaterial(
						info.imagePath,
						MaterialLoader.Category.Stamp);
					// A stamp material is added to the tile cache only the first time it changes.
					// addExcludedName keeps it from being queued again, and it is queued
					// ahead of the stroke that uses it.
					if (result) {
						
						// タイルキャッシングをする
						LoadMaterialAction action = new LoadMaterialAction();
						action.attach(this.getView(), sheet.viewId);
						action.category = MaterialLoader.Category.Stamp;
						action.materialId = info.imagePath;
						sheet.actionJob.queueSend(
							this.getView().canvasId,
							action, null);
						
						view.addExcludedName(info.imagePath);
					}
					
					StrokeCommand action = new StrokeCommand();
					cachedCmd = action;
					action.attach(this.getView(), sheet.viewId);
					action.copyFrom(info);
				}
				// ぼやかしフィルタの場合
				else {
					// The blur tool is cached as a TileFilterAction instead of a StrokeCommand.
					TileFilterAction action = new TileFilterAction();
					cachedCmd = action;
					action.attach(this.getView(), sheet.viewId);
					action.applyInfo(info);
				}
				
				// タイルキャッシングをする
				sheet.actionJob.queueSend(
					this.getView().canvasId, cachedCmd, null);
			}
			
			// レイヤーサムネイルの更新対象を切り替える
			this.switchSheet(info.layerId, System.currentTimeMillis(), false);
			
			// Undo領域に加える
			this.mUndoRect.union(this.mStrokeRect);
			// The stroke is added to mUndoRect before this call, and the call now passes the
			// current time. That starts the 500 ms window: if the pen lifts at 10000 ms and
			// nothing follows, the first process call at or after 10500 ms turns mUndoRect into an
			// undo entry.
			this.updateStroke(info.layerId, System.currentTimeMillis(), false);
			// The layer gets the stroke area before mStrokeRect is cleared for the next stroke.
			layer.drawTo(this.mStrokeRect, false);
			
			// 処理領域をクリアする
			mStrokeRect.reset();
			
			interval = 80;
			this.commandsPerTick = 1;
			
			// コールバックを呼び出す
			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			break;
		default:
			return;
		}
		
		finish(cmd);
	}

	/**
	  * ストローク描画
	  */
	private void handleDrawStroke(Command cmd) {

		switch (cmd.step) {
		case 0: {
			BrushSettings2 info = 
				(BrushSettings2)cmd.getArg(0);
	
			@SuppressWarnings("unchecked")
			List<FloatVector3> points =
				(List<FloatVector3>)cmd.getArg(1);
	
			// ストローク描画を行う
			Sheet sheet = getView().sheets.findSheetById(
				info.sheetNo);
			Layer layer = sheet.findLayerById(
				info.layerId);
			// With no layer nothing is drawn, but the command still finishes.
			if (layer == null) {
				// 描画なし
				break;
			}
			
			// 描画領域を取得する
			FloatRect rect = getEngine().brushEngine.stroke(
				sheet.tempImageA,
				info,
				points);
	
			// The brush engine draws the points into tempImageA and returns the touched area in
			// view coordinates. The area is added to mStrokeRect before conversion, so mStrokeRect
			// stays in view space, while the selection mask, composite redraw and clip use render
			// space.
			if (!rect.isEmpty()) {
				
				// ストローク描画領域を更新する
				mStrokeRect.union(rect);
				
				// View->Render座標変換
				sheet.viewToRenderRect(rect);
				
				// テンポラリ画像に選択範囲を適用する
				sheet.selection.draw(
					sheet.tempImageA.getCanvas(), 
					false, rect);
				
				// 再描画
				sheet.drawComposite(null, rect);
				
				sheet.setClipRect(rect);
			}
		} break;
		default:
			return;
		}
		
		this.finish(cmd);
	}
	
	/**
	  * ストロークの直前距離を設定する
	  */
	private void handleSetLastDistance(Command cmd) {
		
		switch (cmd.step) {
		case 0:
			BrushSettings2 info = (BrushSettings2)cmd.getArg(0);
			float distance = (Float) cmd.getArg(1);
			
			// Example: strokeLength 120 and distance 15 give lastDistanceStart 120 and
			// lastDistanceEnd 135. The shared BrushSettings2 is changed on this thread, so the new
			// range applies to commands queued after this one.
			info.lastDistanceStart = info.strokeLength;
			info.lastDistanceEnd = info.lastDistanceStart + distance;
			break;
		default:
			return;
		}
		
		this.finish(cmd);
	}
	
	/**
	 * ストローク操作を強制的にUndoペインに積み上げる
	 */
	private void handleForceStrokeUndo(Command cmd) {
		
		switch (cmd.step) {
		case 0:
			// force true backs the layer up again even when it is unchanged, after any pending
			// area of a different layer has been pushed to undo. Time 0 holds the idle flush off
			// until the next EndStroke or InterruptStroke.
			this.updateStroke(((Integer) cmd.getArg(0)).intValue(), 0, true);
			this.mStrokeRect.reset();
			
			// コールバックを呼び出す
			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			break;
		default:
			return;
		}
		
		this.finish(cmd);
	}
	
	/**
	 * レイヤーパネルのサムネイルを更新する
	 * @param sheetId セル番号
	 */
	private void refreshCell(int sheetId) {

		// Both callers pass mSheetId, so the layer found by mSheetId and the grid cell found by
		// sheetId refer to the same id. If the active sheet, the layer or the cell is missing, the
		// refresh is skipped.
		Sheet sheet = this.getView().sheets.getActiveSheet();
		if (sheet == null) {
			return;
		}
		
		Layer layer = sheet.findLayerById(this.mSheetId);
		if (layer == null) return;
			
		PanelLayer panel = (PanelLayer) this.getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
		PanelLayerGridCell cell = panel.getGrid().findCell(sheetId);
		if (cell == null) {
			return;
		}

		getRenderer().requestLayerThumb(cell, layer);
	}
	
	private AppRoot getEngine() {
		return this.getView().getBaseManager();
	}
	
	/**
	 * Both paths are made canonical so .. segments and symbolic links are resolved before
	 * comparing. The separator suffix requires path to lie strictly below base: with base /d/undo,
	 * /d/undo/a/b passes, while /d/undo2/x, /d/undo itself and /d/undo/../x do not. A failed
	 * resolve counts as outside.
	 */
	private static boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * キャンバスローカル保存からのリストア
	 */
	private void handleRestoreCanvas(Command cmd) {

		switch (cmd.step) {
		case 0: {
			// ステージングデータを要求する
			int sheetId = (Integer) cmd.getArg(0);
			// The step becomes 1 before the request, so the queue only waits while the API call is
			// pending; the callback then sets 2 on success or 100 on failure.
			++cmd.step;
			this.getEngine().api.enqueueGetCanvasData(this.getView().canvasId, sheetId,
				new CallbackHolder(cmd) {
				
				@Override
				public void handlePair(Object data, Object data2) {
				
					ApiResponse api = (ApiResponse)data;
					Command command = (Command)data2;
					if (api.status != ApiResponse.ResultCode.Success ||
						api.data == null) {
						command.step = 100;
						return;
					}
					
					// 取得データ
					SerialBuffer sb = new SerialBuffer(api.data);
					sb.switchMode(SerialBuffer.Mode.Read);
					
					// The whole response is kept under dt in read mode, and later steps read its
					// buffers one after another, so the order of readBuffer calls across steps
					// must match the stored layout.
					command.data.putObject("dt", sb);
					
					// 次のステップへ移行
					++command.step;
				}
			});
			return;
		}
			
		case 1:
			// 待機
			return;

		case 2: {
			SerialBuffer sb = (SerialBuffer)cmd.data.get("dt");
			// フォーマット解析
			if (sb.readInt() == 0x54445258) {
				SerialBuffer sb2 = sb.readBuffer();
				if (sb2 != null && sb2.remaining() != 0) {
					JsonStore jp = new JsonStore(sb2);
					jp = jp.getObject("root");
					
					// Sheetの枚数を取得
					int cnt = jp.getInt("sheet_count");
					cmd.data.putObject("sheet_cnt", cnt);
					
					// The buffer after the metadata only has to be present; its content is skipped
					// here.
					if (sb.readBuffer() != null) {
						// シート読み込みループへ
						cmd.step = 10;
						return;
					}
				}
			}
			cmd.step = 100;
			return;
		}
			
		case 10: {
			// ループ進行
			int sheetIdx = cmd.data.getInt("sheet_idx");
			int sheetCnt = cmd.data.getInt("sheet_cnt");
			if (sheetIdx >= sheetCnt) {
				// 抜ける
				cmd.step = 20;
				return;
			}
			// The step becomes 11 before posting, so the queue thread waits instead of posting
			// again, and the callback's step++ lands on 12.
			++cmd.step;
				
			// シート情報をUIスレッドで読み込む
			PostedCallback pc = new PostedCallback();
			pc.postCallback(getView().getActivity().handler, 
				new CallbackHolder(cmd) {
					
					@Override
					public void handle(Object data) {
						Command command = (Command)data;
							
						// ステージングデータを取得する
						SerialBuffer sb = ((SerialBuffer)command.data.get("dt")).readBuffer();
						// Each sheet has its own buffer inside dt. Its first inner buffer is the
						// JSON parameters, and the rest is kept as dt2 for step 12 and the layer
						// callbacks.
						if (sb == null || sb.remaining() == 0) {
							command.step = 100;
							return;
						}
						
						SerialBuffer sb2 = sb.readBuffer();
						if (sb2 == null || sb2.remaining() == 0) {
							command.step = 100;
							return;
						}

						// パラメータ取得
						JsonStore root = new JsonStore(sb2);
						root = root.getObject("root");
						boolean sheet_leave = root.getBoolean("sheet_leave");
						int owner_id =	root.getInt("owner_id");
						int undo_serial_id = root.getInt("undo_serial_id");
						int redo_serial_id = root.getInt("redo_serial_id");
						int last_layer_id = root.getInt("last_layer_id");
						int bkup_layer_id = root.getInt("bkup_layer_id");
						int action_cnt = root.getInt("action_count");
						String owner_tw_id = null;
						if (root.has("owner_tw_id")) {
							owner_tw_id = root.getString("owner_tw_id");
						}
						
						// レイヤー情報を取得
						JSONArray ar_layer_type = root.getArray("ar_layer_type");
						if (ar_layer_type != null) {
							List<Integer> list = new ArrayList<Integer>();
							
							// A parse error stops the list at the values read so far. The list's
							// length sets how many layers step 13 loads for this sheet.
							try {
								for (int i = 0; i < ar_layer_type.length(); ++i) {
									list.add(ar_layer_type.getInt(i));
								}
							} catch (Exception e) {
							}
							command.data.putObject("ar_layer_type", list);
						}
						
						// シート読み込みデータプロパティバッグ
						PropertyBag arg = new PropertyBag();
						arg.putObject("sheet_leave", sheet_leave);
						arg.putObject("owner_id", owner_id);
						arg.putObject("undo_serial_id", undo_serial_id);
						arg.putObject("redo_serial_id", redo_serial_id);
						arg.putObject("last_layer_id", last_layer_id);
						arg.putObject("bkup_layer_id", bkup_layer_id);
						arg.putObject("act_cnt", action_cnt);
						if (	owner_tw_id	!= null) {
							arg.putObject("owner_tw_id", owner_tw_id);
						}
						// 挿入位置計算(シートID順)
						int pos = -1;
						int sheetCnt = getView().sheets.sheetCount();
						for (int i = 0; i < sheetCnt; ++i) {
							Sheet sheet = getView().sheets.getSheet(i);
							if (owner_id < sheet.viewId) {
								pos = i;
								break;
							}
						}
						arg.putObject("insert_index", pos);
						
						// シートを生成する
						int viewId = getView().sheets.loadSheet(arg);
						
						command.data.putObject("sheet_id", viewId);
						command.data.putObject("dt2", sb);
						
						command.step++;
					}
				}
			);
			return;
		}
			
		case 11:
		case 14:
			// 待機
			return;

		case 12: {
			SerialBuffer sb = (SerialBuffer)cmd.data.get("dt2");
			int sheetId = cmd.data.getInt("sheet_id");
			Sheet sheet = getView().sheets.findSheetById(sheetId);
			// Arg 1 is the tw flag from enqueueRestoreCanvas; when it is true, the selection, the
			// stamp cache files and the material saves are skipped.
			boolean tw = (Boolean)cmd.getArg(1);
			
			// 合成画像
			SerialBuffer sb2 = sb.readBuffer();
			if (sb2 != null && sb2.remaining() != 0) {
				sb2.switchMode(SerialBuffer.Mode.Read);
				Bitmap bmp = KKG.decodeBytes(
					sb2.readRemaining(), KKG.DecodeMode.Argb8888);
				if (bmp != null) {
					Bitmap bmpImg = KKG.flip(bmp,2);
					bmp.recycle();
					sheet.compositeImage.setBitmap(bmpImg);
				}
			}
			
			// UndoRect画像
			sb2 = sb.readBuffer();
			if (sb2 != null && sb2.remaining() != 0) {
				sb2.switchMode(SerialBuffer.Mode.Read);
				Bitmap bmp = KKG.decodeBytes(
					sb2.readRemaining(), KKG.DecodeMode.Argb8888);
				if (bmp != null) {
					Bitmap bmpImg = KKG.flip(bmp,2);
					bmp.recycle();
					sheet.backupBitmap = bmpImg;
				}
			}
			
			// Selectionパス
			sb2 = sb.readBuffer();
			if (sb2 != null && sb2.remaining() != 0 && !tw) {
				sheet.selection.load(sb2);
				sheet.selection.drawOutline((Path)null);
			}
			
			// スタンプキャッシュ読み込み
			sb2 = sb.readBuffer();
			if (sb2 != null && sb2.remaining() != 0) {
				// Each stamp cache entry is a relative path plus its data, written under
				// documentPath/undo only when the resolved path stays inside that folder. The loop
				// ends at the first missing or empty entry.
				while (true) {
					SerialBuffer sb3 = sb2.readBuffer();
					if (sb3 == null || sb3.remaining() == 0) {
						break;
					}
					
					// パスを取得
					String dir = sb3.readString();
					
					// データ取得
					SerialBuffer sbData = sb3.readBuffer();
					if (sbData != null && sbData.remaining() != 0 && !tw) {
						StringBuffer sb4 = new StringBuffer(getView().getActivity().documentPath);
						sb4.append(File.separator);
						sb4.append("undo");
						String undoDir = sb4.toString();
						sb4.append(File.separator);
						sb4.append(dir);
						
						if (isInsideFolder(undoDir, sb4.toString())) {
							sbData.switchMode(SerialBuffer.Mode.Read);
							FileUtil.writeFile(sb4.toString(), sbData.readRemaining(), false);
						}
					}
				}
			}
			
			// レイヤー読み込み用のインデックスを作成する
			cmd.data.putObject("layer_idx", Integer.valueOf(0));
			++cmd.step;
			return;
		}
			
		case 13: {
			@SuppressWarnings("unchecked")
			List<Integer> ar_layer_type =	(List<Integer>)cmd.data.get("ar_layer_type");
			// Every listed layer of this sheet is done, so the restore moves on to the next sheet.
			if (cmd.data.getInt("layer_idx") >= ar_layer_type.size()) {
				// 次のシートへ
				cmd.data.incrementInt("sheet_idx");
				cmd.step = 10;
				return;
			}
			
			// Same wait pattern as step 10: step 14 waits, and the callback's step-- returns to 13
			// for the next layer.
			++cmd.step;

			// レイヤーをUIスレッドで読み込む
			PostedCallback pc = new PostedCallback();
			pc.postCallback(getView().getActivity().handler,
				new CallbackHolder(cmd) {
					@Override
					public void handle(Object data) {
						Command command = (Command) data;
						
						int sheetId = command.data.getInt("sheet_id");
						Sheet sheet = getView().sheets.findSheetById(sheetId);
						
						// ステージングデータを取得する
						SerialBuffer sb = ((SerialBuffer)(command.data.get("dt2"))).readBuffer();
						if (sb == null || sb.remaining() == 0) {
							command.step = 100;
							return;
						}
						
						// レイヤー種別取得
						@SuppressWarnings("unchecked")
						List<Integer> ar_layer_type = (List<Integer>)command.data.get("ar_layer_type");
						int layer_type = (Integer)ar_layer_type.get(command.data.getInt("layer_idx"));
						Layer.LayerType _layer_type = Layer.LayerType.values()[layer_type];
						
						PropertyBag arg = new PropertyBag();
						
						// 通常ラスターのみここで生成保持
						switch (_layer_type) {
						// Only Bitmap layers fill arg; for any other type arg stays empty and
						// createLayer is skipped.
						case Bitmap: {
							
							// メタデータを取得
							SerialBuffer sb3 = sb.readBuffer();
							if (sb3 != null && sb3.remaining() != 0) {
								JsonStore jp = new JsonStore(sb3);
								int layer_id = jp.getInt("layer_id");
								FloatRect layer_rect = jp.getRect("layer_rect");
								layer_rect.snapToPixels(true);
								int layer_alpha =jp.getInt("layer_alpha");
								boolean layer_active =jp.getBoolean("layer_active");
								int layer_parent_id =jp.getInt("layer_parent_id");
								FloatSize rreso =jp.getPoint("rreso");
								int layer_blend_mode =jp.getInt("layer_blend_mode");
								
								// パラメータを適用
								arg.putObject("ly_arg_id", layer_id);
								arg.putObject("ly_arg_rect", layer_rect);
								arg.putObject("ly_arg_alpha", layer_alpha);
								arg.putObject("ly_arg_active", layer_active);
								arg.putObject("ly_arg_parent_id", layer_parent_id);
								arg.putObject("ly_arg_rreso", rreso);
								arg.putObject("ly_arg_blend_mode", layer_blend_mode);
							}
							
							// レイヤー画像を取得
							sb3 = sb.readBuffer();
							if (sb3 != null && sb3.remaining() != 0) {
								// The image needs the rectangle from the metadata; without it the
								// image buffer is read but not used.
								FloatRect img_rect = arg.getRectF("ly_arg_rect");
								if (img_rect != null) {
									FloatRect img_rect_v = new FloatRect(img_rect);
									sheet.viewToRenderRect(img_rect_v);
									img_rect_v.snapToPixels(true);
									
									// ビットマップ生成(Argb8888)
									sb3.switchMode(SerialBuffer.Mode.Read);
									Bitmap bmp = KKG.decodeBytes(
										sb3.readRemaining(), 
										KKG.DecodeMode.Argb8888);
									if (bmp != null) {
										
										// The decoded bitmap is sized to the rectangle in render
										// coordinates and then flipped; each bitmap is recycled
										// once the next one has been made from it.
										Bitmap bmpCrop = KKG.composite(bmp,img_rect_v.getSize());
										bmp.recycle();
										
										Bitmap bmpFlip = KKG.flip(bmpCrop, 2);
										bmpCrop.recycle();
										
										BitmapCanvas canvas = new BitmapCanvas();
										canvas.setBitmap(bmpFlip);
										
										// 引数登録
										arg.putObject("ly_arg_img", canvas);
									}
								}
							}
							break;
						}
						default:
							break;
						}
						
						// Every restored layer is passed ly_arg_insert -1, and the BitmapCanvas
						// built here is released after createLayer returns.
						if (arg.size() != 0) {
							arg.putObject("ly_arg_insert", -1);
							sheet.createLayer(_layer_type, arg);
							
							// 解放
							BitmapCanvas canvas = (BitmapCanvas)arg.get("ly_arg_img");
							if (canvas != null) {
								canvas.release();
							}
						}
						
						// インデックスを進める
						command.data.incrementInt("layer_idx");
						
						// レイヤー読み込みステップへ戻る
						command.step--;
					}
				}
				);
			return;
		}
			
		case 20: {
			// スタンプ設定があるか？
			SerialBuffer sb = ((SerialBuffer)cmd.data.get("dt")).readBuffer();
			if (sb != null && sb.remaining() != 0) {
				cmd.data.putObject("dt2", sb);
				++cmd.step;
				return;
			}
			cmd.step = 30;
			return;
		}
			
		case 21: {
			// カテゴリ分だけループする
			int idx = cmd.data.getInt("mat_type_idx");
			if (idx >= MaterialLoader.Category.Max.ordinal()) {
				// 処理を抜ける
				cmd.step = 30;
				return;
			}
			
			SerialBuffer sb = ((SerialBuffer)cmd.data.get("dt2")).readBuffer();
			if (sb != null && sb.remaining() != 0) {
				
				// カテゴリ取得
				MaterialLoader.Category cat = MaterialLoader.Category.values()[idx];
				
				// ステージングエリアを取り出してエンジン側に追加する
				while (true) {
					SerialBuffer sb2 = sb.readBuffer();
					if (sb2 == null || sb2.remaining() == 0) {
						break;
					}
					
					// Each entry is a key followed by name, info and image buffers. All are read
					// every time, but saveMaterialFiles is called only when tw is false.
					String key = sb2.readString();
					SerialBuffer sb_name = sb2.readBuffer();
					SerialBuffer sb_info = sb2.readBuffer();
					SerialBuffer sb_img = sb2.readBuffer();
					
					if (!(Boolean)cmd.getArg(1)) {
						getEngine().saveMaterialFiles(
							cat, key, 
							sb_name,
							sb_info,
							sb_img);
					}
				}
			}
			
			// 次のカテゴリへ移行
			cmd.data.incrementInt("mat_type_idx");
			return;
		}

		case 30:
			// 全シートを再描画する
			for (int i = 0; i < getView().sheets.sheetCount(); i++) {
				getView().sheets.getSheet(i).drawComposite(null, null);
			}
			if (getView().binderDocRef != null) {
				getView().getBinderDoc().redrawRegion(null);
			}
			
			// コールバック実行
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(true);
			}
			break;
			
		case 100:
			// コールバック実行
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(false);
			}
			break;
			
		default:
			return;
		}
		
		this.finish(cmd);
	}
	
	/**
	 * キャンバスローカル保存からのリストア
	 * @param sheetId シートID
	 */
	public void enqueueRestoreCanvas(int sheetId, boolean tw, CallbackHolder callback) {
		Command cmd = 
			Command.create(CommandType.RestoreCanvas.ordinal());
		// Arg 0 is the sheet id sent to the API; arg 1 is the tw flag read in steps 12 and 21.
		cmd.addArg(Integer.valueOf(sheetId));
		cmd.addArg(Boolean.valueOf(tw));
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * ストロークを中断する
	 */
	private void handleInterruptStroke(Command cmd) {
		
		switch (cmd.step) {
		case 0:
			
			BrushSettings2 info = 
				(BrushSettings2)cmd.getArg(0);
			
			Sheet sheet = getView().sheets.findSheetById(
				info.sheetNo);
			Layer layer = sheet.findLayerById(
				info.layerId);
			if (layer == null) {
				if (cmd.callback != null) {
					cmd.callback.dispatch();
				}
				break;
			}
			
			// View->Render座標変換
			FloatRect rect = new FloatRect(this.mStrokeRect);
			sheet.viewToRenderRect(rect);
			
			// 既存領域クリップ
			FloatRect rcCanvas = new FloatRect(0, 0,
				sheet.renderReso.width,
				sheet.renderReso.height);
			// The clipped render-space area is taken before mStrokeRect is cleared, so the area
			// painted by the aborted stroke can still be redrawn from the composite, while the
			// layer itself gets an empty rect.
			rcCanvas = rcCanvas.intersection(rect);
			
			// 処理領域をクリアする
			mStrokeRect.reset();
			
			this.updateStroke(info.layerId, System.currentTimeMillis(), false);
			
			layer.drawTo(this.mStrokeRect, false);
			
			if (!rcCanvas.isEmpty()) {
				
				// テンポラリに再描画
				sheet.drawComposite(null, rcCanvas);
				
				sheet.setClipRect(rcCanvas);
			}
			
			// Clearing tempImageA means the aborted stroke leaves nothing behind for the next
			// stroke.
			KKG.clearArea(sheet.tempImageA.getCanvas(), null);
			
			interval = 80;
			this.commandsPerTick = 1;
			
			// コールバックを呼び出す
			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			break;
		default:
			return;
		}
		
		this.finish(cmd);
	}

	private ThumbLoader getRenderer() {
		return this.getView().getBaseManager().thumbLoader;
	}
	
	/**
	 * 用紙移動アダプタ
	 */
	private void handleAdjustBinderRect(Command cmd) {

		// Runs as a short animation: step 0 stores the end points and sets busy, step 1 moves the
		// viewport one frame per call, and step 2 restores interval 80, clears busy and finishes.
		switch (cmd.step) {
		case 0:
			
			// 実行中ハンドル停止
			this.getEngine().setBusy(true);
			
			// Both rectangles are turned into edge coordinates (left, right, top, bottom) and
			// stored in cmd.data so each frame in step 1 can read them.
			FloatRect rect1 =
				(FloatRect)cmd.getArg(0);
			FloatRect rect2 = 
				(FloatRect)cmd.getArg(1);
			
			// 到達計算
			float fx1 = rect1.left;
			float fx2 = rect1.width + fx1;
			float fy1 = rect1.top;
			float fy2 = rect1.height + fy1;
			float tx1 = rect2.left;
			float tx2 = rect2.width + tx1;
			float ty1 = rect2.top;
			float ty2 = rect2.height + ty1;
			cmd.data.putObject("fx1", fx1);
			cmd.data.putObject("fx2", fx2);
			cmd.data.putObject("fy1", fy1);
			cmd.data.putObject("fy2", fy2);
			cmd.data.putObject("tx1", tx1);
			cmd.data.putObject("tx2", tx2);
			cmd.data.putObject("ty1", ty1);
			cmd.data.putObject("ty2", ty2);

			interval = 5;
			
			// 次のステップへ移行
			++cmd.step;
			break;
			
		case 1:
			
			float x1 = cmd.data.getFloat("fx1");
			float x2 = cmd.data.getFloat("fx2");
			float y1 = cmd.data.getFloat("fy1");
			float y2 = cmd.data.getFloat("fy2");
			float tx = cmd.data.getFloat("tx1");
			float tx_n = cmd.data.getFloat("tx2");
			float ty = cmd.data.getFloat("ty1");
			float ty_n = cmd.data.getFloat("ty2");
			// t = sin(pi/2 * index/8) eases each edge from rect1 toward rect2 and reaches 1 at
			// index 8. Example: a left edge moving from 0 to 100 gives t = 0.707 and nx1 = 70.7 at
			// index 4, and at index 8 the viewport equals rect2. Once the count exceeds 8, the
			// command moves to step 2.
			int index = cmd.data.incrementInt("count");
			// インデックスチェック
			if (index > 8) {
				cmd.step = 2;
				break;
			}
			
			// 8段階でサイン曲線補間する
			double tmax = Math.PI / 2.0;
			float t = (float)Math.sin(tmax * index / 8.0);
			
			float nx1 = (tx - x1) * t + x1;
			float ny1 = (ty - y1) * t + y1;
			// Width and height are the eased right and bottom edges minus the eased left and top,
			// so the size also eases between the two rectangles.
			float width = (tx_n - x2) * t + x2 - nx1;
			float height = (ty_n - y2) * t + y2 - ny1;
			this.getView().viewport.set(
				nx1, ny1, width, height);
			this.getView().getBinderDoc().redrawRegion(null);
			break;
			
		case 2:
			
			// ハンドル再稼働
			interval = 80;
			this.getEngine().setBusy(false);
			
			// コマンドを終える
			this.finish(cmd);
			break;
		}
	}

	
	/**
	 * ぼやかし処理バックグラウンド処理
	 */
	private void handleBlurFilter(Command cmd) {
		
		switch (cmd.step) {
		case 0:
			BrushSettings2 info = 
				(BrushSettings2)cmd.getArg(0);
			@SuppressWarnings("unchecked")
			List<FloatVector3> points =
				(List<FloatVector3>)cmd.getArg(1);
			
			// 対象シートを取得
			Sheet sheet = this.getView().sheets.findSheetById(
				info.sheetNo);
			if (sheet.findLayerById(
				info.layerId) == null) {
				break;
			}
			
			// ぼかしフィルタを処理(選択範囲がある場合はマスクを渡す)
			BitmapCanvas image2 = sheet.selection.hasSelection() ? sheet.selection.layer : null;
			FloatRect rect = this.getEngine().brushEngine.blurPoints(
				sheet.tempImageA, info, points, image2);
			if (!rect.isEmpty()) {
				
				// ストローク描画領域を更新する
				mStrokeRect.union(rect);
				
				// View->Render座標変換
				sheet.viewToRenderRect(rect);
				
				// テンポラリに再描画
				sheet.drawComposite(null, rect);
				
				sheet.setClipRect(rect);
			}
			break;
		default:
			return;
		}
		
		this.finish(cmd);
	}
	
	/**
	 * Pushes the pending stroke area to undo once 500 ms have passed since the last stroke end.
	 * backupLayer(0) and a zero start time are applied even when there was nothing to push, so the
	 * check fires once per idle period.
	 */
	private void checkStrokeTimeout() {
		
		// 一定間隔以上描画がない場合Undoペインにストローク情報を移動する
		if (mStrokeStartTime != 0 && 
			((System.currentTimeMillis() - mStrokeStartTime) >= 500))
		{
			Sheet sheet = this.getView().sheets.getActiveSheet();
			if (!mUndoRect.isEmpty() && sheet.backupLayerId != 0) {
				
				// ストローク情報をUndoペインに追加する
				Utils.writeText("SecondThread", 
					"STROKE UNDO!!(x=" + mUndoRect.left + 
					"/y=" + mUndoRect.top+ 
					"/w=" + mUndoRect.width + 
					"/h=" + mUndoRect.height + ")");
				
				{
					LayerPasteOp op = new LayerPasteOp();
					op.attach(this.getView(), sheet.viewId);
					FloatRect rect = new FloatRect(this.mUndoRect);
					sheet.viewToRenderRect(rect);
					op.captureRegion(
						sheet.backupLayerId, sheet.backupBitmap, rect);
					sheet.undoManager.pushAddUndo(op, null);
				}
				
				{
					UndoRecord record = new UndoRecord();
					record.attach(this.getView(), sheet.viewId);
					record.layerId = sheet.backupLayerId;
					record.rect.set(this.mUndoRect);
					sheet.actionJob.queueSend(
						this.getView().canvasId, record, null);
				}
			}
			sheet.backupLayer(0);
			this.mUndoRect.reset();
			this.mStrokeStartTime = 0;
		}
	}
	
	/**
	 * Refreshes the thumbnail of mSheetId after 500 ms without a switch, then clears both fields
	 * so the refresh happens once.
	 */
	private void checkSwitchTimeout() {
		
		// 一定間隔以上描画がない場合レイヤーサムネイルを更新する
		if (mSwitchTime != 0 && 
			((System.currentTimeMillis() - mSwitchTime) >= 500))
		{
			if (mSheetId != 0) {
				refreshCell(this.mSheetId);
			}
			this.mSwitchTime = 0;
			this.mSheetId = 0;
		}
	}
	
	/**
	  * キュー処理スレッドから呼ばれるコールバック
	  */
	@Override
	public void process() {
		// タイムアウトをチェックする
		checkSwitchTimeout();
		checkStrokeTimeout();

		// 溜まっているコマンドを消化する
		for (int ii = 0; ii < this.commandsPerTick; ++ii) {
			// Up to commandsPerTick commands are handled per call: 1 normally and 8 during a
			// stroke. The timeouts above run first, so pending undo and thumbnail work is handled
			// even when the queue is empty.
			Command cmd = this.get(0);
			if (cmd == null) {
				continue;
			}
			
			// cmd.type is the CommandType ordinal set by the enqueue methods below.
			CommandType ty = CommandType.values()[cmd.type];
			if (ty == null) {
				continue;
			}
			
			switch (ty) {
			case BeginStroke:
				this.handleBeginStroke(cmd);
				break;
			case EndStroke:
				this.handleEndStroke(cmd);
				break;
			case DrawStroke:
				this.handleDrawStroke(cmd);
				break;
			case SetStrokeLastDistance:
				this.handleSetLastDistance(cmd);
				break;
			case ForceStrokeUndo:
				this.handleForceStrokeUndo(cmd);
				break;
			case RestoreCanvas:
				this.handleRestoreCanvas(cmd);
				break;
			case InterruptStroke:
				// キャンバス描画の中断を行う
				this.handleInterruptStroke(cmd);
				break;
			case AdjustBinderRect:
				this.handleAdjustBinderRect(cmd);
				break;
			case BlurFilter:
				this.handleBlurFilter(cmd);
				break;
			default:
				break;
			}
		}
	}

	/**
	  * Viewからの初期化
	  */
	public void attachView(CanvasView view) {
		// Starts the queue thread and holds the view weakly; commandsPerTick starts at 1.
		super.startThread("CanvasView Second Thread");
		
		this.mViewRef = new WeakReference<CanvasView>(view);
		
		this.commandsPerTick = 1;
	}
	
	/**
	 * ストローク開始コマンド追加
	 */
	public void enqueueBeginStroke(BrushSettings2 info, CallbackHolder callback) {
		Command cmd = 
			Command.create(CommandType.BeginStroke.ordinal());
		// Argument order matters: the handlers read the BrushSettings2 as arg 0 and, for draw and
		// blur, the point list as arg 1.
		cmd.addArg(info);
		cmd.callback = callback;
		post(cmd);
	}

	/**
	 * ストローク終了コマンド追加
	 */
	public void enqueueEndStroke(BrushSettings2 info, CallbackHolder callback) {
		Command cmd = 
			Command.create(CommandType.EndStroke.ordinal());
		cmd.addArg(info);
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * ブラシ描画コマンド追加
	 */
	public void enqueueDrawStroke(BrushSettings2 info, List<FloatVector3> ps) {
		Command cmd = 
			Command.create(CommandType.DrawStroke.ordinal());
		cmd.addArg(info);
		cmd.addArg(ps);
		post(cmd);
	}

	/**
	 * ストロークの直前距離設定コマンド追加
	 */
	public void enqueueSetStrokeLastDistance(
		BrushSettings2 info, float lastDistance) {
		Command cmd = 
			Command.create(CommandType.SetStrokeLastDistance.ordinal());
		cmd.addArg(info);
		// The distance is boxed as Float because handleSetLastDistance unboxes arg 1 with a Float
		// cast.
		cmd.addArg(Float.valueOf(lastDistance));
		post(cmd);
	}
	
	/**
	 * 用紙移動アダプタ
	 * @param rect1 移動元
	 * @param rect2 移動先
	 */
	public void enqueueAdjustBinderRect(
		FloatRect rect1, 
		FloatRect rect2) {
		Command cmd = 
			Command.create(CommandType.AdjustBinderRect.ordinal());
		// rect1 is the start and rect2 the end of the viewport animation; only step 0 reads them.
		cmd.addArg(rect1);
		cmd.addArg(rect2);
		post(cmd);
	}
	
	/**
	 * ストローク中断コマンド追加
	 */
	public void enqueueInterruptStroke(BrushSettings2 info, CallbackHolder callback) {
		Command cmd = 
			Command.create(CommandType.InterruptStroke.ordinal());
		cmd.addArg(info);
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * ぼやかしフィルタコマンド追加
	 */
	public void enqueueBlurFilter(BrushSettings2 info, List<FloatVector3> ps) {
		Command cmd = 
			Command.create(CommandType.BlurFilter.ordinal());
		cmd.addArg(info);
		cmd.addArg(ps);
		post(cmd);
	}
}
