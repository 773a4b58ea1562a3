/*
 * Selects with a rectangle. A single-finger drag either draws a new rectangle or, if it starts
 * inside the current selection, drags that selection. Touch points are converted to render
 * coordinates and truncated; startPoint is fixed on touch down, endPoint follows each move, and
 * only the outline is redrawn while dragging. On release it pushes an undo entry that can restore
 * the prior selection, commits or moves the selection, queues a CanvasAction describing the
 * result, and switches the panel to the Select layout. Multi-touch goes to the hand tool.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.CanvasView.TouchMode;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.command.CanvasAction;
import jp.co.telteno.kakooyo.canvas.command.MoveSelectionCommand;
import jp.co.telteno.kakooyo.canvas.command.ShapeSelectionUndoItem;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.StrokeState;

/**
 * 矩形による範囲選択
 */
public class SelectRectTool extends BaseTool {

  /** 選択要求のあった座標 */
  public FloatPoint startPoint = new FloatPoint();

  /** 現在のタッチ座標 */
  public FloatPoint endPoint = new FloatPoint();

  /** タッチ座標を基準に計算した矩形 */
  public FloatRect rect = new FloatRect();

  /** 選択の形状 */
  public Selection.SelectMode mode;

  /** 選択範囲のパス */
  public Path selectPath;

  /** 既存の選択範囲内でタッチを開始した場合は true になる */
  public boolean hasSelection;


  @Override
  public int getIcon() {
    return R.mipmap.ic_tool_select_rect;
  }

  /**
   * 選択領域のパスを更新する
   */
  public void updateSelectionPath(StrokeState state) {
    // setFromCorners builds the rect from two opposite corners. selectPath must already exist,
    // which beginSelection ensures for a new selection.
    rect.setFromCorners(startPoint, endPoint);
    selectPath.reset();
    selectPath.addRect(rect.toRectF(), Path.Direction.CW);

    Selection select = getLayer().selection;
    // Only the outline is drawn; the selection's own path and bounds stay unchanged until
    // onTouchUp.
    select.drawOutline(selectPath);
  }

  @Override
  public void onTouchDown(TouchMode mode, StrokeState[] state) {
    if (mode == TouchMode.Single) {
      Sheet layer = getLayer();
      Selection selection = layer.selection;

      FloatPoint p = state[0].position.toFloatPoint();
      p = layer.copyViewToRenderPoint(p);
      // Truncation keeps the rect edges on whole render pixels.
      p.truncate();
      startPoint.set(p);
      endPoint.set(p);

      // Animation pauses while dragging and is turned back on in onTouchUp or onTouchCancel.
      selection.animated = false;

      if (selection.contains(startPoint)) {
        hasSelection = true;
        // A touch inside the selection starts a move. A copy of its path is the base for offset
        // previews, and rect takes its bounds so the moved area can be checked on release.
        selectPath = new Path(selection.path);
        rect.set(selection.bounds);
      } else {
        hasSelection = false;
        // Otherwise a new rectangle starts at zero size on the touch point.
        beginSelection(state[0]);
      }
    } else {
      getHandTool().onTouchDown(mode, state);
    }
  }

  @Override
  public void attach(CanvasView canvas) {
    super.attach(canvas);
    toolId = ToolManager.ToolId.SelectRect;
    // Sets the id and shape after super.attach, so they replace whatever the base class set.
    this.mode = Selection.SelectMode.Rect;
  }

  @Override
  public void onTouchMove(TouchMode mode, StrokeState[] state) {
    if (mode == TouchMode.Single) {
      Sheet layer = getLayer();

      FloatPoint p = state[0].position.toFloatPoint();
      p = layer.copyViewToRenderPoint(p);
      p.truncate();
      endPoint.set(p);

      Selection selection = layer.selection;
      if (hasSelection) {
        float translateX = endPoint.x - startPoint.x;
        float translateY = endPoint.y - startPoint.y;

        Path newPath = new Path();
        // The preview is the saved path offset by the drag delta; for example, start (10,10) and
        // current (30,25) shift it by (20,15). The saved path itself is not changed.
        newPath.addPath(selectPath, translateX, translateY);
        selection.drawOutline(newPath);
      } else {
        updateSelectionPath(state[0]);
      }

      FloatRect clipRect = getCanvasView().getRealRectOnView();
      // The clip is set on every move and cleared to null on release or cancel.
      layer.setClipRect(clipRect);
    } else {
      getHandTool().onTouchMove(mode, state);
    }
  }

  /**
   * 矩形選択による選択範囲を適用する
   *
   * @return 常に true
   */
  public boolean applyRectSelection(StrokeState state) {
    Sheet layer = getLayer();
    Selection selection = layer.selection;

    if (isValidRect()) {
      new FloatRect(rect);

      // 実寸のキャンバスサイズを取得
      FloatSize imgSize = layer.renderReso;
      FloatRect imgRect = new FloatRect(0.0F, 0.0F, imgSize.width, imgSize.height);

      // 座標補正済のレイヤサイズに合わせる
      FloatRect renderRect = imgRect.intersection(rect);

      // 選択を適用する
      selection.path.reset();
      selection.path.addRect(renderRect.toRectF(), Path.Direction.CW);
      selection.mode = mode;
      selection.bounds.set(renderRect);
      // The selection path, mode, bounds and preview are all rebuilt from the clipped rect, not
      // the raw drag rect.
      selection.buildPreview(mode, renderRect, null);
    } else {
      Utils.logMessage("SelectRectTool", "領域不正");
      // A rect that fails isValidRect clears the selection instead.
      selection.reset();
    }
    return true;
  }

