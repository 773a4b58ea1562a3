/*
 * Holds the drawing screen's current palette colour and one brush slot per tool, indexed by
 * ToolType ordinal. It persists them as comma-separated strings in Preferences under TempPlt and
 * TempBrush_<slot>. setCanvas must run first, because loads and saves reach the activity, the
 * palette and brush lists and the brush engine through the canvas view. loadAll reconciles stored
 * values with those lists and renders each slot's bitmaps; saveAll writes nothing until that has
 * finished.
 */
package jp.co.telteno.kakooyo.canvas.draw;

import android.content.Context;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.LayerManager.FilterMode;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.BrushPart;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;

public class BrushStore {
	/**
	 * Name plus RGB colour restored by loadAll and written by savePalette; getPalette hands out
	 * this same instance.
	 */
	private PaintState currentPalette = new PaintState();
	/**
	 * Removes the palette entry and every key beginning with TempBrush, which covers each
	 * TempBrush_<slot> entry saveBrush writes.
	 */
	public static void clearTempFiles(Context context) {
		
		Preferences.remove(context, "TempPlt");
		
		String[] keys = Preferences.getAllKeys(context);
		
		for (int i=0; i<keys.length; ++i) {
			if (keys[i].startsWith("TempBrush")) {
				Preferences.remove(context, keys[i]);
			}
		}
		
	}
	
	/**
	 * Weak, so the store does not keep the view alive; the getters below assume it is still
	 * reachable.
	 */
	private WeakReference<DrawCanvasView> canvasRef;
	
	private DrawCanvasView getCanvasView() {
		return canvasRef.get();
	}
	
	private ActivityBase getActivity() {
		return getCanvasView().getActivity();
	}
	
	private AppRoot getDocument() {
		return getCanvasView().getBaseManager();
	}

	public void clearSlots() {
		for (int i=0; i<brushSlots.length; ++i) {
			brushSlots[i].recycleBitmaps();
		}
	}
	
	public void saveBrush(ToolType curTool) {
		Context ctx = getActivity().getApplicationContext();
		
		int i = curTool.ordinal();

		// Fields are label, color, size, opacity and image path in that order, matching the
		// indexes loadAll parses; for a tool with ordinal 2 the key is TempBrush_2.
		String str0 = String.format("%s,%d,%d,%d,%s"
			, Utils.normalizeString(brushSlots[i].brush.label, 0)
			, brushSlots[i].brush.color
			, brushSlots[i].brush.size
			, brushSlots[i].brush.opacity
			, Utils.normalizeString(brushSlots[i].brush.imagePath, 0)
		);
		
		Preferences.putString(ctx, "TempBrush_" + i, str0);
	}

	public void setCanvas(DrawCanvasView view) {
		
		canvasRef = new WeakReference<DrawCanvasView>(view);
	}

	public void saveAll(boolean commit) {
		// Nothing is written before loadAll completes, so default slot values never overwrite
		// stored entries.
		if (this.loaded) {
			savePalette();
			for (int i=0; i<brushSlots.length; ++i) {
				// Slot i is saved as the ToolType with ordinal i, which requires at least as many
				// ToolType constants as slots.
				ToolType tool = ToolType.values()[i];
				saveBrush(tool);
			}
			if (commit) {
				Preferences.commit(getActivity().getApplicationContext());
			}
		}
	}
	
	public BrushSettings3 getBrush(ToolType tool) {
		if (tool==null) {
			return null;
		}
		
		int i = tool.ordinal();
		
		if (i<0 || i>=this.brushSlots.length) {
			return null;
		}
		
		return this.brushSlots[tool.ordinal()].brush;
	}
	
	private boolean loaded;
	
