package jp.co.telteno.kakooyo.canvas.draw;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.edit.core.CanvasState;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.PanelSelect;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabBack;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabFore;
import jp.co.telteno.kakooyo.canvas.panel.PanelTabMid;
import jp.co.telteno.kakooyo.canvas.panel.brush.PanelBrush;
import jp.co.telteno.kakooyo.canvas.panel.color.PanelColor;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.canvas.panel.palette.PanelPalette;
import jp.co.telteno.kakooyo.canvas.panel.tool.PanelTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.lib.ValueUpdater;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.PaintState;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.BrushSettings3.ToolType;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

/**
 * Canvas view for drawing that receives panel, popup and tool callbacks. Nearly every user-driven
 * handler returns early while hasPendingWork() is true, so input arriving during pending work is
 * dropped, not queued. The send* methods package their arguments into a Command and post it to
 * thread instead of acting here.
 */
public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {

    /**
     * Held weakly, so get() can return null once the tool bar has been collected; check the result
     * on every use.
     */
    public WeakReference<ToolBar> toolBar;
    public int toolBarState;
    /**
     * Current brush and palette state; checkBrushChanged and checkPaletteChanged compare incoming
     * names against it.
     */
    public DrawState drawState2 = new DrawState();
    /**
     * Paths that isImportableMaterial rejects. Entries are only added in this class, never
     * removed, and duplicates are kept.
     */
    private List<String> excludedNames = new ArrayList<>();

    /**
     * Passed to closeCanvas to choose which gallery to open. GalleryPicture comes from
     * openPictureGallery; the other three come from openGalleryForType.
     */
    private enum GalleryKind {
        GalleryPicture,
        GalleryBackground,
        GalleryAccessory,
        GalleryEffect
    }

    // NOTE: Panel Layer
    @Override
    public void openLayerMenu(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        // do { } while (false) runs once, and break acts as an early exit; with no current layer,
        // no popup is shown.
        do {

            l = CanvasState.getCurrentLayer();
            if (null == l) {
                break;
            }

            getPopupManager().show(this, l.blendMode);

        } while (false);
    }
    @Override
    public void updateLayerOpacity(PanelLayer panel, int value) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        l = CanvasState.getCurrentLayer();
        if (null == l) {
            return;
        }

        this.sendAlphaLayer(l.layerIndex, value);
    }
    @Override
    public void setActiveLayer(PanelLayer panel, int layerIndex, boolean active) {
        if (this.hasPendingWork()) {
            return;
        }

        this.sendActiveLayer(layerIndex, active);
    }

    // NOTE: panelMaterial
    @Override
    public void openPictureGallery(PanelMaterial panel)
    {
        if (this.hasPendingWork()) {
            return;
        }

        this.closeCanvas(GalleryKind.GalleryPicture);
    }
    @Override
    public void showMaterialInfo(PanelMaterial panel, MaterialLoader.Category matkind) {

        if (this.hasPendingWork()) {
            return;
        }

        ValueUpdater.showInfo(matkind);
    }
    @Override
    public void selectMaterial(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        if (this.hasPendingWork()) {
            return;
        }

        this.deleteBrush(matkind, path);
    }

    // NOTE: panelPalette
    @Override
    public void togglePaletteColorPanel(PanelPalette panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase             patri;
        List<PanelCtrl.PanelType> plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Color)
            ;
            // On a non-tablet, when the palette is hidden, the color panel is toggled and relaid
            // out. Otherwise the palette itself is hidden and the color panel is left alone.
            if (false == this.getActivity().tabletMode
            &&          false == panel.visible) {
                patri.visible = (false == patri.visible);
                plis.add(PanelType.Color);
            } else {
                panel.visible = false;
            }

            // The palette is always relaid out; the brush panel only when it is visible.
            plis.add(PanelType.Palette);

            if (this.getPanelCtrl()
                    .findPanel(PanelType.Brush).visible) {
                plis.add(PanelType.Brush);
            }

            // カラーパネルの切替をした場合の流し込み指定
            boolean             flipPnl;

            // The FlipPnl preference is read on every toggle, not cached in this class.
            flipPnl = Preferences.getBoolean2(this.getActivity().getApplicationContext(), "FlipPnl");

            // This reduces to flipPnl || the color panel is now hidden. It uses patri.visible
            // after any toggle above.
            if (flipPnl
            ||  (false == flipPnl
              && false == patri.visible)) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null)
            ;
        } while (false);
    }
    @Override
    public void selectPalette(PanelPalette panel, String name) {

        if (this.hasPendingWork()) {
            return;
        }

        this.setDrawResPalette(name, true, null);
    }

    // NOTE: panelTool
    @Override
    public void showToolBrushPanel(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase             patri;
        List<PanelCtrl.PanelType> plis;

        // Unlike the toggles below, this always leaves both the tool panel and the brush panel
        // hidden.
        panel.visible = false;

        plis = new ArrayList<PanelCtrl.PanelType>();
        plis.add(PanelType.Tool);

        patri = this.getPanelCtrl()
            .findPanel(PanelType.Brush);
        if (patri.visible) {
            patri.visible = false;
        }

        // Brush goes into the relayout even when it was already hidden, so its hidden state is
        // applied.
        plis.add(PanelType.Brush);

        patri = this.getPanelCtrl()
            .findPanel(PanelType.Palette)
        ;
        if (patri.visible) {
            plis.add(PanelType.Palette);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null);
    }
    @Override
    public void selectToolMode(PanelTool panel, int index) {

        if (this.hasPendingWork()) {
            return;
        }

        ToolManager.ToolGroup grp;

        grp = this.toolSet.getGroup(index);
        // Tapping the group that is already current opens the tool bar, and only when the group
        // holds more than one tool. Tapping any other group applies that group's current tool.
        // index must be valid for toolSet.getGroup.
        if (this.toolSet.currentGroup == index) {
            if (1 < grp.size()) {
                this.openToolBar();
            }
        } else {
            this.applyTool(grp.getCurrentTool().toolId);
        }
    }
    @Override
    public void applyToolSetting(PanelTool panel, ToolType type, String matcode, int brushSize, int brushAlpha, int paletteOpacity) {

        if (this.hasPendingWork()) {
            return;
        }

        this.addBrush(type, matcode, brushSize, brushAlpha, paletteOpacity);
    }

    public void sendPlaceMaterialEvent(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndPlaceMaterial));
        // Command arguments are positional. Keep the add order stable, since it is the order the
        // command carries them.
        cmd.add(commit);
        thread.post(cmd);
    }
    // Only camera-roll or downloaded materials that were not added to the excluded list qualify.
    public boolean isImportableMaterial(String path, MaterialLoader.Category matkind) {
        boolean          ret;

        do {

            ret = false;

            MaterialLoader mat;

            // Any material not found under FilterMode.None is treated as not importable.
            mat = this.getBaseManager().layerManager.findItem(path, matkind, LayerManager.FilterMode.None);
            if (null == mat) {
                break;
            }

            // sourceIndex is compared with enum ordinals, so reordering MaterialLoader.Source
            // changes which stored materials match.
            if (mat.sourceIndex != MaterialLoader.Source.CameraRoll.ordinal()
             && mat.sourceIndex != MaterialLoader.Source.Download.ordinal()) {
                break;
            }

            // Exact String.equals match; the same file written as a differently formed path is not
            // excluded.
            for (int i = 0;i < this.excludedNames.size();i++) {
                if (this.excludedNames.get(i).equals(path)) {
                    return false;
                }
            }

            ret = true;

        } while (false);

        return (ret);
    }
    @Override
    public boolean onGesture(Layer.BlendMode cur) {

        boolean                 ret;

        do {

            ret = false;

            // Returns false only when work is pending. After the popup is closed, the result is
            // true even when there is no current layer or the mode is unchanged.
            if (this.hasPendingWork()) {
                break;
            }

            // The popup is closed before any blend change is started.
            this.postClosePopup(false, null);

            ret = true;

            Layer l;

            l = CanvasState.getCurrentLayer();
            if (null == l) {
                break;
            }

            // Selecting the mode the layer already has starts no blend operation.
            if (l.blendMode == cur) {
                break;
            }

            this.beginBlendLayer(l.layerIndex, cur);

        } while (false);

        return (ret);
    }
    public void openOption() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OpenOption));
        thread.post(cmd);
    }
    public void sendFinishOnlineResume() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FinishOnlineResume));
        thread.post(cmd);
    }
    public void sendConfirmClose() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ConfirmClose));
        thread.post(cmd);
    }
    public void sendAutoSave() {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.AutoSave));
        thread.post(cmd);
    }
    public void sendReferenceClipLayer(int layerIndex, boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ReferenceClipLayer));
        cmd.add(layerIndex);
        cmd.add(sync);
        thread.post(cmd);
    }
    public void sendEndPlaceImage(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndPlaceImage));
        cmd.add(commit);
        thread.post(cmd);
    }
    public void sendUndoExec(boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.UndoExec));
        cmd.add(sync);
        thread.post(cmd);
    }
    public void sendEndCopyLayer(boolean commit) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.EndCopyLayer));
        cmd.add(commit);
        thread.post(cmd);
    }
    public void sendFlipLayer(int layerIndex, int mode) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.FlipLayer));
        cmd.add(layerIndex);
        cmd.add(mode);
        thread.post(cmd);
    }
    /**
     * rect may be null; clearLayer below passes null.
     */
    public void sendClearLayer(int layerIndex, FloatRect rect, boolean sync) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ClearLayer));
        cmd.add(layerIndex);
        cmd.add(rect);
        cmd.add(sync);
        thread.post(cmd);
    }
    public void sendAlphaLayer(int layerIndex, int value) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.AlphaLayer));
        cmd.add(layerIndex);
        cmd.add(value);
        thread.post(cmd);
    }
    public void sendActiveLayer(int layerIndex, boolean active) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.ActiveLayer));
        cmd.add(layerIndex);
        cmd.add(active);
        thread.post(cmd);
    }
    public void sendDeletePalette(String path) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.DeletePalette));
        cmd.add(path);
        thread.post(cmd);
    }
    public void sendOrderPalette(String path, int order) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.OrderPalette));
        cmd.add(path);
        cmd.add(order);
        thread.post(cmd);
    }
    public void sendCloseToolBar(ToolManager.ToolId toolId) {
        Command cmd = Command.create(DrawCommand.toCode(DrawCommand.CloseToolBar));
        cmd.add(toolId);
        thread.post(cmd);
    }

    public void addExcludedName(String path) {
        this.excludedNames.add(path);
    }

    // NOTE: panelSelect
    @Override
    public void copySelection(PanelSelect panel) {

        FloatRect rect;
        Sheet     sheet;
        Layer     layer;

        if (this.hasPendingWork()) {
            return;
        }

        do {

            sheet = CanvasState.getCurrentSheet();
            if (null == sheet) {
                break;
            }

            // A copy needs a current sheet, a selection with bounds and a current layer. If any is
            // missing, nothing is sent.
            if (false == sheet.selection.hasBounds()) {
                break;
            }

            rect = new FloatRect(sheet.selection.bounds);

            layer = sheet.getCurrentLayer();
            if (null == layer) {
                break;
            }

            this.copyLayerArea(layer.layerIndex, rect, true);

        } while (false);
    }
    @Override
    public void clearLayer(PanelSelect panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer l;

        l = CanvasState.getCurrentLayer();
        if (null == l) {
            return;
        }

        // Null rect with sync false.
        this.sendClearLayer(l.layerIndex, null, false);
    }
    @Override
    public void resetView(PanelSelect panel) {
        if (this.hasPendingWork()) {
            return;
        }

        this.discardSelection();
    }

    // NOTE: panelTabBack
    @Override
    public void toggleColChooserFS(PanelTabBack panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Tablets toggle the docked full-screen chooser panel. Other devices show the chooser as a
        // popup instead.
        if (this.getActivity().tabletMode) {

            PanelBase             paneltri;
            List<PanelCtrl.PanelType> panelList;

            panelList = new ArrayList<PanelType>();

            paneltri = this.getPanelCtrl().findPanel(PanelType.ColChooserFS);
            paneltri.visible = !paneltri.visible;
            panelList.add(PanelType.ColChooserFS);

            this.getPanelCtrl()
                .changeLayout(panelList, null)
            ;
        } else {
            // The cast chooses which show overload receives this view, since the class implements
            // several listener interfaces.
            this.getPopupManager().show((ColChooserListener)this);
        }
    }

    // NOTE: panelTabFore
    @Override
    public void sendUndo(PanelTabFore panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Undo from the tab bar is posted with sync set to true.
        this.sendUndoExec(true);
    }

    // NOTE: PanelColor
    @Override
    public void showColorBrush(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType> plis;

        plis = new ArrayList<PanelType>();

        panel.visible = true;
        plis.add(PanelType.Color);

        if (this.getPanelCtrl().isPanelVisible(PanelType.Brush)) {
            plis.add(PanelType.Brush);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null);
    }

    // NOTE: Panel Layer
    @Override
    public void flipLayer(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = CanvasState.getCurrentLayer();
        if (null == cur) {
            return;
        }

        // Mode 2 here; flipLayerMode1 sends mode 1. Both target only the current layer.
        this.sendFlipLayer(cur.layerIndex, 2);
    }
    @Override
    public void flipLayerMode1(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = CanvasState.getCurrentLayer();
        if (null == cur) {
            return;
        }

        this.sendFlipLayer(cur.layerIndex, 1);
    }
    @Override
    public void selectLayerIfChanged(PanelLayer panel, int layerIndex) {

        if (this.hasPendingWork()) {
            return;
        }

        Sheet sheet;

        do {

            sheet = CanvasState.getCurrentSheet();
            if (null == sheet) {
                break;
            }

            // currentLayerId is compared directly with layerIndex, so both must use the same
            // numbering. Re-selecting the current layer is skipped.
            if (sheet.currentLayerId == layerIndex) {
                break;
            }

            this.selectLayer(layerIndex, true, null);

        } while (false);

        return;
    }

    // NOTE: panelMaterial
    @Override
    public void clearMaterialCache(PanelMaterial panel) {

        if (this.hasPendingWork()) {
            return;
        }

        ValueUpdater.clearCache();
    }

    @Override
    public void openGalleryForType(PanelMaterial panel, MaterialLoader.Category matkind) {

        if (this.hasPendingWork()) {
            return;
        }

        GalleryKind             gid;

        do {

            gid = null;

            // Only Background, Accessory and Effect open a gallery here. Any other category leaves
            // gid null and does nothing.
            switch (matkind) {
              case Background:
                gid = GalleryKind.GalleryBackground;
                break;
              case Accessory:
                gid = GalleryKind.GalleryAccessory;
                break;
              case Effect:
                gid = GalleryKind.GalleryEffect;
                break;
              default:
                break;
            }
            if (null == gid) {
                break;
            }

            this.closeCanvas(gid);

        } while (false);
    }
    @Override
    public void updateMaterial(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        if (this.hasPendingWork()) {
            return;
        }

        ValueUpdater.select(matkind, path);
    }

    // NOTE: panelTool
    @Override
    public void showToolPalette(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType>   plis;

        plis = new ArrayList<PanelType>();

        panel.visible = true;
        plis.add(PanelType.Tool);

        if (this.getPanelCtrl()
                .findPanel(PanelType.Palette).visible) {
            plis.add(PanelType.Palette);
        }

        this.getPanelCtrl()
            .changeLayout(plis, null)
        ;
    }

    // NOTE: panelBrush
    @Override
    public boolean checkBrushChanged(PanelBrush panel, ToolType type, String matcode) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // matcode must be non-null, and drawState2 must return a brush for type. select runs
            // only when the name differs from the current brush; refresh runs on every accepted
            // call.
            if (false == matcode.equals(this.drawState2.getBrush(type).name)) {
                ValueUpdater.select(type, matcode);
            }

            ValueUpdater.refresh(type, matcode);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelPalette
    @Override
    public boolean checkPaletteChanged(PanelPalette panel, String path) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            PaintState  pst;

            pst = this.drawState2.getPalette();
            // path must be non-null. The palette is reselected only when its name differs, but it
            // is always refreshed.
            if (false == path.equals(pst.name)) {
                ValueUpdater.select(path);
            }

            ValueUpdater.refresh(path);

            ret = true;

        } while (false);

        return (ret);
    }

    @Override
    public void onUndoRedoChange(int undo, int redo) {

        // Counts are logged before the panel update is posted.
        Utils.logDebug("DrawCanvasView", "UNDO_CNT=" + undo + "/REDO_CNT=" + redo);

        (new PostedCallback()).postCallback(this.getActivity().handler, new CallbackHolder(new int[]{undo, redo}) {
            @Override
            public void handle(Object arg) {
                // ur[0] is the undo count and ur[1] the redo count; any nonzero count enables its
                // button. Example: undo=3, redo=0 enables undo and disables redo.
                int[] ur = (int[])arg;

                ((PanelTabFore)getPanelCtrl()
                    .findPanel(PanelType.TabFore))
                    .setUndoRedoEnabled(ur[0] != 0, ur[1] != 0);
            }
        });
    }

    // NOTE: Panel Layer
    @Override
    public void setLayerVisibility(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = CanvasState.getCurrentLayer();
        if (null == cur) {
            return;
        }

        // addLayer is called with false here and with true in setLayerSelected, both for the
        // current layer.
        this.addLayer(cur.layerIndex, false);
    }
    @Override
    public void setLayerSelected(PanelLayer panel) {

        if (this.hasPendingWork()) {
            return;
        }

        Layer cur;

        cur = CanvasState.getCurrentLayer();
        if (null == cur) {
            return;
        }

        this.addLayer(cur.layerIndex, true);
    }
    @Override
    public boolean selectLayer(PanelLayer panel, int layerIndex) {

        boolean                     ret;

        do {

            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // Assumes a current sheet exists; unlike selectLayerIfChanged, there is no null check.
            // setActiveLayer runs only on a change of layer, but selectLayer always runs.
            if (CanvasState.getCurrentSheet().currentLayerId != layerIndex) {
                ValueUpdater.setActiveLayer(layerIndex, false);
            }

            ValueUpdater.selectLayer(layerIndex);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelMaterial
    @Override
    public boolean checkMaterialChanged(PanelMaterial panel, MaterialLoader.Category matkind, String path) {

        boolean                     ret;

        do {

            // 素材更新、有効化判定
            ret = false;

            if (this.hasPendingWork()) {
                break;
            }

            // The reference is the path the panel reports for matkind, not drawState2. path must
            // be non-null.
            if (false == path.equals(panel.getPath(matkind))) {
                ValueUpdater.select(matkind, path);
            }

            ValueUpdater.refresh(matkind, path);

            ret = true;

        } while (false);

        return (ret);
    }

    // NOTE: panelTabMid
    @Override
    public void openMenuPopup(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }

        this.getPopupManager().show((SelectionListener)this);
    }
    @Override
    public void openOptionDialog(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }


        this.openOption();
    }
    @Override
    public void toggleLayerPanel(PanelTabMid panel) {

        if (this.hasPendingWork()) {
            return;
        }

        List<PanelCtrl.PanelType>   plis;
        PanelBase                   patri;

        plis = new ArrayList<PanelType>();

        do {

            // レイヤーパネルの切替
            patri = this.getPanelCtrl()
                .findPanel(PanelType.Layer);
            // The layer panel toggles, and it always goes into the relayout.
            patri.visible = (!patri.visible);
            plis.add(PanelType.Layer);

            // レイヤーパネルの表示時の他パネルの表示、非表示
            if (patri.visible) {
                // plis is handed over before changeLayout, so everything it holds afterwards is
                // laid out in a single pass.
                this.hidePanelsExcept(PanelType.Layer, plis);
            }

            this.getPanelCtrl()
                .changeLayout(plis, null)
            ;
        } while (false);
    }

    // NOTE: PanelColor
    @Override
    public void toggleColChooserPanel(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        // Same tablet/popup split as toggleColChooserFS, but for the docked ColChooser panel.
        if (this.getActivity().tabletMode) {

            PanelBase             paneltri;
            List<PanelCtrl.PanelType> panelList;

            panelList = new ArrayList<PanelType>();

            paneltri = this.getPanelCtrl().findPanel(PanelType.ColChooser);
            paneltri.visible = !paneltri.visible;
            panelList.add(PanelType.ColChooser);

            this.getPanelCtrl()
                .changeLayout(panelList, null)
            ;
        } else {
            this.getPopupManager().show((ColChooserListener)this);
        }
    }

    @Override
    public void pickColorFromCanvas(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PaintState  sta;

        sta = this.drawState2.getPalette();

        // The new palette entry is built from the palette's current settings.
        this.addPalette(new RgbColor(sta.getSettings()));
    }

    @Override
    public void togglePaletteAndBrush(PanelColor panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase               patri;
        PanelBase               ptabc;
        List<PanelType>         plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Palette)
            ;
            patri.visible = (false == patri.visible);
            plis.add(PanelType.Palette);

            ptabc = this.getPanelCtrl()
                .findPanel(PanelType.Brush)
            ;
            // A visible brush panel is always relaid out. It is hidden only on a non-tablet when
            // the palette has just been shown, so the two do not appear together on small screens.
            if (ptabc.visible) {
                if (patri.visible
                && false == this.getActivity().tabletMode) {
                    ptabc.visible = false;
                }
                // パレットの表示状態に限らず、ブラシの表示状態で表示が優先される
                plis.add(PanelType.Brush);
            }

            boolean             flipPnl;

            flipPnl = Preferences.getBoolean2(this.getActivity().getApplicationContext(), "FlipPnl");

            // Side panels join this relayout when FlipPnl is true. toggleBrushAndPalette uses the
            // opposite condition, so for either setting exactly one of the two toggles relays them
            // out.
            if (flipPnl) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Chat)) {
                    plis.add(PanelType.Chat);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null);

            // The panel is told its layout changed after changeLayout has run.
            panel.onLayoutChanged(-1);

        } while (false);
    }

    // NOTE: panelTool
    @Override
    public void toggleBrushAndPalette(PanelTool panel) {

        if (this.hasPendingWork()) {
            return;
        }

        PanelBase               patri;
        PanelBase               ptabc;
        List<PanelType>         plis;

        plis = new ArrayList<PanelType>();

        do {

            patri = this.getPanelCtrl()
                .findPanel(PanelType.Brush)
            ;
            patri.visible = (false == patri.visible);
            plis.add(PanelType.Brush);

            ptabc = this.getPanelCtrl()
                .findPanel(PanelType.Palette)
            ;
            // Mirror of togglePaletteAndBrush. A visible palette is always relaid out, and it is
            // hidden only on a non-tablet when the brush has just been shown.
            if (ptabc.visible) {
                if (patri.visible
                && false == this.getActivity().tabletMode) {
                	ptabc.visible = false;
                }
                // ブラシの表示状態に限らず、パレットの表示状態で表示が優先される
                plis.add(PanelType.Palette);
            }

            boolean             flipPnl;

            flipPnl = Preferences.getBoolean2(this.getActivity().getApplicationContext(), "FlipPnl");

            // Inverse of the FlipPnl check in togglePaletteAndBrush. With FlipPnl false, only the
            // brush toggle relays out Layer, Material and Chat. Only the panels among them that
            // are visible are added.
            if (false == flipPnl) {

                if (this.getPanelCtrl().isPanelVisible(PanelType.Layer)) {
                    plis.add(PanelType.Layer);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Material)) {
                    plis.add(PanelType.Material);
                }
                if (this.getPanelCtrl().isPanelVisible(PanelType.Chat)) {
                    plis.add(PanelType.Chat);
                }
            }

            this.getPanelCtrl()
                .changeLayout(plis, null);

            panel.onLayoutChanged(-1);

        } while (false);
    }



}
