/*
 * Manages a vertically stacked list of variable-height cells on top of KKScrollView. Cell heights
 * come from getCellSize the first time each is needed, and are then cached in cellSizes. Content
 * size, cell positions and the visible index range are all sums over those cached heights.
 * onLayoutUpdated uses the range in scrollRange to reuse, remove or create KKScrollCellView
 * instances, so that every index in the range has a view placed at its position.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.lib.Utils;

public class KKListView extends KKScrollView {

	public KKListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//////////////////////////////////////////////////////////////
	// private

	private FloatSize getCellBounds(int index) {
		// The caller gets a fresh FloatSize, so changing it does not alter the cache.
		FloatSize	result = new FloatSize();
		if (index >= 0 && index < cellSizes.size()) {
			result.set(cellSizes.get(index));
		}
		// A cached size that reports empty counts as not yet computed, so it is computed again
		// here.
		if (result.isEmpty()) {	// 必要になったときに実計算
			result.set(getCellSize(index));
			int	num = cellSizes.size();
			// Pads the cache with empty sizes up to index. For example, with 2 entries and index
			// 4, entries 2, 3 and 4 are added and entry 4 is then filled.
			if (num <= index) {
				for (int i=num; i<=index; i++) {
					cellSizes.add(new FloatSize());
				}
			}
			cellSizes.get(index).set(result);
		}
		return result;
	}

	//////////////////////////////////////////////////////////////
	
	///// from KKScrollView

	@Override
	public FloatSize computeContentSize(FloatSize paneSize) {
		int	contentWidth = (int)(paneSize.width);
		int	contentHeight = 0;
		// Each step truncates to int, so fractional heights are dropped as they are summed.
		for (int i=0; i<cellCount; i++) {
			FloatSize	cellSize = getCellBounds(i);
			contentHeight = (int)(contentHeight + cellSize.height);
		}
		// Keeps the content at least one unit taller than the pane. For example, a pane 800 high
		// with three cells of 200 gives 801 instead of 600.
		if (contentHeight <= paneSize.height) {
			contentHeight = (int)(paneSize.height) + 1;
		}

		return new FloatSize(contentWidth, contentHeight);
	}

	/**
	 * Fixes the scroll orientation as vertical for this list.
	 */
	public void setup(ViewBase base) {
		super.init(base, ScrollOrientation.Vertical);
	}

	/**
	 * セルの位置を取得
	 */
	@Override
	public FloatPoint getCellPosition(int index) {
		FloatPoint	point = new FloatPoint();
		// Adds up the heights of all earlier cells, so the cost grows with index; x is left at its
		// default.
		for (int i=0; i<index; i++) {
			FloatSize	rc = getCellBounds(i);
			point.y += rc.height;
		}
		return point;
	}

	/**
	 * レイアウトの更新処理
	 */
	@Override
	public void onLayoutUpdated() {
		// Layout is skipped until the scroll view reports ready.
		if (ready == false) return;

		// The setUpdating calls bracket the whole pass.
		setUpdating(true);

		ArrayList<KKScrollCellView>	inUseCells = new ArrayList<KKScrollCellView>();
		// Despite its name, this list holds visible indices that still have no view and need one.
		ArrayList<Integer> recyclableCells = new ArrayList<Integer>();

		FrameLayout	layout = paneRef.get();
		int startIndex = (int)(scrollRange.start);
		// The range is half-open: start is included and start + length is not.
		int endIndex = (int)(scrollRange.start + scrollRange.length);

		for (int index = startIndex; index < endIndex; index++) {
			KKScrollCellView	cellView = findCellAt(index);
			if (cellView == null) {
				recyclableCells.add(index);
			} else {
				inUseCells.add(cellView);
			}
		}

		// Each existing cell is either kept and repositioned, reassigned to an index that needs a
		// view, or removed if no such index remains.
		for (int i=0; i<cells.size(); i++) {
			KKScrollCellView	cellView = cells.get(i).get();

			boolean	hit = false;
			for (int j=0; j<inUseCells.size(); j++) {
				KKScrollCellView	cellView2 = inUseCells.get(j);
				if (cellView2.index == cellView.index) {
					hit = true;
					break;
				}
			}

			// Only a cell that is outside the visible set and not flagged inUse can be reassigned
			// or removed.
			if (hit == false && cellView.inUse == false) {
				if (recyclableCells.size() != 0) {	// リサイクル
					// Reuses the view for the first index still needing one, and repositions it
					// before reset and activation.
					cellView.index = recyclableCells.get(0);
					Utils.logMessage("KKListView", "RECYCLE CELL(" + cellView.index + ")");
					FloatPoint	point = getCellPosition(cellView.index);
					Utils.applyLayout(cellView,getCellBounds(cellView.index), point);
					cellView.reset();
					cellView.setActive(true);
					recyclableCells.remove(0);

				} else {	// 削除
					Utils.logMessage("KKListView", "REMOVE GRID CELL(" + cellView.index + ")");
					cells.remove(i);
					cellView.recycle();
					layout.removeView(cellView);
					// Steps back so that the element shifted into slot i is not skipped.
					i--;
				}
			} else {		// ポジション更新(index同じ)
				FloatPoint	point = getCellPosition(cellView.index);
				Utils.applyLayout(cellView, getCellBounds(cellView.index), point);
			}
		}

		// Any indices left after reuse get newly created cells, which are added to both cells and
		// the pane.
		for (int i=0; i<recyclableCells.size(); i++) {
			KKScrollCellView	cellView = createCell();
			cellView.setScrollView(this);
			cellView.index = recyclableCells.get(i);

			cells.add(new WeakReference<KKScrollCellView>(cellView));
			layout.addView(cellView);

			Utils.logMessage("KKListView", "ALLOC CELL(index=" + cellView.index + ")");

			FloatPoint	point = getCellPosition(cellView.index);
			Utils.applyLayout(cellView, getCellBounds(cellView.index), point);

			cellView.setActive(true);
		}

		setUpdating(false);
	}

	@Override
	public void onCellCountChanged(int count) {
		// Only records the new count as pending; the list is not rebuilt here.
		pendingIndex = 1;
		pendingCount = count;
	}

	@Override
	public FloatRange getScrollRange() {
		// For example, with an offset y of 250 and cells 100 high, start runs -250, -150, -50, and
		// cell 2 is the first whose bottom passes 0.
		int	start = -(int)(scrollOffset.y);

		int startIndex = -1;
		for (int i=0; i<cellCount; i++) {
			FloatSize	rect = getCellBounds(i);
			if (start + rect.height > 0) {
				startIndex = i;
				break;
			}
			start = (int)(start + rect.height);
		}
		if (startIndex == -1) return new FloatRange();

		int endIndex = -1;
		for (int i=startIndex; i<cellCount; i++) {
			FloatSize	rect = getCellBounds(i);
			// Stops at the first cell whose top lies beyond the height held in cellSize.
			if (start > cellSize.height) {
				endIndex = i;
				break;
			}
			start = (int)(start + rect.height);
		}
		// If no cell starts past that height, the range runs to the last cell.
		if (endIndex == -1) endIndex = cellCount;

		// 前後1セル分を追加
		if (startIndex > 0) {
			startIndex--;
		}
		if (endIndex < cellCount) {
			endIndex++;
		}

		// After widening, the example above gives startIndex 1.
		return new FloatRange(startIndex, endIndex - startIndex);
	}
}
