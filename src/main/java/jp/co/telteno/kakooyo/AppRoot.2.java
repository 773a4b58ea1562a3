package jp.co.telteno.kakooyo;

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
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SheetList;
import jp.co.telteno.kakooyo.canvas.play.PlayCanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.popup.InputBoxPopup;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.view.KKProgressView;

public class AppRoot extends BaseSession implements ApiListener  {
    private WeakReference<ViewBase> viewRef;

    public boolean busy;

    public String deviceKey;

    public ServerConfigs.MeMode meMode = ServerConfigs.MeMode.Low;

    public CommandRunner commandQueue = new CommandRunner();

    public HttpCtrl api = new HttpCtrl();
    public ThumbLoader canvasFiles = new ThumbLoader();

    public AccountInfo accountManager = new AccountInfo();
    public ScoredItemList brushLoader = new ScoredItemList();

    public int appMode;

    /**
     * Runs one step of the export/share command and sets the step to run next. Args: 0 is the
     * ImageSource, 1 the CanvasInfo, 2 ready PNG bytes for the default source or a SheetList for
     * Binder, and 3 the CanvasSource. Data passed between steps lives in command.props.
     */
    private void executeStep(Command command) {
        // Steps such as 1, 3, 33, 51, 53, 61, 71, 81, 83, 91, 93 and 201 do nothing. They hold the
        // command while a popup or progress animation is pending, and its callback moves the step
        // on. A step that opens one increments step first, so the callback sees command.step as
        // the waiting step.
        switch (command.step) {
        case 0:
            {
                PropertyBag args = new PropertyBag();
                Resources resources = getView().getResources();

                List<String> labelList = new ArrayList<String>();
                // labelList and targetList are kept parallel. The popup returns a position in
                // labelList, and targetList maps that position back to an ExportTarget.
                List<ServerConfigs.ExportTarget> targetList = new ArrayList<ServerConfigs.ExportTarget>();

                labelList.add(resources.getString(R.string.label_save_to_gallery_white));
                targetList.add(ServerConfigs.ExportTarget.GalleryWhite);

                ServerConfigs.ImageSource imageSource = (ServerConfigs.ImageSource) command.getArg(0);
                // Only these sources are rendered from layers in steps 20, 34 and 45, where
                // transparent_bg has an effect. Thumb and the default source use ready-made bytes,
                // so they get no transparent option.
                if (imageSource == ServerConfigs.ImageSource.Local ||
                    imageSource == ServerConfigs.ImageSource.Online ||
                    imageSource == ServerConfigs.ImageSource.Binder) {
                    labelList.add(resources.getString(R.string.label_save_to_gallery_trans));
                    targetList.add(ServerConfigs.ExportTarget.GalleryTrans);
                }

                labelList.add(resources.getString(R.string.label_share));
                targetList.add(ServerConfigs.ExportTarget.Share);

                ServerConfigs.CanvasSource canvasSource = (ServerConfigs.CanvasSource) command.getArg(3);
                // GIF tweeting is offered only for OnlinePast canvases and only while logged in.
                if (canvasSource == ServerConfigs.CanvasSource.OnlinePast && accountManager.isLoggedIn()) {
                    labelList.add(resources.getString(R.string.label_gif_tweet));
                    targetList.add(ServerConfigs.ExportTarget.GifAnim);
                }

                // Kept in props because the callback runs later and needs the same list to turn
                // the chosen position into a target.
                command.props.putObject("ar_share_to", targetList);

                args.putObject("items", labelList.toArray(new CharSequence[] {}));
                args.putBoolean("cancelable", true);
                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleCode(int code, Object token) {
                        int step = 200;

                        Command command = (Command) token;

                        // code is 1-based. Anything outside the list, such as a cancel, leaves
                        // step at 200 and ends the command.
                        int index = code - 1;
                        List<ServerConfigs.ExportTarget> targetList = (List<ServerConfigs.ExportTarget>) command.props.get("ar_share_to");

                        if (0 <= index && index < targetList.size()) {
                            ServerConfigs.ExportTarget target = targetList.get(index);

                            command.props.putObject("share_to", target);

                            switch (target) {
                            default:
                                return;
                            case GalleryWhite:
                            case Share:
                                // command.step is 1 here, so this moves on to step 2.
                                step = command.step + 1;
                                break;

                            case GalleryTrans:
                                command.props.putBoolean("transparent_bg", true);
                                step = command.step + 1;
                                break;

                            case Creatubbles:
                                step = command.step + 1;
                                break;

                            case GifAnim:
                                // Goes straight to the tweet confirmation, skipping image
                                // generation and the progress view.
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
                int ridMessage = R.string.label_processing;

                String message = getView().getResources().getString(ridMessage);

                command.step++;

                KKProgressView progressView = getView().getProgressView();

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        int nextStep;

                        ServerConfigs.ImageSource imageSource = (ServerConfigs.ImageSource) command.getArg(0);

                        // The progress view is up from here on, and every branch ends at step 50
                        // with "buf" set or missing.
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
                            // Any other source already carries encoded image bytes in arg 2.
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
                byte[] buf = (byte[]) command.getArg(2);
                // If arg 2 is null, "buf" stays null and step 50 shows the failure alert.
                command.props.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 20:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                Sheet sheet = new Sheet();
                sheet.init(null, canvasInfo.canvasSize, canvasInfo.canvasSizeDoubleDensity);

                String localPath = getActivity().documentPath;

                // On a load failure, "buf" is never set, so step 50 reports the image as failed.
                if (!sheet.runLoad(canvasInfo.id, localPath)) {
                    sheet.destroy3();
                    command.step = 50;
                    break;
                }

                boolean transparent = command.props.getBoolean("transparent_bg");

                // Passes false for the opaque flag only when the GalleryTrans target set
                // transparent_bg.
                BitmapCanvas canvas = sheet.renderComposite(canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                // The canvas is freed once encoded, and only the PNG bytes are carried forward.
                canvas.release();

                sheet.destroy3();

                command.props.putObject("buf", buf);
                command.step = 50;
                break;
        }

        case 30:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                int playCanvasViewRid = R.layout.play_canvas_view;

                CanvasView canvasView = (PlayCanvasView) getActivity().getLayoutInflater().inflate(playCanvasViewRid, null);
                canvasView.attachToActivity(getActivity(), canvasInfo.id);

                // Stored so step 34 can render from it and step 200 can destroy it if the flow
                // stops early.
                command.props.putObject("canvas_view", canvasView);

                Command bgCommand = Command.of(CommandType.GetBackgroundImage.ordinal());
                bgCommand.setStringArg(canvasInfo.id);

                command.props.putObject("tq", bgCommand);
                command.step++;
                break;
            }

        case 31:
            {
                Command bgCommand = (Command) command.props.get("tq");

                // A false return leaves step at 31, so the next run calls this again. "tq" is
                // dropped only once the load reports done.
                if (loadBackgroundImage(bgCommand, true)) {
                    byte[] buf = (byte[]) bgCommand.props.get("img_data");

                    // A null buffer means the fetch failed, and the flow goes to the failure
                    // alert. An empty buffer means the canvas has no background, and the flow
                    // continues without one.
                    if (buf != null) {
                        CanvasView canvasView = (CanvasView) command.props.get("canvas_view");

                        if (buf.length != 0) {
                            Bitmap bmp = KKG.decodePng(buf);
                            canvasView.sheets.setBackground(bmp);
                        }

                        command.step++;
                    } else {
                        // 背景画像取得失敗
                        command.step = 50;
                    }

                    command.props.remove("tq");
                }

                break;
            }
        case 32:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                CanvasView canvasView = (CanvasView) command.props.get("canvas_view");

                command.step++;

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handleFlag(boolean flag, Object token) {
                        Command command = (Command) token;

                        // A failed stroke load goes to step 50 with no "buf", so the failure alert
                        // is shown.
                        command.step = flag ? (command.step + 1) : 50;
                    }
                };

                // Loads up to canvasInfo.thumbStrokeNum strokes.
                canvasView.canvasLifecycle.loadStrokes(canvasInfo.thumbStrokeNum, true, callback);
                break;
            }
        case 33:
            break;
        case 34:
            {
                CanvasView canvasView = (CanvasView) command.props.get("canvas_view");

                boolean transparent = command.props.getBoolean("transparent_bg");
                BitmapCanvas canvas = canvasView.sheets.renderFlattened(canvasView.canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                canvas.release();

                // Destroyed and removed here so step 200 does not destroy it a second time.
                canvasView.destroy();
                command.props.remove("canvas_view");

                command.props.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 40:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                command.step++;

                api.enqueueGetData(canvasInfo.thumbnailUrl, new CallbackHolder(command) {
                    @Override
                    public void handlePair(Object a0, Object a1) {
                        Command command = (Command) a1;
                        ApiResponse apiResponse = (ApiResponse) a0;

                        // On any failure "buf" stays unset, so step 50 shows the failure alert.
                        if (apiResponse.status == ApiResponse.ResultCode.Success && apiResponse.data != null) {
                            command.props.putObject("buf", apiResponse.data);
                        }

                        command.step = 50;
                    }
                });
                break;
            }

        case 45:
            {
                CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);

                // For the Binder source, arg 2 holds the layers rather than bytes.
                SheetList layerList = (SheetList) command.getArg(2);

                boolean transparent = command.props.getBoolean("transparent_bg");
                BitmapCanvas canvas = layerList.renderFlattened(canvasInfo.canvasSizeDoubleDensity, !transparent);

                byte[] buf = canvas.toPngBytes();

                canvas.release();

                command.props.putObject("buf", buf);
                command.step = 50;
                break;
            }

        case 50:
            {
                byte[] buf = (byte[]) command.props.get("buf");

                // No image was produced. The flow shows an alert and then ends at step 200.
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

                CallbackHolder callback = new CallbackHolder(command) {
                    @Override
                    public void handle(Object token) {
                        Command command = (Command) token;

                        int nextStep = 200;

                        ServerConfigs.ExportTarget target = (ServerConfigs.ExportTarget) command.props.get("share_to");

                        // Dispatches on the enum's declaration order, so reordering ExportTarget
                        // changes which step each target reaches. GifAnim never gets here because
                        // it jumps to step 70 from step 1.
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
                int permission = ContextCompat.checkSelfPermission(
                    getActivity().getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                );

                // Without the permission, the flow shows an alert, and its callback moves through
                // 53 and 54 to the end.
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

                File rootPath = Environment.getExternalStorageDirectory();

                StringBuffer filepath = new StringBuffer(rootPath.getPath());

                filepath.append(File.separator);
                // Images are saved to a "kakooyo" folder under external storage, which is created
                // on first use.
                filepath.append("kakooyo");

                String folderPath = filepath.toString();

                if (!FileUtil.fileExists(folderPath)) {
                    FileUtil.makeDirectory(folderPath);
                }

                Date date = new Date();

                // The name has one-second resolution, so two saves in the same second map to the
                // same path.
                String formattedDate = Utils.formatDate(date, "yyyyMMddHHmmss");

                filepath.append(File.separator);
                filepath.append(formattedDate);
                filepath.append(".png");

                byte[] buf = (byte[]) command.props.get("buf");

                if (FileUtil.writeFile(filepath.toString(), buf, false)) {
                    String [] filePaths = new String [] {filepath.toString()};
                    String [] mimeTypes = new String [] {"image/png"};

                    Context context = getActivity().getApplicationContext();

                    // Scanning registers the new file so it appears in the gallery.
                    MediaScannerConnection.scanFile(
                        context, filePaths, mimeTypes,
                        null);

                    PropertyBag args = new PropertyBag();
                    int bodyRid = R.string.alert_body_save_gallery;
                    int okRid = R.string.label_ok;

                    args.putInt("body_rid", bodyRid);
                    args.putInt("ok_rid", okRid);
                    args.putBoolean("cancelable", true);

                    command.step++;

                    CallbackHolder callback = new CallbackHolder(command) {
                        @Override
                        public void handleCode(int code, Object token) {
                            Command command = (Command) token;

                            // Moves to 54, which ends the command.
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
                byte[] buf = (byte[]) command.props.get("buf");

                StringBuffer filepath = new StringBuffer(getActivity().storagePath);

                filepath.append(File.separator);
                filepath.append("share");
                filepath.append(File.separator);

                Context context = getActivity().getApplicationContext();
                // The counter is stored in preferences, so each share gets a fresh name, for
                // example share/7.png, rather than overwriting a file another app may still be
                // reading.
                int id = Preferences.incrementInt(context, "IncrementId");

                filepath.append(id);
                filepath.append(".png");

                if (FileUtil.writeFile(filepath.toString(), buf, false)) {
                    Uri uri = null;
                    File file = new File(filepath.toString());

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

                    // With no usable Uri the command ends without a message.
                    if (uri == null) {
                        command.step = 200;
                        break;
                    }

                    String text = null;

                    CanvasInfo canvasInfo = (CanvasInfo) command.getArg(1);
                    ServerConfigs.CanvasSource canvasSource = (ServerConfigs.CanvasSource) command.getArg(3);

                    // Local canvases share only the title. Online canvases also pass the Twitter
                    // name and id, and OnlineLive adds a prefix.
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
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    // With no app able to receive the share, the command ends quietly.
                    if (activities.isEmpty()) {
                        command.step = 200;
                        break;
                    }

                    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                    // Entries are sorted by display name so the chooser lists apps alphabetically.
                    Collections.sort(activities, new ResolveInfo.DisplayNameComparator(packageManager));

                    for (ResolveInfo info : activities) {
                        Intent targetIntent = new Intent(intent);

                        String packageName = info.activityInfo.packageName;

                        switch (packageName) {
                        // Only the Twitter app gets the tag suffix appended to its text.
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
                    // The last entry becomes the chooser's base intent and the rest go in
                    // EXTRA_INITIAL_INTENTS. The list cannot be empty here because of the isEmpty
                    // check above.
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

                        // code 1 is OK. On any other code the command is handed to the queue at
                        // once. This path never showed the progress view, so step 200 has nothing
                        // to hide.
                        if (code == 1) {
                            command.step++;
                        } else {
                            commandQueue.runCommand(command);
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

                String text = buildShareText(null, canvasInfo.title, canvasInfo.twitterName, canvasInfo.id);
                text = text + " " + ServerConfigs.TagConfig.getTagSuffix();

                // The input box posts the tweet, and this command ends here.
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

                        // code 1 is OK, and any other code cancels the upload.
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
                // The boundary is kept in props because steps 85 to 87 write the body. The random
                // UUID makes it unlikely to occur inside the image bytes.
                command.props.putString("boundary", boundary);

                String urlString = HttpCtrl.buildUrl("api/uploadtocreatubbles");

                try {
                    URL url = new URL(urlString);

                    HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // The connection is kept so step 87 can read the response from it.
                    command.props.putObject("conn", httpUrlConnection);

                    // Connect and read each time out after 10 seconds.
                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setUseCaches(false);

                    httpUrlConnection.setRequestMethod("POST");
                    httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                    // Opening the output stream connects. A failure here sends the flow to step 90
                    // with "error" set.
                    DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                    command.props.putObject("os", dos);

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                // Every error path goes through step 90 so the progress view is hidden before the
                // error alert.
                if (error) {
                    command.props.putBoolean("error", error);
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
                    String boundary = command.props.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.props.get("os");

                    // バージョンコード

                    dos.writeBytes("--" + boundary + "\r\n");
                    // Each part is a boundary line, its headers, a blank line, the value, then
                    // CRLF.
                    dos.writeBytes("Content-Disposition: form-data; name=\"_client_version\"\r\n");
                    dos.writeBytes("\r\n");
                    // writeBytes keeps only the low byte of each char, so these values must be
                    // ASCII.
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
                    // URL-encoded because writeBytes would keep only the low byte of each
                    // character of a non-ASCII title.
                    dos.writeBytes(HttpCtrl.urlEncode(canvasInfo.title));
                    dos.writeBytes("\r\n");

                    dos.flush();

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    command.props.putBoolean("error", error);
                    command.step = 90;
                } else {
                    command.step++;
                }

                break;
            }

        case 86:
            {
                boolean error = true;

                byte[] buf = (byte[]) command.props.get("buf");

                // 取り出されたデータ以外は使う予定がないため、ここで削除して
                // できるだけメモリを空ける。

                command.props.remove("buf");

                try {
                    String boundary = command.props.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.props.get("os");

                    // 画像ファイル

                    dos.writeBytes("--" + boundary + "\r\n");
                    // The image is written in its own step, after the text fields and before the
                    // closing boundary.
                    dos.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\"image.png\"\r\n");
                    dos.writeBytes("Content-Type: image/png\r\n");
                    dos.writeBytes("\r\n");
                    dos.write(buf);
                    dos.writeBytes("\r\n");

                    dos.flush();

                    error = false;
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    command.props.putBoolean("error", error);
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
                    String boundary = command.props.getString("boundary");
                    DataOutputStream dos = (DataOutputStream) command.props.get("os");

                    HttpURLConnection conn = (HttpURLConnection) command.props.get("conn");

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.flush();
                    // Closing the stream ends the request body, and the response is then read from
                    // conn.
                    dos.close();

                    command.props.remove("os");

                    SerialBuffer sbuf = new SerialBuffer();

                    {
                        InputStream is = null;

                        try {
                            is = conn.getInputStream();

                            byte [] rbuf = new byte [4096];
                            // n starts at 0 only so the loop is entered, and it stops when read
                            // returns -1.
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

                    try {
                        JsonStore json = new JsonStore(sbuf);
                        String responseStatus = json.getString("response_status");

                        // Success needs response_status "Success", a result_data object, and
                        // result equal to 1. Anything else leaves error true.
                        if (responseStatus != null && responseStatus.equals("Success")) {
                            JsonStore resultData = json.getObject("result_data");

                            if (resultData != null) {
                                int result = resultData.getInt("result");

                                if (result == 1) {
                                    String hash = resultData.getString("hash");
                                    command.props.putString("hash", hash);

                                    error = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                } catch (Exception e) {
                    error = true;
                }

                // Set on every path, so step 92 always finds a value.
                command.props.putBoolean("error", error);
                command.step = 90;
                break;
            }

        case 90:
            {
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
                // On success the popup shows the returned hash.
                if (!command.props.getBoolean("error")) {
                    String hash = command.props.getString("hash");

                    getView().getPopupManager().showUploadResult(getView(), hash);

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
                // Still present only when the Online path stopped before step 34 destroyed it.
                CanvasView canvasView = (CanvasView) command.props.get("canvas_view");

                if (canvasView != null) {
                    canvasView.destroy();
                    command.props.remove("canvas_view");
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

                // Every flow ends by hiding the progress view, then moves through 201 to 202.
                progressView.hide(callback);

                break;
            }

        case 201:
            break;

        case 202:
            commandQueue.runCommand(command);
            break;
        }
    }
}
