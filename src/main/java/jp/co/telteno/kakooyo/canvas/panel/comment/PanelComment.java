/*
 * Comment panel for the open canvas. On phones it fills the screen and slides in from below, with
 * a header holding the work's title and a close button. On tablets it is a fixed column on the
 * right, under the tab bar. attach finds the child views, keeps weak references to them, sends
 * close taps to onComment and taps on the input button to onTouchComment, and links the list.
 * onShown refreshes the display and requests comments for the canvas while the panel is visible,
 * and onHidden clears the list and the empty message.
 */
package jp.co.telteno.kakooyo.canvas.panel.comment;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

public class PanelComment extends PanelBase implements View.OnClickListener {

    /** スマホ時のヘッダー。 */
    private WeakReference<LinearLayout> headerRef;
    /** スマホ時のタイトル。 */
    private WeakReference<TextView> titleRef;
    /** スマホ時のスペーサー。 */
    private WeakReference<View> spacerRef;
    /** スマホ時の閉じるボタン。 */
    private WeakReference<ImageButton> closeRef;
    /** コメント無しの表示。 */
    private WeakReference<LinearLayout> emptyRef;
    /** 区切り。 */
    private WeakReference<View> separatorRef;
    /** 新規追加ボタン。 */
    private WeakReference<Button> inputRef;
    /** リスト。 */
    public WeakReference<PanelCommentList> commentListRef;
    /** コメント無しの状態。 */
    public boolean showingEmpty;

    /**
     * The anonymous listeners below call this because `this` inside them is the listener, not the
     * panel.
     */
    private PanelComment self() { return this; }

    //region コンストラクタ
    public PanelComment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

    /** 表示を更新する。 */
    @Override
    public void onLayoutChanged(int updateFlags) {

        // 更新
        if (!getActivity().isPad) {
            // 作品タイトル
            int closeW = getResources().getDimensionPixelSize(R.dimen.dp44);
            int baseSize = getResources().getDimensionPixelSize(R.dimen.dp16);
            // The spacer is hidden when the title is wider than the frame minus two close-button
            // widths. For example, with a 360px frame and 44px buttons, a title wider than 272px
            // gets the spacer's room.
            int titleW = (int) Utils.measureTextWidth(getCanvas2().canvasInfo.title, (float) baseSize);
            if (titleW > getCanvas2().frame.width - (closeW * 2)) {
                spacerRef.get().setVisibility(View.GONE);
            } else {
                spacerRef.get().setVisibility(View.VISIBLE);
            }
            titleRef.get().setText(getCanvas2().canvasInfo.title);
        }

        // 入力ボタン
        inputRef.get().setEnabled(getDocument().accountManager.isLoggedIn());

        // 空メッセージ
        if (showingEmpty) {
            // The empty message is switched only while showingEmpty is set; otherwise it keeps its
            // current state.
            if (getCanvas2().commentList.size() == 0)
                emptyRef.get().setVisibility(View.VISIBLE);
            else
                emptyRef.get().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewStateList computeLayout(FloatSize clientSize) {

        ViewStateList list = new ViewStateList();

        CanvasView.EditMode em = getCanvas2().editMode;
        boolean pad = getActivity().isPad;

        int barH = getResources().getDimensionPixelSize(R.dimen.tab_h);
        int footerH = getResources().getDimensionPixelSize(R.dimen.footer_h);

        int x;
        int y;
        int w;
        int h;

        if (!pad) {
            // 全画面
            x = 0;
            // On phones a hidden panel is placed one full height down, just below the visible
            // area.
            y = visible ? 0 : (int) clientSize.height;
            w = (int) clientSize.width;
            h = (int) clientSize.height;
        } else {
            // 右側固定
            w = getResources().getDimensionPixelSize(R.dimen.panel_comment_w);
            x = (int) clientSize.width - w;
            y = barH;
            // Reuses the current laid-out height. A zero height falls back to the space between
            // the tab bar and the footer.
            h = (int) layoutState.height;

            if (h == 0)
                h = (int) clientSize.height - footerH - barH;

            // In any edit mode the panel is moved fully above the top (y = -h). When hidden, its
            // bottom edge sits at the bottom of the tab bar: with barH 48 and h 600, y becomes
            // -552.
            if (em != CanvasView.EditMode.None)
                y = - h;
            else if (visible)
                h = (int) clientSize.height - footerH - barH;
            else
                y = barH - h;
        }


        list.addView(this, new FloatRect(x, y, w, h), 0.0F, 1);

        return list;
    }

    /** 破棄 */
    @Override public void onDestroy() {
        // The list is released before the base panel is torn down.
        commentListRef.get().destroy();

        super.onDestroy();
    }

    /** 初期化 */
    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);

        type = PanelCtrl.PanelType.Comment;

        setOnClickListener(this);

        {
            LinearLayout pt = (LinearLayout) findViewById(R.id.header_tab);
            headerRef = new WeakReference<>(pt);

            View sp = findViewById(R.id.spacer);
            spacerRef = new WeakReference<>(sp);

            TextView _ti = (TextView) findViewById(R.id.title_text);
            titleRef = new WeakReference<>(_ti);

            ImageButton close = (ImageButton) findViewById(R.id.close_btn);
            closeRef = new WeakReference<>(close);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getCanvas2().onComment(self());
                }
            });

            View sep = findViewById(R.id.separator);
            separatorRef = new WeakReference<> (sep);
            Button inp = (Button)findViewById(R.id.input_btn);
            inputRef = new WeakReference<>(inp);
            inp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    getCanvas2().onTouchComment(self());
                }
            });

            PanelCommentList list = (PanelCommentList)findViewById(R.id.list);
            commentListRef = new WeakReference<>(list);
            list.setPanel(this);

            LinearLayout emp = (LinearLayout)findViewById(R.id.empty_cmnt);
            emptyRef = new WeakReference<LinearLayout>(emp);
        }

        // Phones hide the separator and use a half-black background, while tablets hide the phone
        // header.
        if (!getActivity().isPad)
        {
            separatorRef.get().setVisibility(View.GONE);
            setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.black_half));
        }
        else
        {
            headerRef.get().setVisibility(View.GONE);
        }

        // The empty message starts hidden until the list reports that it is empty.
        emptyRef.get().setVisibility(View.INVISIBLE);
    }

    /** 出る。 */
    @Override
    public void onShown() {

        // 表示を更新
        onLayoutChanged(-1);

        // リストの更新を取得
        if (visible) {
            // Only a visible panel requests comments (arguments 0 and 100), and the request time
            // in milliseconds is stored in lastCommentUpdate.
            getCanvas2().postLoadCommentList(getCanvas2().canvasId, 0, 100);
            getCanvas2().lastCommentUpdate = System.currentTimeMillis();
        }
    }

    // しまう
    @Override
    public void onHidden() {

        // 隠れたら状態を初期化
        if (!visible) {
            // Clears the list with reset(false) and hides the empty state, so reopening the panel
            // starts from a fresh load.
            commentListRef.get().reset(false);
            emptyRef.get().setVisibility(View.INVISIBLE);
            showingEmpty = false;
        }
    }

    // ボタンクリック
    @Override public void onClick(View v) {

    }
}
