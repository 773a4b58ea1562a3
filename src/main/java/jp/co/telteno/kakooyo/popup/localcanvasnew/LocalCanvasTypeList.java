/*
 * Builds the canvas type picker inside the new-canvas popup: setup adds three heading rows
 * (portrait, landscape, other), each followed by rows for those of its types that appear in the
 * supplied list. Row order is fixed by setup, not by the order of the list passed in. Cells and
 * the back button report picks to the popup, and updateSelection asks every cell to redraw its
 * check mark against the popup's current type. Each setup call appends rows to both listPane and
 * cells, so it is meant to run once after inflation.
 */
package jp.co.telteno.kakooyo.popup.localcanvasnew;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;

/**
 * ローカルキャンバス作成画面
 * キャンバス種類リスト
 */
public class LocalCanvasTypeList extends LinearLayout {
    
    /** ポップアップ */
    private WeakReference<LocalCanvasNewPopup> popup;
    
    /** ポップアップ取得 */
    public LocalCanvasNewPopup getPopup() {return popup.get();}
    
    /** 戻るボタン */
    private WeakReference<ImageButton> backButton;
    
    /** リストペイン */
    private WeakReference<LinearLayout> listPane;
    
    /** リストのセル */
    private List<WeakReference<LocalCanvasTypeListCell>> cells = new ArrayList<>();
    
    
    public LocalCanvasTypeList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /** 初期化 */
    public void setup(LocalCanvasNewPopup popup, List<CanvasType> cellTypes) {
        // Held weakly; getPopup, which every cell and addCell rely on, reads through it.
        this.popup = new WeakReference<LocalCanvasNewPopup>(popup);
        
        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        this.backButton = new WeakReference<ImageButton>(backBtn);
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back sends null through the same selectCanvasType path a cell uses, leaving what
                // null means to the listener.
                getPopup().selectCanvasType(null);
            }
        });
        
        LinearLayout listPane = (LinearLayout)findViewById(R.id.list_pane);
        // Must be stored before the addCell calls below, which append into it.
        this.listPane = new WeakReference<>(listPane);
        
        Resources r = this.getResources();
        String label;
        
        // 縦リスト
        label = r.getString(R.string.label_canvas_category_port);
        // Headings carry a null type and are added whether or not any of their types are present,
        // so a list holding only Square still shows the portrait and landscape headings with no
        // rows beneath.
        addCell(null, label);
        
        // Presence is all that matters: a type listed twice still yields one row, and a type
        // missing from cellTypes gets no row.
        if (containsType(cellTypes, CanvasType.Portrait)) {
            label = r.getString(R.string.label_canvas_type_port);
            addCell(CanvasType.Portrait, label);
        }
        
        if (containsType(cellTypes, CanvasType.PortraitDoubleDensity)) {
            label = r.getString(R.string.label_canvas_type_port_dd);
            addCell(CanvasType.PortraitDoubleDensity, label);
        }

        // 横リスト
        label = r.getString(R.string.label_canvas_category_land);
        addCell(null, label);
        
        if (containsType(cellTypes, CanvasType.Landscape)) {
            label = r.getString(R.string.label_canvas_type_land);
            addCell(CanvasType.Landscape, label);
        }
        
        if (containsType(cellTypes, CanvasType.LandscapeDoubleDensity)) {
            label = r.getString(R.string.label_canvas_type_land_dd);
            addCell(CanvasType.LandscapeDoubleDensity, label);
        }

        // その他リスト
        label = r.getString(R.string.label_canvas_category_extra);
        addCell(null, label);
        
        if (containsType(cellTypes, CanvasType.Square)) {
            label = r.getString(R.string.label_canvas_type_square);
            addCell(CanvasType.Square, label);
        }
        
        if (containsType(cellTypes, CanvasType.TwitterHeader)) {
            label = r.getString(R.string.label_canvas_type_twitter_header);
            addCell(CanvasType.TwitterHeader, label);
        }
        
        if (containsType(cellTypes, CanvasType.LineStamp)) {
            label = r.getString(R.string.label_canvas_type_line_stamp);
            addCell(CanvasType.LineStamp, label);
        }
    }
    
    /** セルを追加 */
    private void addCell(CanvasType type, String label) {
        LocalCanvasTypeListCell cell = (LocalCanvasTypeListCell)getPopup().getActivity().getLayoutInflater().inflate(R.layout.local_canvas_type_list_cell, null);
        // Headings get 0 as their layer count; typed rows use the same getDrawPriority call the
        // popup shows for the selected type.
        cell.bind(this, type, label, type != null ? getPopup().getAppContext().getDrawPriority(CanvasMode.DrawLocal, type, 0) : 0);
        // Only weak references are kept here; the cells stay reachable because listPane holds them
        // as children.
        this.cells.add(new WeakReference<LocalCanvasTypeListCell>(cell));
        this.listPane.get().addView(cell);
    }
    
    /** リストがキャンバス種類を含むかどうか */
    private boolean containsType(List<CanvasType> types, CanvasType type) {
        // Linear scan comparing by reference with ==; an empty list returns false.
        for (int i = 0; i < types.size(); ++i) {
            if (types.get(i) == type) {
                return true;
            }
        }
        return false;
    }
    
    /** 選択中のチェックマークの表示を更新 */
    public void updateSelection() {
        // Walks heading rows too; their refreshCheck does nothing because their type is null.
        for (int i = 0; i < cells.size(); ++i) {
            cells.get(i).get().refreshCheck();
        }
    }
}
