/*
 * Turns panel requests into queued Command objects and moves the head command forward a little on
 * each process call. The requests are opening or leaving a material category, picking a material,
 * layer, brush or palette entry, and dragging any of these. Each public method only builds a
 * command, and the matching step method reads the arguments back by index in the same order.
 * Select steps hand the work to the draw canvas or the material panel and wait for its callback.
 * Drag steps build a floating chip over the canvas pane, follow the panel's pointer state while
 * its drag flag stays set, scroll the grid near its edges, then remove the chip and send a
 * reorder, delete or placement. Only the command at get(0) is processed, which lets every drag
 * share fields such as chipSize, scrollTarget and the view references.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.brush.DragBrushChip;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrushGrid;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrushGridCell;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGrid;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.canvas.panel.palette.DragPaletteChip;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPaletteGrid;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPaletteGridCell;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

/**
 * Runs panel commands one at a time as step machines driven by process. An even step does work.
 * An odd step waits until a posted callback or an async completion adds one to the step. A drag
 * raises the overlay busy depth when it starts and lowers it in its last step, so every path that
 * reaches that last step keeps the pair balanced.
 */
public class PanelDragController extends BaseSession {
	/**
	 * Kinds of command. Each is carried as its ordinal in Command.type and turned back into a
	 * constant in process, so creation and dispatch must use this same enum.
	 */
	private enum PanelAction {
		MaterialPanelOpenList,
		MaterialPanelBackCategory,
		MaterialPanelSelectMaterial,
		MaterialPanelDragMaterial,
		LayerPanelSelectLayer,
		LayerPanelDragLayer,
		BrushPanelSelectBrush,
		BrushPanelDragBrush,
		PalettePanelSelectPalette,
		PalettePanelDragPalette,
	}

	/**
	 * Held weakly and reached through getCanvas by every helper below, so setCanvas has to be
	 * called before the first command is processed.
	 */
	private WeakReference<CanvasView> canvasRef;
	/**
	 * Bitmap owned by the running drag: the decoded material image or the layer thumbnail. release
	 * recycles it unless a placed stamp has taken it over.
	 */
	private Bitmap bitmap;
	/**
	 * Full-pane transparent frame that holds the drag chip. It is added in the first drag callback
	 * and removed in the teardown callback.
	 */
	private WeakReference<FrameLayout> frameRef;
	/**
	 * The floating chip inside that frame, which the update callbacks move to follow the pointer.
	 */
	private WeakReference<View> chipRef;
	/**
	 * Chip size in pixels for the current drag. Brush and palette chips take it from dimension
	 * resources, material and layer chips from the source image's proportions.
	 */
	private FloatSize chipSize = new FloatSize();
	/**
	 * Factor that shrinks the material chip to the small chip size while the pointer is over the
	 * panel.
	 */
	private float chipScale;
	/**
	 * Horizontal centre of the layer panel, where the layer chip stays pinned; only its vertical
	 * position follows the pointer.
	 */
	private int layerOffsetX;
	/**
	 * Fixed vertical position for brush and palette chips: the panel's bottom minus the chip
	 * height, so the chip's bottom lines up with the panel's. Both drags share it.
	 */
	private int brushOffsetY;
	/**
	 * Scroll offset that the next step-10 callback scrolls the grid to, set by the edge checks in
	 * the update callbacks.
	 */
	private int scrollTarget;
	/**
	 * True when the list holds one entry. The drag chip then shows no delete icon and never
	 * switches to delete style.
	 */
	private boolean deleteMode;

