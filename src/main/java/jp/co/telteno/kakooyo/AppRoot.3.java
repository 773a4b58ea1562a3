package jp.co.telteno.kakooyo;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.TwitterEntry;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.IndexedItemList;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.view.AppVerAlert;
import jp.co.telteno.kakooyo.view.FreeSpaceAlert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each step method is a state machine driven by repeated calls with the same command. An even step
 * starts work and moves to the next odd step, which does nothing until a callback advances it
 * again. A skipped step adds 2 instead.
 */
public class AppRoot extends BaseSession implements ApiListener {

	public int				state;
	public ItemStore		itemStore;
	public boolean			alertShown;
	public CommandRunner	commandQueue = new CommandRunner();
	public HttpCtrl			api = new HttpCtrl();
	public LayerManager		materialLoader = new LayerManager();
	public CanvasClient		accountStore = new CanvasClient();

	private void stepDeleteCanvas(Command c) {
		switch (c.step) {
			case 0:
				// Parameter 0 is the canvas name. Parameter 1 decides whether the progress overlay
				// is shown and later hidden; without it, adding 2 skips the show step and its
				// wait.
				if ((Boolean)c.getParam(1)) {
					String msg = getView().getResources().getString(R.string.label_deleting);
					// The step moves to the waiting step before the asynchronous call starts. The
					// callback's own increment then always lands two past this case, even if it
					// fires at once.
					c.step++;
					getView().getProgressView().show(msg, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) { ((Command)arg).step++; }
					});
				}else {
					c.step += 2;
				}
				break;

