/*
 * Places equal-sized cells, all sized like cell 0, in a grid inside a KKScrollView. The field
 * cellSize is used as the size of the visible area, while the local cellSize is the item size.
 * onCellCountChanged derives the columns (pendingIndex) and rows (pendingCount).
 * computeContentSize and getCellPosition build on those counts, and getScrollRange picks the index
 * window for the current offset. onLayoutUpdated then makes sure every index in that window has a
 * cell, reusing idle cells before creating new ones and dropping cells it cannot use.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.FloatSize;

/**
 * グリッドビュー
 */
public class KKGridView extends KKScrollView {

	/**
	 * インスタンス初期化
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public KKGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Vertical: rows = ceil(cellCount / columns) times the item height. For example, 10 cells at 3
	 * per row and height 100 give (10+2)/3 = 4 rows, or 400 px. Horizontal does the same for width
	 * with pendingCount. The other dimension stays the scroll area size, and a zero divisor leaves
	 * the size unchanged.
	 */
	@Override
	public FloatSize computeContentSize(FloatSize scrollSize) {
		FloatSize contentSize;
		// コンテンツサイズを計算する
		int cw = (int)scrollSize.width;
		int ch = (int)scrollSize.height;
		FloatSize cellSize = this.getCellSize(0);
		if(this.orientation == ScrollOrientation.Vertical) {
			// 縦方向スクロール
			if(this.pendingIndex != 0) {
				int y = (int)(((this.cellCount + (this.pendingIndex - 1)) / this.pendingIndex) * cellSize.height);
				ch = y;
				// Content no taller than the scroll area is made one pixel taller than it, so it
				// is always taller than the area.
				if(y <= scrollSize.height) {
					ch = (int)scrollSize.height + 1;	// 1ピクセル加える
				}
			}
		}else {
			// 横方向スクロール
			if(this.pendingCount != 0) {
				int x = (int)(((this.cellCount + (this.pendingCount - 1)) / this.pendingCount) * cellSize.width);
				cw = x;
			}
		}
		contentSize = new FloatSize(cw, ch);
		return contentSize;
	}

	/**
	 * 初期化
	 * @param viewBase ベースビュー
	 * @param orientation スクロール向き
	 * @param gravity 縦方向スクロール時に設定する値
	 */
	public void initGrid(ViewBase viewBase, ScrollOrientation orientation, int gravity) {
		// Base init runs first. For Vertical, the gravity argument is stored in overScrollRange of
		// the object in verticalScrollRef. For the horizontal modes it is ignored, and this
		// layout's gravity is set to left or right.
		super.init(viewBase, orientation);
		switch(orientation) {
		case Vertical:
			// 縦方向
			this.verticalScrollRef.get().overScrollRange = gravity;
			break;
		case HorizonLeft:
			// 横方向
			this.setGravity(Gravity.LEFT);
			break;
		case HorizonRight:
			// 横方向
			this.setGravity(Gravity.RIGHT);
			break;
		}
	}

	/**
	 * HorizonLeft fills each column top to bottom: with 3 rows and 100x50 items, index 7 goes to
	 * column 2, row 1, at (200, 50). adjY centres the rows in the area height, so a height of 200
	 * leaves 50 and gives adjY 25. HorizonRight counts columns from the content's right edge,
	 * placing index 0 at contentWidth minus itemWidth. Vertical fills rows left to right and
	 * centres them with adjX. onCellCountChanged must have run so the divisor is at least 1.
	 */
	@Override
	public FloatPoint getCellPosition(int index) {
		// セルの位置を求める
		FloatPoint point;
		int x, y;
		int adjX = 0, adjY = 0;
		FloatSize cellSize = this.getCellSize(0);

		switch(this.orientation) {
		case HorizonLeft:
			// 横方向左開始
			x = (index / this.pendingCount) * (int)cellSize.width;
			y = (index % this.pendingCount) * (int)cellSize.height;
			adjY = (int)(this.cellSize.height - (((int)cellSize.height) * this.pendingCount)) / 2;
			break;
		case HorizonRight:
			// 横方向右開始
			x = ((int)this.contentSize.width - (index / this.pendingCount) * (int)cellSize.width) - (int)cellSize.width;
			y = (index % this.pendingCount) * (int)cellSize.height;
			adjY = (int)((this.cellSize.height - (((int)cellSize.height) * this.pendingCount))) / 2;
			break;
		default:
			// 縦方向開始
			x = (index % this.pendingIndex) * (int)cellSize.width;
			y = (index / this.pendingIndex) * (int)cellSize.height;
			adjX = (int)(this.cellSize.width - (((int)cellSize.width) * this.pendingIndex)) / 2;
			break;
		}
		point = new FloatPoint(x + adjX, y + adjY);
		return point;
	}

