package jp.co.telteno.kakooyo.canvas.draw;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.SelectionHandles;
import jp.co.telteno.kakooyo.canvas.draw.placemodal.PlaceModal;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.CopyLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.MoveLayerWithOffset;
import jp.co.telteno.kakooyo.canvas.command.RegionTransformAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.PasteLayerAction;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;
import jp.co.telteno.kakooyo.view.KKToastView;

public class DrawCanvasView extends CanvasView implements
		CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

	private enum GalleryKind {
		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect,
	}

	private static final int[] DEFAULT_SIZES = new int[] { 5, 1 };

	public WeakReference<ToolBar> toolBarRef;
	public int mode;

	private Timer timer;
	private long autoSaveTime;
	private long lastAutoSaveTime;
	private long lastActionTime;
	private int autoSaveIntervalMinutes;
	private int lastLeftMinutes;

	/**
	 * Each step either does work and moves cmd.step on, or waits. Odd steps (1, 3, 5, 7) do
	 * nothing until an async callback bumps the step, so the queue keeps polling without running a
	 * stage twice.
	 */
	private void stepPlaceModal(final Command cmd) {

		switch (cmd.step) {
			case 0:
				cmd.step += 1;
				this.canvasLifecycle.schedule(0, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 1:
				break;
			case 2: {
				Sheet sheet = this.sheets.getCurrentSheet();
				sheet.selection.animated = false;
				sheet.selection.drawOutline(new Path());
				sheet.setClipRect(null);
				this.editMode = EditMode.Full;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			}
			case 3:
				break;
			case 4:
				cmd.step += 1;
				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						int id = (int) cmd.getArg(0);
						FloatRect rect = (FloatRect) cmd.getArg(1);

						LayoutInflater inflater = getActivity().getLayoutInflater();
						PlaceModal modal = (PlaceModal) inflater.inflate(R.layout.place_modal, null);

						modal.init(asDrawCanvas());
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						paneRef.get().addView(modal, params);
						placeModalRef = new WeakReference<PlaceModal>(modal);
						modal.setVisibility(View.INVISIBLE);

						StampItem item = new StampItem();
						item.bounds.set(rect);
						item.offset.set(rect);

						Sheet sheet = sheets.getCurrentSheet();
						Layer layer = sheet.findLayerById(id);

						item.visible = true;
						item.alpha = layer.alpha;
						item.zIndex = id;

						Bitmap mask = null;
						FloatPoint maskOffset = null;

						// 選択範囲があれば手を加える。
						if (sheet.selection.hasSelection()) {
							mask = sheet.selection.previewBitmap;
							maskOffset = new FloatPoint();
							// The mask offset is the selection origin relative to the cropped
							// rect. For example, selection left 120 and rect left 100 give x = 20;
							// truncate() drops any fraction before cropping.
							maskOffset.x = sheet.selection.bounds.left - rect.left;
							maskOffset.y = sheet.selection.bounds.top - rect.top;
							maskOffset.truncate();
						}

						// 選択範囲形状でクリップ
						Bitmap bitmap = KKG.cropWithMask(layer.surface.getBitmap(), rect, mask, maskOffset);
						item.bitmap = bitmap;

						resourceManager.setItem(item);
						resourceManager.commit();

						getBinderDoc().refresh(null);
						modal.syncSliders();

						boolean cut = (boolean) cmd.getArg(2);

						if (cut) {
							// 範囲だけ切り抜き。
							sheet.backupLayer(id);
							sheet.clearLayerArea(id, null, false);
						}

						cmd.step += 1;
					}
				});
				break;
			case 5:
				break;
			case 6:
				// Polls until the modal has been laid out. syncSliders() and showing the modal
				// need a measured width, so the step does not advance while the width is 0.
				if (this.placeModalRef.get().getWidth() == 0) {
					return;
				}

				cmd.step += 1;
				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						placeModalRef.get().syncSliders();
						placeModalRef.get().setVisibility(View.VISIBLE);

						boolean cut = (boolean) cmd.getArg(2);

						if (cut) {
							// 残りのクリッピングパスを復旧。
							Sheet sheet = sheets.getCurrentSheet();
							sheet.drawComposite(null, null);
							sheet.setClipRect(null);
						}

						cmd.step += 1;
					}
				});
				break;
			case 7:
				break;
			case 8:
				boolean cut = (boolean) cmd.getArg(2);
				// editTarget is set only after the modal is shown, so cancel() and confirm() pick
				// the matching end path once the queue resumes.
				this.editTarget = !cut ? EditTarget.CopyLayer : EditTarget.CutLayer;
				this.commandQueue.resume(cmd);
				break;
		}
	}

	/**
	 * Steps 0–16 finish the edit. Steps 100–104 abandon it, restore a cut layer from its backup
	 * and remove the modal. Both paths end in the shared cleanup at 16/104.
	 */
	private void stepCopyOrCutLayer(Command cmd) {
		switch (cmd.step) {
			case 0: {
				this.getBaseManager().setBusy(true);

				boolean cut = (boolean) cmd.getArg(0);

				// When arg 0 is false, skip straight to the abandon path.
				if (!cut) {
					cmd.step = 100;
				} else {
					StampItem item = this.resourceManager.item;
					Sheet sheet = this.sheets.getCurrentSheet();

					FloatRect rect = new FloatRect(0.0f, 0.0f, sheet.renderReso.width, sheet.renderReso.height);

					// A placement lying entirely outside the render area asks for confirmation
					// before anything is written.
					if (rect.intersect(item.bounds).isEmpty()) {
						PropertyBag bag = new PropertyBag();
						bag.putInt("body_rid", R.string.alert_body_copy_layer_outside);
						bag.putInt("ok_rid", R.string.label_ok);
						bag.putInt("cancel_rid", R.string.label_cancel);
						bag.putBoolean("cancelable", false);

						cmd.step += 1;
						this.getBaseManager().showDialog(bag, new CallbackHolder(cmd) {
							@Override
                            public void handleCode(int code, Object arg) {
								Command cmd = (Command) arg;
								// Code 1 jumps to step 10, which closes the edit without creating
								// a new layer. Any other code clears busy and resumes the queue.
								if (code == 1) {
									new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
										@Override
										public void handle(Object arg) {
											Command cmd = (Command) arg;

											getPlaceModal().setVisibility(View.INVISIBLE);

											// コピーはレイヤーの選択を解除しない。
											if (editTarget == EditTarget.CutLayer) {
												PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
												StampItem item = resourceManager.item;
												PanelLayerGridCell cell = panel.getGrid().getCell(item.zIndex);

												if (cell != null) {
													cell.setSelected(true);
												}
											}

											cmd.step = 10;
										}
									});
								}
								else {
									getBaseManager().setBusy(false);
									commandQueue.resume(cmd);
								}
							}
						});
						break;
					} else {
						// Skips the dialog-wait step 1. The return leaves step 2 for the next
						// poll.
						cmd.step += 2;
						return;
					}
				}
				break;
			}
			case 1:
				break;
			case 2: {
				StampItem item = this.resourceManager.item;
				Sheet sheet = this.sheets.getCurrentSheet();
				Layer layer = sheet.findLayerById(item.zIndex);

				// 保存しておいた選択範囲で抜いたビットマップを一時レイヤーとして張り付ける。
				PropertyBag params = new PropertyBag();
				params.putRectF("ly_arg_rect", new FloatRect(0.0f, 0.0f, sheet.viewReso.width, sheet.viewReso.height));
				// An id of -1 is passed so createLayer chooses the new layer's id.
				params.putInt("ly_arg_id", -1);
				params.putFloat("ly_arg_alpha", layer.alpha);
				params.putBoolean("ly_arg_active", true);
				params.putInt("ly_arg_insert", 0);
				params.putInt("ly_arg_parent_id", 0);
				params.putRgb("ly_arg_rreso", sheet.renderReso);
				params.putInt("ly_arg_blend_mode", layer.blendMode.ordinal());

				Layer created = sheet.createLayer(Layer.LayerType.Bitmap, params);
				if (created != null) {
					SelectionHandles.drawTransformed(created.surface.getCanvas(), item.bitmap, item.bounds, item.left, item.top, 255);
					item.reset();
					// A stored new_ly_id of 0 is treated below as "no layer was created".
					cmd.data.putInt("new_ly_id", created.layerIndex);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						getPlaceModal().setVisibility(View.INVISIBLE);

						// リソースマネージャの状態を更新。
						resourceManager.dirty = true;

						int id = cmd.data.getInt("new_ly_id");

						// Compositing and grid refresh run only when a temporary layer exists.
						if (id != 0) {
							Sheet sheet = sheets.getCurrentSheet();
							sheet.drawComposite(null, null);
							sheet.setClipRect(null);

							PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
							panel.getGrid().refresh();
							panel.getGrid().reload();

							if (editTarget == EditTarget.CutLayer) {
								StampItem item = resourceManager.item;
								PanelLayerGridCell cell = panel.getGrid().getCell(item.zIndex);

								if (cell != null) {
									cell.setSelected(true);
								}
							}
						}

						cmd.step += 1;
					}
				});
				break;
			}
			case 3:
				break;
			case 4:
				cmd.step = 10;
				break;
			case 10:
				this.editMode = EditMode.None;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 11:
				break;
			case 12: {
				// The progress view appears only if the steps up to 14 take longer than 1 s. Step
				// 14 cancels the timer first, so short operations never show it. run() executes on
				// the Timer thread.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						getProgressView().show(null, null);
						timer = null;
					}
				}, 1000);

				Sheet sheet = sheets.getCurrentSheet();
				StampItem item = resourceManager.item;

				int id = cmd.data.getInt("new_ly_id");

				if (id != 0) {
					if (editTarget == EditTarget.CopyLayer) {
						// undo用。
						LayerDelete lyDel = new LayerDelete();
						lyDel.attach(this, sheet.viewId);
						lyDel.indices.add(id);
						sheet.drawState.push(lyDel, null);

						// 張り付け。
						CopyLayerWithOffset copy = new CopyLayerWithOffset();
						copy.attach(this, sheet.viewId);
						copy.layerId = item.zIndex;
						copy.sourceRect.set(sheet.getLayerAt(item.offset));
						copy.destRect.set(sheet.getLayerAt(item.bounds));
						copy.offsetX = item.left;
						copy.offsetY = item.top;

						sheet.tileCache.add(this.canvasId, copy, null);
						// コピー画像が選択された状態にする。
						setLayerSelected(id, true, null);
					} else {
						// レイヤー貼り付けのアンドゥ。
						PasteLayerAction lyPaste = new PasteLayerAction();
						lyPaste.attach(this, sheet.viewId);
						lyPaste.sourceIndex = id;
						lyPaste.targetIndex = item.zIndex;
						// Stores the pre-cut pixels as PNG so undo can restore the source layer.
						lyPaste.bitmapData = new SerialBuffer(KKG.toPng(sheet.backupBitmap));
						sheet.drawState.push(lyPaste, null);

						// 張り付け。
						MoveLayerWithOffset move = new MoveLayerWithOffset();
						move.attach(this, sheet.viewId);
						move.layerId = item.zIndex;
						move.sourceRect.set(sheet.getLayerAt(item.offset));
						move.destRect.set(sheet.getLayerAt(item.bounds));
						move.offsetX = item.left;
						move.offsetY = item.top;
						sheet.tileCache.add(this.canvasId, move, null);
						setLayerSelected(id, true, null);
					}
				}
				// 切り取り＆アンドゥ用処理。
				else if (editTarget == EditTarget.CutLayer) {
					// undo用。
					LayerPasteOp lyPaste = new LayerPasteOp();
					lyPaste.attach(this, sheet.viewId);
					// No new layer exists here, so undo captures the cut region of the source
					// layer from the backup.
					lyPaste.captureRegion(item.zIndex, sheet.backupBitmap, item.offset);
					sheet.drawState.push(lyPaste, null);

					RegionTransformAction region = new RegionTransformAction();
					region.attach(this, sheet.viewId);
					region.layerId = item.zIndex;
					region.region.set(sheet.getLayerAt(item.offset));
					sheet.tileCache.add(this.canvasId, region, null);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						getPlaceModal().detachViews();
						paneRef.get().removeView(getPlaceModal());
						placeModalRef = null;

						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			}
			case 13:
				break;
			// Waits on step 13 until the modal has been removed on the handler thread.
			case 14:
				if (this.timer != null) {
					this.timer.cancel();
					this.timer = null;
				}
				cmd.step += 1;
				this.getProgressView().hide(new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 15:
				return;
			case 16:
			case 104: {
				this.resourceManager.release();
				this.getBinderDoc().refresh(null);
				this.editTarget = EditTarget.None;

				Sheet sheet = sheets.getCurrentSheet();
				// Drops the backup taken when the cut began.
				sheet.backupLayer(0);
				sheet.selection.animated = true;

				this.getBaseManager().setBusy(false);
				this.commandQueue.resume(cmd);
				break;
			}
			case 100:
				// Only a cut has modified the source layer, so only a cut needs its pixels redrawn
				// from the backup.
				if (this.editTarget == EditTarget.CutLayer) {
					Sheet sheet = this.sheets.getCurrentSheet();
					StampItem item = resourceManager.item;
					Layer layer = sheet.findLayerById(item.zIndex);

					// 抜けた部分をレイヤーに描き戻し。
					KKG.clearArea(layer.surface.getCanvas(), null);
					KKG.drawBitmapRegion(layer.surface.getCanvas(), null, sheet.backupBitmap, null, null);
					sheet.drawComposite(null, null);
				}

				cmd.step += 1;

				new PostedCallback().postCallback(this.getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						getPlaceModal().detachViews();
						paneRef.get().removeView(getPlaceModal());
						placeModalRef = null;

						// リソースマネージャの状態を更新。
						resourceManager.dirty = true;

						Sheet sheet = sheets.getCurrentSheet();

						// クリッピングを解除。
						sheet.setClipRect(null);

						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				return;
			case 101:
				return;
			case 102:
				this.editMode = EditMode.None;
				cmd.step += 1;
				this.getPanelCtrl().changeLayout(null, new CallbackHolder(cmd) {
					@Override
					public void handle(Object arg) {
						Command cmd = (Command) arg;
						cmd.step += 1;
					}
				});
				break;
			case 103:
				return;
		}
	}

	@Override
	public boolean isDrawing() {
		return true;
	}

	@Override
	public void cancel() {
		// cancel(), confirm() and the popup callbacks are ignored while queued work is pending.
		// Edit targets not listed do nothing.
		if (this.hasPendingWork()) {
			return;
		}

		switch (this.editTarget) {
			case CopyLayer:
			case CutLayer:
				this.sendEndCopyLayer(false);
				break;
			case TranscriptionMaterial:
				this.sendPlaceMaterialEvent(false);
				break;
			case TranscriptionImage:
				this.sendEndPlaceImage(false);
				break;
		}
	}

	@Override
	public void confirm() {
		if (this.hasPendingWork()) {
			return;
		}

		switch (this.editTarget) {
			case CopyLayer:
			case CutLayer:
				this.sendEndCopyLayer(true);
				break;
			case TranscriptionMaterial:
				this.sendPlaceMaterialEvent(true);
				break;
			case TranscriptionImage:
				this.sendEndPlaceImage(true);
				break;
		}
	}

	@Override
	public void openCanvas() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenCanvas));
		this.commandQueue.post(cmd);
	}

	public void onShowStart() {
		// Live mode only, throttled to one check every 10 s.
		if (this.canvasMode == CanvasMode.DrawLive && this.lastActionTime != 0) {
			long timeNow = new Date().getTime();
			if (timeNow - this.lastActionTime > 10000) {
				this.lastActionTime = timeNow;

				int leftMin = this.liveSession.getLeftMinutes();
				if (leftMin != this.lastLeftMinutes) {
					// A toast is shown only when the remaining minutes step from DEFAULT_SIZES[i]
					// + 1 to DEFAULT_SIZES[i]. With { 5, 1 } these are 6 → 5 and 2 → 1. A jump
					// such as 6 → 4 shows nothing. The outer test keeps lastLeftMinutes within
					// 2..6.
					if (DrawCanvasView.DEFAULT_SIZES[0] + 1 >= this.lastLeftMinutes
							&& this.lastLeftMinutes > DrawCanvasView.DEFAULT_SIZES[DrawCanvasView.DEFAULT_SIZES.length - 1]) {
						for (int i = 0; i < DrawCanvasView.DEFAULT_SIZES.length; i++) {
							if (DrawCanvasView.DEFAULT_SIZES[i]+ 1 == this.lastLeftMinutes) {
								if (leftMin == DrawCanvasView.DEFAULT_SIZES[i]) {
									Utils.logMessage("DrawCanvasView", "**** CANVAS LEFT MIN " + leftMin + " ****");
									String s = String.format(this.getResources().getString(R.string.label_canvas_left_time_min_form), DrawCanvasView.DEFAULT_SIZES[i]);
									this.getToastView().enqueueShow(KKToastView.Theme.Dark, KKToastView.Position.Upper, s, 3000);
									break;
								}
							}
						}
					}
					// Updated on every change, whether a toast was shown or not.
					this.lastLeftMinutes = leftMin;
				}
			}
		}
	}

	public void onShowEnd() {
		// Auto-save runs only for local drawing, with autoSaveTime already set, no closer, no
		// pending work, no active edit and no open popup.
		if (this.canvasMode != CanvasMode.DrawLocal || this.autoSaveTime == 0 ||
				this.closer != null || this.hasPendingWork() || this.editTarget != EditTarget.None ||
				this.getPopupCtrl().getPopupTop() != null) {
			return;
		}

		long timeNow = new Date().getTime();
		// Checks at most every 10 s, while the save interval itself is counted in whole minutes.
		if (timeNow - this.autoSaveTime > 10000) {
			this.autoSaveTime = timeNow;

			// Integer minutes, and the comparison is strict. With an interval of 5, a save needs
			// at least 6 full minutes since the last one.
			int min = (int) ((timeNow - this.lastAutoSaveTime) / 1000 / 60);
			if (min > this.autoSaveIntervalMinutes) {
				this.sendAutoSave();
				this.lastAutoSaveTime = timeNow;
			}
		}
	}

	@Override
	public void onCancel() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	@Override
	public void onStart() {
		if (this.hasPendingWork()) {
			return;
		}
		// Rebuilds the pressure curve from the new settings before the popup closes.
		this.buildPressureCurve();
		this.postClosePopup(false, null);
	}

	@Override
	public void onEnd() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
		this.flipPanel();
	}

	@Override
	public boolean hasPendingWork() {
		// Live canvases always report busy.
		return this.canvasMode == CanvasMode.DrawLive;
	}

	@Override
	public void onColorChanged() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	@Override
	public void onRefresh() {
		if (this.hasPendingWork()) {
			return;
		}
		this.postClosePopup(false, null);
	}

	public void openToolBar() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenToolBar));
		this.commandQueue.post(cmd);
	}

	public void flipPanel() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FlipPanel));
		this.commandQueue.post(cmd);
	}

	public void discardSelection() {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.DiscardSelect));
		this.commandQueue.post(cmd);
	}

	public void beginEditCurve(int toolId, int layerId, float strength, List<FloatPoint> points) {
		Command cmd = Command.create(DrawCommand.toCode(DrawCommand.BeginEditCurve));
		// Arguments are read back by index, so the order toolId, layerId, strength, points must
		// stay fixed.
		cmd.addArg(toolId);
		cmd.addArg(layerId);
		cmd.addArg(strength);
		cmd.addArg(points);
		this.commandQueue.post(cmd);
	}
}
