package jp.co.telteno.kakooyo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Surface;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import jp.co.telteno.kakooyo.canvas.edit.LayerStack;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.view.AlertDialogHelper;

import org.json.JSONArray;

/**
 * Session root that drives commands as step machines. Each run method is called again and again
 * with the same Command, and cmd.step selects the stage. A waiting stage only breaks until its
 * callback raises the step.
 */
public class AppRoot extends BaseSession implements ApiListener {

    // GCMプロバイダ
    private GoogleCloudMessaging gcm;

    public int stateValue;

    public ItemStore itemStore;

    // GCMプロバイダが発行したデバイスキー
    public String deviceKey;

    // 真ならば表示中のアラートを中断する
    public boolean alertShown;

    // デバイスキー登録時に送るトークン文字列
    public String deviceToken;

    // 非同期コマンドのキューマネージャ
    public CommandRunner commandQueue = new CommandRunner();

    // プライマリ処理に対する通信レイヤ
    public HttpCtrl api = new HttpCtrl();

    public SessionState sessionState = new SessionState();

    private BlockStore blockStore = new BlockStore();

    public AccountInfo accountManager = new AccountInfo();

    /**
     * Filled page by page by runPagedFetch, which empties it first.
     */
    public KeyedItemList characterList = new KeyedItemList();

    /**
     * Stays Low until step 11 of the init sequence picks a level from the heap limit.
     */
    public ServerConfigs.Priority priority = ServerConfigs.Priority.Low;


    //region Asynchronous Command Progression

    private void runFetchSteps(Command cmd) {
        int frameNo = cmd.step;
        switch(frameNo) {
            case 0:
            {
                // 通信中の暗幕表示
                if( (Boolean)cmd.getArg( 2)) { cmd.step++;
                    this.getView().getProgressView().show( null,
                            new CallbackHolder( cmd) { @Override public void handle( Object sender) { ((Command)sender).step++; } } );
                    break;
                }

                // 暗幕表示をスキップ
                cmd.step = frameNo + 2;
                break;
            }

            case 1:
            {
                break;
            }

            case 2:
            {
                // 引数割り当て
                int apiId = (Integer) cmd.getArg( 0);
                int sequence = (Integer) cmd.getArg( 1);

                // API呼び出し
                cmd.step++;
                this.api.requestUserIdPage( apiId, sequence, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                    Command cmd = (Command) tag;
                    // レスポンス受信・結果保存処理
                    if( sender != null) {
                        ApiResponse apiResponse = (ApiResponse)sender;
                        // Without a response nothing is stored, and step 4 reports Disconnect.
                        cmd.params.put( "data", apiResponse.data);
                        cmd.params.put( "result_code", apiResponse.status);
                    }
                    cmd.step++;
                }});
                break;
            }

            case 3:
            {
                break;
            }

            case 4:
            {
                // Result mapping: no body gives Disconnect, and a missing response_status gives
                // Response. "InvalidClientVersion" gives AppVersion, and any other status except
                // "Success" gives Response.
                ApiResult result = new ApiResult();
                byte[] bodyData = (byte[]) cmd.params.get("data");
                if(bodyData != null) {
                    String body = new String(bodyData);

                    // 応答JSONを解析
                    JsonStore ro = new JsonStore(body);
                    String status = ro.getString( "response_status");

                    if(status != null) {
                        // 成功応答時のみ、処理結果データを取り出す
                        if( status.equals( "Success")) { result.code = ApiResult.ResultCode.Success;

                            JsonStore data = ro.getObject( "result_data");
                            if(data != null) {
                                KeyedItemList iconList = new KeyedItemList();
                                // Argument 0 is both the id sent with the request and the page
                                // index of the returned list.
                                iconList.pageIndex = (Integer) cmd.getArg( 0);
                                iconList.pageCount = data.getInt( "total");

                                JSONArray idList = data.getArray( "twitter_ids");
                                if(idList != null) {
                                    List<UserInfo> source = new ArrayList<>();
                                    for( int idListIdx = 0; idListIdx < idList.length(); idListIdx++) {
                                        try {
                                            // Each entry is an array of user id, name and avatar
                                            // URL. A shorter array leaves the trailing fields
                                            // unset. An entry that throws is dropped without
                                            // failing the page.
                                            JSONArray props = idList.getJSONArray( idListIdx);
                                            int propCount = props.length();
                                            UserInfo data2 = new UserInfo();
                                            if( propCount > 0) data2.userId = props.getString( 0);
                                            if( propCount > 1) data2.userName = props.getString( 1);
                                            if( propCount > 2) data2.avatarUrl = props.getString( 2);
                                            source.add( data2);

                                        } catch(Exception ignored) {}
                                    }

                                    // 一覧にユーザ情報を登録
                                    iconList.addAll( source, true);
                                }

                                result.payload = iconList;
                            }

                        } else {
                            result.code = ApiResult.ResultCode.Response;
                            if( status.equals( "InvalidClientVersion")) { result.code = ApiResult.ResultCode.AppVersion; }
                        }
                    } else {
                        result.code = ApiResult.ResultCode.Response;
                    }
                } else {
                    result.code = ApiResult.ResultCode.Disconnect;
                }

                cmd.params.put( "api_response", result);
                cmd.step++;
                break;
            }

