/*
 * Fills a layout with one inflated row per player of a canvas, up to a cap given to setup. setup
 * must run before setPlayers, because building a row reaches the activity through the stored
 * ViewBase reference. The table keeps weak references to the rows it created, so refreshCells and
 * clearCells can reach them later. clearCells destroys each row and hands the layout to
 * Utils.recycleView; setPlayers calls it before adding new rows.
 */
package jp.co.telteno.kakooyo.popup.onlinecanvasinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ItemInfo;

public class OnlineCanvasInfoPlayerTable extends LinearLayout {

	private WeakReference<ViewBase> viewBaseRef ;
	private WeakReference<OnlineCanvasInfoPopup> popupRef ;

	/**
	 * Upper bound on rows per setPlayers call; set in setup, and the popup passes 100.
	 */
	private int maxCells ;

	/**
	 * Lists only the rows added since the last clearCells, in the order they were added.
	 */
	private List<WeakReference<OnlineCanvasInfoPlayerTableCell>> cellRefs =
		new ArrayList<>() ;

	public OnlineCanvasInfoPlayerTable(Context context, AttributeSet attrs) {
		super(context, attrs) ;
	}

	/**
	 * Inflates the row layout with no parent; the caller adds it with addView.
	 */
	private OnlineCanvasInfoPlayerTableCell createCell (String twId, String twInfo,
														   	String twIconUrl) {
		LayoutInflater inf = getActivity().getLayoutInflater() ;
		OnlineCanvasInfoPlayerTableCell cell = (OnlineCanvasInfoPlayerTableCell)inf.inflate(
														R.layout.online_canvas_info_player_table_cell, null) ;
		cell.bind(this, twId, twInfo, twIconUrl) ;
		return cell ;
	}

	private ActivityBase getActivity () {
		return getViewBase().getActivity() ;
	}

	public ViewBase getViewBase () {
		return viewBaseRef.get() ;
	}

	// listからViewを作って追加していく.
	public void setPlayers (List<ItemInfo> players) {

		clearCells() ;

		for (int idx = 0; idx < players.size(); ++idx) {
			// Players past the cap are dropped: a list of 120 players yields rows for indices 0 to
			// 99 only.
			if (idx >= maxCells) {
				break ;
			}

			ItemInfo player= players.get(idx) ;
			// The item's description becomes the row's id, its name the displayed name and its
			// iconName the icon URL.
			OnlineCanvasInfoPlayerTableCell cell = createCell(player.description, player.name, player.iconName) ;
			addView(cell) ;
			cellRefs.add(new WeakReference<>(cell)) ;
		}
	}

	public void setup (ViewBase viewBase, OnlineCanvasInfoPopup popup, int maxCells) {
		viewBaseRef = new WeakReference<>(viewBase) ;
		popupRef = new WeakReference<>(popup) ;
		this.maxCells = maxCells ;
	}

	public void refreshCells (boolean force) {
		// Each weak reference is dereferenced without a null check, so every listed row has to be
		// alive when this runs.
		for (int idx = 0; idx < cellRefs.size(); ++idx) {
			OnlineCanvasInfoPlayerTableCell cell = cellRefs.get(idx).get() ;
			cell.refreshState(force) ;
		}
	}

	public OnlineCanvasInfoPopup getPopup () {
		return popupRef.get() ;
	}

	public void clearCells () {
		for (int idx = 0; idx < cellRefs.size(); ++idx) {
			cellRefs.get(idx).get().destroy() ;
		}
		// Emptied after the rows are destroyed, so a second clearCells does not destroy them
		// again.
		cellRefs.clear() ;

		Utils.recycleView(this) ;
	}
}
