/*
 * Supplies a vertical grid of ranking cells whose data lives in a MainPageRanking held only
 * through a weak reference. attachRanking must run first, because every other method reaches the
 * ranking, its MainView, its thumb loader or its rankings list through asScrollView. Cell count
 * and cell identity both come from that rankings list. Each cell is inflated from one layout and
 * gets the same size.
 */
package jp.co.telteno.kakooyo.main.ranking;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.view.KKGridView;
import jp.co.telteno.kakooyo.view.KKScrollCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class MainPageRankingGrid extends KKGridView {

    private WeakReference<MainPageRanking> rankingRef;



    public MainPageRankingGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null once the MainPageRanking has been collected, and throws before attachRanking
     * because rankingRef is still null.
     */
    public MainPageRanking asScrollView() {
        return rankingRef.get();
    }

    public void attachRanking(MainPageRanking scroller) {

        rankingRef = new WeakReference<MainPageRanking>(scroller);

        // The reference is stored before initGrid because createShowAnimations reads it to get the
        // MainView passed in here.
        super.initGrid(
                createShowAnimations(),
                KKScrollView.ScrollOrientation.Vertical,
                0
        );
    }

    public MainView createShowAnimations() {
        return asScrollView().getMainView();
    }

    public ThumbLoader createMoveAnimations() {
        return asScrollView().getPageController().thumbLoader;
    }

    @Override
    public int getCellCount() {
        return asScrollView().rankings.size();
    }

    @Override
    public KKScrollCellView createCell() {
        // Inflated with a null root, so the layout's root params are not applied at inflation.
        return (KKScrollCellView)getActivity().getLayoutInflater().inflate(
                R.layout.main_page_ranking_grid_cell,
                null
        );
    }

    @Override
    public FloatSize getCellSize(int pos) {
        // pos is ignored: every cell takes the inherited cellSize width, truncated to int, and the
        // canvas_cell_h dimension in pixels as height.
        int mHeight = getResources().getDimensionPixelSize(R.dimen.canvas_cell_h);
        return new FloatSize((int)cellSize.width, mHeight);
    }

    @Override
    public void setUpdating(boolean isUpdate) {
        createMoveAnimations().onFocusChanged(isUpdate);
    }

    @Override
    public int getNewCellIndex(int pos) {

        // 範囲外のセルは -2 を返す
        if (pos < 0 || pos >= cells.size()) return -2;

        // The cell is held weakly; its pageKey is looked up by name, which maps the existing cell
        // to its current position in the rankings.
        MainPageRankingGridCell cell = (MainPageRankingGridCell)cells.get(pos).get();
        return asScrollView().rankings.indexOfName(cell.pageKey);
    }
}
