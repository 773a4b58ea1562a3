/*
 * One row of the comment list: the commenter's icon, the date, the name, the body text and a
 * footer with a delete button. setScrollView finds the child views and wires the icon, delete and
 * link actions. setActive fills them from the canvas's commentList at the cell's index. The
 * comment and user IDs are cached in the cell so the click listeners act on the entry currently
 * shown. reset and recycle release the icon before the cell is reused or destroyed.
 */
package jp.co.telteno.kakooyo.canvas.panel.comment;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.TwitterEntry;
import jp.co.telteno.kakooyo.view.KKListCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;
import jp.co.telteno.kakooyo.view.KKTextView;
import jp.co.telteno.kakooyo.view.TextListener;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

/**
 * コメントの一行。
 */
public class PanelCommentListCell extends KKListCellView implements TextListener {

    private WeakReference<TwIconScrollCellView> iconRef;
    private WeakReference<TextView> dateRef;
    private WeakReference<TextView> nameRef;
    private WeakReference<KKTextView> bodyRef;
    private WeakReference<LinearLayout> footerRef;
    private WeakReference<ImageButton> deleteRef;

    /** コメント固有ID */
    public String commentId;
    /** ユーザー固有ID */
    public String userId;
    /** 種別 */
    public int kind;

    /**
     * These casts assume the cell belongs to a PanelCommentList, which is only true once it is
     * attached.
     */
    private PanelComment getPanel() { return ((PanelCommentList)getListView()).asScrollView(); }
    private CanvasView getCanvas() { return ((PanelCommentList)getListView()).createShowAnimations(); }
    private AppRoot getSettings() { return ((PanelCommentList)getListView()).getCommentSettings(); }

    //region コンストラクタ

    public PanelCommentListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    /** 戻す */
    @Override
    public void reset() {

        iconRef.get().reset();
    }

    /** 破棄 */
    @Override
    public void recycle() {
        Utils.logMessage("PanelCommentListCell","destroy(" + index + ")");

        // Resets the icon before recycling it and then the base cell.
        reset();

        iconRef.get().recycle();

        super.recycle();
    }

    /** 内容を更新 */
    @Override
    public void setActive(boolean active)
    {
        // A null entry leaves the previous contents on screen unchanged.
        TwitterEntry data = getCanvas().commentList.getItem(index);

        if (data != null) {

            // The list uses commentId to match cells to entries, and the listeners read these
            // fields when tapped.
            commentId = data.entryId;
            userId = data.twId;
            kind = data.enable;

            iconRef.get().iconUrl = data.imageUrl;
            iconRef.get().setActive(active);

            //日付
            String dateString = Utils.formatDate(data.createdAt, "yyyy/MM/dd HH:mm");
            dateRef.get().setText(dateString);

            //User
            nameRef.get().setText(data.twName);

            //本文
            int baseSize = getResources().getDimensionPixelSize(R.dimen.dp14);

            float viewW = ((PanelCommentList)getListView()).getBodyLimitW();
            // Uses the same 14dp size and width as PanelCommentList.getCellSize, so the text fits
            // the row height that was measured.
            bodyRef.get().setText(data.body, baseSize, viewW,-1, KKTextView.Alignment.Left,true);

            //Footer
            if (getSettings().accountManager.matchesId(data.twId) ||
                    getSettings().accountManager.matchesId(getCanvas().canvasInfo.twitterId))
                footerRef.get().setVisibility(VISIBLE);
            else
                footerRef.get().setVisibility(GONE);
        }
    }

    /** ビューを取得して初期化 */
    @Override public void setScrollView(KKScrollView parent) {
        super.setScrollView(parent);

        {
            TwIconScrollCellView icon = (TwIconScrollCellView) findViewById(R.id.tw_icon);
            iconRef = new WeakReference<>(icon);
            Resources res = getResources();
            // Binds the icon to the canvas with a 36dp size and the tw_icon_round corner value.
            icon.bind(getCanvas(), res.getDimensionPixelSize(R.dimen.dp36), res.getDimensionPixelSize(R.dimen.tw_icon_round));

            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Only comments whose kind (the entry's enable value) is 1 react to an icon
                    // tap.
                    if (kind == 1)
                        getCanvas().onCommentText(getPanel(), userId);
                }
            });

            TextView date = (TextView) findViewById(R.id.create_date_text);
            dateRef = new WeakReference<>(date);

            TextView user = (TextView) findViewById(R.id.tw_name_text);
            nameRef = new WeakReference<>(user);

            KKTextView body = (KKTextView) findViewById(R.id.cmnt_body_text);
            bodyRef = new WeakReference<>(body);
            // Link taps in the body come back to this cell through onText.
            body.setIF(this);

            LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
            footerRef = new WeakReference<>(footer);

            ImageButton delete = (ImageButton) findViewById(R.id.delete_btn);
            deleteRef = new WeakReference<>(delete);

            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    getCanvas().onTouchCommentText( getPanel(), commentId);
                }
            });
        }
    }

    @Override
    public void onText(String url) {

        // Opens the tapped link through the canvas's activity.
        Utils.openUrl(getCanvas().getActivity(), url);
    }
}
