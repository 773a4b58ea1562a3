/*
 * Shows a slide-out table of tool cells for the canvas's current tool group. attachCanvas must run
 * first: it stores the canvas and the inner tbl_pane frame and hides the bar. show builds a fresh
 * TableLayout, adds it to that frame, places it with computePanelRect using the size cached in
 * onMeasure, and slides it in while fading in a translucent black background. hide plays the
 * reverse animation and, once it ends, clears the frame, drops the table reference and resets
 * isShowing. Cell taps send the tool id to the canvas, and a tap on the bar's own background asks
 * the canvas to clear the current tool.
 */
package jp.co.telteno.kakooyo.canvas.draw;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * ツールセルのテーブルを表示するビュー
 */
public class ToolBar extends LinearLayout implements View.OnClickListener {

  /**
   * Set only by attachCanvas, so every path through getCanvas needs attachCanvas to have run and
   * the canvas to still be alive.
   */
  private WeakReference<DrawCanvasView> canvasRef;

  /** 表示をするメインコンテナ */
  private WeakReference<FrameLayout> panelRef;

  /** アニメーション表示をするセルテーブル */
  private WeakReference<TableLayout> tableRef;
  /**
   * Becomes true at the start of show and false only when the hide animation ends, so it stays
   * true while either animation runs.
   */
  public boolean isShowing;

  /** このビューのサイズ */
  private FloatSize measuredSize = new FloatSize();

  public ToolBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private DrawCanvasView getCanvas() {
    return canvasRef.get();
  }

  /**
   * Lets the anonymous click listener in buildToolTable pass this ToolBar rather than the listener
   * object.
   */
  private ToolBar getSelf() {
    return this;
  }

  /**
   * テーブルのレイアウトパラメータを計算する
   *
   * 戻り値はこのテーブルの表示領域を示し、このテーブル自身は親座標系を利用する
   *
   * @param tableSize ツールバーの表示領域
   * @return 計算されたセルテーブルのレイアウト要求
   */
  private FloatRect computePanelRect(FloatSize tableSize) {
    FloatRect paneRect = new FloatRect();
    // Columns and rows come from getCellCountToolTable; for example, 6 tools give 4 x 2 cells, so
    // the panel is 4*cellWH wide and 2*cellWH high.
    FloatSize cellCount = getCellCountToolTable();
    Resources res = getResources();
    final int cellWH = res.getDimensionPixelSize(R.dimen.tool_bar_cell_wh);

    // セルテーブル自体のサイズを取得
    int panelW = (int)cellCount.width * cellWH;
    int panelH = (int)cellCount.height * cellWH;

    // パネルの配置に応じて水平位置を計算する
    Context context = getCanvas().getActivity().getApplicationContext();
    boolean isAlignRight = Preferences.getBoolean(context, "FlipPnl");
    final int toolbarW = res.getDimensionPixelSize(R.dimen.panel_wh);
    // With "FlipPnl" set, the panel is right-aligned, two panel widths in from the right edge; for
    // example, width 1000, toolbarW 60 and panelW 240 give offX = 1000 - 120 - 240 = 640.
    // Otherwise it starts at x 0.
    int offX = isAlignRight ? ((int)tableSize.width - (toolbarW * 2) - panelW) : 0;

    // ツールスロット内のセルを参照して垂直位置を計算する
    int slotY = res.getDimensionPixelSize(R.dimen.tab_h);
    final int TAB_H = res.getDimensionPixelSize(R.dimen.dp44);
    // The top offset is tab_h, plus one dp44 tab height (two on pads), plus one cell height per
    // group index, so group 2 is pushed down by 2*cellWH. This lines the panel up with the slot of
    // the current group.
    slotY += getCanvas().getActivity().isPad ? TAB_H * 2 : TAB_H;
    slotY += res.getDimensionPixelSize(R.dimen.tool_bar_cell_wh) * getCanvas().toolSet.currentGroup;
    int offY = slotY;

    // The rect carries both origin and size; callers read them back through getOrigin/getSize and
    // left/width.
    paneRect.set(offX, offY, panelW, panelH);
    return paneRect;
  }

