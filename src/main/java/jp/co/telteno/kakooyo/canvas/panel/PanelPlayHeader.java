/*
 * Builds the playback screen's header bar. It shows either a single title row for local playback
 * or a row with an icon, a title and a display name for online playback. attach looks up the child
 * views once, keeps them in weak references and wires the close and info taps to the canvas, and
 * computeLayout pins the bar to the top at tab height. onLayoutChanged picks a row by canvas mode,
 * fills it from the play canvas's data and collapses a spacer when the measured text would not
 * fit. Both onLayoutChanged and onDestroy assume attach has already run.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.play.PlayCanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

//************************************************************************************************
// View: 再生画面のヘッダーパネル
//************************************************************************************************

@SuppressWarnings("WeakerAccess")
public class PanelPlayHeader extends PanelBase implements View.OnClickListener {

    //============================================================================================
    // MARK: - Property
    //============================================================================================

    // ローカル用とオンライン用のタイトル表示
    private WeakReference< LinearLayout > locBar;
    /**
     * Title text inside the local row; only the title string is shown there.
     */
    private WeakReference< TextView > locTitle;

    /**
     * Online row parts: the bar itself, the title and name texts, and the icon shown beside them.
     */
    private WeakReference< LinearLayout > onlineBar;
    private WeakReference< TextView > onlineTitle;
    private WeakReference< TextView > onlineName;
    private WeakReference< ImageView > onlineIcon;
    /**
     * Spacer used by both rows. onLayoutChanged sets it GONE when the text is too wide and
     * INVISIBLE otherwise, so it keeps taking up space only while the text fits.
     */
    private WeakReference< View > spacer;


    public FloatSize size = new FloatSize();

    //============================================================================================
    // MARK: - View Life cycle
    //============================================================================================

    public PanelPlayHeader(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    private PanelPlayHeader self() {
        return this;
    }

    //============================================================================================
    // MARK: - パネル関連
    //============================================================================================

    @Override
    public ViewStateList computeLayout(FloatSize size) {
        ViewStateList viewStates = new ViewStateList();
        Resources res = getResources();
        int tabH = res.getDimensionPixelSize(R.dimen.tab_h);

        // Full width at y 0 with the tab_h height, the same height constant the drawing screen's
        // tab panels use.
        viewStates.addView(this, new FloatRect(0, 0, size.width, (float)tabH), 0, 1);
        return viewStates;
    }

    //============================================================================================
    // MARK: - コールバック関連
    //============================================================================================

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onLayoutChanged(int layoutChanged) {
        Resources res = getResources();

        int numDp32 = res.getDimensionPixelSize(R.dimen.dp32);
        int numDp8 = res.getDimensionPixelSize(R.dimen.dp8);
        int numDp44 = res.getDimensionPixelSize(R.dimen.dp44);

        // Text room is the panel's laid-out width minus dp44 on each side; for example 1080 pixels
        // with dp44 at 132 leaves 1080 - 264 = 816.
        int width = (int)layoutState.width - ( numDp44 * 2 );

        // Local playback hides the online row; every other mode hides the local row instead.
        // Neither branch sets its own row back to visible.
        if( getPlayCanvas().canvasMode == CanvasView.CanvasMode.PlayLocal ) {
            onlineBar.get().setVisibility(View.GONE);

            String title = getPlayCanvas().canvasInfo.title;

            int numDp16 = res.getDimensionPixelSize(R.dimen.dp16);
            // The title is measured at the dp16 size. A width equal to or over the room collapses
            // the spacer so the text can use that space; otherwise the spacer stays INVISIBLE and
            // still occupies room.
            float wd = Utils.measureTextWidth(title, (float)numDp16);
            if( wd >= width) {
                spacer.get().setVisibility(View.GONE);
            } else {
                spacer.get().setVisibility(View.INVISIBLE);
            }

            locTitle.get().setText(title);
        } else {
            locBar.get().setVisibility(View.GONE);

            // The online row also loses the icon's dp32 plus a dp8 gap; continuing the example
            // with dp32 at 96 and dp8 at 24, 816 becomes 696.
            width = width - (numDp8 + numDp32);

            String title = getPlayCanvas().canvasInfo.title;
            // The second line shows the display name taken from the play data.
            String serverName = getPlayCanvas().playData.getDisplayName();

            int numDp16 = res.getDimensionPixelSize(R.dimen.dp16);
            int numDp14 = res.getDimensionPixelSize(R.dimen.dp14);

            // The title is measured at dp16 and the name at dp14, and the wider of the two decides
            // the spacer, so either line being too long collapses it.
            float wdTitle = Utils.measureTextWidth(title, (float)numDp16);
            float wdServer = Utils.measureTextWidth(serverName, (float)numDp14);

            float wd = 0;
            if( wdTitle >= wdServer){
                wd = wdTitle;
            } else {
                wd = wdServer;
            }
            if( wd >= width ){
                spacer.get().setVisibility(View.GONE);
            } else {
                spacer.get().setVisibility(View.INVISIBLE);
            }

            // The icon bitmap also comes from the play data and is refreshed on every layout
            // change.
            onlineIcon.get().setImageBitmap(getPlayCanvas().playData.getIcon());
            onlineTitle.get().setText(title);
            onlineName.get().setText(serverName);
        }
    }

    //============================================================================================
    // MARK: - View 関連
    //============================================================================================

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.PlayHeader;

        // The bar's own listener has an empty onClick, so taps on the background stop at this
        // view.
        setOnClickListener(this);

        {
            ((ImageButton)findViewById(R.id.return_btn)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The return button asks the play canvas to close through onHeaderClose.
                    getPlayCanvas().onHeaderClose(self());
                }
            });
        }

        {
            LinearLayout layout = (LinearLayout)findViewById(R.id.loc_bar);
            locBar = new WeakReference<>(layout);

            TextView text = (TextView)findViewById(R.id.loc_title_text);
            locTitle = new WeakReference<>(text);
        }

        {
            LinearLayout layout = (LinearLayout)findViewById(R.id.online_bar);
            onlineBar = new WeakReference<>(layout);

            // The whole online_tw_pane frame is the tap target for onHeaderInfo, not just the icon
            // inside it.
            FrameLayout btn = (FrameLayout) findViewById(R.id.online_tw_pane);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPlayCanvas().onHeaderInfo(self());
                }
            });

            ImageView icon = (ImageView)findViewById(R.id.online_tw_icon);
            onlineIcon = new WeakReference<>(icon);

            TextView text = (TextView)findViewById(R.id.online_title_text);
            onlineTitle = new WeakReference<>(text);

            text = (TextView)findViewById(R.id.online_name_text);
            onlineName = new WeakReference<>(text);

            // The spacer is looked up only in this online block, but onLayoutChanged uses it in
            // both modes.
            View spcr = findViewById(R.id.space);
            spacer = new WeakReference<>(spcr);
        }

        visible = true;
    }

    @Override
    public void onDestroy() {
        Utils.logMessage("PanelPlayHeader", "destroy");
        // Drops the icon's bitmap before the base teardown; onlineIcon must have been filled by
        // attach.
        onlineIcon.get().setImageBitmap(null );
        super.onDestroy();
    }

    //============================================================================================
    // MARK: - Getter/Setter
    //============================================================================================

    /**
     * 型変換してプレイキャンバスビューを取得する
     * @return プレイキャンバスビュー
     */
    public PlayCanvasView getPlayCanvas() {
        // The cast is unchecked, so it throws ClassCastException if the panel is attached to a
        // canvas that is not a PlayCanvasView.
        return (PlayCanvasView) getCanvas2();
    }

}