	/**
	 * Does nothing until ready, and runs its three passes between setUpdating(true) and
	 * setUpdating(false).
	 */
	@Override
	public void onLayoutUpdated() {
		// レイアウトの更新が通知される
		if(!this.ready) {
			return;
		}

		int i, j;

		this.setUpdating(true);
		FloatSize cellSize = this.getCellSize(0);
		ArrayList<KKScrollCellView> activeCells = new ArrayList<>();
		ArrayList<Integer> freeIndices = new ArrayList<>();
		KKScrollCellView reusableCell = null;
		FrameLayout pane = this.paneRef.get();
		// アクティブな項目を見る
		for(i = (int)this.scrollRange.start;i < (int)(this.scrollRange.start + this.scrollRange.length);i++) {
			KKScrollCellView activeCell = this.findCellAt(i);
			if(activeCell == null) {
				// このセルは待機中
				freeIndices.add(i);
			}else {
				// 稼働中のセル
				activeCells.add(activeCell);
			}
		}

		// 稼働中のセルを確認して未使用セルがあれば、設定可能なインデックスがあれば再利用する
		for(i = 0;i < this.cells.size();i++) {
			KKScrollCellView cell = this.cells.get(i).get();
			// 稼働中のセルリストにあるか確認する
			int number = -1;
			for(j = 0;j < activeCells.size();j++) {
				if(activeCells.get(j).index == cell.index) {
					number = j;
					break;
				}
			}
			// A cell outside the window that is still inUse is kept and only repositioned, like an
			// active one.
			if(number == -1 && !cell.inUse) {
				// 未使用セルが残っている
				if(freeIndices.size() != 0) {
					// 再利用可能なセル
					reusableCell = cell;
					// 表示可能な番号を設定する
					reusableCell.index = freeIndices.get(0);
					Utils.logMessage(this.getClass().getSimpleName(), "RECYCLE CELL(" + reusableCell.index + ")");
					Utils.applyLayout(reusableCell, cellSize, this.getCellPosition(reusableCell.index));
					// 再利用
					reusableCell.reset();
					reusableCell.setActive(true);
					// Taking the first entry each time fills free indices from the lowest upward.
					freeIndices.remove(0);
				}else {
					// 再利用不能
					Utils.logMessage(this.getClass().getSimpleName(), "REMOVE GRID CELL(" + cell.index + ")");
					// Removing from cells shifts later entries down, so i is stepped back to visit
					// the entry now at this position.
					this.cells.remove(i);
					cell.recycle();
					pane.removeView(cell);
					// 削除したのでインデックスを戻す
					i--;
				}
			}else {
				// 稼働中のセルはそのまま
				Utils.applyLayout(cell, cellSize, this.getCellPosition(cell.index));
			}
		}

		// 未使用セルがなくなったので空いている項目を新しく作成する
		for(i = 0;i < freeIndices.size();i++) {
			KKScrollCellView newCell = this.createCell();
			newCell.setScrollView(this);
			newCell.index = freeIndices.get(i);
			// cells holds only a weak reference; the pane keeps the view as its child after
			// addView.
			this.cells.add(new WeakReference<>(newCell));
			FloatPoint currentPoint = this.getCellPosition(newCell.index);
			Utils.logMessage(this.getClass().getSimpleName(), "ALLOC CELL(index=" + newCell.index + "/x=" + currentPoint.x + "/y=" + currentPoint.y + ")");
			pane.addView(newCell);
			Utils.applyLayout(newCell, cellSize, currentPoint);
			newCell.setActive(true);
		}

		// 更新終了
		this.setUpdating(false);
	}

	/**
	 * Vertical: columns = area width / item width, for example 350 / 100 = 3, with a minimum of 1.
	 * Rows = ceil(cellCount / columns), so 10 cells give (10+2)/3 = 4. Horizontal does the same
	 * with heights to get the rows first. A zero item size keeps the previous count.
	 */
	@Override
	public void onCellCountChanged(int cellCount) {
		// 行数・列数を求める
		FloatSize cellSize = this.getCellSize(0);
		if(this.orientation == ScrollOrientation.Vertical) {
			// 縦方向スクロール
			if(cellSize.width != 0) {
				this.pendingIndex = (int)this.cellSize.width / (int)cellSize.width;
			}
			if(this.pendingIndex == 0) {
				this.pendingIndex = 1;
			}
			this.pendingCount = (cellCount + (this.pendingIndex - 1)) / this.pendingIndex;
		}else {
			// 横方向スクロール
			if(cellSize.height != 0) {
				this.pendingCount = (int)this.cellSize.height / (int)cellSize.height;
			}
			if(this.pendingCount == 0) {
				this.pendingCount = 1;
			}
			this.pendingIndex = (cellCount + (this.pendingCount - 1)) / this.pendingCount;
		}
	}

	/**
	 * Vertical example: offset 450, area 400, items 100 high, 3 per row. Then start = (450/100 -
	 * 1) * 3 = 9 and end = (850/100 + 2) * 3 = 30, capped at cellCount, so one row before and two
	 * past the visible rows are included. Horizontal works the same on x. The result is a start
	 * and a length.
	 */
	@Override
	public FloatRange getScrollRange() {
		// スクロール可能範囲を算出する
		int start, end;
		FloatSize cellSize = this.getCellSize(0);
		switch(this.orientation) {
		case HorizonLeft:
		case HorizonRight:
			// 横方向スクロール
			{
				int offset = (int)this.scrollOffset.x;
				int width = (int)this.cellSize.width;
				int cw = (int)this.contentSize.width;
				if(cw < offset + width) {
					offset = cw - width;
				}
				if(offset < 0) {
					offset = 0;
				}
				start = ((offset / (int)cellSize.width) - 1) * this.pendingCount;
				end = (((width + offset) / (int)cellSize.width) + 2) * this.pendingCount;
				start = (start >= 0) ? start : 0;
				end = (this.cellCount < end) ? this.cellCount : end;
				break;
			}
		default:
			// 縦方向スクロール
			{
				int offset = (int)this.scrollOffset.y;
				int height = (int)this.cellSize.height;
				int ch = (int)this.contentSize.height;
				offset = (offset >= 0) ? offset : 0;
				if(ch < offset + height) {
					offset = ch - height;
				}
				start = ((offset / (int)cellSize.height) - 1) * this.pendingIndex;
				end = (((height + offset) / (int)cellSize.height) + 2) * this.pendingIndex;
				start = (start >= 0) ? start : 0;
				end = (this.cellCount < end) ? this.cellCount : end;
				break;
			}
		}
		return new FloatRange(start, end - start);
	}

}
