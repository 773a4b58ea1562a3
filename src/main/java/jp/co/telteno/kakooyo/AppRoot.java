package jp.co.telteno.kakooyo;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import jp.co.telteno.kakooyo.AppSettings.Priority;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.BrushInfo.ToolType;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.MaterialLoader.KeyedItem;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ScanBlock;
import jp.co.telteno.kakooyo.task.BaseSession;
import jp.co.telteno.kakooyo.task.Command;
import jp.co.telteno.kakooyo.lib.KeyedItemList;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.lib.SortedItems;

/**
 * Holds the app-wide stores and queues. Each handler below reads positional Command arguments and
 * hands the task back to commandQueue when it finishes.
 */
public class AppRoot extends BaseSession implements ApiListener {

    public boolean active;
    public boolean alertShown;

	private Command pendingTask;
	private Command currentTask;
    public ScanBlock scanBlock;

	public CommandRunner commandQueue = new CommandRunner();
    public HttpCtrl api = new HttpCtrl();
    public ThumbLoader canvasFiles = new ThumbLoader();
	private KakooyoDatabase blockStore = new KakooyoDatabase();
    public BrushEngine itemQueue = new BrushEngine();
    public AccountInfo accountManager = new AccountInfo();
	public KeyedItemList characterList = new KeyedItemList();

	public LayerManager materialLoader = new LayerManager();
	public SortedItems blockList = new SortedItems();
    private WeakReference<ViewBase> viewRef;
    public ScoredItemList brushLoader = new ScoredItemList();

	public int appMode;

	public Random random = new Random();
	public boolean busy;
	public int busyDepth;
	public CanvasClient accountStore = new CanvasClient();

	public boolean isLoading;

    public ReceiverJob itemGroup = new ReceiverJob();

	public Priority priority = Priority.Low;

    private com.google.android.gms.gcm.a_2 gcm;
    public String deviceToken;
    public String deviceKey;
	/**
	 * Arg 0 is the list to delete and arg 1 is an optional KeyedItem category. The delete runs
	 * before the query, so the reloaded list no longer holds the removed items.
	 */
	private void loadItems(Command task) {
		// A nonzero status returns at once, here and in every handler: no store call is made, no
		// callback fires, and the task is not completed.
		if (task.status != 0) return;
		List items = (List) task.getArg(0);

		blockStore.deleteMaterials(items, null, null, null, null, null);

		KeyedItem categoryItem = (KeyedItem)task.getArg(1);
		// A missing category gives a null key for queryMaterials.
		String categoryKey = categoryItem != null ? categoryItem.key : null;
		List<MaterialLoader> loaded = blockStore.queryMaterials(null, categoryKey);
		materialLoader.setItems(getActivity().getApplicationContext(), loaded, categoryItem, false);
        // The callback fires before commandQueue.complete, and every handler keeps this order.
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void updateItems(Command task) {
		if (task.status != 0) return;
		// The arguments are positional: 0 is the items, 1 the account id and 2 the type. A value
		// of the wrong type in any slot throws ClassCastException here.
		List items = (List) task.getArg(0);
		String accountId = (String) task.getArg(1);
		String type = (String)task.getArg(2);
        blockStore.deleteCanvases(items, accountId, type);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void removeItems(Command task) {
		if (task.status != 0) return;
		List items = (List) task.getArg(0);
		blockStore.saveCanvases(items);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void clearItems(Command task) {
		if (task.status != 0) return;
		List items = (List) task.getArg(0);
		blockStore.deletePalettes(items);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void insertItems(Command task) {
		if (task.status != 0) return;
		List items = (List) task.getArg(0);

		blockStore.savePalettes(items);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void moveItems(Command task) {
		if (task.status != 0) return;
		List items = (List) task.getArg(0);
		ToolType toolType = (ToolType)task.getArg(1);
		List filter = (List)task.getArg(2);

		// The tool type is passed on by its ordinal as a string key.
		String typeKey = toolType != null ? String.valueOf(toolType.ordinal()) : null;
		// The key is the enum ordinal, so reordering the ToolType constants changes which stored
		// brushes it selects. A null tool type passes a null key.
		blockStore.deleteBrushes(items, typeKey, filter);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

	private void resetItems(Command task) {
		if (task.status != 0) return;
		List items = (List) task.getArg(0);

		blockStore.saveBrushes(items);
        if (task.callback != null) task.callback.onComplete();
		commandQueue.complete(task);
	}

}
