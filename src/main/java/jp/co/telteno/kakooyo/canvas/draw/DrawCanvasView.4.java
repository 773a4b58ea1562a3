package jp.co.telteno.kakooyo.canvas.draw;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import jp.co.telteno.kakooyo.DeliveryData;
import jp.co.telteno.kakooyo.HttpCtrl;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.edit.action.CreateLayerAction;
import jp.co.telteno.kakooyo.canvas.command.RemoveLayerOp;
import jp.co.telteno.kakooyo.canvas.command.SheetOwnerAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.Message;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

import org.json.JSONArray;

/**
 * Hosts the launch sequence as a step machine. Each case does its work and either advances
 * command.step, jumps to another step, or starts async work. Odd "wait" steps return without
 * change until a callback bumps the step.
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

	//メンバ
	public WeakReference<ToolBar>		toolBarRef;
	
	// 参加中のシートID（サーバー応答の layr）
	public int mode;
	
	// 途中再開番号（サーバー応答の resm）
	public int drawHeight;
	
	// 途中再開時に true
	public boolean dirty;
	
	// キャンバス最終アクション時間
	private long lastActionTime;
	
	// 自動保存設定
	private long autoSaveTime;
	private long lastAutoSaveTime;
	private int autoSaveIntervalMinutes;

	// アクティブ状態フラグ
	private boolean active;
	
	// ストア
	public BrushStore drawState2 = new BrushStore();
	
	//ギャラリー参照種別
	private enum GalleryKind {

		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect

	}
	

	///////////////////////////////////////////////////////////////////////////////////
	// スレッドからのステップをここで処理
	///////////////////////////////////////////////////////////////////////////////////
	private void runLaunchStep(Command command) {
		
		// Async cases raise the step before starting their call. The waiting case is then current
		// while the call is pending, and the callback's own increment lands on the next working
		// step.
		int step = command.step;
		switch (step) {
		case 0: {
			// エラーが発生済みなら終了します
			if (lastError != null) {
				// With an error already recorded, the command goes back to the thread and the step
				// is left unchanged.
				thread.queueStep(command);
				return;
			}
			
			// 回転ロック設定
			boolean lock = Preferences.getBoolean2(getActivity().getApplicationContext(), "LockRotate");
			getBaseManager().lockOrientation(lock);
			
			// A mutual-follow canvas with mutualFollowCanvasOwner of 0 cannot be opened. It goes
			// straight to the error path at 100.
			if ((canvasInfo.mutualFollowCanvas != 0) && (canvasInfo.mutualFollowCanvasOwner == 0)) {
				lastError = CanvasView.LaunchError.MutualFollow;
				command.step = 100;
				return;
			}
				
			// The step becomes 1 before posting. Case 1 then idles until the UI thread has laid
			// out the canvas and raised it to 2.
			command.step++;
			new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					
					// キャンバスを表示
					getBinderDoc().setVisibility(View.VISIBLE);
					
					// レイアウト変更メイン処理
					layoutCanvas((int)frame.width, (int)frame.height);
					
					// ビューの座標変換を適用
					applyViewportTransform();
					
					// 次へ
					((Command)sender).step++;
				}
			});
			return;
		}
			
		case 1:
			// カンバスレイアウトを待ちます
			return;
			
		case 2:
			drawState2.loadAll();
			// Local mode continues at 10 and live mode at 50. Any other mode leaves the step at 2,
			// so this case runs again on the next call.
			switch(canvasMode) {
			case DrawLocal:
				command.step = 10;
				return;
				
			case DrawLive:
				command.step = 50;
				return;
	
			default:
				return;
			}
	
		case 10:
			// Removes action.tmp under <storage basePath>/canvas/<canvasId>.
			FileUtil.deleteRecursive(new StringBuffer(getBaseManager().getStorage().basePath)
					.append(File.separator).append("canvas").append(File.separator).append(canvasId)
					.append(File.separator).append("action.tmp").toString());
			command.step++;
			new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					
					// シートの選択を解除（シートなし）
					sheets.currentIndex = sheets.resolveSheetIndex(0);
					
					// 次へ
					((Command)sender).step++;
				}
			});
			return;
			
		case 11:
		case 13:
		case 15:
		case 18:
			// コールバックの完了を待ちます
			return;
			
		case 12: {
			// A network type of 0 skips the upload. Any other value sends the local event first.
			if (Utils.getNetworkType(getActivity().getApplicationContext()) != 0) {
				// ローカルログを送信
				HttpCtrl.CanvasOpenMode sendMode = FileUtil.fileExists(getActivity().rootPath + File.separator + "canvas"
						+ File.separator + canvasId + File.separator + "action.bin")
						? HttpCtrl.CanvasOpenMode.Edit : HttpCtrl.CanvasOpenMode.New;
				boolean loggedIn = getBaseManager().userSession.isLoggedIn();
				String device = Build.DEVICE;
				String sdk = String.valueOf(Build.VERSION.SDK_INT);
				command.step++;
				getBaseManager().httpCtrl.enqueueAddLocalEvent(sendMode, loggedIn, device, sdk,
						new CallbackHolder(command) {
		
						// キャッチャー
						@Override
						public void handlePair(Object sender1, Object sender2) {
							
							// 次へ
							((Command)sender2).step++;
						}
					});
				return;
			}
			
			// オフラインなら送信をスキップ
			command.step += 2;
			return;
		}
			
		case 14: {
			// シートのキャンバス描画
			final Sheet sheet = sheets.getCurrentSheet();
			ValueUpdater progressCallback = new ValueUpdater() {
				@Override
				public void update(float value, CallbackHolder completion) {
					// Converts the fraction to a whole percent, truncated. For example, 0.425
					// becomes 42.
					getProgressView().setProgress((int)(100.0F * value), completion);
				}
			};
			command.step++;
			sheet.requestLoad(canvasId, null, progressCallback, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = ((Command)sender);
					
					if (result) {
						command.step++;
					}
					else {
						// キャンバスデータの取得に失敗
						lastError = CanvasView.LaunchError.GetData;
						command.step = 100;
					}
				}
			});
			return;
		}
			
		case 16: {
			Sheet current0 = sheets.getCurrentSheet();
			current0.drawComposite(null, null);		// 再描画
			current0.setClipRect(null);				// クリップの解除
			command.step++;
			return;
		}
			
		case 17: {
			Sheet current0 = sheets.getCurrentSheet();
			if (current0 != null) {
				
				SheetOwnerAction action = new SheetOwnerAction();
				action.attach(this, current0.viewId);
				// Same action as step 68 but with a null owner. Step 68 sends the account id for a
				// fresh live join.
				action.layerId = 3;
				action.path.set(canvasInfo.canvasSize);
				action.owner = null;
				
				command.step++;
				current0.tileCache.queueSend(canvasId, action, new CallbackHolder(command) {
	
					@Override
					public void handle(Object sender) {
						Command command = (Command)sender;
						
						// 次へ
						command.step++;
					}
				});
				return;
			}
			
			// キャンバスデータが空です
			lastError = CanvasView.LaunchError.GetData;
			command.step = 100;
			return;
		}
			
		// End of the local path. It jumps to 90 and never runs the live steps.
		case 19:
			//ツール選択を反映
			selectLayer(sheets.getCurrentSheet().currentLayerId, true, null);
			
			getProgressView().dismiss(null);
			
			// 自動保存用変数の初期化
			autoSaveIntervalMinutes = Preferences.getInt(getActivity().getApplicationContext(), "AutoSaveMin");
			// An AutoSaveMin of 0 leaves both auto-save timestamps untouched.
			if (autoSaveIntervalMinutes != 0) {
				autoSaveTime = (new Date()).getTime();
				lastAutoSaveTime = autoSaveTime;
			}
			command.step = 90;
			return;
			
		case 50:
			command.step++;
			getBaseManager().verifyToken(false, new CallbackHolder(command) {
				
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					ApiResult result = (ApiResult)sender1;
					Command command = (Command)sender2;
					
					if (result.code == ApiResult.ResultCode.Success)
						// 次へ
						command.step++;
					else {
						// 起動エラーコードを設定
						lastError = (result.code == ApiResult.ResultCode.AppVersion ? CanvasView.LaunchError.AppVersion : CanvasView.LaunchError.VerifyToken);
						command.step = 100;
					}
				}
	        });
			return;
			
		case 51:
		case 53:
		case 55:
		case 57:
		case 59:
		case 61:
		case 63:
		case 67:
		case 69:
		case 71:
		case 74:
			// コールバックの完了を待ちます
			return;
			
		case 52: {
			String url = String.format("wss://%s/canvas/ws", canvasInfo.wsServer);
			Utils.logMessage("DrawCanvasView", "WS OPEN(" + url + ")");
			command.step++;
			getBaseManager().openWebSocket(url, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = (Command)sender;
					
					if (result) {
						// WebSocket接続が確立されました
						command.step++;
					}
					else {
						// WebSocket接続に失敗しました
						lastError = CanvasView.LaunchError.ServerResponse;
						command.step = 100;
					}
				}
	        });
			return;
		}
			
		case 54: {
			String userName = getBaseManager().userSession.getUserId();
			command.step++;
			// Response 0 is success. 21 maps to OverEntry, 22 or 23 to UserBlock, and any other
			// code or a null reply to ServerResponse. mode and drawHeight change only when "layr"
			// is present.
			getBaseManager().sessionApi.joinCanvas(canvasId, 1, canvasInfo.maxPlayers, canvasInfo.maxWatchers, userName, new CallbackHolder(command) {
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					CanvasView.LaunchError error;
					if (sender1 != null) {
						
						// 結果確認
						PropertyBag bag = (PropertyBag)sender1;
						int response = bag.getInt("response");
						if (response == 0) {
							if (bag.contains("layr")) {
								mode = bag.getInt("layr");
								drawHeight = bag.getInt("resm");
								Utils.logMessage("DrawCanvasView", "==================");
								Utils.logMessage("DrawCanvasView", "COLLABO ID = " + mode);
								Utils.logMessage("DrawCanvasView", "RESUME = " + drawHeight);
								Utils.logMessage("DrawCanvasView", "==================");
							}
							
							// 次へ
							command.step++;
							return;
						}
						else if (response == 21)
							error = CanvasView.LaunchError.OverEntry;
						else if ((response == 22) || (response == 23))
							error = CanvasView.LaunchError.UserBlock;
						else {
							error = CanvasView.LaunchError.ServerResponse;
						}
					}
					else
						error = CanvasView.LaunchError.ServerResponse;
					lastError = error;
					command.step = 100;
				}
	        });
			return;
		}
			
		case 56:
			command.step++;
			canvasLifecycle.syncThumbStrokes(canvasInfo.thumbStrokeNum, false, new CallbackHolder(command) {
				@Override
				public void handleFlag(boolean result, Object sender) {
					Command command = (Command)sender;
					
					// A failed thumbnail sync does not stop the launch. thumbStrokeNum is zeroed
					// instead and later reaches strokeSync in step 76.
					if ( !result) {
						canvasInfo.thumbStrokeNum = 0;
					}
					command.step++;
				}
			});
			return;

		case 58:
			// 次へ
			command.step++;
			new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
	
				// キャッチャー
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					// 参加シートをアクティブにします
					Sheet sheet = sheets.findSheetById(mode);
					// No sheet has viewId == mode. The current sheet becomes the first one with a
					// larger viewId, and that sheet is relabelled with mode. For example, with
					// viewIds 2, 5, 9 and mode 6, the index is 2. If none is larger, -1 is passed
					// to resolveSheetIndex.
					if (sheet == null) {
						
						// 参加シートIDより後ろの最初のシート位置を探します
						int index = -1; 
						int count = sheets.getSheetCount();
						for (int index1 = 0; index1 < count; index1++) {
							Sheet sheet1 = sheets.getSheetAt(index1);
							if (mode < sheet1.viewId) {
								index = index1;
								break;
							}
						}
						sheets.currentIndex = sheets.resolveSheetIndex(index);
						
						sheet = sheets.getCurrentSheet();
						sheet.viewId = mode;
						
						// レイヤーを作成
						PropertyBag args = new PropertyBag();
						// The initial layer covers the whole view resolution, is fully opaque and
						// active, and is inserted at position 0.
						args.putRectF("ly_arg_rect", new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height));
						args.putInt("ly_arg_id", -1);
						args.putInt("ly_arg_alpha", 255);
						args.putBoolean("ly_arg_active", true);
						args.putInt("ly_arg_insert", 0);
						args.putPointF("ly_arg_rreso", sheet.renderReso);
						Layer layer = sheet.createLayer(Layer.LayerType.Bitmap, args);
						// Without this layer the sheet has nothing to draw on, so the launch fails
						// as GetData.
						if (layer == null) {
														
							// 初期レイヤーの作成に失敗
							lastError = CanvasView.LaunchError.GetData;
							command.step = 100;
							return;
						}
						sheet.currentLayerId = layer.layerIndex;
					} else {
						sheets.currentIndex = sheet.sheetNo;

						// An existing sheet selects its layer at index 0. With no layers,
						// currentLayerId keeps its old value.
						Layer dispLayer = sheet.getLayerAt(0);
						if (dispLayer != null) {
							sheet.currentLayerId = dispLayer.layerIndex;
						}
					}

					//キャンバスを再描画
					sheet.drawComposite(null, null);
					sheet.setClipRect(null);

					// シートがアクティブになりました
					command.step++;
				}
			});
			return;
			
		case 60:
			command.step++;
			getBaseManager().sessionApi.getStrokeAndChatCount(new CallbackHolder(command) {

				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					if (sender1 != null) {
						// 結果確認
						PropertyBag bag = (PropertyBag)sender1;
						if (bag.getInt("response") == 0) {
							canvasInfo.strokeNum = bag.getInt("nums");
							int chat_count = bag.getInt("numc");
							command.data.putInt("chat_count", chat_count);
							Utils.logMessage("DrawCanvasView", "==================");
							Utils.logMessage("DrawCanvasView", "stroke count = " + canvasInfo.strokeNum);
							Utils.logMessage("DrawCanvasView", "chat count = " + chat_count);
							Utils.logMessage("DrawCanvasView", "==================");
							
							// 次へ
							command.step++;
							return;
						}
					}
					lastError = CanvasView.LaunchError.ServerResponse;
					command.step = 100;
				}
	        });
			return;
			
		case 62: {
			int count = command.data.getInt("chat_count");
			// A count of 0 skips both the fetch and its wait step (62 to 64).
			if (count != 0) {
				// コメントを取得（最新100件まで）
				int baseNum = 0;
				// Fetches only the newest 100. For example, a count of 250 gives baseNum 150 and
				// count 100.
				if (count > 100) {
					baseNum = count - 100;
					count = 100;
				}
				command.step++;
				getBaseManager().sessionApi.loadComments(baseNum, count, new CallbackHolder(command) {
					
					// キャッチャー
					@Override
					public void handlePair(Object sender1, Object sender2) {
						// A null reply or a missing "comments" object is not an error; the launch
						// still advances. Entries are keyed comment0 to comment<count-1>, and
						// missing ones are skipped.
						if (sender1 != null) {
							JsonStore childStore = new JsonStore((byte[])sender1).getObject("comments");
							if (childStore != null) {
								List<Message> newComments = new ArrayList<>();
								int count = childStore.getInt("count");
								for (int index = 0; index < count; ++index) {
									JsonStore messageStore = childStore.getObject(String.format("comment%d", index));
									if (messageStore != null) {
										Message message = new Message();
										message.fromJson(messageStore);
										newComments.add(message);
									}
								}
								
								// コメント追加
								chatCache.addComments(newComments, false);
							}
						}
						
						// 次へ
						((Command)sender2).step++;
					}
				});
				return;
			}
			
			// コメントが0件の場合は取得をスキップ
			command.step += 2;
			return;
		}
			
		case 64: {
			StringBuffer cmd = new StringBuffer(getActivity().rootPath);
			cmd.append(File.separator).append("undo");
			File[] files = new File(cmd.toString()).listFiles();
			
			// listFiles returns null when the undo folder is absent, and then no undo or redo
			// state is restored.
			if (files != null) {
				// The trailing underscore keeps mode 4 ("u_4_") from matching files of mode 41
				// ("u_41_").
				String undoStart = String.format("u_%d_", mode);
				String redoStart = String.format("r_%d_", mode);
				int lastUndo = 0, lastRedo = 0;
				
				for (int index = 0; index < files.length; index++) {
					String fname = files[index].getName();
					if( fname.startsWith( undoStart ) ){
						lastUndo++;
					}
					if( fname.startsWith( redoStart ) ){
						lastRedo++;
					}
				}
				
				Utils.logMessage("DrawCanvasView", "RESUME UNDO COUNT = " + lastUndo);
				Utils.logMessage("DrawCanvasView", "RESUME REDO COUNT = " + lastRedo);
				if (lastUndo != 0 || lastRedo != 0) {
					onUndoRedoChange(lastUndo, lastRedo);
				}
			}
			
			command.step++;
			return;
		}
			
		case 65:
			command.step++;
			return;
			
		case 66:
			command.step++;
			new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
			
				// キャッチャー
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					lapTimeView.get().setVisibility(View.VISIBLE);
					watcherNumView.get().setVisibility(View.VISIBLE);
					lapTimerActive = true;
					// Backdated by 10000 ms, so any elapsed-time check against it already sees 10
					// s passed.
					lastWatcherRefresh = System.currentTimeMillis() - 10000L;
					watcherDirty = true;
					
					command.step++;
				}
			});
			return;
			
		case 68:
			// 初期データ送信ですか
			if (drawHeight == 0) {
				Sheet sheet = sheets.getCurrentSheet();
				if (sheet != null) {
					SheetOwnerAction action = new SheetOwnerAction();
					action.attach(this, sheet.viewId);
					action.layerId = 3;
					action.path.set(canvasInfo.canvasSize);
					action.owner = getBaseManager().userSession.accountId;

					// アクション送信
					command.step++;
					sheet.tileCache.queueSend(canvasId, action, new CallbackHolder(command) {
	
						@Override
						public void handle(Object sender) {
							Command command = (Command)sender;
							
							// 作成成功
							command.step++;
						}
					});
					return;
				}
				
				// キャンバスデータが不正です
				lastError = CanvasView.LaunchError.GetData;
				command.step = 100;
				return;
			}
			
			command.step += 2;
			return;
			
		case 70:
			command.step++;
			getBaseManager().fetchBackground(canvasId, new CallbackHolder(command) {
				// キャッチャー
				@Override
				public void handlePair(Object sender1, Object sender2) {
					Command command = (Command)sender2;
					
					// A null reply is fatal. An empty array just means no background.
					if (sender1 == null) {
						lastError = CanvasView.LaunchError.GetData;
						command.step = 100;
						return;
					}
					
					byte[] data = (byte[])sender1;
					if (data.length != 0) {
						Bitmap bitmap = KKG.decodePng(data);
						sheets.setBackgroundBitmap(bitmap);
					}
					
					// 次へ
					command.step++;
				}
	        });
			return;
			
		case 72:
			// Only a fresh join whose delivery data has a non-empty "layers" array builds layers
			// from it. Any other case skips to 76.
			if (drawHeight == 0) {
				DeliveryData dd = getActivity().delivery;
				if (dd.initialSetLayersJs != null) {
					
					// レイヤーストレージを分析
					JsonStore jo = new JsonStore(dd.initialSetLayersJs);
					if (jo.has("layers") && (jo.getArray("layers").length() > 0)) {
						
						command.data.putObject("layers_jo", jo);
						
						// カレントレイヤーを削除
						Sheet current = sheets.getCurrentSheet();

						// The action reads currentLayerId before removeLayer runs, so it names the
						// layer being removed.
						RemoveLayerOp action = new RemoveLayerOp();
						action.attach(this, current.viewId);
						action.layerId = current.currentLayerId;
						current.tileCache.queueSend(canvasId, action, null);
						current.removeLayer(current.currentLayerId);
						
						// 次へ
						command.step++;
						return;
					}
				}
			}
			
			// レイヤー設定をスキップ
			command.step += 4;
			return;
			
		// Layer loop. 73 reads the next entry, 74 waits for its image, and 75 creates the layer
		// and returns here.
		case 73: {
			// 設定ループ完了ですか
			int index = command.data.incrementInt("ini_set_ly_idx");
			JSONArray ja = ((JsonStore)command.data.get("layers_jo")).getArray("layers");
			// Past the last entry, the layer flagged "current" is selected, or layer 0 when none
			// was flagged. If that layer is missing, the launch fails.
			if (index >= ja.length()) {
				// 初期設定完了です
				command.data.remove("layers_jo");
				Sheet sheet1 = sheets.getCurrentSheet();
				
				// レイヤーを選択
				Layer layer = sheet1.getLayerAt(command.data.contains("current_ly_index")
						? command.data.getInt("current_ly_index") : 0);
				if (layer != null) {
					sheet1.currentLayerId = layer.layerIndex;
					
					// 次へ
					command.step++;
					// The step is now 74. The UI callback adds 2 to reach 76, past the wait step
					// and the create step.
					new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
					
						// キャッチャー
						@Override
						public void handle(Object sender) {
							
							// レイヤーパネルを更新
							PanelLayer layerPanel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							layerPanel.getLayerList().refresh();
							layerPanel.getLayerList().update();
							layerPanel.getLayerList().setEnabled(true);
							
							// 全レイヤー設定が完了しました
							((Command)sender).step += 2;
						}
					});
					return;
				}
				
				// レイヤーの取得に失敗しました
				lastError = CanvasView.LaunchError.GetData;
				command.step = 100;
				return;
			}
			
			try {
				JsonStore jLayer = new JsonStore(ja.getJSONObject(index));
				String url = (jLayer.has("url") ? Utils.normalizeString(jLayer.getString("url"), 1) : null);
				int alpha = 255;
				if (jLayer.has("opacity"))
					alpha = (int)Math.ceil(jLayer.getFloat("opacity") * 255.0F);
				String bmmStr = (jLayer.has("mode") ? jLayer.getString("mode") : null);
				int blendMode = Layer.BlendMode.Normal.ordinal();
				// Unrecognised mode strings stay Normal. The blend mode is stored as an enum
				// ordinal.
				if (bmmStr != null) {
					
					// 合成モードを変換
					if (bmmStr.equals("multiply")) blendMode = Layer.BlendMode.Multiply.ordinal();
					else if (bmmStr.equals("overlay")) blendMode = Layer.BlendMode.Overlay.ordinal();
					else if (bmmStr.equals("screen")) blendMode = Layer.BlendMode.Screen.ordinal();
					else if (bmmStr.equals("add")) blendMode = Layer.BlendMode.Add.ordinal();
				}
				// A layer with no "visible" key is shown.
				boolean visibleCfg = true;
				if (jLayer.has("visible"))
					visibleCfg = Utils.intToBoolean(jLayer.getInt("visible"));
				
				// カレント？
				if (jLayer.has("current") && (jLayer.getInt("current") != 0))
					command.data.putInt("current_ly_index", index);
				
				// 残りのパラメータをバックアップ
				command.data.putInt("ly_alpha", alpha);
				command.data.putInt("blend_mode", blendMode);
				command.data.putObject("ly_img", null);
				command.data.putBoolean("ly_active", visibleCfg);
				// Goes from 73 straight to 75, so the layer is created with no image.
				if (url == null) {
					// このレイヤーに画像はありません
					command.step += 2;
					return;
				}
				
				// 次へ
				command.step++;
				
				// レイヤー画像を取得
				getBaseManager().httpCtrl.enqueueGetData(url, new CallbackHolder(command) {
	
					// キャッチャー
					@Override
					public void handlePair(Object sender1, Object sender2) {
						Command command = (Command)sender2;
						
						ApiResponse res = (ApiResponse)sender1;
						if ((res != null) && (res.status == ApiResponse.ResultCode.Success)) {
					        if (res.data != null) {
					        	
					        	BitmapCanvas lyi = new BitmapCanvas();
					        	boolean result = lyi.loadFromStore(new SerialBuffer(res.data), KKG.DecodeMode.Argb8888);
					        	if (result) {
				                	command.data.putObject("ly_img", lyi);
				            		command.step++;
				            	}
					        	else
					        		// 取得をやり直します
					        		command.step += -1;
							}
							else
								// 取得をやり直します
								command.step += -1;
						}
						else
							// 取得をやり直します
							command.step += -1;
					}
		        });
				return;
			}catch( Exception e ){
				
				//	例外が発生して中断
				return;
			}
		}
			
		// Uses the values 73 stored for this entry. Insert -1 and parent 0 are passed with the
		// stored alpha, visibility and blend mode.
		case 75: {
			Sheet sheet = sheets.getCurrentSheet();
			// 保留中のレイヤーを追加
			int alpha = command.data.getInt("ly_alpha");
			int blendMode = command.data.getInt("blend_mode");
			BitmapCanvas lyi = (BitmapCanvas)command.data.get("ly_img");
			boolean initState = command.data.getBoolean("ly_active");
			
			FloatRect rect = new FloatRect(0.0F, 0.0F, sheet.viewReso.width, sheet.viewReso.height);
			PropertyBag args = new PropertyBag();
			args.putRectF("ly_arg_rect", rect);
			args.putInt("ly_arg_id", -1);
			args.putInt("ly_arg_alpha", alpha);
			args.putBoolean("ly_arg_active", initState);
			args.putInt("ly_arg_insert", -1);
			args.putInt("ly_arg_parent_id", 0);
			args.putPointF("ly_arg_rreso", sheet.renderReso);
			args.putInt("ly_arg_blend_mode", blendMode);
			if (lyi != null)
				args.putObject("ly_arg_img", lyi);
			if (sheet.createLayer(Layer.LayerType.Bitmap, args) != null) {
				
				// レイヤーが作成されました
				sheet.drawComposite(null, null);		// 再描画
				sheet.setClipRect(null);			// クリップの解除
	
				// レイヤー作成アクションを送信
				CreateLayerAction action = new CreateLayerAction();
				action.attach(this, sheet.viewId);
				action.configure(Layer.LayerType.Bitmap, args, false);
				sheet.tileCache.queueSend(canvasId, action, null);
			}
			// The image is released whether or not createLayer succeeded. The key is removed so a
			// later pass never picks up a released image.
			if (lyi != null) {
				lyi.release();
				command.data.remove("ly_img");
			}
			
			// ループして次のレイヤーを設定
			command.step -= 2;
			return;
		}
			
		case 76:
			// Uses the counts gathered in steps 56 and 60.
			getBaseManager().strokeSync.setStrokeCounts(canvasInfo.thumbStrokeNum, canvasInfo.strokeNum);
			getBaseManager().strokeSync.flush();
			
			// 最終アクション時間を初期化
			lastActionTime = new Date().getTime();
			
			getBaseManager().sessionApi.markResumed(null);
			
			lastPingTime = new Date().getTime();

			// A fresh join shows the popup, clears dirty and dismisses progress. A resume shows
			// the resume message and sets dirty. Both continue at 90.
			if( drawHeight == 0){
				
				getPopupManager().show( this, canvasInfo );	
				
				dirty = false;
				
				//ツール選択を反映
				selectLayer( sheets.getCurrentSheet().currentLayerId, true, null );
										
				getProgressView().dismiss(null);
				
				command.step = 90;
				return;
			}
				
			String messageFormat = getResources().getString( R.string.label_resume_online_canvas);
		
			getProgressView().showMessage( messageFormat, null);
			
			dirty = true;

			command.step = 90;
			return;
			
		// Shared finish for the local and live paths. Panel work runs on the UI handler while 91
		// waits.
		case 90:
			// 次へ
			command.step++;
			
			new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {
	
				@Override
				public void handle(Object sender) {
					Command command = (Command)sender;
					
					// パネル表示状態を復帰
					getPanelCtrl().restorePanelVisibility();
					
					// 画面をレイアウト
					getPanelCtrl().setLayout(null);
					
					// パネルを更新
					getPanelCtrl().updatePanelStates(null, -1);
					
					// パネルを表示
					getPanelCtrl().setVisibility(View.VISIBLE);
					
					// 設定ステップが完了
					command.step++;
				}
			});
			return;
			
		case 91:
			// 初期設定を待ちます
			return;
			
		case 92: {
			drawState2.saveAll(true);
			
			// 現在のツールと状態を再設定
			sheets.getCurrentSheet().enter(0, BrushSettings3.ToolType.Pen, 255);
			// Index 0 is taken as the pen tool and index 1 as the eraser.
			ToolManager.ToolId[] toolIds = toolSelector.getSelectedIds();
			penTool = toolIds[0];
			eraserTool = toolIds[1];
			updateToolState();
			getBaseManager().setBusy(false);
	    	
			// 描画準備が完了しました
	        active = true;
	        
	        thread.queueStep(command);
	    
	        // ログバッファ解放
	        Utils.logMessage("DrawCanvasView", "=========================== SUCCESS ===========================");
	        Utils.reset();
			return;
		}
			
		// Every jump to 100 in this method sets lastError first. Step 102 reads lastError.code
		// without a null check.
		case 100:
			command.step++;
			
			getProgressView().dismiss(new CallbackHolder(command) {
	
				@Override
				public void handle(Object sender) {
					((Command)sender).step++;
				}
			});
			return;
			
		case 101:
			// 終了処理待ちです
			return;
			
		case 102:
			// 非同期処理が終了
			getBaseManager().setBusy(false);
			setCloser(lastError == CanvasView.LaunchError.AppVersion ? ViewBase.ViewAction.AppVersion
					: ViewBase.ViewAction.AlertOk, lastError.code);
			thread.queueStep(command);
			return;
			
		default:
			return;
		}
	}	
}
