package jp.co.telteno.kakooyo.canvas.draw;

import android.content.Context;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.BlendModeAction;
import jp.co.telteno.kakooyo.canvas.command.FillCommand;
import jp.co.telteno.kakooyo.canvas.command.LayerAlphaAction;
import jp.co.telteno.kakooyo.canvas.command.MagicWandUndoItem;
import jp.co.telteno.kakooyo.canvas.command.SetLayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command.ShapeSelectionUndoItem;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerBlendModeOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerOpacityOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerProperty;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.Shape;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

	private enum GalleryKind {
		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect;
	}


	public int drawHeight;
	public WeakReference<ToolBar> toolBarRef;

	public BrushStore drawState2 = new BrushStore();
	
	/**
	 * Each call runs one step of the command, chosen by command.step. Steps 1 and 3 only wait for
	 * a callback to increment the step. Only step 4, or a missing sheet or layer at step 2,
	 * reaches commandQueue.finish.
	 */
	private void stepLayerAlpha(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			canvasLifecycle.schedule(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = sheets.current();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			// A missing sheet or layer finishes the command at once. The undo push, the redraw and
			// the tile-cache action are then all skipped.
			if (layer == null) break;

			// アンドゥ情報登録
			{
				LayerOpacityOp op = new LayerOpacityOp();
				op.init(this, sheet.viewId);
				op.layerId = layerId;
				// The old alpha must be read before setAlpha below, so the undo entry restores the
				// previous value and not the new one.
				op.alpha  = layer.alpha;  // Before
				sheet.undoStack.push(op, null);
			}

			// レイヤの画面表示更新
			{
				layer.setAlpha((int)command.getArg(1));
				sheet.redraw((BitmapCanvas)null, (FloatRect)null);
			}

			// The step is advanced to 3 before posting, so a re-entry while the panel callback is
			// pending only waits. The callback then moves the step to 4.
			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					// This runs later on the activity handler, so it reads the current sheet again
					// instead of using the one from step 2.
					Sheet sheet = DrawCanvasView.this.sheets.current();
					int layerId = (int)command.getArg(0);
					sheet.invalidate((FloatRect)null);

					// レイヤー不透明度
					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.update(true);
					}
					command.step++;
				}
			});

			return;
		}
		case 4: {
			// Unlike step 2, this step does not check the sheet for null.
			Sheet sheet = sheets.current();
			int layerId = (int)command.getArg(0);
			int alpha = (int)command.getArg(1);
			LayerAlphaAction action = new LayerAlphaAction();
			action.init(this, sheet.viewId);
			action.layerId = layerId;
			action.alpha = alpha;
			sheet.tileCache.add(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		commandQueue.finish(command);
	}

	/**
	 * Uses the same five-step sequence as stepLayerAlpha, but for a layer surface property. Step 4
	 * reads arg(1) as the value it records.
	 */
	private void stepLayerProperty(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			this.canvasLifecycle.schedule(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = this.sheets.current();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) break;

			// アンドゥ情報登録
			{
				int property = (int)command.getArg(1);
				LayerProperty op = new LayerProperty();
				op.init(this, sheet.viewId);
				op.layerId = layerId;
				op.property  = property;
				sheet.undoStack.push(op, null);
	
				// レイヤの画面表示更新
				layer.surface.setProperty(property);
				sheet.redraw((BitmapCanvas)null, (FloatRect)null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					Sheet sheet = DrawCanvasView.this.sheets.current();
					int layerId = (int)command.getArg(0);
					sheet.invalidate((FloatRect)null);

					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.update(true);
					}
					command.step++;
				}
			});

			return;
		}
		case 4: {
			Sheet sheet = this.sheets.current();
			int layerId = (int)command.getArg(0);
			int alpha = (int)command.getArg(1);
			SetLayerOpacityOp action = new SetLayerOpacityOp();
			action.init(this, sheet.viewId);
			action.layerId = layerId;
			action.property = alpha;
			sheet.tileCache.add(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		commandQueue.finish(command);
	}

	private void stepLayerBlend(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			this.canvasLifecycle.schedule(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
		case 3: {
			return;
		}
		case 2: {
			Sheet sheet = this.sheets.current();
			if (sheet == null) break;
			int layerId = (int)command.getArg(0);
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) break;

			// アンドゥ情報登録
			{
				LayerBlendModeOp op = new LayerBlendModeOp();
				op.init(this, sheet.viewId);
				op.layerId = layerId;
				// The blend mode is captured for undo before it is overwritten from arg(1).
				op.blendMode  = layer.blendMode;
				sheet.undoStack.push(op, null);
	
				// レイヤの画面表示更新
				layer.blendMode = (Layer.BlendMode)command.getArg(1);
				sheet.redraw((BitmapCanvas)null, (FloatRect)null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Sheet sheet = DrawCanvasView.this.sheets.current();
					sheet.invalidate((FloatRect)null);
					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					// A blend change refreshes the whole layer panel, not only the cell for this
					// layer.
					panelLayer.refresh(-1);
					((Command)owner).step++;
				}
			});

			return;
		}
		case 4: {
			Sheet sheet = this.sheets.current();
			int layerId = (int)command.getArg(0);
			Layer.BlendMode blendMode = (Layer.BlendMode)command.getArg(1);
			BlendModeAction action = new BlendModeAction();
			action.init(this, sheet.viewId);
			action.layerId = layerId;
			action.blendMode = blendMode;
			sheet.tileCache.add(this.canvasId, action, null);
			break;
		}
		default:
			return;
		}
		commandQueue.finish(command);
	}

	/**
	 * Input is locked at step 2 and unlocked only at step 8. Until sheet.process and both
	 * progress-view callbacks have run, the user cannot interact. Every case breaks, so only step
	 * 8 finishes the command.
	 */
	private void stepProcessList(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			int lane = 0;
			canvasLifecycle.schedule(lane, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			getBaseManager().setBusy(true);
			String text = getResources().getString(R.string.label_processing);
			command.step++;
			getProgressView().show(text, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			List list = (List)command.getArg(0);
			Sheet sheet = sheets.current();
			command.step++;
			sheet.process(list, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 5: {
			break;
		}
		case 6: {
			Sheet sheet = sheets.current();
			Selection selection = sheet.selection;
			// With a mask, the selection bounds and its encoded preview bitmap are recorded.
			// Without one, a Discard-mode selection item is recorded instead.
			if (selection.hasMask()) {
				MagicWandUndoItem item = new MagicWandUndoItem();
				item.init(this, sheet.viewId);
				item.selection.set(sheet.toRenderRect(selection.bounds));
				item.bitmapData = new SerialBuffer(KKG.encodeBitmap(selection.previewBitmap));
				sheet.tileCache.add(canvasId, item, null);
			}
			else {
				ShapeSelectionUndoItem item = new ShapeSelectionUndoItem();
				item.init(this, sheet.viewId);
				item.mode = Selection.SelectMode.Discard;
				sheet.tileCache.add(canvasId, item, null);
			}

			command.step++;
			getProgressView().hide(new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 7: {
			break;
		}
		case 8: {
			// 選択ペインを表示
			List<PanelCtrl.PanelType> panelTypes = new ArrayList<>();
			panelTypes.add(PanelCtrl.PanelType.Select);
			getPanelCtrl().changeLayout(panelTypes, null);

			// 操作不能解除
			getBaseManager().setBusy(false);
			
			commandQueue.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Toggles the "FlipPnl" preference between two panel-layout changes. The first runs with
	 * editMode Full and the second with None. Input stays locked from step 0 to step 6.
	 */
	private void stepFlipPanel(final Command command) {
		switch (command.step) {
		case 0: {
			// 操作不能設定
			getBaseManager().setBusy(true);
			editMode = CanvasView.EditMode.Full;

			command.step++;
			getPanelCtrl().changeLayout(null, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			// 左右反転フラグ設定
			Context context = getActivity().getApplicationContext();
			boolean isFlip = Preferences.getBoolean(context, "FlipPnl");
			isFlip = !isFlip;
			// The flipped value is committed before the posted setLayout runs.
			Preferences.putBoolean(context, "FlipPnl", isFlip);
			Preferences.commit(context);

			// 表示更新
			command.step++;
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					DrawCanvasView.this.getPanelCtrl().setLayout(null);
					DrawCanvasView.this.getPanelCtrl().updatePanelStates((List)null, -1);
					((Command)owner).step++;
				}
			});
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			editMode = CanvasView.EditMode.None;
			command.step++;
			getPanelCtrl().changeLayout(null, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 5: {
			break;
		}
		case 6: {
			getBaseManager().setBusy(false);
			commandQueue.finish(command);
			break;
		}
		}
	}

	/**
	 * Steps 2 and 4 do the work, and odd steps wait for a callback. A missing layer or an
	 * off-canvas shape adds 2, which jumps to step 4. That skips the undo entry and the panel
	 * update, but the selection animation still starts and the command still finishes.
	 */
	private void stepAddShape(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			canvasLifecycle.schedule(0, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			break;
		}
		case 1: {
			break;
		}
		case 2: {
			// Any shape edit in progress is ended before the new shape is drawn.
			drawState.end();
			int layerId = (int)command.getArg(0);
			Shape.ShapeType shapeType = (Shape.ShapeType)command.getArg(1);
			int color = (int)command.getArg(2);
			float size = (float)command.getArg(3);
			List list = (List)command.getArg(4);
			Sheet sheet = this.sheets.current();

			// レイヤー取得
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) {
				command.step += 2;
				break;
			}

			// BBoxを求めてキャンバス範囲で切り取る
			FloatRect bbox = this.getBaseManager().shapeDrawer.computeBounds(null, shapeType, size, color, list, true);
			// The bounds are clipped to the render area. For example, bbox (-10,-10,50,50) on a
			// 100x100 render gives clip (0,0,50,50).
			FloatRect clip = new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height).intersect(bbox);
			if (clip.isEmpty()) {
				command.step += 2;
				break;
			}

			// アンドゥ情報登録(レイヤーコピー)
			{
				LayerPasteOp op = new LayerPasteOp();
				op.init(this, sheet.viewId);
				// The layer pixels under the clip are captured before prepare and commit change
				// them, so undo restores the shape's area.
				op.capture(layer.renderReso, layer.surface.getBitmap(), clip);
				sheet.undoStack.push(op, null);
			}

			// レイヤーに書き込み
			layer.prepare(BrushSettings3.ToolType.Shape, 255);

			bbox = this.getBaseManager().shapeDrawer.computeBounds(sheet.maskCanvas.getBitmap(), shapeType, size, color, list, true);
			sheet.selection.clear();
			// The drawn shape becomes the new selection, replacing the old one.
			sheet.selection.set(sheet.maskCanvas.getBitmap(), false,  bbox);  // 選択範囲を設定
			layer.commit(sheet.toRenderRect(bbox), false);
			sheet.redraw(null, clip);
			sheet.invalidate((FloatRect)null);

			{
				FillCommand op = new FillCommand();
				op.init(this, sheet.viewId);
				op.layerId = layerId;
				op.fillType = shapeType;
				op.pattern.set(new ArgbColor(color));
				// Points go into a new list and are converted to render coordinates for the
				// tile-cache record.
				op.points = new ArrayList<>(list);
				for (int i = 0; i < op.points.size(); i++) {
					sheet.toRenderPoint(op.points.get(i));
				}
				// Rounded to the nearest whole number, so a render-space length of 2.6 becomes 3.
				op.size = Math.round(sheet.toRenderLength(size));
				sheet.tileCache.add(this.canvasId, op, null);
			}

			command.step++;

			// レイヤパネルの表示更新
			new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					Command command = (Command)owner;
					int layerId = (int)command.getArg(0);

					PanelLayer panelLayer = (PanelLayer)DrawCanvasView.this.getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
					PanelLayerGridCell grid = panelLayer.getGrid().findCell(layerId);
					if (grid != null) {
						grid.update(true);
					}
					command.step++;
				}
			});

			break;
		}
		case 3: {
			break;
		}
		case 4: {
			// 選択範囲の枠アニメーション開始
			Sheet sheet = this.sheets.current();
			sheet.selection.animated = true;
			commandQueue.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A missing layer or an off-canvas curve sets the step to 10. The next call then ends the draw
	 * state and finishes the command.
	 */
	private void stepEditCurve(final Command command) {
		switch (command.step) {
		case 0: {
			command.step++;
			canvasLifecycle.schedule(0, new CallbackHolder(command) {
				@Override
				public void handle(Object owner) {
					((Command)owner).step++;
				}
			});
			return;
		}
		case 1:
			return;
		case 2: {
			// 曲線編集を行う
			int layerId = (int)command.getArg(0);
			int color = (int)command.getArg(1);
			float size = (float)command.getArg(2);
			List list = (List)command.getArg(3);
			Sheet sheet = sheets.current();

			// レイヤー取得
			Layer layer = sheet.findLayerById(layerId);
			if (layer == null) {
				command.step = 10;
				return;
			}

			// BBoxを求めてキャンバス範囲で切り取る
			FloatRect bbox = getBaseManager().shapeDrawer.computeBounds(null, Shape.ShapeType.Curve, size, color, list, true);
			FloatRect clip = new FloatRect(0.0F, 0.0F, sheet.renderReso.width, sheet.renderReso.height).intersect(bbox);
			if (clip.isEmpty()) {
				command.step = 10;
				return;
			}
			// The curve is loaded into drawState.shape for interactive editing.
			Shape shape = drawState.shape;
			shape.mode = Shape.EditMode.EditCurve;
			shape.shapeType = Shape.ShapeType.Curve;
			shape.size = size;
			shape.color = color;
			shape.layerId = layerId;
			shape.points = new ArrayList<>(list);

			drawState.begin();
			getBinderDoc().refresh(null);
			editTarget = CanvasView.EditTarget.EditCurve;
			// On success the command finishes here, while drawState stays begun and editTarget
			// stays EditCurve. Step 10 is reached only through the early exits above.
			break;
		}
		case 10: {
			// 処理完了
			drawState.end();
			getBinderDoc().refresh(null);

			// 選択範囲の枠アニメーション開始
			Sheet sheet = sheets.current();
			sheet.selection.animated = true;
			break;
		}
		default:
			return;
		}
		commandQueue.finish(command);
	}

}
