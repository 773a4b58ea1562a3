/*
 * A scroll cell that shows a round-cornered icon, loaded through the ThumbLoader reached via the
 * bound ViewBase. bind must run first, because it stores weak references to the ViewBase, the
 * image and the highlight and sets the square target size. setActive(true) clears the cell and
 * requests the thumbnail for iconUrl, passing this cell as the receiver. setBitmap rounds the
 * delivered image and keeps the result, which reset and recycle cancel and free.
 */
package jp.co.telteno.kakooyo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ThumbLoader;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.lib.KKG;

public class TwIconScrollCellView extends KKScrollCellView {

    private WeakReference<ImageView> iconView;
    private WeakReference<ViewBase> viewBase;
    private WeakReference<View> highlightView;
    /**
     * Target width and height, both equal to iconSize from bind.
     */
    private FloatSize iconOptions = new FloatSize();

    public String iconUrl;
    public Bitmap bitmap;

    /**
     * Id of the pending thumbnail request; 0 means none is pending.
     */
    private int requestId;
    /**
     * Corner rounding value passed to roundCorners.
     */
    private int size;

    public TwIconScrollCellView(Context context, AttributeSet attrs) {
        super(context, attrs);        
    }

    private ViewBase getViewBase() {
        return viewBase.get();
    }

    @Override
    public void recycle() {
        reset();
        super.recycle();
    }

    private ThumbLoader getDataHolder() {
        return getViewBase().getBaseManager().thumbLoader;
    }

    public void bind(ViewBase viewBase, int iconSize, int roundSize) {
        this.viewBase = new WeakReference<ViewBase>(viewBase);

        ImageView imageView = (ImageView) findViewById(R.id.tw_img);
        iconView = new WeakReference<ImageView>(imageView);

        View v = findViewById(R.id.highlight);
        highlightView = new WeakReference<View>(v);

        iconOptions.set(iconSize, iconSize);
        this.size = roundSize;
    }

    @Override
    public void setActive(boolean isActive) {
        if(isActive) {
            // The request is made between onFocusChanged(true) and onFocusChanged(false) on the
            // loader; deactivation does nothing here.
            getDataHolder().onFocusChanged(true);
            reset();
            requestId = getDataHolder().requestDownloadThumb(this, iconUrl, null);
            getDataHolder().onFocusChanged(false);
        }
    }

    @Override
    public void reset() {
        if(requestId != 0) {
            getDataHolder().cancelThumbRequest(requestId);
            requestId = 0;
        }

        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        iconView.get().setImageBitmap(null);
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // The cell owns the incoming bitmap. When no target size is set, it is freed and nothing
        // is shown.
        if(iconOptions.isEmpty()) {
            bitmap.recycle();
            return;
        }

        // Only the rounded result is displayed and stored; the source is recycled once that result
        // exists.
        Bitmap True = KKG.roundCorners(bitmap, iconOptions, size);

        bitmap.recycle();

        iconView.get().setImageBitmap(True);

        this.bitmap = True;
    }

    public void setHighLightEnable(boolean enable) {
        // GONE also removes the highlight from layout instead of only hiding it.
        highlightView.get().setVisibility(enable ? View.VISIBLE : View.GONE);
    }
}
