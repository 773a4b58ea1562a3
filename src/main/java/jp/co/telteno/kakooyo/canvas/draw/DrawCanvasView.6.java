package jp.co.telteno.kakooyo.canvas.draw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerCellSelectOp;
import jp.co.telteno.kakooyo.canvas.command2.LayerDelete;
import jp.co.telteno.kakooyo.canvas.command2.LayerIndexTask;
import jp.co.telteno.kakooyo.canvas.command2.MaterialAdd;
import jp.co.telteno.kakooyo.canvas.command2.MaterialTask;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.edit.op.AddLayerOp;
import jp.co.telteno.kakooyo.canvas.command.FlattenLayerOp;
import jp.co.telteno.kakooyo.canvas.command.LayerListCommand;
import jp.co.telteno.kakooyo.canvas.command.SelectLayerOp;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayerGridCell;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

/**
 * Each run*Step method is driven by calling it repeatedly with the same Command. Even steps do
 * work; odd steps only break and wait until a callback raises thread.step. Because of this, a work
 * step raises the step to its waiting value before it starts the asynchronous call. The callback's
 * own increment then moves it on to the next work step.
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

    /**
     * The ordinal of each value is used as the request code in startActivityForResult.
     * GalleryPicture is 0 and GalleryBackground is 1, so reordering these values changes the codes
     * the activity result handler receives.
     */
    private enum GalleryKind {
        GalleryPicture,
        GalleryBackground,
        GalleryAccessory,
        GalleryEffect
    };
  
    private static final int[] DEFAULT_SIZES  = {5,1};
    
    private long autoSaveTime;
    private long lastAutoSaveTime;

    public WeakReference<ToolBar> toolBarRef;

    private Timer timer;
    

    /**
     * Replaces a layer with either a blank bitmap layer of the same bounds and resolution at the
     * same index, or with a copy of it when arg(1) is true. It records a LayerDelete for undo and
     * then selects the new layer.
     */
    private void runRemoveFollowStep(Command thread) {
        switch (thread.step) {
        // Every step method starts by restoring the selection. Step 1 idles until that callback
        // moves the command to step 2.
        case 0:
            {
                ++thread.step;

                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
                break;
            }
            
        case 1:
            break;
            
        case 2:
            {
                getBaseManager().setBusy(true);
                Sheet sheet = sheets.current();
                int layerId = (int)thread.getArg(0);
                Layer layer = sheet.findLayerById(layerId);
                // If the layer is gone, step 2 jumps straight to 4 and skips the grid reload. Step
                // 4 still clears the busy flag, and "new_ly_id" is never written in this path.
                if (layer == null) {
                    thread.step += 2;
                    return;
                }
                
                int index = sheet.indexOfLayer(layerId);
                boolean dup = (boolean)thread.getArg(1);
                
                Layer newLayer = null;
                
                if (!dup) {
                    PropertyBag pb = new PropertyBag();
                    pb.putRectF("ly_arg_rect", layer.bounds);
                    pb.putInt("ly_arg_id", -1);
                    pb.putInt("ly_arg_alpha", 255);
                    pb.putBoolean("ly_arg_active", true);
                    // The new layer is inserted at the source layer's current index, so it takes
                    // that layer's place in the stack.
                    pb.putInt("ly_arg_insert", index);
                    pb.putInt("ly_arg_parent_id", 0);
                    pb.putPointF("ly_arg_rreso", layer.size);

                    newLayer = sheet.createLayer(Layer.LayerType.Bitmap, pb);
                    if (newLayer != null) {
                        AddLayerOp action = new AddLayerOp();
                        action.init(this, sheet.viewId);
                        action.setLayer(Layer.LayerType.Bitmap, pb);
                        
                        sheet.tileCache.post(canvasId, action, null);
                    }
                }
                else {
                    newLayer = sheet.copyLayer(layerId);
                    if (newLayer != null) {
                        FlattenLayerOp action = new FlattenLayerOp();
                        action.init(this, sheet.viewId);
                        
                        action.layerId = layerId;
                        sheet.tileCache.post(canvasId, action, null);
                    }
                }
                if (newLayer != null) {
                    // Step 4 reads this value back and treats 0 as "nothing to select".
                    thread.data.putInt("new_ly_id", newLayer.layerIndex);
                    
                    sheet.drawComposite((BitmapCanvas)null, (FloatRect)null);
                    sheet.setClipRect((FloatRect)null);

                    LayerDelete deleteAction = new LayerDelete();
                    deleteAction.init(this, sheet.viewId);

                    // The undo record names the layer that was just added, so undoing deletes it.
                    deleteAction.indices.add(newLayer.layerIndex);
                    sheet.drawState.push(deleteAction, null);
                }
            
                ++thread.step;

                PostedCallback callback = new PostedCallback();
                // The layer grid is reloaded on the activity handler. Only after that reload
                // finishes does the command advance from 3 to 4.
                callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().reload(new CallbackHolder(thread2) {
                            @Override
                            public void handle(Object arg) {

                                Command thread2 = (Command)arg;
                                ++thread2.step;						
                            }
                        });
                        
                    }
                });
                break;
            }

        case 3:
            break;

        case 4:
            {
                getBaseManager().setBusy(false);
                
                int newLayerId = thread.data.getInt("new_ly_id");
                if (newLayerId != 0) {		
                    selectLayer(newLayerId, true, null);
                }
                
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
    
    /**
     * Merges the layers listed in arg(0), passing arg(1) and arg(2) as the hidden and locked
     * flags. The first id in the list is then selected as the resulting layer.
     */
    private void runAddHeartStep(Command thread) {
        switch (thread.step) {
        case 0:
            {
                ++thread.step;
                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            break;

        case 1:
            break;
            
        case 2:
            {
                List<Integer> array = (List<Integer>)thread.getArg(0);
                boolean hidden = (boolean)thread.getArg(1);
                boolean locked = (boolean)thread.getArg(2);

                // At least two layers are needed to merge. An empty or single-entry list finishes
                // the command here, before the busy flag is set and before any undo record is
                // pushed.
                if ((array == null) || (array.size() <= 1)) {
                    commandQueue.finish(thread);
                    return;
                }
                
                getBaseManager().setBusy(true);

                //  ｎ秒経過でローディング表示
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {

                        getProgressView().show(null, null);
                        timer = null;
                    }
                };
                // The loading view appears only if the work is still running 1000 ms from now.
                // Step 4 cancels the timer when it has not fired yet. When it has fired, the task
                // has already set timer to null.
                timer.schedule(task, 1000);

                Sheet sheet = sheets.current();

                LayerCellSelectOp layerCellAction = new LayerCellSelectOp();
                layerCellAction.init(this, sheet.viewId);

                layerCellAction.resolveCells(array);
                layerCellAction.selectedBefore = hidden;
                layerCellAction.selectedAfter = locked;
                layerCellAction.cells = new ArrayList<Integer>(array);
                // The cell selection undo record is pushed before mergeLayers runs, so it
                // describes the layer list as it was before the merge.
                sheet.drawState.push(layerCellAction, null);
                
                sheet.mergeLayers(array, hidden, locked);
                sheet.drawComposite((BitmapCanvas)null, (FloatRect)null);
                
                ++thread.step;
                
                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().reload(new CallbackHolder(thread2) {
                            @Override
                            public void handle(Object arg) {

                                Command thread3 = (Command)arg;
                                List<Integer> array = (List<Integer>)thread3.getArg(0);
                                // The merged result is looked up by the first id in the original
                                // list.
                                int layerId = array.get(0);
                                        
                                //  生成されたレイヤーを選択	
                                PanelLayerGridCell cell = ((PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).getGrid().findCell(layerId);
                                if (cell != null) {
                                    cell.setSelected(true);
                                }
                                
                                Sheet sheet = sheets.current();
                                sheet.setClipRect((FloatRect)null);
                                ++thread3.step;
                            }
                        });
                    }
                });
            }
            break;
            
        case 3:
            break;
            
        case 4:
            {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                        
                // Falls into case 5, which only breaks. The command therefore waits at step 5
                // until hide() calls back with 6.
                ++thread.step;

                getProgressView().hide(new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            
        case 5:
            break;
            
        case 6:
            {
                getBaseManager().setBusy(false);
                
                Sheet sheet = sheets.current();

                List<Integer> array = (List<Integer>)thread.getArg(0);
                boolean hidden = (boolean)thread.getArg(1);
                boolean locked = (boolean)thread.getArg(2);

                LayerListCommand layerListAction = new LayerListCommand();
                layerListAction.init(this, sheet.viewId);
                // The id list is copied so this record is independent of the list held in arg(0).
                layerListAction.layerIds = new ArrayList<Integer>(array);
                layerListAction.hidden = hidden;
                layerListAction.locked = locked;
                sheet.tileCache.post(canvasId, layerListAction, null);
                
                //  生成されたレイヤーを選択
                int layerId = array.get(0);
                selectLayer(layerId, true, null);
                // Hints a collection after the merge. Merging can leave large bitmaps
                // unreferenced.
                System.gc();
        
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
    /**
     * Removes the layer in arg(0), records LayerIndexTask for undo, and then selects a
     * neighbouring layer. The timer, progress view and busy flag follow the same pattern as
     * runAddHeartStep.
     */
    private void runShareCanvasStep(Command thread) {
        switch (thread.step) {
        case 0:
            {
                ++thread.step;
                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            break;
            
        case 1:
            break;
            
        case 2:
            {
                getBaseManager().setBusy(true);

                //  ｎ秒経過でローディング表示
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {

                        getProgressView().show(null, null);
                        timer = null;
                    }
                };
                timer.schedule(task, 1000);

                Sheet sheet = sheets.current();
                int layerId = (int)thread.getArg(0);
                
                LayerIndexTask layerIndexAction = new LayerIndexTask();
                layerIndexAction.init(this, sheet.viewId);

                layerIndexAction.setSingle(layerId);
                // The undo record is pushed while the layer still exists.
                sheet.drawState.push(layerIndexAction, null);
                        
                // The neighbour must be found before removeLayer, because afterwards the layer no
                // longer has a position to search from.
                int neighborIndex = sheet.getNeighborLayerId(layerId);

                thread.data.putInt("new_ly_id", neighborIndex);
                
                //  レイヤーを削除する。
                sheet.removeLayer(layerId);

                sheet.drawComposite((BitmapCanvas)null, (FloatRect)null);
                ++thread.step;

                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread3 = (Command)arg;
                        Sheet sheet = sheets.current();
                        sheet.setClipRect((FloatRect)null);
                        PanelLayer panel = (PanelLayer)getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer);
                        panel.getGrid().reload(new CallbackHolder(thread3) {
                            @Override
                            public void handle(Object arg) {

                                Command thread2 = (Command)arg;
                                ++thread2.step;						
                            }
                        });
                    }
                });
            }
            break;
            
        case 3:
            break;

        case 4:
            {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                        
                // Falls into case 5, which only breaks, so the command waits there for the hide()
                // callback.
                ++thread.step;

                getProgressView().hide(new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            
        case 5:
            break;

        case 6:
            {
                getBaseManager().setBusy(false);

                Sheet sheet = sheets.current();
                int layerId = (int)thread.getArg(0);
                
                SelectLayerOp selLayerAction = new SelectLayerOp();
                selLayerAction.init(this, sheet.viewId);

                selLayerAction.layerId = layerId;
                sheet.tileCache.post(canvasId, selLayerAction, null);
                        
                int newLayerId = thread.data.getInt("new_ly_id");
                // A neighbour id of 0 is treated as "no layer to select".
                if (newLayerId != 0) {
                    selectLayer(newLayerId, true, null);
                }
                System.gc();
                
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
    /**
     * In DrawLocal mode the canvas is saved first. After that, the system image picker is opened
     * for the gallery kind in arg(0).
     */
    private void runUpdateWatcherStep(Command thread) {
        switch (thread.step) {
        case 0:
            {
                ++thread.step;
                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            break;

        case 1:
            break;

        case 2:
            if (canvasMode == CanvasMode.DrawLocal) {
                Command thread2 = new Command();
                thread.data.putObject("tQ", thread2);

                ++thread.step;
            }
            else {
                // Outside DrawLocal, no save is needed, so step 2 jumps straight to step 4.
                thread.step += 2;
            }
            break;

        case 3:
            {
                // advanceSaveSequence is polled on every call until it returns true. Only then are
                // the save times updated and the nested save command dropped.
                if (advanceSaveSequence((Command)thread.data.get("tQ"), true)) {
                    Date today = new java.util.Date();
                    autoSaveTime = today.getTime();
                    lastAutoSaveTime = autoSaveTime;
                    
                    thread.data.remove("tQ");
                    
                    ++thread.step;
                }
            }
            break;

        case 4:
            {		
                GalleryKind gallery = (GalleryKind)thread.getArg(0);
                
                Intent intent = new Intent();
                intent.setType("image/*");

                // ACTION_OPEN_DOCUMENT exists only from API level 19. Older devices fall back to
                // ACTION_GET_CONTENT.
                if (Build.VERSION.SDK_INT < 19) {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }
                else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                }
                getActivity().startActivityForResult(intent, gallery.ordinal());
                
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
    /**
     * Stores the bitmap in arg(1) as a new camera-roll material under rootDirPath/cameraroll/<id>.
     * It writes material.png, thumb.png and material.js there, registers a record in the category
     * from arg(0), then shows the record and selects it.
     */
    private void runLoadCommentStep(Command thread) {
        switch (thread.step) {
        case 0:
            {
                ++thread.step;
                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            break;

        case 1:
            break;

        case 2:
            {
                getBaseManager().setBusy(true);
                
                Context ctx = getActivity().getApplicationContext();

                // 連番取得
                String id = String.valueOf(Preferences.incrementInt(ctx, "IncrementId"));
                Preferences.commit(ctx);
                
                MaterialLoader.Category category = (MaterialLoader.Category)thread.getArg(0);
                
                String destPath = new StringBuffer(getActivity().rootDirPath).
                append(File.separator).
                append("cameraroll").
                toString();
                // The parent folder is created first, because the id folder is nested inside it.
                if (!FileUtil.fileExists(destPath)) {
                    FileUtil.makeDirectory(destPath);
                }
                
                destPath += File.separator + id;
                if (!FileUtil.fileExists(destPath)) {
                    FileUtil.makeDirectory(destPath);
                }
                
                Bitmap bm = (Bitmap)thread.getArg(1);

                byte[] src = null;
                
                // PNG
                {
                    src = KKG.toPng(bm);
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("material.png").toString();
                    FileUtil.writeFile(path, src, false);
                }
                
                // thumb.png
                {
                    // The thumbnail is scaled to fit MaterialLoader.defaultSize and rounded to
                    // whole pixels before compositing.
                    FloatSize zSize = Utils.fitSize(new FloatSize(bm.getWidth(), bm.getHeight()), MaterialLoader.defaultSize);
                    zSize.round();
                    Bitmap zoomed = KKG.composite(bm, zSize);
                    
                    src = KKG.toPng(zoomed);
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("thumb.png").toString();
                    FileUtil.writeFile(path, src, false);
                    
                    zoomed.recycle();
                }
                // The source bitmap is recycled after both PNGs are encoded. The caller's bitmap
                // in arg(1) must not be drawn after this step.
                bm.recycle();
                
                // material.js
                {
                    String name = getResources().getString(R.string.label_cameraroll);
                    
                    src = String.format("{\n  \"root\": {\n    \"Name\": \"%s\"\n  }\n}", name).getBytes();
                    
                    String path = new StringBuffer(destPath).append(File.separator).append("material.js").toString();
                    FileUtil.writeFile(path, src, false);
                }
            
                // レコードデータ生成
                {
                    MaterialLoader data = new MaterialLoader();
                    data.modified = new Date();
                    data.revision = 2;
                    data.checksum = id;
                    data.iconName = "cameraroll";
                    data.shape = getResources().getString(category.labelRes);
                    data.categoryKey = category.key;
                    // The new record sorts after every existing record in the category. A category
                    // holding 4 materials gives sortOrder 5.
                    data.sortOrder = getBaseManager().materials.count(category) + 1;
                    data.folder = id;
                    data.sourceIndex = MaterialLoader.Source.CameraRoll.ordinal();
                    // The record name joins the icon name and the counter, so an id of 12 gives
                    // "cameraroll_12". Later steps look the record up by this name.
                    data.name = String.format("%s_%s", data.iconName, data.checksum);
                    
                    thread.data.putString("material_id", data.checksum);
                    thread.data.putString("material_rec_id", data.name);
                    
                    List<MaterialLoader> list = new ArrayList<MaterialLoader>();
                    list.add(data);
                    
                    ++thread.step;

                    getBaseManager().addMaterials(list, category, new CallbackHolder(thread) {
                        @Override
                        public void handle(Object arg) {

                            Command thread2 = (Command)arg;
                            ++thread2.step;
                        }
                    });
                }
            }
            break;

        case 3:
            break;

        case 4:
            {
                MaterialLoader.Category category = (MaterialLoader.Category)thread.getArg(0);
                
                PanelMaterial panel = (PanelMaterial)getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                
                // The list is refreshed only when the material panel is currently showing this
                // category.
                if (panel.getList().category == category) {
                    thread.data.putObject("panel", panel);
                    
                    ++thread.step;

                    PostedCallback callback = new PostedCallback();
                    callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                        @Override
                        public void handle(Object arg) {

                            Command thread2 = (Command)arg;
                            PanelMaterial panel = (PanelMaterial)thread2.data.get("panel");
                            MaterialLoader.Category category = (MaterialLoader.Category)thread2.getArg(0);
                            
                            panel.getList().items = getBaseManager().materials.list(category, LayerManager.FilterMode.None, null);
                            panel.getList().getGrid().reload(new CallbackHolder(thread2) {
                                @Override
                                public void handle(Object arg) {

                                    Command thread3 = (Command)arg;
                                    ++thread3.step;
                                }
                            });
                        }
                    });
                    
                    break;
                }

                // When the panel shows another category, step 4 jumps to 8. This skips the reload,
                // the scroll and the selection, but the undo record is still pushed.
                thread.step += 4;
            }

            break;

        case 5:
            break;
            
        case 6:
            {
                ++thread.step;

                PostedCallback callback = new PostedCallback();
                callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        String materialRecId = thread2.data.getString("material_rec_id");
                        MaterialLoader.Category category = (MaterialLoader.Category)thread2.getArg(0);

                        // The index is taken with the NotHidden filter, to match the rows that can
                        // be scrolled to.
                        int index = getBaseManager().materials.indexOf(materialRecId, category, LayerManager.FilterMode.NotHidden);
                        PanelMaterial panel = (PanelMaterial)thread2.data.get("panel");

                        panel.getList().getGrid().scrollTo(index);
                        
                        panelManager.select(category, materialRecId);
                        
                        ++thread2.step;
                    }
                });
            }
            break;

        case 7:
            break;

        // The MaterialAdd undo record is pushed only after the record has been added and shown.
        case 8:
            {
                Sheet sheet = sheets.current();

                MaterialAdd materialAction = new MaterialAdd();
                materialAction.init(this, sheet.viewId);

                materialAction.materialName = thread.data.getString("material_rec_id");
                sheet.drawState.push(materialAction, null);
                
                getBaseManager().setBusy(false);
                
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
    
    /**
     * Deletes the material record named in arg(1) from category arg(0) and then deletes its
     * folder. Selection moves to the record that followed it. Returning from a case has the same
     * effect as break here, because nothing follows the switch.
     */
    private void runSendCommentStep(Command thread) {
        switch (thread.step) {
        case 0:
            {
                ++thread.step;
                RestoreSelectionAction.run(0, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            return;

        case 1:
            return;
            
        case 2:
            {
                Sheet sheet = sheets.current();

                MaterialTask materialAction = new MaterialTask();
                materialAction.init(this, sheet.viewId);
                
                String materialId = (String)thread.getArg(1);
                
                // The MaterialTask undo record is loaded by name while the record still exists.
                // Step 2 does not wait, so the next call goes straight to step 3.
                materialAction.loadByName(materialId);
                sheet.drawState.push(materialAction, null);
                ++thread.step;
            }
            break;

        case 3:
            {
                MaterialLoader.Category category = (MaterialLoader.Category)thread.getArg(0);
                String materialRecId = (String)thread.getArg(1);

                // The next id and the folder path are both read before removeMaterials. After
                // removal the record can no longer be found.
                String nextRecId = getBaseManager().materials.nextId(materialRecId, category, LayerManager.FilterMode.None);
                thread.data.putString("next_select_id", nextRecId);
                        
                // データ削除
                MaterialLoader material = getBaseManager().materials.find(materialRecId, category, LayerManager.FilterMode.None);
                
                // The folder is rootDirPath/<source folder>/<material folder>. The source folder
                // comes from the record's sourceIndex.
                StringBuffer path = new StringBuffer(getActivity().rootDirPath).
                    append(File.separator).
                    append(MaterialLoader.Source.values()[material.sourceIndex].folder).
                    append(File.separator).
                    append(material.folder);
                
                thread.data.putString("data_dir", path.toString());
                        
                List<String> list = new ArrayList<String>();
                list.add(materialRecId);
                        
                ++thread.step;
            
                getBaseManager().removeMaterials(list, category, new CallbackHolder(thread) {
                    @Override
                    public void handle(Object arg) {

                        Command thread2 = (Command)arg;
                        ++thread2.step;
                    }
                });
            }
            break;
            
        case 4:
            return;
            
        case 5:
            {
                String materialId = (String)thread.getArg(1);
                Utils.logMessage("DrawCanvasView", "======== DELETE MATERIAL(" + materialId + ") ========");
                
                String path = thread.data.getString("data_dir");
                // Files are deleted only after the record removal has called back.
                FileUtil.deleteRecursive(path);
                
                MaterialLoader.Category category = (MaterialLoader.Category)thread.getArg(0);
                
                PanelMaterial panel = (PanelMaterial)getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                getBaseManager().setBusy(true);
                
                if (panel.getList().category == category) {
                    thread.data.putObject("panel", panel);
                    
                    ++thread.step;

                    PostedCallback callback = new PostedCallback();
                    callback.postCallback(getActivity().handler, new CallbackHolder(thread) {
                        @Override
                        public void handle(Object arg) {

                            Command thread2 = (Command)arg;
                            PanelMaterial panel = (PanelMaterial)thread2.data.get("panel");
                            MaterialLoader.Category category = (MaterialLoader.Category)thread2.getArg(0);
                            
                            panel.getList().items = getBaseManager().materials.list(category, LayerManager.FilterMode.None, null);
                            panel.getList().getGrid().reload(new CallbackHolder(thread2) {
                                @Override
                                public void handle(Object arg) {

                                    Command thread3 = (Command)arg;
                                    MaterialLoader.Category category = (MaterialLoader.Category)thread3.getArg(0);
                                    String nextRecId = thread3.data.getString("next_select_id");
                                    panelManager.select(category, nextRecId);
                                    
                                    ++thread3.step;
                                }
                            });
                        }
                    });
                    
                    break;
                }

                // When the panel shows another category, step 5 jumps to 7 and only clears the
                // busy flag. No next record is selected in this case.
                thread.step += 2;
            }

            break;

        case 6:
            break;
            
        case 7:
            {
                getBaseManager().setBusy(false);
                commandQueue.finish(thread);
            }
            break;
        }
    }
    
}
