package jp.co.telteno.kakooyo;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import jp.co.telteno.kakooyo.ServerConfigs.Priority;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.LayerManager.FilterMode;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.lib.SortedItems;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ErrorInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.MaterialLoader.Category;
import jp.co.telteno.kakooyo.model.MaterialLoader.Source;
import jp.co.telteno.kakooyo.model.Notice;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.service.ApiListener;

/**
 * Session that runs each command as a step-driven state machine on _cmdQueue, and owns the user,
 * materials, block list and heart history loaded from the local database.
 */
public class AppRoot extends BaseSession implements ApiListener {
	public CommandRunner	_cmdQueue = new CommandRunner();	// コマンドキュー

	public HttpCtrl			api = new HttpCtrl();	// API
	public int				appMode;				// アプリケーションモード
	public AccountInfo		user = new AccountInfo();	// アカウント情報
	public LayerManager		tags = new LayerManager();	// 素材一覧
	public String				deviceToken;			// デバイストークン
	public SortedItems		blockList = new SortedItems();	// ブロック一覧
	public ScoredItemList	hearthHistories = new ScoredItemList();	// ハート通知履歴一覧

	private KakooyoDatabase	_db = new KakooyoDatabase();		// 保存データ
	public Priority			_priority = Priority.Low;			// 優先度


