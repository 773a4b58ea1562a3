/*
 * Central session object for the app. It owns the HTTP client, the local database, the follow,
 * block and heart lists and the websocket session, and it runs most operations as queued Commands.
 * Public request methods only build a Command, whose type is a CommandType ordinal and whose
 * arguments are positional, and then post it. CommandRunner.process takes the head command on each
 * pass and calls the step method for its type. Each step method switches on cmd.step, starts work,
 * and either moves the step on itself or waits on a step until a progress view, dialog or API
 * callback moves it; the last step dispatches to cmd.callback and calls commandQueue.finish.
 * Values between steps travel in cmd.data, confirmation dialogs go through setPendingCommand and
 * releasePendingRequest, and attachView must run before anything is posted.
 */
package jp.co.telteno.kakooyo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.lib.SortedItems;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SheetList;
import jp.co.telteno.kakooyo.canvas.play.PlayCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.view.KKProgressView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import jp.co.telteno.kakooyo.model.ApiResult;
import jp.co.telteno.kakooyo.model.TwitterEntry;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.lib.IndexedItemList;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.view.AppVerAlert;
import jp.co.telteno.kakooyo.view.FreeSpaceAlert;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.res.AssetManager;
import jp.co.telteno.kakooyo.model.ErrorInfo;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.view.AlertDialogHelper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.lib.PageItems;
import jp.co.telteno.kakooyo.model.Notice;
import jp.co.telteno.kakooyo.model.Message2;
import jp.co.telteno.kakooyo.ServerConfigs.Priority;
import jp.co.telteno.kakooyo.lib.LayerManager.FilterMode;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.MaterialLoader.Category;
import jp.co.telteno.kakooyo.model.MaterialLoader.Source;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.StateRecord;
import java.net.URI;
import jp.co.telteno.kakooyo.ServerConfigs.CanvasSource;
import jp.co.telteno.kakooyo.ServerConfigs.ImageSource;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;
import jp.co.telteno.kakooyo.service.SocketError;
import jp.co.telteno.kakooyo.service.SocketMessage;
import jp.co.telteno.kakooyo.lib.KKG.DecodeMode;
import jp.co.telteno.kakooyo.command.CommandQueue;

/**
 * Implements ApiListener, so the HTTP client started in attachView and the websocket session
 * created in handleOpenSocket can call back into the onSocket methods, isNetworkAvailable and
 * isQueueBusy.
 */
public class AppRoot extends BaseSession implements ApiListener {


    /**
     * Set true by onSocketError and set false again by onSocketOpen.
     */
    public boolean active;
    /**
     * When true, a waiting alert step (step 1 of runAlertDialog and of stepAppVersionAlert) moves
     * on to closing its dialog. This class only reads the flag.
     */
    public boolean alertShown;
    /**
     * While true, onSocketMessage drops incoming socket data instead of handing it to receiverJob.
     * Changed through setSuspended.
     */
    private boolean suspended;
    public boolean relaunching;
    public boolean pingTimedOut;

	private Command pendingTask;
	private Command currentTask;

	/**
	 * Every public request method posts here. Its process override in CommandRunner does the
	 * per-pass housekeeping and then advances the head command.
	 */
	public CommandRunner commandQueue = new CommandRunner();
    /**
     * HTTP client whose enqueue calls return at once. Each later calls handlePair on the given
     * CallbackHolder with the ApiResponse and the Command token. attachView starts it with this
     * object as the listener.
     */
    public HttpCtrl api = new HttpCtrl();
    public ThumbLoader thumbLoader = new ThumbLoader();
	/**
	 * Holds the canvas, brush, palette, material, block user and heart history records. It is
	 * opened in attachView and rebuilt by preloadResources when a reset is asked for.
	 */
	private KakooyoDatabase localDatabase = new KakooyoDatabase();
    public BrushEngine brushEngine = new BrushEngine();
    public AccountInfo accountManager = new AccountInfo();
	/**
	 * Users the account follows. runPagedFetch rebuilds it page by page, and addFavorite and
	 * removeFavorite keep it current and copy its size into accountManager.followNum.
	 */
	public KeyedItemList followList = new KeyedItemList();

	/**
	 * In-memory index of the material records read from localDatabase. loadMaterial looks items up
	 * here before it falls back to the on-disk cache.
	 */
	public LayerManager materialLoader = new LayerManager();
	/**
	 * Local block records stored as ErrorInfo. runBlockUser adds to it, runResetBlocks clears it,
	 * and stepLoadCanvasList hides canvases whose owner id is found in it.
	 */
	public SortedItems blockList = new SortedItems();
    /**
     * A weak reference, so this session does not keep a destroyed screen alive. getView and
     * getActivity both go through it, so it must be set by attachView first.
     */
    private WeakReference<ViewBase> viewRef;
    /**
     * Records of sent hearts. preloadResources loads them from localDatabase, and stepAddHeart
     * caps them at 200 entries.
     */
    public ScoredItemList heartHistory = new ScoredItemList();

	/**
	 * Reset to 0 by the logout command.
	 */
	public int appMode;

	/**
	 * Reseeded from the clock in attachView.
	 */
	public Random random = new Random();
	/**
	 * busy is set by setBusy. busyDepth counts nested adjustBusyDepth begin calls, so that only
	 * the outermost begin and end pair locks and unlocks the screen orientation.
	 */
	public boolean busy;
	public int busyDepth;
	/**
	 * Handles chat and canvas extension requests, and its process method runs on every queue pass.
	 */
	public CanvasClient canvasClient = new CanvasClient();

	/**
	 * Set true by onSocketOpen and false by onSocketClosed. handleOpenSocket polls it to learn
	 * that the connection has opened.
	 */
	public boolean isLoading;

    /**
     * Receives socket payloads from onSocketMessage, and its process method runs on every queue
     * pass.
     */
    public ReceiverJob receiverJob = new ReceiverJob();

	/**
	 * Device level. It stays Low until step 11 of runInitSteps sets it from the heap limit, and
	 * getDrawPriority reads it.
	 */
	public Priority priority = Priority.Low;