			case 1: break;
			case 2:
			{
				String canvasName = (String)c.getParam(0);
				c.step++;
				// The response is not inspected. The command ends with onDone whatever the delete
				// returned.
				api.enqueueDeleteCanvas(canvasName, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						((Command)arg2).step++;
					}
				});
			} break;

			case 3: break;
			case 4:
			if ((Boolean)c.getParam(1)) {
				c.step++;
				getView().getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) { ((Command)arg).step++; }
				});
			}else {
				c.step += 2;
			} break;
			case 5: break;

			case 6:
			{
				if (c.listener != null) {
					c.listener.onDone();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepFetchNewlyDeleted(Command c) {
		switch (c.step) {
			case 0:
				// Parameters are 0 canvas name, 1 limit, 2 offset, and 3 whether to show the
				// progress overlay.
				if ((Boolean)c.getParam(3)) {
					String msg = getView().getResources().getString(R.string.label_loading);
					c.step++;
					getView().getProgressView().show(msg, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) { ((Command)arg).step++; }
					});
				}else {
					c.step += 2;
				}
				break;

			case 1: break;
			case 2:
				{
					String canvasName = (String)c.getParam(0);
					int limit = (Integer)c.getParam(1);
					int offset = (Integer)c.getParam(2);
					c.step++;
					api.enqueueListEntry(canvasName, "newly_d", limit, offset, new CallbackHolder(c) {
						@Override
						public void handlePair(Object arg1, Object arg2) {
							Command cmd = (Command)arg2;
							ApiResponse res = (ApiResponse)arg1;
							if (res.code == ApiResponse.ResultCode.Success && res.body != null) {
								cmd.values.put("data", res.body);
							}
							cmd.step++;
						}
					});
				} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					// "data" is only present when the request succeeded with a body. Its absence
					// maps to Disconnect. A body without response_status, or with an unknown
					// status, maps to Response, and InvalidClientVersion maps to AppVersion.
					byte[] j = (byte[])c.values.get("data");
					if (j != null) {
						String jsonStr = new String(j);
						JsonStore js = new JsonStore(jsonStr);
						String rs = js.getString("response_status");
						if (rs != null) {
							if (rs.equals("Success")) {
								r.code = ApiResult.ResultCode.Success;
								// With Success but no result_data, the result stays Success with a
								// null payload.
								JsonStore rd = js.getObject("result_data");
								if (rd != null) {
									IndexedItemList ls = new IndexedItemList();
									// The requested limit is stored as priority and the server's
									// total as offset.
									ls.priority = (Integer)c.getParam(1);
									ls.offset = rd.getInt("total");
									JSONArray entries = rd.getArray("entries");
									List<TwitterEntry> ents = new ArrayList<TwitterEntry>();
									for (int i = 0; i < entries.length(); i++) {
										// An entry that throws while being parsed is dropped, and
										// the remaining entries still load.
										try {
											JSONObject joi = entries.getJSONObject(i);
											JsonStore jsi = new JsonStore(joi);
											TwitterEntry et = new TwitterEntry();
											et.fromJson(jsi);
											ents.add(et);
										}catch (Exception ex) {
										}
									}
									ls.setItems(ents, false);
									r.payload = ls;
								}
							}else if (rs.equals("InvalidClientVersion")) {
								r.code = ApiResult.ResultCode.AppVersion;
							}else {
								r.code = ApiResult.ResultCode.Response;
							}
						}else {
							r.code = ApiResult.ResultCode.Response;
						}
					}else {
						r.code = ApiResult.ResultCode.Disconnect;
					}
					c.values.put("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getParam(3)) {
				c.step++;
				getView().getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						((Command)arg).step++;
					}
				});
			}else {
				c.step += 2;
			} break;

			case 6: break;

			case 7:
			{
				ApiResult r = (ApiResult)c.values.get("api_response");
				if (c.listener != null) {
					c.listener.onResult(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepSendCanvas(Command c) {
		switch (c.step) {
			case 0:
				// Parameters are 0 canvas name, 1 text, 2 public flag, and 3 whether to show the
				// progress overlay.
				if ((Boolean)c.getParam(3)) {
					String msg = getView().getResources().getString(R.string.label_sending);
					c.step++;
					getView().getProgressView().show(msg, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) { ((Command)arg).step++; }
					});
				}else {
					c.step += 2;
				}
				break;

			case 1: break;
			case 2:
			{
				String canvasName = (String)c.getParam(0);
				String text = (String)c.getParam(1);
				boolean pub = (Boolean)c.getParam(2);
				c.step++;
				api.enqueueCreateEntry(canvasName, null, text, pub, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						Command cmd = (Command)arg2;
						ApiResponse res = (ApiResponse)arg1;
						if (res.code == ApiResponse.ResultCode.Success && res.body != null) {
							cmd.values.put("data", res.body);
						}
						cmd.step++;
					}
				});
			} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					byte[] j = (byte[])c.values.get("data");
					if (j != null) {
						String jsonStr = new String(j);
						JsonStore js = new JsonStore(jsonStr);
						String rs = js.getString("response_status");
						if (rs != null) {
							if (rs.equals("Success")) {
								r.code = ApiResult.ResultCode.Success;
								JsonStore rd = js.getObject("result_data");
								if (rd != null) {
									// Success without a canvasEntry object leaves the payload
									// null.
									JsonStore ce = rd.getObject("canvasEntry");
									if (ce != null) {
										TwitterEntry te = new TwitterEntry();
										te.fromJson(ce);
										r.payload = te;
									}
								}
							}else if (rs.equals("InvalidClientVersion")) {
								r.code = ApiResult.ResultCode.AppVersion;
							}else {
								r.code = ApiResult.ResultCode.Response;
							}
						}else {
							r.code = ApiResult.ResultCode.Response;
						}
					}else {
						r.code = ApiResult.ResultCode.Disconnect;
					}
					c.values.put("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getParam(3)) {
				c.step++;
				getView().getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						((Command)arg).step++;
					}
				});
			}else {
				c.step += 2;
			} break;

			case 6: break;

			case 7:
			{
				ApiResult r = (ApiResult)c.values.get("api_response");
				if (c.listener != null) {
					c.listener.onResult(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepSendEntry(Command c) {
		switch (c.step) {
			case 0:
				// Parameters are 0 canvas name, 1 entry id, and 2 whether to show the progress
				// overlay. Step 2 sends a delete request for that entry.
				if ((Boolean)c.getParam(2)) {
					String msg = getView().getResources().getString(R.string.label_sending);
					c.step++;
					getView().getProgressView().show(msg, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) { ((Command)arg).step++; }
					});
				}else {
					c.step += 2;
				}
				break;

			case 1: break;
			case 2:
			{
				String canvasName = (String)c.getParam(0);
				String entryId = (String)c.getParam(1);
				c.step++;
				api.enqueueDeleteEntry(canvasName, entryId, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						Command cmd = (Command)arg2;
						ApiResponse res = (ApiResponse)arg1;
						if (res.code == ApiResponse.ResultCode.Success && res.body != null) {
							cmd.values.put("data", res.body);
						}
						cmd.step++;
					}
				});
			} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					byte[] j = (byte[])c.values.get("data");
					if (j != null) {
						String jsonStr = new String(j);
						JsonStore js = new JsonStore(jsonStr);
						String rs = js.getString("response_status");
						if (rs != null) {
							if (rs.equals("Success")) {
								r.code = ApiResult.ResultCode.Success;
							}else if (rs.equals("InvalidClientVersion")) {
								r.code = ApiResult.ResultCode.AppVersion;
							}else {
								r.code = ApiResult.ResultCode.Response;
							}
						}else {
							r.code = ApiResult.ResultCode.Response;
						}
					}else {
						r.code = ApiResult.ResultCode.Disconnect;
					}
					c.values.put("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getParam(2)) {
				c.step++;
				getView().getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						((Command)arg).step++;
					}
				});
			}else {
				c.step += 2;
			} break;

			case 6: break;

			case 7:
			{
				ApiResult r = (ApiResult)c.values.get("api_response");
				if (c.listener != null) {
					c.listener.onResult(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepQueueByName(Command c) {
		switch (c.step) {
			case 0:
			{
				String mg = (String)c.getParam(0);
				c.step++;
				// Parameter 0 is passed unchanged to requestSendChat. The command finishes with
				// onDone once its callback fires.
				accountStore.requestSendChat(mg, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) { ((Command)arg).step++; }
				});
			} break;

			case 1: break;
			case 2:
			{
				if (c.listener != null) {
					c.listener.onDone();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepQueueById(Command c) {
		switch (c.step) {
			case 0:
			{
				int amount = (Integer)c.getParam(0);
				c.step++;
				// Parameter 0 is passed as the amount to requestExtendCanvas. The command finishes
				// with onDone once its callback fires.
				accountStore.requestExtendCanvas(amount, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) { ((Command)arg).step++; }
				});
			} break;

			case 1: break;
			case 2:
			{
				if (c.listener != null) {
					c.listener.onDone();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepAppVersionAlert(Command c) {
		switch (c.step) {
			case 0:
			c.step++;
			// The view work is posted to the activity's handler rather than done inside this step
			// call.
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command cmd = (Command)arg;
					Resources rs = getView().getResources();
					int tr = (Integer)cmd.getParam(0);
					// A resource id of 0 means no title. The same holds for the body below.
					String title = (tr != 0) ? rs.getString(tr) : null;
					int br = (Integer)cmd.getParam(1);
					String body = (br != 0) ? rs.getString(br) : null;
					LayoutInflater inf = getActivity().getLayoutInflater();
					AppVerAlert alert = (AppVerAlert)inf.inflate(R.layout.app_ver_alert, null);
					alert.bind(getActivity(), title, body);
					alert.setOkHandler(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							((Command)arg).step++;
						}
					});
					// Only a weak reference is kept in the command. While the alert is added to
					// the root pane, the pane keeps it reachable until removeView in step 2.
					cmd.values.put("app_alert", new WeakReference<AppVerAlert>(alert));
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					ViewGroup rp = getView().rootPaneRef.get();
					rp.addView(alert, p);
					alert.show(null);
				}
			});
			break;

			case 1:
			// Step 1 ends either through the OK handler's increment or once alertShown becomes
			// true.
			if (alertShown) {
				c.step++;
			}
			break;

			case 2:
			c.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command cmd = (Command)arg;
					WeakReference<AppVerAlert> syn = (WeakReference<AppVerAlert>)cmd.values.get("app_alert");
					AppVerAlert alert = syn.get();
					// The view is removed from the root pane only in the hide completion callback,
					// so the hide finishes before the alert leaves the layout.
					alert.hide(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							Command cmd = (Command)arg;
							WeakReference<AppVerAlert> syn = (WeakReference<AppVerAlert>)cmd.values.get("app_alert");
							ViewGroup rp = getView().rootPaneRef.get();
							rp.removeView(syn.get());
							cmd.step++;
						}
					});
				}
			});
			break;

			case 3: break;
			case 4:
			{
				if (c.listener != null) {
					c.listener.onDone();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	private void stepFreeSpaceAlert(Command c) {
		switch (c.step) {
			case 0:
			long free = Utils.getFreeStorageBytes();
			// Free space is logged in megabytes, so 157,286,400 bytes prints 150.0 MB.
			Utils.log("AppRoot", "[EXTERNAL STORAGE FREE SPACE] : " + (free / 1024.0f / 1024.0f) + " MB");
			Context ctx = getActivity().getApplicationContext();
			// The alert is shown only when below 100 MB and not set to be ignored
			if (!Preferences.getBoolean(ctx, "IgnoreFreeAreaAlert")) {
				if (100 * 1024 * 1024 <= free) {
					// Adding 5 jumps from step 0 straight to step 5, which only reports
					// completion. 100 MB here is 104,857,600 bytes.
					c.step += 5;
				}else {
					c.step++;
				}
			}else {
				if (200 * 1024 * 1024 <= free) {
					break;
				}
				// While the alert is set to be ignored and free space has dropped below 200 MB
				// (209,715,200 bytes), the ignore flag is cleared so a later check can show the
				// alert, but this run still skips it.
				Preferences.putBoolean(ctx, "IgnoreFreeAreaAlert", false);
				c.step += 5;
			}
			break;

			case 1:
			c.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command cmd = (Command)arg;
					LayoutInflater inf = getActivity().getLayoutInflater();
					FreeSpaceAlert alert = (FreeSpaceAlert)inf.inflate(R.layout.free_space_alert, null);
					alert.bind();
					alert.setOkHandler(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							((Command)arg).step++;
						}
					});
					cmd.values.put("fs_alert", new WeakReference<FreeSpaceAlert>(alert));
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					ViewGroup rp = getView().rootPaneRef.get();
					rp.addView(alert, p);
					alert.show(null);
				}
			});
			break;

			case 2: break;
			case 3:
			c.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command cmd = (Command)arg;
					WeakReference<FreeSpaceAlert> syn = (WeakReference<FreeSpaceAlert>)cmd.values.get("fs_alert");
					FreeSpaceAlert alert = syn.get();
					alert.hide(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							Command cmd = (Command)arg;
							WeakReference<FreeSpaceAlert> syn = (WeakReference<FreeSpaceAlert>)cmd.values.get("fs_alert");
							ViewGroup rp = getView().rootPaneRef.get();
							rp.removeView(syn.get());
							cmd.step++;
						}
					});
				}
			});
			break;

			case 4: break;
			case 5:
			{
				if (c.listener != null) {
					c.listener.onDone();
				}
				commandQueue.finish(c);
			} break;
		}
	}
}