  /**
   * このビューに必要なツールテーブルを構築する
   */
  private TableLayout buildToolTable() {
    Context context = getCanvas().getActivity().getApplicationContext();
    // A new table is made on every call, so each show adds a freshly built set of cells.
    TableLayout table = new TableLayout(context, null);
    Resources res = getResources();
    table.setBackgroundColor(ContextCompat.getColor(context, R.color.basic_ui));

    // 行数、列数を計算
    FloatSize cellCount = getCellCountToolTable();
    ToolManager.ToolGroup currentTools = getCanvas().toolSet.getGroup(getCanvas().toolSet.currentGroup);
    int toolCount = currentTools.size();
    final int cellWH = res.getDimensionPixelSize(R.dimen.tool_bar_cell_wh);

    // toolIndex runs across rows, so cells fill row by row and the last row may be short; for
    // example, 6 tools give one row of 4 and one row of 2.
    int toolIndex = 0;
    boolean isAlignRight = Preferences.getBoolean(context, "FlipPnl");
    LayoutInflater inflater = getCanvas().getActivity().getLayoutInflater();
    for (int row = 0; row < (int)cellCount.height; row++) {
      TableRow rowRef = new TableRow(context);
      TableRow.LayoutParams paramsRef = new TableRow.LayoutParams(
              TableRow.LayoutParams.MATCH_PARENT,
              TableRow.LayoutParams.WRAP_CONTENT);
      rowRef.setLayoutParams(paramsRef);

      for (int col = 0; (col < (int)cellCount.width) && (toolIndex < toolCount); col++, toolIndex++) {
        BaseTool toolRef = currentTools.getTool(toolIndex);
        LinearLayout cellView = (LinearLayout)inflater.inflate(R.layout.tool_bar_cell, null);
        // The tag holds the tool id, which the click listener reads back to tell the canvas which
        // tool was picked.
        cellView.setTag(toolRef.toolId);
        cellView.setLayoutParams(new TableRow.LayoutParams(cellWH, cellWH));

        if (!toolRef.isSpecial()) {
          ImageView imageRef = (ImageView)cellView.findViewById(R.id.tool_icon);
          imageRef.setImageResource(toolRef.getIcon());

          // Marks the cell of the group's currently selected tool.
          cellView.setSelected(toolIndex == currentTools.selectedIndex);

          cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              getCanvas().onToolBarSetTool(getSelf(), (ToolManager.ToolId)v.getTag());
            }
          });
        } else {
          // Special tools still take a grid slot but are hidden and get no listener, so the other
          // tools keep their positions.
          cellView.setVisibility(View.INVISIBLE);
        }

