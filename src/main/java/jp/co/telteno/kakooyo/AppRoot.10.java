package jp.co.telteno.kakooyo;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.CommandQueue;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.SocketClient;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.ScoredItemList;
import jp.co.telteno.kakooyo.lib.Utils;

public class AppRoot extends BaseSession implements ApiListener
{
	/**
	 * Commands carry this enum's ordinal as their type, and processNext maps it back with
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
	
	
	private com.google.android.gms.gcm.a_2 gcm;
	private WeakReference<ViewBase> viewRef;
	public int appMode;
	public SocketClient socketClient;
	public boolean isLoading;
	public boolean active;

	private jp.co.telteno.kakooyo.command.Command pendingTask;
	private jp.co.telteno.kakooyo.command.Command currentTask;
	
	public CommandRunner commandQueue = new CommandRunner();
	public HttpCtrl api = new HttpCtrl();

	
	public ThumbLoader canvasFiles = new ThumbLoader();
	private KakooyoDatabase blockStore = new KakooyoDatabase();
	public ScoredItemList brushLoader = new ScoredItemList();
	public CanvasClient accountStore = new CanvasClient();
	public ReceiverJob itemGroup = new ReceiverJob();
	public AppSettings.Priority priority = AppSettings.Priority.Low;

	public boolean busy;
	public String deviceToken;

	
	/**
	 * Each pass does loader and store upkeep first, then checks the pending request, and only then
	 * dispatches the command at the head of the queue.
	 */
	public class CommandRunner extends CommandQueue
	{
		
