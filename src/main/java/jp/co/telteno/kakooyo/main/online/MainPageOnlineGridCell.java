/*
 * One row of the online canvas grid: it binds a CanvasInfo from the page's canvasList to the
 * title, date, owner icon, heart and watcher counters, live or past controls and a downloaded
 * thumbnail. Its taps go to MainView actions keyed by pageKey or by the item at index.
 * setScrollView must run first to find the children and wire the listeners. setActive then
 * rebuilds the row for the current index; with showAnims it resets first and, once the row is
 * filled, requests a thumbnail download whose token reset can cancel. The cell also listens to its
 * heart counter and asks the main view to add a heart to the shown canvas.
 */
package jp.co.telteno.kakooyo.main.online;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.MainPageBase;
import jp.co.telteno.kakooyo.main.MainView;
import jp.co.telteno.kakooyo.model.AccountInfo;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ItemInfo;
import jp.co.telteno.kakooyo.view.CounterIconListener;
import jp.co.telteno.kakooyo.view.CounterIconView;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

public class MainPageOnlineGridCell extends KKGridCellView implements CounterIconListener {
    /**
     * Bitmap currently shown; it is recycled in reset, so it belongs to this cell alone.
     */
    public Bitmap thumbnail;
    /**
     * Token of the pending download; 0 means none, and reset then skips cancellation.
     */
    private int loadToken;
    /**
     * Id of the shown item, assigned in setActive and read by the button handlers at click time.
     */
    public String pageKey;

    private WeakReference<ImageView> thumbView;
    private WeakReference<TextView> titleView;
    private WeakReference<TextView> dateView;

    /**
     * Owner icon cell; reset and recycle pass through to it, so its lifecycle follows this row.
     */
    public WeakReference<TwIconScrollCellView> iconView;

    public WeakReference<Button> thumbBtn;
    public WeakReference<ImageButton> infoBtn;
    public WeakReference<ImageButton> shareBtn;

    private WeakReference<ImageView> liveIcon;
    private WeakReference<ImageView> mutualIcon;
    private WeakReference<CounterIconView> heartCounter;
    private WeakReference<CounterIconView> watchCounter;

    /**
     * Exactly one of liveBase and pastBase is shown, chosen by item.online in setActive.
     */
    private WeakReference<LinearLayout> liveBase;
    private WeakReference<LinearLayout> pastBase;

    public WeakReference<Button> liveDrawBtn;
    public WeakReference<Button> livePlayBtn;
    public WeakReference<Button> pastDigestBtn;
    public WeakReference<Button> pastPlayBtn;

    public MainPageOnlineGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * reset runs first, cancelling the download and freeing the bitmap, then the owner icon and
     * the base class are recycled.
     */
    @Override
    public void recycle() {
        Utils.logMessage("MainPageOnlineGridCell", "destroy(" + index + ")");
        reset();

        this.iconView.get().recycle();

        super.recycle();
    }

    public AppRoot getAppState() {
        ViewBase view = getGridView().getViewBase();
        return view.getBaseManager();
    }
    public ThumbLoader getThumbnailLoader() { return getAppState().thumbLoader; }

    public MainPageBase getPage() { return ((MainPageOnlineGrid)getGridView()).getPage(); }
    public MainView getMainView() { return this.getPage().getMainView(); }
    public RankingResult getPageList() { return ((MainPageOnlineGrid)getGridView()).getPage().canvasList; }