            case 5:
            {
                // 通信中の暗幕復帰
                if( (Boolean)cmd.getArg( 2)) { cmd.step++;
                    this.getView().getProgressView().hide(
                            new CallbackHolder( cmd) { @Override public void handle( Object sender) { ((Command)sender).step++; } } );
                    break;
                }

                // 暗幕復帰をスキップ
                cmd.step = frameNo + 2;
                break;
            }

            case 6:
            {
                break;
            }

            case 7:
            {
                ApiResult result = (ApiResult)cmd.params.get( "api_response");

                // The block after this if is not its else. complete runs whether or not a callback
                // is set, so the command always leaves the queue here.
                if( cmd.callback != null) { cmd.callback.handleResult( result);
                }{
                    commandQueue.complete(cmd);
                }
                break;
            }
        }
    }

    private int runPagedFetch(Command cmd, boolean isTopCommand) {
        int frameNo = cmd.step;
        switch(frameNo) {
            case 0:
            {
                // The list is emptied first so entries from an earlier run never mix with this
                // one. Each page is then added to it.
                characterList.clear();

                // 通信中の暗幕表示
                if( (Boolean)cmd.getArg( 0)) { cmd.step++;
                    this.getView().getProgressView().show( null,
                            new CallbackHolder( cmd) { @Override public void handle( Object sender) { ((Command)sender).step++; } } );
                    break;
                }

                // 暗幕表示をスキップ
                cmd.step = frameNo + 2;
                break;
            }

            case 1:
            {
                break;
            }

            case 2:
            {
                // The caller must put "offset" in params before this runs. An offset of 0 starts
                // from the first page.
                int offset = cmd.params.getInt( "offset");

                // API呼び出し
                cmd.step++;
                this.api.requestFollowerIds(offset, KeyedItemList.maxSize, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                    Command cmd = (Command) tag;
                    // レスポンス受信・結果保存処理
                    if( sender != null) {
                        ApiResponse apiResponse = (ApiResponse)sender;
                        if(apiResponse.data != null) {
                            cmd.params.put( "data", apiResponse.data);
                            cmd.params.put( "result_code", apiResponse.status);
                        }
                    }
                    cmd.step++;
                }});
                break;
            }

            case 3:
            {
                break;
            }

            case 4:
            {
                ApiResult result = new ApiResult();
                byte[] bodyData = (byte[]) cmd.params.get("data");
                if(bodyData != null) {
                    String body = new String(bodyData);

                    // 応答JSONを解析
                    JsonStore ro = new JsonStore(body);
                    String status = ro.getString( "response_status");

                    if(status != null) {
                        // 成功応答時のみ、処理結果データを取り出す
                        if( status.equals( "Success")) { result.code = ApiResult.ResultCode.Success;

                            JsonStore data = ro.getObject( "result_data");
                            if(data != null) {
                                int offset2 = cmd.params.getInt( "offset");
                                // Only the first page sets the page count and follower number from
                                // "total". Later pages keep those values.
                                if(offset2 == 0) {
                                    int frc = data.getInt( "total");
                                    characterList.pageIndex = 0;
                                    characterList.pageCount = frc;
                                    accountManager.followerNum = frc;
                                }

                                JSONArray idList = data.getArray( "twitter_ids");
                                if(idList != null) {
                                    List<UserInfo> source = new ArrayList<>();
                                    for( int idListIdx = 0; idListIdx < idList.length(); idListIdx++) {
                                        try {
                                            JSONArray props = idList.getJSONArray( idListIdx);
                                            int propCount = props.length();
                                            UserInfo data2 = new UserInfo();
                                            if( propCount > 0) data2.userId = props.getString( 0);
                                            if( propCount > 1) data2.userName = props.getString( 1);
                                            if( propCount > 2) data2.avatarUrl = props.getString( 2);
                                            source.add( data2);

                                        } catch(Exception ignored) {}
                                    }

                                    // 一覧にユーザ情報を登録
                                    characterList.addAll( source, true);
                                }
                            }

                        } else {
                            result.code = ApiResult.ResultCode.Response;
                            if( status.equals( "InvalidClientVersion")) { result.code = ApiResult.ResultCode.AppVersion; }
                        }
                    } else {
                        result.code = ApiResult.ResultCode.Response;
                    }
                } else {
                    result.code = ApiResult.ResultCode.Disconnect;
                }

                // 全件に満たない場合は次のページを取得する
                int offset2 = cmd.params.getInt( "offset");
                // Paging: add maxSize to the offset and go back to step 2 while the next offset is
                // still below the total read from the first page. For example, with a maxSize of
                // 100 and a total of 250, pages at offsets 0, 100 and 200 are fetched, and 300
                // ends the loop. A page that fails ends the loop at once with that page's result.
                if( result.code == ApiResult.ResultCode.Success && (offset2 += KeyedItemList.maxSize) < characterList.pageCount) {
                    cmd.params.put( "offset", offset2);
                    cmd.step -= 2;
                } else {
                    cmd.params.put( "api_response", result);

                    cmd.step++;
                }
                break;
            }

            case 5:
            {
                // 通信中の暗幕復帰
                if( (Boolean)cmd.getArg( 0)) { cmd.step++;
                    this.getView().getProgressView().hide(
                            new CallbackHolder( cmd) { @Override public void handle( Object sender) { ((Command)sender).step++; } } );
                    break;
                }

                // 暗幕復帰をスキップ
                cmd.step = frameNo + 2;
                break;
            }

            case 6:
            {
                break;
            }

            case 7:
            {
                ApiResult result = (ApiResult)cmd.params.get( "api_response");

                // Only a queued command reports through its callback and is completed here. A top
                // command returns a code, and its caller must finish it.
                if( isTopCommand == false) {
                   if( cmd.callback != null) { cmd.callback.handleResult( result);
                }{
                    commandQueue.complete(cmd);
                }

                } else {
                    // Returns 1 on success and the negated result code ordinal otherwise. A return
                    // of 0 from this method means the fetch is still running, so success is kept
                    // apart from that value.
                    if( result.code == ApiResult.ResultCode.Success) return 1;
                    return -result.code.ordinal();
                }
                break;
            }
        }

        return 0;
    }


    /**
     * 新規キャンバスを作成する
     * @param cmd 引数0: タイトル、引数1: キャンバス種別、引数2: 初期レイヤの作成を省略するならば真
     * @param isTopCommand 結果を戻り値で受け取る場合は真
     * @return isTopCommandが真で処理が終わった場合は真
     */
    private boolean runCreateCanvas(Command cmd, boolean isTopCommand) {
        int frameNo = cmd.step;
        switch( frameNo) {
            case 0:
            {
                // 作成日を生成
                Date lastmod = new Date();
                cmd.params.put( "create_date", lastmod);

                // 新規キャンバスIDを生成
                String id = UUID.randomUUID().toString();
                // The id is stored before the folder is made, so step 10 can find and delete the
                // folder after any later failure.
                cmd.params.put( "canvas_id", id);

                // キャンバスIDで、新規にキャンバスファイル保存先フォルダを作成
                String docPath = getActivity().documentPath;
                if(FileUtil.makeDirectory( docPath +File.separator+
                        "canvas" + File.separator + id) == false) {
                    // Any failure jumps to 10, which deletes the canvas folder and reports null or
                    // returns.
                    cmd.step = 10;
                    return false;
                }

                cmd.step++;
                return false;
            }

            case 1:
            {
                // キャンバスタイトルを保存引数より取り出す
                String title = (String)cmd.getArg( 0);
                CanvasInfo.CanvasType spec = (CanvasInfo.CanvasType)cmd.getArg( 1);

                // キャンバス情報を準備
                String id = cmd.params.getString( "canvas_id");
                Date lastmod = (Date)cmd.params.get( "create_date");

                CanvasInfo recData  = new CanvasInfo();
                recData.id = id;
                recData.createdAt = lastmod;
                recData.title = title;
                recData.canvasSizeDoubleDensity.set(spec.canvasSizeDoubleDensity);
                recData.canvasSize.set(spec.canvasSize);
                recData.typeId = spec.ordinal();

                // キャンバス情報をキャンバス保存ディレクトリへ保存
                String path0 = new StringBuffer( this.getActivity().documentPath)
                        .append( File.separator).append( "canvas")
                        .append( File.separator).append( id)
                        .append( File.separator).append( "canvas_rec.js")
                        .toString();
                if(recData.saveToFile( path0) == false) {
                    cmd.step = 10;
                    return false;
                }

                // 新規キャンバスデータを登録
                List<CanvasInfo> recs_new = new ArrayList<>();
                recs_new.add(recData);
                // Registration comes after canvas_rec.js is written. If it fails, step 10 removes
                // the folder together with that file.
                if(blockStore.saveCanvases( recs_new)) {
                    cmd.step++;
                }else{
                    cmd.step = 10;
                }
                return false;
            }

            case 2:
            {
                // 初期レイヤの作成を省略する場合はスキップ
                if( (Boolean)cmd.getArg( 2)) {
                    cmd.step++;
                    return false;
                }

                // 解像度規格を定義
                CanvasInfo.CanvasType type = (CanvasInfo.CanvasType)cmd.getArg( 1);

                Sheet sheet = new Sheet();
                sheet.init( null, type.canvasSize, type.canvasSizeDoubleDensity);
                PropertyBag param = new PropertyBag();
                // The first layer covers the whole canvas at full opacity, is active, and is
                // inserted at position 0.
                param.putRectF( "ly_arg_rect", new FloatRect( 0.0F, 0.0F, type.canvasSize.width, type.canvasSize.height));
                param.putInt( "ly_arg_id", -1);
                param.putInt( "ly_arg_alpha", 255);
                param.putBoolean( "ly_arg_active", true);
                param.putInt( "ly_arg_insert", 0);
                param.putPointF( "ly_arg_rreso", type.canvasSizeDoubleDensity);
                LayerStack.Layer layer = sheet.createLayer( LayerStack.Layer.LayerType.Bitmap, param);
                if(layer != null) {
                    sheet.currentLayerId = layer.layerIndex;
                    // 保存
                    String id = cmd.params.getString( "canvas_id");
                    String path = getActivity().documentPath;

                    if(sheet.runSave( id, path)){
                        // サムネ保存
                        if(sheet.runThumbSave( id, 64, path)) {
                            // The sheet is destroyed on both the success and failure paths, so it
                            // never outlives this step.
                            sheet.destroy3();
                            cmd.step++;
                            return false;
                        }
                    }
                }

                sheet.destroy3();
                cmd.step = 10;
                return false;
            }

            case 3:
            {
                // キャンバスIDをコールバックに通知する
                if(!isTopCommand) {
                    String id = cmd.params.getString( "canvas_id");
                    if( cmd.callback != null) { cmd.callback.handleResult( id);
                    }
                }else{
                    // A top command returns with canvas_id still in params for the caller to read.
                    // It is not completed here.
                    return true;
                }
                break;
            }

            case 10:
            {
                // キャンバスファイル保存先ディレクトリを破棄
                String id = cmd.params.getString( "canvas_id");
                String path = getActivity().documentPath + File.separator + "canvas" + File.separator + id;
                FileUtil.deleteRecursive( path);

                if(isTopCommand) {
                    // Both outcomes return true for a top command. A missing canvas_id is how the
                    // caller tells failure from success.
                    cmd.params.remove( "canvas_id");
                    return true;
                }
                else if( cmd.callback != null) { cmd.callback.handleResult( null);
                }

                // 呼出元へ結果通知して終了
                break;
            }

            // Steps with no case return without completing the command.
            default:
                return false;
        }

        commandQueue.complete(cmd);
        return false;
    }

    /***
     * アラートダイアログ
     * @param isTopCommand 結果を戻り値で受け取る場合は真
     */
    private int runAlertDialog(Command cmd, boolean isTopCommand) {
        // 9999 means the dialog has not been answered yet. Only a top command in step 10 returns
        // something else: the dialog's result code.
        int rc = 9999;
        switch(cmd.step) {
            case 0: {

                // Step moves to 1 before posting, so later ticks poll in step 1 instead of opening
                // a second dialog. A button press jumps straight to 10.
                cmd.step++;
                new PostedCallback().post( getActivity().handler, new CallbackHolder(cmd) { @Override public void handle( Object outerSender) {
                    Command cmd = (Command) outerSender;
                    PropertyBag item = (PropertyBag) cmd.getArg( 0);
                    AlertDialog win = new AlertDialogHelper().show( AppRoot.this.getActivity(), item, new CallbackHolder( outerSender) { @Override public void handleCode( int flag, Object tag) {
                                Command cmd = (Command) tag;
                                cmd.params.put( "result", flag);
                                cmd.step = 10;
                            } } );
                    // Only a weak reference is kept, so the command does not hold the dialog
                    // alive. Step 20 reads it back to dismiss it.
                    cmd.params.put( "alert", new WeakReference<>( win));
                } });
                break;
            }

            case 1: {
                // 中断要求があればダイアログを閉じる
                if( alertShown) {
                    cmd.step = 20;
                }
                break;
            }

            case 10: {

                int result = cmd.params.getInt( "result");
                // A top command returns the code and is not completed here.
                if(isTopCommand) {
                    rc = result;
                    break;
                }
                if( cmd.callback != null) { cmd.callback.handleValue( result);
                }
                commandQueue.complete(cmd);
                break;
            }

            case 20: {
                // Step 21 has no case, so later ticks stay idle until the posted dismissal sets 10
                // with the Cancel code.
                cmd.step++;
                new PostedCallback().post( getActivity().handler, new CallbackHolder(cmd) { @Override public void handle( Object outerSender) {
                    Command cmd = (Command) outerSender;
                    Utils.logMessage( "AppRoot", "!!!!!!!!!!!!!!!! ALERT ABORT !!!!!!!!!!!!!!!!");
                    AlertDialog win = ((WeakReference<AlertDialog>)cmd.params.get( "alert")).get();
                    win.dismiss();
                    cmd.params.put( "result", AlertDialogHelper.DialogResult.Cancel.code);
                    cmd.step = 10;
                } });
                break;
            }
        }

        return rc;
    }
    //endregion

    private void runInitSteps(Command cmd) {
        // Startup order: account and avatar, follow list, preload, share folder cleanup, push
        // registration, then device level. Steps 1, 8 and 10 wait for a network callback to raise
        // the step.
        switch( cmd.step) {
            case 0:
            {
                Context context = this.getActivity().getApplicationContext();

                this.accountManager.loadFromPrefs( context);

                // ログイン済みでプロフィール画像のURLがある場合
                if( this.accountManager.isLoggedIn() && accountManager.profileImageUrl != null) {
                    int networkType = Utils.getNetworkType( context);
                    // A network type of 0 counts as offline. The saved login is then cleared and
                    // stored, so startup continues logged out.
                    if(networkType != 0) {

                        cmd.step++;
                        this.api.downloadImage( accountManager.profileImageUrl, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                            if( sender != null) {
                                ApiResponse result = (ApiResponse)sender;
                                if( result.data != null) {
                                    Bitmap bmp = KKG.decodeBytes( result.data, KKG.DecodeMode.Immutable);
                                    AppRoot.this.accountManager.setIcon( bmp);
                                    // The bitmap is recycled right after setIcon, so setIcon must
                                    // not keep this bitmap object itself.
                                    bmp.recycle();
                                }
                            }
                            ((Command)tag).step++;
                        }});
                        break;
                    }

                    // ネットワーク状態が「接続されていない」場合は未ログインとみなす
                    accountManager.clear();
                    accountManager.saveToPrefs(context);
                }

                // 画像取得待ちをスキップ
                cmd.step += 2;
                break;
            }

            case 2:
            {
                startFollowListUpdate();

                // No break: step 2 falls through, so polling in step 3 starts in the same tick.
                cmd.step++;
            }

            case 3:
            {
                if(pollPendingSequence() == 0) { break;
                }
                cmd.step++;
                break;
            }

            case 4:
            {
                // サブコマンドを生成
                Command cmd2 = new Command();
                cmd2.addArg(false);
                // This callback removes "q" and moves the command on to 6. Until then, step 5
                // keeps driving preloadResources with the subcommand.
                cmd2.callback = new CallbackHolder( cmd) { @Override public void handleFlag( boolean sender, Object tag) {
                    Command cmd = (Command)tag;
                    cmd.params.remove( "q");
                    cmd.step++;
                } };
                cmd.params.put( "q", cmd2);
                cmd.step++;
                break;
            }

            case 5:
            {
                preloadResources( (Command)cmd.params.get( "q"));
                break;
            }

            case 6:
            {
                // ディレクトリを空にする
                deleteFiles( new String[] { getActivity().storagePath + File.separator +"share"}, true);
                cmd.step++;
                break;
            }

            case 7:
            {
                try {
                    if(gcm == null) gcm = GoogleCloudMessaging.getInstance( getActivity().getApplicationContext());
                    deviceKey = gcm.register( ServerConfigs.appIds.getSenderId());

                    Utils.logMessage( "AppRoot", "=============================");
                    Utils.logMessage( "AppRoot", "GCM REGISTER ID = " + (deviceKey != null ? "(obtained)" : "null"));
                    Utils.logMessage( "AppRoot", "=============================");

                } catch(Exception ex) {
                    // Any registration failure leaves both gcm and deviceKey null, so step 9 skips
                    // sending the key.
                    gcm = null;
                    deviceKey = null;
                }

                Context context = getActivity().getApplicationContext();
                int networkType = Utils.getNetworkType( context);
                // Offline: from 7 this reaches 11, skipping both device registration and key
                // sending.
                if(networkType == 0) { cmd.step += 4;
                    break;
                }

                // GCMデバイスキーを登録する(ログイン済みの場合のみ)
                if(accountManager.isLoggedIn()) {
                    cmd.step++;
                    this.api.registerDevice( deviceKey, deviceToken, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                        ((Command)tag).step++;
                    } });
                    break;
                }

                // 登録完了へスキップ
                cmd.step += 2;
                break;
            }

            case 8:
            {
                break;
            }

            case 9:
            {
                // デバイスキーを送信
                if(deviceKey == null) {
                    // No key: go straight to 11.
                    cmd.step += 2;
                    break;
                }

                cmd.step++;
                this.api.sendDeviceKey( deviceKey, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                    Command cmd = (Command)tag;

                    // レスポンス受信
                    cmd.step++;
                }});
                break;
            }

            case 10:
            {
                break;
            }

            case 11:
            {
                // システムの標準的性能評価
                priority = ServerConfigs.Priority.Full;
                Runtime rt = Runtime.getRuntime();
                long maxMemory = rt.maxMemory();
                Utils.logMessage( "AppRoot", "Runtime.getRuntime().maxMemory()=" + maxMemory + " ");

                // Every level but the last is checked in declaration order, and the first whose
                // memoryLimit exceeds the heap limit is taken. With no match, Full stays. Levels
                // must be declared in rising memoryLimit for the tightest match to win.
                for(int idx = 0; idx < ServerConfigs.Priority.values().length -1; idx++) {
                    ServerConfigs.Priority level = ServerConfigs.Priority.values()[idx];
                    if( level.memoryLimit > maxMemory) {
                        this.priority = level;
                        break;
                    }
                }

                Utils.logMessage( "AppRoot", "Device spec level = " + priority.ordinal());

                // As in the fetch steps, the following block always runs, so init completes even
                // without a callback.
                if( cmd.callback != null) { cmd.callback.handleDone();
            }{
                commandQueue.complete(cmd);
            }
                break;
            }
        }
    }

    //region displays

    /**
     * 端末画面向き制限を反映する
     * @param restrict 現在の向きに固定するならば真、固定を解除するならば偽
     */
    private void lockOrientation(boolean restrict) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if(restrict) { orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            Configuration newConfig = getView().getResources().getConfiguration();
            // 表示の回転
            int rotation = getActivity().getRotation2();

            // landscape is set when the current rotation is a reversed one for the display shape:
            // 180 or 270 when taller than wide, 180 or 90 otherwise.
            boolean landscape = false;
            if( getActivity().displayHeight > getActivity().displayWidth) {
                if( rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
                    landscape = true;
                }
            } else {
                if( rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90) {
                    landscape = true;
                }
            }

            // The lock follows the current configuration and takes the reverse variant when
            // landscape is set. A portrait configuration without it, or any other configuration,
            // stays PORTRAIT.
            if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                if(!landscape) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && landscape) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        // With restrict false this requests UNSPECIFIED, which releases the lock.
        getActivity().setRequestedOrientation( orientation);
    }
    //endregion
}
