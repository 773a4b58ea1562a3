/*
 * Builds the popup for creating a local canvas: initialize looks up the child views, wires the
 * close button, type pane and create button to a listener held by weak reference, and fills the
 * type list child. A pick from the list goes to the listener through selectCanvasType; the shown
 * type name and layer count change only when setCanvasType is called. Both the create button and
 * the list's check marks read the public canvasType field. initialize must run before any other
 * method, since every view reference and the listener are set there.
 */
package jp.co.telteno.kakooyo.popup.localcanvasnew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView.CanvasMode;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo.CanvasType;
import jp.co.telteno.kakooyo.popup.PopupBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl.PopupType;

/**
 * ローカルキャンバス新規作成ポップアップ
 */
public class LocalCanvasNewPopup extends PopupBase {
    
    /** 新規作成ペイン */
    public WeakReference<LinearLayout> newPane;
    
    /** 閉じるボタン */
    private WeakReference<ImageButton> closeButton;
    
    /** タイトル入力 */
    private WeakReference<EditText> titleEdit;
    
    /** デフォルトのタイトル名 */
    private String defaultName;
    
    /** キャンバス種類選択ペイン */
    private WeakReference<LinearLayout> canvasTypePane;
    
    /** 選択キャンバス種類の表示 */
    private WeakReference<TextView> canvasTypeText;
    
    /** レイヤー数の表示 */
    private WeakReference<TextView> layerNumText;
    
    /** 作成ボタン */
    private WeakReference<Button> startButton;
    
    /** キャンバス種類リスト */
    public WeakReference<LocalCanvasTypeList> canvasTypeList;
    
    /** 現在のキャンバス種類 */
    public CanvasType canvasType;
    
    /** イベントリスナ */
    private WeakReference<LocalCanvasNewListener> listener;
    
    /** イベントリスナ取得 */
    private LocalCanvasNewListener getListener() {return listener.get();}
    
    /** ポップアップ取得 */
    private LocalCanvasNewPopup asPopup() {return this;}
    
    /**
     * Every reference field stays unset until initialize runs, so no other method can be used
     * before it.
     */
    public LocalCanvasNewPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onBackKey() {
        // The back key takes the same path as the close button: the popup only notifies the
        // listener and does not close itself.
        getListener().onLocalCanvasNewClosed();
    }
    
    /** 初期化 */
    public void initialize(ViewBase self, LocalCanvasNewListener listener, List<CanvasType> typeList) {
        // attach runs first, before setCanvasType further down calls getAppContext.
        super.attach(self);
        
        this.popupType = PopupType.NewLocalCanvas;
        // Held weakly, so the caller must keep its own strong reference to the listener for as
        // long as the popup can raise events.
        this.listener = new WeakReference<>(listener);
        
        LinearLayout newPane = (LinearLayout)findViewById(R.id.new_pane);
        this.newPane = new WeakReference<>(newPane);
        
        ImageButton closeBtn = (ImageButton)this.findViewById(R.id.close_btn);
        this.closeButton = new WeakReference<>(closeBtn);
        
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalCanvasNewPopup.this.getListener().onLocalCanvasNewClosed();
            }
        });
        
        EditText titleEdit = (EditText)this.findViewById(R.id.title_edit);
        this.titleEdit = new WeakReference<>(titleEdit);
        // Taken once at initialize, to the second; the same string serves as the hint and as the
        // fallback title on create.
        this.defaultName = Utils.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss");
        // The resource string is a format whose placeholder receives the default name.
        titleEdit.setHint(String.format(this.getResources().getString(R.string.label_please_input_canvas_name_form), this.defaultName));
        
        LinearLayout canvasTypePane = (LinearLayout)findViewById(R.id.canvas_type_pane);
        this.canvasTypePane = new WeakReference<>(canvasTypePane);
        
        canvasTypePane.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the popup itself so the listener can act on it, for example to open its
                // type list.
                LocalCanvasNewPopup.this.getListener().onTypePaneClick(LocalCanvasNewPopup.this.asPopup());
            }
        });
        
        TextView canvasTypeText = (TextView)findViewById(R.id.canvas_type_text);
        this.canvasTypeText = new WeakReference<>(canvasTypeText);
        
        // Both text views must be stored before the setCanvasType call that follows, which writes
        // to them.
        TextView layerNumText = (TextView)findViewById(R.id.layer_num_text);
        this.layerNumText = new WeakReference<>(layerNumText);
        
        // デフォルトのキャンバス種類は「縦」
        setCanvasType(CanvasType.Portrait);
        
        Button startBtn = (Button)findViewById(R.id.start_btn);
        this.startButton = new WeakReference<Button>(startBtn);
        
        startBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field falls back to the name shown in the hint, so a blank title
                // creates a canvas named with the time stamp taken when initialize ran.
                String title = LocalCanvasNewPopup.this.titleEdit.get().getText().toString();
                if (title == null || title.length() == 0) {
                    title = LocalCanvasNewPopup.this.defaultName;
                }
                
                // Sends whichever type setCanvasType last stored, which is Portrait unless
                // something else was set.
                LocalCanvasNewPopup.this.getListener().onCreate(title, LocalCanvasNewPopup.this.canvasType);
            }
        });
        
        LocalCanvasTypeList list = (LocalCanvasTypeList)findViewById(R.id.canvas_type_list);
        this.canvasTypeList = new WeakReference<LocalCanvasTypeList>(list);
        
        // The list receives this popup so its rows can report picks and read canvasType.
        list.setup(this, typeList);
    }
    
    /** キャンバス種類選択 */
    public void selectCanvasType(CanvasType type) {
        // Called by type cells with their type and by the list's back button with null; nothing
        // changes here until someone calls setCanvasType.
        getListener().onTypeSelected(this, type);
    }
    
    /** キャンバス種類を設定 */
    public void setCanvasType(CanvasType type) {
        // Stored before the display update so later refreshCheck calls on the cells compare
        // against the new value.
        this.canvasType = type;
        
        // キャンバス種類の表示を変更
        canvasTypeText.get().setText(type.labelResId);
        
        // レイヤー数の表示を変更
        int layerNum = getAppContext().getDrawPriority(CanvasMode.DrawLocal, type, 0);
        // The count is getDrawPriority for local drawing with this type and 0, the same call the
        // list cells use for their own numbers.
        layerNumText.get().setText(String.valueOf(layerNum));
    }
}
