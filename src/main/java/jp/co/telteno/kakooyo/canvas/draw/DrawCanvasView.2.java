package jp.co.telteno.kakooyo.canvas.draw;

import android.graphics.Bitmap;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command.BrushTool;
import jp.co.telteno.kakooyo.canvas.edit.command.LayerMoveRecord;
import jp.co.telteno.kakooyo.canvas.command2.BrushAction;
import jp.co.telteno.kakooyo.canvas.command2.BrushTask;
import jp.co.telteno.kakooyo.canvas.command2.LayerPasteOp;
import jp.co.telteno.kakooyo.canvas.command2.MoveLayerAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAction;
import jp.co.telteno.kakooyo.canvas.command2.PaletteTask;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.ColorMode;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {
	private enum GalleryType {
		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect
	}

	public WeakReference<ToolBar> toolBarRef;


	public int mode;

	public BrushStore drawState2 = new BrushStore();

	public int drawHeight;

	private Timer timer;

	private static final int[] DEFAULT_SIZES = new int[]{5, 1};


	private void stepLayerMove(Command c) {
		switch (c.step) {
			case 0:
				// Every step method is a state machine run again and again by thread. Even steps
				// do work, and odd steps wait while a callback is pending. The step is advanced
				// before each async call, so the callback's own increment lands on the next work
				// step whether it runs at once or later.
				c.step++;
				// Nothing touches the sheet until renderQueue has run this callback.
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				//レイヤーの移動をツールに記録
				int i1 = (Integer) c.getArg(0);
				Sheet sheet = sheets.getCurrent();
				MoveLayerAction move = new MoveLayerAction();
				move.attach(this, sheet.viewId);
				move.fromIndex = i1;//from index
				// The layer name is read by the old index before moveLayer runs. Afterwards i1
				// points at a different layer, so reading it later would record the wrong name.
				move.layerName = sheet.getLayerName(i1);//レイヤー名
				sheet.drawState.record(move, null);

				//レイヤーを移動
				int i2 = (Integer) c.getArg(1);
				sheet.moveLayer(i1, i2);
				// Busy stays set until step 4 has added the move record to tileCache.
				getBaseManager().setBusy(true);
				c.step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
						panel.listRef.get().reload(new CallbackHolder(arg) {
							@Override
							public void handle(Object arg) {
								PanelLayer panel = (PanelLayer) getPanelCtrl()
										.findPanel(PanelCtrl.PanelType.Layer);
								// After the list reload, the selection is cleared and the whole
								// sheet is recomposited, since layer order changed.
								panel.setSelection(-1);
								Sheet sheet = sheets.getCurrent();
								sheet.drawComposite((BitmapCanvas) null, (FloatRect) null);
								sheet.setClipRect((FloatRect) null);
								Command c = (Command) arg;
								c.step++;
							}
						});
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4: {
				int fromIndex = (Integer) c.getArg(0);
				int toIndex = (Integer) c.getArg(1);
				Sheet sheet = sheets.getCurrent();
				LayerMoveRecord record = new LayerMoveRecord();
				record.attach(this, sheet.viewId);
				record.fromIndex = fromIndex;
				record.toIndex = toIndex;
				// The move is added to tileCache only after the panel reload and recomposite have
				// finished.
				sheet.tileCache.add(canvasId, record, null);
				getBaseManager().setBusy(false);
				thread.finish(c);
			}
			break;
		}
	}


	private void stepBrushRemove(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				BrushSettings3.ToolType toolType = (BrushSettings3.ToolType) c.getArg(0);
				String brushName = (String) c.getArg(1);
				BrushSettings3 brush = layerManager
						.findItem(brushName, toolType, LayerManager.FilterMode.NotHidden);

				//削除対象が存在しなければ何もしない
				if (brush == null) {
					thread.finish(c);
					break;
				}

				//アクティブなブラシを変更する必要があるか
				BrushSettings3 active = drawState2.getBrush(toolType);
				if (brushName.equals(active.name)) {
					// Clearing the name keeps the active brush from pointing at a brush that is
					// about to be removed.
					active.name = null;
				}
				//削除したブラシをツールに記録
				Sheet sheet = sheets.getCurrent();
				BrushTask task = new BrushTask();
				task.attach(this, sheet.viewId);
				// The brush settings are copied into the record before removeItem takes the brush
				// out of layerManager.
				task.copyFrom(brush);
				sheet.drawState.record(task, null);

				//ブラシを削除
				layerManager.removeItem(brushName, toolType);

				// 削除したブラシ名のリストを作成
				List<String> names = new ArrayList<String>();
				names.add(brushName);

				//ブラシ群の更新
				c.step++;
				getBaseManager().removeBrushes(names, (BrushSettings3.ToolType) null,
						(List) null, new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								c.step++;
							}
						});

				//パネル内のペンセットの表示の更新
				PanelBrush panle = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
				panle.updateList();
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
							panel.listRef.get().reload(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					// With the brush panel hidden there is no list to reload, so this skips
					// waiting step 5 and goes straight to step 6 to clear busy.
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	private void stepBrushInsert(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				BrushSettings3.ToolType toolType = (BrushSettings3.ToolType) c.getArg(0);
				String brushName = (String) c.getArg(1);
				int i2 = (Integer) c.getArg(2);
				Sheet sheet = sheets.getCurrent();
				BrushAction insert = new BrushAction();
				insert.attach(this, sheet.viewId);
				insert.brushName = brushName;
				insert.brushIndex = layerManager
						.indexOfItem(brushName, toolType, LayerManager.FilterMode.NotHidden);
				sheet.drawState.record(insert, null);

				//リストに挿入
				layerManager
						.moveItem(brushName, i2, toolType, LayerManager.FilterMode.NotHidden);

				//ブラシ群の更新
				c.step++;
				getBaseManager().updateBrushes(layerManager.layers[toolType.ordinal()].names, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});

				//パネル内のペンセットの表示の更新
				PanelBrush panle = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
				panle.updateList();
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Brush)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelBrush panel = (PanelBrush) getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush);
							panel.listRef.get().reload(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	private void stepPaletteRemove(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				String paletteName = (String) c.getArg(0);
				PaintState palette = materialManager.findPalette(paletteName);

				//削除対象が存在しなければ何もしない
				if (palette == null) {
					thread.finish(c);
					break;
				}

				//アクティブな色を変更する必要があるか
				PaintState active = drawState2.getPalette();
				if (paletteName.equals(active.name)) {
					// Clearing the name keeps the active colour from pointing at a palette that is
					// about to be removed.
					active.name = null;
				}

				//削除したパレットをツールに記録
				Sheet sheet = sheets.getCurrent();
				PaletteTask task = new PaletteTask();
				task.attach(this, sheet.viewId);
				task.paletteName = paletteName;
				// The colour and mode are copied into the record before removePalette runs.
				task.color.set(palette.getColor());
				task.mode = palette.mode;
				sheet.drawState.record(task, null);

				//パレットを削除
				materialManager.removePalette(paletteName);

				// 削除したパレット名のリストを作成
				List<String> names = new ArrayList<String>();
				names.add(paletteName);

				//パレット群の更新
				c.step++;
				getBaseManager().removePalettes(names, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelPalette panel = (PanelPalette) getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette);
							panel.listRef.get().reload(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	private void stepPaletteUpdate(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				String paletteName = (String) c.getArg(0);
				int i1 = (Integer) c.getArg(1);
				Sheet sheet = sheets.getCurrent();
				PaletteAction change = new PaletteAction();
				change.attach(this, sheet.viewId);
				change.paletteName = paletteName;
				// Read before movePalette so the recorded action holds the palette's old position,
				// not the new one.
				change.paletteIndex = materialManager.indexOfPalette(paletteName);
				sheet.drawState.record(change, null);

				//リストを更新
				materialManager.movePalette(paletteName, i1);

				//パレット群の更新
				c.step++;
				getBaseManager().updatePalettes(materialManager.palettes, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4:
				getBaseManager().setBusy(true);
				if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Palette)) {
					c.step++;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
						@Override
						public void handle(Object arg) {
							PanelPalette panel = (PanelPalette) getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette);
							panel.listRef.get().reload(new CallbackHolder(arg) {
								@Override
								public void handle(Object arg) {
									Command c = (Command) arg;
									c.step++;
								}
							});
						}
					});
				} else {
					c.step += 2;
				}
				break;
			case 5:
				//処理中
				break;
			case 6:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}


	private void stepAutoSave(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2:
				// The progress view appears only if the save takes longer than 1000 ms. Step 4
				// cancels the timer when the save finishes sooner. The task clears timer itself,
				// so step 4 does not cancel it a second time.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						getProgressView().show(null, null);
						timer = null;
					}
				}, 1000);
				Sheet sheet = (Sheet) sheets.getCurrent();
				boolean incrementAutoSaveIdl = (Boolean) c.getArg(0);
				c.step++;
				sheet.drawState.save(incrementAutoSaveIdl, true, new CallbackHolder(c) {
																			   @Override
																			   public void handle(Object arg) {
																				   Command c = (Command) arg;
																				   c.step++;
																			   }
																		   }
				);
				break;
			case 3:
			// Step 3 waits for the save callback, and step 5 waits for the hide callback.
			case 5:
				//処理中
				break;
			case 4:
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				c.step++;
				getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 6:
				thread.finish(c);
				break;
		}
	}

	/**
	 * close view with confirm dialog.
	 **/
	private void stepCloseConfirm(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0,
						new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								c.step++;
							}
						});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				// show confirm dialog
				int bodyResId = canvasMode == CanvasView.CanvasMode.DrawLive ? R.string.canvas_close_alert_draw_live
						: R.string.canvas_close_alert_draw_local;
				PropertyBag bag = new PropertyBag();
				bag.putInt("body_rid", bodyResId);
				bag.putInt("ok_rid", R.string.label_ok);
				bag.putInt("cancel_rid", R.string.label_cancel);
				// The alert cannot be dismissed, so exactly one of OK or Cancel comes back through
				// handleCode.
				bag.putBoolean("cancelable", false);
				c.step++;
				getBaseManager().showAlert(bag,
						new CallbackHolder(c) {
							@Override
							public void handleCode(int code, Object arg) {
								Command c = (Command) arg;
								// Only code 1 counts as OK. Any other code finishes the command
								// without reaching step 4, so the view stays open.
								if (code == 1) {
									// OK
									c.step++;
								} else {
									// Cancel
									thread.finish(c);
								}
							}
						});
			}
			break;
			case 3:
				//ダイアログで処理中
				break;
			case 4:
				//Closeされるっぽい、アラートを出さない設定をする
				setCloser(ViewBase.ViewAction.IgnoreAlert, null);
				thread.finish(c);
				break;
		}
	}


	/**
	 * 塗りつぶし専用の描画処理
	 **/
	private void stepFillDraw(Command c) {
		switch (c.step) {
			case 0:
				c.step++;
				renderQueue.post(0, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 1:
				//処理中
				break;
			case 2: {
				getBaseManager().setBusy(true);
				String name = getResources().getString(R.string.label_processing);
				c.step++;
				getProgressView().show(name, new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
			}
			break;
			case 3:
				//処理中
				break;
			case 4: {
				FloatPoint viewDrawPoint = (FloatPoint) c.getArg(0);
				int layerId = (Integer) c.getArg(1);
				RgbColor color = (RgbColor) c.getArg(2);
				int parameterIndex = (Integer) c.getArg(3);
				Bitmap brushMask = (Bitmap) c.getArg(4);
				int radius = (Integer) c.getArg(5);
				float hardness = (Float) c.getArg(6);

				Sheet sheet = sheets.getCurrent();
				if (sheet == null) {
					// Step 2 has already shown the progress view and set busy. Every early exit
					// therefore jumps to step 10, which hides the progress and clears busy before
					// finishing.
					c.step = 10;
					break;
				}

				Layer layer = sheet.findLayerById(layerId);
				if (layer == null) {
					c.step = 10;
					break;
				}

				FloatPoint renderPoint = sheet.copyViewToRenderPoint(viewDrawPoint);
				renderPoint.snap();

				//描画点が選択範囲外であれば何も描画しない
				if (!sheet.selection.isEnable() || sheet.selection.isInside(renderPoint)) {
					// Selection drawing is switched off for the fill and switched back on once
					// layer.drawTo is done.
					sheet.selection.drawEnabled = false;

					Bitmap mask = null;
					if (brushMask != null) {
						final float scale = sheet.getScaleRatio().value;
						// The radius is scaled into render pixels, truncated and clamped to at
						// least 1. A mask is built only above 2, so radii of 1 or 2 fill with no
						// mask. For example, radius 3 at scale 0.5 gives 1 and no mask, while
						// radius 10 at scale 0.5 gives a 5x5 mask.
						int brushRadius = (int) (radius * scale);
						if (brushRadius < 1) {
							brushRadius = 1;
						}
						if (brushRadius > 2) {
							mask = KKG.composite(brushMask, new FloatSize(brushRadius, brushRadius));
						}
					}

					layer.onToolChanged(BrushSettings3.ToolType.Fill, parameterIndex);

					Bitmap selectionMask = null;
					if (sheet.selection.isEnable()) {
						// The selection is refreshed before its mask is read, so the fill is
						// clipped to the current selection.
						sheet.selection.refresh();
						selectionMask = sheet.selection.mask.getBitmap();
					}
					FloatRect dirtyRect = getBaseManager().auxThread.fill(renderPoint, mask,
							new ArgbColor(color, 255), layer.surface.getBitmap(),
							sheet.tempImageA.getCanvas(), ColorMode.rgba, hardness,
							selectionMask);
					sheet.selection.refresh();
					// The temp fill image is clipped to the selection inside dirtyRect before it
					// is captured and drawn.
					sheet.selection.apply(sheet.tempImageA.getCanvas(), false, dirtyRect);

					// An empty dirtyRect means no pixel changed. In that case nothing is recorded
					// and pendingCount is left as it is.
					if (!dirtyRect.isEmpty()) {
						sheet.pendingCount++;

						//変更前のレイヤーを保存
						LayerPasteOp op = new LayerPasteOp();
						op.attach(this, sheet.viewId);
						op.captureRegion(layer.layerIndex, layer.surface.getBitmap(), dirtyRect);
						sheet.drawState.record(op, null);

						//描画内容をツールに記録
						BrushTool tool = new BrushTool();
						tool.attach(this, sheet.viewId);
						tool.layerIndex = layer.layerIndex;
						tool.rect.set(sheet.copyRenderToView(dirtyRect));

						Bitmap src = sheet.tempImageA.getBitmap();
						Bitmap dst = KKG.cropWithMask(src, dirtyRect, null, null);
						// The filled region is stored as PNG bytes. The cropped bitmap is recycled
						// once encoded, because only the bytes are kept.
						byte[] bytes = KKG.toPng(dst);
						SerialBuffer sb = new SerialBuffer(bytes);
						tool.image = sb;
						dst.recycle();
						tool.parameterIndex = parameterIndex;
						tool.offsetX = 0;
						tool.offsetY = 0;

						sheet.tileCache.add(canvasId, tool, null);
					}

					// captureRegion must stay before this call. It copies the layer pixels in
					// dirtyRect while they still hold the pre-fill image. Once drawTo has run, the
					// undo record would only hold the filled result.
					layer.drawTo(sheet.copyRenderToView(dirtyRect), false);

					sheet.selection.drawEnabled = true;
					if (!dirtyRect.isEmpty()) {
						sheet.drawComposite((BitmapCanvas) null, (FloatRect) null);
						sheet.setClipRect((FloatRect) null);

						c.step++;
						new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(c) {
							@Override
							public void handle(Object arg) {
								Command c = (Command) arg;
								int layerId = (Integer) c.getArg(1);
								PanelLayer panel = (PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
								PanelLayerGridCell cell = panel.getGrid().findCell(layerId);
								// The layer may have no cell in the grid, and then only the step
								// advances.
								if (cell != null) {
									cell.setDirty(true);
								}
								// This resumes at step 10 to hide the progress. Case 5 waits until
								// it does.
								c.step = 10;
							}
						});
					} else {
						c.step = 10;
					}
				} else {
					//描画点が選択範囲外なので、何もしない
					c.step = 10;
				}
			}
			break;
			case 5:
				//処理中
				break;
			case 10:
				c.step++;
				getProgressView().hide(new CallbackHolder(c) {
					@Override
					public void handle(Object arg) {
						Command c = (Command) arg;
						c.step++;
					}
				});
				break;
			case 11:
				//処理中
				break;
			case 12:
				getBaseManager().setBusy(false);
				thread.finish(c);
				break;
		}
	}

}