	/**
	 * Recycles the held bitmap if there is one and clears the field, so repeated calls do nothing.
	 * stepDragMaterial calls it before decoding a new image.
	 */
	public void release() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Asks the material panel to open the category in arg 0 and keeps the overlay busy until the
	 * panel's openList callback moves the step to 2.
	 */
	private void stepOpenList(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				getOverlay().adjustBusyDepth(true);
				final Command t = cmd;
				// The step is advanced before posting, so the next process sees step 1 and
				// waits. The openList callback then moves it to 2.
				++cmd.step;
				// The panel call runs inside a callback posted to the activity handler, not inside
				// process itself.
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						MaterialLoader.Category category = (MaterialLoader.Category) t.getArg(0);
						((PanelMaterial) getPanels().findPanel(PanelCtrl.PanelType.Material)).openList(category, new CallbackHolder(t) {
							@Override
							public void handle(Object param) {
								Command p = (Command) param;
								++p.step;
							}
						});
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			getOverlay().adjustBusyDepth(false);
			finish(cmd);
			break;
		}
	}

	/**
	 * Arg 0 is the layer id that stepDragLayer resolves with findLayerById and that is later sent
	 * with postOrderLayer.
	 */
	public void startLayerDrag(int layerIndex) {
		Command cmd = Command.create(PanelAction.LayerPanelDragLayer.ordinal());
		cmd.addArg(Integer.valueOf(layerIndex));
		post(cmd);
	}

	/**
	 * Arg 0 is the layer index and arg 1 the activate flag; both go unchanged to the draw canvas's
	 * selectLayer.
	 */
	public void selectLayer(int layerIndex, boolean activate) {
		Command cmd = Command.create(PanelAction.LayerPanelSelectLayer.ordinal());
		cmd.addArg(Integer.valueOf(layerIndex));
		cmd.addArg(Boolean.valueOf(activate));
		post(cmd);
	}

	/**
	 * Arg 0 is the palette id passed to setDrawResPalette.
	 */
	public void selectPalette(String id) {
		Command cmd = Command.create(PanelAction.PalettePanelSelectPalette.ordinal());
		cmd.addArg(id);
		post(cmd);
	}

	/**
	 * Arg 0 is the tool type and arg 1 the brush id; stepSelectBrush reads them back in that
	 * order.
	 */
	public void selectBrush(BrushSettings3.ToolType tool, String id) {
		Command cmd = Command.create(PanelAction.BrushPanelSelectBrush.ordinal());
		cmd.addArg(tool);
		cmd.addArg(id);
		post(cmd);
	}

	/**
	 * Arg 0 is the category that the material panel's openList receives.
	 */
	public void openMaterialList(MaterialLoader.Category category) {
		Command cmd = Command.create(PanelAction.MaterialPanelOpenList.ordinal());
		cmd.addArg(category);
		post(cmd);
	}

	/**
	 * Arg 0 is the category and arg 1 the material name, which stepSelectMaterial stores as the
	 * panel's path for that category.
	 */
	public void selectMaterial(MaterialLoader.Category category, String name) {
		Command cmd = Command.create(PanelAction.MaterialPanelSelectMaterial.ordinal());
		cmd.addArg(category);
		cmd.addArg(name);
		post(cmd);
	}

	public void setCanvas(CanvasView canvas) {
		canvasRef = new WeakReference<>(canvas);
	}

	/**
	 * Carries no arguments; stepBackCategory only asks the material panel to close its current
	 * list.
	 */
	public void backMaterialCategory() {
		Command cmd = Command.create(PanelAction.MaterialPanelBackCategory.ordinal());
		post(cmd);
	}

	private void stepBackCategory(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				getOverlay().adjustBusyDepth(true);
				final Command t = cmd;
				// Same pattern as opening a list: step 1 waits until the closeList callback
				// moves the step to 2.
				++cmd.step;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(t) {
					@Override
					public void handle(Object param) {
						((PanelMaterial) getPanels().findPanel(PanelCtrl.PanelType.Material)).closeList(new CallbackHolder(t) {
							@Override
							public void handle(Object param) {
								Command p = (Command) param;
								++p.step;
							}
						});
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			getOverlay().adjustBusyDepth(false);
			finish(cmd);
			break;
		}
	}

	/**
	 * Arg 0 is the palette entry id. It is read again in the chip-building callback and in the
	 * teardown.
	 */
	public void dragPalette(String id) {
		Command command = Command.create(PanelAction.PalettePanelDragPalette.ordinal());
		command.addArg(id);
		post(command);
	}

	/**
	 * Palette drag. Steps 0 and 1 build the chip. Step 2 polls dragActive, and step 3 runs an
	 * update callback that usually goes back to 2. Steps 10 to 12 scroll the grid one cell and
	 * return to 2. Once dragActive clears, steps 4 and 5 tear down and step 6 finishes.
	 */
	private void stepDragPalette(final Command command) {
		switch (command.step) {
		case 0:
			if (true) {
				String id = (String) command.getArg(0);
				Resources res = getCanvas().getResources();
				chipSize.width = res.getDimensionPixelSize(R.dimen.palette_chip_w);
				chipSize.height = res.getDimensionPixelSize(R.dimen.palette_chip_h);
				PanelPalette panel = (PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette);
				// Puts the chip's bottom on the panel's bottom edge. Example: translationY 1500,
				// panel height 200 and chip height 80 give 1620.
				brushOffsetY = (int) (panel.getTranslationY() + panel.layoutState.height - chipSize.height);
				// The source cell is marked in use before the chip appears, and the teardown
				// callback clears the mark again.
				PanelPaletteGridCell cell = panel.grid.get().findCell(id);
				if (cell != null) {
					cell.inUse = true;
				}

				getOverlay().adjustBusyDepth(true);
				++command.step;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						Context context = getActivity().getApplicationContext();
						FrameLayout layout = new FrameLayout(context, null);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// The frame fills the canvas pane, so translation alone can place the chip
						// anywhere on it.
						getCanvas().paneRef.get().addView(layout, params);
						layout.setBackgroundColor(0x00000000);
						frameRef = new WeakReference<>(layout);

						DragPaletteChip chip = (DragPaletteChip) getActivity().getLayoutInflater().inflate(R.layout.drag_palette_chip, null);
						frameRef.get().addView(chip);

						String id = (String) command.getArg(0);
						chip.bindColor(getCanvas().paletteList.findByName(id).getSettings());

						chip.setStyle(DragPaletteChip.ChipStyle.Drag);
						// With a single palette left, deleteMode blocks the delete zone checked in
						// the update step.
						deleteMode = getCanvas().paletteList.size() == 1;
						chip.setEnableDelIcon(!deleteMode);

						chipRef = new WeakReference<View>(chip);
						PanelPalette panel = (PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette);
						// Centres the chip horizontally on the drag point; its vertical position
						// stays at brushOffsetY for the whole drag.
						chip.setTranslationX(panel.dragPoint.x - chipSize.width / 2);
						chip.setTranslationY(brushOffsetY);

						panel.grid.get().setCellsActive(false);
						++t.step;
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			// 終了待ち
			if (((PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette)).dragActive) {
				// Moving to 3 stops step 2 from posting another update while this one is pending.
				// The callback then sets the step back to 2, or to 10 to scroll.
				command.step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						PanelPalette panel = (PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette);
						PanelPaletteGrid grid = panel.grid.get();
						FloatSize cellSize = grid.getCellSize(0);
						float px = panel.dragPoint.x;
						float py = panel.dragPoint.y;
						int to = -1;
						DragPaletteChip chip = (DragPaletteChip) chipRef.get();
						chip.setTranslationX(px - chipSize.width / 2);
						// o is the grid's origin and m a point grid.cellSize.width to its right;
						// both go through addViewOffset with the grid before being compared with
						// the drag point.
						FloatPoint o = new FloatPoint(0, 0);
						getCanvas().addViewOffset(o, grid);
						FloatPoint m = new FloatPoint(grid.cellSize.width, 0);
						getCanvas().addViewOffset(m, grid);

						// Above the grid's top edge the chip becomes a delete chip and the target
						// falls back to dragIndex, so the teardown takes the delete branch and no
						// reorder is sent.
						if (py < o.y && !deleteMode) {
							to = panel.dragIndex;
							chip.setStyle(DragPaletteChip.ChipStyle.Delete);
						} else {
							chip.setStyle(DragPaletteChip.ChipStyle.Drag);
							// Pointer past the grid's leading edge (left for HorizonLeft, right
							// for HorizonRight): scroll back one cell. Example: offset 30 and cell
							// width 100 give -70, clamped to 0; 0 differs from 30, so step 10
							// scrolls. At offset 0 the target equals start and the hit test runs
							// instead.
							if (px < o.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft || px > m.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonRight) {
								int start = (int) grid.scrollOffset.x;
								scrollTarget = start - (int) cellSize.width;
								if (scrollTarget < 0) {
									scrollTarget = 0;
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}
							// Pointer past the trailing edge: scroll forward one cell, clamped so
							// the view ends at the content end. Example: content 1000,
							// grid.cellSize.width 400, offset 550 and cell 100 give 650; 650 + 400
							// > 1000, so the target becomes 600.
							if (px > m.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft || px < o.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonRight) {
								int start = (int) grid.scrollOffset.x;
								scrollTarget = start + (int) cellSize.width;
								if (scrollTarget + grid.cellSize.width > grid.contentSize.width) {
									scrollTarget = (int) (grid.contentSize.width - grid.cellSize.width);
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}

							// Hit test. Each cell's span is rebuilt from its index and the scroll
							// offset, then shifted through addViewOffset like o and m.
							float offset = grid.scrollOffset.x;
							List<WeakReference<KKScrollCellView>> cells = grid.cells;
							int i = 0;
							for (; i < cells.size(); ++i) {
								PanelPaletteGridCell cell = (PanelPaletteGridCell) cells.get(i).get();
								float x;
								if (grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft) {
									x = cell.index * cellSize.width - offset;
								} else {
									// In HorizonRight order index 0 sits at the far end. Example:
									// grid width 400, cell 100 and offset 0 put index 0 at 300 and
									// index 1 at 200.
									x = grid.cellSize.width - cell.index * cellSize.width + offset - cellSize.width;
								}
								FloatPoint p = new FloatPoint(x, 0);
								getCanvas().addViewOffset(p, grid);
								if (p.x <= px && px < p.x + cellSize.width) {
									// If the pointer is over the slot already chosen, nothing
									// changes and the step returns to 2 without a new layout.
									if (panel.dragOrigin != cell.index) {
										to = cell.index;
									} else {
										t.step--;
										return;
									}
									break;
								}
							}
							// no cell under the drag point
							if (i >= cells.size()) {
								t.step--;
								return;
							}
						}

						// During the drag, dragOrigin holds the current target slot; the grid is
						// then asked to lay out again so it reflects that slot.
						panel.dragOrigin = to;
						grid.onLayoutUpdated();
						t.step--;
					}
				});
			} else {
				// The drag has ended, so the step jumps from 2 to 4 for the teardown.
				command.step += 2;
			}
			break;

		case 4:
			command.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object param) {
					Command t = (Command) param;
					String palette = (String) t.getArg(0);
					// The chip style is read before the frame is recycled, because it decides
					// between delete and reorder.
					boolean isDelete = ((DragPaletteChip) chipRef.get()).style == DragPaletteChip.ChipStyle.Delete;

					// The frame is recycled and removed from the pane, and both references are
					// cleared, so nothing keeps the removed views.
					Utils.recycleView(frameRef.get());
					getCanvas().paneRef.get().removeView(frameRef.get());
					frameRef = null;
					chipRef = null;

					PanelPalette panel = (PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette);
					PanelPaletteGridCell cell = panel.grid.get().findCell(palette);
					if (cell != null) {
						cell.inUse = false;
					}
					panel.grid.get().onLayoutUpdated();
					panel.grid.get().setCellsActive(false);

					// Delete wins over reorder. Otherwise a reorder is sent only when dragOrigin,
					// the final slot, differs from dragIndex.
					if (isDelete) {
						getDrawCanvas().sendDeletePalette(palette);

					} else if (panel.dragIndex != panel.dragOrigin) {
						getDrawCanvas().sendOrderPalette(palette, panel.dragOrigin);
					}
					t.step++;
				}
			});
			break;

		case 6:
			// Lowers the busy depth raised in step 0, after the teardown callback has run.
			getOverlay().adjustBusyDepth(false);
			finish(command);
			break;

		case 10:
			// Step 11 waits while the posted scroll runs; the callback then moves to 12.
			command.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(command) {
				@Override
				public void handle(Object param) {
					Command p = (Command) param;
					PanelPalette panel = (PanelPalette) getPanels().findPanel(PanelCtrl.PanelType.Palette);
					panel.grid.get().scrollContentTo(scrollTarget, 0);
					++p.step;
				}
			});
			break;
		case 12:
			// Goes back to the poll at step 2, so the next update measures the pointer against the
			// new scroll offset.
			command.step = 2;
			break;
		}
	}

	public void dragBrush(BrushSettings3.ToolType tool, String id) {
		Command cmd = Command.create(PanelAction.BrushPanelDragBrush.ordinal());
		cmd.addArg(tool);
		cmd.addArg(id);
		post(cmd);
	}

	/**
	 * Brush drag. It follows the same step layout, edge scrolling and hit test as the palette
	 * drag, but uses the brush panel's reordering flag, position, dragStart and dragEnd. Arg 0 is
	 * the tool and arg 1 the brush id.
	 */
	private void stepDragBrush(final Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				String id = (String) cmd.getArg(1);
				Resources res = getCanvas().getResources();
				chipSize.width = res.getDimensionPixelSize(R.dimen.brush_chip_w);
				chipSize.height = res.getDimensionPixelSize(R.dimen.brush_chip_h);
				PanelBrush panel = (PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush);
				brushOffsetY = (int) (panel.getTranslationY() + panel.layoutState.height - chipSize.height);
				PanelBrushGridCell cell = panel.gridRef.get().findCell(id);
				if (cell != null) {
					cell.inUse = true;
				}

				getOverlay().adjustBusyDepth(true);
				++cmd.step;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						Context context = getActivity().getApplicationContext();
						FrameLayout layout = new FrameLayout(context, null);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						getCanvas().paneRef.get().addView(layout, params);
						layout.setBackgroundColor(0x00000000);
						frameRef = new WeakReference<>(layout);

						DragBrushChip chip = (DragBrushChip) getActivity().getLayoutInflater().inflate(R.layout.drag_brush_chip, null);
						frameRef.get().addView(chip);

						String id = (String) cmd.getArg(1);
						PanelBrush panel = (PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush);
						// The chip shows the bitmap KKG.copyBitmap returns for the source cell's
						// image; clearChip is called on the chip in the teardown before the frame
						// is recycled.
						Bitmap bm = KKG.copyBitmap(panel.gridRef.get().findCell(id).getBitmap(), false);
						chip.setBitmap(bm);
						chip.setStyle(DragBrushChip.ChipStyle.Drag);
						// Counts the panel's brushes; with one left the delete zone stays off.
						deleteMode = panel.brushes.size() == 1;
						chip.setEnableDelIcon(!deleteMode);

						chipRef = new WeakReference<View>(chip);
						chip.setTranslationX(panel.position.x - chipSize.width / 2);
						chip.setTranslationY(brushOffsetY);

						panel.gridRef.get().setCellsActive(false);
						++t.step;
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			// 終了待ち
			if (((PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush)).reordering) {
				cmd.step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						PanelBrush panel = (PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush);
						PanelBrushGrid grid = panel.gridRef.get();
						FloatSize cellSize = grid.getCellSize(0);
						float px = panel.position.x;
						float py = panel.position.y;
						int to = -1;

						DragBrushChip chip = (DragBrushChip) chipRef.get();
						chip.setTranslationX(px - chipSize.width / 2);
						FloatPoint o = new FloatPoint(0, 0);
						getCanvas().addViewOffset(o, grid);
						FloatPoint m = new FloatPoint(grid.cellSize.width, 0);
						getCanvas().addViewOffset(m, grid);

						// Above the grid the target falls back to dragStart, so only deleteBrush
						// can follow on release.
						if (py < o.y && !deleteMode) {
							to = panel.dragStart;
							chip.setStyle(DragBrushChip.ChipStyle.Delete);
						} else {
							chip.setStyle(DragBrushChip.ChipStyle.Drag);
							// Same one-cell backward scroll and clamp to 0 as in the palette drag.
							if (px < o.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft || px > m.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonRight) {
								int start = (int) grid.scrollOffset.x;
								scrollTarget = start - (int) cellSize.width;
								if (scrollTarget < 0) {
									scrollTarget = 0;
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}
							// Forward scroll, clamped so the visible width does not pass
							// contentSize.width.
							if (px > m.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft || px < o.x && grid.orientation == KKScrollView.ScrollOrientation.HorizonRight) {
								int start = (int) grid.scrollOffset.x;
								scrollTarget = start + (int) cellSize.width;
								if (scrollTarget + grid.cellSize.width > grid.contentSize.width) {
									scrollTarget = (int) (grid.contentSize.width - grid.cellSize.width);
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}

							float offset = grid.scrollOffset.x;
							List<WeakReference<KKScrollCellView>> cells = grid.cells;
							int i = 0;
							for (; i < cells.size(); ++i) {
								PanelBrushGridCell cell = (PanelBrushGridCell) cells.get(i).get();
								float x;
								if (grid.orientation == KKScrollView.ScrollOrientation.HorizonLeft) {
									x = cell.index * cellSize.width - offset;
								} else {
									x = grid.cellSize.width - cell.index * cellSize.width + offset - cellSize.width;
								}
								FloatPoint p = new FloatPoint(x, 0);
								getCanvas().addViewOffset(p, grid);
								if (p.x <= px && px < p.x + cellSize.width) {
									// The pointer is still over the current target, so the step
									// returns to 2 without a new layout.
									if (panel.dragEnd != cell.index) {
										to = cell.index;
									} else {
										t.step--;
										return;
									}
									break;
								}
							}
							// no cell under the drag point
							if (i >= cells.size()) {
								t.step--;
								return;
							}
						}

						// During the drag, dragEnd holds the current target slot that orderBrush
						// will receive.
						panel.dragEnd = to;
						grid.onLayoutUpdated();
						t.step--;
					}
				});
			} else {
				cmd.step += 2;
			}
			break;

		case 4:
			cmd.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object param) {
					Command t = (Command) param;
					BrushSettings3.ToolType tool = (BrushSettings3.ToolType) t.getArg(0);
					String id = (String) t.getArg(1);
					DragBrushChip chip = (DragBrushChip) chipRef.get();
					// The style is read before clearChip and the recycling below.
					boolean isDelete = chip.style == DragBrushChip.ChipStyle.Delete;
					chip.clearChip();

					Utils.recycleView(frameRef.get());
					getCanvas().paneRef.get().removeView(frameRef.get());
					frameRef = null;
					chipRef = null;

					PanelBrush panel = (PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush);
					PanelBrushGridCell cell = panel.gridRef.get().findCell(id);
					if (cell != null) {
						cell.inUse = false;
					}
					panel.gridRef.get().onLayoutUpdated();
					panel.gridRef.get().setCellsActive(false);

					// Deletes by tool and id. Otherwise orderBrush moves the brush to dragEnd, but
					// only when that differs from dragStart.
					if (isDelete) {
						getDrawCanvas().deleteBrush(tool, id);

					} else if (panel.dragStart != panel.dragEnd) {
						getDrawCanvas().orderBrush(tool, id, panel.dragEnd);
					}
					t.step++;
				}
			});
			break;

		case 6:
			// Lowers the busy depth raised in step 0.
			getOverlay().adjustBusyDepth(false);
			finish(cmd);
			break;

		case 10:
			cmd.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object param) {
					Command p = (Command) param;
					PanelBrush panel = (PanelBrush) getPanels().findPanel(PanelCtrl.PanelType.Brush);
					// Scrolls horizontally to scrollTarget; the next step then returns to the
					// step-2 poll.
					panel.gridRef.get().scrollContentTo(scrollTarget, 0);
					++p.step;
				}
			});
			break;
		case 12:
			cmd.step = 2;
			break;
		}
	}

	/**
	 * Arg 0 is the category and arg 1 the material name; both are copied into the stamp if the
	 * chip is dropped on the canvas.
	 */
	public void dragMaterial(MaterialLoader.Category category, String name) {
		Command cmd = Command.create(PanelAction.MaterialPanelDragMaterial.ordinal());
		cmd.addArg(category);
		cmd.addArg(name);
		post(cmd);
	}

	/**
	 * Material drag. Step 0 decodes the image and builds a translucent chip. Steps 2 and 3 loop
	 * while materialOpen stays set, steps 4 and 5 tear down, and step 6 places a stamp when the
	 * chip is released left of the panel. This drag does not scroll any grid.
	 */
	private void stepDragMaterial(final Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				MaterialLoader.Category category = (MaterialLoader.Category) cmd.getArg(0);
				String materialName = (String) cmd.getArg(1);
				MaterialLoader item = getOverlay().materialLoader.findItem(materialName, category, LayerManager.FilterMode.None);
				// An unknown item, or a failed decode below, finishes before the busy depth is
				// raised, so there is nothing to lower.
				if (item == null) {
					finish(cmd);
					break;
				}

				// Frees any bitmap left over from an earlier drag before the field is replaced.
				release();
				InputStream input = null;
				try {
					input = item.openStream(getActivity().getApplicationContext(), "material.png");
					bitmap = KKG.decodeStream(input, KKG.DecodeMode.Immutable);
				} catch (Exception e) {
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (Exception ee) {
						}
					}
				}
				if (bitmap == null) {
					finish(cmd);
					break;
				}
				final FloatSize size = new FloatSize(bitmap.getWidth(), bitmap.getHeight());
				int w = (int) getCanvas().frame.width;
				int h = (int) getCanvas().frame.height;
				// The chip is fitted inside a square whose side is half the frame's shorter side.
				// Example: a 1080 by 1920 frame gives 540.
				int base = w < h ? w / 2 : h / 2;
				chipSize.set(Utils.fitSize(size, new FloatSize(base, base)));
				chipSize.round();
				int smallChipSize = getCanvas().getResources().getDimensionPixelSize(R.dimen.material_chip_small_wh);
				FloatSize to = Utils.fitSize(size, new FloatSize(smallChipSize, smallChipSize));
				to.round();
				// Ratio of the small size to the full chip width. Example: a 540-wide chip and a
				// 108-wide small size give 0.2.
				chipScale = to.width / chipSize.width;

				getOverlay().adjustBusyDepth(true);
				++cmd.step;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						Context context = getActivity().getApplicationContext();
						FrameLayout layout = new FrameLayout(context, null);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						getCanvas().paneRef.get().addView(layout, params);
						layout.setBackgroundColor(0x00000000);
						frameRef = new WeakReference<>(layout);

						ImageView img = new ImageView(context, null);
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) chipSize.width, (int) chipSize.height);
						frameRef.get().addView(img, params2);
						img.setBackgroundColor(0x00000000);
						img.setImageBitmap(bitmap);
						img.setAlpha(0.7f);
						PanelMaterial panel = (PanelMaterial) getCanvas().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
						// Centres the chip on the panel's tracked touch point.
						img.setTranslationX(panel.touchTracker.x - chipSize.width / 2);
						img.setTranslationY(panel.touchTracker.y - chipSize.height / 2);
						img.setScaleX(chipScale);
						img.setScaleY(chipScale);
						chipRef = new WeakReference<>(img);
						++t.step;
					}
				});
			}
			break;
		case 1:
			break;

		case 2:
			// 終了待ち
			if (((PanelMaterial) getCanvas().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material)).materialOpen) {
				cmd.step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						PanelMaterial panel = (PanelMaterial) getCanvas().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
						ImageView img = (ImageView) chipRef.get();
						img.setTranslationX(panel.touchTracker.x - chipSize.width / 2);
						img.setTranslationY(panel.touchTracker.y - chipSize.height / 2);
						// Left of the panel's translationX the chip shows at full size; elsewhere
						// it shrinks by chipScale.
						if (panel.touchTracker.x < panel.getTranslationX()) {
							img.setScaleX(1);
							img.setScaleY(1);
						} else {
							img.setScaleX(chipScale);
							img.setScaleY(chipScale);
						}
						--t.step;
					}
				});
			} else {
				// materialOpen has cleared, so the step jumps to the teardown at 4.
				cmd.step += 2;
			}
			break;

		case 4:
			cmd.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object param) {
					Command t = (Command) param;

					// Only the views are torn down here; the bitmap is kept for the placement
					// check in step 6.
					Utils.recycleView(frameRef.get());
					getCanvas().paneRef.get().removeView(frameRef.get());
					frameRef = null;
					chipRef = null;
					++t.step;
				}
			});
			break;

		case 6:
			if (true) {
				PanelMaterial panel = (PanelMaterial) getCanvas().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
				// Released left of the panel: the stamp takes the bitmap and the field is cleared,
				// so release will not recycle it. Otherwise the bitmap stays held until the next
				// release.
				if (panel.touchTracker.x < panel.getTranslationX()) {
					StampItem stamp = new StampItem();
					stamp.bitmap = bitmap;
					bitmap = null;
					stamp.category = (MaterialLoader.Category) cmd.getArg(0);
					stamp.itemName = (String) cmd.getArg(1);
					// Builds a chip-sized rect centred on the release point, then converts it from
					// view to canvas coordinates for the stamp's bounds.
					FloatRect r = new FloatRect(panel.touchTracker.x - chipSize.width / 2, panel.touchTracker.y - chipSize.height / 2, chipSize.width, chipSize.height);
					getDrawCanvas().viewToCanvasRect(r);
					stamp.bounds.set(r);
					getDrawCanvas().beginPlaceMaterial(stamp);
				}
			}

			// Runs in both branches, pairing with the raise in step 0.
			getOverlay().adjustBusyDepth(false);
			finish(cmd);
			break;
		}
	}

	/**
	 * Stores the material as the panel's path for its category and finishes at once if it was
	 * already stored. The list is refreshed only when it is showing that category.
	 */
	private void stepSelectMaterial(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				MaterialLoader.Category category = (MaterialLoader.Category) cmd.getArg(0);
				String materialName = (String) cmd.getArg(1);
				PanelMaterial panel = (PanelMaterial) getPanels().findPanel(PanelCtrl.PanelType.Material);
				String name = panel.getPath(category);
				if (name != null && name.equals(materialName)) {
					finish(cmd);
					break;
				}
				panel.setPath(category, materialName);
				if (panel.getList().materialType == category) {
					// The panel travels in cmd.data under "panel" so the posted callback can read
					// it back instead of looking it up again.
					cmd.data.putObject("panel", panel);
					++cmd.step;
					new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
						@Override
						public void handle(Object param) {
							Command p = (Command) param;
							PanelMaterial panel = (PanelMaterial) p.data.get("panel");
							panel.getList().refresh();
							++p.step;
						}
					});
				} else {
					// The visible list shows another category, so no refresh is needed and the
					// step jumps straight to 2.
					cmd.step += 2;
				}
			}
			break;
		case 1:
			break;
		case 2:
			finish(cmd);
			break;
		}
	}

	private void stepSelectLayer(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				int index = (Integer) cmd.getArg(0);
				boolean activate = (Boolean) cmd.getArg(1);
				// The step moves to 1 before selectLayer, so a callback that runs during the call
				// still leaves it at 2.
				++cmd.step;
				getDrawCanvas().selectLayer(index, activate, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command p = (Command) param;
						++p.step;
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			finish(cmd);
			break;
		}
	}

	/**
	 * Layer drag over a vertical list. The chip is a scaled thumbnail of the layer, updates run
	 * while the panel's dirty flag is set, and scrolling uses smoothScrollTo with step 12 waiting
	 * for the target offset.
	 */
	private void stepDragLayer(final Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				int index = (Integer) cmd.getArg(0);
				Layer layer = getCanvas().sheets.getActiveSheet().findLayerById(index);
				Resources res = getCanvas().getResources();
				chipSize.width = res.getDimensionPixelSize(R.dimen.layer_chip_w);
				// Keeps the layer's aspect ratio. Example: a 2048 by 1536 layer and a chip width
				// of 200 give a height of 150.
				chipSize.height = layer.size.height * chipSize.width / layer.size.width;

				bitmap = Bitmap.createBitmap((int) chipSize.width, (int) chipSize.height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				// Bitmap filtering smooths the downscale of the layer surface into the thumbnail.
				paint.setFilterBitmap(true);
				FloatRect r = new FloatRect(0, 0, chipSize.width, chipSize.height);
				FloatRect r2 = new FloatRect(0, 0, layer.size.width, layer.size.height);
				KKG.drawBitmapRegion(canvas, r, layer.surface.getBitmap(), r2, paint);

				PanelLayer panel = (PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer);
				// Horizontal centre of the layer panel; the chip stays on it for the whole drag.
				layerOffsetX = (int) (panel.getTranslationX() + panel.layoutState.width / 2);
				PanelLayerGridCell cell = panel.gridRef.get().findCell(index);
				if (cell != null) {
					cell.inUse = true;
				}

				getOverlay().adjustBusyDepth(true);
				++cmd.step;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						Context context = getActivity().getApplicationContext();
						FrameLayout layout = new FrameLayout(context, null);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						getCanvas().paneRef.get().addView(layout, params);
						layout.setBackgroundColor(0x00000000);
						frameRef = new WeakReference<>(layout);

						ImageView img = new ImageView(context, null);
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) chipSize.width, (int) chipSize.height);
						frameRef.get().addView(img, params2);
						img.setBackgroundColor(0x00000000);
						img.setImageBitmap(bitmap);
						img.setAlpha(0.7f);
						// setBackgroundResource replaces the transparent color set a few lines
						// above.
						img.setBackgroundResource(R.drawable.drag_layer_chip_bg);
						PanelLayer panel = (PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer);
						img.setTranslationX(layerOffsetX - chipSize.width / 2);
						img.setTranslationY(panel.dragPoint.y - chipSize.height / 2);
						chipRef = new WeakReference<>(img);

						panel.gridRef.get().setCellsActive(false);
						++t.step;
					}
				});
			}
			break;
		case 1:
			break;

		case 2:
			// The update loop runs while dirty stays set; once it clears, the step jumps to 4.
			if (((PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer)).dirty) {
				cmd.step++;
				new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command t = (Command) param;
						PanelLayer panel = (PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer);
						float py = panel.dragPoint.y;
						float px = panel.dragPoint.x;
						PanelLayerGrid grid = panel.gridRef.get();
						FloatSize cellSize = grid.getCellSize(0);
						ImageView img = (ImageView) chipRef.get();
						img.setTranslationY(py - chipSize.height / 2);
						FloatPoint o = new FloatPoint(0, 0);
						getCanvas().addViewOffset(o, grid);
						// m sits half a cell above the grid's bottom edge, so forward scrolling
						// starts once the pointer enters the last half cell. Example: grid height
						// 600 and cell 80 put the threshold at 560.
						FloatPoint m = new FloatPoint(0, grid.cellSize.height);
						m.y -= cellSize.height / 2;
						getCanvas().addViewOffset(m, grid);

						int to = -1;
						// Left of the grid the target resets to startIndex, so the release sends
						// no reorder; if the target is already there, the step just returns to 2.
						if (px < o.x) {
							if (panel.targetIndex != panel.startIndex) {
								to = panel.startIndex;
							} else {
								t.step--;
								return;
							}
						} else {
							// Scroll up one row, clamped at 0, with the same rule as the
							// horizontal grids.
							if (py < o.y) {
								int start = (int) grid.scrollOffset.y;
								scrollTarget = start - (int) cellSize.height;
								if (scrollTarget < 0) {
									scrollTarget = 0;
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}

							// Scroll down one row, clamped so the visible height does not pass
							// contentSize.height.
							if (py > m.y) {
								int start = (int) grid.scrollOffset.y;
								scrollTarget = start + (int) cellSize.height;
								if (scrollTarget + grid.cellSize.height > grid.contentSize.height) {
									scrollTarget = (int) (grid.contentSize.height - grid.cellSize.height);
								}
								if (scrollTarget != start) {
									t.step = 10;
									return;
								}
							}

							float offset = grid.scrollOffset.y;
							List<WeakReference<KKScrollCellView>> cells = grid.cells;
							int i = 0;
							for (; i < cells.size(); ++i) {
								PanelLayerGridCell cell = (PanelLayerGridCell) cells.get(i).get();
								// Row top in content space minus the scroll. Example: index 3,
								// height 80 and offset 100 give 140.
								float y = cell.index * cellSize.height - offset;
								FloatPoint p = new FloatPoint(0, y);
								getCanvas().addViewOffset(p, grid);
								if (p.y <= py && py < p.y + cellSize.height) {
									if (panel.targetIndex != cell.index) {
										to = cell.index;
									} else {
										t.step--;
										return;
									}
									break;
								}
							}
							// no cell under the drag point
							if (i >= cells.size()) {
								t.step--;
								return;
							}
						}

						// targetIndex holds the current drop row that postOrderLayer will receive.
						panel.targetIndex = to;
						grid.onLayoutUpdated();
						t.step--;
					}
				});
			} else {
				cmd.step += 2;
			}
			break;

		case 4:
			cmd.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object param) {
					Command t = (Command) param;
					Utils.recycleView(frameRef.get());
					getCanvas().paneRef.get().removeView(frameRef.get());
					frameRef = null;
					chipRef = null;
					// Unlike the material image, the thumbnail has no use after the drag and is
					// recycled here.
					bitmap.recycle();
					bitmap = null;

					PanelLayer panel = (PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer);
					int index = (Integer) cmd.getArg(0);
					PanelLayerGridCell cell = panel.gridRef.get().findCell(index);
					if (cell != null) {
						cell.inUse = false;
					}
					panel.gridRef.get().onLayoutUpdated();
					panel.gridRef.get().setCellsActive(false);
					// A reorder is posted only when the final row differs from the start row.
					if (panel.startIndex != panel.targetIndex) {
						getDrawCanvas().postOrderLayer(index, panel.targetIndex);
					}
					t.step++;
				}
			});
			break;

		case 6:
			// Lowers the busy depth raised in step 0.
			getOverlay().adjustBusyDepth(false);
			finish(cmd);
			break;

		case 10:
			cmd.step++;
			new PostedCallback().postCallback(getActivity().handler, new CallbackHolder(cmd) {
				@Override
				public void handle(Object param) {
					Command p = (Command) param;
					PanelLayer panel = (PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer);
					// A smooth scroll, so unlike the palette and brush drags, step 12 keeps
					// polling until the offset reaches scrollTarget.
					panel.gridRef.get().verticalScrollRef.get().smoothScrollTo(0, scrollTarget);
					++p.step;
				}
			});
			break;
		case 12:
			// wait until the smooth scroll has reached its target
			if (((PanelLayer) getPanels().findPanel(PanelCtrl.PanelType.Layer)).gridRef.get().scrollOffset.y == scrollTarget) {
				cmd.step = 2;
			}
			break;
		}
	}

	private void stepSelectPalette(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				String id = (String) cmd.getArg(0);
				++cmd.step;
				// The step moves to 1 first, so a callback that runs during setDrawResPalette
				// still leaves it at 2.
				getDrawCanvas().setDrawResPalette(id, true, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command p = (Command) param;
						++p.step;
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			finish(cmd);
			break;
		}
	}

	private void stepSelectBrush(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (true) {
				BrushSettings3.ToolType tool = (BrushSettings3.ToolType) cmd.getArg(0);
				String id = (String) cmd.getArg(1);
				++cmd.step;
				// As with palettes, the step moves before the call, so a callback that runs at
				// once still ends on 2.
				getDrawCanvas().setDrawResBrush(tool, id, true, new CallbackHolder(cmd) {
					@Override
					public void handle(Object param) {
						Command p = (Command) param;
						++p.step;
					}
				});
			}
			break;
		case 1:
			break;
		case 2:
			finish(cmd);
			break;
		}
	}

	/**
	 * The base manager from the canvas holds the busy depth and the material loader used by the
	 * steps.
	 */
	private AppRoot getOverlay() {
		return getCanvas().getBaseManager();
	}

	private CanvasView getCanvas() {
		return canvasRef.get();
	}

	/**
	 * This cast requires the view passed to setCanvas to be a DrawCanvasView.
	 */
	private DrawCanvasView getDrawCanvas() {
		return ((DrawCanvasView) getCanvas());
	}

	private ActivityBase getActivity() {
		return getCanvas().getActivity();
	}

	private PanelCtrl getPanels() {
		return getCanvas().getPanelCtrl();
	}

	/**
	 * Each call runs one case of the step method for the command at get(0), so a command needs
	 * several calls, and the commands behind it are not looked at.
	 */
	@Override
	public void process() {
		Command cmd = get(0);
		if (cmd != null) {
			// Maps the stored ordinal back to its PanelAction to pick the step method.
			PanelAction action = PanelAction.values()[cmd.type];
			if (action != null) {
				switch (action) {
				case MaterialPanelOpenList:
					stepOpenList(cmd);
					break;
				case MaterialPanelBackCategory:
					stepBackCategory(cmd);
					break;
				case MaterialPanelSelectMaterial:
					stepSelectMaterial(cmd);
					break;
				case MaterialPanelDragMaterial:
					stepDragMaterial(cmd);
					break;
				case LayerPanelSelectLayer:
					stepSelectLayer(cmd);
					break;
				case LayerPanelDragLayer:
					stepDragLayer(cmd);
					break;
				case BrushPanelSelectBrush:
					stepSelectBrush(cmd);
					break;
				case BrushPanelDragBrush:
					stepDragBrush(cmd);
					break;
				case PalettePanelSelectPalette:
					stepSelectPalette(cmd);
					break;
				case PalettePanelDragPalette:
					stepDragPalette(cmd);
					break;
				}
			}
		}
	}
}
