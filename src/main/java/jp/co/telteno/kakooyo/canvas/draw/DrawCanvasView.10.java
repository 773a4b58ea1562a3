package jp.co.telteno.kakooyo.canvas.draw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.Toast;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.Shape;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.edit.action.LayerToggleAction;
import jp.co.telteno.kakooyo.canvas.command2.BrushCreate;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.tool.RectResizeTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager.ToolId;
import jp.co.telteno.kakooyo.canvas.draw.stroketoast.StrokeToastView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabBack;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabFore;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabMid;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.chat.PanelChat;
import jp.co.telteno.kakooyo.canvas.panel.colchooser.PanelColChooser;
import jp.co.telteno.kakooyo.canvas.panel.colchooser.PanelColChooserFS;
import jp.co.telteno.kakooyo.canvas.panel.color.PanelColor;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.canvas.panel.tool.PanelTool;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

public class DrawCanvasView extends CanvasView implements
	CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

	public WeakReference<ToolBar> toolBarRef;
	public int status;
	public boolean dirty;
	private long lastTime;
	private boolean active;
	public DrawState drawState2 = new DrawState();

	@Override
	public void onOwnerAction(int sheetNo, int action, int tileSize) {
		Sheet sheet = BrushCreate.findSheet(sheetNo);
		if (sheet == null) {
			// An unknown id is queued as a new play sheet. An id already shown but without a sheet
			// is logged and still dispatched.
			if (!containsShownId(sheetNo)) {
				postAddPlaySheet(sheetNo, action);
				return;
			} else {
				Utils.logDebug("DrawCanvasView", "already leave owner action!!");
			}
		} else {
			// Only a leaving sheet, or our own sheet with tileSize 4, reaches the dispatch below.
			// Every other known sheet just has its tile cache invalidated.
			if (!sheet.leaving && (BrushCreate.mySheetNo != sheet.sheetNo || tileSize != 4)) {
				sheet.tileCache.invalidate(action);
				return;
			}
		}

		getBaseManager().layerManager.dispatch(action, null);

	}

	@Override
	public void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks fall through with nothing done.
		if (resultCode == Activity.RESULT_OK) {
			// A result that arrives while the canvas is inactive or dirty is dropped after the
			// toast, and the bitmap is never read.
			if (!active || dirty) {
				String text = getResources().getString(R.string.toast_skip_gallery_result);
				Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
				return;
			}
			// The request code is used as an index into GalleryKind, so a code outside 0 to 3
			// throws here, and reordering the enum changes which result goes where.
			GalleryKind kind = GalleryKind.values()[requestCode];
			Bitmap bmp = null;
			switch (kind) {
			// Each case skips silently when no bitmap can be taken from the intent.
			case GalleryPicture:
				bmp = bitmapFromIntent(data);
				if (bmp != null) {
					beginPlaceImage(bmp);
				}
				break;
			case GalleryBackground:
				bmp = bitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Background, bmp);
				}
				break;
			case GalleryAccessory:
				bmp = bitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Accessory, bmp);
				}
				break;
			case GalleryEffect:
				bmp = bitmapFromIntent(data);
				if (bmp != null) {
					addMaterialFromCameraRoll(MaterialLoader.Category.Effect, bmp);
				}
				break;
			}
		}
	}

	///////////////////////////////////////////////////////
	//  Operations
	///////////////////////////////////////////////////////

	private static enum GalleryKind {
		GalleryPicture, //
		GalleryBackground, //
		GalleryAccessory, //
		GalleryEffect, //
	}


	public void beginCopyLayer(int layerIndex, FloatRect area, boolean requireClear) {
		// Values are added in the order the command handler reads them, so keep this order when
		// adding or removing arguments. Work runs later on the canvas thread, not inside this
		// call.
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginCopyLayer));
		b.add(layerIndex);
		b.add(area);
		b.add(requireClear);
		thread.post(b);
	}

	public void beginDrawShape(int layerIndex, Shape.ShapeType type, int fill, float border, List<FloatPoint> points) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DrawShape));
		b.add(layerIndex);
		b.add(type);
		b.add(fill);
		b.add(border);
		b.add(points);
		thread.post(b);
	}

	public void beginBlendLayer(int toIndex, Layer.BlendMode fromMode) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BlendLayer));
		b.add(toIndex);
		b.add(fromMode);
		thread.post(b);
	}

	public void addLayer(final int layerIndex, final boolean fromCopy) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddLayer));
		b.add(layerIndex);
		b.add(fromCopy);
		thread.post(b);
	}

	public void selectLayer(int layerIndex, boolean cgSelect, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectLayer));
		b.add(layerIndex);
		b.add(cgSelect);
		b.callback = callback;
		thread.post(b);
	}

	@Override
	public void onLayerToggle(int id, boolean enabled, boolean visible) {
		// Only visible toggles with an id below 100 are queued. The enabled flag becomes the
		// action's visible flag.
		if (visible && id < 100) {
			Sheet sheet = BrushCreate.currentSheet();
			LayerToggleAction action = new LayerToggleAction();
			action.attach(this, sheet.viewId);
			action.visible = enabled;
			sheet.tileCache.enqueue(canvasId, action, null);
		}
	}


	public void beginPlaceImage(Bitmap src) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginPlaceImage));
		b.add(src);
		thread.post(b);
	}

	public void setDrawResPalette(String pathForOpen, boolean canCancel, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetDrawResPalette));
		b.add(pathForOpen);
		b.add(canCancel);
		b.callback = callback;
		thread.post(b);
	}


	public void selectLasso(List<FloatPoint> points, CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectLasso));
		b.add(points);
		b.callback = callback;
		thread.post(b);
	}

	public void mergeLayers(List<Integer> layerIndexes, boolean mergeObjToParent, boolean undoable) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.MergeLayer));
		b.add(layerIndexes);
		b.add(mergeObjToParent);
		b.add(undoable);
		thread.post(b);
	}


	///////////////////////////////////////////////////////
	//  Panels
	///////////////////////////////////////////////////////

	@Override
	public void attachActivity(ActivityBase ab) {
		super.attachActivity(ab);

		ToolBar toolBar = (ToolBar) findViewById(R.id.tool_bar);
		toolBarRef = new WeakReference<>(toolBar);
		toolBar.attachCanvas(this);

		final boolean pad = getActivity().isPad;
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final PanelSelect panelSelect = (PanelSelect) inflater.inflate(R.layout.panel_select, null);
		panelSelect.attach(this);
		getPanelCtrl().addPanel(panelSelect);

		final PanelPalette panelPalette = (PanelPalette) inflater.inflate(R.layout.panel_palette, null);
		panelPalette.attach(this);
		getPanelCtrl().addPanel(panelPalette);

		final PanelBrush panelBrush = (PanelBrush) inflater.inflate(R.layout.panel_brush, null);
		panelBrush.attach(this);
		getPanelCtrl().addPanel(panelBrush);

		if (pad) {
			final PanelColChooser panelColChooser = (PanelColChooser) inflater.inflate(R.layout.panel_colchooser, null);
			panelColChooser.attach(this);
			getPanelCtrl().addPanel(panelColChooser);
		}

		final PanelColor panelColor = (PanelColor) inflater.inflate(R.layout.panel_color, null);
		panelColor.attach(this);
		getPanelCtrl().addPanel(panelColor);

		final PanelTool panelTool = (PanelTool) inflater.inflate(R.layout.panel_tool, null);
		panelTool.attach(this);
		getPanelCtrl().addPanel(panelTool);

		final PanelLayer panelLayer = (PanelLayer) inflater.inflate(R.layout.panel_layer, null);
		panelLayer.attach(this);
		getPanelCtrl().addPanel(panelLayer);

		final PanelMaterial panelMaterial = (PanelMaterial) inflater.inflate(R.layout.panel_material, null);
		panelMaterial.attach(this);
		getPanelCtrl().addPanel(panelMaterial);

		if (pad) {
			PanelColChooserFS panelColChooserFS = (PanelColChooserFS) inflater.inflate(R.layout.panel_colchooser_fs,
				null);
			panelColChooserFS.attach(this);
			getPanelCtrl().addPanel(panelColChooserFS);
		}

		PanelTabBack panelTabBack = null;
		PanelTabFore panelTabFore = null;
		PanelTabMid panelTabMid = null;
		if (pad) {
			panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_pad, null);
			panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_pad, null);
			panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_pad, null);
		} else {
			// Width in density-independent units. For example, 1080 px at density 3.0 is 360 and
			// gets the phone layouts, while 480 px at density 1.5 is exactly 320 and gets the 320w
			// layouts.
			if ((int) (ab.displayWidth / ab.density) > 320) {
				panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_phone, null);
				panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_phone, null);
				panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_phone, null);
			} else {
				panelTabBack = (PanelTabBack) inflater.inflate(R.layout.panel_tab_back_320w, null);
				panelTabMid = (PanelTabMid) inflater.inflate(R.layout.panel_tab_mid_320w, null);
				panelTabFore = (PanelTabFore) inflater.inflate(R.layout.panel_tab_fore_320w, null);
			}
		}
		// Every branch above assigns all three tabs, so none is null here.
		panelTabBack.attach(this);
		getPanelCtrl().addPanel(panelTabBack);

		panelTabMid.attach(this);
		getPanelCtrl().addPanel(panelTabMid);

		panelTabFore.attach(this);
		getPanelCtrl().addPanel(panelTabFore);

		if (canvasMode == CanvasMode.DrawLive) {
			PanelChat panelChat = (PanelChat) inflater.inflate(R.layout.panel_chat, null);
			panelChat.attach(this);
			if (!ab.isPad) {
				getPanelCtrl().addPanel(panelChat);
			} else {
				// Counting the panels added above on a pad, position 6 falls after the tool panel
				// and ahead of the layer panel.
				getPanelCtrl().insertPanel(panelChat, 6);
			}
		}

		// The draw state and tools are wired only after every panel is attached. The canvas start
		// is posted last, so it sees the complete panel set and the stroke toast.
		drawState2.setCanvas(this);

		lastTool = new RectResizeTool();
		lastTool.attach(this);

		toolSet.restoreState();

		StrokeToastView strokeToast = (StrokeToastView) findViewById(R.id.strk_toast);
		strokeToastRef = new WeakReference<>(strokeToast);
		strokeToast.attach(this);

		postStartCanvas();
	}

	///////////////////////////////////////////////////////
	//  Life Cycle
	///////////////////////////////////////////////////////

	@Override
	public void closeCanvas(final ViewBase.ViewAction action) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.CloseCanvas));
		b.add(action);
		thread.post(b);
	}


	public void selectMagicWand(FloatPoint startLoc, int tolerance, float fontSize) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SelectMagicWand));
		b.add(startLoc);
		b.add(tolerance);
		b.add(fontSize);
		thread.post(b);
	}

	public void seedFill(FloatPoint modelPoint, int tolerance, RgbColor color, int alpha, Bitmap dither, int blend, float fontSize) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SeedFill));
		b.add(modelPoint);
		b.add(tolerance);
		b.add(color);
		b.add(alpha);
		b.add(dither);
		b.add(blend);
		b.add(fontSize);
		thread.post(b);
	}

	public void addPalette(final RgbColor colorToAdd) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddPalette));
		b.add(colorToAdd);
		thread.post(b);
	}

	public void deleteBrush(final ToolType type, final String brushName) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DeleteBrush));
		b.add(type);
		b.add(brushName);
		thread.post(b);
	}

	public void orderBrush(final ToolType type, final String name, final int offset) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.OrderBrush));
		b.add(type);
		b.add(name);
		b.add(offset);
		thread.post(b);
	}

	public void addBrush(final ToolType type, final String brushName, final int size, final int alpha,
			final int strokeWidth) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddBrush));
		b.add(type);
		b.add(brushName);
		b.add(size);
		b.add(alpha);
		b.add(strokeWidth);
		thread.post(b);
	}

	public void setDrawResBrush(final ToolType type, final String setName, final boolean undoable, final CallbackHolder callback) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetDrawResBrush));
		b.add(type);
		b.add(setName);
		b.add(undoable);
		b.callback = callback;
		thread.post(b);
	}


	public void addMaterialFromCameraRoll(final MaterialLoader.Category category, final Bitmap bitmap) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.AddMaterialCameraRoll));
		b.add(category);
		b.add(bitmap);
		thread.post(b);
	}

	public void deleteMaterial(final MaterialLoader.Category category, final String cgName) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.DeleteMaterial));
		b.add(category);
		b.add(cgName);
		thread.post(b);
	}

	public void beginPlaceMaterial(StampItem item) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.BeginPlaceMaterial));
		b.add(item);
		thread.post(b);
	}

	public void setCurrentTool(final ToolId toolId) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.SetCurrentTool));
		b.add(toolId);
		thread.post(b);
	}


	public void launchGallery(GalleryKind kind) {
		Command b = Command.create(DrawCommand.toCode(DrawCommand.LaunchGallery));
		b.add(kind);
		thread.post(b);
	}


	public void onToolBarClearCurrentTool(ToolBar toolBar) {
		if (hasPendingWork()) { return; }
		// The cast selects the ToolId overload, and null clears the current tool.
		sendCloseToolBar((ToolId) null);
	}

	public void onToolBarSetTool(ToolBar toolBar, ToolId toolId) {
		if (hasPendingWork()) { return; }
		sendCloseToolBar(toolId);
	}

	@Override
	public void onSelectPanelTap(PanelSelect panel) {
		// Copies the current layer inside the selection bounds without clearing it. Nothing
		// happens with no sheet, no selection or no current layer.
		if (hasPendingWork()) {
			return;
		}
		Sheet sheet = BrushCreate.currentSheet();
		if (sheet != null && sheet.selection.hasSelection()) {
			FloatRect r = new FloatRect(sheet.selection.bounds);
			Layer layer = sheet.getCurrentLayer();
			if (layer != null) {
				beginCopyLayer(layer.layerIndex, r, false);
			}
		}

	}

	@Override
	public void onTabBackSwap(PanelTabBack panel) {
		if (hasPendingWork()) { return; }
		// The tool in slot 0 becomes current and the pair is swapped, so the next tap switches
		// back.
		setCurrentTool(toolPair[0]);
		ToolId tmp = toolPair[0];
		toolPair[0] = toolPair[1];
		toolPair[1] = tmp;
		panel.onLayoutChanged(-1);
	}

	@Override
	public void onTabForeTap(PanelTabFore panel) {
		if (hasPendingWork()) { return; }
		sendUndoExec(false);
	}

	@Override
	public void onTabMidTap(PanelTabMid panel) {
		// Ignored while a closer is present, even before pending work is checked.
		if (hasCloser()) { return; }

		if (hasPendingWork()) { return; }
		sendConfirmClose();
	}


	@Override
	public void onBrushPanelTap(PanelBrush panel) {
		if (hasPendingWork()) { return; }

		List<PanelType> panelTypes = new ArrayList<>();
		final boolean pad = getActivity().isPad;
		PanelBase tool = getPanelCtrl().findPanel(PanelType.Tool);
		// On a pad, or when the brush panel is showing, the tap only hides the brush panel.
		// Otherwise the tool panel is toggled and included in the new layout.
		if (pad || panel.visible) {
			panel.visible = false;
		} else {
			tool.visible = !tool.visible;
			panelTypes.add(PanelType.Tool);
		}
		// The brush panel is always part of the layout change, and the palette only while it is
		// visible.
		panelTypes.add(PanelType.Brush);

		PanelBase palette = getPanelCtrl().findPanel(PanelType.Palette);
		if (palette.visible) {
			panelTypes.add(PanelType.Palette);
		}

		boolean flipParts = Preferences.getBoolean2(getActivity().getApplicationContext(), "FlipPnl");
		// This reduces to "flip preference off, or tool panel hidden". Layer and material are kept
		// in the layout only then, and only if they are currently visible.
		if (!flipParts || (flipParts && !tool.visible)) {
			if (getPanelCtrl().isPanelVisible(PanelType.Layer)) {
				panelTypes.add(PanelType.Layer);
			}
			if (getPanelCtrl().isPanelVisible(PanelType.Material)) {
				panelTypes.add(PanelType.Material);
			}
		}

		getPanelCtrl().changeLayout(panelTypes, null);
	}

	@Override
	public void onBrushSelected(PanelBrush panel, ToolType toolType, String brushName) {
		if (hasPendingWork()) { return; }

		setDrawResBrush(toolType, brushName, true, null);
	}


	@Override
	public void onColorPanelTap(PanelColor panel) {
		if (hasPendingWork()) { return; }

		// The color and palette panels are hidden but still listed, so changeLayout sees them in
		// their new state.
		panel.visible = false;
		List<PanelType> panelTypes = new ArrayList<>();
		panelTypes.add(PanelType.Color);

		PanelBase palette = getPanelCtrl().findPanel(PanelType.Palette);
		if (palette.visible) {
			palette.visible = false;
		}
		panelTypes.add(PanelType.Palette);

		final boolean pad = getActivity().isPad;
		// The colour chooser exists only on a pad, matching attachActivity, so findPanel is used
		// only there.
		if (pad) {
			PanelBase colChooser = getPanelCtrl().findPanel(PanelType.ColChooser);
			if (colChooser.visible) {
				colChooser.visible = false;
			}
			panelTypes.add(PanelType.ColChooser);
		}

		// The brush panel is kept in the layout only when it is already visible.
		if (getPanelCtrl().isPanelVisible(PanelType.Brush)) {
			panelTypes.add(PanelType.Brush);
		}

		getPanelCtrl().changeLayout(panelTypes, null);
	}
}
