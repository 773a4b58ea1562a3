/*
 * Represents one floating name tag on the stroke toast layer. bind is called once after inflation.
 * It records the parent view weakly and takes its key and colors from a ToastStyle. It then looks
 * up the player's name through the parent's canvas, paints a rounded background, and sets a width
 * derived from the text and the parent's limits. After that the parent repositions the chip
 * through offset and ages it through lifetime.
 */
package jp.co.telteno.kakooyo.canvas.draw.stroketoast;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ItemInfo;

public class StrokeToastChip extends LinearLayout {

  public String key;
  /**
   * Position in canvas coordinates; the parent converts a copy of it to view coordinates when
   * laying chips out.
   */
  public FloatPoint offset = new FloatPoint();

  /**親ビュー*/
  public WeakReference<StrokeToastView> toastViewRef;

  /**残り時間*/
  public int lifetime;

  public StrokeToastChip(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void bind(StrokeToastView toastView, ToastStyle style) {
    toastViewRef = new WeakReference<>(toastView);
    key = style.key;
    // Starts the countdown that the parent's fade pass decrements once per pass.
    lifetime = 30;

    String displayName = "";
    ItemInfo item = toastView.getCanvas().canvasInfo.findPlayer(key);
    if (item != null) {
      displayName = item.name;
    }
    TextView tv = (TextView)findViewById(R.id.toast_txt);
    tv.setTextColor(style.foreground);
    tv.setText(displayName);
    GradientDrawable backgrnd = new GradientDrawable();
    backgrnd.setShape(GradientDrawable.RECTANGLE);
    backgrnd.setColor(style.background);
    Resources res = getResources();
    backgrnd.setCornerRadius(res.getDimensionPixelSize(R.dimen.dp4));
    setBackground(backgrnd);

    // Width is the text width plus dp4, clamped below by edgeMargin and above by maxChipWidth; the
    // upper clamp runs second, so it wins if the two limits cross.
    float textSize = Utils.measureTextWidth(displayName, tv.getTextSize());
    textSize += res.getDimensionPixelSize(R.dimen.dp4);
    if (textSize < toastView.edgeMargin) {
      textSize = toastView.edgeMargin;
    }
    if (toastView.maxChipWidth < textSize ) {
      textSize = toastView.maxChipWidth;
    }

    // ２辺の余白の分を加える
    textSize += res.getDimensionPixelSize(R.dimen.dp8) * 2;

    // A height of -2 equals the value of ViewGroup.LayoutParams.WRAP_CONTENT.
    Utils.applyLayout(this, new FloatSize(textSize, -2), null);
  }
}