    /**
     * Created on first use in step 7 of runInitSteps and set back to null if registration throws.
     */
    private GoogleCloudMessaging gcm;
    /**
     * Device UUID from initDeviceUuid. It is sent along with deviceKey in enqueueSetDeviceToken.
     */
    public String deviceToken;
    /**
     * Push registration id. It is null when registration failed, and then the add-device call and
     * the upload's device_token form field are both skipped.
     */
    public String deviceKey;
	/**
	 * Arg 0 is the list to delete and arg 1 is an optional Category category. The delete runs
	 * before the query, so the reloaded list no longer holds the removed items.
	 */
	private void handleDeleteMaterialRec(Command task) {
		// Like the other record handlers here, this one finishes in one pass, so only step 0 does
		// work.
		if (task.step != 0) return;
		List items = (List) task.getArg(0);

		// Only the id list is passed. The other five filter arguments are null.
		localDatabase.deleteMaterials(items, null, null, null, null, null);

		Category categoryItem = (Category)task.getArg(1);
		String categoryKey = categoryItem != null ? categoryItem.key : null;
		List<MaterialLoader> loaded = localDatabase.queryMaterials(null, categoryKey);
		// The category's index is replaced with the rows just queried, so materialLoader matches
		// the database after the delete.
		materialLoader.setItems(getActivity().getApplicationContext(), loaded, categoryItem, false);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	/**
	 * Deletes canvas records by the ids, title and type id given to deleteCanvasRec. The callback
	 * gets no value.
	 */
	private void handleDeleteCanvasRec(Command task) {
		if (task.step != 0) return;
		// The arguments are positional: 0 is the items, 1 the title and 2 the type id. A value
		// of the wrong type in any slot throws ClassCastException here.
		List items = (List) task.getArg(0);
		String title = (String) task.getArg(1);
		String typeId = (String)task.getArg(2);
        localDatabase.deleteCanvases(items, title, typeId);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	private void handleSetCanvasRec(Command task) {
		if (task.step != 0) return;
		List items = (List) task.getArg(0);
		// Saves the CanvasInfo list from setCanvasRec. The callback gets no value, whatever
		// saveCanvases returns.
		localDatabase.saveCanvases(items);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	private void handleDeletePaletteRec(Command task) {
		if (task.step != 0) return;
		List items = (List) task.getArg(0);
		// Deletes the palettes whose ids deletePaletteRec passed.
		localDatabase.deletePalettes(items);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	private void handleSetPaletteRec(Command task) {
		if (task.step != 0) return;
		List items = (List) task.getArg(0);

		// Saves the PaintState list from setPaletteRec in one call.
		localDatabase.savePalettes(items);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	private void handleDeleteBrushRec(Command task) {
		if (task.step != 0) return;
		List items = (List) task.getArg(0);
		// Arguments from deleteBrushRec: 0 is the brush ids, 1 an optional ToolType, and 2 a list
		// of material record ids passed on as the third filter.
		ToolType toolType = (ToolType)task.getArg(1);
		List filter = (List)task.getArg(2);

		// The tool type is passed on by its ordinal as a string key.
		String typeKey = toolType != null ? String.valueOf(toolType.ordinal()) : null;
		localDatabase.deleteBrushes(items, typeKey, filter);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}

	private void handleSetBrushRec(Command task) {
		if (task.step != 0) return;
		List items = (List) task.getArg(0);

		// Saves the BrushSettings3 list from setBrushRec.
		localDatabase.saveBrushes(items);
        if (task.callback != null) task.callback.dispatch();
		commandQueue.finish(task);
	}



    /**
     * Exports a canvas image as a step machine. Arguments are 0 the ImageSource, 1 the CanvasInfo,
     * 2 extra data (PNG bytes for the default source, a SheetList for Binder) and 3 the
     * CanvasSource. The image is built into data "buf" by the branch at 10, 20, 30, 40 or 45, and
     * all of them meet at 50. The chosen target then leads to 52 (gallery save), 60 (share sheet),
     * 70 (GIF post) or 80 (upload). Every exit except a cancelled GIF post passes through 200,
     * which frees the off-screen view and hides the overlay.
     */
    private void stepShareCanvas(Command command) {
        switch (command.step) {
        case 0:
            {
                // The labels and targets are built as parallel lists, so the row index the dialog
                // returns maps straight back to an ExportTarget.
                PropertyBag args = new PropertyBag();
                Resources resources = getView().getResources();

                List<String> labelList = new ArrayList<String>();
                List<ServerConfigs.ExportTarget> targetList = new ArrayList<ServerConfigs.ExportTarget>();

                labelList.add(resources.getString(R.string.label_save_to_gallery_white));
                targetList.add(ServerConfigs.ExportTarget.GalleryWhite);

                ServerConfigs.ImageSource imageSource = (ServerConfigs.ImageSource) command.getArg(0);
                // The transparent save is offered only for sources rendered here from layers. The
                // Thumb and default branches never read transparent_bg.
                if (imageSource == ServerConfigs.ImageSource.Local ||
                    imageSource == ServerConfigs.ImageSource.Online ||
                    imageSource == ServerConfigs.ImageSource.Binder) {
                    labelList.add(resources.getString(R.string.label_save_to_gallery_trans));
                    targetList.add(ServerConfigs.ExportTarget.GalleryTrans);
                }

                labelList.add(resources.getString(R.string.label_share));
                targetList.add(ServerConfigs.ExportTarget.Share);

                // Only the main screen takes the Creatubbles page's answer (MainView.onProgress).
                if (getView() instanceof jp.co.telteno.kakooyo.main.MainView) {
                    labelList.add(resources.getString(R.string.label_upload_creatubbles));
                    targetList.add(ServerConfigs.ExportTarget.Creatubbles);
                }

                ServerConfigs.CanvasSource canvasSource = (ServerConfigs.CanvasSource) command.getArg(3);
                // The GIF post item appears only for past online canvases, and only when logged
                // in.
                if (canvasSource == ServerConfigs.CanvasSource.OnlinePast && accountManager.isLoggedIn()) {
                    labelList.add(resources.getString(R.string.label_gif_tweet));
                    targetList.add(ServerConfigs.ExportTarget.GifAnim);
                }

                // The target list is stored on the command because the dialog callback receives
                // only the command token.
                command.data.putObject("ar_share_to", targetList);

                args.putObject("items", labelList.toArray(new CharSequence[] {}));
                args.putBoolean("cancelable", true);
                // The step moves to 1 before the dialog is queued, so later passes wait there
                // until the callback writes the next step.
                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object token) {
                        int step = 200;

                        Command command = (Command) token;

                        // List item codes start at 1, so code 1 picks the first row. A code that
                        // maps outside the rows leaves step at 200, and the command ends through
                        // cleanup.
                        int index = code - 1;
                        List<ServerConfigs.ExportTarget> targetList = (List<ServerConfigs.ExportTarget>) command.data.get("ar_share_to");

                        if (0 <= index && index < targetList.size()) {
                            ServerConfigs.ExportTarget target = targetList.get(index);

                            command.data.putObject("share_to", target);

                            switch (target) {
                            default:
                                return;
                            case GalleryWhite:
                            case Share:
                                // command.step is 1 here, so these targets go on to 2, which shows
                                // the progress overlay.
                                step = command.step + 1;
                                break;

                            case GalleryTrans:
                                command.data.putBoolean("transparent_bg", true);
                                step = command.step + 1;
                                break;

                            case Creatubbles:
                                step = command.step + 1;
                                break;

                            case GifAnim:
                                // The GIF post needs no local image, so it jumps straight to its
                                // confirmation at 70 without showing the overlay.
                                step = 70;
                                break;
                            }
                        }

                        command.step = step;
                    }
                };

                setPendingCommand(args, callback);

                break;
            }
        case 1:
        case 3:
            break;

        case 2:
            {
                // Step 3 waits for the overlay's show callback, which then picks the image branch.
                int ridMessage = R.string.label_processing;

                String message = getView().getResources().getString(ridMessage);

                command.step++;

                KKProgressView progressView = getView().getProgressView();

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        int nextStep;

                        // The branch depends only on where the image comes from. The export target
                        // chosen in the menu is applied after step 50.
                        ServerConfigs.ImageSource imageSource = (ServerConfigs.ImageSource) command.getArg(0);

                        switch (imageSource) {
                        case Local:
                            // 編集データから。
                            nextStep = 20;
                            break;
                        case Online:
                            // 背景貼り付け、ストローク合成OK
                            nextStep = 30;
                            break;
                        case Thumb:
                            nextStep = 40;
                            break;
                        case Binder:
                            nextStep = 45;
                            break;
                        default:
                            nextStep = 10;
                            break;
                        }

                        command.step = nextStep;
                    }
                };

                progressView.show(message, callback);
            }
            break;

        case 10:
            {
                // The default source already carries PNG bytes in argument 2, so nothing needs
                // rendering.
                byte[] buf = (byte[]) command.getArg(2);
                command.data.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 20:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                // A local canvas is rebuilt from its saved sheet files under documentPath into a
                // temporary Sheet, which is destroyed on both the failure and the success path.
                Sheet sheet = new Sheet();
                sheet.attach(null, canvasInfo.canvasSize, canvasInfo.canvasSizeDoubleDensity);

                String localPath = getActivity().documentPath;

                // A load failure goes to 50 with no buffer, which shows the image generation
                // error.
                if (!sheet.runLoad(canvasInfo.id, localPath)) {
                    sheet.destroy();
                    command.step = 50;
                    break;
                }

                boolean transparent = command.data.getBoolean("transparent_bg");

                // The second argument is true for an opaque background, so a transparent export
                // passes false.
                BitmapCanvas canvas = sheet.renderComposite(canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                canvas.release();

                sheet.destroy();

                command.data.putObject("buf", buf);
                command.step = 50;
                break;
        }

        case 30:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                int playCanvasViewRid = R.layout.play_canvas_view;

                // An off-screen PlayCanvasView replays the online canvas. It is kept in data so
                // that step 34, or cleanup at 200, can destroy it.
                CanvasView canvasView = (PlayCanvasView) getActivity().getLayoutInflater().inflate(playCanvasViewRid, null);
                canvasView.attachForCanvas(getActivity(), canvasInfo.id);

                command.data.putObject("canvas_view", canvasView);

                // The background fetch is a GetBackgroundImage command that is never posted. Step
                // 31 drives it directly through loadBackgroundImage in reset mode.
                Command bgCommand = Command.create(CommandType.GetBackgroundImage.ordinal());
                bgCommand.addArg(canvasInfo.id);

                command.data.putObject("tq", bgCommand);
                command.step++;
                break;
            }

        case 31:
            {
                Command bgCommand = (Command) command.data.get("tq");

                // loadBackgroundImage returns true only once its sub-command reaches its last
                // step, so this step repeats on each pass until then. img_data is null when the
                // image download failed and an empty array when the canvas has no background URL,
                // so only null aborts the export.
                if (loadBackgroundImage(bgCommand, true)) {
                    byte[] buf = (byte[]) bgCommand.data.get("img_data");

                    if (buf != null) {
                        CanvasView canvasView = (CanvasView) command.data.get("canvas_view");

                        if (buf.length != 0) {
                            Bitmap bmp = KKG.decodePng(buf);
                            canvasView.sheets.setBackground(bmp);
                        }

                        command.step++;
                    } else {
                        // 背景画像取得失敗
                        command.step = 50;
                    }

                    // The finished sub-command is removed from data once it has produced its
                    // bytes.
                    command.data.remove("tq");
                }

                break;
            }
        case 32:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                CanvasView canvasView = (CanvasView) command.data.get("canvas_view");

                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean flag, Object token) {
                        Command command = (Command) token;

                        command.step = flag ? (command.step + 1) : 50;
                    }
                };

                // The strokes are replayed on the view's second thread, with thumbStrokeNum as the
                // stroke count. The flag passed back chooses between rendering at 34 and the
                // failure path at 50.
                canvasView.secondThread.enqueueRestoreCanvas(canvasInfo.thumbStrokeNum, true, callback);
                break;
            }
        case 33:
            break;
        case 34:
            {
                CanvasView canvasView = (CanvasView) command.data.get("canvas_view");

                boolean transparent = command.data.getBoolean("transparent_bg");
                // The size comes from the canvas view's own canvasInfo, which attachForCanvas
                // filled.
                BitmapCanvas canvas = canvasView.sheets.renderFlattened(canvasView.canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                canvas.release();

                canvasView.destroy();
                command.data.remove("canvas_view");

                command.data.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 40:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                command.step++;

                // The thumbnail is downloaded as is. If the download fails, buf stays unset and
                // step 50 reports the error.
                api.enqueueGetData(canvasInfo.thumbnailUrl, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object a0, Object a1) {
                        Command command = (Command) a1;
                        ApiResponse apiResponse = (ApiResponse) a0;

                        if (apiResponse.status == ApiResponse.ResultCode.Success && apiResponse.data != null) {
                            command.data.putObject("buf", apiResponse.data);
                        }

                        command.step = 50;
                    }
                });
                break;
            }

        case 45:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                // For Binder, argument 2 is the layer list already in memory, so no file or
                // network access is needed.
                SheetList layerList = (SheetList) command.getArg(2);

                boolean transparent = command.data.getBoolean("transparent_bg");
                BitmapCanvas canvas = layerList.renderFlattened(canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                canvas.release();

                command.data.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 50:
            {
                // Every image branch meets here. A missing buffer ends with an error dialog and
                // then cleanup.
                byte[] buf = (byte[]) command.data.get("buf");

                if (buf == null) {
                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_image_generate_failure;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step = 200;
                        }
                    };

                    setPendingCommand(args, callback);
                    break;
                }

                command.step++;

                KKProgressView progressView = getView().getProgressView();

                // After the overlay hides, share_to is switched on by ordinal: 0 and 1 go on to
                // the gallery save at 52, 4 goes to the upload confirmation at 80, and every other
                // target goes to the share sheet at 60.
                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        int nextStep = 200;

                        ServerConfigs.ExportTarget target = (ServerConfigs.ExportTarget) command.data.get("share_to");

                        switch (target.ordinal()) {
                        case 0:
                        case 1:
                            nextStep = command.step + 1;
                            break;

                        case 4:
                            nextStep = 80;
                            break;

                        default:
                            nextStep = 60;
                            break;
                        }

                        command.step = nextStep;
                    }
                };

                progressView.hide(callback);
                break;
            }

        case 51:
            break;

        case 52:
            {
                // The write permission is only checked, not requested. Without it, a notice is
                // shown and the export ends through 54 and 200.
                int permission = ContextCompat.checkSelfPermission(
                    getActivity().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

                if (permission != PackageManager.PERMISSION_GRANTED) {
                    PropertyBag args = new PropertyBag();
                    int titleRid = R.string.alert_title_not_storage_permission;
                    int bodyRid = R.string.alert_body_not_storage_permission;
                    int okRid = R.string.label_ok;

                    args.putInt("title_rid", titleRid);
                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step++;
                        }
                    };

                    setPendingCommand(args, callback);
                    break;
                }

                // Images are saved in a kakooyo folder at the root of external storage, created on
                // first use. The file is named with the current time to the second in
                // yyyyMMddHHmmss form.
                File rootPath = Environment.getExternalStorageDirectory();

                StringBuffer filepath = new StringBuffer(rootPath.getPath());

                filepath.append(File.separator);
                filepath.append("kakooyo");

                String folderPath = filepath.toString();

                if (!FileUtil.fileExists(folderPath)) {
                    FileUtil.makeDirectory(folderPath);
                }

                Date date = new Date();

                String formattedDate = Utils.formatDate(date, "yyyyMMddHHmmss");

                filepath.append(File.separator);
                filepath.append(formattedDate);
                filepath.append(".png");

                byte[] buf = (byte[]) command.data.get("buf");

                if (FileUtil.writeFile(filepath.toString(), buf, false)) {
                    String [] filePaths = new String [] {filepath.toString()};
                    String [] mimeTypes = new String [] {"image/png"};

                    Context context = getActivity().getApplicationContext();

                    // scanFile registers the new PNG with the media store so gallery apps list it.
                    // No completion listener is passed.
                    MediaScannerConnection.scanFile(
                        context, filePaths, mimeTypes,
                        null);

                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_save_gallery;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    // The success notice and the permission notice both advance to 54, which goes
                    // on to 200. A write failure goes to 200 directly.
                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step++;
                        }
                    };

                    setPendingCommand(args, callback);

                } else {
                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_save_gallery_failure;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step = 200;
                        }
                    };

                    setPendingCommand(args, callback);
                }

                break;
            }

        case 53:
            break;

        case 54:
            command.step = 200;
            break;

        case 60:
            {
                byte[] buf = (byte[]) command.data.get("buf");

                // Share files go in storagePath/share, which runInitSteps empties at start-up.
                // They are named by the shared IncrementId counter, so a counter value of 12 gives
                // share/12.png.
                StringBuffer filepath = new StringBuffer(getActivity().storagePath);

                filepath.append(File.separator);
                filepath.append("share");
                filepath.append(File.separator);

                Context context = getActivity().getApplicationContext();
                int id = Preferences.incrementInt(context, "IncrementId");

                filepath.append(id);
                filepath.append(".png");

                if (FileUtil.writeFile(filepath.toString(), buf, false)) {
                    Uri uri = null;
                    File file = new File(filepath.toString());

                    // From Android N on, file URIs are rejected when passed to other apps, so a
                    // content URI is taken from the FileProvider authority. If that throws, uri
                    // stays null and the export ends.
                    if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                        try {
                            uri = FileProvider.getUriForFile(
                                context,
                                "jp.co.telteno.kakooyo.fileprovider",
                                file
                            );
                        } catch (Exception e) {
                        }
                    } else {
                        uri = Uri.fromFile(file);
                    }

                    if (uri == null) {
                        command.step = 200;
                        break;
                    }

                    String text = null;

                    CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);
                    ServerConfigs.CanvasSource canvasSource = (ServerConfigs.CanvasSource) command.getArg(3);

                    // The text depends on the source. Local canvases get only the title. Live
                    // online canvases get a prefix, the title, the owner name and a link. Other
                    // sources get the same without the prefix.
                    switch (canvasSource) {
                    case Local:
                        text = buildShareText(null, canvasInfo.title, null, null);
                        break;
                    case OnlineLive:
                        {
                            String prefix = getView().getResources().getString(R.string.label_share_online_prefix);
                            text = buildShareText(prefix, canvasInfo.title, canvasInfo.twitterName, canvasInfo.id);
                            break;
                        }
                    default:
                        {
                            text = buildShareText(null, canvasInfo.title, canvasInfo.twitterName, canvasInfo.id);
                            break;
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    PackageManager packageManager = getActivity().getPackageManager();
                    // Only apps that accept an image/png ACTION_SEND are offered. If none exist,
                    // the export simply ends.
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    if (activities.isEmpty()) {
                        command.step = 200;
                        break;
                    }

                    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                    // Each match gets its own explicit LabeledIntent, sorted by display name, so
                    // one app's text can differ. The package named in the case below gets the tag
                    // suffix appended.
                    Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo info : activities) {
                        Intent targetIntent = new Intent(intent);

                        String packageName = info.activityInfo.packageName;

                        switch (packageName) {
                        case "com.twitter.android":
                            targetIntent.putExtra(Intent.EXTRA_TEXT, text + " " + ServerConfigs.TagConfig.getTagSuffix());
                            break;
                        default:
                            break;
                        }

                        targetIntent.setPackage(packageName);
                        targetIntent.setClassName(packageName, info.activityInfo.name);
                        LabeledIntent targetIntent2 = new LabeledIntent(targetIntent, packageName, info.loadLabel(packageManager), info.icon);
                        intentList.add(targetIntent2);
                    }

                    String title = getView().getResources().getString(R.string.label_share);
                    // createChooser needs a base intent, so the last labeled intent is taken out
                    // of the list and the rest go in EXTRA_INITIAL_INTENTS. Starting the chooser
                    // ends the command without waiting for the user's pick.
                    Intent chooser = Intent.createChooser(intentList.remove(intentList.size() - 1), title);

                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[]{}));

                    getActivity().startActivity(chooser);
                    command.step = 200;
                } else {
                    // エラー
                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_image_generate_failure;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step = 200;
                        }
                    };

                    setPendingCommand(args, callback);
                }

                break;
            }

        case 61:
            break;

        case 70:
            {
                int titleRid = R.string.alert_title_gif_tweet;
                int bodyRid = R.string.alert_body_gif_tweet;
                int okRid = R.string.label_ok;
                int cancelRid = R.string.label_cancel;

                PropertyBag args = new PropertyBag();

                args.putInt("title_rid", titleRid);
                args.putInt("body_rid", bodyRid);
                args.putInt("ok_rid", okRid);
                args.putInt("cancel_rid", cancelRid);
                args.putBoolean("cancelable", true);

                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object token) {
                        Command command = (Command) token;

                        // Code 1 is OK. Any other code finishes the command from the callback, so
                        // cleanup at 200 does not run on this path, where no overlay or view has
                        // been created.
                        if (code == 1) {
                            command.step++;
                        } else {
                            commandQueue.finish(command);
                        }
                    }
                };

                setPendingCommand(args, callback);
                break;
            }

        case 71:
            break;

        case 72:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                // The composed text and the canvas id go to the input box popup, and the command
                // ends once the popup is shown.
                String text = buildShareText(null, canvasInfo.title, canvasInfo.twitterName, canvasInfo.id);
                text = text + " " + ServerConfigs.TagConfig.getTagSuffix();

                getView().getPopupManager().showInputBox(getView(), InputBoxPopup.InputBoxType.GifTweet, text, canvasInfo.id);

                command.step = 200;
                break;
            }

        case 80:
            {
                int ridTitle = R.string.alert_title_confirm_upload_creatubbles;
                int ridBody = R.string.alert_body_confirm_upload_creatubbles;
                int ridOk = R.string.label_ok;
                int ridCancel = R.string.label_cancel;

                PropertyBag args = new PropertyBag();

                args.putInt("title_rid", ridTitle);
                args.putInt("body_rid", ridBody);
                args.putInt("ok_rid", ridOk);
                args.putInt("cancel_rid", ridCancel);
                args.putBoolean("cancelable", true);

                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object token) {
                        Command command = (Command) token;

                        if (code == 1) {
                            command.step++;
                        } else {
                            command.step = 200;
                        }
                    }
                };

                setPendingCommand(args, callback);
                break;
            }
        case 81:
            break;

        case 82:
            {
                int rid = R.string.label_uploading;
                String message = getView().getResources().getString(rid);

                command.step++;

                KKProgressView progressView = getView().getProgressView();

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        command.step++;
                    }
                };

                progressView.show(message, callback);
                break;
            }

        case 83:
            break;

        case 84:
            {
                boolean error = true;

                // Web ブラウザのフォームで multipart/form-data な POST を行う際と同じ
                // フォーマットでリクエストを組み立てる（すごく雑に）。

                String boundary = "*****" + UUID.randomUUID().toString() + "*****";
                // The boundary wraps a random UUID in asterisks and is stored in data for steps 85
                // to 87, which each write parts framed by it.
                command.data.putString("boundary", boundary);

                String urlString = HttpCtrl.buildUrl("api/uploadtocreatubbles");

                try {
                    URL url = new URL(urlString);

                    // The connection and stream are stored in data at once, so step 90 can close
                    // them even when a later step fails. Both timeouts are 10 seconds.
                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                    command.data.putObject("conn", httpUrlConnection);

                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setUseCaches(false);

                    httpUrlConnection.setRequestMethod("POST");
                    httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // getOutputStream connects, so network errors surface here and go to 90 with
                    // the error flag set.
                    DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                    command.data.putObject("os", dos);

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    command.data.putBoolean("error", error);
                    command.step = 90;
                } else {
                    command.step++;
                }

                break;
            }

        case 85:
            {
                boolean error = true;

                try {
                    // Each text field follows the multipart layout: a boundary line, a
                    // Content-Disposition header, a blank line, the value and CRLF.
                    String boundary = command.data.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.data.get("os");

                    // バージョンコード

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"_client_version\"\r\n");
                    dos.writeBytes("\r\n");
                    dos.writeBytes(getActivity().versionName);
                    dos.writeBytes("\r\n");

                    // デバイストークン
                    if (deviceKey != null) {
                        dos.writeBytes("--" + boundary + "\r\n");
                        dos.writeBytes("Content-Disposition: form-data; name=\"device_token\"\r\n");
                        dos.writeBytes("\r\n");
                        dos.writeBytes(deviceKey);
                        dos.writeBytes("\r\n");
                    }

                    // OS

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"os\"\r\n");
                    dos.writeBytes("\r\n");
                    dos.writeBytes("android");
                    dos.writeBytes("\r\n");

                    // タイトル

                    CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"title\"\r\n");
                    dos.writeBytes("\r\n");
                    // writeBytes keeps only the low byte of each character, so the title is
                    // written URL-encoded.
                    dos.writeBytes(HttpCtrl.urlEncode(canvasInfo.title));
                    dos.writeBytes("\r\n");

                    dos.flush();

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    command.data.putBoolean("error", error);
                    command.step = 90;
                } else {
                    command.step++;
                }

                break;
            }

        case 86:
            {
                boolean error = true;

                byte[] buf = (byte[]) command.data.get("buf");

                // 取り出されたデータ以外は使う予定がないため、ここで削除して
                // できるだけメモリを空ける。

                command.data.remove("buf");

                try {
                    String boundary = command.data.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.data.get("os");

                    // 画像ファイル

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\n");
                    dos.writeBytes("Content-Type: image/png\r\n");
                    dos.writeBytes("\r\n");
                    // The PNG goes out through write, not writeBytes, so its bytes are sent
                    // unchanged.
                    dos.write(buf);
                    dos.writeBytes("\r\n");

                    dos.flush();

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    command.data.putBoolean("error", error);
                    command.step = 90;
                } else {
                    command.step++;
                }

                break;
            }

        case 87:
            {
                boolean error = true;

                try {
                    String boundary = command.data.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.data.get("os");

                    HttpURLConnection conn = (HttpURLConnection) command.data.get("conn");

                    // Closing the stream ends the request body, and only then does getInputStream
                    // wait for the server's reply.
                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.flush();
                    dos.close();

                    command.data.remove("os");

                    SerialBuffer sbuf = new SerialBuffer();

                    {
                        InputStream is = null;

                        try {
                            is = conn.getInputStream();

                            byte [] rbuf = new byte [4096];
                            // n starts at 0 so the loop runs, and the loop stops when read returns
                            // -1. Each chunk of up to 4096 bytes is appended to sbuf.
                            for (int n = 0; n != -1; ) {
                                n = is.read(rbuf);
                                if (n > 0) {
                                    sbuf.writeByteRange(rbuf, 0, n);
                                }
                            }

                            is.close();
                        } catch (Exception e) {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }

                    // Success needs response_status Success and result_data.result equal to 1. The
                    // hash is then kept for the result popup, and any parse problem leaves error
                    // true.
                    try {
                        JsonStore json = new JsonStore(sbuf);
                        String responseStatus = json.getString("response_status");

                        if (responseStatus != null && responseStatus.equals("Success")) {
                            JsonStore resultData = json.getObject("result_data");

                            if (resultData != null) {
                                int result = resultData.getInt("result");

                                if (result == 1) {
                                    String hash = resultData.getString("hash");
                                    command.data.putString("hash", hash);

                                    error = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                    error = true;
                }

                // Step 87 always goes to 90, whether it succeeded or not, and reports the outcome
                // through the error flag.
                command.data.putBoolean("error", error);
                command.step = 90;
                break;
            }

        case 90:
            {
                // Steps 84 to 87 come here on success and on failure, so the stream and the
                // connection are released here if they are still held.
                DataOutputStream os = (DataOutputStream) command.data.get("os");
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                    command.data.remove("os");
                }
                HttpURLConnection conn = (HttpURLConnection) command.data.get("conn");
                if (conn != null) {
                    conn.disconnect();
                    command.data.remove("conn");
                }

                command.step++;

                KKProgressView progressView = getView().getProgressView();

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        command.step++;
                    }
                };

                progressView.hide(callback);

                break;
            }

        case 91:
            break;

        case 92:
            {
                // On success the hash goes to the popup manager. On error a notice is shown before
                // the step goes to 200.
                if (!command.data.getBoolean("error")) {
                    String hash = command.data.getString("hash");

                    getView().getPopupManager().showCreatubbles(getView(), hash);

                    command.step = 200;
                } else {
                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_err_upload_creatubbles;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            command.step = 200;
                        }
                    };

                    setPendingCommand(args, callback);
                }

                break;
            }

        case 93:
            break;

        case 200:
            {
                // The canvas view is still here only if the online branch left before step 34, for
                // example when the background fetch or the replay failed.
                CanvasView canvasView = (CanvasView) command.data.get("canvas_view");

                if (canvasView != null) {
                    canvasView.destroy();
                    command.data.remove("canvas_view");
                }

                command.step++;

                // hide runs on every exit that reaches 200, including ones where no overlay was
                // shown, such as a menu code outside the rows.
                KKProgressView progressView = getView().getProgressView();

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        command.step++;
                    }
                };

                progressView.hide(callback);

                break;
            }

        case 201:
            break;

        case 202:
            commandQueue.finish(command);
            break;
        }
    }



	/**
	 * Deletes an online canvas. Argument 0 is the id and argument 1 whether to show the overlay.
	 * The API reply is not inspected, and the callback is dispatched with no value. Without the
	 * overlay, the show and hide steps are skipped by adding 2.
	 */
	private void stepDeleteCanvas(Command c) {
		switch (c.step) {
			case 0:
				if ((Boolean)c.getArg(1)) {
					String msg = getView().getResources().getString(R.string.label_deleting);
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
				String canvasName = (String)c.getArg(0);
				c.step++;
				api.enqueueDeleteCanvas(canvasName, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						((Command)arg2).step++;
					}
				});
			} break;

			case 3: break;
			case 4:
			if ((Boolean)c.getArg(1)) {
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
				if (c.callback != null) {
					c.callback.dispatch();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Loads a page of comments. Arguments are 0 the canvas id, 1 the limit, 2 the offset and 3 the
	 * overlay flag. Step 4 builds an ApiResult: Success with an IndexedItemList payload,
	 * AppVersion for InvalidClientVersion, Response for any other or missing status, and
	 * Disconnect when no body arrived.
	 */
	private void stepLoadCommentList(Command c) {
		switch (c.step) {
			case 0:
				if ((Boolean)c.getArg(3)) {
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
					String canvasName = (String)c.getArg(0);
					int limit = (Integer)c.getArg(1);
					int offset = (Integer)c.getArg(2);
					c.step++;
					// Comments are requested in the newly_d order that the other list calls here
					// also use.
					api.enqueueListEntry(canvasName, "newly_d", limit, offset, new CallbackHolder(c) {
						@Override
						public void handlePair(Object arg1, Object arg2) {
							Command cmd = (Command)arg2;
							ApiResponse res = (ApiResponse)arg1;
							// Only a successful transfer with a body stores "data". Otherwise step
							// 4 finds none and reports Disconnect.
							if (res.status == ApiResponse.ResultCode.Success && res.data != null) {
								cmd.data.putObject("data", res.data);
							}
							cmd.step++;
						}
					});
				} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					byte[] j = (byte[])c.data.get("data");
					if (j != null) {
						String jsonStr = new String(j);
						JsonStore js = new JsonStore(jsonStr);
						String rs = js.getString("response_status");
						if (rs != null) {
							if (rs.equals("Success")) {
								r.code = ApiResult.ResultCode.Success;
								JsonStore rd = js.getObject("result_data");
								if (rd != null) {
									IndexedItemList ls = new IndexedItemList();
									// The list's priority field gets the limit, and its offset
									// field gets the server's total.
									ls.priority = (Integer)c.getArg(1);
									ls.offset = rd.getInt("total");
									JSONArray entries = rd.getArray("entries");
									List<TwitterEntry> ents = new ArrayList<TwitterEntry>();
									for (int i = 0; i < entries.length(); i++) {
										// An entry that fails to parse is skipped, so the list can
										// be shorter than the page.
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
					c.data.putObject("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getArg(3)) {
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
				ApiResult r = (ApiResult)c.data.get("api_response");
				if (c.callback != null) {
					c.callback.dispatchWith(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Posts a comment. Arguments are 0 the canvas id, 1 the text, 2 the flag passed to
	 * enqueueCreateEntry and 3 the overlay flag. On success the payload is the created entry from
	 * result_data.canvasEntry. The other codes follow stepLoadCommentList.
	 */
	private void stepSendComment(Command c) {
		switch (c.step) {
			case 0:
				if ((Boolean)c.getArg(3)) {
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
				String canvasName = (String)c.getArg(0);
				String text = (String)c.getArg(1);
				boolean pub = (Boolean)c.getArg(2);
				c.step++;
				// The second argument of enqueueCreateEntry is always null here.
				api.enqueueCreateEntry(canvasName, null, text, pub, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						Command cmd = (Command)arg2;
						ApiResponse res = (ApiResponse)arg1;
						if (res.status == ApiResponse.ResultCode.Success && res.data != null) {
							cmd.data.putObject("data", res.data);
						}
						cmd.step++;
					}
				});
			} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					byte[] j = (byte[])c.data.get("data");
					if (j != null) {
						String jsonStr = new String(j);
						JsonStore js = new JsonStore(jsonStr);
						String rs = js.getString("response_status");
						if (rs != null) {
							if (rs.equals("Success")) {
								r.code = ApiResult.ResultCode.Success;
								JsonStore rd = js.getObject("result_data");
								if (rd != null) {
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
					c.data.putObject("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getArg(3)) {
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
				ApiResult r = (ApiResult)c.data.get("api_response");
				if (c.callback != null) {
					c.callback.dispatchWith(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Deletes a comment. Arguments are 0 the canvas id, 1 the entry id and 2 the overlay flag. A
	 * success carries no payload, only the code.
	 */
	private void stepDeleteComment(Command c) {
		switch (c.step) {
			case 0:
				if ((Boolean)c.getArg(2)) {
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
				String canvasName = (String)c.getArg(0);
				String entryId = (String)c.getArg(1);
				c.step++;
				api.enqueueDeleteEntry(canvasName, entryId, new CallbackHolder(c) {
					@Override
					public void handlePair(Object arg1, Object arg2) {
						Command cmd = (Command)arg2;
						ApiResponse res = (ApiResponse)arg1;
						if (res.status == ApiResponse.ResultCode.Success && res.data != null) {
							cmd.data.putObject("data", res.data);
						}
						cmd.step++;
					}
				});
			} break;

			case 3: break;
			case 4:
				{
					ApiResult r = new ApiResult();
					byte[] j = (byte[])c.data.get("data");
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
					c.data.putObject("api_response", r);
					c.step++;
				} break;

			case 5:
			if ((Boolean)c.getArg(2)) {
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
				ApiResult r = (ApiResult)c.data.get("api_response");
				if (c.callback != null) {
					c.callback.dispatchWith(r);
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Sends a chat message through canvasClient instead of the HTTP client. Step 1 waits for
	 * canvasClient's callback, and the command's callback gets no value.
	 */
	private void stepSendChat(Command c) {
		switch (c.step) {
			case 0:
			{
				String mg = (String)c.getArg(0);
				c.step++;
				canvasClient.requestSendChat(mg, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) { ((Command)arg).step++; }
				});
			} break;

			case 1: break;
			case 2:
			{
				if (c.callback != null) {
					c.callback.dispatch();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Same shape as stepSendChat. Argument 0, the amount given to extendCanvas, is passed to
	 * requestExtendCanvas.
	 */
	private void stepExtendCanvas(Command c) {
		switch (c.step) {
			case 0:
			{
				int amount = (Integer)c.getArg(0);
				c.step++;
				canvasClient.requestExtendCanvas(amount, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) { ((Command)arg).step++; }
				});
			} break;

			case 1: break;
			case 2:
			{
				if (c.callback != null) {
					c.callback.dispatch();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Shows the version alert view over the root pane and waits for it to close. Arguments 0 and 1
	 * are string resource ids for the title and body, and 0 means no text. View work is posted to
	 * the activity handler, and the step changes come back through callbacks.
	 */
	private void stepAppVersionAlert(Command c) {
		switch (c.step) {
			case 0:
			c.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command cmd = (Command)arg;
					Resources rs = getView().getResources();
					int tr = (Integer)cmd.getArg(0);
					String title = (tr != 0) ? rs.getString(tr) : null;
					int br = (Integer)cmd.getArg(1);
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
					// Only a weak reference is stored, so the command does not keep the view
					// alive. Step 2 reads it back to hide and remove the view.
					cmd.data.putObject("app_alert", new WeakReference<AppVerAlert>(alert));
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					ViewGroup rp = getView().rootPaneRef.get();
					rp.addView(alert, p);
					alert.show(null);
				}
			});
			break;

			case 1:
			// Besides the OK handler, the alertShown flag also moves the command on to closing the
			// alert.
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
					WeakReference<AppVerAlert> alertRef = (WeakReference<AppVerAlert>)cmd.data.get("app_alert");
					AppVerAlert alert = alertRef.get();
					// hide takes a callback. removeView and the step change wait for it, so step 3
					// holds until the view is removed.
					alert.hide(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							Command cmd = (Command)arg;
							WeakReference<AppVerAlert> alertRef = (WeakReference<AppVerAlert>)cmd.data.get("app_alert");
							ViewGroup rp = getView().rootPaneRef.get();
							rp.removeView(alertRef.get());
							cmd.step++;
						}
					});
				}
			});
			break;

			case 3: break;
			case 4:
			{
				if (c.callback != null) {
					c.callback.dispatch();
				}
				commandQueue.finish(c);
			} break;
		}
	}

	/**
	 * Warns about low external storage, honouring the IgnoreFreeAreaAlert preference. The alert
	 * view is shown and removed on the activity handler, just as in stepAppVersionAlert. Every
	 * path ends at step 5, where the callback gets no value.
	 */
	private void stepFreeSpaceAlert(Command c) {
		switch (c.step) {
			case 0:
			// free is in bytes. The log shows it in megabytes.
			long free = Utils.getFreeStorageBytes();
			Utils.logMessage("AppRoot", "[EXTERNAL STORAGE FREE SPACE] : " + (free / 1024.0f / 1024.0f) + " MB");
			Context ctx = getActivity().getApplicationContext();
			// The alert is shown only when below 100 MB and not set to be ignored
			if (!Preferences.getBoolean(ctx, "IgnoreFreeAreaAlert")) {
				if (100 * 1024 * 1024 <= free) {
					// Adding 5 jumps from 0 straight to the final step 5.
					c.step += 5;
				}else {
					c.step++;
				}
			}else {
				// While the ignore flag is set, it is kept only while at least 200 MB are free.
				// Below that, the flag is cleared with no alert, so a later check under 100 MB
				// alerts again. For example, ignored with 150 MB free clears the flag without an
				// alert, and the next check at 90 MB shows the alert.
				if (200 * 1024 * 1024 <= free) {
					c.step += 5;
					break;
				}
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
					cmd.data.putObject("fs_alert", new WeakReference<FreeSpaceAlert>(alert));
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
					WeakReference<FreeSpaceAlert> alertRef = (WeakReference<FreeSpaceAlert>)cmd.data.get("fs_alert");
					FreeSpaceAlert alert = alertRef.get();
					alert.hide(new CallbackHolder(cmd) {
						@Override
						public void handle(Object arg) {
							Command cmd = (Command)arg;
							WeakReference<FreeSpaceAlert> alertRef = (WeakReference<FreeSpaceAlert>)cmd.data.get("fs_alert");
							ViewGroup rp = getView().rootPaneRef.get();
							rp.removeView(alertRef.get());
							cmd.step++;
						}
					});
				}
			});
			break;

			case 4: break;
			case 5:
			{
				if (c.callback != null) {
					c.callback.dispatch();
				}
				commandQueue.finish(c);
			} break;
		}
	}



	/**
	 * Asks the server whether there are notices. Argument 0 is the overlay flag. On success the
	 * payload is the integer has_notice from result_data, and the result codes follow the pattern
	 * of the other handlers.
	 */
	private void stepCheckNotice(final Command queue) {
		switch (queue.step) {
		case 0:  // Web待機アニメ表示
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().show(null
						, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			queue.step += 2;
			break;
		case 1:
		case 3:
		case 6:
			break;
		case 2:  // 非同期送信開始
			queue.step++;
			this.api.enqueueCheckNotice(
					new CallbackHolder(queue) {
						@Override
						public void handlePair(final Object first, final Object second) {
							Command q2 = (Command)second;
							ApiResponse q1 = (ApiResponse)first;

							if ((q1.status
									== ApiResponse.ResultCode.Success)
									&& (q1.data != null)) {
								q2.data.putObject("data", q1.data);
							}
							q2.step++;
						}
					});
			break;
		case 4:  // 非同期レスポンス
			{
				ApiResult q1 = new ApiResult();
				byte[] data = (byte[]) queue.data.get("data");

				if (data != null) {
					String data_str = new String(data);

					JsonStore data_json = new JsonStore(data_str);
					String response_status = data_json.getString("response_status");
					if (response_status != null) {
						if (response_status.equals("Success")) {
							q1.code = ApiResult.ResultCode.Success;

							JsonStore result_data = data_json.getObject("result_data");
							if (result_data != null) {
								q1.payload = result_data.getInt("has_notice");
							}
						}
						else {
							if (response_status.equals("InvalidClientVersion")) {
								q1.code = ApiResult.ResultCode.AppVersion;
							}
							else {
								q1.code = ApiResult.ResultCode.Response;
							}
						}
					}
					else {
						q1.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					q1.code = ApiResult.ResultCode.Disconnect;
				}

				queue.data.putObject("api_response", q1);
				queue.step++;
			}
			break;
		case 5:  // 待機アニメ解除
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().hide(
						new CallbackHolder(queue) {
							@Override
							public void handle(final Object first) {
								final Command q1 = (Command)first;
								q1.step++;
							}
						});
				return;
			}
			queue.step += 2;
			break;
		case 7:
			{
				ApiResult resp = (ApiResult)queue.data.get("api_response");
				if (queue.callback != null) {
					queue.callback.dispatchWith(resp);
				}
				commandQueue.finish(queue);
			}
			break;
		}
	}

	/**
	 * Marks notices as read. Argument 0 is the overlay flag. The reply is ignored and the callback
	 * gets no value, so there is one step fewer than stepCheckNotice.
	 */
	private void stepReadNotice(final Command queue) {
		switch (queue.step) {
			case 0:  // Web待機アニメ表示
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().show(
							null, new CallbackHolder(queue) {
								@Override
								public void handle(final Object first) {
									final Command q1 = (Command) first;
									q1.step++;
								}
							});
					return;
				}
				queue.step += 2;
				break;
			case 1:
			case 3:
			case 5:
				break;
			case 2:  // 非同期送信開始
				queue.step++;
				this.api.enqueueReadNotice(
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								q2.step++;
							}
						});
				break;
			case 4:  // 待機アニメ解除
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().hide(
							new CallbackHolder(queue) {
								@Override
								public void handle(final Object first) {
									final Command q1 = (Command)first;
									q1.step++;
								}
							});
					return;
				}
				queue.step += 2;
				break;
			case 6:
				if (queue.callback != null) {
					queue.callback.dispatch();
				}
				commandQueue.finish(queue);
				break;
			default:
				break;
		}
	}

	/**
	 * Fetches start-up information for a canvas. Argument 0 is the key passed to the API and
	 * argument 1 is the overlay flag.
	 */
	private void stepGetCanvasStartupInfo(final Command queue) {

		switch (queue.step) {
		case 0:  // Web待機アニメ表示
			if ((Boolean) queue.getArg(1)) {
				queue.step++;
				getView().getProgressView().show(null
						, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			queue.step += 2;
			break;
		case 1:
		case 3:
		case 6:
			break;
		case 2:  // 非同期送信開始
			{
				String key = (String)queue.getArg(0);
				queue.step++;
				this.api.enqueueGetCanvasStartupInfo(key,
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								ApiResponse q1 = (ApiResponse)first;

								if ((q1.status
										== ApiResponse.ResultCode.Success)
										&& (q1.data != null)) {
									q2.data.putObject("data", q1.data);
								}
								q2.step++;
							}
						});
			}
			break;
		case 4:  // 非同期レスポンス
			{
				ApiResult q1 = new ApiResult();
				byte[] data = (byte[]) queue.data.get("data");

				if (data != null) {
					String data_str = new String(data);

					JsonStore data_json = new JsonStore(data_str);
					String response_status = data_json.getString("response_status");
					if (response_status != null) {
						if (response_status.equals("Success")) {
							q1.code = ApiResult.ResultCode.Success;

							JsonStore result_data = data_json.getObject("result_data");
							if (result_data != null) {
								// Unlike stepCheckNotice, the payload here is the whole result_data
								// object.
								q1.payload = result_data;
							}
						}
						else {
							if (response_status.equals("InvalidClientVersion")) {
								q1.code = ApiResult.ResultCode.AppVersion;
							}
							else {
								q1.code = ApiResult.ResultCode.Response;
							}
						}
					}
					else {
						q1.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					q1.code = ApiResult.ResultCode.Disconnect;
				}

				queue.data.putObject("api_response", q1);
				queue.step++;
			}
			break;
		case 5:  // 待機アニメ解除
			if ((Boolean) queue.getArg(1)) {
				queue.step++;
				getView().getProgressView().hide(
						new CallbackHolder(queue) {
							@Override
							public void handle(final Object first) {
								final Command q1 = (Command)first;
								q1.step++;
							}
						});
				return;
			}
			queue.step += 2;
			break;
		case 7:
			{
				ApiResult resp = (ApiResult)queue.data.get("api_response");
				if (queue.callback != null) {
					queue.callback.dispatchWith(resp);
				}
				commandQueue.finish(queue);
			}
			break;
		}
	}

	/**
	 * Copies the canvases bundled in the prein_canvas asset folder into new local canvases. The
	 * PreLoadCanvas preference is set after the last folder, so later runs finish at once. For
	 * each folder, step 3 reads canvas_rec.js, step 4 drives runCreateCanvas as an unposted
	 * sub-command to make an empty canvas, and step 5 copies the sheet, action and thumbnail files
	 * in before going back to 3.
	 */
	private void runPreloadCanvases(final Command queue) {
		switch (queue.step) {
		case 0:
			{
				Context ctx = this.getActivity().getApplicationContext();
				boolean done = Preferences.getBoolean(ctx, "PreLoadCanvas");
				// Both branches finish the command, and the callback, if present, gets no value.
				if (done == true) {
					if (queue.callback != null) {
						queue.callback.dispatch();
						commandQueue.finish(queue);
						break;
					}
					commandQueue.finish(queue);
					break;
				}
				if ((Boolean) queue.getArg(0)) {
					queue.step++;
					getView().getProgressView().show(null, new CallbackHolder(queue) {
						@Override
						public void handle(final Object first) {
							final Command q1 = (Command)first;
							q1.step++;
						}
					});
					return;
				}
				queue.step += 2;
			}
			break;
		case 1:
		case 7:
			break;
		case 2:  // プリインキャンバス一覧読込
			{
				final AssetManager assets = getView().getResources().getAssets();
				final String base_path = "prein_canvas";

				String[] assets_items = null;
				try {
					assets_items = assets.list(base_path);
				}
				catch (final Exception ex) {
				}

				// An unreadable or empty asset folder goes to step 6 (2 + 4) to hide the progress
				// view without setting "PreLoadCanvas", so the preload runs again next time.
				if ((assets_items == null) || (assets_items.length <= 0)) {
					queue.step += 4;
					break;
				}
				queue.data.putObject("_path", assets_items);
			}
			queue.step++;
			break;
		case 3:  // キャンバス読み込みの開始
		{
			// Each pass takes the next value from the "index" counter in data. A folder whose
			// canvas_rec.js can't be read keeps the step at 3, so the next pass moves past it.
			int index = queue.data.incrementInt("index");
			final String[] assets_items = (String[])queue.data.get("_path");
			// After the last folder the flag is stored and the step goes to 6, which hides the
			// overlay.
			if (index >= assets_items.length) {
				Context ctx = this.getActivity().getApplicationContext();
				Preferences.putBoolean(ctx, "PreLoadCanvas", true);

				queue.step += 3;
				break;
			}

			final String canvas_path
            = "prein_canvas" + File.separator
					+ assets_items[index];
			queue.data.putString("canvas_path", canvas_path);

			Context ctx = this.getActivity().getApplicationContext();
			String fp = canvas_path + File.separator + "canvas_rec.js";
			byte[] bytes = Utils.readAsset(ctx, fp);
			if (bytes == null) {
				return;
			}

			JsonStore json = new JsonStore(bytes);
			String canvas_title = json.getString("title");
			int type_id = json.getInt("canvas_type_id");

			// The arguments match runCreateCanvas: the title, the CanvasType from the stored type
			// id, and true to skip the initial layer, because step 5 copies a finished sheet.
			Command q1 = new Command();
			q1.addArg(canvas_title);  // 1.キャンバス名
			q1.addArg(CanvasInfo.CanvasType.values()[type_id]);  // 2.キャンバスの種別(CanvasType)
			q1.addArg(true);
			queue.data.putObject("q", q1);
            queue.step++;
		}
		break;
		case 4:  // 空のキャンバスデータファイル生成
		{
			Command q1 = (Command) queue.data.get("q");
			// runCreateCanvas returns true when its sub-command is done, whether it worked or not.
			// Until then this step returns and runs again on the next pass. A failed creation
			// leaves no canvas_id, so the folder is skipped by going back to 3.
			if (this.runCreateCanvas(q1, true) == true) {
				String canvas_id = q1.data.getString("canvas_id");    //	キャンバスID

				queue.data.remove("q");
				if (canvas_id != null)
				{
					queue.data.putString("canvas_id", canvas_id);
					queue.step++;
				}
				else
				{
					queue.step--;
				}
				break;
			}
			return;
		}
		case 5:  // ファイルをコピー
		{
		    String canvas_path = queue.data.getString("canvas_path") + File.separator;

			String canvas_base = this.getActivity().documentPath + File.separator
					+ "canvas" + File.separator
					+ queue.data.getString("canvas_id") + File.separator;

			byte[] src_bytes;
			Context ctx = this.getActivity().getApplicationContext();

			src_bytes = Utils.readAsset(ctx, canvas_path + "sheet.bin");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "sheet.bin", src_bytes, false);
			}
			src_bytes = Utils.readAsset(ctx, canvas_path + "action.bin");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "action.bin", src_bytes, false);
			}
			src_bytes = Utils.readAsset(ctx, canvas_path + "thumb.png");
			if (src_bytes != null)
			{
				FileUtil.writeFile(canvas_base + "thumb.png", src_bytes, false);
			}

			// Each of the three files is copied only if its asset could be read. Going back 2
			// steps returns to 3 for the next folder.
			queue.step -= 2;
		}
		break;
		case 6:  // 進捗アニメ解除
			if ((Boolean) queue.getArg(0)) {
				queue.step++;
				getView().getProgressView().hide(new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				return;
			}
			queue.step += 2;
			break;
		case 8:
			if (queue.callback != null) {
				queue.callback.dispatch();
				commandQueue.finish(queue);
				break;
			}
			commandQueue.finish(queue);
		}
	}

	/**
	 * Blocks a user after a confirmation. Arguments are 0 the user id and 1 the screen name shown
	 * in the dialog. When logged in the block goes to the server; otherwise a local record goes to
	 * the blockuser table and blockList. The callback gets true at step 6 and false on cancel, on
	 * the cap, or when the server call fails. Steps that fall out of the switch add 2 at the end.
	 */
	private void runBlockUser(final Command queue) {
		switch (queue.step) {
		case 0:  // 登録数のを確認をして、超えるなら 「これ以上ブロック出来ません」アラートを表示
			if ((accountManager.isLoggedIn() == false)
					&& (blockList.size() >= 100)) {
				PropertyBag params = new PropertyBag();
				params.putInt("body_rid", R.string.alert_body_blockuser_max);  //メッセージ
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putBoolean("cancelable", true);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;

								if (q1.callback != null) {
									q1.callback.dispatchFlag(false);
								}
								AppRoot.this.commandQueue.finish(q1);
							}
						});
				return;
			}
			// Falling out of the switch adds 2, so step 0 goes on to the confirmation at 2.
			break;
		case 1:
		case 3:
		case 5:
			return;
		case 2:  // ブロック実行の確認(選択アラートを表示)
			{
				String screen_name = (String)queue.getArg(1);  //相手の画面表示名

				final ViewBase view = this.getView();
				String body_fmt = view.getResources()
						.getString(R.string.alert_body_blockuser);
				// The body resource is a format string that takes the screen name.
				String body_str = String.format(body_fmt, screen_name);

				PropertyBag params = new PropertyBag();
				params.putString("body_str", body_str);  //メッセージ
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putInt("cancel_rid", R.string.label_cancel);  //'キャンセル'
				params.putBoolean("cancelable", false);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
					@Override
					public void handleCode(final int arg0, final Object arg1) {
						Command q1 = (Command)arg1;
						// Code 1 is OK. Anything else reports false and finishes.
						if (arg0 == 1) {  // OK
							q1.step++;
							return;
						}

						if (q1.callback != null) {
							q1.callback.dispatchFlag(false);
						}
						AppRoot.this.commandQueue.finish(q1);
					}
				});
				return;
			}
		case 4:
			{
				String blockid = (String)queue.getArg(0);  //ブロックする対象のID

				if (accountManager.isLoggedIn()) {
					queue.step++;
					api.enqueueAddBlockUser(blockid,
							new CallbackHolder(queue) {
								@Override
								public void handlePair(final Object first, final Object second) {
									Command q2 = (Command)second;
									ApiResponse q1 = (ApiResponse)first;

									if (q1 != null) {
										if ((q1.status
												== ApiResponse.ResultCode.Success)
												&& (q1.data != null)) {
											String data_str = new String(q1.data);
											JsonStore data_json = new JsonStore(data_str);
											String response_status = data_json.getString("response_status");
											if (response_status != null) {
												if (response_status.equals("Success")) {
													// A Success body moves the step from 5 to 6. Any
													// other reply reports false and finishes from the
													// callback.
													q2.step++;
													return;
												}
											}
										}
									}
									if (q2.callback != null) {
										q2.callback.dispatchFlag(false);
									}
									AppRoot.this.commandQueue.finish(q2);
								}
							});
					return;
				}

				// The local record reuses ErrorInfo fields. errorCode is one above blockList's
				// last value, message is blk followed by the IncrementId counter, and detail is
				// the blocked user id. For example, a last value of 7 and a counter of 31 give
				// code 8 and blk31.
				int code = this.blockList.lastValue() + 1;
				Context ctx = this.getActivity().getApplicationContext();

				ErrorInfo err = new ErrorInfo();
				String fmt = "blk%d";
				int id = Preferences.incrementInt(ctx, "IncrementId");

				err.message = String.format(fmt, id);
				err.errorCode = code;
				err.detail = blockid;

				List<ErrorInfo> errors = new ArrayList<ErrorInfo>();
				errors.add(err);
				this.localDatabase.saveBlockUsers(errors);

				this.blockList.put(err);
			}
			// Falls out of the switch, so 4 plus 2 reaches the completion step 6.
			break;
		case 6:  // 処理完了
			if (queue.callback != null) {
				queue.callback.dispatchFlag(true);
			}
			commandQueue.finish(queue);
			return;
		default:
			return;
		}
		queue.step += 2;
	}

	/**
	 * Clears every block after a confirmation. OK drops and recreates the blockuser table, empties
	 * blockList and reports true. Any other button reports false.
	 */
	private void runResetBlocks(final Command queue) {
		switch (queue.step) {
		case 0:  // 初期化の確認(選択アラートを表示)
			{
				PropertyBag params = new PropertyBag();
				params.putInt("title_rid", R.string.alert_title_blockuser_reset);
				params.putInt("body_rid", R.string.alert_body_blockuser_reset);
				params.putInt("ok_rid", R.string.label_ok);  //'OK'
				params.putInt("cancel_rid", R.string.label_cancel);  //'キャンセル'
				params.putBoolean("cancelable", false);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;
								if (arg0 == 1) {  // OK
									q1.step++;
									return;
								}

								if (q1.callback != null) {
									q1.callback.dispatchFlag(false);
								}
								AppRoot.this.commandQueue.finish(q1);
							}
						});
				break;
			}
		case 1:
			break;
		case 2:
			localDatabase.dropTable("blockuser");
			localDatabase.createBlockUserTable();

			this.blockList.clear();
			if (queue.callback != null) {
				queue.callback.dispatchFlag(true);
			}
			commandQueue.finish(queue);
			break;
		}
	}

	/**
	 * Posts an animated GIF. Arguments 0 and 1 are passed to enqueueTweetAnim in that order. The
	 * overlay is always shown, a dialog chosen by the "error" value reports the outcome, and the
	 * callback always gets true.
	 */
	private void stepSendGifTweet(final Command queue) {
		switch (queue.step) {
		case 0:  // 進捗アニメ開始
			{
				final ViewBase view = this.getView();
				String msg_str = view.getResources().getString(R.string.label_sending);
				queue.step++;
				this.getView().getProgressView().show(msg_str, new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				break;
			}
		case 1:
		case 3:
		case 6:
		case 8:
			break;
		case 2:  // 非同期送信開始
			{
				String message = (String)queue.getArg(0);
				String thumb_path = (String)queue.getArg(1);

				queue.step++;
				this.api.enqueueTweetAnim(message, thumb_path,
						new CallbackHolder(queue) {
							@Override
							public void handlePair(final Object first, final Object second) {
								Command q2 = (Command)second;
								ApiResponse q1 = (ApiResponse)first;

								// Unlike most handlers here, "data" is stored whenever the
								// transfer status is Success, even when the body is null. Step 4
								// treats null as failure 1.
								if (q1.status == ApiResponse.ResultCode.Success) {
									q2.data.putObject("data", q1.data);
								}
								q2.step++;
							}
						});
			}
			break;
		case 4:  // レスポンス解析
			{
				byte[] body_bytes = (byte[]) queue.data.get("data");
				if (body_bytes == null) {
					queue.data.putInt("error", 1);
					queue.step++;
					break;
				}

				String data_str = new String(body_bytes);
				JsonStore data_json = new JsonStore(data_str);

				String response_status = data_json.getString("response_status");
				if (response_status != null) {
					// Success stores no error. Known failures map to 2 for an animation not yet
					// created and 3 for capacity exceeded, and anything else maps to 1.
					if (response_status.equals("Success") == false) {
						if (response_status.equals("GifAnimeUncreated")) {
							queue.data.putInt("error", 2);
						}
						else if (response_status.equals("TwitterCapacityOver")) {
							queue.data.putInt("error", 3);
						}
						else {
							queue.data.putInt("error", 1);
						}
					}
				}
				else {
					queue.data.putInt("error", 1);
				}

				queue.step++;
				break;
			}
		case 5:  // 進捗アニメ解除
			{
				queue.step++;
				this.getView().getProgressView().hide(new CallbackHolder(queue) {
					@Override
					public void handle(final Object first) {
						final Command q1 = (Command)first;
						q1.step++;
					}
				});
				break;
			}
		case 7:
			{
				int error_code = queue.data.getInt("error");
				// The error value indexes rids: 0 is the done message, 1 a general failure, 2 not
				// created and 3 over capacity.
				final int rids[] = {R.string.alert_body_tweet_done
						, R.string.alert_body_tweet_fail
						, R.string.alert_body_tweet_uncreated
						, R.string.alert_body_tweet_over_capacity};

				PropertyBag params = new PropertyBag();
				params.putInt("body_rid", rids[error_code]);    //	メッセージ
				params.putInt("ok_rid", R.string.label_ok);    //	'OK'
				params.putBoolean("cancelable", true);

				queue.step++;
				this.setPendingCommand(
						params, new CallbackHolder(queue) {
							@Override
							public void handleCode(final int arg0, final Object arg1) {
								Command q1 = (Command)arg1;
								q1.step++;
							}
						});
			}
			break;
		case 9:
			{
				if (queue.callback != null) {
					queue.callback.dispatchFlag(true);
				}
				commandQueue.finish(queue);
			}
		}
	}




    //region Asynchronous Command Progression

    private void stepLoadFollowerList(Command cmd) {
        // Loads one page of followers. Arguments are 0 a value passed to the API and stored as the
        // list's pageIndex, 1 a sequence value, and 2 the overlay flag. frameNo keeps the step at
        // entry, so the skip paths can jump two steps from it.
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
                this.api.enqueueGetFollowers( apiId, sequence, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                    Command cmd = (Command) tag;
                    // レスポンス受信・結果保存処理
                    if( sender != null) {
                        ApiResponse apiResponse = (ApiResponse)sender;
                        // The transfer status is also kept under result_code, but step 4 reads
                        // only "data". A missing body is reported as Disconnect.
                        cmd.data.putObject( "data", apiResponse.data);
                        cmd.data.putObject( "result_code", apiResponse.status);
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
                byte[] bodyData = (byte[]) cmd.data.get("data");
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
                                iconList.pageIndex = (Integer) cmd.getArg( 0);
                                // pageCount is the server's total, not the number of ids in this
                                // page.
                                iconList.pageCount = data.getInt( "total");

                                JSONArray idList = data.getArray( "twitter_ids");
                                if(idList != null) {
                                    List<UserInfo> source = new ArrayList<>();
                                    for( int idListIdx = 0; idListIdx < idList.length(); idListIdx++) {
                                        try {
                                            // Each entry is an array of user id, name and avatar
                                            // URL, kept in avatarUrl, userId and userName, where the
                                            // follow lists read them. A shorter array leaves the
                                            // trailing fields unset. An entry that throws is dropped without
                                            // failing the page.
                                            JSONArray props = idList.getJSONArray( idListIdx);
                                            int propCount = props.length();
                                            UserInfo data2 = new UserInfo();
                                            if( propCount > 0) data2.avatarUrl = props.getString( 0);
                                            if( propCount > 1) data2.userId = props.getString( 1);
                                            if( propCount > 2) data2.userName = props.getString( 2);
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
                            // Any status other than Success is a Response error, except
                            // InvalidClientVersion, which is AppVersion.
                            if( status.equals( "InvalidClientVersion")) { result.code = ApiResult.ResultCode.AppVersion; }
                        }
                    } else {
                        result.code = ApiResult.ResultCode.Response;
                    }
                } else {
                    result.code = ApiResult.ResultCode.Disconnect;
                }

                cmd.data.putObject( "api_response", result);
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
                ApiResult result = (ApiResult)cmd.data.get( "api_response");

                // The block after the callback check is a separate brace block, so finish runs
                // whether or not a callback is set.
                if( cmd.callback != null) { cmd.callback.dispatchWith( result);
                }{
                    commandQueue.finish(cmd);
                }
                break;
            }
        }
    }

    /**
     * Fetches the whole follow list into followList page by page. When posted as UpdateFollowList,
     * argument 0 is the overlay flag and the ApiResult goes to the callback. With isTopCommand
     * true it is driven by runFollowListUpdate and returns 0 while running, 1 on success, and
     * minus the result code's ordinal otherwise. Each page asks for KeyedItemList.maxSize ids
     * starting at data "offset".
     */
    private int runPagedFetch(Command cmd, boolean isTopCommand) {
        int frameNo = cmd.step;
        switch(frameNo) {
            case 0:
            {
                // The list is emptied first and each page is appended, so readers see a partial
                // list until the last page arrives.
                followList.clear();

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
                int offset = cmd.data.getInt( "offset");

                // API呼び出し
                cmd.step++;
                this.api.enqueueGetFriends(offset, KeyedItemList.maxSize, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                    Command cmd = (Command) tag;
                    // レスポンス受信・結果保存処理
                    if( sender != null) {
                        ApiResponse apiResponse = (ApiResponse)sender;
                        // Here "data" is stored only when a body arrived. result_code is stored
                        // alongside but is not read later.
                        if(apiResponse.data != null) {
                            cmd.data.putObject( "data", apiResponse.data);
                            cmd.data.putObject( "result_code", apiResponse.status);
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
                byte[] bodyData = (byte[]) cmd.data.get("data");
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
                                int offset2 = cmd.data.getInt( "offset");
                                // Only the first page sets the page count and follow number from
                                // "total". Later pages keep those values.
                                if(offset2 == 0) {
                                    int frc = data.getInt( "total");
                                    followList.pageIndex = 0;
                                    followList.pageCount = frc;
                                    accountManager.followNum = frc;
                                }

                                JSONArray idList = data.getArray( "twitter_ids");
                                if(idList != null) {
                                    List<UserInfo> source = new ArrayList<>();
                                    for( int idListIdx = 0; idListIdx < idList.length(); idListIdx++) {
                                        try {
                                            JSONArray props = idList.getJSONArray( idListIdx);
                                            int propCount = props.length();
                                            UserInfo data2 = new UserInfo();
                                            if( propCount > 0) data2.avatarUrl = props.getString( 0);
                                            if( propCount > 1) data2.userId = props.getString( 1);
                                            if( propCount > 2) data2.userName = props.getString( 2);
                                            source.add( data2);

                                        } catch(Exception ignored) {}
                                    }

                                    // 一覧にユーザ情報を登録
                                    followList.addAll( source, true);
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
                int offset2 = cmd.data.getInt( "offset");
                // Another page is fetched while the next offset is below the total. With a page
                // size of 50 and a total of 120, offsets 0, 50 and 100 are read, and 150 stops the
                // loop. Going back 2 steps repeats the API call without the overlay step. A failed
                // page stops the paging and reports that page's result.
                if( result.code == ApiResult.ResultCode.Success && (offset2 += KeyedItemList.maxSize) < followList.pageCount) {
                    cmd.data.putObject( "offset", offset2);
                    cmd.step -= 2;
                } else {
                    cmd.data.putObject( "api_response", result);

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
                ApiResult result = (ApiResult)cmd.data.get( "api_response");

                // In queue mode the result goes to the callback and finish runs in the brace block
                // that follows. In top mode nothing is finished, because the command was never
                // posted.
                if( isTopCommand == false) {
                   if( cmd.callback != null) { cmd.callback.dispatchWith( result);
                }{
                    commandQueue.finish(cmd);
                }

                } else {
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
                // The date and id are made once, at step 0, so the later steps and the failure
                // step 10 all use the same values.
                cmd.data.putObject( "create_date", lastmod);

                // 新規キャンバスIDを生成
                String id = UUID.randomUUID().toString();
                cmd.data.putObject( "canvas_id", id);

                // キャンバスIDで、新規にキャンバスファイル保存先フォルダを作成
                String docPath = getActivity().documentPath;
                // Each canvas lives in documentPath/canvas/<random UUID>. If the folder can't be
                // made, step 10 removes whatever exists and reports failure.
                if(FileUtil.makeDirectory( docPath +File.separator+
                        "canvas" + File.separator + id) == false) {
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
                String id = cmd.data.getString( "canvas_id");
                Date lastmod = (Date)cmd.data.get( "create_date");

                CanvasInfo recData  = new CanvasInfo();
                recData.id = id;
                recData.createdAt = lastmod;
                recData.title = title;
                recData.canvasSizeDoubleDensity.set(spec.canvasSizeDoubleDensity);
                recData.canvasSize.set(spec.canvasSize);
                // typeId stores the CanvasType ordinal, the same number runPreloadCanvases turns
                // back into a type with CanvasType.values().
                recData.typeId = spec.ordinal();

                // キャンバス情報をキャンバス保存ディレクトリへ保存
                String path0 = new StringBuffer( this.getActivity().documentPath)
                        .append( File.separator).append( "canvas")
                        .append( File.separator).append( id)
                        .append( File.separator).append( "canvas_rec.js")
                        .toString();
                // canvas_rec.js is written first and the database row second. A failure in either
                // goes to step 10.
                if(recData.saveToFile( path0) == false) {
                    cmd.step = 10;
                    return false;
                }

                // 新規キャンバスデータを登録
                List<CanvasInfo> recs_new = new ArrayList<>();
                recs_new.add(recData);
                if(localDatabase.saveCanvases( recs_new)) {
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
                sheet.attach( null, type.canvasSize, type.canvasSizeDoubleDensity);
                PropertyBag param = new PropertyBag();
                // The first layer is a bitmap the full canvas size, with alpha 255, active, and
                // inserted at position 0.
                param.putRectF( "ly_arg_rect", new FloatRect( 0.0F, 0.0F, type.canvasSize.width, type.canvasSize.height));
                param.putInt( "ly_arg_id", -1);
                param.putInt( "ly_arg_alpha", 255);
                param.putBoolean( "ly_arg_active", true);
                param.putInt( "ly_arg_insert", 0);
                param.putPointF( "ly_arg_rreso", type.canvasSizeDoubleDensity);
                Layer layer = sheet.createLayer( Layer.LayerType.Bitmap, param);
                if(layer != null) {
                    sheet.currentLayerId = layer.layerIndex;
                    // 保存
                    String id = cmd.data.getString( "canvas_id");
                    String path = getActivity().documentPath;

                    if(sheet.runSave( id, path)){
                        // サムネ保存
                        if(sheet.runThumbSave( id, 64, path)) {
                            sheet.destroy();
                            cmd.step++;
                            return false;
                        }
                    }
                }

                sheet.destroy();
                cmd.step = 10;
                return false;
            }

            case 3:
            {
                // キャンバスIDをコールバックに通知する
                if(!isTopCommand) {
                    String id = cmd.data.getString( "canvas_id");
                    if( cmd.callback != null) { cmd.callback.dispatchWith( id);
                    }
                }else{
                    return true;
                }
                break;
            }

            case 10:
            {
                // キャンバスファイル保存先ディレクトリを破棄
                String id = cmd.data.getString( "canvas_id");
                String path = getActivity().documentPath + File.separator + "canvas" + File.separator + id;
                // Failure removes the whole canvas folder. In top mode canvas_id is removed too,
                // which is how runPreloadCanvases tells failure from success. In queue mode the
                // callback gets null.
                FileUtil.deleteRecursive( path);

                if(isTopCommand) {
                    cmd.data.remove( "canvas_id");
                    return true;
                }
                else if( cmd.callback != null) { cmd.callback.dispatchWith( null);
                }

                // 呼出元へ結果通知して終了
                break;
            }

            default:
                return false;
        }

        commandQueue.finish(cmd);
        return false;
    }

    /***
     * アラートダイアログ
     * @param isTopCommand 結果を戻り値で受け取る場合は真
     */
    private int runAlertDialog(Command cmd, boolean isTopCommand) {
        // 9999 is the "still running" value that releasePendingRequest checks for. Only step 10 in
        // top mode returns anything else, namely the button code.
        int rc = 9999;
        switch(cmd.step) {
            case 0: {

                cmd.step++;
                // The dialog is built on the UI thread by posting to the activity handler. The
                // step is set to 1 first so that later passes wait. The button result is stored in
                // data and moves the step to 10.
                new PostedCallback().postCallback( getActivity().handler, new CallbackHolder(cmd) { @Override public void handle( Object outerSender) {
                    Command cmd = (Command) outerSender;
                    PropertyBag item = (PropertyBag) cmd.getArg( 0);
                    AlertDialog win = new AlertDialogHelper().show( AppRoot.this.getActivity(), item, new CallbackHolder( outerSender) { @Override public void handleCode( int flag, Object tag) {
                                Command cmd = (Command) tag;
                                cmd.data.putObject( "result", flag);
                                cmd.step = 10;
                            } } );
                    // Kept weakly, so the command does not keep the dialog alive. Step 20 needs it
                    // to dismiss the dialog.
                    cmd.data.putObject( "alert", new WeakReference<>( win));
                } });
                break;
            }

            case 1: {
                // 中断要求があればダイアログを閉じる
                if( alertShown) {
                    // alertShown makes the alert close itself: step 20 dismisses it and records
                    // Cancel as the result.
                    cmd.step = 20;
                }
                break;
            }

            case 10: {

                int result = cmd.data.getInt( "result");
                if(isTopCommand) {
                    // In top mode the step stays at 10, so the caller must drop the command after
                    // reading the code, as releasePendingRequest does.
                    rc = result;
                    break;
                }
                if( cmd.callback != null) { cmd.callback.dispatchCode( result);
                }
                commandQueue.finish(cmd);
                break;
            }

            case 20: {
                cmd.step++;
                new PostedCallback().postCallback( getActivity().handler, new CallbackHolder(cmd) { @Override public void handle( Object outerSender) {
                    Command cmd = (Command) outerSender;
                    Utils.logMessage( "AppRoot", "!!!!!!!!!!!!!!!! ALERT ABORT !!!!!!!!!!!!!!!!");
                    AlertDialog win = ((WeakReference<AlertDialog>)cmd.data.get( "alert")).get();
                    win.dismiss();
                    cmd.data.putObject( "result", AlertDialogHelper.DialogResult.Cancel.code);
                    cmd.step = 10;
                } });
                break;
            }
        }

        return rc;
    }
    //endregion

    private void runInitSteps(Command cmd) {
        // Start-up sequence posted by startUp. It loads the saved account and its icon, refreshes
        // the follow list, loads or builds the local data, empties the share folder, registers for
        // push messages and sends the device ids, and then rates the device by its heap size. The
        // callback gets no value.
        switch( cmd.step) {
            case 0:
            {
                Context context = this.getActivity().getApplicationContext();

                this.accountManager.loadFromPrefs( context);

                // ログイン済みでプロフィール画像のURLがある場合
                if( this.accountManager.isLoggedIn() && accountManager.profileImageUrl != null) {
                    int networkType = Utils.getNetworkType( context);
                    // Without a network the saved login is not used: the account is cleared and
                    // saved as logged out. With a network, the icon download runs while step 1,
                    // which has no case, waits.
                    if(networkType != 0) {

                        cmd.step++;
                        this.api.enqueueGetData( accountManager.profileImageUrl, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
                            if( sender != null) {
                                ApiResponse result = (ApiResponse)sender;
                                if( result.data != null) {
                                    Bitmap bmp = KKG.decodeBytes( result.data, KKG.DecodeMode.Immutable);
                                    AppRoot.this.accountManager.setIcon( bmp);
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
                // prepareFollowListUpdate builds the internal follow list command, and execution
                // falls through into step 3 in the same pass.
                prepareFollowListUpdate();

                cmd.step++;
            }

            case 3:
            {
                // runFollowListUpdate returns 0 while paging, so this step repeats until the
                // follow list command ends, whether it succeeded or not.
                if(runFollowListUpdate() == 0) { break;
                }
                cmd.step++;
                break;
            }

            case 4:
            {
                // サブコマンドを生成
                Command cmd2 = new Command();
                // The argument false makes preloadResources keep the existing database. The
                // sub-command's callback removes "q" and moves this command to step 6.
                cmd2.addArg(false);
                cmd2.callback = new CallbackHolder( cmd) { @Override public void handleFlag( boolean sender, Object tag) {
                    Command cmd = (Command)tag;
                    cmd.data.remove( "q");
                    cmd.step++;
                } };
                cmd.data.putObject( "q", cmd2);
                cmd.step++;
                break;
            }

            case 5:
            {
                // preloadResources is driven here on each pass through the sub-command stored in
                // "q", which is never posted.
                preloadResources( (Command)cmd.data.get( "q"));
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
                    // register blocks until it returns an id. Any exception leaves gcm and
                    // deviceKey null.
                    deviceKey = gcm.register( ServerConfigs.appIds.getSenderId());

                    Utils.logMessage( "AppRoot", "=============================");
                    Utils.logMessage( "AppRoot", "GCM REGISTER ID = " + (deviceKey != null ? "(obtained)" : "null"));
                    Utils.logMessage( "AppRoot", "=============================");

                } catch(Exception ex) {
                    gcm = null;
                    deviceKey = null;
                }

                Context context = getActivity().getApplicationContext();
                int networkType = Utils.getNetworkType( context);
                // When offline, both server calls are skipped: 7 plus 4 reaches the rating step
                // 11.
                if(networkType == 0) { cmd.step += 4;
                    break;
                }

                // GCMデバイスキーを登録する(ログイン済みの場合のみ)
                if(accountManager.isLoggedIn()) {
                    cmd.step++;
                    this.api.enqueueSetDeviceToken( deviceKey, deviceToken, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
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
                    // Without a registration id the add-device call is skipped as well, so the
                    // step goes to 11.
                    cmd.step += 2;
                    break;
                }

                cmd.step++;
                this.api.enqueueAddDevice( deviceKey, new CallbackHolder(cmd) { @Override public void handlePair( Object sender, Object tag) {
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

                // Levels are tried from the first up to, but not including, the last. The first
                // whose memoryLimit exceeds the heap limit is chosen, and Full stays when none
                // does. If the first two limits were 64 MB and 128 MB, a 96 MB heap would pick the
                // second level.
                for(int idx = 0; idx < ServerConfigs.Priority.values().length -1; idx++) {
                    ServerConfigs.Priority level = ServerConfigs.Priority.values()[idx];
                    if( level.memoryLimit > maxMemory) {
                        this.priority = level;
                        break;
                    }
                }

                Utils.logMessage( "AppRoot", "Device spec level = " + priority.ordinal());

                // finish is in a separate brace block, so it runs whether or not there is a
                // callback.
                if( cmd.callback != null) { cmd.callback.dispatch();
            }{
                commandQueue.finish(cmd);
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
    public void lockOrientation(boolean restrict) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // A drawing canvas with the LockRotate setting stays locked when a busy spell or popup ends.
        if(restrict || getView() instanceof CanvasView && ((CanvasView) getView()).isDrawCanvas() && Preferences.getBoolean(getActivity().getApplicationContext(), "LockRotate")) { orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            Configuration newConfig = getView().getResources().getConfiguration();
            // 表示の回転
            int rotation = getActivity().getDisplayRotation();

            // landscape is set for rotation 180 or 270 when displayHeight exceeds displayWidth,
            // and for 180 or 90 otherwise. It picks the reverse variant of the current
            // orientation: a landscape configuration locks REVERSE_LANDSCAPE when landscape is
            // true and LANDSCAPE when it is false.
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

            if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                if(!landscape) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && landscape) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        // Otherwise, with restrict false this requests UNSPECIFIED, which releases the lock.
        getActivity().setRequestedOrientation( orientation);
    }
    //endregion



	private void stepTwLogin(Command cmd) {
		// Completes a login from the profile PropertyBag in argument 0. It replaces the account in
		// memory, downloads its icon, refreshes the follow list and sends the device ids. Only
		// when that last call returns Success is the account saved to preferences and true
		// reported. Any failure goes to step 10, which clears the account and reports false.
		switch (cmd.step) {
		case 0: {
			// ログイン時のプロフィールが渡される
			PropertyBag pb = (PropertyBag)cmd.getArg(0);
			accountManager.clear();
			accountManager.loadFromRecord(pb);
			if (accountManager.profileImageUrl != null) {
				++cmd.step;
				api.enqueueGetData(accountManager.profileImageUrl, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object a1, Object a2) {
						if (a1 != null) {
							ApiResponse resp = (ApiResponse)a1;
							if (resp.data != null) {
								Bitmap bitmap = KKG.decodeBytes(resp.data, KKG.DecodeMode.Immutable);
								accountManager.setIcon(bitmap);
								bitmap.recycle();
							}
						}
						++((Command)a2).step;
					}
				});
				break;
			}
			cmd.step += 2;
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			// Falls through into step 3 in the same pass.
			prepareFollowListUpdate();
			++cmd.step;
		}

		case 3: {
			// runFollowListUpdate() が 0 以外を返すまで待つ
			int pendingIndex = runFollowListUpdate();
			cmd.step = pendingIndex != 0 ? cmd.step + 1 : cmd.step;
			break;
		}

		case 4:
			++cmd.step;
			api.enqueueSetDeviceToken(deviceKey, deviceToken,
					new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command) a2;
							int nextStep;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse) a1;
								if (resp.data != null) {
									String body = new String(resp.data);
									String status = new JsonStore(body).getString("response_status");
									if (status != null && status.equals("Success")) {
										nextStep = cmd.step + 1;
									}
									else {
										Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
										nextStep = 10;
									}
								}
								else {
									Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
									nextStep = 10;
								}
							}
							else {
								Utils.logMessage("AppRoot", "**** SetDToken ERROR ****");
								nextStep = 10;
							}
							cmd.step = nextStep;
						}
					});
			break;

		case 5:
			break;

		case 6:
			Context ctx = getActivity().getApplicationContext();
			accountManager.saveToPrefs(ctx);
			Preferences.commit(ctx);
			// ログイン成功
			if (cmd.callback != null)
				cmd.callback.dispatchFlag(true);
			commandQueue.finish(cmd);
			break;

		case 10:
			accountManager.clear();
			// ログイン失敗
			if (cmd.callback != null)
				cmd.callback.dispatchFlag(false);
			commandQueue.finish(cmd);
			break;

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// 背景画像ロードコマンド
	private boolean loadBackgroundImage(Command cmd, boolean reset) {
		// Makes two requests: step 0 asks for a profile document, and step 2 downloads the image
		// named in result_data.background_image. img_data ends as the image bytes, as null when
		// that download failed, or as an empty array when no URL was found. With reset false it
		// runs as a posted GetBackgroundImage command, dispatches img_data and finishes. With
		// reset true the caller drives it and gets true once step 4 is reached.
		boolean result = false;

		switch (cmd.step) {
		case 0: {
			String profileUrl = (String)cmd.getArg(0);
			++cmd.step;
			api.enqueueGetBackgroundImage(profileUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse resp = (ApiResponse)a1;
						cmd.data.putObject("data", resp.data);
					}
					++cmd.step;
				}

			});
			break;
		}

		case 1:
		case 3: {
			break;
		}

		case 2: {
			String imgUrl = null;
			byte[] profileJson = (byte[])cmd.data.get("data");
			if (profileJson != null) {
				String body = new String(profileJson);
				JsonStore obj = new JsonStore(body);
				String status = obj.getString("response_status");
				if (status != null && status.equals("Success")) {
					JsonStore resultData = obj.getObject("result_data");
					if (resultData != null) {
						imgUrl = Utils.normalizeString(resultData.getString("background_image"), 1);
					}
				}
			}

			if (imgUrl != null) {
				++cmd.step;
				api.enqueueGetData(imgUrl, new CallbackHolder(cmd) {
					@Override
					public void handlePair(Object a1, Object a2) {
						Command cmd = (Command)a2;
						if (a1 != null) {
							ApiResponse resp = (ApiResponse)a1;
							cmd.data.putObject("img_data", resp.data);
						}
						++cmd.step;
					}

				});
				break;
			}

			// 背景画像URLを取れなかった場合は空データで完了ステップへ
			cmd.data.putObject("img_data", new byte[0]);
			cmd.step += 2;
			break;
		}

		case 4: {
			if (!reset) {
				byte[] profileImgData = (byte[])cmd.data.get("img_data");
				if (cmd.callback != null) {
					cmd.callback.dispatchWith(profileImgData);
				}
				commandQueue.finish(cmd);
			}
			else {
				result = true;
			}
			break;
		}

		default:
			break;
		}

		return result;
	}

	// -----------------------------------------------------
	// アカウント取得コマンド
	private void handleAccountResponse(Command cmd) {
		// Loads another user's profile. Argument 0 is the user id and argument 1 the overlay flag.
		// On success the payload is a new AccountInfo filled from result_data.account, and its
		// profile image is fetched into it before dispatch. Unlike most handlers here, a missing
		// reply is Response, not Disconnect.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.getArg(1);
			// The step is set before show is called, so an increment from the show callback cannot
			// be overwritten.
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().show(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			String userId = (String)cmd.getArg(0);
			++cmd.step;
			api.enqueueGetProfile(userId, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					cmd.data.putObject("response", a1);
					++cmd.step;
				}

			});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			ApiResponse resp = (ApiResponse)cmd.data.get("response");
			if (resp != null && resp.data != null) {
				String body = new String(resp.data);
				JsonStore obj = new JsonStore(body);
				String status = obj.getString("response_status");
				if (status != null) {
					if (status.equals("Success")) {
						obj = obj.getObject("result_data");
						if (obj != null) {
							res.code = ApiResult.ResultCode.Success;
							obj = obj.getObject("account");
							AccountInfo output = new AccountInfo();
							output.loadFromJson(obj);
							res.payload = output;
						}
						else {
							res.code = ApiResult.ResultCode.Response;
						}
					}
					else if (status.equals("InvalidClientVersion")) {
						res.code = ApiResult.ResultCode.AppVersion;
					}
					else {
						res.code = ApiResult.ResultCode.Response;
					}
				}
				else {
					res.code = ApiResult.ResultCode.Response;
				}
			}
			else {
				res.code = ApiResult.ResultCode.Response;
			}
			cmd.data.putObject("api_response", res);

			// Profile Image
			if (res.code == ApiResult.ResultCode.Success) {
				AccountInfo payload = (AccountInfo)res.payload;
				if (payload.profileImageUrl != null) {
					++cmd.step;
					api.enqueueGetData(payload.profileImageUrl, new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command)a2;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse)a1;
								if (resp.data != null) {
									Bitmap bitmap = KKG.decodeBytes(resp.data, KKG.DecodeMode.Immutable);
									((AccountInfo)((ApiResult)cmd.data.get("api_response")).payload).setIcon(bitmap);
									bitmap.recycle();
								}
							}
							++cmd.step;
						}
					});
					break;
				}
			}
			cmd.step += 2;
			break;
		}

		case 5:
			break;

		case 6: {
			boolean separateUi = (Boolean)cmd.getArg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 7: {
			break;
		}

		case 8: {
			if (cmd.callback != null) {
				ApiResult res = (ApiResult)cmd.data.get("api_response");
				cmd.callback.dispatchWith(res);
			}
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// 更新コマンド
	private void stepLoadCanvasList(Command cmd) {
		// Loads a page of online canvases. Arguments are 0 the page index, 1 the page size, 2 an
		// optional CanvasFilter and 3 the overlay flag. RankingResult parses the reply, entries
		// the user should not see are dropped, and a MaintenanceErr transfer status turns the
		// result into Maintenance.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.getArg(3);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				String str_loading = getView().getResources().getString(R.string.label_loading);
				getView().getProgressView().show(str_loading, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			int page_index = (Integer)cmd.getArg(0);
			int page_size = (Integer)cmd.getArg(1);
			String filterType = null;
			String filterName = null;
			String canvasId = null;
			String twName = null;
			String twId = null;
			CanvasFilter filterInfo = (CanvasFilter)cmd.getArg(2);
			// Each FilterType value fills one query parameter. A null filter sends all five as
			// null.
			if (filterInfo != null) {
				filterType = filterInfo.valueFor(CanvasFilter.FilterType.Search);
				filterName = filterInfo.valueFor(CanvasFilter.FilterType.JoinToken);
				canvasId = filterInfo.valueFor(CanvasFilter.FilterType.CanvasId);
				twName = filterInfo.valueFor(CanvasFilter.FilterType.TwName);
				twId = filterInfo.valueFor(CanvasFilter.FilterType.TwId);
			}
			++cmd.step;
			HttpCtrl.OnlineFilter onlineFilter = HttpCtrl.OnlineFilter.Mix;
			String orderType = "newly_d";
			api.enqueueGetOnlineCanvasList(onlineFilter, page_index, page_size, orderType, filterType, filterName, canvasId, twName, twId,
					new CallbackHolder(cmd) {
						@Override
						public void handlePair(Object a1, Object a2) {
							Command cmd = (Command)a2;
							if (a1 != null) {
								ApiResponse resp = (ApiResponse)a1;
								if (resp.data != null) {
									cmd.data.putObject("result", resp.data);
								}
								cmd.data.putObject("http_response_code", resp.status);
							}
							++cmd.step;
						}
					});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			byte[] response = (byte[])cmd.data.get("result");
			RankingResult canvasList = new RankingResult();
			res.code = canvasList.parseResponse(response);

			// ブロック/ミュートの非表示処理
			// ランキング形式の結果セットから表示対象外のキャンバス情報を削除
			for (int i = 0; i < canvasList.size(); i++) {
				CanvasInfo destroy_targ = canvasList.getItem(i);
				// A canvas is dropped when either side has blocked the other, or when its owner id
				// is in the local blockList, unless the owner is the logged-in account. Canvases
				// with onlineCanvasType 1 are always dropped.
				boolean remove_target =
				// 自分にブロック・ミュートされているアカウントかOR自身がブロック・ミュートしているアカウント
				// 自分のアカウントはブロックリスト内に存在することもあるが表示対象に残す
				((destroy_targ.blockToCanvasOwner != 0 || destroy_targ.blockedFromCanvasOwner != 0 || blockList.findByName(destroy_targ.twitterId) != null) && !accountManager.matchesId(destroy_targ.twitterId)) ||
				// onlineCanvasTypeが1ならremove_targにする
				(destroy_targ.onlineCanvasType == 1 && true);

				// A mutual-follow canvas is also dropped unless mutualFollowCanvasOwner is set,
				// which createCanvas does for canvases created from this app.
				if (!remove_target) {
					// mutualFollowCanvasが0以外 & フォローしあっていないならremove_targにする
					remove_target = (destroy_targ.mutualFollowCanvas != 0 && destroy_targ.mutualFollowCanvasOwner == 0) ? true : false;
				}

				if (remove_target) {
					canvasList.removeItem(i);
					// Stepping i back after a removal keeps the next item, which is now at index
					// i, from being skipped.
					--i;
				}
			}

			canvasList.pageIndex = (Integer)cmd.getArg(0);
			res.payload = canvasList;
			cmd.data.putObject("api_response", res);
			boolean separateUi = (Boolean)cmd.getArg(3);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 5: {
			break;
		}

		case 6: {
			ApiResult res = (ApiResult)cmd.data.get("api_response");
			// レスポンスコードがMaintenanceErrの場合はメンテナンス扱いとする
			ApiResponse.ResultCode resultCode = (ApiResponse.ResultCode)cmd.data.get("http_response_code");
			// The transfer status was stored at step 2 even when no body arrived, so a maintenance
			// reply is recognised without one.
			if (resultCode != null && resultCode == ApiResponse.ResultCode.MaintenanceErr) {
				res.code = ApiResult.ResultCode.Maintenance;
			}
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// ログアウトコマンド
	private void logout(Command cmd) {
		// Logs out in three parts: the server call, clearing web cookies on the UI thread, and
		// resetting appMode and the follow list. The stored account and the ClipTicket preference
		// are cleared only when the logout request returns Success. The callback gets no value.
		switch (cmd.step) {
		case 0: {
			++cmd.step;
			api.enqueueTwLogout(new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success) {
							// アカウント情報をクリア
							accountManager.clear();
							Context ctx = getActivity().getApplicationContext();
							Preferences.remove(ctx, "ClipTicket");
							accountManager.saveToPrefs(ctx);
							Preferences.commit(ctx);
						}
					}
					++cmd.step;
				}
			});
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			++cmd.step;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@SuppressWarnings("deprecation")
				@Override
				public void handle(Object a1) {
					if (Build.VERSION.SDK_INT >= 21) {
						// From API 21 the asynchronous removeAllCookies is used, and older
						// versions use the deprecated synchronous call. The step moves on without
						// waiting for the asynchronous result.
						CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
							@Override
							public void onReceiveValue(Boolean value) {
								Utils.logMessage("AppRoot", "onReceiveValue " + value);
							}
						});
					}
					else {
						CookieManager.getInstance().removeAllCookie();
					}

					++((Command)a1).step;
				}
			});
			break;
		}

		case 3: {
			break;
		}

		case 4: {
			appMode = 0;
			followList.clear();

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// フォロー追加コマンド
	private void addFavorite(Command cmd) {
		// Follows a user. Argument 0 is the UserInfo, and its avatarUrl field is the value sent,
		// the same field the follow list parsers fill from each entry's first element. With a
		// Success body the user is added to followList if absent. The callback gets whether that
		// happened, and followNum is copied from the list size either way.
		switch (cmd.step) {
		case 0: {
			UserInfo user = (UserInfo)cmd.getArg(0);
			++cmd.step;
			api.enqueueAddFriend(user.avatarUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					boolean result = false;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success && response.data != null) {
							String body = new String(response.data);
							JsonStore store = new JsonStore(body);
							String status = store.getString("response_status");
							if (status != null && status.equals("Success")) {
								UserInfo user = (UserInfo)cmd.getArg(0);
								followList.addIfAbsent(user);
								result = true;
							}
						}
					}
					cmd.data.putBoolean("ret", result);
					++cmd.step;
				}

			});

			break;
		}

		case 1: {
			break;
		}

		case 2: {
			accountManager.followNum = followList.size();

			if (cmd.callback != null) {
				boolean res = cmd.data.getBoolean("ret");
				cmd.callback.dispatchFlag(res);
			}
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}

	// フォロー解除コマンド
	private void removeFavorite(Command cmd) {
		// Mirror of addFavorite: a Success body removes the user from followList, and followNum is
		// updated from the list size afterwards.
		switch (cmd.step) {
		case 0: {
			UserInfo user = (UserInfo)cmd.getArg(0);
			++cmd.step;
			api.enqueueRemoveFriend(user.avatarUrl, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					boolean result = false;
					if (a1 != null) {
						ApiResponse response = (ApiResponse)a1;
						if (response.status == ApiResponse.ResultCode.Success && response.data != null) {
							String body = new String(response.data);
							JsonStore store = new JsonStore(body);
							String status = store.getString("response_status");
							if (status != null && status.equals("Success")) {
								UserInfo user = (UserInfo)cmd.getArg(0);
								followList.remove(user);
								result = true;
							}
						}
					}
					cmd.data.putBoolean("ret", result);
					++cmd.step;
				}

			});

			break;
		}

		case 1: {
			break;
		}

		case 2: {
			accountManager.followNum = followList.size();

			if (cmd.callback != null) {
				boolean res = cmd.data.getBoolean("ret");
				cmd.callback.dispatchFlag(res);
			}
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}

	// -----------------------------------------------------
	// アイコンのカンバス取得コマンド
	private void stepLoadCanvasRec(Command cmd) {
		// Fetches one online canvas by id. Argument 0 goes in the canvas id filter of a one-item
		// list request, argument 1 is the overlay flag, and the payload is the first item of the
		// parsed list.
		switch (cmd.step) {
		case 0: {
			boolean separateUi = (Boolean)cmd.getArg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				String str_loading = getView().getResources().getString(R.string.label_loading);
				getView().getProgressView().show(str_loading, new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 1: {
			break;
		}

		case 2: {
			String userId = (String)cmd.getArg(0);
			++cmd.step;
			HttpCtrl.OnlineFilter onlineFilter = HttpCtrl.OnlineFilter.Mix;
			String orderType = "newly_d";
			api.enqueueGetOnlineCanvasList(onlineFilter, 0, 1, orderType, null, null, userId, null, null, new CallbackHolder(cmd) {
				@Override
				public void handlePair(Object a1, Object a2) {
					Command cmd = (Command)a2;
					if (a1 != null) {
						ApiResponse resp = (ApiResponse)a1;
						if (resp.data != null) {
							cmd.data.putObject("result", resp.data);
						}
					}
					++cmd.step;
				}
			});

			break;
		}

		case 3: {
			break;
		}

		case 4: {
			ApiResult res = new ApiResult();
			byte[] response = (byte[])cmd.data.get("result");
			RankingResult canvasList = new RankingResult();
			res.code = canvasList.parseResponse(response);
			res.payload = canvasList.getItem(0);
			cmd.data.putObject("api_response", res);
			boolean separateUi = (Boolean)cmd.getArg(1);
			cmd.step = separateUi ? cmd.step + 1 : cmd.step + 2;
			if (separateUi) {
				getView().getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object a1) {
						++((Command)a1).step;
					}
				});
			}
			break;
		}

		case 5: {
			break;
		}

		case 6: {
			if (cmd.callback != null)
				cmd.callback.dispatchWith(cmd.data.get("api_response"));
			commandQueue.finish(cmd);
			break;
		}

		default:
			break;
		}
	}


    /**
     * The internal UpdateFollowList command driven by runFollowListUpdate. It is null when none is
     * running.
     */
    private Command followListCommand;

    /** 状態取得コマンドの各ステップを処理 */
    private void stepExistHeart(Command command) {
        // Checks a heart state. Argument 0 goes to the API and argument 1 is the overlay flag. The
        // payload defaults to ShowState.Not and becomes Still when result is 0 and Already
        // otherwise. Cases that break add 2 at the end, which is how the paths without an overlay
        // skip their wait step.
        switch (command.step) {
            case 0:
                // 進捗ダイアログ表示
                if ((Boolean) command.getArg(1)) {
                    command.step++;
                    getView().getProgressView().show(null, new CallbackHolder(command) {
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
                    String userId = (String) command.getArg(0);
                    command.step++;
                    api.enqueueExistHeart(userId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
                                }
                            }
                            context.step++;
                        }
                    });
                    return;
                }
            case 4:
                {
                    // レスポンス解析
                    ApiResult apiResult = new ApiResult();
                    apiResult.payload = ServerConfigs.ShowState.Not;
                    byte[] data = (byte[]) command.data.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        JsonStore jsonStore = new JsonStore(jsonString);
                        String responseStatus = jsonStore.getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                JsonStore resultData = jsonStore.getObject("result_data");
                                if (resultData != null) {
                                    apiResult.code = ApiResult.ResultCode.Success;
                                    apiResult.payload = resultData.getInt("result") == 0 ? ServerConfigs.ShowState.Still : ServerConfigs.ShowState.Already;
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
                    command.data.putObject("api_response", apiResult);
                    // 進捗ダイアログ消去
                    if ((Boolean) command.getArg(1)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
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
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** 送信成功時に一覧へ項目を追加するコマンドの各ステップを処理 */
    private void stepAddHeart(Command command) {
        // Sends a heart and, on success, records it in heartHistory and the database. Argument 0
        // is the id sent and argument 1 the overlay flag. Every path that falls out of the switch
        // sets nextStep, which is applied in one place at the end.
        int nextStep;
        switch (command.step) {
            case 0:
                if ((Boolean) command.getArg(1)) {
                    command.step++;
                    getView().getProgressView().show(null, new CallbackHolder(command) {
                        @Override
                        public void handle(Object arg) {
                            ((Command) arg).step++;
                        }
                    });
                    return;
                }
                nextStep = command.step + 2;
                break;
            case 1:
            case 3:
            case 6:
                return;
            case 2:
                {
                    String userId = (String) command.getArg(0);
                    command.step++;
                    api.enqueueAddHeart(userId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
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
                    byte[] data = (byte[]) command.data.get("result");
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
                    command.data.putObject("api_response", apiResult);
                    nextStep = command.step + 1;
                    break;
                }
            case 5:
                {
                    ApiResult apiResult = (ApiResult) command.data.get("api_response");
                    if (apiResult != null && apiResult.code == ApiResult.ResultCode.Success) {
                        String userId = (String) command.getArg(0);
                        // 上限を超えた古い項目を削除
                        List<String> removedIds = new ArrayList<>();
                        // The history is capped at 200. The oldest entries, at index 0, are
                        // removed from memory and from the database until there is room, so a full
                        // list of 200 drops one entry before adding.
                        while (heartHistory.size() >= 200) {
                            removedIds.add(heartHistory.getRecord(0).title);
                            heartHistory.removeAt(0);
                        }
                        if (removedIds.size() != 0) {
                            localDatabase.deleteHearthHistories(removedIds, null);
                        }
                        // The new entry ranks one above the current last rank, and its message
                        // holds the id the heart was sent to.
                        int order = heartHistory.getLastRank() + 1;
                        Context applicationContext = getActivity().getApplicationContext();
                        Notice item = new Notice();
                        // The id is "hh" followed by the stored IncrementId, so 7 gives "hh7".
                        item.title = String.format("hh%d", Integer.valueOf(Preferences.incrementInt(applicationContext, "IncrementId")));
                        item.type = order;
                        item.message = userId;
                        List<Notice> items = new ArrayList<>();
                        items.add(item);
                        localDatabase.saveHearthHistories(items);
                        heartHistory.addAll(items, true);
                    }
                    if ((Boolean) command.getArg(1)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
                            @Override
                            public void handle(Object arg) {
                                ((Command) arg).step++;
                            }
                        });
                        return;
                    }
                    nextStep = command.step + 2;
                    break;
                }
            case 7:
                if (command.callback != null) {
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step = nextStep;
    }

    /** フォローリスト更新コマンドを生成 */
    private void prepareFollowListUpdate() {
        // The argument false means no overlay. The command is driven by runFollowListUpdate and is
        // never posted.
        followListCommand = Command.create(CommandType.UpdateFollowList.ordinal());
        followListCommand.addArg(Boolean.valueOf(false));
    }

    /**
     * Adds a tag. Arguments 0 and 1 go to the API and argument 2 is the overlay flag. The result
     * carries only a code.
     */
    private void stepAddTag(Command command) {
        switch (command.step) {
            case 0:
                if ((Boolean) command.getArg(2)) {
                    command.step++;
                    getView().getProgressView().show(null, new CallbackHolder(command) {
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
                    String userId = (String) command.getArg(0);
                    String targetId = (String) command.getArg(1);
                    command.step++;
                    api.enqueueAddTag(userId, targetId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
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
                    byte[] data = (byte[]) command.data.get("result");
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
                    command.data.putObject("api_response", apiResult);
                    if ((Boolean) command.getArg(2)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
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
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** フォローリスト更新コマンドを進める。未生成なら -1、完了したら破棄する */
    private int runFollowListUpdate() {
        // Otherwise it returns runPagedFetch's top-mode result: 0 while paging, 1 on success, and
        // minus the result code's ordinal on failure. Any non-zero result also drops the command.
        if (followListCommand == null) {
            return -1;
        }
        int result = runPagedFetch(followListCommand, true);
        if (result != 0) {
            followListCommand = null;
        }
        return result;
    }

    /**
     * Mirror of stepAddTag, calling enqueueRemoveTag with the same argument layout.
     */
    private void stepRemoveTag(Command command) {
        switch (command.step) {
            case 0:
                if ((Boolean) command.getArg(2)) {
                    command.step++;
                    getView().getProgressView().show(null, new CallbackHolder(command) {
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
                    String userId = (String) command.getArg(0);
                    String targetId = (String) command.getArg(1);
                    command.step++;
                    api.enqueueRemoveTag(userId, targetId, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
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
                    byte[] data = (byte[]) command.data.get("result");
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
                    command.data.putObject("api_response", apiResult);
                    if ((Boolean) command.getArg(2)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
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
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** メッセージ送信コマンドの各ステップを処理 */
    private void stepPostReport(Command command) {
        // Sends a report. Arguments 0 to 3 are the two ids, the reason code and the message.
        // Argument 4, which postReport fills from needBlockUser, is read only as the overlay flag.
        switch (command.step) {
            case 0:
                if ((Boolean) command.getArg(4)) {
                    command.step++;
                    String label = getView().getResources().getString(R.string.label_sending);
                    getView().getProgressView().show(label, new CallbackHolder(command) {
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
                    String fromId = (String) command.getArg(0);
                    String toId = (String) command.getArg(1);
                    int reason = (Integer) command.getArg(2);
                    String message = (String) command.getArg(3);
                    command.step++;
                    api.enqueuePostReport(fromId, toId, reason, message, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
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
                    byte[] data = (byte[]) command.data.get("result");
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
                    command.data.putObject("api_response", apiResult);
                    if ((Boolean) command.getArg(4)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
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
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

    /** お知らせ取得コマンドの各ステップを処理 */
    private void stepLoadNotices(Command command) {
        // Loads a page of notices. Arguments 0 and 1 go to the API and argument 2 is the overlay
        // flag. The payload is a PageItems whose startIndex is argument 0 and whose endIndex is
        // the server's total. Notices that fail to parse are skipped.
        switch (command.step) {
            case 0:
                if ((Boolean) command.getArg(2)) {
                    command.step++;
                    getView().getProgressView().show(null, new CallbackHolder(command) {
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
                    int startIndex = (Integer) command.getArg(0);
                    int count = (Integer) command.getArg(1);
                    command.step++;
                    api.enqueueListNotice(startIndex, count, new CallbackHolder(command) {
                        @Override
                        public void handlePair(Object sender, Object param) {
                            Command context = (Command) param;
                            if (sender != null) {
                                ApiResponse response = (ApiResponse) sender;
                                if (response.data != null) {
                                    context.data.putObject("result", response.data);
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
                    byte[] data = (byte[]) command.data.get("result");
                    ApiResult.ResultCode code;
                    if (data != null) {
                        String jsonString = new String(data);
                        JsonStore jsonStore = new JsonStore(jsonString);
                        String responseStatus = jsonStore.getString("response_status");
                        if (responseStatus != null) {
                            if (responseStatus.equals("Success")) {
                                JsonStore resultData = jsonStore.getObject("result_data");
                                if (resultData != null) {
                                    apiResult.code = ApiResult.ResultCode.Success;
                                    PageItems pageItems = new PageItems();
                                    pageItems.startIndex = (Integer) command.getArg(0);
                                    pageItems.endIndex = resultData.getInt("total");
                                    JSONArray array = resultData.getArray("notices");
                                    if (array != null) {
                                        List<Message2> notices = new ArrayList<>();
                                        for (int index = 0; index < array.length(); index++) {
                                            try {
                                                JsonStore noticeJson = new JsonStore((JSONObject) array.get(index));
                                                Message2 notice = new Message2();
                                                notice.fromJson(noticeJson);
                                                notices.add(notice);
                                            } catch (Exception e) {}
                                        }
                                        pageItems.setItems(notices, false);
                                    }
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
                    command.data.putObject("api_response", apiResult);
                    if ((Boolean) command.getArg(2)) {
                        command.step++;
                        getView().getProgressView().hide(new CallbackHolder(command) {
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
                    command.callback.dispatchWith(command.data.get("api_response"));
                }
                commandQueue.finish(command);
                return;
            default:
                return;
        }
        command.step += 2;
    }

			// 優先度


	//アカウントログイン処理
	private void handleAccountLogin( final Command cmd )
	{
		// The handler is re-entered with the current step. Odd steps only wait until a progress or
		// API callback advances cmd.step. Every path ends at step 6, which must call
		// commandQueue.finish.
		switch ( cmd.step ) {
		case 0:
			if ((Boolean)cmd.getArg(0)) {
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
			cmd.step += 1;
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
	        byte[] respBytes = ((respData != null) ? (byte[]) respData : null);
	        if (respBytes != null) {
	            JsonStore json = new JsonStore(new String(respBytes));
	            String resStatus = json.getString("response_status");
	            if (resStatus != null) {
	                // Success requires result_data, but the account is read from the top-level
	                // account object. Any status other than Success or InvalidClientVersion clears
	                // and saves the account, so a rejected token logs the user out locally; a
	                // missing status does not.
	                if (resStatus.equals("Success")) {
	                	if (json.getObject("result_data") != null) {
	                		r.code = ApiResult.ResultCode.Success;
	                    	// Update user
		                    JsonStore account = json.getObject("account");
		                    if (account != null) {
		                    	accountManager.updateFromJson(account);
		                    	Context ctx = getActivity().getApplicationContext();
		                    	accountManager.saveToPrefs(ctx);
		                    	Preferences.commit(ctx);
		                    }
	                	} else {
                            r.code = ApiResult.ResultCode.Response;
	                	}
	                } else if (resStatus.equals("InvalidClientVersion")) {
                        r.code = ApiResult.ResultCode.AppVersion;
	                } else {
	                	accountManager.clear();
	                	Context ctx = getActivity().getApplicationContext();
	                	accountManager.saveToPrefs(ctx);
	                	Preferences.commit(ctx);
                        r.code = ApiResult.ResultCode.Response;
	                }
	            } else {
                    r.code = ApiResult.ResultCode.Response;
	            }
	        } else {
                r.code = ApiResult.ResultCode.Disconnect;
	        }
			cmd.data.putObject("api_response", r);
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
			commandQueue.finish(cmd);
			break;
		}
	}

	//キャンバス参加処理
	private void stepJoinCanvas( final Command cmd )
	{
		// Joins a canvas. Argument 0 is the code sent and argument 1 the overlay flag. The result
		// carries only a code.
		switch ( cmd.step ) {
		case 0:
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
			commandQueue.finish(cmd);
			break;
		}
	}

	//キャンバス追加処理
	private void createCanvas ( final Command cmd )
	{
		// Creates an online canvas. Arguments 0 to 7 go to enqueueCreateCanvas in order: title,
		// pMax, wMax, time limit, tags, tweet flag, state record and mutual-follow flag. Argument
		// 8 is the overlay flag. On success the payload is the CanvasInfo from result_data.canvas.
		switch ( cmd.step ) {
		case 0:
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
			int pMax = ((Integer) cmd.getArg(1)).intValue();
			int wMax = ((Integer) cmd.getArg(2)).intValue();
			int timeLimit = ((Integer) cmd.getArg(3)).intValue();
			String[] tags = (String[]) cmd.getArg(4);
			boolean tweet = (Boolean) cmd.getArg(5);
			StateRecord stateRecord = (StateRecord) cmd.getArg(6);
			boolean mutualFollow = (Boolean) cmd.getArg(7);
			cmd.step += 1;
			api.enqueueCreateCanvas(title, pMax, wMax, timeLimit, tags, tweet, stateRecord, mutualFollow, new CallbackHolder(cmd) {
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
	                    json = json.getObject("result_data");
	                    if (json != null) {
	                    	json = json.getObject("canvas");
	                    	if (json != null) {
	                    		CanvasInfo canvas = new CanvasInfo();
	                    		canvas.fromJson( json );

	                    		Utils.logMessage("AppRoot", "CREATE CANVAS ID = " + canvas.id);

	                    		// The creator of a mutual-follow canvas is marked as mutual owner,
	                    		// so the mutual-follow filter in stepLoadCanvasList keeps the
	                    		// canvas.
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
	                	// InternalServerError keeps the server's message for the caller, and an
	                	// empty message becomes null.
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
			commandQueue.finish(cmd);
			break;
		}
	}

	//準備ロード処理
	private void preloadResources( final Command cmd )
	{
		// Fills the local database with bundled data, each kind only once: materials per category
		// (bit flags in PreLoadMaterial), then palettes and brushes (PreLoadPalette,
		// PreLoadBrush), then it loads the block list and heart history into memory. Argument 0
		// true first deletes the database file and clears the flags, so everything is rebuilt. Any
		// failure goes to step 100, which reports false.
		switch (cmd.step) {
		case 100:
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(false);
			}
			commandQueue.finish(cmd);
			break;
		case 0:
			if ((Boolean)cmd.getArg(0)) {
				localDatabase.closeDatabase();
				FileUtil.deleteRecursive(localDatabase.dbPath);
				Context ctx = getActivity().getApplicationContext();
				Preferences.putInt(ctx, "PreLoadMaterial", 0);
				Preferences.putBoolean(ctx, "PreLoadBrush", false);
				Preferences.putBoolean(ctx, "PreLoadPalette", false);
				localDatabase.openDatabase(this);
			}
			if (localDatabase.ensureTables()) {
				cmd.step += 1;
			} else {
				cmd.step = 100;
			}
			break;
		case 1:
			Context ctx = getActivity().getApplicationContext();
			int flags = Preferences.getInt(ctx, "PreLoadMaterial");
			int index = 0;
			// Bit n of flags marks category ordinal n as loaded, and only categories with a clear
			// bit are rebuilt. With flags 5 (binary 101), categories 0 and 2 are kept and only
			// category 1 is reloaded. The flags are stored only after every category succeeds.
			while (index < Category.Max.ordinal()) {
				if ((flags & (1 << index)) == 0) {
					Category category = Category.values()[index];
					localDatabase.deleteMaterials(null, category.key, null, null, null, null);
					String folder = Source.PreIn.folder + File.separator + category.key;
					AssetManager assetManager = getView().getResources().getAssets();
					String[] assets = null;
					try {
						assets = assetManager.list(folder);
					} catch (Exception ignored) { }
					if (assets != null) {
						String shape = getView().getResources().getString(category.labelRes);
						String categoryKey = category.key;
						ArrayList<MaterialLoader> materials = new ArrayList<MaterialLoader>();
						// Each asset file becomes a material record ordered by its place in the
						// listing. The checksum field holds the asset name, and the name is prein_
						// followed by that asset name.
						for (int i = 0; i < assets.length; i += 1) {
							MaterialLoader material = new MaterialLoader();
							material.sortOrder = i;
							material.folder = folder + File.separator + assets[i];
							material.modified = new Date();
							material.iconName = "prein";
							material.checksum = assets[i];
							material.revision = 2;
							material.categoryKey = categoryKey;
							material.shape = shape;
							material.sourceIndex = Source.PreIn.ordinal();
							material.name = material.iconName + "_" + material.checksum;
							materials.add(material);
						}
						// A failed save breaks out of the loop with index below Max, which sends
						// the command to 100.
						if (!localDatabase.saveMaterials(materials)) {
							break;
						}
					}
				}
				// The bit is set even for categories whose asset folder could not be listed.
				flags |= 1 << index++;
			}
			if (index < Category.Max.ordinal()) {
				cmd.step = 100;
			} else {
				List<MaterialLoader> materials = localDatabase.queryMaterials(null, null);
				materialLoader.setItems(ctx, materials, null, false);
				Preferences.putInt(ctx, "PreLoadMaterial", flags);
				cmd.step += 1;
			}
			break;
		case 2:
			ctx = getActivity().getApplicationContext();
			if (!Preferences.getBoolean(ctx, "PreLoadPalette")) {
				localDatabase.deletePalettes(null);
				List<PaintState> palettes = new ArrayList<PaintState>();
				for (int i = 0; i < ServerConfigs.paletteColors.length; i += 1) {
					PaintState setting = new PaintState();
					int r = ServerConfigs.paletteColors[i][0];
					int g = ServerConfigs.paletteColors[i][1];
					int b = ServerConfigs.paletteColors[i][2];
					setting.applySettings(new RgbColor(r, g, b));
					setting.index = i;
					// Each palette entry takes one RGB row of paletteColors and a name of pl
					// followed by the next IncrementId.
					setting.name = String.format("pl%d", Preferences.incrementInt(ctx, "IncrementId"));
					palettes.add(setting);
				}
				if (localDatabase.savePalettes(palettes)) {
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
			if (!Preferences.getBoolean(ctx, "PreLoadBrush")) {
				localDatabase.deleteBrushes((List<String>)null, (String)null, (List<String>)null);
				List<MaterialLoader> materials = localDatabase.queryMaterials(null, Category.Stamp.key);
				// A local LayerManager is used so the field materialLoader, filled in step 1, is not
				// changed.
				LayerManager tags = new LayerManager();
				tags.setItems(ctx, materials, null, false);
				int typeIndex = 0;
				while (typeIndex < ToolType.Max.ordinal()) {
					ToolType type = ToolType.values()[typeIndex];
					PropertyBag properties = new PropertyBag();
					properties.putInt("Type",  typeIndex);
					// For each tool type, the stamp-category materials whose Type property equals
					// the type index, filtered with NotHidden, become that tool's brushes.
					List<MaterialLoader> filtered = tags.queryItems(Category.Stamp, FilterMode.NotHidden, properties);
					List<BrushSettings3> brushes = new ArrayList<BrushSettings3>();
					// compositeMode starts at 0 for each tool type, rises with every setting made,
					// and is stored in the alpha field.
					int compositeMode = 0;
					for (int i = 0; i < filtered.size(); i += 1) {
						MaterialLoader item = filtered.get(i);
						switch (type) {
						// Pencil gets one setting per strokeCounts value, Stamp one per material
						// using its DefaultSize, AirBrush one per brushPresets row (size, then
						// color), and the other types one per brushSizes value.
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
					// A type with no matching materials saves nothing. A failed save leaves
					// typeIndex below Max, and the command goes to 100.
					if (brushes.size() > 0 && !localDatabase.saveBrushes(brushes)) {
						break;
					}
					typeIndex += 1;
				}
				if (typeIndex < ToolType.Max.ordinal()) {
					cmd.step = 100;
					break;
				}
				Preferences.putBoolean(ctx, "PreLoadBrush", true);
			}
			cmd.step += 1;
			break;
		case 4:
			// ブロック一覧
			List<ErrorInfo> accounts = localDatabase.queryBlockUsers(null, null);
			blockList.addSorted(accounts, false);
			cmd.step += 1;
			break;
		case 5:
			List<Notice> notices = localDatabase.queryHearthHistories(null, null);
			heartHistory.addAll(notices, false);
			cmd.step += 1;
			break;
		case 6:
			// The preference changes made in the earlier steps are committed once here.
			Preferences.commit(getActivity().getApplicationContext());
			if (cmd.callback != null) {
				cmd.callback.dispatchFlag(true);
			}
			commandQueue.finish(cmd);
			break;
		}
	}

	//キャンバス検索
	private void searchCanvases ( final Command cmd )
	{
		// Runs a local canvas query in one pass. The arguments are the id list, title, type id and
		// sort type, and the callback gets the list.
		switch (cmd.step) {
		case 0:
			// Start task
			List<String> list = (List<String>)cmd.getArg(0);
			String title = (String) cmd.getArg(1);
			String typeId = (String) cmd.getArg(2);
			int sortType = (Integer)cmd.getArg(3);
			List<CanvasInfo> res = localDatabase.queryCanvases(list, title, typeId, sortType);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			commandQueue.finish(cmd);
			break;
		}
	}

	//ブラシ検索
	private void searchBrushes ( final Command cmd )
	{
		// The ToolType is passed on as its ordinal in string form, as handleDeleteBrushRec does. A
		// null type passes null.
		switch (cmd.step) {
		case 0:
			// Start task
			List<String> names = (List<String>) cmd.getArg(0);
			ToolType toolType = (ToolType) cmd.getArg(1);
			String brushType = ((toolType != null) ? String.valueOf(toolType.ordinal()) : null);
			List<BrushSettings3> res = localDatabase.queryBrushes(names, brushType);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			commandQueue.finish(cmd);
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
			List<PaintState> res = localDatabase.queryPalettes(names);
			if (cmd.callback != null) {
				cmd.callback.dispatchWith(res);
			}
			commandQueue.finish(cmd);
			break;
		}
	}


	/**
	 * The websocket session. handleOpenSocket replaces it and handleCloseSocket closes it.
	 */
	public ItemStore session;
	
	private void handleOpenSocket( final jp.co.telteno.kakooyo.command.Command cmd ){
		// Opens the websocket from the URL in argument 0, closing any earlier session first. Step
		// 1 polls: isLoading turning true through onSocketOpen means success, and 10 seconds
		// passing since connect means failure. The callback flag reports which.
		switch( cmd.step ){
		case 0:
			{
				String wsUrl = (String)cmd.getArg( 0 );

				if( session != null ){
					session.close();
					session = null;
				}

				URI wsUri = null;

				try {
					// A malformed URL reports false at once and finishes.
					wsUri = new URI( wsUrl );
				}
				catch (Exception e) {

					if( cmd.callback != null ){
						cmd.callback.dispatchFlag(false);
					}
					commandQueue.finish(cmd);
					return;
				}

				session = new ItemStore( wsUri );
				session.setListener( this );
				session.connect();
				
				long msec = System.currentTimeMillis();
				cmd.data.putLong( "time", msec);
				++cmd.step;
			}
			break;
			
		case 1:
			if( isLoading ){
				if( cmd.callback != null ){
					cmd.callback.dispatchFlag(true);
				}
				commandQueue.finish(cmd);
				break;
			}
			
			
			// The start time was stored at step 0. A connect started at t ms times out on the
			// first poll after t + 10000.
			long bgn_msec = cmd.data.getLong( "time" );
			
			long now_msec = System.currentTimeMillis();
			
			// 接続待ちのタイムアウト
			if( now_msec > bgn_msec + 10000 ){

				if( cmd.callback != null ){
					cmd.callback.dispatchFlag(false);
				}
				commandQueue.finish(cmd);
			}
			break;
		}

		

	}

	private void handleCloseSocket( final jp.co.telteno.kakooyo.command.Command cmd ){
		// Closes and forgets the current session, if any, and reports with no value.
		switch( cmd.step ){
		case 0:
			if( session != null ){
				session.close();
				session = null;
			}

			if( cmd.callback != null ){
				cmd.callback.dispatch();
			}
			commandQueue.finish(cmd);
			break;
		}
	}

	private void handleRefreshMaterials( final jp.co.telteno.kakooyo.command.Command cmd ){
		
		// Saves the materials from setMaterialRec (argument 0), then reloads materialLoader for
		// the category in argument 1 from the database so the index shows the saved rows.
		switch( cmd.step ){
		case 0:
			List<MaterialLoader> materials = (List<MaterialLoader>)cmd.getArg( 0 );
			Category category = (Category)cmd.getArg( 1 );
			
			localDatabase.saveMaterials(materials);
			
			String categoryKey = category != null ? category.key : null;

			List<MaterialLoader> items = localDatabase.queryMaterials( null, categoryKey );
			
			Context context = getActivity().getApplicationContext();

			materialLoader.setItems(context, items, category, false);
			
			if( cmd.callback != null ){
				cmd.callback.dispatch();
			}
			commandQueue.finish(cmd);
			break;
		
		}

	}

	/**
	 * Reads priority, which runInitSteps sets from the heap limit. Until then it is Low, so every
	 * local drawing case returns 10.
	 */
	public int getDrawPriority( CanvasMode mode, CanvasType canvasType, int lowPriority ){

		if( mode == CanvasMode.DrawLocal ){
			
			// Fullの2倍キャンバスとTwitterHeader以外はすべて10
			switch( priority ){
			case Full:
				switch( canvasType ){
				case LandscapeDoubleDensity:
				case PortraitDoubleDensity:
				case TwitterHeader:
					return 5;
					
				default:
					break;
				}
			}
			
			return 10;
		}
		
		return 5; // DrawLocal以外はすべて5
	}

	public String buildShareText( final String canvasName, final String authorName, final String tag, final String canvasId ){
		StringBuffer sb = new StringBuffer();

		if( canvasName != null ){
			sb.append( canvasName );
		}

		if( authorName != null ){
			if( sb.length() != 0 ){
				sb.append(" ");
			}
			sb.append( authorName );
		}

		if( tag != null ){
			if( sb.length() != 0 ){
				sb.append(" ");
			}

			sb.append("by ");
			sb.append( tag );
		}

		if( canvasId != null ){
			if( sb.length() != 0 ){
				sb.append(" ");
			}

			final String urlFormat = "https://%s/d/%s";

			String url = String.format( urlFormat, ServerConfigs.server.getHost(), canvasId );

			sb.append( url );
		}

		return sb.toString();
	}

	/**
	 * Requires attachView to have run, since viewRef is set there.
	 */
	public ViewBase getView(){
		return viewRef.get();
	}

	/**
	 * Finds a material image. It first looks in materialLoader and opens brushName there.
	 * Otherwise it looks in the disk cache at documentPath/material_cache/<category
	 * key>/<identifier>/<brushName>, the layout saveMaterialFiles writes. A null category searches
	 * every category, and a later match replaces an earlier one. Returns null when nothing is
	 * found.
	 */
	public BitmapCanvas loadMaterial( Category category, String identifier, String brushName ){
		BitmapCanvas decorator = null;
		MaterialLoader loader;

 		loader = materialLoader.findItem(identifier, category, FilterMode.None);

		if( loader != null ){
			Context context = getActivity().getApplicationContext();

			InputStream stream = loader.openStream( context, brushName );

			if( stream != null ){
				decorator = new BitmapCanvas();
				decorator.loadFromStream( stream );

				try {
					stream.close();

				}
				catch( Exception e2 ){
				}				
			}
		}
		else{
			StringBuffer pathBuf = new StringBuffer( getActivity().documentPath );
			pathBuf.append( File.separator );
			pathBuf.append("material_cache");
			pathBuf.append( File.separator );

			for( int i=0; i< Category.Max.ordinal(); ++i ){
				Category cat = Category.values()[i];

				if( category != null ){
					if( category != cat ) continue;
				}

				StringBuffer path2 = new StringBuffer( pathBuf );
				path2.append( cat.key );
				path2.append( File.separator );
				path2.append( identifier );
				path2.append( File.separator );
				path2.append( brushName );

				if( FileUtil.fileExists( path2.toString() ) ){
					decorator = new BitmapCanvas();
					decorator.loadFromPath(path2.toString(), DecodeMode.Mutable );
				}
			}
		}

		return decorator;
	}


	/**
	 * Passes the close code to the view and clears isLoading.
	 */
	@Override
	public void onSocketClosed(int code) {

		Utils.logMessage("AppRoot", "================ WS CLOSE(" + code + ") ================");

		getView().onWsClosed(code);

		isLoading = false;
	}

	/**
	 * The four values land in the slots stepLoadCanvasList reads as page index, page size, filter
	 * and overlay flag.
	 */
	public void loadCanvasList(int limit, int userId, CanvasFilter tag, boolean isCommentRequired, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadCanvasList.ordinal());
		cmd.addArg(limit);
		cmd.addArg(userId);
		cmd.addArg(tag);
		cmd.addArg(isCommentRequired);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}

	/**
	 * stepAppVersionAlert reads the two ints as title and body string resource ids, where 0 means
	 * none.
	 */
	public void showAppVerAlert( int latestVer, int minSupportedVer, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.AppVerAlert.ordinal());
		cmd.addArg(latestVer);
		cmd.addArg(minSupportedVer );

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}
	/**
	 * The values become arguments 0 and 1 of stepLoadNotices, followed by the overlay flag.
	 */
	public void loadNoticeList(int limit, int fromId, boolean isCommentRequired, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadNoticeList.ordinal());
		cmd.addArg(limit);
		cmd.addArg(fromId);
		cmd.addArg(isCommentRequired);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}
	public void extendCanvas( int timeMSec, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.ExtendCanvas.ordinal());
		cmd.addArg(timeMSec);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * Nine arguments in the order createCanvas reads them, with showProgress last as the overlay
	 * flag.
	 */
	public void createOnlineCanvas( final String title, final int pMax, final int wMax, final int timeLimit, final String[] tags, final boolean tweet, StateRecord stateRecord, final boolean mutualFollow, final boolean showProgress, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.CreateOnlineCanvas.ordinal() );

		cmd.addArg(title);
		cmd.addArg(pMax);
		cmd.addArg(wMax);
		cmd.addArg(timeLimit);
		cmd.addArg(tags);
		cmd.addArg(tweet);
		cmd.addArg( stateRecord );
		cmd.addArg( mutualFollow );
		cmd.addArg( showProgress );
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * canvasId, limit and fromId become the canvas, the limit and the offset, and
	 * isCommentRequired is the overlay flag.
	 */
	public void loadCommentList(String canvasId, int limit, int fromId, boolean isCommentRequired, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadCommentList.ordinal());
		cmd.addArg(canvasId);
		cmd.addArg(limit);
		cmd.addArg(fromId);
		cmd.addArg(isCommentRequired);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}

	/**
	 * needBlockUser is the fifth value, which stepPostReport uses only to decide whether to show
	 * the overlay.
	 */
	public void postReport( String userId, String canvasId, int reason, String notes, boolean needBlockUser, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.PostReport.ordinal() );
		cmd.addArg( userId );
		cmd.addArg( canvasId );
		cmd.addArg( reason );
		cmd.addArg( notes );
		cmd.addArg( needBlockUser );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * loginUsername is the screen name formatted into runBlockUser's confirmation text.
	 */
	public void addBlockUser( String userId, String loginUsername, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.AddBlockUser.ordinal() );
		cmd.addArg( userId );
		cmd.addArg( loginUsername );
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void addTag( final String canvasId, final String tagname, final boolean isCommentRequired, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.AddTag.ordinal() );
		cmd.addArg( canvasId );
		cmd.addArg( tagname );
		cmd.addArg( isCommentRequired );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * needNotice is the flag passed to enqueueCreateEntry, and needReload ends up as the overlay
	 * flag.
	 */
	public void sendComment( String userId, String message, boolean needNotice, boolean needReload, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.SendComment.ordinal());
		cmd.addArg(userId);
		cmd.addArg(message);
		cmd.addArg(needNotice);
		cmd.addArg(needReload);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * isLocal is argument 2 of runCreateCanvas, where true skips creating the initial layer.
	 */
	public void createLocalCanvas( final String canvasName, final CanvasType canvasType, boolean isLocal, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.CreateLocalCanvas.ordinal() );
		cmd.addArg( canvasName );
		cmd.addArg( canvasType );
		cmd.addArg( isLocal );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void openSocket( String targetUrl, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.OpenWS.ordinal() );
		cmd.addArg( targetUrl );
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * isLocal is the overlay flag of handleAccountResponse.
	 */
	public void loadAccount( final String userId, boolean isLocal, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadAccount.ordinal());
		cmd.addArg(userId);
		cmd.addArg(isLocal);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void getCanvasRec( List<String> ids, String title, String typeId, int sortType, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.GetCanvasRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( title );
		cmd.addArg( typeId );
		cmd.addArg( sortType );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void deleteCanvasRec( List<String> ids, String title, String typeId, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.DeleteCanvasRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( title );
		cmd.addArg( typeId );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void deleteBrushRec( List<String> ids, ToolType toolType, List<String> materialRecIds, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.DeleteBrushRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( toolType );
		cmd.addArg( materialRecIds );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void getBrushRec( List<String> ids, ToolType typeName, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.GetBrushRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( typeName );
		
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void setMaterialRec( List<MaterialLoader> materials, Category category, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.SetMaterialRec.ordinal() );

		cmd.addArg( materials );
		cmd.addArg( category );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void getPaletteRec( List<String> ids, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.GetPaletteRec.ordinal() );

		cmd.addArg( ids );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * Must run before anything is posted. It stores the view, starts the HTTP client, gives this
	 * object to each helper and opens the database, and only then starts and activates the queue
	 * thread, so no command runs before the helpers are wired.
	 */
	public void attachView( ViewBase view ){
		viewRef = new WeakReference<ViewBase>(view);

		api.start(this);

		thumbLoader.setOwner(this);

		localDatabase.openDatabase( this );

		brushEngine.setHost(this);
		canvasClient.setSession( this );

		receiverJob.setOwner(this);
		


		commandQueue.startThread( "AppRoot Thread" );
		commandQueue.activate();
		
		random.setSeed( System.currentTimeMillis() );
	}

	public void addFollow( UserInfo userInfo, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.AddFollow.ordinal());
		cmd.addArg(userInfo);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * Writes a downloaded material into the cache that loadMaterial reads, with one folder per
	 * identifier under its category key. An existing identifier folder is left untouched, so files
	 * are written only the first time. Each buffer is written only when it has bytes left.
	 */
	public void saveMaterialFiles(Category category, String identifier, SerialBuffer thumbnail, SerialBuffer iconImage, SerialBuffer scriptData) {
		StringBuffer pathbuf = new StringBuffer( getActivity().documentPath );
		pathbuf.append( File.separator );
		pathbuf.append("material_cache");
		pathbuf.append( File.separator );
		pathbuf.append( category.key );

		if( !FileUtil.fileExists(pathbuf.toString() ) ){
			FileUtil.makeDirectory(pathbuf.toString());
		}

		pathbuf.append( File.separator );
		pathbuf.append( identifier );

		if( FileUtil.fileExists( pathbuf.toString() ) ){
			return;
		}

		FileUtil.makeDirectory( pathbuf.toString() );

		if( thumbnail != null && thumbnail.remaining() != 0 ){
			StringBuffer file_buf = new StringBuffer(pathbuf);
			file_buf.append( File.separator );
			file_buf.append( "material.png" );

			FileUtil.writeFile( file_buf.toString(), thumbnail.readRemaining(), false );
		}

		if( iconImage != null && iconImage.remaining() != 0 ){
			StringBuffer file_buf = new StringBuffer(pathbuf);
			file_buf.append( File.separator );
			file_buf.append( "nozzle.png" );

			FileUtil.writeFile( file_buf.toString(), iconImage.readRemaining(), false );
		}

		if( scriptData != null && scriptData.remaining() != 0 ){
			StringBuffer file_buf = new StringBuffer(pathbuf);
			file_buf.append( File.separator );
			file_buf.append( "material.js" );

			FileUtil.writeFile( file_buf.toString(), scriptData.readRemaining(), false );
		}
	}

	/**
	 * Logs the error, sets active and tells the view through onSource with the Socket source.
	 */
	@Override
	public void onSocketError(SocketError error) {

		Utils.logDebug("AppRoot", "================ WS ERROR ================");
		Utils.logDebug("AppRoot", error.getMessage() );

		active = true;
		getView().onSource( ReceiverJob.Source.Socket );
	}

	/**
	 * Messages that arrive while suspended are dropped, not kept for later.
	 */
	@Override
	public void onSocketMessage(SocketMessage message) {

		byte[] data = message.getData();

		Utils.logMessage("AppRoot", "================ WS MESSAGE ================");
		Utils.saveBytes("AppRoot", data );

		if( !isSuspended() ){
			receiverJob.requestAddSockData(data);
		}
		else{
			Utils.logMessage("AppRoot","   ->drop");
		}
	}

	/**
	 * No callback is set; the export reports through its own dialogs.
	 */
	public void shareCanvas( ImageSource type, CanvasInfo canvasInfo, Object extra, CanvasSource source ){
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.ShareCanvas.ordinal() );
		cmd.addArg( type );
		cmd.addArg( canvasInfo );
		cmd.addArg( extra );
		cmd.addArg( source );

		commandQueue.post( cmd );
	}

	public void startUp( CallbackHolder callback ) {
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.StartUp.ordinal() );
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * Holds one alert at a time, and a new call replaces any alert still waiting.
	 * releasePendingRequest runs it on the following queue passes and dispatches the button code
	 * to the callback.
	 */
	public void setPendingCommand( PropertyBag props, CallbackHolder callback ){
		currentTask = new jp.co.telteno.kakooyo.command.Command();
		currentTask.addArg(props);
		currentTask.callback = callback;
	}

	public void setSuspended( boolean isSuspended ){
		suspended = isSuspended;
	}

	public boolean isSuspended(){
		return suspended;
	}

	public void setInterval( int interval ){
		commandQueue.interval = interval;
	}

	/**
	 * Only tablets lock orientation here. This method also resets adjustBusyDepth's nesting count.
	 */
	public void setBusy( boolean isBusy ){
		if( !getActivity().isPad ) return;

		lockOrientation( isBusy );
		busy = isBusy;
		busyDepth = 0;
	}


	public void updateFollowList(boolean isLocal, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.UpdateFollowList.ordinal());
		cmd.addArg(isLocal);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	/**
	 * Deletes each path recursively and, when create_folder is true, recreates it as an empty
	 * folder.
	 */
	public void deleteFiles(String[] delFiles, boolean create_folder){
		for( int i=0; i < delFiles.length; ++i ){
			final String target_file = delFiles[i];
			FileUtil.deleteRecursive( target_file );
			if( create_folder ){
				FileUtil.makeDirectory( target_file );
			}
		}
	}

	/**
	 * Goes through getView, so attachView must have run.
	 */
	public ActivityBase getActivity() {
		return getView().getActivity();
	}

	/**
	 * The value is applied as the thread priority of both the queue and the HTTP client.
	 */
	public void setUserId(int threadId) {
		this.commandQueue.threadPriority = threadId;
		this.api.setThreadPriority( threadId );

	}

	public void loadFollowerList(int limit, int fromId, boolean isCommentRequired, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadFollowerList.ordinal());
		cmd.addArg(limit);
		cmd.addArg(fromId);
		cmd.addArg(isCommentRequired);

		cmd.callback = callback;

		commandQueue.post(cmd);	
	}


	public void sendGifTweet( String canvasId, String message, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.SendGifTweet.ordinal());
		cmd.addArg(canvasId);
		cmd.addArg(message);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void removeTag( final String canvasId, final String tagname, final boolean isCommentRequired, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.RemoveTag.ordinal() );
		cmd.addArg( canvasId );
		cmd.addArg( tagname );
		cmd.addArg( isCommentRequired );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}


	public void sendChat(String message, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.SendChat.ordinal());

		cmd.addArg(message);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void loadCanvasRec( String extendId, boolean isAuto, CallbackHolder callback ){
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadCanvasRec.ordinal());

		cmd.addArg(extendId);
		cmd.addArg(isAuto);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void deleteMaterialRec( List<String> brushIds, Category category, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.DeleteMaterialRec.ordinal() );

		cmd.addArg(brushIds);

		cmd.addArg(category);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void setCanvasRec( List<CanvasInfo> thumbnailInfo, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.SetCanvasRec.ordinal() );

		cmd.addArg(thumbnailInfo);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void removeFollow(final UserInfo userInfo, final CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.RemoveFollow.ordinal());
		cmd.addArg(userInfo);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}


	public void twLogout( CallbackHolder callback ){
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.TwLogout.ordinal());

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void twLogin( PropertyBag props, CallbackHolder callback ){
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.TwLogin.ordinal());

		cmd.addArg(props);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}


	/**
	 * Counts nested begin and end calls. The first begin locks the orientation, and the end that
	 * brings the count back to 0 unlocks it, so two begins and one end leave it locked. Ignored on
	 * phones and while setBusy holds the lock.
	 */
	public void adjustBusyDepth( boolean isBgnCapture ) {
		if( !getActivity().isPad ) return;

		if( busy ) return;

		if( isBgnCapture ){
			if( busyDepth == 0 ){
				lockOrientation( true );
			}

			++busyDepth;
		}
		else{
			--busyDepth;

			if( busyDepth == 0 ){
				lockOrientation( false );
			}
		}
	}

	/**
	 * isVerifyCredentials becomes the overlay flag of handleAccountLogin.
	 */
	public void verifyAccessToken(boolean isVerifyCredentials, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.VerifyAccessToken.ordinal());
		cmd.addArg(isVerifyCredentials);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}


	/**
	 * Stops the queue thread first, then the HTTP client, thumbnail loads, database, brush engine
	 * and account data.
	 */
	public void destroy() {
		Utils.logMessage("AppRoot", "destroy");

		commandQueue.stopThread();
		api.stop();
		thumbLoader.cancelAll();
		localDatabase.closeDatabase();
		brushEngine.reset();
		accountManager.destroy();
	}


	/**
	 * Commands carry this enum's ordinal as their type, and process maps it back with
	 * values(), so the enum must stay the only source of those numbers.
	 */
	private static enum CommandType {
		StartUp,
		TwLogin,
		UpdateFollowList,

		LoadAccount,
		LoadCanvasList,
		TwLogout,
		
		AddFollow,
		RemoveFollow,
		LoadCanvasRec,
		ExistHeart,
		AddHeart,
		AddTag,
		RemoveTag,
		PostReport,
		LoadNoticeList,
		
		VerifyAccessToken,

		JoinCanvas,
		CreateOnlineCanvas,
		CreateLocalCanvas,
		ResetDataBase,
		GetCanvasRec,
		GetBrushRec,
		GetPaletteRec,
		
		OpenWS,
		CloseWS,		
		SetMaterialRec,
		DeleteMaterialRec,
		DeleteCanvasRec,
		SetCanvasRec,
		DeletePaletteRec,
		SetPaletteRec,
		DeleteBrushRec,
		SetBrushRec,
		
		ShareCanvas,
		DeleteOnlineCanvas,
		LoadCommentList,
		SendComment,
		DeleteComment,
		SendChat,
		ExtendCanvas,
		
		AppVerAlert,
		CheckFreeSpace,
		CheckNotice,
		ReadNotice,
		GetCanvasStartupInfo,
		PresetCanvas,
		Alert,
		AddBlockUser,
		ResetBlockUser,
		SendGifTweet,
		LoadFollowerList,
		
		GetBackgroundImage,
	}

	
	/**
	 * Queue whose process runs on every pass. The helpers' periodic work and any pending alert
	 * come first, and then only the command at index 0 advances, so posted commands run one at a
	 * time in order.
	 */
	public class CommandRunner extends CommandQueue
	{
		
		@Override
		public void process()
		{
			thumbLoader.shouldAdjustSize();
			canvasClient.process();
			receiverJob.process();
			// A waiting alert from setPendingCommand advances here, whatever command is at the
			// head.
			releasePendingRequest();
			
			jp.co.telteno.kakooyo.command.Command task = commandQueue.get(0);
			if(task != null)
			{
				// The type stored in each command is the CommandType ordinal set by the posting
				// method.
				CommandType type = CommandType.values()[task.type];

				
				switch (type)
				{
					case StartUp: runInitSteps(task);									break;	
					case TwLogin:  stepTwLogin(task);						 				return;
					case UpdateFollowList:  runPagedFetch(task, false);							return;					
					case LoadAccount: handleAccountResponse(task);						return;
					case LoadCanvasList: stepLoadCanvasList(task);					return;
					case TwLogout:   logout(task); 										return;
					case AddFollow: addFavorite(task);	  		                		return;
					case RemoveFollow:  removeFavorite(task);            				return;
					case LoadCanvasRec:  stepLoadCanvasRec(task);     				return;
					case ExistHeart:     stepExistHeart(task);     						return;
					case AddHeart:       stepAddHeart(task);     						return;
					case AddTag:         stepAddTag(task);     		         	return;
					case RemoveTag:       stepRemoveTag(task);      		            	return;
					case PostReport:       stepPostReport(task);      		            return;
					case LoadNoticeList:   stepLoadNotices(task);      					return;
					case VerifyAccessToken:   handleAccountLogin(task);     			return;
					case JoinCanvas:   stepJoinCanvas(task);     	 						return;
					case CreateOnlineCanvas:  createCanvas(task);    					return;
					// CreateLocalCanvas runs in queue mode, so runCreateCanvas finishes the
					// command itself and reports through the callback.
					case CreateLocalCanvas:   runCreateCanvas(task, false);    			return;
					case ResetDataBase:  preloadResources(task);    					return;

	
					case GetCanvasRec:      searchCanvases(task); break;
					case GetBrushRec:       searchBrushes(task); break;
					case GetPaletteRec:      searchPalettes(task); break;
		
				
					case OpenWS: handleOpenSocket(task); break;

					
					case CloseWS: handleCloseSocket(task); break;
					

					case SetMaterialRec: handleRefreshMaterials(task); break;
					case DeleteMaterialRec: handleDeleteMaterialRec(task); break;
					case DeleteCanvasRec: handleDeleteCanvasRec(task); break;
					
					case SetCanvasRec: handleSetCanvasRec(task); break;
					case DeletePaletteRec: handleDeletePaletteRec(task); break;
					
					
					case SetPaletteRec: handleSetPaletteRec(task); break;
					case DeleteBrushRec: handleDeleteBrushRec(task); break;
					case SetBrushRec: handleSetBrushRec(task); break;
		
					
				
							        
					case ShareCanvas:         stepShareCanvas(task);      		  			return;
					case DeleteOnlineCanvas:        stepDeleteCanvas(task);        		return;
					case LoadCommentList:    		stepLoadCommentList(task);    return;
					case SendComment:   stepSendComment(task);  return;
					case DeleteComment:  stepDeleteComment(task);  return;
					case SendChat:  stepSendChat(task);  return;
					case ExtendCanvas:  stepExtendCanvas(task);  return;
		            
					
					case AppVerAlert: stepAppVersionAlert(task);  return;
					case CheckFreeSpace: stepFreeSpaceAlert(task);  return;
					case CheckNotice: stepCheckNotice(task);  return;
					case ReadNotice: stepReadNotice(task);  return;
			
					
					
					case GetCanvasStartupInfo: stepGetCanvasStartupInfo(task); return;
					case PresetCanvas: runPreloadCanvases(task); return;
					case Alert: runAlertDialog(task, false); return;
					case AddBlockUser: runBlockUser(task); return;
					case ResetBlockUser: runResetBlocks(task); return;
					case SendGifTweet: stepSendGifTweet(task); return;
					case LoadFollowerList: stepLoadFollowerList(task); return;
					case GetBackgroundImage: loadBackgroundImage(task, false); return;
					default: return;
				}
				
			}
		}
	}

	
	public void deleteComment(String canvasId, String badge, boolean b, CallbackHolder e)
	{
		// The type is the enum ordinal that process decodes, and the parameters are added in
		// the order the command stores them.
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.DeleteComment.ordinal());
		c.addArg(canvasId);
		c.addArg(badge);
		c.addArg(b);
		
		c.callback = e;
		commandQueue.post(c);
	}

	/**
	 * The callback receives img_data: the image bytes, null when the download failed, or an empty
	 * array when no URL was found.
	 */
	public void getBackgroundImage(String url, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.GetBackgroundImage.ordinal());
		c.addArg(url);

		c.callback = e;		
		commandQueue.post(c);
	}
	
	
	/**
	 * heart is the overlay flag of stepAddHeart.
	 */
	public void addHeart(String canvasId, boolean heart, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.AddHeart.ordinal());
		c.addArg(canvasId);
		c.addArg(heart);
		
		c.callback = e;
		commandQueue.post(c);
	}

	public void deletePaletteRec(List<String> ids, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.DeletePaletteRec.ordinal());
		c.addArg(ids);
		
		c.callback = e;
		commandQueue.post(c);
	}
	public void closeWS(CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.CloseWS.ordinal());		
		c.callback = e;
		commandQueue.post(c);
    }
	/**
	 * Runs runAlertDialog as a posted command, unlike setPendingCommand. The dialog settings go in
	 * argument 0, and the callback gets the button code.
	 */
	public void alert(PropertyBag param, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.Alert.ordinal());
		c.addArg(param);
		c.callback = e;
		commandQueue.post(c);
    }
	/**
	 * reset true deletes the local database and rebuilds it from the bundled data.
	 */
	public void resetDataBase(boolean reset, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.ResetDataBase.ordinal());
		c.addArg(reset);
		
		c.callback = e;
		commandQueue.post(c);
	}

	public void pauseApi()
	{
		api.pause();
	}

	/**
	 * reset is the overlay flag of stepJoinCanvas.
	 */
	public void joinCanvas(String badge, boolean reset, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.JoinCanvas.ordinal());
		c.addArg(badge);
		c.addArg(reset);
		
		c.callback = e;
		commandQueue.post(c);
	}
	public void setPaletteRec(List<PaintState> assigned, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.SetPaletteRec.ordinal());
		c.addArg(assigned);
		
		c.callback = e;
		commandQueue.post(c);
	}

	public void checkFreeSpace(CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.CheckFreeSpace.ordinal());
		
		c.callback = e;
		commandQueue.post(c);
	}
	/**
	 * changed is the overlay flag of stepCheckNotice.
	 */
	public void checkNotice(boolean changed, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.CheckNotice.ordinal());
		c.addArg(changed);
		
		c.callback = e;
		commandQueue.post(c);
    }


	public void resumeApi()
	{
		api.resume();
	}

	public void deleteOnlineCanvas(String id, boolean showProgress, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.DeleteOnlineCanvas.ordinal());
		c.addArg(id);
		c.addArg(showProgress);
		
		c.callback = e;
		commandQueue.post(c);
	}

	public void setBrushRec(List<BrushSettings3> brushes, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.SetBrushRec.ordinal());
		c.addArg(brushes);
		
		c.callback = e;
		commandQueue.post(c);
	}
	
	
	public void resetBlockUser(CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.ResetBlockUser.ordinal());
		
		c.callback = e;
		commandQueue.post(c);
	}
	/**
	 * retry is the overlay flag of stepReadNotice.
	 */
	public void readNotice(boolean retry, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.ReadNotice.ordinal());
		c.addArg(retry);
		
		c.callback = e;
		commandQueue.post(c);
    }

	// The device id is kept in the preferences and mirrored to a file on external storage.
    public void initDeviceUuid()
	{
    	// The preference wins, and the file is rewritten only if it is missing. Without the
    	// preference, an existing file's text is adopted, so the id survives a loss of the app's
    	// preferences while external storage is kept. Otherwise a new random UUID is made and
    	// written to both places.
    	final Context context = getActivity().getApplicationContext();
       final File appDir = Environment.getExternalStorageDirectory();
       final StringBuffer path = new StringBuffer(appDir.getPath());
	   path.append(File.separator);
	   path.append(".kk-dev-cfg");
	   final String file = path.toString();
	   
		if(Preferences.contains(context, "DeviceUUID"))
		{
			deviceToken = Preferences.getString(context, "DeviceUUID");	
			
			if(!FileUtil.fileExists(file))
			{
				FileUtil.writeFile(file, deviceToken.getBytes(), false);
			}
		}
		else
		{
			if(FileUtil.fileExists(file))
			{
				byte[] data = FileUtil.readFile(file, null);
				if(data != null)
				{
					try
					{
						deviceToken = new String(data);
					}
					catch (Exception e) {}
				}
			}
			if(deviceToken == null)
			{
				UUID uuid = UUID.randomUUID();
				deviceToken = uuid.toString();
				FileUtil.writeFile(file, deviceToken.getBytes(), false);
			}
			Preferences.putString(context, "DeviceUUID", deviceToken);
		    Preferences.commit(context);
		}

		if(deviceToken != null)
		{
			Utils.logMessage("AppRoot", "=============================");
			Utils.logMessage("AppRoot", "DEVICE UUID = " + deviceToken);
			Utils.logMessage("AppRoot", "=============================");
		}
	}
    
    
	public void getCanvasStartupInfo(String id, boolean reset, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.create(CommandType.GetCanvasStartupInfo.ordinal());
		c.addArg(id);
		c.addArg(reset);
		
		c.callback = e;
		commandQueue.post(c);
	}


	// A result of 9999 leaves the current task in place.
	public void releasePendingRequest()
	{
		if(currentTask != null)
		{
			int status = runAlertDialog(currentTask, true);
			if(status != 9999)
			{
				// The callback is dispatched once and cleared, and the task is dropped so the next
				// setPendingCommand starts from nothing.
				if(currentTask.callback != null)
				{
					currentTask.callback.dispatchCode(status);
					currentTask.callback = null;
				}
				currentTask.data.clear();
				currentTask = null;
			}
		}
	}


	/**
	 * Marks the connection as open, which ends the wait in handleOpenSocket, and clears active.
	 */
	@Override
	public void onSocketOpen()
	{
		Utils.logMessage("AppRoot", "================ WS OPEN ================");
		isLoading = true;
		active = false;
	}
	

	/**
	 * Network type 0 means no connection, the same test that runInitSteps uses.
	 */
	@Override
	public boolean isNetworkAvailable()
	{
		return Utils.getNetworkType(getActivity().getApplicationContext()) != 0;
	}
	@Override
	public boolean isQueueBusy()
	{
		boolean isBusy = false;
		isBusy |= commandQueue.isBusy();
		return isBusy;
	}
}
