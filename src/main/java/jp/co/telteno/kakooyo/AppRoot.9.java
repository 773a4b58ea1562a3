package jp.co.telteno.kakooyo;

import android.content.Context;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;
import java.util.Random;
import jp.co.telteno.kakooyo.ReceiverJob.Source;
import jp.co.telteno.kakooyo.ServerConfigs.CanvasSource;
import jp.co.telteno.kakooyo.ServerConfigs.ImageSource;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.Brush.ToolType;
import jp.co.telteno.kakooyo.model.CanvasFilter;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.MaterialLoader.Category;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.service.ApiListener;
import jp.co.telteno.kakooyo.service.ItemStore;
import jp.co.telteno.kakooyo.service.SocketError;
import jp.co.telteno.kakooyo.service.SocketMessage;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG.DecodeMode;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.LayerManager.FilterMode;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;

/**
 * Central session object. It queues work as commands on one runner thread, owns the socket session
 * and helper components, and reaches the activity through a weakly held view.
 */
public class AppRoot extends BaseSession implements ApiListener {

	public ServerConfigs.QualityMode priority = ServerConfigs.QualityMode.Low;
	
	private jp.co.telteno.kakooyo.command.Command currentTask;

	public boolean isLoading;
	public boolean active;
	
	private WeakReference<ViewBase> viewRef;

	public CommandRunner commandQueue = new CommandRunner();
	public HttpCtrl api = new HttpCtrl();
	
	public ThumbLoader canvasFiles = new ThumbLoader();

	public CanvasClient brushLoader = new CanvasClient();

	private KakooyoDatabase blockStore = new KakooyoDatabase();

	public AccountInfo accountManager = new AccountInfo();

	private jp.co.telteno.kakooyo.command.Command pendingTask;
	
	public BrushEngine itemQueue = new BrushEngine();


	public LayerManager materialLoader = new LayerManager();

	public int appMode;
	public ItemStore session;
	
	public ReceiverJob itemGroup = new ReceiverJob();
	public Random random = new Random();

	
	public boolean busy;
	public int busyDepth;
	
	private void handleOpenSocket( final jp.co.telteno.kakooyo.command.Command cmd ){
		switch( cmd.step ){
		case 0:
			{
				String wsUrl = (String)cmd.getArg( 0 );

				// Any previous session is closed first, so at most one socket is live and its
				// listener stops calling back into this object.
				if( session != null ){
					session.close();
					session = null;
				}

				URI wsUri = null;

				try {
					wsUri = new URI( wsUrl );
				}
				catch (Exception e) {

					if( cmd.callback != null ){
						cmd.callback.onResult(false);
					}
					commandQueue.finish(cmd);
					return;
				}

				session = new ItemStore( wsUri );
				session.setListener( this );
				session.connect();
				
				// The start time is stored in the command's params because step 1 runs as a
				// separate pass and has to read it back.
				long msec = System.currentTimeMillis();
				cmd.params.putLong( "time", msec);
				++cmd.step;
			}
			break;
			
		case 1:
			// The only success signal is isLoading becoming true. Until it does or the timeout
			// passes, the command stays at step 1 unfinished and this case just returns.
			if( isLoading ){
				if( cmd.callback != null ){
					cmd.callback.onResult(true);
				}
				commandQueue.finish(cmd);
				break;
			}
			
			
			long bgn_msec = cmd.params.getLong( "time" );
			
			long now_msec = System.currentTimeMillis();
			
			// 接続待ちのタイムアウト
			if( now_msec > bgn_msec + 10000 ){

				if( cmd.callback != null ){
					cmd.callback.onResult(false);
				}
				commandQueue.finish(cmd);
			}
			break;
		}

		

	}

	private void handleCloseSocket( final jp.co.telteno.kakooyo.command.Command cmd ){
		switch( cmd.step ){
		case 0:
			if( session != null ){
				session.close();
				session = null;
			}

			// Closing reports through onComplete, never onResult, and finishes even when no
			// session was open.
			if( cmd.callback != null ){
				cmd.callback.onComplete();
			}
			commandQueue.finish(cmd);
			break;
		}
	}

