/*
 * Chip view that shows one palette color with a delete icon, and switches between a drag look and
 * a delete look. bindColor has to run first: it looks up the child background and icon views and
 * keeps weak references to them, which setEnableDelIcon and setStyle later dereference without a
 * null check.
 */
package jp.co.telteno.kakooyo.canvas.panel.palette;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.RgbColor;

public class DragPaletteChip extends FrameLayout {

    public enum ChipStyle {
        Drag,
        Delete,
    }
    private WeakReference<ImageView> delIcon;
    /**
     * Starts as null, so the first setStyle call always applies its mode.
     */
    public DragPaletteChip.ChipStyle style;
    public WeakReference<PanelPaletteGridCellBg> cellBg;

    public void bindColor(RgbColor rgb) {
        PanelPaletteGridCellBg cellBg1 = (PanelPaletteGridCellBg)this.findViewById(R.id.cell_bg);
        this.cellBg = new WeakReference<>(cellBg1);
        cellBg1.setColor(rgb, false);
        cellBg1.invalidate();
        ImageView delIcon = (ImageView)this.findViewById(R.id.del_icon);
        this.delIcon = new WeakReference<>(delIcon);
    }

    public void setEnableDelIcon(boolean visible) {
        ImageView delIcon = this.delIcon.get();
        delIcon.setEnabled(visible);
    }

    public void setStyle(ChipStyle mode) {
        // Nothing happens when the mode is unchanged. Drag moves the background down by dp44 and
        // gives the icon the dark delete look. Delete moves the background back to its place and
        // gives the icon the red open look.
        if(this.style != mode) {
            this.style = mode;
            switch (mode) {
                case Drag:
                    int dy = this.getResources().getDimensionPixelSize(R.dimen.dp44);
                    cellBg.get().setTranslationY((float) dy);
                    this.delIcon.get().setImageResource(R.drawable.ic_delete);
                    this.delIcon.get().setBackgroundResource(R.drawable.del_chip_bg_dark);
                    break;
                case Delete:
                    cellBg.get().setTranslationY(0);
                    this.delIcon.get().setImageResource(R.mipmap.ic_delete_open);
                    this.delIcon.get().setBackgroundResource(R.drawable.del_chip_bg_red);
                    break;
            }
        }
    }
    public DragPaletteChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
