package jp.co.telteno.kakooyo.canvas.draw;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabMid;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

/**
 * 	お絵かき画面
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener,
												  	 SelectionListener,
												  	 ColChooserListener,
												  	 RefreshListener{

	public WeakReference<ToolBar> toolBarRef;
	public int status;
	public boolean dirty;
	private boolean active;
	private Timer timer;
	public BrushStore drawState2 = new BrushStore();

	private enum GalleryKind{
		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect,
	}

	private enum DrawCommand
	{
		OpenCanvas,
		CloseCanvas,
		SetCurrentTool,
		OpenToolBar,
		CloseToolBar,
		SelectLayer,
		AddLayer,
		MergeLayer,
		DeleteLayer,
		LaunchGallery,
		AddMaterialCameraRoll,
		DeleteMaterial,
		BeginPlaceMaterial,
		EndPlaceMaterial,
		BeginPlaceImage,
		EndPlaceImage,
		ActiveLayer,
		AlphaLayer,
		FlipLayer,
		BlendLayer,
		SelectLasso,
		FlipPanel,
		DrawShape,
		BeginEditCurve,
		BeginCopyLayer,
		EndCopyLayer,
		ClearLayer,
		DiscardSelect,
		SetDrawResPalette,
		SetDrawResBrush,
		AddPalette,
		AddBrush,
		OpenOption,
		FinishOnlineResume,
		OrderLayer,
		DeleteBrush,
		OrderBrush,
		DeletePalette,
		OrderPalette,
		UndoExec,
		ConfirmClose,
		AutoSave,
		SeedFill,
		SelectMagicWand,
		ReferenceClipLayer,
		;

		/**
		 * The code is the ordinal plus 100, so the order of the constants is the wire value:
		 * DeleteLayer (ordinal 8) is 108 and OrderLayer (ordinal 34) is 134. Adding constants only
		 * at the end keeps existing codes stable.
		 */
		public static int toCode(DrawCommand command){
			return command.ordinal() + 100;
		}

		/**
		 * Codes outside 100 to 199 give null, so commands that belong to other command sets pass
		 * through the switch in onReceiveCommand untouched.
		 */
		public static DrawCommand fromCode(int code){
			if(100<=code && code<200){
				return values()[code - 100];
			}
			return null;
		}
	};

	@Override
	public void toggleMaterialPanel(PanelTabMid detailTab){
		// User actions are dropped while earlier work is pending, so queued commands are not
		// interleaved.
		if(hasPendingWork() == true){
			return;
		}
			
		List<PanelType> layout = new ArrayList<PanelType>();
		PanelBase panelMaterial = getPanelCtrl().findPanel(PanelType.Material);
		// Visibility is flipped before the layout is built. The panel goes into the layout for
		// both open and close, so changeLayout applies either change.
		panelMaterial.visible = !panelMaterial.visible;
		layout.add(PanelType.Material);

		if(panelMaterial.visible == true){
			// オープンのときのパネルルール
			showPanel(PanelType.Material, layout);
		}

		getPanelCtrl().changeLayout(layout, null);
	}

	@Override
	public void onTranscribeLayer(PanelLayer panel){
		if(hasPendingWork() == true){
			return;
		}
		Sheet sheet = sheets.getCurrentSheet();
		if(sheet != null){
			Layer layer = sheets.getCurrentLayer();
			if(layer != null){
				// Works on the pair layers of the current layer, not the layer alone.
				onLayerToggle(sheet.getPairLayers(layer.layerIndex), true, false);
			}
		}
	}


	@Override
	public void destroy() {
		Utils.logMessage("DrawCanvasView", "destroy");
		// Brush slots and the timer are released before the base class tears down.
		drawState2.clearSlots();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		super.destroy();
	}

	// レイヤー順序変更
	public void postOrderLayer(int dest, int src) {
		// Arguments go in as dest then src, and the OrderLayer handler reads them in that order.
		Command command = Command.create(DrawCommand.toCode(DrawCommand.OrderLayer));
		command.addArg(Integer.valueOf(dest));
		command.addArg(Integer.valueOf(src));
		messageQueue.enqueue(command);
	}

	@Override
	public void toggleChatPanel(PanelTabMid detailTab){
		if(hasPendingWork() == true){
			return;
		}
			
		List<PanelType> layout = new ArrayList<PanelType>();
		PanelBase panelChat = getPanelCtrl().findPanel(PanelType.Chat);
		// Same flip-then-layout order as the material panel.
		panelChat.visible = !panelChat.visible;
		layout.add(PanelType.Chat);

		if(panelChat.visible == true){
			// オープンのときのパネルルール
			showPanel(PanelType.Chat, layout);
		}

		getPanelCtrl().changeLayout(layout, null);
	}

	@Override
	public void onLayerDelete(PanelLayer panel){
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getCurrentLayer();
		if(layer != null){
			postDeleteLayer(layer.layerIndex);
		}
	}

	@Override
	public void pause(){
		// Tool and panel state are saved only when the view is active.
		if(active == true){
			toolSet.release();
			
			getPanelCtrl().savePanelVisibility();
		}

		super.pause();
	}

	@Override
	public void onLayerVisibilityToggle(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getCurrentLayer();
		if(layer != null){
			sendReferenceClipLayer(layer.layerIndex, !layer.dirty);
		}
	}

	@Override
	public void onLayerMerge(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Sheet sheet = sheets.getCurrentSheet();
		if(sheet != null){
			// Only visible layers take part in the merge. last marks this as the final step of the
			// operation.
			int[] idList = sheet.getVisibleLayerIds();
			boolean last = true;
			onLayerToggle(idList, true, last);
		}
	}

	// レイヤーの削除
	public void postDeleteLayer(int id) {
		Command command = Command.create(DrawCommand.toCode(DrawCommand.DeleteLayer));
		command.addArg(Integer.valueOf(id));
		messageQueue.enqueue(command);
	}

	@Override
	public void onLayerClear(PanelLayer panel) {
		if(hasPendingWork() == true){
			return;
		}
			
		Layer layer = sheets.getCurrentLayer();
		if(layer != null){
			boolean last = true;
			sendClearLayer(layer.layerIndex, null, last);
		}
	}

	@Override
	public boolean onBackKey() {
		// Back is handled in priority order: base class, open tool bar, active edit, open side
		// panels, then close confirmation. It always reports the key as consumed.
		if (super.onBackKey()) {
			return true;
		}

		if (toolBarRef.get().isShown())
		{
			selectTool(null);
			return true;
		}
		if (editTarget != EditTarget.None) {
			switch (editTarget) {
			case CutLayer:
			case CopyLayer:
				sendEndCopyLayer(false);
				break;
			case TranscriptionMaterial:
				sendPlaceMaterialEvent(false);
				break;
			case TranscriptionImage:
				sendEndPlaceImage(false);
				break;
			// Curve editing is undone directly here rather than through a queued command, and
			// editTarget is reset by hand.
			case EditCurve:
				drawState.finish();
				getBinderDoc().setCurve(null);
				Sheet sheet = sheets.getCurrentSheet();
				if( sheet != null ){
					sheet.selection.ended = true;
				}
				editTarget = EditTarget.None;
				break;
			default:
				break;
			}
			return true;
		}

		// Panels are only collapsed when no modal is up. A single back press closes every listed
		// visible panel at once.
		if (!getActivity().modal) {
			PanelType[] pp = {
				PanelType.ColChooser,
				PanelType.ColChooserFS,
				PanelType.Chat,
			};
			List<PanelType> layout = new ArrayList<PanelType>();
			for(int i=0;i<pp.length;i++){
				PanelBase panel = getPanelCtrl().findPanel(pp[i]);
				if(panel != null && panel.visible == true){
					panel.visible = false;
					layout.add(pp[i]);
				}
			}
			if(layout.size() != 0){
				getPanelCtrl().changeLayout(layout, null);
				return true;
			}
		}

		sendConfirmClose();
		return true;
	}
	
	@Override
	public boolean onMenuKey() {
		if (super.onMenuKey()) {
			return true;
		}
		
		// False is returned only under a modal, leaving the key to the default handling.
		if (getActivity().modal) {
			return false;
		}

		if (toolBarRef.get().isShown())
		{
			return true;
		}
		// During an edit the key is swallowed, so the option menu cannot open over it.
		if (editTarget != EditTarget.None) {
			return true;
		}
		sendOpenOption();
		return true;
	}

	@Override
	public void onReceiverRemoved() {
		Utils.logMessage("DrawCanvasView", "!!!!!!!!!!!!!!!! RECEIVER REMOVE FINISH!! !!!!!!!!!!!!!!!!");
		// The resume is sent only in live drawing with unsent changes. Clearing dirty keeps a
		// second removal from sending it again.
		if (canvasMode == CanvasMode.DrawLive && dirty) {
			sendFinishOnlineResume();
			dirty = false;
		}
	}
	
	@Override
	public void onReceiveCommand() {
		super.onReceiveCommand();
		onShowStart();

		refreshToolBar();

		// キュー先頭のコマンド受信、処理
		Command command = messageQueue.peek(0);
		if (command != null) {
			DrawCommand commandCode = DrawCommand.fromCode(command.code);
			if (commandCode != null) {
				// Dispatch follows the enum constant only; the handler invoked for each constant
				// is the one listed here, whatever its name.
				switch (commandCode) {
					case OpenCanvas:
						runLaunchStep(command);
						break;

					case CloseCanvas:
						runEndStep(command);
						break;

					case SetCurrentTool:
						runClosePopupStep(command);
						break;

					case OpenToolBar:
						runAddSheetStep(command);
						break;
						
					case CloseToolBar:
						runCompositeSheetStep(command);
						break;

					case SelectLayer:
						runAddFollowStep(command);
						break;

					// レイヤー・グループ 追加
					case AddLayer:
						runRemoveFollowStep(command);
						break;

					// 統合
					case MergeLayer:
						runAddHeartStep(command);
						break;
					
					// 削除
					case DeleteLayer:
						runShareCanvasStep(command);
						break;
						
					case LaunchGallery:
						runUpdateWatcherStep(command);
						break;

					// 素材追加（カメラロールから）
					case AddMaterialCameraRoll:
						runLoadCommentStep(command);
						break;

					case DeleteMaterial:
						runSendCommentStep(command);
						break;

					case BeginPlaceMaterial:
						runDeleteCommentStep(command);
						break;

					case EndPlaceMaterial:
						runAddChatStep(command);
						break;
						
					case BeginPlaceImage:
						runToggleFollowStep(command);
						break;

					case EndPlaceImage:
						runExtendCanvasStep(command);
						break;

					case ActiveLayer:
						runRelaunchStep(command);
						break;
						
					case AlphaLayer:
						runToggleChatPlayerStep(command);
						break;
						
					case FlipLayer:
						runBlockUserStep(command);
						break;
						
					case BlendLayer:
						runToggleChatCellStep(command);
						break;
						
					case SelectLasso:
						stepProcessList(command);
						break;
						
					case FlipPanel:
						stepFlipPanel(command);
						break;
						
					case DrawShape:
						stepAddShape(command);
						break;

					case BeginEditCurve:
						stepEditCurve(command);
						break;

					case BeginCopyLayer:
						stepPlaceModal(command);
						break;
							
					case EndCopyLayer:
						stepCopyOrCutLayer(command);
						break;

					case ClearLayer:
						stepAddLayerItem(command);
						break;

					case DiscardSelect:
						stepDiscardSelection(command);
						break;

					case SetDrawResPalette:
						stepApplyPreset(command);
						break;

					case SetDrawResBrush:
						stepApplyMaterial(command);
						break;

					case AddPalette:
						stepCreatePalettePreset(command);
						break;

					case AddBrush:
						stepCreateBrush(command);
						break;

					case OpenOption:
						stepShowMenu(command);
						break;

					case FinishOnlineResume:
						stepResetLayer(command);
						break;

					case OrderLayer:
						stepLayerMove(command);
						break;

					case DeleteBrush:
						stepBrushRemove(command);
						break;

					case OrderBrush:
						stepBrushInsert(command);
						break;

					case DeletePalette:
						stepPaletteRemove(command);
						break;

					case OrderPalette:
						stepPaletteUpdate(command);
						break;

					case UndoExec:
						stepAutoSave(command);
						break;

					case ConfirmClose:
						stepCloseConfirm(command);
						break;

					case AutoSave:
						advanceSaveSequence(command, false);
						break;

					case SeedFill:
						stepFillDraw(command);
						break;

					case SelectMagicWand:
						stepSelectMagicWand(command);
						break;

					case ReferenceClipLayer:
						stepReferenceClipLayer(command);
						break;
				}
			}
		}
		else{
			onShowEnd();
		}
	}
}
