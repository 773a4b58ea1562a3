/*
 * Sends the app's server API calls over HTTPS from two background command queues and returns each
 * result through a callback. An enqueue method picks the RequestWorker with fewer pending
 * commands, and that worker packs the action's ordinal, its arguments in a fixed order and the
 * callback into a Command and posts it. The worker's process takes the head command and dispatches
 * on the ordinal. The handler reads the arguments back by position, builds a GET address or POST
 * body with buildQuery, calls sendRequest, dispatches an ApiResponse and calls finish. start must
 * run before any enqueue call, and stop clears both worker slots.
 */
package jp.co.telteno.kakooyo;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.command.CommandQueue;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.ApiResponse.ResultCode;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.SerialBuffer.Mode;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Holds no per-request state of its own: every request lives in a Command on one worker's queue,
 * and the static helpers below are shared by every handler to build addresses, bodies and escaped
 * values.
 */
public class HttpCtrl {

    /**
     * Set only by start(). Handlers reach accountManager and the activity through it, so the
     * AppRoot passed to start() has to stay reachable for as long as requests are queued; once
     * collected, get() yields null.
     */
    private WeakReference<AppRoot> owner;
    /**
     * Always two slots. Both are null until start() fills them and again after stop(), and
     * indexOfLeastBusy plus every enqueue method index into this array directly.
     */
    private RequestWorker[] workers = new RequestWorker[2];

    public static String buildUrl(String path) {
        return String.format("https://%s/%s", ServerConfigs.server.getHost(), path);
    }

