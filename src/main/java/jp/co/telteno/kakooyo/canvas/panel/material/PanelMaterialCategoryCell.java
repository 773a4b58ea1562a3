/*
 * One row of the category menu, made of an icon, a title and an optional arrow. bindCategory()
 * finds the child views and picks the phone or tablet title from the activity's isPad flag.
 * setContent() then fills them, so it must be called after bindCategory.
 */
package jp.co.telteno.kakooyo.canvas.panel.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.Utils;

public class PanelMaterialCategoryCell
    extends LinearLayout
{
    private WeakReference<PanelMaterialCategory> categoryRef;
    private WeakReference<ImageView> iconRef;
    private WeakReference<TextView> titleRef;
    private WeakReference<ImageView> arrowRef;


    public PanelMaterialCategoryCell(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private DrawCanvasView getCanvas()
    {
        return this.categoryRef.get().getCanvas();
    }

    /**
     * Each reference is set in bindCategory, so calling this earlier throws. A hidden arrow still
     * takes up its space because INVISIBLE is used.
     */
    public void setContent(int icon, int textId, boolean showArrow)
    {
        this.iconRef.get().setImageResource(icon);
        this.titleRef.get().setText(textId);
        this.arrowRef.get().setVisibility(showArrow ? View.VISIBLE : View.INVISIBLE);
    }

    public void bindCategory(PanelMaterialCategory parent)
    {
        this.categoryRef = new WeakReference<>(parent);
        ImageView icon = (ImageView)this.findViewById(R.id.cell_icon);
        this.iconRef = new WeakReference<>(icon);
        ImageView arrow = (ImageView)this.findViewById(R.id.cell_arrow);
        this.arrowRef = new WeakReference<>(arrow);

        // On phones the phone title is used and both icons get zero margins. On tablets the pad
        // title is used and the margins stay as in the layout. The unused title is made INVISIBLE,
        // so it still keeps its space.
        if( ! getCanvas().getActivity().isPad )
        {
            TextView title = (TextView)this.findViewById(R.id.cell_title_phone);
            titleRef = new WeakReference<>(title);
            this.findViewById(R.id.cell_title_pad).setVisibility(View.INVISIBLE);
            Utils.applyMargins(iconRef.get(), new IconMargin(0, 0, 0, 0));
            Utils.applyMargins(arrowRef.get(), new IconMargin(0, 0, 0, 0));
        }
        else
        {
            TextView title = (TextView)this.findViewById(R.id.cell_title_pad);
            titleRef = new WeakReference<>(title);
            this.findViewById(R.id.cell_title_phone).setVisibility(View.INVISIBLE);
        }
    }
}
