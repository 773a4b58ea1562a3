/*
 * List view for the comment panel, with its rows taken from the canvas's commentList. setPanel
 * stores the owning panel and sets up the base list with the canvas. After that, the canvas and
 * settings accessors go through the panel, so setPanel must come first. Row heights come from
 * measuring each comment's body text at the same size and width the cells use. Existing cells are
 * matched to list entries by comparing a cell's commentId with the entry's entryId.
 */
package jp.co.telteno.kakooyo.canvas.panel.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.IndexedItemList;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.TwitterEntry;
import jp.co.telteno.kakooyo.view.KKListView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKTextView;

/**
 * カンバスに付くコメントを見せる。
 */
public class PanelCommentList extends KKListView {

    //region アクセサ
    public PanelComment asScrollView() {
        return panelRef.get();
    }

    private WeakReference<PanelComment> panelRef;

    public void setPanel(PanelComment panel) {
        panelRef = new WeakReference<>(panel);
        // Every accessor dereferences panelRef, so the list cannot be used until this has run.
        super.setup(createShowAnimations());
    }

    /** 本文の幅を得る。 */
    public float getBodyLimitW() {
        int pad = getResources().getDimensionPixelSize(R.dimen.dp8);
        // Body text width is the cell width minus 8dp. Both measuring and drawing use it, so the
        // heights agree.
        return cellSize.width - pad;
    }

    //endregion

    //region 取得

    public AppRoot getCommentSettings() {
        return createShowAnimations().getBaseManager();
    }

    /** 得る */
    @Override
    public int getCellCount() {
        IndexedItemList commentList = createShowAnimations().commentList;
        return commentList.size();
    }

    /** 得る */
    @Override
    public FloatSize getCellSize(int index) {

        int h = 0;

        TwitterEntry item = createShowAnimations().commentList.getItem(index);
        if (item != null) {

            int baseSize = getResources().getDimensionPixelSize(R.dimen.dp14);
            float viewW = getBodyLimitW();
            FloatSize size = KKTextView.measureTextSize(item.body, baseSize, viewW);

            int pad = getResources().getDimensionPixelSize(R.dimen.dp1);
            int div = getResources().getDimensionPixelSize(R.dimen.dp4);
            int btnH = getResources().getDimensionPixelSize(R.dimen.dp44);

            // Height is the body text plus one 44dp row, two 4dp gaps and 1dp. For example, 40 +
            // 44 + 8 + 1 = 93px, and 137px when the extra row below applies.
            h = (int) size.height + btnH + (div * 2) + pad;

            // The extra row is added when the logged-in account is the commenter or the canvas
            // owner, the same test that shows the cell's footer.
            if (getCommentSettings().accountManager.matchesId(item.twId) ||
                    getCommentSettings().accountManager.matchesId(createShowAnimations().canvasInfo.twitterId)) {
                h += btnH;
            }
        }

        // A missing item gives height 0 and still uses the full cell width.
        return new FloatSize((int) cellSize.width, h);
    }

    /** 状態を伝える。 */
    @Override
    public void setUpdating(boolean updating) {
        getCommentSettings().thumbLoader.onFocusChanged(updating);
    }

    /** カンバスを得る。 */
    public CanvasView  createShowAnimations() {
        return asScrollView().getCanvas2();
    }

    /** 得る。 */
    @Override
    public int getCellTypeAt(int index) {

        IndexedItemList commentList = createShowAnimations().commentList;

        if (index < 0 || index >= commentList.size())
            return -1;

        TwitterEntry entry = commentList.getItem(index);

        // Returns the position of the cell that already shows this entry, or -1 when the index is
        // out of range or no cell matches.
        for (int i = 0; i < cells.size(); i++) {
            PanelCommentListCell cell = (PanelCommentListCell) cells.get(i).get();

            if (entry.entryId.equals(cell.commentId))
                return i;
        }

        return -1;
    }

    /** 新しいセルを作る。 */
    @Override
    public KKScrollCellView createCell() {
        LayoutInflater lin = getActivity().getLayoutInflater();
        return (KKScrollCellView) lin.inflate(R.layout.panel_comment_list_cell, null);
    }


    /** 既存のセルが示すコメントの位置を得る */
    @Override
    public int getNewCellIndex(int oldIndex) {

        // -2 marks an invalid cell index, while -1 below means the cell's comment is no longer in
        // the list.
        if (oldIndex < 0 || oldIndex >= cells.size()) {
            return -2;
        }

        PanelCommentListCell cell = (PanelCommentListCell) cells.get(oldIndex).get();
        IndexedItemList commentList = createShowAnimations().commentList;

        // コメントを検索する
        for (int i = 0; i < commentList.size(); i++) {
            TwitterEntry search = commentList.getItem(i);

            if (search.entryId.equals(cell.commentId))
                return i;
        }

        return -1;
    }

    //endregion

    //region コンストラクタ

    public PanelCommentList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion
}