		@Override
		public void processNext()
		{
			canvasFiles.shouldAdjustSize();
			accountStore.update();
			itemGroup.process();
			// This runs before dispatch, so a finished request's callback fires before the next
			// command starts.
			releasePendingRequest();
			
			// A null head means the queue is empty, and the pass ends after the upkeep steps.
			jp.co.telteno.kakooyo.command.Command task = commandQueue.getCommand(0);
			if(task != null)
			{
				// An int that is not an ordinal of CommandType throws
				// ArrayIndexOutOfBoundsException here, so only values from ordinal() should reach
				// this point.
				CommandType type = CommandType.values()[task.type];

				
				switch (type)
				{
					case StartUp: runInitSteps(task);									break;	
					case TwLogin:  stepSetup(task);						 				return;
					case UpdateFollowList:  runPagedFetch(task, false);							return;					
					case LoadAccount: handleAccountResponse(task);						return;
					case LoadCanvasList: handleSearchResponse(task);					return;
					case TwLogout:   logout(task); 										return;
					case AddFollow: addFavorite(task);	  		                		return;
					case RemoveFollow:  removeFavorite(task);            				return;
					case LoadCanvasRec:  handleAvatarResponse(task);     				return;
					case ExistHeart:     stepFetchDetail(task);     						return;
					case AddHeart:       stepUpdateList(task);     						return;
					case AddTag:         stepFollowUpdate(task);     		         	return;
					case RemoveTag:       stepSetState(task);      		            	return;
					case PostReport:       stepSendMessage(task);      		            return;
					case LoadNoticeList:   stepLoadNotices(task);      					return;
					case VerifyAccessToken:   handleAccountLogin(task);     			return;
					case JoinCanvas:   fetchWithName(task);     	 						return;
					case CreateOnlineCanvas:  createCanvas(task);    					return;
					case CreateLocalCanvas:   runCreateCanvas(task, false);    			return;
					case ResetDataBase:  preloadResources(task);    					return;

	
					case GetCanvasRec:      searchCanvases(task); break;
					case GetBrushRec:       searchBrushes(task); break;
					case GetPaletteRec:      searchPalettes(task); break;
		
				
					case OpenWS: handleOpenSocket(task); break;

					
					case CloseWS: handleCloseSocket(task); break;
					

					case SetMaterialRec: handleRefreshMaterials(task); break;
					case DeleteMaterialRec: loadItems(task); break;
					case DeleteCanvasRec: updateItems(task); break;
					
					case SetCanvasRec: removeItems(task); break;
					case DeletePaletteRec: clearItems(task); break;
					
					
					case SetPaletteRec: insertItems(task); break;
					case DeleteBrushRec: moveItems(task); break;
					case SetBrushRec: resetItems(task); break;
		
					
				
							        
					case ShareCanvas:         executeStep(task);      		  			return;
					case DeleteOnlineCanvas:        stepDeleteCanvas(task);        		return;
					case LoadCommentList:    		stepFetchNewlyDeleted(task);    return;
					case SendComment:   stepSendCanvas(task);  return;
					case DeleteComment:  stepSendEntry(task);  return;
					case SendChat:  stepQueueByName(task);  return;
					case ExtendCanvas:  stepQueueById(task);  return;
		            
					
					case AppVerAlert: stepAppVersionAlert(task);  return;
					case CheckFreeSpace: stepFreeSpaceAlert(task);  return;
					case CheckNotice: runSendRequest(task);  return;
					case ReadNotice: runReadNotice(task);  return;
			
					
					
					case GetCanvasStartupInfo: runSendRequestWithKey(task); return;
					case PresetCanvas: runPreloadCanvases(task); return;
					case Alert: runAlertDialog(task, false); return;
					case AddBlockUser: runBlockUser(task); return;
					case ResetBlockUser: runResetBlocks(task); return;
					case SendGifTweet: runTweetResult(task); return;
					case LoadFollowerList: runFetchSteps(task); return;
					case GetBackgroundImage: loadBackgroundImage(task, false); return;
					default: return;
				}
				
			}
		}
	}

	
	public void deleteComment(String canvasId, String badge, boolean b, CallbackHolder e)
	{
		// The type is the enum ordinal that processNext decodes, and the parameters are added in
		// the order the command stores them.
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.DeleteComment.ordinal());
		c.addParam(canvasId);
		c.addParam(badge);
		c.addParam(b);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}

	public void getBackgroundImage(String url, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.GetBackgroundImage.ordinal());
		c.addParam(url);

		c.callback = e;		
		commandQueue.enqueue(c);
	}
	
	
	public void addHeart(String canvasId, boolean heart, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.AddHeart.ordinal());
		c.addParam(canvasId);
		c.addParam(heart);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}

	public void deletePaletteRec(List<String> ids, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.DeletePaletteRec.ordinal());
		c.addParam(ids);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}
	public void closeWS(CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.CloseWS.ordinal());		
		c.callback = e;
		commandQueue.enqueue(c);
    }
	public void alert(PropertyBag param, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.Alert.ordinal());
		c.addParam(param);
		c.callback = e;
		commandQueue.enqueue(c);
    }
	public void resetDataBase(boolean reset, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.ResetDataBase.ordinal());
		c.addParam(reset);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}

	public void startSocket()
	{
		api.pause();
	}

	public void joinCanvas(String badge, boolean reset, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.JoinCanvas.ordinal());
		c.addParam(badge);
		c.addParam(reset);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}
	public void setPaletteRec(List<PaintState> assigned, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.SetPaletteRec.ordinal());
		c.addParam(assigned);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}

	public void checkFreeSpace(CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.CheckFreeSpace.ordinal());
		
		c.callback = e;
		commandQueue.enqueue(c);
	}
	public void checkNotice(boolean changed, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.CheckNotice.ordinal());
		c.addParam(changed);
		
		c.callback = e;
		commandQueue.enqueue(c);
    }


	public void stopSocket()
	{
		api.resume();
	}

	public void deleteOnlineCanvas(String id, boolean tenTimes, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.DeleteOnlineCanvas.ordinal());
		c.addParam(id);
		c.addParam(tenTimes);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}

	public void setBrushRec(List<BrushSettings3> brushes, CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.SetBrushRec.ordinal());
		c.addParam(brushes);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}
	
	
	public void resetBlockUser(CallbackHolder e)
	{
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.ResetBlockUser.ordinal());
		
		c.callback = e;
		commandQueue.enqueue(c);
	}
	public void readNotice(boolean retry, CallbackHolder e)
    {
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.ReadNotice.ordinal());
		c.addParam(retry);
		
		c.callback = e;
		commandQueue.enqueue(c);
    }

	// The device id is kept in the preferences and mirrored to a file on external storage.
    public void initDeviceUuid()
	{
    	// This needs an attached activity, and getActivity() must not be null at this point.
    	final Context context = getActivity().getApplicationContext();
       final File appDir = Environment.getExternalStorageDirectory();
       final StringBuffer path = new StringBuffer(appDir.getPath());
	   path.append(File.separator);
	   path.append(".kk-dev-cfg");
	   final String file = path.toString();
	   
		// The preference entry wins over the file. The file is only a fallback when the preference
		// entry is missing.
		if(Preferences.contains2(context, "DeviceUUID"))
		{
			deviceToken = Preferences.getString2(context, "DeviceUUID");	
			
			// This rewrites the mirror file if it was deleted while the preference entry stayed.
			if(!FileUtil.fileExists(file))
			{
				FileUtil.writeFile(file, deviceToken.getBytes(), false);
			}
		}
		else
		{
			// Because the file is kept outside the preferences, a cleared preference store is
			// refilled from it, so the id stays the same.
			if(FileUtil.fileExists(file))
			{
				byte[] data = FileUtil.readFile(file, null);
				if(data != null)
				{
					try
					{
						// Bytes are decoded with the platform default charset, the same one
						// getBytes() uses when writing, so a UUID string round-trips unchanged.
						deviceToken = new String(data);
					}
					catch (Exception e) {}
				}
			}
			// A fresh random id is made only when neither the preferences nor a readable file gave
			// one. It is written to the file at once.
			if(deviceToken == null)
			{
				UUID uuid = UUID.randomUUID();
				deviceToken = uuid.toString();
				FileUtil.writeFile(file, deviceToken.getBytes(), false);
			}
			// The id is saved to the preferences so the next call takes the first branch.
			Preferences.putString(context, "DeviceUUID", deviceToken);
		    Preferences.commit2(context);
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
		jp.co.telteno.kakooyo.command.Command c = jp.co.telteno.kakooyo.command.Command.obtain(CommandType.GetCanvasStartupInfo.ordinal());
		c.addParam(id);
		c.addParam(reset);
		
		c.callback = e;
		commandQueue.enqueue(c);
	}


	// A result of 9999 leaves the current task in place.
	public void releasePendingRequest()
	{
		if(currentTask != null)
		{
			int status = runAlertDialog(currentTask, true);
			if(status != 9999)
			{
				// The callback is dispatched at most once and then cleared, so a later pass cannot
				// fire it again.
				if(currentTask.callback != null)
				{
					currentTask.callback.dispatchCode(status);
					currentTask.callback = null;
				}
				// Clearing the parameters and dropping the task lets a new pending request take
				// its place.
				currentTask.params.clear();
				currentTask = null;
			}
		}
	}


	@Override
	public void onSocketOpen()
	{
		Utils.logMessage("AppRoot", "================ WS OPEN ================");
		isLoading = true;
		active = false;
	}
	

	@Override
	public boolean isNetworkAvailable()
	{
		// Any network type other than 0 counts as available.
		return Utils.getNetworkType(getActivity().getApplicationContext()) != 0;
	}
	@Override
	public boolean isQueueBusy()
	{
		boolean isBusy = false;
		// The flag is OR-ed so more busy sources can be added without changing the result for the
		// queue alone.
		isBusy |= commandQueue.isRunning();
		return isBusy;
	}
}
