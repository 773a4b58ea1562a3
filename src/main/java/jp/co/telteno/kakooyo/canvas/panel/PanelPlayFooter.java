/*
 * Builds the playback screen's footer bar. attach looks up its buttons once, keeps them in weak
 * references and sends each button's click to a canvas callback. computeLayout pins the bar to the
 * bottom edge. onLayoutChanged swaps icons and visibility according to the canvas mode and the
 * rating status. attach must run before onLayoutChanged or onDestroy, because both dereference the
 * references it fills; onDestroy clears the chat badge's icon before the base class tears down.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.view.BadgeIconView;

//************************************************************************************************
// View: 再生画面のフッターパネル
//************************************************************************************************

@SuppressWarnings("WeakerAccess")
public class PanelPlayFooter extends PanelBase implements View.OnClickListener {

    //============================================================================================
    // MARK: - Property
    //============================================================================================

    private WeakReference<ImageButton> heartBtn;
    /**
     * Filled by attach and null before then, so outside code must not reach for the badge until
     * the panel has been attached.
     */
    public WeakReference<BadgeIconView> chatBadge;   // 外部アクセス対象
    private WeakReference<ImageButton> infoBtn;
    private WeakReference<ImageButton> shareBtn;

    //============================================================================================
    // MARK: - View Life cycle
    //============================================================================================

    public PanelPlayFooter(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Lets the anonymous click listeners below pass this panel to the canvas, since inside them
     * this refers to the listener object.
     */
    private PanelPlayFooter self() {
        return this;
    }

    //============================================================================================
    // MARK: - パネル関連
    //============================================================================================

    @Override
    public ViewStateList computeLayout(FloatSize size) {
        ViewStateList viewStates = new ViewStateList();
        Resources res = getResources();
        // Footer height in pixels, resolved from the dimension resource for the current display
        // density.
        int footerH = res.getDimensionPixelSize(R.dimen.footer_h);

        // The rect starts at size.height minus the footer height and spans the full width, so the
        // bar sits flush with the bottom edge; for example a height of 1920 with a 120 pixel
        // footer gives a bar from y 1800 to 1920.
        viewStates.addView(this, new FloatRect(0, size.height - (float)footerH, size.width, (float)footerH), 0, 1);
        return viewStates;
    }

    //============================================================================================
    // MARK: - コールバック関連
    //============================================================================================

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onLayoutChanged(int layoutChanged) {

        // フッター右アイコンの設定
        CanvasView.CanvasMode mode = getCanvas2().canvasMode;
        // First pass is per mode. Local playback hides the heart, chat and info icons but leaves
        // the share button and the badge icon alone. Live playback shows the chat icon. Every
        // other mode, past and digest included, shows the comment icon.
        switch (mode) {
            case PlayLocal:
                // フッターアイコンを消す
                heartBtn.get().setVisibility(View.INVISIBLE);
                chatBadge.get().setVisibility(View.INVISIBLE);
                infoBtn.get().setVisibility(View.INVISIBLE);
                break;
            case PlayLive:
                chatBadge.get().setIconBitmap(R.mipmap.ic_footer_chat);
                break;
            default:
                chatBadge.get().setIconBitmap(R.mipmap.ic_footer_comment);
                break;
        }

        // ライブ/過去/ダイジェスト再生の場合はハートボタンを設定
        switch (mode) {
            // Second pass touches the heart button only in live, past and digest modes; in any
            // other mode it keeps whatever visibility the first pass or an earlier call left.
            case PlayLive:
            case PlayPast:
            case PlayDigest: {
                // 評価状態をみてハートボタンの表示と有効/無効を決定
                boolean heartBtnEnable = false;

                // Already shows the heart_on image with the button disabled, and Still shows
                // heart_off with it enabled. Any other status hides the heart without changing its
                // enabled state.
                switch(getCanvas2().resultStatus) {
                    case Already:
                        heartBtnEnable = false;
                        heartBtn.get().setVisibility(View.VISIBLE);
                        heartBtn.get().setImageResource(R.mipmap.ic_footer_heart_on);
                        heartBtn.get().setEnabled(heartBtnEnable);
                        break;
                    case Still:
                        heartBtnEnable = true;
                        heartBtn.get().setVisibility(View.VISIBLE);
                        heartBtn.get().setImageResource(R.mipmap.ic_footer_heart_off);
                        heartBtn.get().setEnabled(heartBtnEnable);
                        break;
                    default:
                        heartBtn.get().setVisibility(View.INVISIBLE);
                        break;
                }
            }break;

            default:
                break;
        }

    }

    //============================================================================================
    // MARK: - View 関連
    //============================================================================================

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        // Tags this panel with the PlayFooter type from PanelCtrl once the base attach has run.
        type = PanelCtrl.PanelType.PlayFooter;

        // The bar itself gets a listener whose onClick is empty, which makes the view clickable,
        // so taps on its background stop here instead of reaching views beneath it.
        setOnClickListener(this);


        {
            ImageButton btn;

            btn = (ImageButton)findViewById(R.id.heart_btn);
            heartBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The heart button reports to the canvas through onFooterPlay, passing this
                    // panel.
                    getCanvas2().onFooterPlay(self());
                }
            });

            // チャットバッジ
            BadgeIconView bdg = (BadgeIconView)findViewById(R.id.chat_badge);
            chatBadge = new WeakReference<BadgeIconView>((bdg));
            bdg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the chat badge calls onFooterChat on the canvas.
                    getCanvas2().onFooterChat(self());
                }
            });
            {
                // アイコンのマージンとバッジの文字サイズ
                Resources res = getResources();
                // The same dp6 pixel size is used for all four icon margins, and dp12 sets the
                // badge's text size.
                int sp = res.getDimensionPixelSize(R.dimen.dp6);
                bdg.setIconMargin(new IconMargin(sp, sp, sp, sp));
                bdg.setBadgeFontSize(res.getDimensionPixelSize(R.dimen.dp12));
            }

            btn = (ImageButton)findViewById(R.id.info_btn);
            infoBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The info button reports through onFooterRewind.
                    getCanvas2().onFooterRewind(self());
                }
            });

            btn = (ImageButton)findViewById(R.id.share_btn);
            shareBtn = new WeakReference<ImageButton>(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share button reports through onFooterSpeed.
                    getCanvas2().onFooterSpeed(self());
                }
            });
        }

        // Sets the base class's visible flag only after every child has been wired.
        visible = true;
    }

    @Override
    public void onDestroy() {
        Utils.logMessage("PanelPlayFooter", "destroy");
        // Releases the badge icon before the base teardown; attach must have filled chatBadge and
        // the badge must still be alive, otherwise get() returns null and this call throws.
        chatBadge.get().clearIcon();
        super.onDestroy();
    }

}