        if (!isAlignRight) {
          rowRef.addView(cellView);
        } else {
          // In right-aligned mode each cell is inserted at index 0, so a row reads right to left
          // and the first tool sits nearest the right edge.
          rowRef.addView(cellView, 0);
        }
      }
      table.addView(rowRef);
    }
    return table;
  }

  /**
   * Returns column and row counts in a FloatSize. Up to 4 tools make one row of that many columns;
   * more tools give 4 columns and ceil(count/4) rows. An empty group gives 0 x 1.
   */
  private FloatSize getCellCountToolTable() {
    FloatSize size = new FloatSize();
    size.height = 1;
    int toolCount = getCanvas().toolSet.getGroup(getCanvas().toolSet.currentGroup).size();
    final int MAX_COL = 4;
    if (toolCount <= MAX_COL) {
      size.width = toolCount;
    } else {
      size.width = MAX_COL;
      // Integer ceiling division; for example, 9 tools give (9 + 3) / 4 = 3 rows.
      size.height = (toolCount + MAX_COL - 1) / MAX_COL;
    }
    return size;
  }

  /**
   * このビューを初期化する
   */
  public void attachCanvas(DrawCanvasView canvas) {
    canvasRef = new WeakReference<DrawCanvasView>(canvas);
    // The tbl_pane frame must already be a child of this view; show adds the table to it and hide
    // empties it.
    FrameLayout frameRef = (FrameLayout)findViewById(R.id.tbl_pane);
    panelRef = new WeakReference<FrameLayout>(frameRef);
    // Starts hidden. Clicks that land on the bar itself reach onClick, while cell clicks are
    // handled by each cell's own listener.
    setVisibility(View.INVISIBLE);
    setOnClickListener(this);
  }

  /**
   * セルを表示する
   *
   * @param callback 終了時に呼ばれるコールバック
   */
  public void show(final CallbackHolder callback) {
    isShowing = true;

    // ツールバーの内容を構築する
    TableLayout table = buildToolTable();
    // The table is added to the frame first, so layout and translation apply to a view that is
    // already attached.
    panelRef.get().addView(table);
    tableRef = new WeakReference<TableLayout>(table);

    // 表示位置を設定する
    final FloatRect itemRect = computePanelRect(measuredSize);
    // Uses the size cached by onMeasure; onMeasure re-applies this layout whenever the size
    // changes while the table is shown.
    Utils.applyLayout(table, itemRect.getSize(), itemRect.getOrigin());
    setVisibility(View.VISIBLE);

    // 背景設定を制御する
    ValueAnimator bgAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0,
            Color.argb(64, 0, 0, 0));
    bgAnim.setDuration(100);
    bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setBackgroundColor((Integer)animation.getAnimatedValue());
      }
    });

    // アニメーション方向に応じて水平位置を計算する
    Context context = getCanvas().getActivity().getApplicationContext();
    boolean isReverse = Preferences.getBoolean(context, "FlipPnl");
    final float RIGHT_X = itemRect.left;
    // The slide starts one panel width off its final left edge: to the left normally, or to the
    // right when flipped. For example, a left of 640 and a width of 240 start at 880 when flipped
    // and at 400 otherwise.
    float startX = (int)(isReverse ? (RIGHT_X + itemRect.width) : (RIGHT_X - itemRect.width));
    table.setTranslationX(startX);

    // インを制御する
    final ObjectAnimator inAnim = ObjectAnimator.ofFloat(table, "translationX", startX, RIGHT_X);
    // The slide starts 50 ms after the fade and lasts 100 ms. The caller's callback is dispatched
    // only when it ends, so it runs once the table is in place.
    inAnim.setStartDelay(50);
    inAnim.setDuration(100);
    inAnim.addListener(new AnimationEndCallback(callback) {
      @Override
      public void onAnimationFinished(Animator animation, Object passthru) {
        CallbackHolder callback = (CallbackHolder)passthru;
        if (callback != null) {
          callback.dispatch();
        }
      }
    });

    // アニメーションを開始する
    AnimatorSet set = new AnimatorSet();
    // Both animators start together under one AnimatorSet.
    set.play(bgAnim).with(inAnim);
    set.start();
  }

  public boolean isTableShown() {
    // True from show until the end of hide's animation, because tableRef is cleared only in hide's
    // end callback.
    return (tableRef != null);
  }

  /**
   * セルを隠す
   *
   * @param callback 終了時に呼ばれるコールバック
   */
  public void hide(final CallbackHolder callback) {
    // 背景設定を制御する
    final int SRC_COLOR = Color.argb(64, 0, 0, 0);
    // The reverse fade goes from alpha 64 black to transparent.
    ValueAnimator bgAnim = ValueAnimator.ofObject(new ArgbEvaluator(), SRC_COLOR, 0);
    bgAnim.setDuration(100);
    bgAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        setBackgroundColor((Integer)animation.getAnimatedValue());
      }
    });

    // アニメーション方向に応じて水平位置を計算する
    final FloatRect itemRect = computePanelRect(measuredSize);
    Context context = getCanvas().getActivity().getApplicationContext();
    boolean isReverse = Preferences.getBoolean(context, "FlipPnl");
    final float RIGHT_X = itemRect.left;
    int endX = (int)(isReverse ? (RIGHT_X + itemRect.width) : (RIGHT_X - itemRect.width));
    // Needs a prior show, because tableRef is set there and cleared only when this animation ends.
    ObjectAnimator outAnim = ObjectAnimator.ofFloat(tableRef.get(), "translationX", RIGHT_X, endX);
    outAnim.setDuration(100);
    outAnim.addListener(new AnimationEndCallback(callback) {
      @Override
      public void onAnimationFinished(Animator animation, Object passthru) {
        // Cleanup waits for the slide to finish: the bar is hidden, the pane is passed to
        // Utils.recycleView, and the table reference and isShowing are reset before the callback
        // runs.
        setVisibility(View.INVISIBLE);
        Utils.recycleView(panelRef.get());
        tableRef = null;
        isShowing = false;
        CallbackHolder callback = (CallbackHolder)passthru;
        if (callback != null) {
          callback.dispatch();
        }
      }
    });

    // アニメーションを開始する
    AnimatorSet set = new AnimatorSet();
    set.play(bgAnim).with(outAnim);
    set.start();
  }

  // OnClickListener members
  @Override
  public void onClick(View v) {
    // 背景へのクリックはキャンバス側でハンドリングする
    getCanvas().onToolBarClearCurrentTool(this);
  }

  // View members
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

    // Work happens only when the size really changes; if a table is shown at that moment, it is
    // laid out again for the new size.
    if (!measuredSize.equalsDimensions((float)measuredWidth, (float)measuredHeight)) {
      measuredSize.set((float)measuredWidth, (float)measuredHeight);

      if ((canvasRef != null) && (tableRef != null)) {
        FloatRect itemRect = computePanelRect(measuredSize);
        Utils.applyLayout(tableRef.get(), itemRect.getSize(), itemRect.getOrigin());
      }
    }

    // Called last so the LinearLayout still measures its children as usual.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
