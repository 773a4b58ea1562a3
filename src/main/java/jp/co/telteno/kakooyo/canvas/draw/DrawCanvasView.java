package jp.co.telteno.kakooyo.canvas.draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.util.AttributeSet;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.BrushAdd;
import jp.co.telteno.kakooyo.canvas.command2.BrushCreate;
import jp.co.telteno.kakooyo.canvas.edit.command.LayerPaste;
import jp.co.telteno.kakooyo.canvas.command2.PaletteAdd;
import jp.co.telteno.kakooyo.canvas.command2.PaletteEdit;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.edit.undo.LayerAddUndoItem;
import jp.co.telteno.kakooyo.canvas.command.ShapeSelectionUndoItem;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.CanvasBitmaps;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;
import jp.co.telteno.kakooyo.view.KKToastView;

/**
 * Canvas view that runs edit commands as step machines. The sequencer calls a step method
 * repeatedly with the same Command. Even steps do work and bump com.step before starting async
 * work. The callback bumps it again. The odd steps that follow do nothing, so the command idles
 * there until the callback lands. For example, step 0 moves to 1, and the callback moves it to 2.
 */
public class DrawCanvasView extends CanvasView
        implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

    public WeakReference<ToolBar> toolBarRef;

    public int mode;

    public int drawHeight;

    public boolean dirty;

    public DrawState drawState2 = new DrawState();

    private List<String> stringList = new ArrayList<>();

    public DrawCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private enum GalleryKind {
        GalleryPicture, GalleryBackground, GalleryAccessory, GalleryEffect
    }

    private long lastActionTime;

    private int lastLeftMinutes;

    private long autoSaveTime;
    private long lastAutoSaveTime;
    private int autoSaveIntervalMinutes;

    private boolean active;

    /**
     * Progress timer for stepAddLayerItem. It is set in step 2 and cleared either by its own task
     * or by step 5.
     */
    private Timer timer;

    private static final int[] DEFAULT_SIZES = new int[]{5, 1};

    /**
     * Pastes into a layer. The arguments are the layer index, the target rect, which may be null
     * or empty, and a follow-source flag. Steps 2 and 3 run back to back with no wait between
     * them. Steps 4 and 6 wait for posted callbacks.
     */
    private void stepAddLayerItem(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                // Every command starts with this call and does not touch the sheet until its
                // callback advances the step.
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                // タイマーを開始
                timer = new Timer();
                // The progress view appears only if the paste is still running after 1000 ms. Step
                // 5 cancels the timer so quick pastes never show it.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        getProgressView().show(null, null);
                        timer = null;
                    }

                }, 1000);

                int srcIndex = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);

                Sheet sheet = BrushCreate.getSheet();

                Layer destLayer = sheet.getLayer(srcIndex);

                LayerPaste op = new LayerPaste();
                op.init(this, sheet.env);

                // 張り付け対象の範囲を求める。指定範囲が異常の場合はサイズ全体とする
                FloatRect targetRect;
                // A null or empty rect falls back to the whole canvas. For an 800x600 canvas that
                // is (0, 0, 800, 600). Otherwise the rect is clipped to the sheet.
                targetRect = rc != null && !rc.isEmpty() ? sheet.clipRect(rc)
                                                   :
                        new FloatRect(0.0F, 0.0F, sheet.canvasSize.width, sheet.canvasSize.height);

                op.setup(srcIndex, destLayer.canvas.getBitmap(), targetRect);
                // This goes on the undo buffer before captureLayer changes the layer in step 3.
                sheet.undoBuffer.push(op, null);

                com.step++;
                return;
            }
            case 3: {
                int index = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);
                boolean followSrc = (boolean)com.getArg(2);

                Sheet sheet = BrushCreate.getSheet();

                sheet.captureLayer(index, rc, followSrc);

                // The floating bitmap and select rect are cleared only after the capture, because
                // the capture may still depend on them.
                sheet.setFloating((BitmapCanvas)null, (FloatRect)null);
                sheet.setSelectRect((FloatRect)null);

                com.step++;

                // The layer panel thumbnail is refreshed on the main handler. A missing cell for
                // this index is skipped, and the step still advances.
                new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {

                    @Override
                    public void onCallback(Object arg) {
                        Command c = (Command)arg;
                        int index = (Integer)c.getArg(0);
                        PanelLayer layer = (PanelLayer)getPanelCtrl().getPanel(PanelType.Layer);
                        PanelLayerGridCell cell = layer.getGrid().getCell(index);
                        if (cell != null)
                            cell.setNeedsUpdate(true);
                        c.step++;
                    }

                });
            }
            break;
            case 4:
                break;
            case 5:
                // The timer may already be null here if its task ran, so the progress view was
                // shown.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                com.step++;
                getProgressView().hide(new CallbackHolder(com) {

                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }

                });
                return;
            case 6:
                break;
            case 7: {
                Sheet sheet = BrushCreate.getSheet();
                int srcIndex = (int)com.getArg(0);
                FloatRect rc = (FloatRect)com.getArg(1);
                // A null rect is replaced with an empty FloatRect, so the surface undo item never
                // holds null.
                if (rc == null)
                    rc = new FloatRect();
                boolean followSrc = (boolean)com.getArg(2);

                LayerAddUndoItem op = new LayerAddUndoItem();
                op.init(this, sheet.env);
                op.layerIndex = srcIndex;
                op.rect = rc;
                op.followSource = followSrc;
                sheet.surfaceUndo.add(surface, op, null);

                sequencer.finish(com);

                break;
            }
        }
    }

    /**
     * Drops the current selection and records undo entries for it. With no path, nothing is
     * recorded and the command just finishes.
     */
    private void stepDiscardSelection(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                Sheet sheet = BrushCreate.getSheet();
                if (sheet.selection.hasPath()) {
                    RestoreSelectionAction ra = new RestoreSelectionAction();
                    ra.init(this, sheet.env);
                    // A copy is saved before clear() so that undo can bring back the old
                    // selection.
                    ra.savedSelection = sheet.selection.copy();
                    sheet.undoBuffer.push(ra, null);
                    sheet.selection.clear();
                    sheet.selection.setPath((Path)null);
                    sheet.setSelectRect((FloatRect)null);

                    // 表層の編集用アンドゥバッファをクリアする
                    ShapeSelectionUndoItem op = new ShapeSelectionUndoItem();
                    op.init(this, sheet.env);
                    op.mode = Selection.SelectMode.Discard;
                    sheet.surfaceUndo.add(surface, op, null);

                    List<PanelType> types = new ArrayList<PanelType>();
                    types.add(PanelType.Select);
                    getPanelCtrl().updatePanels(types, null);
                }
                sequencer.finish(com);
            }
        }
    }

    /**
     * Applies a palette preset. The arguments are the preset id and whether to record undo. An
     * unknown id, or the id already in use, skips to step 4, and onDone still runs.
     */
    private void stepApplyPreset(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                String id = (String)com.getArg(0);
                PaintState srcState = palettePresets.findById(id);
                do {
                    if (srcState == null)
                        break;
                    PaintState dstState = drawState2.getPalette();

                    // 同じIDのものを適用することは無し
                    if (srcState.id.equals(dstState.id))
                        break;

                    // アンドゥバッファに残す
                    if ((boolean)com.getArg(1)) {
                        Sheet sheet = BrushCreate.getSheet();
                        PaletteEdit op = new PaletteEdit();
                        op.init(this, sheet.env);
                        // The undo entry must be built before copyFrom overwrites dstState, or it
                        // would capture the new palette.
                        op.setPalette(dstState, false);
                        sheet.undoBuffer.push(op, null);
                    }

                    dstState.copyFrom(srcState);
                    // The id is set after copyFrom, so the live palette counts as "same" on a
                    // later apply of this preset.
                    dstState.id = srcState.id;

                    drawState2.notifyPaletteChanged();
                    com.step++;
                    new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {

                        @Override
                        public void onCallback(Object arg) {
                            getPanelCtrl().updatePanels((List<PanelType>)null, -1);
                            ((Command)arg).step++;
                        }

                    });
                    return;
                } while (false);
            }
            // Reached only through break. Moving from 2 to 4 skips the panel refresh wait.
            com.step += 2;
            break;
            case 3:
                break;
            case 4: {
                if (com.onDone != null)
                    com.onDone.run();
                sequencer.finish(com);
            }
            break;
        }
    }

    /**
     * Applies a brush preset to one tool. The arguments are the tool type, the preset id, and
     * whether to record undo. A missing or already active preset skips to step 4.
     */
    private void stepApplyMaterial(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                ToolType toolType = (ToolType)com.getArg(0);
                String id = (String)com.getArg(1);

                BrushSettings3 srcSetting = brushPresets.findById(id, toolType, LayerManager.FilterMode.NotHidden);
                do {
                    if (srcSetting == null)
                        break;
                    BrushSettings3 dstSetting = drawState2.getBrush(toolType);
                    // 同じIDのものを適用することは無し
                    if (srcSetting.id.equals(dstSetting.id))
                        break;

                    // アンドゥバッファに残す
                    if ((boolean)com.getArg(2)) {
                        Sheet sheet = BrushCreate.getSheet();
                        BrushCreate op = new BrushCreate();
                        op.init(this, sheet.env);
                        // The old brush is recorded before its fields are overwritten below.
                        op.setBrush(dstSetting);
                        sheet.undoBuffer.push(op, null);
                    }

                    // Only these fields are copied. Other fields of the current brush, such as
                    // toolKind, stay as they were.
                    dstSetting.id = srcSetting.id;
                    dstSetting.size = srcSetting.size;
                    dstSetting.arrayIndex = srcSetting.arrayIndex;
                    dstSetting.materialRecId = srcSetting.materialRecId;
                    dstSetting.smoothing = srcSetting.smoothing;
                    // 設定によってはAlphaを変更しない
                    if (!Preferences.getBoolean(getMainActivity().getApplicationContext(), "NotBrsAlpha"))
                        dstSetting.alpha = srcSetting.alpha;

                    // 筆先サムネイルの更新
                    CanvasBitmaps part = drawState2.getBrushImages(toolType);
                    // The old head and thumb images are released before new ones replace them.
                    part.recycleBitmaps(); // 破棄
                    // 先端
                    BitmapCanvas brushBitmap = getController().brushRenderer.render(
                            toolType, srcSetting.materialRecId, 100,
                            255,
                            srcSetting.smoothing, 100, 0,
                            BrushSettings3.BrushPart.Head);
                    // The head is rendered at size 100. The thumbnail is rendered at the larger
                    // dimension given by the resource, so it stays sharp in the panel.
                    int toolThumbWH = getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
                    // サムネイル用に大きく作る
                    BitmapCanvas thumbnail = getController().brushRenderer.render(
                            toolType, srcSetting.materialRecId, 100,
                            255,
                            srcSetting.smoothing, toolThumbWH, 0,
                            BrushSettings3.BrushPart.Thumb);
                    part.layerBitmap = brushBitmap.toBitmap(false);
                    part.previewBitmap = thumbnail.toBitmap(false);
                    // Both render results are released once they have been turned into bitmaps.
                    brushBitmap.release();
                    thumbnail.release();

                    drawState2.notifyBrushChanged(toolType);

                    MaterialLoader mat = getController().materials.find(dstSetting.materialRecId,
                            Material.Category.Stamp, LayerManager.FilterMode.None);
                    // The material's name is shown for 1000 ms, but only when the id resolves to a
                    // Stamp material with a Name.
                    if (mat != null) {
                        String title = mat.props.getString("Name");
                        if (title != null)
                            getToastView().show(KKToastView.Theme.Dark,
                                    KKToastView.Position.Lower,
                                    title,
                                    1000);

                    }

                    com.step++;
                    new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void onCallback(Object arg) {
                            List<PanelType> types = new ArrayList<PanelType>();
                            types.add(PanelType.Tool);
                            types.add(PanelType.Brush);
                            getPanelCtrl().updatePanels(types, -1);
                            ((Command)arg).step++;
                        }

                    });
                    return;
                } while (false);
            }
            com.step += 2;
            break;
            case 3:
                break;
            case 4: {
                if (com.onDone != null)
                    com.onDone.run();
                sequencer.finish(com);
            }
            break;
        }
    }

    /**
     * Adds the given colors as a palette preset unless an identical one exists, then shows,
     * selects and applies it. An existing match jumps from step 2 to 6, skipping the save and the
     * grid refresh.
     */
    private void stepCreatePalettePreset(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                RgbColor srcState = (RgbColor)com.getArg(0);
                PaintState dstState = palettePresets.findSame(srcState);

                do {
                    if (dstState != null) {
                        com.step += 4;
                        break;
                    }

                    dstState = new PaintState();
                    dstState.setColors(srcState);
                    // The id is drawn from the "IncrementId" counter, which brush presets also use
                    // with the "br" prefix.
                    dstState.arrayIndex = -1;
                    // 新しいIDを設定する
                    dstState.id = String.format("pl%d", Preferences.increment(
                            getMainActivity().getApplicationContext(), "IncrementId"));

                    List<PaintState> dstList = new ArrayList<PaintState>();
                    dstList.add(dstState);
                    palettePresets.addAll(dstList, true);
                    palettePresets.commit();
                    // The step becomes 3 here. The save callback moves it to 4, so step 4 waits
                    // for the save to finish.
                    com.step++;
                    getController().savePalettes(palettePresets.items, new CallbackHolder(com) {

                        @Override
                        public void onCallback(Object arg) {
                            ((Command)arg).step++;
                        }
                    });

                    // アンドゥバッファに残す
                    Sheet sheet = BrushCreate.getSheet();
                    PaletteAdd op = new PaletteAdd();
                    op.init(this, sheet.env);
                    op.paletteId = dstState.id;
                    sheet.undoBuffer.push(op, null);

                } while (false);

                // 作成、またはマージ先のIDを示す
                com.data.putObject("prec_id", dstState.id);
            }
            break;
            case 3:
                break;
            case 4: {
                // The grid is refreshed only when the palette panel is open. Otherwise 4 goes to 6
                // with no wait.
                if (getPanelCtrl().isOpen(PanelType.Palette)) {
                    com.step++;
                    new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void onCallback(Object arg) {
                            PanelPalette p =
                                    (PanelPalette)getPanelCtrl().getPanel(PanelType.Palette);
                            p.gridRef.get().refresh(new CallbackHolder(arg) {

                                @Override
                                public void onCallback(Object arg) {
                                    Command c = (Command)arg;
                                    ++c.step;
                                }

                            });
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 5:
                break;
            case 6: {
                // A preset that cannot be found leaves the selection unchanged, but the step still
                // advances.
                if (getPanelCtrl().isOpen(PanelType.Palette)) {
                    com.step++;
                    new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void onCallback(Object arg) {
                            Command c = (Command)arg;
                            String id = c.data.getString("prec_id");
                            int idx = palettePresets.indexOf(id);
                            if (idx != -1) {
                                PanelPalette p = (PanelPalette)
                                        getPanelCtrl().getPanel(PanelType.Palette);
                                p.gridRef.get().selectItem(idx);
                            }
                            c.step++;
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 7:
                break;
            case 8: {
                String id = com.data.getString("prec_id");
                // This runs on the matched or new preset, with false as the second argument, which
                // stepApplyPreset treats as not recording undo. The undo record stays the
                // PaletteAdd alone.
                applyPalette(id, false, null);
                sequencer.finish(com);
            }
            break;
        }
    }

    /**
     * Adds a brush preset for a tool unless one with the same material, size and alpha exists,
     * then shows, selects and applies it. Smoothing is not part of the match, so presets that
     * differ only in smoothing reuse the existing one.
     */
    private void stepCreateBrush(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                RestoreSelectionAction.restore(0, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }
                });
            }
            break;
            case 1:
                break;
            case 2: {
                ToolType toolType = (ToolType)com.getArg(0);
                String materialRecId = (String)com.getArg(1);
                int size = (int)com.getArg(2);
                int alpha = (int)com.getArg(3);
                int smoothing = (int)com.getArg(4);

                BrushSettings3 dstSetting;

                PropertyBag pb = new PropertyBag();
                pb.put("material_rec_id", materialRecId);
                pb.put("size", size);
                pb.put("alpha", alpha);

                // 同じ設定を持ったものが無いか調べ
                dstSetting = brushPresets.findSame(pb, toolType, LayerManager.FilterMode.NotHidden);
                if (dstSetting != null) {
                    // A match goes from 2 to 6. It skips the save wait and the grid refresh, and
                    // it adds no undo item.
                    com.step += 4;
                } else { // 無ければ作成
                    Context context = getMainActivity().getApplicationContext();

                    dstSetting = new BrushSettings3();
                    dstSetting.size = size;
                    dstSetting.alpha = alpha;
                    dstSetting.arrayIndex = -1;
                    dstSetting.materialRecId = materialRecId;
                    dstSetting.toolKind = toolType.ordinal();
                    // IDを割り振る
                    dstSetting.id = String.format("br%d",
                            Preferences.increment(context,
                                    "IncrementId"));
                    dstSetting.smoothing = smoothing;

                    List<BrushSettings3> dstList = new ArrayList<BrushSettings3>();
                    dstList.add(dstSetting);
                    brushPresets.addAll(dstList, toolType, true);
                    // The list is committed before saving so that the saved items include the new
                    // preset.
                    brushPresets.commit(toolType);

                    com.step++;

                    getController().saveBrushes(brushPresets.groups[toolType.ordinal()].items,
                            new CallbackHolder(com) {

                                @Override
                                public void onCallback(Object arg) {
                                    ((Command)arg).step++;
                                }
                            });

                    // アンドゥバッファに残す
                    Sheet sheet = BrushCreate.getSheet();
                    BrushAdd op = new BrushAdd();
                    op.init(this, sheet.env);
                    op.brushId = dstSetting.id;
                    sheet.undoBuffer.push(op, null);

                    PanelBrush p = (PanelBrush)getPanelCtrl().getPanel(PanelType.Brush);
                    p.updateList();
                }

                // 作成、またはマージ先のIDを示す
                com.data.putObject("brec_id", dstSetting.id);
            }
            break;
            case 3:
                break;
            // Unlike the palette flow, this step always runs. A closed panel gets its cache
            // cleared and editing ended, so it rebuilds when it opens.
            case 4: {
                com.step++;
                new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object arg) {
                        PanelBrush p = (PanelBrush)getPanelCtrl().getPanel(PanelType.Brush);

                        if (getPanelCtrl().isOpen(PanelType.Brush)) {

                            p.gridRef.get().refresh(new CallbackHolder(arg) {

                                @Override
                                public void onCallback(Object arg) {
                                    ((Command)arg).step++;
                                }
                            });
                        } else {
                            p.gridRef.get().clearCache();
                            p.gridRef.get().endEdit();
                            ((Command)arg).step++;
                        }
                    }

                });
                return;
            }
            case 5:
                break;
            case 6: {
                if (getPanelCtrl().isOpen(PanelType.Brush)) {
                    com.step++;
                    new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                        @Override
                        public void onCallback(Object arg) {
                            Command c = (Command)arg;
                            ToolType toolType = (ToolType)c.getArg(0);

                            String id = c.data.getString("brec_id");
                            // The lookup uses the NotHidden filter, the same one findSame used, so
                            // the index matches the grid's items.
                            int idx = brushPresets.indexOf(id, toolType, LayerManager.FilterMode.NotHidden);
                            if (idx != -1) {
                                PanelBrush p =
                                        (PanelBrush)getPanelCtrl().getPanel(PanelType.Brush);
                                p.gridRef.get().selectItem(idx);
                            }
                            c.step++;
                        }

                    });
                    return;
                }
                com.step += 2;
            }
            break;
            case 7:
                break;
            case 8: {
                ToolType toolType = (ToolType)com.getArg(0);
                String id = com.data.getString("brec_id");
                applyBrush(toolType, id, false, null);
                sequencer.finish(com);
            }
            break;
        }
    }

    /**
     * Shows a two-item menu and waits for the choice. Any index other than 1 or 2, including a
     * cancel, only advances the step.
     */
    private void stepShowMenu(final Command com) {
        switch (com.step) {
            case 0: {
                PropertyBag pb = new PropertyBag();
                Resources res = getResources();
                pb.put("items", new CharSequence[]{
                        res.getString(R.string.label_send2),
                        res.getString(R.string.label_setting)});
                pb.put("cancelable", true);
                com.step++;
                getController().showMenu(pb, new CallbackHolder(com) {

                    @Override
                    public void onSelect(int index, Object arg) {
                        switch (index) {
                            case 1: {
                                // 送信
                                sendCanvas((CanvasInfo)null);
                            }
                            break;
                            case 2: { // 設定へ
                                getPopupCtrl().showSetting((SelectionListener)self());
                            }
                            break;
                        }
                        ((Command)arg).step++;
                    }

                });
            }
            break;
            case 1:
                break;
            case 2: {
                sequencer.finish(com);
            }
            break;
        }
    }

    /**
     * Reloads the layer grid on the main handler, hides the progress view, then opens the option
     * popup and reapplies the sheet's palette.
     */
    private void stepResetLayer(final Command com) {
        switch (com.step) {
            case 0: {
                com.step++;
                new PostedCallback().post(getMainActivity().handler, new CallbackHolder(com) {
                    @Override
                    public void onCallback(Object arg) {
                        PanelLayer p = (PanelLayer)getPanelCtrl().getPanel(PanelType.Layer);
                        p.getGrid().clearCache();
                        p.getGrid().endEdit();
                        // The cache is cleared and editing ended before the reload, so no stale
                        // cells survive it.
                        p.getGrid().reload(true);
                        ((Command)arg).step++;
                    }

                });
            }
            break;
            case 1:
                break;
            case 2: {
                com.step++;
                getProgressView().hide(new CallbackHolder(com) {

                    @Override
                    public void onCallback(Object q) {
                        Command c = (Command)q;
                        ++c.step;
                    }

                });
                return;
            }
            case 3:
                break;
            case 4: {
                getPopupCtrl().showOption(this, progressRef);

                Sheet sheet = BrushCreate.getSheet();

                applyPalette(sheet.paletteId, true, null);
                sequencer.finish(com);
            }
            break;
        }
    }
}