	//アカウントログイン処理
	private void handleAccountLogin( final Command cmd )
	{
		// The handler is re-entered with the current step. Odd steps only wait until a progress or
		// API callback advances cmd.step. Every path ends at step 6, which must call
		// _cmdQueue.finish.
		switch ( cmd.step ) {
		case 0:
			// Argument 0 says whether to show the progress view. Without it, += 2 skips the wait
			// step, so 0 goes straight to 2.
			if ((Boolean)cmd.getArg(0)) {
				cmd.step += 1;
				// Step is advanced to 1 before show(), and the completion callback moves it to 2.
				// Reversing the order could let the callback's increment be overwritten.
				getView().getProgressView().show(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 1:
			// Wait...
			break;
		case 2:
			// Start task1
			cmd.step += 1;
			// The step moves to the waiting step 3 before enqueueing. The callback adds one more
			// to reach 4 whether or not a response arrived.
			api.enqueueVerifyToken( new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object arg1, Object arg2) {
					Command cmd = (Command) arg2;
					if (arg1 != null) {
						ApiResponse r = (ApiResponse) arg1;
						if (r.data != null) {
							cmd.data.putObject("result", r.data);
						}
					}
					// Step 4 is reached even on a null response. The missing "result" entry is
					// then reported as Disconnect.
					cmd.step += 1;
				}
			});
			break;
		case 3:
			// Wait...
			break;
		case 4:
			// Stop progress
            ApiResult r = new ApiResult();
	        Object respData = cmd.data.get("result");
	        // A missing "result" means no body came back. Any body, even an unparsable one, is
	        // judged by its response_status.
	        byte[] respBytes = ((respData != null) ? (byte[]) respData : null);
	        if (respBytes != null) {
	            JsonStore json = new JsonStore(new String(respBytes));
	            String resStatus = json.getString("response_status");
	            if (resStatus != null) {
	                if (resStatus.equals("Success")) {
	                	// Success with no result_data is still treated as a bad response, and the
	                	// account is left unchanged.
	                	if (json.getObject("result_data") != null) {
	                		r.code = ApiResult.ResultCode.Success;
	                    	// Update user
		                    JsonStore account = json.getObject("account");
		                    if (account != null) {
		                    	user.updateFromJson(account);
		                    	Context ctx = getActivity().getApplicationContext();
		                    	user.saveToPrefs(ctx);
		                    	Preferences.commit2(ctx);
		                    }
	                	} else {
                            r.code = ApiResult.ResultCode.Response;
	                	}
	                } else if (resStatus.equals("InvalidClientVersion")) {
                        r.code = ApiResult.ResultCode.AppVersion;
	                } else {
	                	// Any status other than Success or InvalidClientVersion clears the stored
	                	// account and persists the empty state.
	                	user.clear();
	                	Context ctx = getActivity().getApplicationContext();
	                	user.saveToPrefs(ctx);
	                	Preferences.commit2(ctx);
                        r.code = ApiResult.ResultCode.Response;
	                }
	            } else {
                    r.code = ApiResult.ResultCode.Response;
	            }
	        } else {
                r.code = ApiResult.ResultCode.Disconnect;
	        }
			cmd.data.putObject("api_response", r);
			// The same flag as in step 0 decides whether to wait for the hide animation, so show
			// and hide stay paired.
			if ((Boolean)cmd.getArg(0)) {
				cmd.step += 1;
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 5:
			// Wait...
			break;
		case 6:
			// Finish
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(cmd.data.get("api_response"));
			}
			// finish must run even when there is no callback, or the queue would keep this
			// command.
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//キャンバス参加処理
	private void fetchWithName( final Command cmd )
	{
		switch ( cmd.step ) {
		case 0:
			// For joining, argument 0 is the code sent to the server and argument 1 is the
			// progress flag.
			if ((Boolean)cmd.getArg(1)) {
				cmd.step += 1;
				getView().getProgressView().show(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 1:
			// Wait...
			break;
		case 2:
			// Start task 1
			String invcode = (String) cmd.getArg(0);
			cmd.step += 1;
			api.enqueueJoinCanvas( invcode, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object arg1, Object arg2) {
					Command cmd = (Command) arg2;
					if (arg1 != null) {
						ApiResponse r = (ApiResponse) arg1;
						if (r.data != null) {
							cmd.data.putObject("result", r.data);
						}
					}
					cmd.step += 1;
				}
			});
			break;
		case 3:
			// Wait...
			break;
		case 4:
	         ApiResult r = new ApiResult();
	     
	         Object respData = cmd.data.get("result");
	         byte[] respBytes = ((respData != null) ? (byte[]) respData : null);
	         if (respBytes != null) {
	             JsonStore json = new JsonStore(new String(respBytes));
	             String resStatus = json.getString("response_status");
	             if (resStatus != null) {
	                 if (resStatus.equals("Success")) {
	                     // Only the status is checked here, and no payload is passed to the
	                     // callback.
	                     r.code = ApiResult.ResultCode.Success;
	                 } else if (resStatus.equals("InvalidClientVersion")) {
	                     r.code = ApiResult.ResultCode.AppVersion;
	                 } else {
	                     r.code = ApiResult.ResultCode.Response;
	                 }

	             } else {
	                 r.code = ApiResult.ResultCode.Response;
	             }
	         } else {
	             r.code = ApiResult.ResultCode.Disconnect;
	         }
			cmd.data.putObject("api_response", r);
			if ((Boolean)cmd.getArg(1)) {
				cmd.step += 1;
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 5:
			// Wait...
			break;
		case 6:
			// Finish
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(cmd.data.get("api_response"));
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//キャンバス追加処理
	private void createCanvas ( final Command cmd )
	{
		switch ( cmd.step ) {
		case 0:
			// Argument 8 is the progress flag. Arguments 0 to 7 are the canvas fields read in step
			// 2, in that exact order.
			if ((Boolean)cmd.getArg(8)) {
				cmd.step += 1;
				getView().getProgressView().show(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 1:
			// Wait...
			break;
		case 2:
			// Start task1
			String title = (String) cmd.getArg(0);
			int width = ((Integer) cmd.getArg(1)).intValue();
			int height = ((Integer) cmd.getArg(2)).intValue();
			int backcolor = ((Integer) cmd.getArg(3)).intValue();
			String[] tags = (String[]) cmd.getArg(4);
			boolean mutuals = (Boolean) cmd.getArg(5);
			StateRecord hashtag = (StateRecord) cmd.getArg(6);
			boolean shallowRead = (Boolean) cmd.getArg(7);
			cmd.step += 1;
			api.enqueueCreateCanvas(title, width, height, backcolor, tags, mutuals, hashtag, shallowRead, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object arg1, Object arg2) {
					Command cmd = (Command) arg2;
					if (arg1 != null) {
						ApiResponse r = (ApiResponse) arg1;
						if (r.data != null) {
							cmd.data.putObject("result", r.data);
						}
					}
					cmd.step += 1;
				}
			});
			break;
		case 3:
			// Wait...
			break;
		case 4:
	        ApiResult r = new ApiResult();
	     
	        Object respData = cmd.data.get("result");
	        byte[] respBytes = ((respData != null) ? (byte[]) respData : null);
	        if (respBytes != null) {
	            JsonStore json = new JsonStore(new String(respBytes));
	            String resStatus = json.getString("response_status");
	            if (resStatus != null) {
	                if (resStatus.equals("Success")) {
	                    // On Success, the canvas must be at result_data.canvas. A missing level
	                    // gives Response, and payload stays unset.
	                    json = json.getObject("result_data");
	                    if (json != null) {
	                    	json = json.getObject("canvas");
	                    	if (json != null) {
	                    		CanvasInfo canvas = new CanvasInfo();
	                    		canvas.fromJson( json );

	                    		Utils.logMessage("AppRoot", "CREATE CANVAS ID = " + canvas.id);

	                    		// A canvas created with mutual follow enabled is marked with
	                    		// mutualFollowCanvasOwner = 1.
	                    		if (canvas.mutualFollowCanvas != 0) {
		                    		canvas.mutualFollowCanvasOwner = 1;
	                    		} 
                    			r.code = ApiResult.ResultCode.Success;
                    			r.payload = canvas;
                    		} else {
                    			r.code = ApiResult.ResultCode.Response;
                    		}
	                    } else {
	                        r.code = ApiResult.ResultCode.Response;
	                    }
	                } else if (resStatus.equals("InvalidClientVersion")) {
	                    r.code = ApiResult.ResultCode.AppVersion;
	                } else if (resStatus.equals("InternalServerError")) {
	                	// An empty message after normalizing becomes null, so callers only need a
	                	// null check.
	                	r.message = Utils.normalizeString(json.getString("message"), 1);
	                    if (r.message != null && r.message.length() == 0) {
	                        r.message = null;
	                    }
	                    r.code = ApiResult.ResultCode.InternalServerError;
	                } else {
	                    r.code = ApiResult.ResultCode.Response;
	                }

	            } else {
	                r.code = ApiResult.ResultCode.Response;
	            }
	        } else {
	            r.code = ApiResult.ResultCode.Disconnect;
	        }

			cmd.data.putObject("api_response", r);

			if ((Boolean)cmd.getArg(8)) {
				cmd.step += 1;
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						( (Command) arg ).step += 1;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		case 5:
			// Wait...
			break;
		case 6:
			// Finish
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(cmd.data.get("api_response"));
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//準備ロード処理
	private void preloadResources( final Command cmd )
	{
		switch (cmd.step) {
		// Step 100 is the shared failure exit. It reports false and finishes the command.
		case 100:
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(false);
			}
			_cmdQueue.finish(cmd);
			break;
		case 0:
			if ((Boolean)cmd.getArg(0)) {
				// Argument 0 forces a full rebuild. The database files are removed and all three
				// preload markers are reset, so steps 1 to 3 repeat.
				_db.closeDatabase();
				FileUtil.deleteRecursive(_db.dbPath);
				Context ctx = getActivity().getApplicationContext();
				Preferences.putInt(ctx, "PreLoadMaterial", 0);
				Preferences.putBoolean(ctx, "PreLoadBrush", false);
				Preferences.putBoolean(ctx, "PreLoadPalette", false);
				_db.openDatabase(this);
			}
			// If the tables cannot be ensured, nothing else is attempted.
			if (_db.ensureTables()) {
				cmd.step += 1;
			} else {
				cmd.step = 100;
			}
			break;
		case 1:
			Context ctx = getActivity().getApplicationContext();
			// PreLoadMaterial is a bit mask with one bit per Category ordinal. For example, 0b101
			// means categories 0 and 2 are done and only category 1 is reloaded.
			int flags = Preferences.getInt2(ctx, "PreLoadMaterial");
			int index = 0;
			while (index < Category.Max.ordinal()) {
				if ((flags & (1 << index)) == 0) {
					Category category = Category.values()[index];
					// Rows of the category are deleted before reinsertion, so a retry after a
					// partial failure does not duplicate them.
					_db.deleteMaterials(null, category.key, null, null, null, null);
					String folder = Source.PreIn.folder + File.separator + category.key;
					AssetManager assetManager = getView().getResources().getAssets();
					String[] assets = null;
					try {
						// A missing asset folder leaves assets null. The category is then marked
						// done with no materials.
						assets = assetManager.list(folder);
					} catch (Exception ignored) { }
					if (assets != null) {
						String shape = getView().getResources().getString(category.labelRes);
						String categoryKey = category.key;
						ArrayList<MaterialLoader> materials = new ArrayList<MaterialLoader>();
						for (int i = 0; i < assets.length; i += 1) {
							MaterialLoader material = new MaterialLoader();
							material.sortOrder = i;
							material.folder = folder + File.separator + assets[i];
							material.modified = new Date();
							material.iconName = "prein";
							// The asset file name serves as the checksum, and the material name is
							// built from it. For file "a.png" the name is "prein_a.png".
							material.checksum = assets[i];
							material.revision = 2;
							material.categoryKey = categoryKey;
							material.shape = shape;
							material.sourceIndex = Source.PreIn.ordinal();
							material.name = material.iconName + "_" + material.checksum;
							materials.add(material);
						}
						if (!_db.saveMaterials(materials)) {
							// This leaves the while loop with the current category's bit unset, so
							// index < Max sends the command to step 100.
							break;
						}
					}
				}
				// The bit is set only after a successful save or a missing folder.
				flags |= 1 << index++;
			}
			if (index < Category.Max.ordinal()) {
				cmd.step = 100;
			} else {
				List<MaterialLoader> materials = _db.queryMaterials(null, null);
				tags.setItems(ctx, materials, null, false);
				// The mask is stored only when every category succeeded. A failed run therefore
				// redoes the categories that lack a bit.
				Preferences.putInt(ctx, "PreLoadMaterial", flags);
				cmd.step += 1;
			}
			break;
		case 2:
			ctx = getActivity().getApplicationContext();
			if (!Preferences.getBoolean2(ctx, "PreLoadPalette")) {
				_db.deletePalettes(null);
				List<PaintState> palettes = new ArrayList<PaintState>();
				for (int i = 0; i < ServerConfigs.paletteColors.length; i += 1) {
					PaintState setting = new PaintState();
					int r = ServerConfigs.paletteColors[i][0];
					int g = ServerConfigs.paletteColors[i][1];
					int b = ServerConfigs.paletteColors[i][2];
					setting.applySettings(new RgbColor(r, g, b));
					setting.index = i;
					// Each palette gets a unique name from the shared IncrementId counter. For
					// example, a counter value of 7 gives "pl7".
					setting.name = String.format("pl%d", Preferences.incrementInt(ctx, "IncrementId"));
					palettes.add(setting);
				}
				// PreLoadPalette is set only after a successful save. A failure leaves it false so
				// the step runs again next time.
				if (_db.savePalettes(palettes)) {
					Preferences.putBoolean(ctx, "PreLoadPalette", true);
				} else {
					cmd.step = 100;
					break;
				}
			}
			cmd.step += 1;
			break;
		case 3:
			ctx = getActivity().getApplicationContext();
			if (!Preferences.getBoolean2(ctx, "PreLoadBrush")) {
				_db.deleteBrushes((List<String>)null, (String)null, (List<String>)null);
				List<MaterialLoader> materials = _db.queryMaterials(null, Category.Stamp.key);
				// A local LayerManager is used so the field tags, filled in step 1, is not
				// changed.
				LayerManager tags = new LayerManager();
				tags.setItems(ctx, materials, null, false);
				int typeIndex = 0;
				while (typeIndex < ToolType.Max.ordinal()) {
					ToolType type = ToolType.values()[typeIndex];
					PropertyBag properties = new PropertyBag();
					properties.putInt("Type",  typeIndex);
					List<MaterialLoader> filtered = tags.queryItems(Category.Stamp, FilterMode.NotHidden, properties);
					List<BrushSettings3> brushes = new ArrayList<BrushSettings3>();
					// compositeMode starts at 0 for each tool type and counts every brush made for
					// it. With 2 pencil items and 3 stroke counts, alpha runs from 0 to 5.
					int compositeMode = 0;
					for (int i = 0; i < filtered.size(); i += 1) {
						MaterialLoader item = filtered.get(i);
						switch (type) {
						case Pencil:
							for (int j = 0; j < ServerConfigs.strokeCounts.length; j += 1) {
								BrushSettings3 setting = new BrushSettings3();
								setting.size = ServerConfigs.strokeCounts[j];
								setting.color = 0xFF;
								setting.alpha = compositeMode;
								setting.imagePath = item.name;
								setting.toolIndex = typeIndex;
								setting.label = String.format("br%d", Preferences.incrementInt(ctx, "IncrementId"));
								setting.opacity = 50;
								brushes.add(setting);
								compositeMode += 1;
							}
							break;
						case Stamp:
							BrushSettings3 setting = new BrushSettings3();
							// Stamp brushes take their size from the material's DefaultSize
							// property, one brush per item.
							setting.size = item.properties.getInt("DefaultSize");
							setting.color = 0xFF;
							setting.alpha = compositeMode;
							setting.imagePath = item.name;
							setting.toolIndex = typeIndex;
							setting.label = String.format("br%d", Preferences.incrementInt(ctx, "IncrementId"));
							setting.opacity = 100;
							brushes.add(setting);
							compositeMode += 1;
							break;
						case AirBrush:
							for (int j = 0; j < ServerConfigs.brushPresets.length; j += 1) {
								setting = new BrushSettings3();
								setting.size = ServerConfigs.brushPresets[j][0];
								setting.color = ServerConfigs.brushPresets[j][1];
								setting.alpha = compositeMode;
								setting.imagePath = item.name;
								setting.toolIndex = typeIndex;
								setting.label = String.format("br%d", Preferences.incrementInt(ctx, "IncrementId"));
								setting.opacity = 50;
								brushes.add(setting);
								compositeMode += 1;
							}
							break;
						default:
							for (int j = 0; j < ServerConfigs.brushSizes.length; j += 1) {
								setting = new BrushSettings3();
								setting.size = ServerConfigs.brushSizes[j];
								setting.color = 0xFF;
								setting.alpha = compositeMode;
								setting.imagePath = item.name;
								setting.toolIndex = typeIndex;
								setting.label = String.format("br%d", Preferences.incrementInt(ctx, "IncrementId"));
								setting.opacity = 50;
								brushes.add(setting);
								compositeMode += 1;
							}
							break;
						}
					}
					// A tool type with no matching items saves nothing. A failed save leaves the
					// while loop early.
					if (brushes.size() > 0 && !_db.saveBrushes(brushes)) {
						break;
					}
					typeIndex += 1;
				}
				if (typeIndex < Category.Max.ordinal()) {
					cmd.step = 100;
					break;
				}
				// PreLoadBrush is set only after every tool type's brushes were saved.
				Preferences.putBoolean(ctx, "PreLoadBrush", true);
			}
			cmd.step += 1;
			break;
		case 4:
			// ブロック一覧
			List<ErrorInfo> accounts = _db.queryBlockUsers(null, null);
			blockList.addSorted(accounts, false);
			cmd.step += 1;
			break;
		case 5:
			List<Notice> notices = _db.queryHearthHistories(null, null);
			hearthHistories.addAll(notices, false);
			cmd.step += 1;
			break;
		case 6:
			// Preference changes from all earlier steps are committed once, before success is
			// reported.
			Preferences.commit2(getActivity().getApplicationContext());
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(true);
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//キャンバス検索
	private void searchCanvases ( final Command cmd )
	{
		switch (cmd.step) {
		case 0:
			// Start task
			List<CanvasInfo> list = (List<CanvasInfo>)cmd.getArg(0);
			String tagName1 = (String) cmd.getArg(1);
			String tagName2 = (String) cmd.getArg(2);
			int order = (Integer)cmd.getArg(3);
			// Search commands run in one step without waiting, so they finish immediately.
			List<CanvasInfo> res = _db.queryCanvases(list, tagName1, tagName2, order);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//ブラシ検索
	private void searchBrushes ( final Command cmd )
	{
		switch (cmd.step) {
		case 0:
			// Start task
			List<String> names = (List<String>) cmd.getArg(0);
			ToolType toolType = (ToolType) cmd.getArg(1);
			// A null tool type passes null as the type filter. Otherwise the ToolType ordinal is
			// passed as a string.
			String brushType = ((toolType != null) ? String.valueOf(toolType.ordinal()) : null);
			List<BrushSettings3> res = _db.queryBrushes(names, brushType);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}

	//パレット検索
	private void searchPalettes ( final Command cmd )
	{
		switch (cmd.step) {
		case 0:
			// Start task
			List<String> names = (List<String>) cmd.getArg(0);
			List<PaintState> res = _db.queryPalettes(names);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			_cmdQueue.finish(cmd);
			break;
		}
	}
}
