/*
 * Ranking cell that reuses the online grid cell and adds a rank badge, a content pane and a text
 * line for unavailable entries. setScrollView must run before setActive, because it looks up the
 * three child views that setActive dereferences. Page and list lookups go through the owning
 * MainPageRankingGrid to the MainPageRanking's rankings, so a cell's index addresses the same list
 * the grid counts.
 */
package jp.co.telteno.kakooyo.main.ranking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.online.MainPageOnlineGridCell;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class MainPageRankingGridCell extends MainPageOnlineGridCell {

    /**
     * One badge per rank, indexed by cell index: index 0 shows ic_rank_01 and index 9 shows
     * ic_rank_10, and from index 10 on no badge is shown.
     */
    public static final int[] RANK_ICONS =
    {
        R.mipmap.ic_rank_01,
        R.mipmap.ic_rank_02,
        R.mipmap.ic_rank_03,
        R.mipmap.ic_rank_04,
        R.mipmap.ic_rank_05,
        R.mipmap.ic_rank_06,
        R.mipmap.ic_rank_07,
        R.mipmap.ic_rank_08,
        R.mipmap.ic_rank_09,
        R.mipmap.ic_rank_10
    };

    private WeakReference<ImageView> rankIcon;

	private WeakReference<LinearLayout> cellPane;

	private WeakReference<TextView> disableText;

    public MainPageRankingGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollView(KKScrollView scrollView) {

        super.setScrollView(scrollView);

        ImageView icon = (ImageView) findViewById(R.id.rank_icon);
        rankIcon = new WeakReference<ImageView>(icon);

		LinearLayout pane = (LinearLayout) findViewById(R.id.cell_pane);
		cellPane = new WeakReference<LinearLayout>(pane);

		TextView disable = (TextView) findViewById(R.id.disable_text);
		disableText = new WeakReference<TextView>(disable);
    }

    @Override
    public void setActive(boolean active) {

		CanvasInfo canvas = getPageList().getItem(index);

		// A null entry takes the last branch, which hides the pane and clears the text.
		if (canvas != null) {
			if (canvas.enable != 0) {
				cellPane.get().setVisibility(View.VISIBLE);
				disableText.get().setText(null);
				// Only an enabled entry reaches the parent's setActive; a disabled one hides the
				// pane and shows its title in disableText instead.
				super.setActive(active);
			} else {
				cellPane.get().setVisibility(View.INVISIBLE);
				disableText.get().setText(canvas.title);
			}
		} else {
			cellPane.get().setVisibility(View.INVISIBLE);
			disableText.get().setText(null);
		}

        // The badge is set whatever the entry's state, so a disabled or empty cell within the
        // first ten still shows its rank.
        if (index < RANK_ICONS.length) {
            rankIcon.get().setVisibility(View.VISIBLE);
            rankIcon.get().setImageResource(RANK_ICONS[index]);
        } else {
            rankIcon.get().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public MainPageBase getPage()
    {
        // Routed through the grid so the cell never holds its own reference to the ranking page.
        return ((MainPageRankingGrid)getGridView()).asScrollView();
    }

    @Override
    public RankingResult getPageList() {
        return ((MainPageRankingGrid)getGridView()).asScrollView().rankings;
    }
}