  /**
   * 選択を開始する
   */
  public void beginSelection(StrokeState state) {
    selectPath = new Path();
    // startPoint equals endPoint here, so the rect starts at zero size.
    rect.setFromCorners(startPoint, endPoint);
  }

  @Override
  public void onTouchUp(TouchMode mode, StrokeState[] state) {
    if (mode == TouchMode.Single) {
      Sheet layer = getLayer();

      FloatPoint p = state[0].position.toFloatPoint();
      p = layer.copyViewToRenderPoint(p);
      p.truncate();

      Selection selection = layer.selection;
      // Saves the selection as it stands before this change so undo can restore it. With this
      // class's own id it is always pushed; it is skipped only for the SelectMagicWand id when no
      // move is under way.
      if (hasSelection || toolId != ToolManager.ToolId.SelectMagicWand) {
        RestoreSelectionAction restoreAction = new RestoreSelectionAction();
        restoreAction.attach(getCanvasView(), layer.viewId);
        restoreAction.selectionData = selection.save();
        layer.undoManager.pushAddUndo(restoreAction, null);
      }

      if (hasSelection) {
        float translateX = endPoint.x - startPoint.x;
        float translateY = endPoint.y - startPoint.y;
        // rect still holds the old bounds, so shifting it by the delta gives the moved bounds to
        // validate. endPoint is the last moved point.
        rect.offset(translateX, translateY);

        // 有効な領域の場合のみ、選択を移動する
        if (isValidRect()) {
          // 選択移動を適用する
          selection.translate(translateX, translateY);
          selection.path.reset();
          selection.path.addPath(selectPath, translateX, translateY);
          selection.bounds.set(rect);
        } else {
          // 領域が不正な場合は選択自体を破棄する
          Utils.logMessage("SelectRectTool", "領域不正");
          selection.reset();
        }
      } else {
        if (!applyRectSelection(state[0])) {
          return;
        }
      }
      // The saved path is released; the next touch down creates a new one.
      selectPath = null;

      CanvasAction action = null;
      // The queued action describes the outcome: a MoveSelectionCommand for a move, a
      // ShapeSelectionUndoItem with the mode for a new selection (both using bounds in view
      // coordinates), or a Discard item when nothing is left selected.
      if (selection.hasSelection()) {
        if (hasSelection) {
          MoveSelectionCommand selCmd = new MoveSelectionCommand();
          action = selCmd;
          selCmd.attach(getCanvasView(), layer.viewId);
          FloatRect viewSelRect = layer.copyRenderToView(selection.bounds);
          selCmd.offset.set(viewSelRect);
        } else {
          ShapeSelectionUndoItem undoItem = new ShapeSelectionUndoItem();
          action = undoItem;
          undoItem.attach(getCanvasView(), layer.viewId);
          undoItem.shapeType = selection.mode;
          FloatRect viewSelRect = layer.copyRenderToView(selection.bounds);
          undoItem.selection.set(viewSelRect);
        }
      } else {
        ShapeSelectionUndoItem undoItem = new ShapeSelectionUndoItem();
        action = undoItem;
        undoItem.attach(getCanvasView(), layer.viewId);
        undoItem.shapeType = Selection.SelectMode.Discard;
      }
      layer.actionJob.queueSend(getCanvasView().canvasId, action, null);

      // The outline is redrawn from the committed path and the clip is removed before the panel
      // switches to the Select layout alone.
      selection.drawOutline(selection.path);
      layer.setClipRect(null);

      List<PanelType> panels = new ArrayList<PanelType>();
      panels.add(PanelCtrl.PanelType.Select);
      getCanvasView().getPanelCtrl().changeLayout(panels, null);

      // 選択アニメーションを動かす
      selection.animated = true;
    } else {
      getHandTool().onTouchUp(mode, state);
    }
  }

  /**
   * 範囲選択が有効な矩形かどうかを判定する
   */
  public boolean isValidRect() {
    // レイヤサイズに制限する
    final float RECT_THRESHOLD_MIN = 1.0f;
    // Rejects rects under 1 px in either dimension, such as a tap with no drag (0 x 0), and then
    // requires some overlap with the image.
    if ((rect.width < RECT_THRESHOLD_MIN) || (rect.height < RECT_THRESHOLD_MIN)) {
      return false;
    }

    Sheet layer = getLayer();
    FloatRect imageRect = new FloatRect(0, 0, layer.renderReso.width, layer.renderReso.height);
    FloatRect layerRect = rect.intersection(imageRect);
    return !layerRect.isEmpty();
  }

  @Override
  public void onTouchEnd(TouchMode mode, StrokeState[] state) {
    // Ending a touch commits it exactly as a release would.
    onTouchUp(mode, state);
  }

  @Override
  public void onTouchCancel(TouchMode mode, StrokeState[] state) {
    // Cancel drops the in-progress path and redraws the unchanged selection outline, without
    // pushing undo or queuing an action.
    selectPath = null;

    Sheet layer = getLayer();
    Selection selection = layer.selection;
    selection.drawOutline(selection.path);
    layer.setClipRect(null);

    // 選択アニメーションを動かす
    selection.animated = true;
  }

}
