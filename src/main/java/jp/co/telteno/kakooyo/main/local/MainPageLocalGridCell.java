/*
 * One row of the local canvas grid: it binds a CanvasInfo from the page's canvasList to its title,
 * date and thumbnail views, and routes its buttons to actions on the MainPageLocal page keyed by
 * pageKey. setScrollView must run first, because it finds the child views and wires the listeners.
 * setActive then fills the row for the current index and, when showAnims is set, starts a
 * thumbnail request whose token is kept so that reset can cancel it. setBitmap shows and keeps a
 * delivered bitmap, and reset and recycle recycle that bitmap and clear the image.
 */
package jp.co.telteno.kakooyo.main.local;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.RankingResult;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.view.KKGridCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;

public class MainPageLocalGridCell extends KKGridCellView {
    /**
     * Bitmap currently shown; this cell recycles it in reset, so it must not be handed to other
     * views.
     */
    public Bitmap thumbnail;
    /**
     * Token of the pending thumbnail request; 0 means none, and reset skips cancellation in that
     * case.
     */
    private int loadToken;
    /**
     * Id of the shown item, set in setActive; the click handlers read it at click time, so they
     * act on whatever item the cell shows then.
     */
    public String pageKey;

    private WeakReference<ImageView> thumbView;
    private WeakReference<TextView> titleView;
    private WeakReference<TextView> dateView;

    public WeakReference<Button> thumbBtn;
    public WeakReference<ImageButton> infoBtn;
    public WeakReference<ImageButton> clipBtn;
    public WeakReference<ImageButton> shareBtn;
    public WeakReference<ImageButton> deleteBtn;

    public WeakReference<Button> drawBtn;
    public WeakReference<Button> playBtn;

    public MainPageLocalGridCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AppRoot getAppState() { return getGridView().getViewBase().getBaseManager(); }
    private ThumbLoader getThumbnailLoader() { return getAppState().thumbLoader; }

    private MainPageLocal getPage() { return ((MainPageLocalGrid)getGridView()).asScrollView(); }

    private RankingResult getPageList() { return ((MainPageLocalGrid)getGridView()).asScrollView().canvasList; }

    /**
     * Cancels any pending thumbnail load and frees the bitmap before the base class recycles the
     * cell.
     */
    @Override
    public void recycle() {
        Utils.logMessage( "MainPageLocalGridCell", "destroy(" + index + ")");
        reset();
        super.recycle();
    }

    /**
     * Finds the children by id and wires their listeners. Because each handler reads pageKey only
     * when clicked, the handlers stay correct after the cell is rebound to another index.
     */
    @Override
    public void setScrollView(final KKScrollView pane) {
        super.setScrollView(pane);

        ImageView sprite = (ImageView) findViewById(R.id.canvas_thumb);
        thumbView = new WeakReference<ImageView>(sprite);

        Button thumb = (Button) findViewById(R.id.thumb_btn);
        thumbBtn = new WeakReference<Button>(thumb);
        // Tapping the thumbnail opens the canvas in PlayLocal mode, the same as the play button.
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().openCanvas(CanvasView.CanvasMode.PlayLocal, pageKey);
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
            getPage().openCanvasDialog(pageKey);
            }
        });

        ImageButton clip = (ImageButton) findViewById(R.id.clip_btn);
        clipBtn = new WeakReference<ImageButton>(clip);
        clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().selectCanvas(pageKey);
            }
        });

        ImageButton share = (ImageButton) findViewById(R.id.share_btn);
        shareBtn = new WeakReference<ImageButton>(share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().openCanvasPreview(pageKey);
            }
        });

        ImageButton delete = (ImageButton) findViewById(R.id.delete_btn);
        deleteBtn = new WeakReference<ImageButton>(delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().confirmDelete(pageKey);
            }
        });

        Button draw = (Button) findViewById(R.id.draw_btn);
        drawBtn = new WeakReference<Button>(draw);
        draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().openCanvas(CanvasView.CanvasMode.DrawLocal, pageKey);
            }
        });

        Button play = (Button) findViewById(R.id.play_btn);
        playBtn = new WeakReference<Button>(play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            getPage().openCanvas(CanvasView.CanvasMode.PlayLocal, pageKey);
            }
        });
    }

    /**
     * Reads the item at this cell's index; when there is none, the row is left as it was,
     * including its previous pageKey.
     */
    @Override
    public void setActive( boolean showAnims ) {
        CanvasInfo item = this.getPageList().getItem(this.index);
        if( item != null ) {
            Resources r = getResources();

            this.pageKey = item.id;

            titleView.get().setText(item.title);

            String dateStr = Utils.formatDate(item.createdAt, "yyyy-MM-dd HH:mm");
            // The second slot of label_span_form gets an empty string, whereas the online cell
            // fills it with a finish time.
            dateView.get().setText(String.format(r.getString(R.string.label_span_form), dateStr,""));

            // reset runs before the new request so that the old token is cancelled and the old
            // bitmap recycled before loadToken is overwritten. The setUpdating calls tell the
            // loader an update is in progress for the duration.
            if( showAnims ) {
                getGridView().setUpdating(true);
                reset();

                this.loadToken = getThumbnailLoader().requestCanvasThumb( this, this.pageKey );
                getGridView().setUpdating(false);
            }
        }
    }


    /**
     * Cancels, then frees, then clears, zeroing the token and bitmap, so a second call only clears
     * the image again.
     */
    @Override
    public void reset() {
        if( loadToken != 0 ) {
            getThumbnailLoader().cancelThumbRequest(loadToken);
            loadToken = 0;
        }

        if( this.thumbnail != null ) {
            this.thumbnail.recycle();
            this.thumbnail = null;
        }

        thumbView.get().setImageBitmap(null);
    }

    /**
     * Shows the delivered bitmap and stores it so the next reset recycles it.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        thumbView.get().setImageBitmap(bitmap);
        this.thumbnail = bitmap;
    }
}
