package jp.co.telteno.kakooyo;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PageItems;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.ListItem;
import jp.co.telteno.kakooyo.model.Notice;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session object that drives multi-step API commands and keeps the scored item list in step with
 * the database. Each step method runs once per call and returns at once; even steps do the work,
 * and odd steps wait until a callback increments command.step.
 */
public class AppRoot extends BaseSession implements ApiListener {
    public int state;
    public boolean active;
    public ServiceHandler serviceHandler;
    public boolean busy;
    public String deviceToken;
    private Command followListCommand;
    public CommandRunner commandQueue = new CommandRunner();
    public HttpCtrl api = new HttpCtrl();
    private KakooyoDatabase db = new KakooyoDatabase();
    public ScoredItemList brushLoader = new ScoredItemList();
    public ServerConfigs.Priority priority = ServerConfigs.Priority.Low;

    /** 状態取得コマンドの各ステップを処理 */
    private void stepFetchDetail(Command command) {
        // Arguments: 0 is the user id and 1 is the progress-dialog flag. Steps 0 and 4 either
        // start a dialog and wait on the odd step after them, or fall through to the += 2 at the
        // end of the method.
        switch (command.step) {
            case 0:
                // 進捗ダイアログ表示
                if ((Boolean) command.argument(1)) {
                    // The command enters waiting step 1 before the dialog appears. The dialog
                    // callback moves it to 2.
                    command.step++;
                    getView().getProgressView().showProgress(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
                return;
            case 2:
                {
                    // API送信
                    String userId = (String) command.argument(0);
                    // The command enters waiting step 3 before enqueueing. The callback's
                    // increment then moves it to parsing at 4.
                    command.step++;
                    api.enqueueShowProfile(userId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            // The step advances even with no response or no data, so the command
                            // never stalls. A missing "result" is read in step 4 as Disconnect.
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    // レスポンス解析
                    ApiResult apiResult = new ApiResult();
                    // The payload defaults to Not, so every failure code still carries a
                    // ShowState.
                    apiResult.payload = ServerConfigs.ShowState.Not;
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        // This decodes with the platform default charset.
                        String jsonString = new String(data);
                        JsonStore jsonStore = new JsonStore(jsonString);
                        String responseStatus = jsonStore.getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                JsonStore resultData = jsonStore.getObject("result_data");
                                if (resultData != null) {
                                    apiResult.code = ApiResult.ResultCode.Success;
                                    // A result of 0 means Still; any other value means Already.
                                    apiResult.payload = resultData.getInt("result") == 0 ? ServerConfigs.ShowState.Still : ServerConfigs.ShowState.Already;
                                } else {
                                    // "Success" without result_data is treated as a bad response,
                                    // not as success.
                                    code = ApiResult.ResultCode.Response;
                                    apiResult.code = code;
                                }
                            } else {
                                // Only "InvalidClientVersion" maps to AppVersion. Every other
                                // non-Success status maps to Response.
                                if (responseStatus.equals("InvalidClientVersion")) {
                                    code = ApiResult.ResultCode.AppVersion;
                                } else {
                                    code = ApiResult.ResultCode.Response;
                                }
                                apiResult.code = code;
                            }
                        } else {
                            // A body without "response_status" counts as a bad response.
                            code = ApiResult.ResultCode.Response;
                            apiResult.code = code;
                        }
                    } else {
                        // When no body was stored, the request is reported as Disconnect.
                        code = ApiResult.ResultCode.Disconnect;
                        apiResult.code = code;
                    }
                    // Step 6 reads this entry back to hand it to the caller.
                    command.store.putObject("api_response", apiResult);
                    // 進捗ダイアログ消去
                    if ((Boolean) command.argument(1)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    break;
                }
            case 6:
                // 結果通知して終了
                if (command.callback != null) {
                    // The caller receives the ApiResult stored at step 4. The command is finished
                    // whether or not a callback is set.
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        // This applies only when no wait was started: step 0 jumps to 2 and step 4 jumps to 6, so
        // the odd waiting steps are skipped. Any path that starts an async action must return
        // before reaching this line.
        command.step += 2;
    }

    /** 送信成功時に一覧へ項目を追加するコマンドの各ステップを処理 */
    private void stepShowHearts(Command command) {
        int nextStep;
        // Unlike the other commands, parsing (4) goes straight to the list update (5) without a
        // wait. The dialog wait is therefore step 6 and the final step is 7.
        switch (command.step) {
            case 0:
                if ((Boolean) command.argument(1)) {
                    command.step++;
                    getView().getProgressView().showProgress(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                // Without a dialog, the command skips waiting step 1 and goes to the request at 2.
                nextStep = command.step + 2;
                break;
            case 1:
            case 3:
            case 6:
                return;
            case 2:
                {
                    String userId = (String) command.argument(0);
                    command.step++;
                    api.enqueueShowHearts(userId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    ApiResult apiResult = new ApiResult();
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        String responseStatus = new JsonStore(jsonString).getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                code = ApiResult.ResultCode.Success;
                            } else if (responseStatus.equals("InvalidClientVersion")) {
                                code = ApiResult.ResultCode.AppVersion;
                            } else {
                                code = ApiResult.ResultCode.Response;
                            }
                        } else {
                            code = ApiResult.ResultCode.Response;
                        }
                    } else {
                        code = ApiResult.ResultCode.Disconnect;
                    }
                    apiResult.code = code;
                    command.store.putObject("api_response", apiResult);
                    // This advances to 5 directly because no async action runs between parsing and
                    // the list update.
                    nextStep = command.step + 1;
                    break;
                }
            case 5:
                {
                    ApiResult apiResult = (ApiResult) command.store.get("api_response");
                    // The list is changed only on a confirmed Success. Any failure code leaves
                    // both the list and the database untouched.
                    if (apiResult != null && apiResult.code == ApiResult.ResultCode.Success) {
                        String userId = (String) command.argument(0);
                        // 上限を超えた古い項目を削除
                        List<String> removedIds = new ArrayList<>();
                        // The list is capped at 200 entries. Entries are trimmed from the head
                        // until fewer than 200 remain, so after the add below the size is at most
                        // 200. For example, 200 entries become 199, then 200 again.
                        while (brushLoader.size() >= 200) {
                            removedIds.add(brushLoader.get(0).id);
                            brushLoader.remove(0);
                        }
                        // The database delete is skipped when nothing was trimmed.
                        if (removedIds.size() != 0) {
                            db.deleteItems(removedIds, null);
                        }
                        // The new item is ordered one past the current last entry, so it sorts
                        // after everything kept by the trim.
                        int order = brushLoader.lastOrder() + 1;
                        Context applicationContext = getActivity().getApplicationContext();
                        ListItem item = new ListItem();
                        // The id is "hh" followed by the stored IncrementId, so 7 gives "hh7".
                        // This method only reads that value.
                        item.id = String.format("hh%d", Integer.valueOf(Preferences.getInt(applicationContext, "IncrementId")));
                        item.order = order;
                        item.userId = userId;
                        List<ListItem> items = new ArrayList<>();
                        items.add(item);
                        // The database and the in-memory list both get the item here, and both
                        // lose the trimmed ids above, which keeps them matched.
                        db.insertItems(items);
                        brushLoader.add(item);
                    }
                    if ((Boolean) command.argument(1)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    // This skips the dialog wait at 6 and goes straight to the finish at 7.
                    nextStep = command.step + 2;
                    break;
                }
            case 7:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        command.step = nextStep;
    }

    /** フォローリスト更新コマンドを生成 */
    private void prepareFollowListUpdate() {
        // This only builds the command and holds it for runFollowListUpdate; nothing here queues
        // it. It carries the single argument false at index 0.
        followListCommand = Command.create(CommandType.UpdateFollowList.ordinal());
        followListCommand.addArgument(Boolean.valueOf(false));
    }

    private void stepFollow(Command command) {
        // Arguments: 0 is the user id, 1 is the target id and 2 is the dialog flag. The step
        // layout matches the status fetch: waits at 1, 3 and 5, and the finish at 6.
        switch (command.step) {
            case 0:
                if ((Boolean) command.argument(2)) {
                    command.step++;
                    getView().getProgressView().showProgress(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
                return;
            case 2:
                {
                    String userId = (String) command.argument(0);
                    String targetId = (String) command.argument(1);
                    // Waiting step 3 is set before the request so the callback's increment lands
                    // on parsing.
                    command.step++;
                    api.enqueueFollow(userId, targetId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    ApiResult apiResult = new ApiResult();
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        String responseStatus = new JsonStore(jsonString).getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                code = ApiResult.ResultCode.Success;
                            } else if (responseStatus.equals("InvalidClientVersion")) {
                                code = ApiResult.ResultCode.AppVersion;
                            } else {
                                code = ApiResult.ResultCode.Response;
                            }
                        } else {
                            code = ApiResult.ResultCode.Response;
                        }
                    } else {
                        code = ApiResult.ResultCode.Disconnect;
                    }
                    apiResult.code = code;
                    command.store.putObject("api_response", apiResult);
                    // The dialog flag is read again here, so it must not change between steps 0
                    // and 4, or a hide would run without a show.
                    if ((Boolean) command.argument(2)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    break;
                }
            case 6:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** フォローリスト更新コマンドを進める。未生成なら -1、完了したら破棄する */
    private int runFollowListUpdate() {
        // Returns -1 when no update is pending.
        if (followListCommand == null) {
            return -1;
        }
        int result = runCreateCanvas(followListCommand, true);
        // Any nonzero result releases the command, so later calls return -1 until
        // prepareFollowListUpdate runs again. A result of 0 keeps it for the next call.
        if (result != 0) {
            followListCommand = null;
        }
        return result;
    }

    private void stepUnfollow(Command command) {
        // Arguments: 0 is the user id, 1 is the target id and 2 is the dialog flag. The layout is
        // the same as follow.
        switch (command.step) {
            case 0:
                if ((Boolean) command.argument(2)) {
                    command.step++;
                    getView().getProgressView().showProgress(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
                return;
            case 2:
                {
                    String userId = (String) command.argument(0);
                    String targetId = (String) command.argument(1);
                    command.step++;
                    api.enqueueUnfollow(userId, targetId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    ApiResult apiResult = new ApiResult();
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        String responseStatus = new JsonStore(jsonString).getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                code = ApiResult.ResultCode.Success;
                            } else if (responseStatus.equals("InvalidClientVersion")) {
                                code = ApiResult.ResultCode.AppVersion;
                            } else {
                                code = ApiResult.ResultCode.Response;
                            }
                        } else {
                            code = ApiResult.ResultCode.Response;
                        }
                    } else {
                        code = ApiResult.ResultCode.Disconnect;
                    }
                    apiResult.code = code;
                    command.store.putObject("api_response", apiResult);
                    // This must use the same flag as step 0 so that show and hide stay paired.
                    if ((Boolean) command.argument(2)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    break;
                }
            case 6:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** メッセージ送信コマンドの各ステップを処理 */
    private void stepSendMessage(Command command) {
        // Arguments: 0 is the sender id, 1 is the recipient id, 2 is an Integer reason, 3 is the
        // message and 4 is the dialog flag. The dialog shows the sending label, unlike the other
        // commands.
        switch (command.step) {
            case 0:
                if ((Boolean) command.argument(4)) {
                    command.step++;
                    String label = getView().getResources().getString(R.string.label_sending);
                    getView().getProgressView().showProgress(label, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
                return;
            case 2:
                {
                    String fromId = (String) command.argument(0);
                    String toId = (String) command.argument(1);
                    // Unboxing fails if argument 2 is not an Integer.
                    int reason = (Integer) command.argument(2);
                    String message = (String) command.argument(3);
                    command.step++;
                    api.enqueueSendMessage(fromId, toId, reason, message, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    ApiResult apiResult = new ApiResult();
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        String responseStatus = new JsonStore(jsonString).getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                code = ApiResult.ResultCode.Success;
                            } else if (responseStatus.equals("InvalidClientVersion")) {
                                code = ApiResult.ResultCode.AppVersion;
                            } else {
                                code = ApiResult.ResultCode.Response;
                            }
                        } else {
                            code = ApiResult.ResultCode.Response;
                        }
                    } else {
                        code = ApiResult.ResultCode.Disconnect;
                    }
                    apiResult.code = code;
                    command.store.putObject("api_response", apiResult);
                    // This is the same flag as step 0, so the hide only runs when the label dialog
                    // was shown.
                    if ((Boolean) command.argument(4)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    break;
                }
            case 6:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** お知らせ取得コマンドの各ステップを処理 */
    private void stepLoadNotices(Command command) {
        // Arguments: 0 is the start index, 1 is the count and 2 is the dialog flag. The layout
        // matches the other single-request commands.
        switch (command.step) {
            case 0:
                if ((Boolean) command.argument(2)) {
                    command.step++;
                    getView().getProgressView().showProgress(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                break;
            case 1:
            case 3:
            case 5:
                return;
            case 2:
                {
                    int startIndex = (Integer) command.argument(0);
                    int count = (Integer) command.argument(1);
                    command.step++;
                    // The start index and count are passed unchanged; the server decides what
                    // "total" is.
                    api.enqueueLoadNotices(startIndex, count, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.store.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    ApiResult apiResult = new ApiResult();
                    byte[] data = (byte[]) command.store.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        JsonStore jsonStore = new JsonStore(jsonString);
                        String responseStatus = jsonStore.getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                JsonStore resultData = jsonStore.getObject("result_data");
                                if (resultData != null) {
                                    // The code is set before the page is built, so a page with no
                                    // usable notices still reports Success.
                                    apiResult.code = ApiResult.ResultCode.Success;
                                    PageItems pageItems = new PageItems();
                                    // The start index echoes the request argument, not a value
                                    // from the response.
                                    pageItems.startIndex = (Integer) command.argument(0);
                                    pageItems.total = resultData.getInt("total");
                                    JSONArray array = resultData.getArray("notices");
                                    // Without a "notices" array the page keeps only its total and
                                    // start index, and no items are set.
                                    if (array != null) {
                                        List<Notice> notices = new ArrayList<>();
                                        for (int index = 0; index < array.length(); index++) {
                                            // An entry that is not an object, or that fails to
                                            // load, is dropped. The page can then hold fewer items
                                            // than requested while total stays as the server sent
                                            // it.
                                            try {
                                                JsonStore noticeJson = new JsonStore((JSONObject) array.get(index));
                                                Notice notice = new Notice();
                                                notice.load(noticeJson);
                                                notices.add(notice);
                                            } catch (Exception e) {}
                                        }
                                        pageItems.setItems(notices, false);
                                    }
                                    // The payload is set only on this path. Every failure leaves
                                    // it unset, so the caller must check the code first.
                                    apiResult.payload = pageItems;
                                } else {
                                    code = ApiResult.ResultCode.Response;
                                    apiResult.code = code;
                                }
                            } else {
                                if (responseStatus.equals("InvalidClientVersion")) {
                                    code = ApiResult.ResultCode.AppVersion;
                                } else {
                                    code = ApiResult.ResultCode.Response;
                                }
                                apiResult.code = code;
                            }
                        } else {
                            code = ApiResult.ResultCode.Response;
                            apiResult.code = code;
                        }
                    } else {
                        code = ApiResult.ResultCode.Disconnect;
                        apiResult.code = code;
                    }
                    // The result is always stored, even on failure, so step 6 always has something
                    // to dispatch.
                    command.store.putObject("api_response", apiResult);
                    if ((Boolean) command.argument(2)) {
                        command.step++;
                        getView().getProgressView().hideProgress(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    break;
                }
            case 6:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.store.get("api_response"));
                }
                commandQueue.finishCommand(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }
}