    // Without a base URL the result is a bare form body; with one, a "?" starts the query string.
    public static String buildQuery(PropertyBag propertyBag, String url) {
        // buildQuery escapes nothing, so each value is inserted exactly as it sits in the bag.
        // Handlers pass fields that may contain reserved characters, such as post bodies and
        // search words, through urlEncode or URLEncoder before putting them in.
        StringBuilder stringBuilder = new StringBuilder();
        if (url != null) {
            stringBuilder.append(url);
        }
        // When keys() returns null, the loop is skipped and the result is just the url, or an
        // empty string when url is null.
        String[] keys = propertyBag.keys();
        if (keys != null) {
            boolean first = true;
            for (int i = 0; i < keys.length; i++) {
                Object value = propertyBag.get(keys[i]);
                String format;
                // A String[] turns into one key[]=item pair per element, in array order. The tags
                // list from handleCreateCanvas is the array sent this way.
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (String item : values) {
                        if (first) {
                            // An empty builder means no url, or an empty one, was given, so this
                            // first pair starts a bare form body. Otherwise it opens the query
                            // string right after the url.
                            if (stringBuilder.length() == 0) {
                                format = "%s[]=%s";
                            } else {
                                format = "?%s[]=%s";
                            }
                            stringBuilder.append(String.format(format, keys[i], item));
                            first = false;
                        } else {
                            stringBuilder.append(String.format("&%s[]=%s", keys[i], item));
                        }
                    }
                } else if (first) {
                    // Any value that isn't a String[] is cast to String, so a bag holding another
                    // type throws ClassCastException here. That is why handlers store numbers and
                    // flags as String.valueOf results.
                    String text = (String) value;
                    if (stringBuilder.length() == 0) {
                        format = "%s=%s";
                    } else {
                        format = "?%s=%s";
                    }
                    stringBuilder.append(String.format(format, keys[i], text));
                    first = false;
                } else {
                    String text = (String) value;
                    stringBuilder.append(String.format("&%s=%s", keys[i], text));
                }
            }
        }
        return new String(stringBuilder);
    }

    /**
     * Only Offline and Online are ever sent, as the "online" parameter holding the ordinal:
     * Offline is "0" and Online is "1". Mix leaves the parameter out in handleGetOnlineCanvasList.
     * Reordering these constants changes the numbers sent.
     */
    public enum OnlineFilter {
        Offline,
        Online,
        Mix
    }

    /**
     * Maps null to null and "" to "" without calling URLEncoder. Other strings are percent-encoded
     * as UTF-8, with spaces turned into "+"; for example, "a b&c" becomes "a+b%26c". If the
     * encoder throws, null is returned.
     */
    public static String urlEncode(String str) {
        String encoded = null;
        if (str != null) {
            if (str.length() > 0) {
                try {
                    return URLEncoder.encode(str, "UTF-8");
                } catch (Exception e) {
                    return encoded;
                }
            }
            // Reached only for an empty input, which is returned as an empty string without
            // calling the encoder.
            encoded = "";
        }
        return encoded;
    }

    /**
     * Commands store an action's ordinal, and process turns it back with values()[...]. Each
     * constant needs a builder that creates the command and a case in process, or the command
     * is taken and silently dropped by the default branch.
     */
    private enum ApiAction {
        GetData,
        GetBanner,
        GetOnlineCanvasList,
        GetFriends,
        GetProfile,
        TwLogout,
        AddFriend,
        RemoveFriend,
        GetRanking,
        CreateCanvas,
        ExistHeart,
        AddHeart,
        AddTag,
        RemoveTag,
        PostReport,
        ListNotice,
        VerifyToken,
        JoinCanvas,
        AddLocalEvent,
        ViewCanvas,
        GetStroke,
        GetCanvasData,
        UnSubscribe,
        DeleteCanvas,
        ListEntry,
        CreateEntry,
        DeleteEntry,
        SetDeviceToken,
        UploadTinami,
        CheckNotice,
        ReadNotice,
        GetCanvasStartupInfo,
        TweetAnim,
        VerifyTicket,
        AddDevice,
        GetNews,
        AddBlockUser,
        ResetBlockUsers,
        GetFollowers,
        GetBackgroundImage
    }

    /**
     * handleAddLocalEvent sends this as the "event" parameter using the ordinal, so Edit goes out
     * as "0" and New as "1". Reordering the constants changes what the server receives.
     */
    public enum CanvasOpenMode {
        Edit,
        New
    }

    /**
     * Every handler that needs the login state or the client version goes through here. owner
     * itself is only assigned in start(), so calling this earlier dereferences a null field.
     */
    private AppRoot getOwner() {
        return (AppRoot) this.owner.get();
    }

    /**
     * Supplies versionName, which goes out as _client_version on every request except those from
     * handleGetData and handleUploadTinami. The login-gated handlers read it only after the login
     * check passes.
     */
    private ActivityBase getActivity() {
        return getOwner().getActivity();
    }

    /**
     * Picks the worker whose size() is smallest. The strict comparison keeps the lower index on
     * ties, so sizes [2,2] give 0 and sizes [3,1] give 1. It calls size() on each slot, so both
     * slots must have been filled by start().
     */
    private int indexOfLeastBusy() {
        int minSize = Integer.MAX_VALUE;
        int index = 0;
        for (int i = 0; i < this.workers.length; i++) {
            int size = this.workers[i].size();
            if (size < minSize) {
                index = i;
                minSize = size;
            }
        }
        return index;
    }

    /**
     * Every enqueue method has this shape: choose the lighter worker, forward the arguments to
     * that worker's builder, and return the chosen index, 0 or 1. The index tells which queue took
     * the request, not whether the request will succeed.
     */
    public int enqueueGetFriends(int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getFriends(offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * Although the action is named for a banner, the handler calls api/getnotice, passing the
     * given type with limit fixed at 1.
     */
    public int enqueueGetBanner(int type, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getBanner(type, callback);
        return indexOfLeastBusy;
    }

    /**
     * Login is checked when the worker runs the command, not here. If no account is logged in by
     * then, the callback receives NotLoginErr and nothing is sent.
     */
    public int enqueueCreateCanvas(String title, int pMax, int wMax, int timeLimit, String[] tags, boolean tweet, StateRecord stateRecord, boolean mutualFollow, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].createCanvas(title, pMax, wMax, timeLimit, tags, tweet, stateRecord, mutualFollow, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login is needed. offset and limit are sent as text to page the getstroke results for the
     * canvas.
     */
    public int enqueueGetStroke(String canvasId, int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getStroke(canvasId, offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login is needed. The stroke number goes into the GET query string as text next to
     * canvas_id.
     */
    public int enqueueGetCanvasData(String canvasId, int stroke, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getCanvasData(canvasId, stroke, callback);
        return indexOfLeastBusy;
    }

    /**
     * The url is fetched with GET exactly as given, so it must already be a complete address,
     * including any query string the caller wants.
     */
    public int enqueueGetData(String url, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getData(url, callback);
        return indexOfLeastBusy;
    }

    /**
     * The handler adds the login token only when an account is logged in, so rankings can be
     * requested either way.
     */
    public int enqueueGetRanking(String type, String target, int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getRanking(type, target, offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * Works logged in or out. canvasId and twitterId may each be null, and the handler leaves out
     * whichever is missing.
     */
    public int enqueuePostReport(String canvasId, String twitterId, int type, String body, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].postReport(canvasId, twitterId, type, body, callback);
        return indexOfLeastBusy;
    }

    /**
     * Pass body as plain text: the handler percent-encodes it before adding it to the POST form.
     */
    public int enqueueCreateEntry(String canvasId, String parentEntryId, String body, boolean tweet, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].createEntry(canvasId, parentEntryId, body, tweet, callback);
        return indexOfLeastBusy;
    }

    /**
     * The image is Base64-encoded when the worker runs the command, and both url and token come
     * from the caller rather than from buildUrl or accountManager.
     */
    public int enqueueUploadTinami(String url, String token, byte[] image, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].uploadTinami(url, token, image, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login is needed. login is only reported to the server as a flag, and device and os are
     * sent as given.
     */
    public int enqueueAddLocalEvent(CanvasOpenMode event, boolean login, String device, String os, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addLocalEvent(event, login, device, os, callback);
        return indexOfLeastBusy;
    }

    /**
     * Pass word, screenName and twitterId unescaped, because the handler percent-encodes them.
     * joinToken and canvasId go into the query string as given, and every filter that is null or
     * empty is left out.
     */
    public int enqueueGetOnlineCanvasList(OnlineFilter onlineFilter, int offset, int limit, String order, String word, String joinToken, String canvasId, String screenName, String twitterId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getOnlineCanvasList(onlineFilter, offset, limit, order, word, joinToken, canvasId, screenName, twitterId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs a logged-in account when the command runs. The handler only informs the server and
     * does not change accountManager itself.
     */
    public int enqueueTwLogout(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].twLogout(callback);
        return indexOfLeastBusy;
    }

    /**
     * Each worker is a CommandQueue whose thread start() launches. The builder methods at the end
     * post Commands, and process, overriding the base class hook, handles one command per call.
     * Requests placed on different workers run independently, so they may complete in a different
     * order than they were enqueued.
     */
    public class RequestWorker extends CommandQueue {
        /**
         * Sends a GET to api/listentry with canvas_id, order, offset and limit; no token is sent,
         * so this works logged out. getArg positions 0 to 3 must match the order in which
         * listEntry adds them, and the Integer casts fail if a builder stores another type.
         */
        private void handleListEntry(Command command) {
            String canvasId = (String) command.getArg(0);
            String order = (String) command.getArg(1);
            int offset = ((Integer) command.getArg(2)).intValue();
            int limit = ((Integer) command.getArg(3)).intValue();
            String url = HttpCtrl.buildUrl("api/listentry");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("canvas_id", canvasId);
            propertyBag.putString("order", order);
            propertyBag.putString("offset", String.valueOf(offset));
            propertyBag.putString("limit", String.valueOf(limit));
            // Passing the url makes buildQuery return the full GET address with the parameters
            // after "?". The null third argument to sendRequest then selects GET.
            String query = HttpCtrl.buildQuery(propertyBag, url);
            SerialBuffer responseBuffer = new SerialBuffer();
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                // sendRequest appended the body while the buffer was in Write mode, so switching
                // to Read is needed before readRemaining can return the bytes. On any other
                // status, response.data is left unset and the callback sees only the status.
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            // A command without a callback still performs its request; the result is simply
            // dropped.
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            // Every handler calls finish on each of its paths, including early returns, so each
            // command taken from the queue is finished exactly once.
            finish(command);
        }

        /**
         * POSTs api/createentry as a form body for the logged-in account. When logged out, the
         * callback gets NotLoginErr and no connection is made. The arguments are canvasId,
         * parentEntryId, body and the tweet flag; parentEntryId may be null, which leaves
         * parent_entry_id out.
         */
        private void handleCreateEntry(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String parentEntryId = (String) command.getArg(1);
                String body = (String) command.getArg(2);
                boolean tweet = ((Boolean) command.getArg(3)).booleanValue();
                String url = HttpCtrl.buildUrl("api/createentry");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                if (parentEntryId != null) {
                    propertyBag.putString("parent_entry_id", parentEntryId);
                }
                try {
                    // The body is percent-encoded here because buildQuery inserts values raw. If
                    // encoding throws, the body key is left out of the form.
                    propertyBag.putString("body", URLEncoder.encode(body, "UTF-8"));
                } catch (Exception e) {
                }
                // The flag goes out as the int from Utils.boolToInt, turned into text.
                propertyBag.putString("tweet", String.valueOf(Utils.boolToInt(tweet)));
                // With a null url, buildQuery returns only the key=value pairs joined by "&", and
                // these become the POST body.
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    // getBytes throws only for an unsupported charset name. If it does, bytes
                    // stays null and the callback receives PostDataErr without any connection
                    // being opened.
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    // The request buffer wraps the body bytes. sendRequest requires it to be in
                    // Read mode, and its being non-null is what selects POST.
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    // The plain url is used here because the token and fields travel in the body,
                    // not the address.
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/deleteentry with the token, canvas_id and entry_id, and needs login; otherwise
         * the callback gets NotLoginErr. Argument 0 is canvasId and argument 1 is entryId, as
         * deleteEntry adds them.
         */
        private void handleDeleteEntry(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String entryId = (String) command.getArg(1);
                String url = HttpCtrl.buildUrl("api/deleteentry");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                propertyBag.putString("entry_id", entryId);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/setdtoken for the logged-in account. device_token and device_uuid are each
         * left out when null, so a call with both null sends only the version, token and os.
         */
        private void handleSetDeviceToken(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String deviceToken = (String) command.getArg(0);
                String deviceUuid = (String) command.getArg(1);
                String url = HttpCtrl.buildUrl("api/setdtoken");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                if (deviceToken != null) {
                    propertyBag.putString("device_token", deviceToken);
                }
                if (deviceUuid != null) {
                    propertyBag.putString("device_uuid", deviceUuid);
                }
                // os is a fixed text here, while handleAddLocalEvent takes its os from the caller.
                propertyBag.putString("os", "android");
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs a Base64 image and a caller-supplied token to a caller-supplied url, with no
         * _client_version and no check of the app's login state. Failures before sending return
         * early: an encoding failure reports InvalidArgumentErr, and missing body bytes report
         * PostDataErr. Each early return calls finish first.
         */
        private void handleUploadTinami(Command command) {
            byte[] bytes;
            String url = (String) command.getArg(0);
            String token = (String) command.getArg(1);
            byte[] image = (byte[]) command.getArg(2);
            String encodedImage;
            try {
                // Flag 0 is Base64.DEFAULT, which breaks the output into lines; the encoded text
                // is put into the form as is.
                encodedImage = Base64.encodeToString(image, 0);
            } catch (Exception e) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.InvalidArgumentErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("token", token);
            propertyBag.putString("image", encodedImage);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            // The url comes straight from argument 0. If it is null or malformed, the URL
            // constructor in sendRequest throws and the result is ConnectingErr.
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/checknotice with only the version and token. No command arguments are read,
         * matching checkNotice, which adds none.
         */
        private void handleCheckNotice(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String url = HttpCtrl.buildUrl("api/checknotice");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * Same request shape as handleCheckNotice but sent to api/readnotice. It also needs login
         * and reads no command arguments.
         */
        private void handleReadNotice(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String url = HttpCtrl.buildUrl("api/readnotice");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/getcanvasstartupinfo with the key from argument 0, with no token and no login
         * check. The key goes into the query string as given.
         */
        private void handleGetCanvasStartupInfo(Command command) {
            String key = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/getcanvasstartupinfo");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("key", key);
            String query = HttpCtrl.buildQuery(propertyBag, url);
            SerialBuffer responseBuffer = new SerialBuffer();
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/tweetanim for the logged-in account with canvas_id and the text from argument
         * 1.
         */
        private void handleTweetAnim(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String body = (String) command.getArg(1);
                String url = HttpCtrl.buildUrl("api/tweetanim");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                // urlEncode escapes characters such as "&" and "=" in the text so they can't split
                // the form into extra fields. For example, "a&b" is sent as "a%26b".
                propertyBag.putString("body", HttpCtrl.urlEncode(body));
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs the ticket from argument 0 to api/verifyticket with no token and no login check,
         * so it doesn't depend on an account being logged in.
         */
        private void handleVerifyTicket(Command command) {
            byte[] bytes;
            String ticket = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/verifyticket");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("ticket", ticket);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/adddevice with the device_token from argument 0 and os fixed to "android",
         * with no login check. handleSetDeviceToken, by contrast, needs a logged-in token.
         */
        private void handleAddDevice(Command command) {
            byte[] bytes;
            String deviceToken = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/adddevice");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("device_token", deviceToken);
            propertyBag.putString("os", "android");
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/getnews with only _client_version, since the command carries no arguments.
         */
        private void handleGetNews(Command command) {
            String url = HttpCtrl.buildUrl("api/getnews");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            String query = HttpCtrl.buildQuery(propertyBag, url);
            SerialBuffer responseBuffer = new SerialBuffer();
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/addblockuser with the token and the twitter_id from argument 0. When logged
         * out, only NotLoginErr is dispatched.
         */
        private void handleAddBlockUser(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String twitterId = (String) command.getArg(0);
                String url = HttpCtrl.buildUrl("api/addblockuser");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("twitter_id", twitterId);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/resetblockusers with just the version and token, reading no command arguments.
         */
        private void handleResetBlockUsers(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String url = HttpCtrl.buildUrl("api/resetblockusers");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/getfollowers with the token, offset and limit, so the token is part of the
         * request address. When logged out, the callback gets NotLoginErr and nothing is sent.
         */
        private void handleGetFollowers(Command command) {
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                int offset = ((Integer) command.getArg(0)).intValue();
                int limit = ((Integer) command.getArg(1)).intValue();
                String url = HttpCtrl.buildUrl("api/getfollowers");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("offset", String.valueOf(offset));
                propertyBag.putString("limit", String.valueOf(limit));
                String query = HttpCtrl.buildQuery(propertyBag, url);
                ApiResponse response = new ApiResponse();
                SerialBuffer responseBuffer = new SerialBuffer();
                response.status = sendRequest(query, responseBuffer, null);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/getbackgroundimage for the canvas_id in argument 0; no login is needed.
         */
        private void handleGetBackgroundImage(Command command) {
            String canvasId = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/getbackgroundimage");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("canvas_id", canvasId);
            String query = HttpCtrl.buildQuery(propertyBag, url);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * Fetches the caller's address with GET and adds no version, token or parameters. On
         * success, the bytes come back unchanged in response.data.
         */
        private void handleGetData(Command command) {
            String url = (String) command.getArg(0);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(url, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * The request goes to api/getnotice, with the caller's type and a limit of "1". The values
         * go in through putObject instead of putString, but all of them are Strings, which is what
         * buildQuery's cast needs.
         */
        private void handleGetBanner(Command command) {
            int type = ((Integer) command.getArg(0)).intValue();
            String url = HttpCtrl.buildUrl("api/getnotice");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putObject("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putObject("type", String.valueOf(type));
            propertyBag.putObject("limit", String.valueOf(1));
            String query = HttpCtrl.buildQuery(propertyBag, url);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/listcanvas with paging, order and optional filters, adding the token only when
         * logged in, so the list also works logged out. Arguments 0 to 8 follow the order of
         * getOnlineCanvasList.
         */
        private void handleGetOnlineCanvasList(Command command) {
            OnlineFilter onlineFilter = (OnlineFilter) command.getArg(0);
            int offset = ((Integer) command.getArg(1)).intValue();
            int limit = ((Integer) command.getArg(2)).intValue();
            String order = (String) command.getArg(3);
            // word, screenName and twitterId are percent-encoded here, and urlEncode's null or ""
            // results then fail the emptiness checks below, leaving those keys out.
            String word = HttpCtrl.urlEncode((String) command.getArg(4));
            String joinToken = (String) command.getArg(5);
            String canvasId = (String) command.getArg(6);
            String screenName = HttpCtrl.urlEncode((String) command.getArg(7));
            String twitterId = HttpCtrl.urlEncode((String) command.getArg(8));
            String token;
            if (HttpCtrl.this.getOwner().accountManager.isLoggedIn()) {
                token = HttpCtrl.this.getOwner().accountManager.accessToken;
            } else {
                token = null;
            }
            String url = HttpCtrl.buildUrl("api/listcanvas");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putObject("_client_version", HttpCtrl.this.getActivity().versionName);
            // Mix sends no online key at all. Offline sends "0" and Online sends "1", taken from
            // the ordinal.
            if (onlineFilter == OnlineFilter.Online || onlineFilter == OnlineFilter.Offline) {
                propertyBag.putObject("online", String.valueOf(onlineFilter.ordinal()));
            }
            propertyBag.putObject("offset", String.valueOf(offset));
            propertyBag.putObject("limit", String.valueOf(limit));
            // order is always put. Each field after it is sent only when non-null and non-empty,
            // so a word of "" or null adds no word key.
            propertyBag.putObject("order", order);
            if (!(word == null || word.length() == 0)) {
                propertyBag.putObject("word", word);
            }
            if (!(joinToken == null || joinToken.length() == 0)) {
                propertyBag.putObject("join_token", joinToken);
            }
            if (!(canvasId == null || canvasId.length() == 0)) {
                propertyBag.putObject("canvas_id", canvasId);
            }
            if (!(screenName == null || screenName.length() == 0)) {
                propertyBag.putObject("screen_name", screenName);
            }
            // token is null when logged out, so this check is what drops the key for a logged-out
            // request.
            if (!(token == null || token.length() == 0)) {
                propertyBag.putObject("token", token);
            }
            if (!(twitterId == null || twitterId.length() == 0)) {
                propertyBag.putObject("twitter_id", twitterId);
            }
            String query = HttpCtrl.buildQuery(propertyBag, url);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/getfriends with the token, offset and limit, and needs login. The else-if folds
         * the callback null check into the logged-out branch; the result is the same as in the
         * other gated handlers.
         */
        private void handleGetFriends(Command command) {
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                int offset = ((Integer) command.getArg(0)).intValue();
                int limit = ((Integer) command.getArg(1)).intValue();
                String url = HttpCtrl.buildUrl("api/getfriends");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("offset", String.valueOf(offset));
                propertyBag.putString("limit", String.valueOf(limit));
                String query = HttpCtrl.buildQuery(propertyBag, url);
                ApiResponse response = new ApiResponse();
                SerialBuffer responseBuffer = new SerialBuffer();
                response.status = sendRequest(query, responseBuffer, null);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            } else if (command.callback != null) {
                ApiResponse response = new ApiResponse();
                response.status = ResultCode.NotLoginErr;
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/getprofile for the twitter_id in argument 0, with no token and no login check.
         */
        private void handleGetProfile(Command command) {
            String twitterId = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/getprofile");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("twitter_id", twitterId);
            String query = HttpCtrl.buildQuery(propertyBag, url);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/logout with the current token. The handler reports the server's answer but
         * does not touch accountManager.
         */
        private void handleTwLogout(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String url = HttpCtrl.buildUrl("api/logout");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/addfriend with the token and the twitter_id from argument 0, and needs login.
         */
        private void handleAddFriend(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String twitterId = (String) command.getArg(0);
                String url = HttpCtrl.buildUrl("api/addfriend");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("twitter_id", twitterId);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * The counterpart of handleAddFriend: it posts the same fields, also requiring login, to
         * api/removefriend.
         */
        private void handleRemoveFriend(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String twitterId = (String) command.getArg(0);
                String url = HttpCtrl.buildUrl("api/removefriend");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("twitter_id", twitterId);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/getranking with type, paging and an optional target, adding the token only when
         * logged in. target is skipped only when null, while the token is skipped when null or
         * empty, so an empty target still goes out as "target=".
         */
        private void handleGetRanking(Command command) {
            String token;
            String type = (String) command.getArg(0);
            String target = (String) command.getArg(1);
            int offset = ((Integer) command.getArg(2)).intValue();
            int limit = ((Integer) command.getArg(3)).intValue();
            if (HttpCtrl.this.getOwner().accountManager.isLoggedIn()) {
                token = HttpCtrl.this.getOwner().accountManager.accessToken;
            } else {
                token = null;
            }
            String url = HttpCtrl.buildUrl("api/getranking");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("type", type);
            if (target != null) {
                propertyBag.putString("target", target);
            }
            propertyBag.putObject("offset", String.valueOf(offset));
            propertyBag.putObject("limit", String.valueOf(limit));
            if (!(token == null || token.length() == 0)) {
                propertyBag.putObject("token", token);
            }
            String query = HttpCtrl.buildQuery(propertyBag, url);
            ApiResponse response = new ApiResponse();
            SerialBuffer responseBuffer = new SerialBuffer();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/createcanvas for the logged-in account. Arguments 0 to 7 are title, pMax,
         * wMax, timeLimit, tags, tweet, stateRecord and mutualFollow, in the order createCanvas
         * adds them. Numbers and flags are sent as text; for example, pMax 4 becomes pmax=4.
         */
        private void handleCreateCanvas(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String title = (String) command.getArg(0);
                int pMax = ((Integer) command.getArg(1)).intValue();
                int wMax = ((Integer) command.getArg(2)).intValue();
                int timeLimit = ((Integer) command.getArg(3)).intValue();
                String[] tags = (String[]) command.getArg(4);
                boolean tweet = ((Boolean) command.getArg(5)).booleanValue();
                StateRecord stateRecord = (StateRecord) command.getArg(6);
                boolean mutualFollow = ((Boolean) command.getArg(7)).booleanValue();
                String url = HttpCtrl.buildUrl("api/createcanvas");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("title", title);
                propertyBag.putString("pmax", String.valueOf(pMax));
                propertyBag.putString("wmax", String.valueOf(wMax));
                propertyBag.putString("timelimit", String.valueOf(timeLimit));
                // tags is the one array parameter in this file. buildQuery expands {"a","b"} to
                // tags[]=a&tags[]=b, and a null array leaves the key out.
                if (tags != null) {
                    propertyBag.putObject("tags", tags);
                }
                propertyBag.putString("tweet", String.valueOf(Utils.boolToInt(tweet)));
                propertyBag.putString("mutual_follow_canvas", String.valueOf(Utils.boolToInt(mutualFollow)));
                // The names cross over: board_key takes stateRecord.name, index takes
                // stateRecord.count, and page takes stateRecord.index. So a record with count 3
                // and index 1 sends index=3 and page=1.
                if (stateRecord != null) {
                    propertyBag.putString("board_key", stateRecord.name);
                    propertyBag.putString("index", String.valueOf(stateRecord.count));
                    propertyBag.putString("page", String.valueOf(stateRecord.index));
                }
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs the path api/existsheart, with an "s" the action name lacks, passing the token and
         * canvas_id. Needs login.
         */
        private void handleExistHeart(Command command) {
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String url = HttpCtrl.buildUrl("api/existsheart");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                String query = HttpCtrl.buildQuery(propertyBag, url);
                SerialBuffer responseBuffer = new SerialBuffer();
                ApiResponse response = new ApiResponse();
                response.status = sendRequest(query, responseBuffer, null);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/addheart for the canvas in argument 0, adding the token only when logged in,
         * so logged-out calls still reach the server.
         */
        private void handleAddHeart(Command command) {
            String token;
            byte[] bytes;
            String canvasId = (String) command.getArg(0);
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                token = accountInfo.accessToken;
            } else {
                token = null;
            }
            String url = HttpCtrl.buildUrl("api/addheart");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            if (token != null) {
                propertyBag.putString("token", token);
            }
            propertyBag.putString("canvas_id", canvasId);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/addtag with canvas_id and the tag from arguments 0 and 1, and needs login.
         */
        private void handleAddTag(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String tag = (String) command.getArg(1);
                String url = HttpCtrl.buildUrl("api/addtag");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                propertyBag.putString("tag", tag);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * Mirrors handleAddTag with the same fields and login rule, posting to api/removetag.
         */
        private void handleRemoveTag(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String tag = (String) command.getArg(1);
                String url = HttpCtrl.buildUrl("api/removetag");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                propertyBag.putString("tag", tag);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/postreport whether or not an account is logged in. The token, canvas_id and
         * twitter_id are each added only when non-null, so a report can name a canvas, a user or
         * both. type goes out as text and body goes through urlEncode.
         */
        private void handlePostReport(Command command) {
            String token;
            byte[] bytes;
            String canvasId = (String) command.getArg(0);
            String twitterId = (String) command.getArg(1);
            int type = ((Integer) command.getArg(2)).intValue();
            String body = (String) command.getArg(3);
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                token = accountInfo.accessToken;
            } else {
                token = null;
            }
            String url = HttpCtrl.buildUrl("api/postreport");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            if (token != null) {
                propertyBag.putString("token", token);
            }
            if (canvasId != null) {
                propertyBag.putString("canvas_id", canvasId);
            }
            if (twitterId != null) {
                propertyBag.putString("twitter_id", twitterId);
            }
            propertyBag.putString("type", String.valueOf(type));
            propertyBag.putString("body", HttpCtrl.urlEncode(body));
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/listnotice with the token, offset and limit, and needs login.
         */
        private void handleListNotice(Command command) {
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                int offset = ((Integer) command.getArg(0)).intValue();
                int limit = ((Integer) command.getArg(1)).intValue();
                String url = HttpCtrl.buildUrl("api/listnotice");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("offset", String.valueOf(offset));
                propertyBag.putString("limit", String.valueOf(limit));
                String query = HttpCtrl.buildQuery(propertyBag, url);
                ApiResponse response = new ApiResponse();
                SerialBuffer responseBuffer = new SerialBuffer();
                response.status = sendRequest(query, responseBuffer, null);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/verify with the token already held by accountManager. When logged out, the
         * callback gets NotLoginErr rather than a server answer.
         */
        private void handleVerifyToken(Command command) {
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String url = HttpCtrl.buildUrl("api/verify");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                String query = HttpCtrl.buildQuery(propertyBag, url);
                ApiResponse response = new ApiResponse();
                SerialBuffer responseBuffer = new SerialBuffer();
                response.status = sendRequest(query, responseBuffer, null);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/joincanvas for the canvas in argument 0. The token key is always put, holding
         * the access token when logged in.
         */
        private void handleJoinCanvas(Command command) {
            String token;
            byte[] bytes;
            String canvasId = (String) command.getArg(0);
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                token = accountInfo.accessToken;
            } else {
                token = "null";
            }
            String url = HttpCtrl.buildUrl("api/joincanvas");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("token", token);
            propertyBag.putString("canvas_id", canvasId);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
            } else {
                SerialBuffer responseBuffer = new SerialBuffer();
                SerialBuffer requestBuffer = new SerialBuffer(bytes);
                ApiResponse response = new ApiResponse();
                response.status = sendRequest(url, responseBuffer, requestBuffer);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/addlocalevent with no token and no login check. The arguments are event,
         * login, device and os, in that order.
         */
        private void handleAddLocalEvent(Command command) {
            byte[] bytes;
            CanvasOpenMode event = (CanvasOpenMode) command.getArg(0);
            boolean login = ((Boolean) command.getArg(1)).booleanValue();
            String device = (String) command.getArg(2);
            String os = (String) command.getArg(3);
            String url = HttpCtrl.buildUrl("api/addlocalevent");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            // event must be non-null because ordinal() is called on it directly. Edit is sent as
            // "0" and New as "1".
            propertyBag.putString("event", String.valueOf(event.ordinal()));
            propertyBag.putString("login", String.valueOf(Utils.boolToInt(login)));
            propertyBag.putString("device", device);
            propertyBag.putString("os", os);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
                finish(command);
                return;
            }
            SerialBuffer responseBuffer = new SerialBuffer();
            SerialBuffer requestBuffer = new SerialBuffer(bytes);
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(url, responseBuffer, requestBuffer);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/viewcanvas with only the version and canvas_id, with no token or login check.
         */
        private void handleViewCanvas(Command command) {
            byte[] bytes;
            String canvasId = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/viewcanvas");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("canvas_id", canvasId);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
            } else {
                SerialBuffer responseBuffer = new SerialBuffer();
                SerialBuffer requestBuffer = new SerialBuffer(bytes);
                ApiResponse response = new ApiResponse();
                response.status = sendRequest(url, responseBuffer, requestBuffer);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * GETs api/getstroke for the canvas in argument 0, paged by the offset and limit in
         * arguments 1 and 2; no login is needed.
         */
        private void handleGetStroke(Command command) {
            String canvasId = (String) command.getArg(0);
            int offset = ((Integer) command.getArg(1)).intValue();
            int limit = ((Integer) command.getArg(2)).intValue();
            String url = HttpCtrl.buildUrl("api/getstroke");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("canvas_id", canvasId);
            propertyBag.putString("offset", String.valueOf(offset));
            propertyBag.putString("limit", String.valueOf(limit));
            String query = HttpCtrl.buildQuery(propertyBag, url);
            SerialBuffer responseBuffer = new SerialBuffer();
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * GETs api/getcanvasdata with canvas_id and the stroke number from argument 1, sent as
         * text.
         */
        private void handleGetCanvasData(Command command) {
            String canvasId = (String) command.getArg(0);
            int stroke = ((Integer) command.getArg(1)).intValue();
            String url = HttpCtrl.buildUrl("api/getcanvasdata");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("canvas_id", canvasId);
            propertyBag.putString("stroke", String.valueOf(stroke));
            String query = HttpCtrl.buildQuery(propertyBag, url);
            SerialBuffer responseBuffer = new SerialBuffer();
            ApiResponse response = new ApiResponse();
            response.status = sendRequest(query, responseBuffer, null);
            if (response.status == ResultCode.Success) {
                responseBuffer.switchMode(Mode.Read);
                response.data = responseBuffer.readRemaining();
            }
            if (command.callback != null) {
                command.callback.dispatchWith(response);
            }
            finish(command);
        }

        /**
         * POSTs api/unsubscribe with a token taken from argument 0 rather than from
         * accountManager, and with no login check.
         */
        private void handleUnSubscribe(Command command) {
            byte[] bytes;
            String token = (String) command.getArg(0);
            String url = HttpCtrl.buildUrl("api/unsubscribe");
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
            propertyBag.putString("token", token);
            String query = HttpCtrl.buildQuery(propertyBag, null);
            try {
                bytes = query.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = null;
            }
            if (bytes == null) {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.PostDataErr;
                    command.callback.dispatchWith(response);
                }
            } else {
                SerialBuffer responseBuffer = new SerialBuffer();
                SerialBuffer requestBuffer = new SerialBuffer(bytes);
                ApiResponse response = new ApiResponse();
                response.status = sendRequest(url, responseBuffer, requestBuffer);
                if (response.status == ResultCode.Success) {
                    responseBuffer.switchMode(Mode.Read);
                    response.data = responseBuffer.readRemaining();
                }
                if (command.callback != null) {
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        /**
         * POSTs api/deletecanvas with the token and the canvas_id from argument 0, and needs
         * login.
         */
        private void handleDeleteCanvas(Command command) {
            byte[] bytes;
            AccountInfo accountInfo = HttpCtrl.this.getOwner().accountManager;
            if (accountInfo.isLoggedIn()) {
                String canvasId = (String) command.getArg(0);
                String url = HttpCtrl.buildUrl("api/deletecanvas");
                PropertyBag propertyBag = new PropertyBag();
                propertyBag.putString("_client_version", HttpCtrl.this.getActivity().versionName);
                propertyBag.putString("token", accountInfo.accessToken);
                propertyBag.putString("canvas_id", canvasId);
                String query = HttpCtrl.buildQuery(propertyBag, null);
                try {
                    bytes = query.getBytes("UTF-8");
                } catch (Exception e) {
                    bytes = null;
                }
                if (bytes == null) {
                    if (command.callback != null) {
                        ApiResponse response = new ApiResponse();
                        response.status = ResultCode.PostDataErr;
                        command.callback.dispatchWith(response);
                    }
                } else {
                    SerialBuffer responseBuffer = new SerialBuffer();
                    SerialBuffer requestBuffer = new SerialBuffer(bytes);
                    ApiResponse response = new ApiResponse();
                    response.status = sendRequest(url, responseBuffer, requestBuffer);
                    if (response.status == ResultCode.Success) {
                        responseBuffer.switchMode(Mode.Read);
                        response.data = responseBuffer.readRemaining();
                    }
                    if (command.callback != null) {
                        command.callback.dispatchWith(response);
                    }
                }
            } else {
                if (command.callback != null) {
                    ApiResponse response = new ApiResponse();
                    response.status = ResultCode.NotLoginErr;
                    command.callback.dispatchWith(response);
                }
            }
            finish(command);
        }

        // A request buffer means POST, otherwise GET; the response is appended to responseBuffer.
        public ResultCode sendRequest(String url, SerialBuffer responseBuffer, SerialBuffer requestBuffer) {
            // Both mode checks run before any connection is made, so a buffer in the wrong mode
            // yields InvalidArgumentErr with no network traffic. Every handler passes a freshly
            // built response buffer and, for POST, a buffer made from the body bytes, so those
            // constructors have to produce Write and Read mode or every request ends here.
            if (responseBuffer != null && responseBuffer.mode != Mode.Write
                    || requestBuffer != null && requestBuffer.mode != Mode.Read) {
                return ResultCode.InvalidArgumentErr;
            }
            // GET query strings may carry the login token, so only the part before "?" is logged
            int queryStart = url != null ? url.indexOf('?') : -1;
            Utils.logMessage("HttpTask", "URL=" + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            HttpURLConnection httpURLConnection = null;
            try {
                // A malformed or null url makes the URL constructor throw, which is reported as
                // ConnectingErr. openConnection only prepares the connection; contact with the
                // server starts at connect().
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                // Both limits are 10000 ms. A connect that takes longer fails in the connect step
                // as ConnectingErr, and a stalled read fails in the receive step as GetDataErr.
                httpURLConnection.setConnectTimeout(10000);
                httpURLConnection.setReadTimeout(10000);
            } catch (Exception e) {
                if (httpURLConnection != null) {
                    try {
                        httpURLConnection.disconnect();
                    } catch (Exception e2) {
                    }
                }
                return ResultCode.ConnectingErr;
            }
            if (requestBuffer != null) {
                OutputStream outputStream;
                try {
                    // setDoOutput must be set before connect so that getOutputStream can be used
                    // for the body afterwards.
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.connect();
                    // Java needs the variable definitely assigned before the catch below reads it.
                    // It only gets a real stream once the body bytes are known.
                    outputStream = null;
                } catch (Exception e) {
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e2) {
                        }
                    }
                    return ResultCode.ConnectingErr;
                }
                try {
                    // readRemaining returns the bytes of the request buffer not yet read. When it
                    // returns null, nothing is written.
                    byte[] body = requestBuffer.readRemaining();
                    if (body != null) {
                        outputStream = httpURLConnection.getOutputStream();
                        outputStream.write(body);
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (Exception e) {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e2) {
                        }
                    }
                    // A failure while writing or flushing the body closes the stream and the
                    // connection, then reports PostDataErr.
                    return ResultCode.PostDataErr;
                }
            } else {
                try {
                    // Failures in this connect, such as the connect timeout, give ConnectingErr
                    // before any response is read.
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.connect();
                } catch (Exception e) {
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                        } catch (Exception e2) {
                        }
                    }
                    return ResultCode.ConnectingErr;
                }
            }
            int responseCode = 0;
            InputStream inputStream = null;
            try {
                // getInputStream waits for the response. HttpURLConnection throws here for an HTTP
                // error status of 400 or above, so such responses end in the catch below instead
                // of being read.
                inputStream = httpURLConnection.getInputStream();
                // The body is copied in 16384-byte chunks until read returns -1, and a read of 0
                // bytes appends nothing. For example, a 40000-byte body may arrive as 16384, 16384
                // and 7232 bytes, then -1.
                byte[] buffer = new byte[16384];
                int read = 0;
                while (read != -1) {
                    read = inputStream.read(buffer);
                    if (read > 0) {
                        responseBuffer.writeByteRange(buffer, 0, read);
                    }
                }
                inputStream.close();
            } catch (Exception e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e2) {
                    }
                }
                if (httpURLConnection != null) {
                    try {
                        httpURLConnection.disconnect();
                        responseCode = httpURLConnection.getResponseCode();
                    } catch (Exception e2) {
                    }
                }
                // responseCode stays 0 when it can't be read, so only a status read as 503 maps to
                // MaintenanceErr. Every other failure while receiving, including other error
                // statuses, becomes GetDataErr.
                if (responseCode == 503) {
                    return ResultCode.MaintenanceErr;
                }
                return ResultCode.GetDataErr;
            }
            // Reaching this point means the whole body was appended. Success says nothing about
            // what the server wrote in it; the callback interprets the content.
            if (httpURLConnection != null) {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                }
            }
            return ResultCode.Success;
        }

        @Override
        public void process() {
            // Each call handles at most one command. When the queue is empty, the call does
            // nothing.
            Command takeCommand = get(0);
            // A null result means the queue is empty; nothing runs and nothing is finished.
            if (takeCommand != null) {
                // values()[type] throws ArrayIndexOutOfBoundsException for a type outside 0 to 39,
                // so these Commands should only come from the builders below. Each of the forty
                // current constants has a case, so none of them reaches the default branch.
                switch (ApiAction.values()[takeCommand.type]) {
                    case GetData:
                        handleGetData(takeCommand);
                        return;
                    case GetBanner:
                        handleGetBanner(takeCommand);
                        return;
                    case GetOnlineCanvasList:
                        handleGetOnlineCanvasList(takeCommand);
                        return;
                    case GetFriends:
                        handleGetFriends(takeCommand);
                        return;
                    case GetProfile:
                        handleGetProfile(takeCommand);
                        return;
                    case TwLogout:
                        handleTwLogout(takeCommand);
                        return;
                    case AddFriend:
                        handleAddFriend(takeCommand);
                        return;
                    case RemoveFriend:
                        handleRemoveFriend(takeCommand);
                        return;
                    case GetRanking:
                        handleGetRanking(takeCommand);
                        return;
                    case CreateCanvas:
                        handleCreateCanvas(takeCommand);
                        return;
                    case ExistHeart:
                        handleExistHeart(takeCommand);
                        return;
                    case AddHeart:
                        handleAddHeart(takeCommand);
                        return;
                    case AddTag:
                        handleAddTag(takeCommand);
                        return;
                    case RemoveTag:
                        handleRemoveTag(takeCommand);
                        return;
                    case PostReport:
                        handlePostReport(takeCommand);
                        return;
                    case ListNotice:
                        handleListNotice(takeCommand);
                        return;
                    case VerifyToken:
                        handleVerifyToken(takeCommand);
                        return;
                    case JoinCanvas:
                        handleJoinCanvas(takeCommand);
                        return;
                    case AddLocalEvent:
                        handleAddLocalEvent(takeCommand);
                        return;
                    case ViewCanvas:
                        handleViewCanvas(takeCommand);
                        return;
                    case GetStroke:
                        handleGetStroke(takeCommand);
                        return;
                    case GetCanvasData:
                        handleGetCanvasData(takeCommand);
                        return;
                    case UnSubscribe:
                        handleUnSubscribe(takeCommand);
                        return;
                    case DeleteCanvas:
                        handleDeleteCanvas(takeCommand);
                        return;
                    case ListEntry:
                        handleListEntry(takeCommand);
                        return;
                    case CreateEntry:
                        handleCreateEntry(takeCommand);
                        return;
                    case DeleteEntry:
                        handleDeleteEntry(takeCommand);
                        return;
                    case SetDeviceToken:
                        handleSetDeviceToken(takeCommand);
                        return;
                    case UploadTinami:
                        handleUploadTinami(takeCommand);
                        return;
                    case CheckNotice:
                        handleCheckNotice(takeCommand);
                        return;
                    case ReadNotice:
                        handleReadNotice(takeCommand);
                        return;
                    case GetCanvasStartupInfo:
                        handleGetCanvasStartupInfo(takeCommand);
                        return;
                    case TweetAnim:
                        handleTweetAnim(takeCommand);
                        return;
                    case VerifyTicket:
                        handleVerifyTicket(takeCommand);
                        return;
                    case AddDevice:
                        handleAddDevice(takeCommand);
                        return;
                    case GetNews:
                        handleGetNews(takeCommand);
                        return;
                    case AddBlockUser:
                        handleAddBlockUser(takeCommand);
                        return;
                    case ResetBlockUsers:
                        handleResetBlockUsers(takeCommand);
                        return;
                    case GetFollowers:
                        handleGetFollowers(takeCommand);
                        return;
                    case GetBackgroundImage:
                        handleGetBackgroundImage(takeCommand);
                        return;
                    default:
                        return;
                }
            }
        }

        /**
         * Each builder records its action's ordinal, appends the arguments at the positions its
         * handler reads with getArg, sets the callback and posts. The boxing with Integer.valueOf
         * and Boolean.valueOf matches the handlers' casts back to Integer and Boolean.
         */
        public void getFriends(int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetFriends.ordinal());
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        /**
         * type is stored boxed at index 0; the handler turns it into text for the getnotice query.
         */
        public void getBanner(int type, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetBanner.ordinal());
            create.addArg(Integer.valueOf(type));
            create.callback = callback;
            post(create);
        }

        /**
         * These eight arguments are read back as indices 0 to 7 by handleCreateCanvas. A null tags
         * or stateRecord is stored as is and left out of the request later.
         */
        public void createCanvas(String title, int pMax, int wMax, int timeLimit, String[] tags, boolean tweet, StateRecord stateRecord, boolean mutualFollow, CallbackHolder callback) {
            Command create = Command.create(ApiAction.CreateCanvas.ordinal());
            create.addArg(title);
            create.addArg(Integer.valueOf(pMax));
            create.addArg(Integer.valueOf(wMax));
            create.addArg(Integer.valueOf(timeLimit));
            create.addArg(tags);
            create.addArg(Boolean.valueOf(tweet));
            create.addArg(stateRecord);
            create.addArg(Boolean.valueOf(mutualFollow));
            create.callback = callback;
            post(create);
        }

        /**
         * canvasId goes at index 0, followed by offset and limit at indices 1 and 2.
         */
        public void getStroke(String canvasId, int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetStroke.ordinal());
            create.addArg(canvasId);
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        /**
         * The stroke number is boxed at index 1 behind canvasId.
         */
        public void getCanvasData(String canvasId, int stroke, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetCanvasData.ordinal());
            create.addArg(canvasId);
            create.addArg(Integer.valueOf(stroke));
            create.callback = callback;
            post(create);
        }

        /**
         * target may be null; it is stored at index 1, and handleGetRanking then omits it.
         */
        public void getRanking(String type, String target, int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetRanking.ordinal());
            create.addArg(type);
            create.addArg(target);
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        /**
         * canvasId and twitterId may each be null to report only one of them; type is boxed at
         * index 2.
         */
        public void postReport(String canvasId, String twitterId, int type, String body, CallbackHolder callback) {
            Command create = Command.create(ApiAction.PostReport.ordinal());
            create.addArg(canvasId);
            create.addArg(twitterId);
            create.addArg(Integer.valueOf(type));
            create.addArg(body);
            create.callback = callback;
            post(create);
        }

        /**
         * parentEntryId may be null for an entry with no parent_entry_id.
         */
        public void createEntry(String canvasId, String parentEntryId, String body, boolean tweet, CallbackHolder callback) {
            Command create = Command.create(ApiAction.CreateEntry.ordinal());
            create.addArg(canvasId);
            create.addArg(parentEntryId);
            create.addArg(body);
            create.addArg(Boolean.valueOf(tweet));
            create.callback = callback;
            post(create);
        }

        /**
         * canvasId and tag go at indices 0 and 1, which handleAddTag reads only when logged in.
         */
        public void addTag(String canvasId, String tag, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddTag.ordinal());
            create.addArg(canvasId);
            create.addArg(tag);
            create.callback = callback;
            post(create);
        }

        /**
         * url is the full destination, not a path for buildUrl, and image is passed along as the
         * same array, to be encoded when the command runs.
         */
        public void uploadTinami(String url, String token, byte[] image, CallbackHolder callback) {
            Command create = Command.create(ApiAction.UploadTinami.ordinal());
            create.addArg(url);
            create.addArg(token);
            create.addArg(image);
            create.callback = callback;
            post(create);
        }

        /**
         * url must be a complete address, because the handler uses it as given.
         */
        public void getData(String url, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetData.ordinal());
            create.addArg(url);
            create.callback = callback;
            post(create);
        }

        /**
         * event is stored as the enum itself, and the handler turns it into its ordinal when
         * sending.
         */
        public void addLocalEvent(CanvasOpenMode event, boolean login, String device, String os, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddLocalEvent.ordinal());
            create.addArg(event);
            create.addArg(Boolean.valueOf(login));
            create.addArg(device);
            create.addArg(os);
            create.callback = callback;
            post(create);
        }

        /**
         * Nine arguments at indices 0 to 8. Any of word, joinToken, canvasId, screenName and
         * twitterId may be null or empty to leave that filter out.
         */
        public void getOnlineCanvasList(OnlineFilter onlineFilter, int offset, int limit, String order, String word, String joinToken, String canvasId, String screenName, String twitterId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetOnlineCanvasList.ordinal());
            create.addArg(onlineFilter);
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.addArg(order);
            create.addArg(word);
            create.addArg(joinToken);
            create.addArg(canvasId);
            create.addArg(screenName);
            create.addArg(twitterId);
            create.callback = callback;
            post(create);
        }

        /**
         * Carries no arguments: the handler reads the token from accountManager when the command
         * runs, not when it is queued.
         */
        public void twLogout(CallbackHolder callback) {
            Command create = Command.create(ApiAction.TwLogout.ordinal());
            create.callback = callback;
            post(create);
        }

        /**
         * offset comes before limit here, as in getFriends and getFollowers.
         */
        public void listNotice(int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.ListNotice.ordinal());
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        /**
         * canvasId and order come first, then offset and limit, matching indices 0 to 3 in
         * handleListEntry.
         */
        public void listEntry(String canvasId, String order, int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.ListEntry.ordinal());
            create.addArg(canvasId);
            create.addArg(order);
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        public void removeTag(String canvasId, String tag, CallbackHolder callback) {
            Command create = Command.create(ApiAction.RemoveTag.ordinal());
            create.addArg(canvasId);
            create.addArg(tag);
            create.callback = callback;
            post(create);
        }

        /**
         * The single argument is the twitter_id put into the getprofile query.
         */
        public void getProfile(String twitterId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetProfile.ordinal());
            create.addArg(twitterId);
            create.callback = callback;
            post(create);
        }

        /**
         * No arguments; the token checked is whatever accountManager holds when the command runs.
         */
        public void verifyToken(CallbackHolder callback) {
            Command create = Command.create(ApiAction.VerifyToken.ordinal());
            create.callback = callback;
            post(create);
        }

        public void getFollowers(int offset, int limit, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetFollowers.ordinal());
            create.addArg(Integer.valueOf(offset));
            create.addArg(Integer.valueOf(limit));
            create.callback = callback;
            post(create);
        }

        /**
         * canvasId at index 0 and entryId at index 1, both read only after the login check passes.
         */
        public void deleteEntry(String canvasId, String entryId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.DeleteEntry.ordinal());
            create.addArg(canvasId);
            create.addArg(entryId);
            create.callback = callback;
            post(create);
        }

        public void addFriend(String twitterId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddFriend.ordinal());
            create.addArg(twitterId);
            create.callback = callback;
            post(create);
        }

        public void checkNotice(CallbackHolder callback) {
            Command create = Command.create(ApiAction.CheckNotice.ordinal());
            create.callback = callback;
            post(create);
        }

        /**
         * Either value may be null to leave that field out of the request.
         */
        public void setDeviceToken(String deviceToken, String deviceUuid, CallbackHolder callback) {
            Command create = Command.create(ApiAction.SetDeviceToken.ordinal());
            create.addArg(deviceToken);
            create.addArg(deviceUuid);
            create.callback = callback;
            post(create);
        }

        public void removeFriend(String twitterId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.RemoveFriend.ordinal());
            create.addArg(twitterId);
            create.callback = callback;
            post(create);
        }

        public void readNotice(CallbackHolder callback) {
            Command create = Command.create(ApiAction.ReadNotice.ordinal());
            create.callback = callback;
            post(create);
        }

        /**
         * The text is stored raw; the handler escapes it with urlEncode.
         */
        public void tweetAnim(String canvasId, String body, CallbackHolder callback) {
            Command create = Command.create(ApiAction.TweetAnim.ordinal());
            create.addArg(canvasId);
            create.addArg(body);
            create.callback = callback;
            post(create);
        }

        public void existHeart(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.ExistHeart.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }

        public void getNews(CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetNews.ordinal());
            create.callback = callback;
            post(create);
        }

        /**
         * Only the canvas id is stored, because the token is looked up when the command runs.
         */
        public void addHeart(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddHeart.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }

        public void resetBlockUsers(CallbackHolder callback) {
            Command create = Command.create(ApiAction.ResetBlockUsers.ordinal());
            create.callback = callback;
            post(create);
        }

        /**
         * Only the canvas id is stored; the token is read from accountManager when the command
         * runs.
         */
        public void joinCanvas(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.JoinCanvas.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }

        public void viewCanvas(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.ViewCanvas.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }

        /**
         * This token is the caller's, stored at index 0, and not the login token.
         */
        public void unSubscribe(String token, CallbackHolder callback) {
            Command create = Command.create(ApiAction.UnSubscribe.ordinal());
            create.addArg(token);
            create.callback = callback;
            post(create);
        }

        public void deleteCanvas(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.DeleteCanvas.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }

        public void getCanvasStartupInfo(String key, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetCanvasStartupInfo.ordinal());
            create.addArg(key);
            create.callback = callback;
            post(create);
        }

        /**
         * The ticket is stored at index 0 and sent without any login token.
         */
        public void verifyTicket(String ticket, CallbackHolder callback) {
            Command create = Command.create(ApiAction.VerifyTicket.ordinal());
            create.addArg(ticket);
            create.callback = callback;
            post(create);
        }

        /**
         * Only the device token is stored, because os is fixed by the handler.
         */
        public void addDevice(String deviceToken, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddDevice.ordinal());
            create.addArg(deviceToken);
            create.callback = callback;
            post(create);
        }

        public void addBlockUser(String twitterId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.AddBlockUser.ordinal());
            create.addArg(twitterId);
            create.callback = callback;
            post(create);
        }

        public void getBackgroundImage(String canvasId, CallbackHolder callback) {
            Command create = Command.create(ApiAction.GetBackgroundImage.ordinal());
            create.addArg(canvasId);
            create.callback = callback;
            post(create);
        }
    }

    /**
     * The request goes out with or without a token, depending on the login state when the command
     * runs.
     */
    public int enqueueAddHeart(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addHeart(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; otherwise the callback gets NotLoginErr.
     */
    public int enqueueAddTag(String canvasId, String tag, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addTag(canvasId, tag, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login, and sends the token and canvas_id in a GET query to api/existsheart.
     */
    public int enqueueExistHeart(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].existHeart(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Same inputs and login rule as enqueueAddTag, but the request removes the tag.
     */
    public int enqueueRemoveTag(String canvasId, String tag, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].removeTag(canvasId, tag, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; twitterId goes into the query string as given.
     */
    public int enqueueGetProfile(String twitterId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getProfile(twitterId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Reports NotLoginErr without contacting the server when no token is held at the time the
     * command runs.
     */
    public int enqueueVerifyToken(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].verifyToken(callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; both ids go into the POST body.
     */
    public int enqueueDeleteEntry(String canvasId, String entryId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].deleteEntry(canvasId, entryId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; twitterId goes into the POST body as given.
     */
    public int enqueueAddFriend(String twitterId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addFriend(twitterId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs, like enqueueAddFriend.
     */
    public int enqueueRemoveFriend(String twitterId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].removeFriend(twitterId, callback);
        return indexOfLeastBusy;
    }

    /**
     * body is escaped by the handler, so pass plain text.
     */
    public int enqueueTweetAnim(String canvasId, String body, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].tweetAnim(canvasId, body, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; the block is posted to api/addblockuser.
     */
    public int enqueueAddBlockUser(String twitterId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addBlockUser(twitterId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Runs whether or not an account is logged in.
     */
    public int enqueueJoinCanvas(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].joinCanvas(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login or token; only the canvas id and version are posted.
     */
    public int enqueueViewCanvas(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].viewCanvas(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; the canvas id goes into the POST body.
     */
    public int enqueueDeleteCanvas(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].deleteCanvas(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; the canvas id goes into a GET query.
     */
    public int enqueueGetBackgroundImage(String canvasId, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getBackgroundImage(canvasId, callback);
        return indexOfLeastBusy;
    }

    /**
     * After stop() both entries are null, and start() must be called again before anything is
     * queued. A screen's closer stops them and its destroy stops them again.
     */
    public void stop() {
        // stopThread is called before the slot is cleared. The null check makes a repeated stop()
        // skip slots that are already empty.
        for (int i = 0; i < this.workers.length; i++) {
            if (this.workers[i] != null) this.workers[i].stopThread();
            this.workers[i] = null;
        }
    }

    /**
     * The number of workers still running: 0 after stop().
     */
    public int getCount() {
        int count = 0;
        for (int i = 0; i < this.workers.length; i++) {
            if (this.workers[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Stores the value on both workers, so it needs start() to have filled the slots. How the
     * value reaches each thread is up to CommandQueue.
     */
    public void setThreadPriority(int priority) {
        for (int i = 0; i < this.workers.length; i++) {
            this.workers[i].threadPriority = priority;
        }
    }

    /**
     * Sets a new owner reference and builds fresh workers on every call, naming their threads
     * "HttpCtrl Thread(0)" and "HttpCtrl Thread(1)". startThread runs before activate for each
     * worker.
     */
    public void start(AppRoot appRoot) {
        this.owner = new WeakReference<>(appRoot);
        for (int i = 0; i < this.workers.length; i++) {
            this.workers[i] = new RequestWorker();
            this.workers[i].startThread("HttpCtrl Thread(" + i + ")");
            this.workers[i].activate();
        }
    }

    /**
     * Needs login when the command runs; offset and limit page the notice list.
     */
    public int enqueueListNotice(int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].listNotice(offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; canvasId, order, offset and limit are sent in a GET query.
     */
    public int enqueueListEntry(String canvasId, String order, int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].listEntry(canvasId, order, offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * Applies to the workers still running: a screen's closer may have stopped them before the host
     * pauses the screen.
     */
    public void pause() {
        for (int i = 0; i < this.workers.length; i++) {
            if (this.workers[i] != null) this.workers[i].pauseThread();
        }
    }

    /**
     * Needs login when the command runs, and the token goes into the GET query.
     */
    public int enqueueGetFollowers(int offset, int limit, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getFollowers(offset, limit, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; either value may be null to omit it.
     */
    public int enqueueSetDeviceToken(String deviceToken, String deviceUuid, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].setDeviceToken(deviceToken, deviceUuid, callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; no other inputs are sent.
     */
    public int enqueueCheckNotice(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].checkNotice(callback);
        return indexOfLeastBusy;
    }

    /**
     * Applies to the workers still running: a screen's closer may have stopped them before the host
     * pauses the screen.
     */
    public void resume() {
        for (int i = 0; i < this.workers.length; i++) {
            if (this.workers[i] != null) this.workers[i].resumeThread();
        }
    }

    /**
     * Needs login when the command runs, like enqueueCheckNotice, but it posts to api/readnotice.
     */
    public int enqueueReadNotice(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].readNotice(callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed, and nothing besides the client version is sent.
     */
    public int enqueueGetNews(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getNews(callback);
        return indexOfLeastBusy;
    }

    /**
     * Needs login when the command runs; only the version and token are posted.
     */
    public int enqueueResetBlockUsers(CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].resetBlockUsers(callback);
        return indexOfLeastBusy;
    }

    /**
     * The given token is posted as is, without a login check.
     */
    public int enqueueUnSubscribe(String token, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].unSubscribe(token, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; the key goes into a GET query as given.
     */
    public int enqueueGetCanvasStartupInfo(String key, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].getCanvasStartupInfo(key, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; the ticket is posted with the client version.
     */
    public int enqueueVerifyTicket(String ticket, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].verifyTicket(ticket, callback);
        return indexOfLeastBusy;
    }

    /**
     * No login needed; the device token is posted with os fixed to "android".
     */
    public int enqueueAddDevice(String deviceToken, CallbackHolder callback) {
        int indexOfLeastBusy = indexOfLeastBusy();
        this.workers[indexOfLeastBusy].addDevice(deviceToken, callback);
        return indexOfLeastBusy;
    }
}