	/**
	 * A malformed stored string makes Integer.parseInt or the array indexing throw out of this
	 * method, leaving loaded false.
	 */
	public void loadAll() {
		
		Context ctx = getActivity().getApplicationContext();
		
		String pltSettings = Preferences.getString(ctx, "TempPlt");
		
		if (pltSettings!=null) {
			String[] elems = pltSettings.split(",");
			this.currentPalette.name = Utils.normalizeString(elems[0], 1);
			int r = Integer.parseInt(elems[1]);
			int g = Integer.parseInt(elems[2]);
			int b = Integer.parseInt(elems[3]);
			this.currentPalette.applySettings(new RgbColor(r, g, b));
		} else {
			this.currentPalette.name = null;
			this.currentPalette.applySettings(new RgbColor(defaultColor[0], defaultColor[1], defaultColor[2]));
		}
		
		// A stored name is kept only if the palette list still has it; the found entry's settings
		// then replace the parsed colour.
		if (this.currentPalette.name!=null) {
			PaintState ps = this.getCanvasView().paletteList.findByName(this.currentPalette.name);
			
			if (ps!=null) {
				this.currentPalette.copyFrom(ps);
			} else {
				this.currentPalette.name = null;
			}
		}
		
		// An unnamed colour adopts the name of a palette whose settings match, without copying
		// anything else.
		if (this.currentPalette.name==null) {
			PaintState ps = this.getCanvasView().paletteList.findMatching(this.currentPalette.getSettings());
			
			if (ps!=null) {
				this.currentPalette.name = ps.name;
			}
		}
		
		for(int i=0; i<brushSlots.length; ++i) {
			
			this.brushSlots[i].recycleBitmaps();
			
			BrushSettings3 b = this.brushSlots[i].brush;
			
			String brushSettings = Preferences.getString(ctx, "TempBrush_" + i);
			
			if (brushSettings!=null) {
				String[] elems = brushSettings.split(",");
				
				b.label = Utils.normalizeString(elems[0], 1);
				b.color = Integer.parseInt(elems[1]);
				b.size = Integer.parseInt(elems[2]);
				b.opacity = Integer.parseInt(elems[3]);
				b.imagePath = Utils.normalizeString(elems[4], 1);
			} else {
				// Defaults come from pair i of defaultSizeAlpha: the first value becomes size and
				// the second color, e.g. slot 12 gets size 50 and color 64.
				b.label = null;
				b.color = defaultSizeAlpha[2*i+1];
				b.size = defaultSizeAlpha[2*i+0];
				b.opacity = 50;
				b.imagePath = null;
			}
			
			b.toolIndex = i;
			ToolType tool = b.getTool();
			
			// look up the brush material for tools that use one
			switch(tool) {
			// These tools take no material, so their stored fields are used as read.
			case Fill:
			case Shape:
			case MagicWand:
			case Blur:
				break;
			default:
				// A labelled brush must still exist in the brush list: if found, its settings
				// replace the stored ones, otherwise the label is dropped and the material path
				// decides.
				if (b.label!=null) {
					BrushSettings3 loc = this.getCanvasView().brushList.find(b.label, tool, FilterMode.None);
					
					if (loc!=null) {
						b.copyFrom(loc);
					} else {
						b.label = null;
					}
				}

				if (b.label==null) {
					// An image path is kept only if some non-hidden brush for this tool uses it as
					// material_rec_id.
					if (b.imagePath!=null) {
						PropertyBag pb2 = new PropertyBag();
						pb2.putString("material_rec_id", b.imagePath);
						
						if (this.getCanvasView().brushList.findByFilter(pb2, tool, FilterMode.NotHidden)==null) {
							b.imagePath = null;
						}
					}
					
					// Falls back to the material of the first non-hidden brush for this tool.
					if (b.imagePath==null) {
						BrushSettings3 loc = this.getCanvasView().brushList.get(0, tool, FilterMode.NotHidden);
						
						if (loc!=null) {
							b.imagePath = loc.imagePath;
						}
					}
					
					// An entry with the same material, size and color value, the color put under
					// the alpha key, is copied in if one exists; otherwise the slot keeps its own
					// numbers.
					if (b.imagePath!=null) {
						PropertyBag pb2 = new PropertyBag();
						pb2.putString("material_rec_id", b.imagePath);
						pb2.putInt("size", b.size);
						pb2.putInt("alpha", b.color);
						
						BrushSettings3 loc = this.getCanvasView().brushList.findByFilter(pb2, tool, FilterMode.NotHidden);
						if (loc!=null) {
							b.copyFrom(loc);
						}
					}
				}
				break;
			}

			// render the head and thumbnail images of the brush
			switch (tool) {
			case Fill:
			case MagicWand:
				break;
			default:
				// Fill and MagicWand get no bitmaps; the head is built with 100 where the
				// thumbnail passes the brush_head_thumb_wh_max dimension, and the slot keeps a
				// copy before each BitmapCanvas is released.
				BitmapCanvas bc1 = this.getDocument().brushEngine.createBrush(tool
					, b.imagePath, 100, 255
					, b.opacity, 100, 0, BrushPart.Head
				);
				
				if (bc1!=null) {
					brushSlots[i].layerBitmap = bc1.copyBitmap(false);
					bc1.release();
				}
				
				int wh = this.getCanvasView().getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
				BitmapCanvas bc2 = this.getDocument().brushEngine.createBrush(tool
						, b.imagePath, 100, 255
						, b.opacity, wh, 0, BrushPart.Thumb
				);
				if (bc2!=null) {
					brushSlots[i].previewBitmap = bc2.copyBitmap(false);
					bc2.release();
				}
				break;
			}
		}
		this.loaded = true;
	}
	
	public CanvasBitmaps getSlot(ToolType curTool) {
		if (curTool==null) {
			return null;
		}
		
		int i = curTool.ordinal();
		
		if (i<0 || i>=this.brushSlots.length) {
			return null;
		}
		
		return this.brushSlots[curTool.ordinal()];
	}
	
	public void savePalette() {
		Context ctx = getActivity().getApplicationContext();

		RgbColor rgb = this.currentPalette.getSettings();
		String str0 = String.format("%s,%d,%d,%d"
			, Utils.normalizeString(this.currentPalette.name, 0)
			, rgb.red
			, rgb.green
			, rgb.blue);
		
		Preferences.putString(ctx, "TempPlt", str0);
	}
	
	public PaintState getPalette() {
		return this.currentPalette;
	}
	
	/**
	 * Eighteen slots, one per ToolType ordinal; loadAll reads TempBrush_0 through TempBrush_17.
	 */
	private CanvasBitmaps[] brushSlots = new CanvasBitmaps[] {
			new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
		, new CanvasBitmaps()
	}; 
	
	private static final int[] defaultColor = new int[] { 0,  0,  0 }; 

	private static final int[] defaultSizeAlpha = new int[] {
		//Sizes    Alphas
		    5,     255
		,    70,     255
		,    15,     255
		,     5,     255
		,     3,     255
		,    10,     255
		,    10,     255
		,    10,     255
		,    10,     255
		,    10,     255
		,    10,     255
		,    10,     255
		,    50,      64
		,    10,     255
		,    50,     255
		,     5,     255
		,     5,     255
		,    50,     255
	}; 
}
