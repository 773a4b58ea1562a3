/*
 * Canvas list page of the profile. It owns a grid and an error-reason view found in setParent,
 * requests data from the controller through the parent when the shared cache is empty, and hides
 * the grid while an error reason is set. It can also deactivate the grid cell whose cached item
 * has a given id.
 */
package jp.co.telteno.kakooyo.popup.userprof;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.ScrollPosition;
import jp.co.telteno.kakooyo.view.ErrReasonView;

public class UserProfViewPageList extends UserProfViewPageBase {
    public WeakReference<UserProfViewPageListGrid> gridRef;
    private WeakReference<ErrReasonView> errReasonRef;

    public UserProfViewPageList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserProfViewPageListGrid getGrid() {
        return gridRef.get();
    }

    @Override
    public void deactivateItem(String id) {
        UserProfViewPageListGrid grid = getGrid();
        // Each cell is matched to a cached item through its index. Cells with no cached item are
        // skipped, and only the first match is deactivated.
        for (int i = 0; i < grid.cells.size(); ++i) {
            UserProfViewPageListGridCell cell = (UserProfViewPageListGridCell) grid.cells.get(i).get();
            CanvasInfo info = getParentView().cache.getItem(cell.index);
            if (info != null && info.id.equals(id)) {
                cell.setActive(false);
                break;
            }
        }
    }

    @Override
    public void refresh() {
        // The error view refreshes first, so its reason is current before the grid's visibility is
        // decided.
        errReasonRef.get().refresh();

        if (errReasonRef.get().reason != ErrReasonView.Reason.None) {
            gridRef.get().setVisibility(INVISIBLE);
        }
        else {
            gridRef.get().setVisibility(VISIBLE);
        }
    }

    @Override
    public void setParent(UserProfView parent) {
        super.setParent(parent);

        {
            UserProfViewPageListGrid obj = (UserProfViewPageListGrid) findViewById(R.id.grid);
            gridRef = new WeakReference<>(obj);
            obj.setPage(this);
        }

        {
            ErrReasonView obj = (ErrReasonView) findViewById(R.id.err_reason);
            errReasonRef = new WeakReference<>(obj);
            obj.bindViews();
        }
    }

    @Override
    public void load() {
        // Loads only into an empty cache, so repeat calls do nothing until the parent clears it.
        if (getParentView().cache.isEmpty()) {
            ScrollPosition scMode = null;
            int pageOffset = 0;

            // A pending title from fillMenu turns this into a positioned load. For example, title
            // "a" with extra 3 requests 50 items from offset 3 and scrolls so that "a" is at the
            // top.
            if (getParentView().title != null) {
                // 指定位置から表示する
                scMode = new ScrollPosition();

                scMode.label = getParentView().title;
                scMode.edge = ScrollPosition.Edge.Top;

                pageOffset = getParentView().extra;

                // Clearing the title makes positioning one-shot; extra is left as it is but is
                // read only while a title is set.
                getParentView().title = null;
            }

            // Always asks for 50 items, not resumed and not silent, with no callback holder.
            getParentView().getController().loadPage(getParentView(),
                    pageOffset, 50, getParentView().userInfo.twitterId,
                    scMode, false, false, null);
        }
    }

    @Override
    public void release() {
        // Release destroys the grid (its cells and timers). The cache on the parent is untouched.
        getGrid().destroy();
    }

    /**
     * The new reason affects the grid only at the next refresh, which reads it back.
     */
    public void setErrReason(ErrReasonView.Reason reason) {
        errReasonRef.get().setReason(reason);
    }
}
