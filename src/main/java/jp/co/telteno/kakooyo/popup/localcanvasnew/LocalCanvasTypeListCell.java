/*
 * Renders one row of the canvas type list, either a heading (null type) or a selectable type. bind
 * stores the type, looks up the sub-views, sets the name and layer count, and then either
 * registers the cell as its own click listener or, for a heading, hides the background, check icon
 * and layer pane. A click forwards the cell's type to the popup through the list, and refreshCheck
 * shows the check only when the popup's canvasType is this cell's type. bind must run before
 * onClick or refreshCheck, which use the references it sets.
 */
package jp.co.telteno.kakooyo.popup.localcanvasnew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;

/**
 * キャンバス種類リストの1行
 */
public class LocalCanvasTypeListCell extends LinearLayout implements View.OnClickListener {
    
    /** 背景 */
    private WeakReference<View> background;
    /** チェックアイコン */
    private WeakReference<ImageView> checkIcon;
    /** 種類名テキスト */
    private WeakReference<TextView> nameText;
    /** レイヤー数表示ペイン */
    private WeakReference<FrameLayout> layerNumPane;
    /** レイヤー数テキスト */
    private WeakReference<TextView> layerNumText;
    
    /** 種類リスト */
    private WeakReference<LocalCanvasTypeList> typeList;
    
    /** キャンバス種類 */
    public CanvasType canvasType;
    
    
    public LocalCanvasTypeListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /** バインド */
    public void bind(LocalCanvasTypeList list, CanvasType type, String name, int layerNum) {
        this.typeList = new WeakReference<LocalCanvasTypeList>(list);
        
        // A null type marks the row as a heading; both onClick wiring and refreshCheck branch on
        // it.
        this.canvasType = type;
        
        View background = (View)findViewById(R.id.cell_bg);
        this.background = new WeakReference<View>(background);
        
        ImageView checkIcon = (ImageView)findViewById(R.id.check_icon);
        this.checkIcon = new WeakReference<ImageView>(checkIcon);
        
        TextView nameText = (TextView)findViewById(R.id.name_text);
        this.nameText = new WeakReference<TextView>(nameText);
        nameText.setText(name);
        
        FrameLayout layerNumPane = (FrameLayout)findViewById(R.id.layer_num_pane);
        this.layerNumPane = new WeakReference<FrameLayout>(layerNumPane);
        
        TextView layerNumText = (TextView)findViewById(R.id.layer_num_text);
        this.layerNumText = new WeakReference<TextView>(layerNumText);
        // Set for headings too, but their layer pane is hidden below, so the 0 they receive is
        // never seen.
        this.layerNumText.get().setText(String.valueOf(layerNum));
        
        if (this.canvasType != null) {
            // Only typed rows listen for clicks, so tapping a heading never reaches
            // selectCanvasType.
            setOnClickListener(this);
        } else {
            // 見出し行は背景・チェック・レイヤー数を表示しない
            this.background.get().setVisibility(View.GONE);
            // GONE removes these views from the layout, so a heading row takes space only for its
            // name.
            this.checkIcon.get().setVisibility(View.GONE);
            this.layerNumPane.get().setVisibility(View.GONE);
        }
    }
    
    /** セルがクリックされた */
    @Override
    public void onClick(View v) {
        // Goes through the list to its popup; the popup only forwards the type to its listener.
        typeList.get().getPopup().selectCanvasType(this.canvasType);
    }
    
    /** 選択中のチェックマークの表示を更新 */
    public void refreshCheck() {
        // Heading rows are skipped, so their check icon stays GONE as bind left it.
        if (this.canvasType != null) {
            if (typeList.get().getPopup().canvasType == this.canvasType) {
                this.checkIcon.get().setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so type names stay aligned whether or not a
                // row is checked.
                this.checkIcon.get().setVisibility(View.INVISIBLE);
            }
        }
    }
}
