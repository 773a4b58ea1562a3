/*
 * A chip that shows a brush preview with a delete icon, switching between a drag look and a delete
 * look. setBitmap must be called first, because it looks up the background and icon views that
 * clearChip, setEnableDelIcon and setStyle then use.
 */
package jp.co.telteno.kakooyo.canvas.panel.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;

public class DragBrushChip extends FrameLayout {
    public enum ChipStyle {
        Drag,
        Delete,
    }

    public WeakReference<PanelBrushGridCellBg> bgRef;
    public ChipStyle style;
    private WeakReference<ImageView> delIconRef;

    public DragBrushChip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clearChip() {
        bgRef.get().clearBitmap();
    }

    public void setBitmap(Bitmap bmp) {
        PanelBrushGridCellBg bg = findViewById(R.id.cell_bg);
        bgRef = new WeakReference<>(bg);
        bg.setBitmap(bmp);
        bg.invalidate();

        ImageView v = findViewById(R.id.del_icon);
        delIconRef = new WeakReference<>(v);
    }

    public void setEnableDelIcon(boolean enabled) {
        delIconRef.get().setEnabled(enabled);
    }

    public void setStyle(ChipStyle style) {
        // Returns early when the style is unchanged; style starts null, so the first call always
        // applies.
        if (this.style == style) return;

        this.style = style;

        switch (style) {
            case Drag: {
                // Drag style pushes the preview down by 44 dp and shows the delete icon on a dark
                // background; delete style puts the preview back at 0 on a red background.
                float dotAreaH = getResources().getDimensionPixelSize(R.dimen.dp44);
                bgRef.get().setTranslationY(dotAreaH);

                delIconRef.get().setImageResource(R.drawable.ic_delete);
                delIconRef.get().setBackgroundResource(R.drawable.del_chip_bg_dark);
                break;
            }
            case Delete: {
                bgRef.get().setTranslationY(0);

                delIconRef.get().setImageResource(R.mipmap.ic_delete_open);
                delIconRef.get().setBackgroundResource(R.drawable.del_chip_bg_red);
                break;
            }
        }
    }
}