	private void handleRefreshMaterials( final jp.co.telteno.kakooyo.command.Command cmd ){
		
		switch( cmd.step ){
		case 0:
			List<MaterialLoader> materials = (List<MaterialLoader>)cmd.getArg( 0 );
			Category category = (Category)cmd.getArg( 1 );
			
			// The given list is saved first and the category is then read back from the store. The
			// loader therefore gets every stored item of that category, not only the ones passed
			// in.
			blockStore.saveMaterials(materials);
			
			// A null category passes a null key to the query.
			String categoryKey = category != null ? category.key : null;

			List<MaterialLoader> items = blockStore.queryMaterials( null, categoryKey );
			
			// The view must be attached and alive, since getActivity goes through it.
			Context context = getActivity().getApplicationContext();

			materialLoader.setItems(context, items, category, false);
			
			if( cmd.callback != null ){
				cmd.callback.onComplete();
			}
			commandQueue.finish(cmd);
			break;
		
		}

	}

	/**
	 * The result is always 5 or 10. Only DrawLocal in Full priority on a double-density or
	 * TwitterHeader canvas gives 5 there. Full with any other canvas type falls through to 10.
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
	 * attachView must run first, or viewRef is null and this throws. Once the view is collected it
	 * returns null, and callers that dereference it will throw.
	 */
	public ViewBase getView(){
		return viewRef.get();
	}