    @Override
    public void setScrollView( final KKScrollView pane ) {
        super.setScrollView(pane);
        Resources r = getResources();

        ImageView sprite  = (ImageView) findViewById(R.id.canvas_thumb);
        this.thumbView = new WeakReference<ImageView>(sprite);

        Button thumb = (Button) findViewById(R.id.thumb_btn);
        thumbBtn = new WeakReference<Button>(thumb);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the thumbnail launches the canvas in PlayAuto mode.
                getMainView().launchCanvasByMode( CanvasView.CanvasMode.PlayAuto, pageKey);
            }
        });

        TextView title = (TextView) findViewById(R.id.canvas_title);
        titleView = new WeakReference<TextView>(title);

        TextView date = (TextView) findViewById(R.id.create_date);
        dateView = new WeakReference<TextView>(date);

        ImageButton info = (ImageButton) findViewById(R.id.info_btn);
        infoBtn = new WeakReference<ImageButton>(info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainView().openCanvasInfo( pageKey );
            }
        });

        TwIconScrollCellView icon = (TwIconScrollCellView)findViewById(R.id.tw_icon);
        int dimRes = r.getDimensionPixelSize(R.dimen.dp36);
        int roundRes = r.getDimensionPixelSize( R.dimen.tw_icon_round );
        // The icon is bound to the grid's view base with the pixel sizes of the dp36 and
        // tw_icon_round dimensions.
        icon.bind(getGridView().getViewBase(), dimRes, roundRes);
        this.iconView = new WeakReference<TwIconScrollCellView>(icon);

        icon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the buttons, this handler looks up the item at index at click time, and
                // it does nothing when that index holds no item.
                CanvasInfo item = getPageList().getItem(index);
                if( item != null ) {
                    getMainView().openUserProf( item.twitterId );
                }
            }
        });

        ImageView live = (ImageView)findViewById(R.id.live_icon);
        liveIcon = new WeakReference<ImageView>(live);

        ImageView mutual = (ImageView)findViewById(R.id.mutual_icon);
        mutualIcon = new WeakReference<ImageView>(mutual);

        CounterIconView heart = (CounterIconView)findViewById(R.id.heart_counter);
        heartCounter = new WeakReference<CounterIconView>(heart);
        // This cell receives the heart counter's taps through onIconSelected.
        heart.setCountListener( this );

        CounterIconView watcher = (CounterIconView)findViewById(R.id.watch_counter);
        watchCounter = new WeakReference<CounterIconView>(watcher);

        ImageButton share = (ImageButton) findViewById(R.id.share_btn);
        shareBtn = new WeakReference<ImageButton>(share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share handler also looks up the item by index and skips sharing when there
                // is none.
                CanvasInfo item = getPageList().getItem(index);
                if( item != null ) {
                    getMainView().shareCanvasDefault(item);
                }
            }
        });

        LinearLayout liveHolder = (LinearLayout)findViewById(R.id.live_base);
        liveBase = new WeakReference<LinearLayout>(liveHolder);

        Button draw = (Button) findViewById(R.id.live_draw_btn);
        liveDrawBtn = new WeakReference<Button>(draw);
        draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainView().launchCanvasByMode( CanvasView.CanvasMode.DrawLive, pageKey);
            }
        });

        Button play = (Button) findViewById(R.id.live_play_btn);
        livePlayBtn = new WeakReference<Button>(play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainView().launchCanvasByMode( CanvasView.CanvasMode.PlayLive, pageKey);
            }
        });

        LinearLayout pastHolder = (LinearLayout)findViewById(R.id.past_base);
        pastBase = new WeakReference<LinearLayout>(pastHolder);

        Button digest = (Button) findViewById(R.id.past_digest_btn);
        pastDigestBtn = new WeakReference<Button>(digest);
        digest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainView().launchCanvasByMode( CanvasView.CanvasMode.PlayDigest, pageKey);
            }
        });

        Button playPast = (Button) findViewById(R.id.past_play_btn);
        pastPlayBtn = new WeakReference<Button>(playPast);
        playPast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainView().launchCanvasByMode( CanvasView.CanvasMode.PlayPast, pageKey);
            }
        });
    }

    /**
     * With showAnims, the old thumbnail and owner icon are cleared before anything is rebound, and
     * this reset happens even when no item exists at index.
     */
    @Override
    public void setActive(boolean showAnims) {
        if( showAnims ) {
            getGridView().setUpdating(true);
            reset();
            getGridView().setUpdating(false);
        }

        CanvasInfo item = getPageList().getItem(this.index);
        if( item != null ) {
            Resources r = getResources();

            this.pageKey = item.id;

            titleView.get().setText(item.title);

            // Without a player record for the owner, the owner icon is not updated.
            ItemInfo playItem = item.findPlayer( item.twitterId );
            if( playItem != null ) {
                TwIconScrollCellView icon = iconView.get();

                icon.iconUrl = playItem.iconName;
                icon.setActive(showAnims);
            }

            AccountInfo account = getAppState().accountManager;

            Drawable iconHeart;
            // There are three heart states. On another user's canvas with no heartHistory entry for
            // pageKey, the heart is grey and tappable. With an entry, it is pink and disabled. On
            // the user's own canvas, it is grey and disabled. This relies on pageKey being
            // assigned above.
            if( ! account.matchesId( item.twitterId )) {
                if(getAppState().heartHistory.getRecordByKey(pageKey) == null) {
                    iconHeart = getGridView().getViewBase().getDrawableCompat(R.mipmap.ic_heart);
                    heartCounter.get().setEnabled(true);
                }
                else {
                    iconHeart = getGridView().getViewBase().getDrawableCompat(R.mipmap.ic_heart_pink);
                    heartCounter.get().setEnabled(false);
                }
            } else {
                iconHeart = getGridView().getViewBase().getDrawableCompat(R.mipmap.ic_heart);
                heartCounter.get().setEnabled(false);
            }
            heartCounter.get().setIconAndCount(iconHeart, item.totalHeartNum );

            Drawable iconWatcher = getGridView().getViewBase().getDrawableCompat(R.mipmap.ic_watcher_eye);

            watchCounter.get().setIconAndCount(iconWatcher, item.totalWatcherNum);

            // online == 1 selects the live layout; any other value selects the past layout.
            if( item.online == 1 ) {
                liveBase.get().setVisibility( View.VISIBLE );
                pastBase.get().setVisibility( View.GONE );
                liveIcon.get().setVisibility(View.VISIBLE);

                String dateStr = Utils.formatDate(item.createdAt, "yyyy-MM-dd HH:mm");
                String remainStr = "--";
                // A negative remaining time is shown as "--". Example: 12 gives "12", and -1 gives
                // "--".
                int remain = item.getRemainingMinutes();
                if( remain >= 0 ) {
                    remainStr = String.valueOf(remain);
                }

                dateView.get().setText(String.format(r.getString(R.string.label_date_and_remain_form), dateStr, remainStr ));

                Button draw = liveDrawBtn.get();
                boolean active;
                // The draw button's state depends on login. Logged in on one's own canvas, it is
                // enabled. Logged in on another user's canvas, it depends on the player count.
                // Logged out, it depends on the raw player limit.
                if( account.isLoggedIn() ) {
                    if( ! account.matchesId( item.twitterId )) {
                        // マイキャンバスではない場合
                        int cnt = item.currentPlayerNum;
                        // The count is lowered by one only when above 0 and is then compared with
                        // maxPlayers-1. Example: maxPlayers 4 with 4 players gives cnt 3 >= 3, so
                        // full; with 3 players cnt is 2, and drawing stays enabled.
                        if( cnt > 0 ) cnt--;

                        if( cnt >= item.maxPlayers-1 ) {
                            // 満員の場合
                            ItemInfo up = item.findPlayer( account.twitterId );
                            // When full, drawing stays enabled only if the user's own player
                            // record has order 1.
                            if (up != null && up.order == 1) {
                                active = true;
                            } else {
                                active = false;
                            }
                            draw.setEnabled(active);
                        }
                        else {
                            // 満員ではない場合
                            draw.setEnabled(true);
                        }
                    }
                    else {
                        //　マイキャンバスの場合
                        draw.setEnabled(true);
                    }
                }
                else {
                    // Logged out, no adjustment applies. Example: 3 of 4 players enables drawing;
                    // 4 of 4 disables it.
                    active = item.currentPlayerNum < item.maxPlayers;
                    draw.setEnabled(active);
                }

                // Live watching is enabled while currentWatcherNum is below maxWatchers, and past
                // playback uses the same test below.
                if ( item.currentWatcherNum < item.maxWatchers) {
                    livePlayBtn.get().setEnabled(true);
                } else {
                    livePlayBtn.get().setEnabled(false);
                }
            }
            else {
                liveBase.get().setVisibility( View.GONE );
                pastBase.get().setVisibility( View.VISIBLE );
                liveIcon.get().setVisibility(View.GONE);

                String dateStr = Utils.formatDate(item.createdAt, "yyyy-MM-dd HH:mm");
                // For a past canvas, the span shows the full creation date and the finish time as
                // HH:mm.
                String finishStr = Utils.formatDate(item.finishedAt, "HH:mm");

                dateView.get().setText(String.format(r.getString(R.string.label_span_form), dateStr, finishStr ));

                if ( item.currentWatcherNum < item.maxWatchers) {
                    pastPlayBtn.get().setEnabled(true);
                } else {
                    pastPlayBtn.get().setEnabled(false);
                }
            }

            // Any nonzero mutualFollowCanvas shows the mutual icon.
            if (item.mutualFollowCanvas != 0) {
                mutualIcon.get().setVisibility(View.VISIBLE);
            } else {
                mutualIcon.get().setVisibility(View.GONE);
            }

            if( showAnims ) {
                getGridView().setUpdating(true);

                // The download is requested at the canvas_thumb_w by canvas_thumb_h pixel size,
                // and the token is kept so reset can cancel it.
                int w = r.getDimensionPixelSize( R.dimen.canvas_thumb_w );
                int h = r.getDimensionPixelSize( R.dimen.canvas_thumb_h );

                this.loadToken = getThumbnailLoader().requestDownloadThumb(this, item.thumbnailUrl, new FloatSize(w, h));
                getGridView().setUpdating(false);
            }
        }
    }


    /**
     * Cancels the download, clears the image, recycles the bitmap and resets the owner icon; the
     * token and bitmap are zeroed, so repeated calls only clear again.
     */
    @Override
    public void reset() {
        if( loadToken != 0 ) {
            getThumbnailLoader().cancelThumbRequest(loadToken);
            loadToken = 0;
        }

        thumbView.get().setImageBitmap(null);

        if( this.thumbnail != null ) {
            this.thumbnail.recycle();
            this.thumbnail = null;
        }

        this.iconView.get().reset();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Shows the delivered bitmap and keeps it so the next reset recycles it.
        thumbView.get().setImageBitmap(bitmap);
        this.thumbnail = bitmap;
    }

    @Override
    public void onIconSelected(CounterIconView icon) {
        // Heart taps are ignored while the main view has pending work, and the target canvas is
        // looked up by index at tap time rather than by pageKey.
        if( getMainView().hasPendingWork() ) return;

        CanvasInfo item = getPageList().getItem( this.index );
        getMainView().requestAddHeart( item.id );
    }
}
