/*
 * A clickable cell that shows an icon, a title and a text line, and holds weak references to those
 * child views and to the owning MainPageExtra. bindExtra must run first, because it looks up the
 * children, stores the owner and makes the cell its own click listener. After that, setContent
 * fills the children, and each click is passed to the owner's onCellClick with this cell. destroy
 * recycles the view and removes the listener.
 */
package jp.co.telteno.kakooyo.main.extra;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;

public class MainPageExtraCell extends LinearLayout implements View.OnClickListener
{

	private WeakReference<ImageView> icon;
	private WeakReference<TextView> title;
	private WeakReference<TextView> text;

	private WeakReference<MainPageExtra> extra;

	public int position;

	public MainPageExtraCell(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void destroy() {
		Utils.logMessage("MainPageExtraCell", "destroy");
		Utils.recycleView(this);
		this.setOnClickListener(null);
	}

	public void setContent(Drawable drawable, String ttl, String txt)
	{
		this.icon.get().setImageDrawable(drawable);
		this.title.get().setText(ttl);
		this.text.get().setText(txt);
	}

	public void bindExtra(MainPageExtra extra)
	{
		this.extra = new WeakReference<>(extra);

		ImageView img = (ImageView)this.findViewById(R.id.cell_icon);
		this.icon = new WeakReference<>(img);
		TextView ttl = (TextView)this.findViewById(R.id.cell_title);
		this.title = new WeakReference<>(ttl);
		TextView txt = (TextView)this.findViewById(R.id.cell_txt);
		this.text = new WeakReference<>(txt);

		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// extra stays null until bindExtra runs, so a click before binding does nothing.
		if (this.extra != null) {
			this.extra.get().onCellClick(this);
		}
	}

}