	/**
	 * A registered loader is tried first. Only when none matches is the disk cache
	 * material_cache/<category key>/<identifier>/<brushName> searched. Returns null when nothing
	 * is found.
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

				// A failure to close the stream is ignored, and the decoded bitmap is still
				// returned.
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

			// A null category searches every category before Max. When several match, each later
			// match replaces the bitmap, so the last one wins.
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


	@Override
	public void onSocketClosed(int code) {

		Utils.logMessage("AppRoot", "================ WS CLOSE(" + code + ") ================");

		// The view is told before isLoading is cleared.
		getView().onWsClose(code);

		isLoading = false;
	}

	public void loadCanvasList(int limit, int userId, CanvasFilter tag, boolean isCommentRequired, CallbackHolder callback)
	{
		// Arguments are read back by index, so the order of addArg calls is part of each command's
		// contract. The same holds for every posting method below.
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadCanvasList.ordinal());
		cmd.addArg(limit);
		cmd.addArg(userId);
		cmd.addArg(tag);
		cmd.addArg(isCommentRequired);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}

	public void showAppVerAlert( int latestVer, int minSupportedVer, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.AppVerAlert.ordinal());
		cmd.addArg(latestVer);
		cmd.addArg(minSupportedVer );

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}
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

	public void createOnlineCanvas( final String canvasName, final int width, final int height, final int format, final String[] brushNames, final boolean enableShareComment, StateRecord stargazeBegin, final boolean enableWatch, final boolean enableChat, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.CreateOnlineCanvas.ordinal() );

		cmd.addArg(canvasName);
		cmd.addArg(width);
		cmd.addArg(height);
		cmd.addArg(format);
		cmd.addArg(brushNames);
		cmd.addArg(enableShareComment);
		cmd.addArg( stargazeBegin );
		cmd.addArg( enableWatch );
		cmd.addArg( enableChat );
		cmd.callback = callback;

		commandQueue.post(cmd);
	}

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

	public void loadAccount( final String userId, boolean isLocal, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.LoadAccount.ordinal());
		cmd.addArg(userId);
		cmd.addArg(isLocal);

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void getCanvasRec( List<String> canvasId, String siteId, String sourceUrl, int retrieveMask, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.GetCanvasRec.ordinal() );

		cmd.addArg( canvasId );
		cmd.addArg( siteId );
		cmd.addArg( sourceUrl );
		cmd.addArg( retrieveMask );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void deleteCanvasRec( List<String> ids, String method, String brushType, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.DeleteCanvasRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( method );
		cmd.addArg( brushType );

		cmd.callback = callback;

		commandQueue.post(cmd);
	}

	public void deleteBrushRec( List<String> ids, ToolType typeName, List<String> tags, CallbackHolder callback )
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create( CommandType.DeleteBrushRec.ordinal() );

		cmd.addArg( ids );
		cmd.addArg( typeName );
		cmd.addArg( tags );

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

		// Index 0 is the material list and index 1 the category. handleRefreshMaterials reads them
		// in that order.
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
	 * Every helper is given this object as owner before the command thread starts. Commands
	 * already posted therefore start running only after setup.
	 */
	public void attachView( ViewBase view ){
		viewRef = new WeakReference<ViewBase>(view);

		api.start(this);

		canvasFiles.setOwner(this);

		blockStore.openDatabase( this );

		itemQueue.setHost(this);
		brushLoader.setSession( this );

		itemGroup.setOwner(this);
		


		commandQueue.setThreadName( "AppRoot Thread" );
		commandQueue.startThread();
		
		// Seeded from the clock on each attach.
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
	 * Writes to the same material_cache/<category key>/<identifier> layout that loadMaterial
	 * reads.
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

		// An existing identifier directory counts as already cached, and nothing in it is
		// rewritten.
		if( FileUtil.fileExists( pathbuf.toString() ) ){
			return;
		}

		FileUtil.makeDirectory( pathbuf.toString() );

		// A null or empty buffer skips its file, so a cached material can hold any subset of the
		// three files.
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

	@Override
	public void onSocketError(SocketError error) {

		Utils.logDebug("AppRoot", "================ WS ERROR ================");
		Utils.logDebug("AppRoot", error.getMessage() );

		// The error is shown through the view. It dereferences getView, so the view must still be
		// attached.
		active = true;
		getView().showError( Source.Socket );
	}

	@Override
	public void onSocketMessage(SocketMessage message) {

		byte[] data = message.getData();

		Utils.logMessage("AppRoot", "================ WS MESSAGE ================");
		Utils.saveBytes("AppRoot", data );

		// Messages that arrive while the view is suspended are logged and discarded, not buffered.
		if( !getView().isSuspended() ){
			itemGroup.receive(data);
		}
		else{
			Utils.logMessage("AppRoot","   ->drop");
		}
	}

	/**
	 * This command carries no callback.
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
	 * The command is only held in currentTask, never posted. A second call replaces the first.
	 */
	public void setPendingCommand( PropertyBag props, CallbackHolder callback ){
		currentTask = new jp.co.telteno.kakooyo.command.Command();
		currentTask.addArg(props);
		currentTask.callback = callback;
	}

	/**
	 * Has effect only on pads. Setting busy also resets the capture depth to 0, so nesting counted
	 * by adjustBusyDepth restarts.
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
	 * Each path is removed recursively and, if asked, recreated as an empty directory at the same
	 * path.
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

	public ActivityBase getActivity() {
		return getView().getActivity();
	}

	/**
	 * The value is applied as thread priority to both the command runner and the HTTP controller.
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
	 * Has effect only on pads, and does nothing while setBusy holds the lock. Orientation locks
	 * when depth goes from 0 to 1 and unlocks when it comes back to 0. With two begins and two
	 * ends, the lock comes at the first begin and the unlock at the second end.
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

	public void verifyAccessToken(boolean isVerifyCredentials, CallbackHolder callback)
	{
		jp.co.telteno.kakooyo.command.Command cmd = jp.co.telteno.kakooyo.command.Command.create(CommandType.VerifyAccessToken.ordinal());
		cmd.addArg(isVerifyCredentials);

		cmd.callback = callback;

		commandQueue.post(cmd);		
	}


	public void destroy() {
		Utils.logMessage("AppRoot", "destroy");

		// The command thread is stopped before the helpers it drives are torn down.
		commandQueue.stopThread();
		api.stop();
		canvasFiles.onShow3();
		blockStore.closeDatabase();
		itemQueue.reset();
		accountManager.destroy();
	}


}
