/*
 * Builds the middle tab bar of the canvas screen. attach looks up its buttons once, keeps weak
 * references to them and wires each one to a canvas callback. It then adapts the bar to phone or
 * pad and to whether the canvas is in live drawing mode. computeLayout places the bar along the
 * top edge, or slides it above the screen during an edit mode. onLayoutChanged then shows the
 * arrow under each of the layer, material and chat controls whose panel is open. attach must run
 * before onLayoutChanged or onDestroy, since those read references that only attach sets.
 */
package jp.co.telteno.kakooyo.canvas.panel;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.IconMargin;
import jp.co.telteno.kakooyo.model.ViewStateList;
import jp.co.telteno.kakooyo.view.BadgeIconView;

public class PanelTabMid extends PanelBase implements View.OnClickListener {
    /**
     * Filled in attach from the inflated layout and held through weak references rather than
     * strong fields.
     */
    private WeakReference<ImageButton> returnBtnRef;
    private WeakReference<ImageButton> shareBtnRef;
    private WeakReference<ImageButton> settingBtnRef;
    private WeakReference<ImageButton> menuBtnRef;

    private WeakReference<FrameLayout> layerPaneRef;
    private WeakReference<ImageButton> layerBtnRef;
    private WeakReference<ImageView> layerArrowRef;

    private WeakReference<FrameLayout> materialPaneRef;
    private WeakReference<ImageButton> materialBtnRef;
    private WeakReference<ImageView> materialArrowRef;

    private WeakReference<FrameLayout> chatPaneRef;
    /**
     * Public, unlike the other references, so code outside this class can reach the chat badge.
     */
    public WeakReference<BadgeIconView> chatBadgeRef;
    private WeakReference<ImageView> chatArrowRef;

    /**
     * Set only when the layout contains the spacer views, so both may stay null and are checked
     * before every use.
     */
    private WeakReference<View> space1Ref, space2Ref;

    public PanelTabMid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lets the anonymous click listeners in attach pass this panel, since inside them this refers
     * to the listener object.
     */
    private PanelTabMid self() {
        return this;
    }

    @Override
    public ViewStateList computeLayout(final FloatSize canvasSize) {
        ViewStateList stateList = new ViewStateList();

        CanvasView.EditMode editMode = getCanvas2().editMode;

        // The tab slides up out of view while an edit mode is active
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_h);
        // With tab_h at 48 px, an edit mode puts the top at -48, so the whole bar sits just above
        // the visible area; otherwise it starts at 0.
        int tabTop = (editMode != CanvasView.EditMode.None) ? -tabHeight : 0;
        FloatRect pnlRc = new FloatRect(0,
                tabTop,
                canvasSize.width,
                tabHeight);
        stateList.addView(this, pnlRc, 0.0f, 1);

        return stateList;
    }

    @Override
    public void onLayoutChanged(final int transId) {
        // Each arrow follows its panel's visibility; INVISIBLE rather than GONE keeps the arrow's
        // space, so the buttons do not shift when a panel opens or closes.
        if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Layer)) {
            layerArrowRef.get().setVisibility(View.VISIBLE);
        } else {
            layerArrowRef.get().setVisibility(View.INVISIBLE);
        }

        if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Material)) {
            materialArrowRef.get().setVisibility(View.VISIBLE);
        } else {
            materialArrowRef.get().setVisibility(View.INVISIBLE);
        }

        if (getPanelCtrl().isPanelVisible(PanelCtrl.PanelType.Chat)) {
            chatArrowRef.get().setVisibility(View.VISIBLE);

        } else {
            chatArrowRef.get().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void attach(CanvasView canvas) {
        super.attach(canvas);
        type = PanelCtrl.PanelType.TabMid;

        // Registering a listener makes the bar itself clickable, so taps on its background are
        // consumed by the empty onClick below instead of reaching views underneath.
        setOnClickListener(this);

        // Each button forwards its tap to a different canvas handler and passes this panel;
        // getCanvas2 is called at tap time, so the handler runs on whatever canvas it returns at
        // that moment.
        ImageButton iBtn = findViewById(R.id.return_btn);
        returnBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMid(self());
            }
        });

        iBtn = findViewById(R.id.share_btn);
        shareBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTouchTabMid(self());
            }
        });

        iBtn = findViewById(R.id.setting_btn);
        settingBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMidUndo(self());
            }
        });

        iBtn = findViewById(R.id.menu_btn);
        menuBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMidRedo(self());
            }
        });

        FrameLayout frame = findViewById(R.id.layer_pane);
        layerPaneRef = new WeakReference<>(frame);
        iBtn = findViewById(R.id.layer_btn);
        layerBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMidSave(self());
            }
        });
        ImageView arrow = findViewById(R.id.layer_arrow);
        layerArrowRef = new WeakReference<>(arrow);

        frame = findViewById(R.id.material_pane);
        materialPaneRef = new WeakReference<>(frame);
        iBtn = findViewById(R.id.material_btn);
        materialBtnRef = new WeakReference<>(iBtn);
        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMidSettings(self());
            }
        });
        arrow = findViewById(R.id.material_arrow);
        materialArrowRef = new WeakReference<>(arrow);

        frame = findViewById(R.id.chat_pane);
        chatPaneRef = new WeakReference<>(frame);
        // The chat control is a badge icon view rather than a plain button, and its tap goes to
        // the canvas help handler.
        BadgeIconView biv = findViewById(R.id.chat_badge);
        chatBadgeRef = new WeakReference<>(biv);
        biv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCanvas2().onTabMidHelp(self());
            }
        });

        // The icon gets a 12 dp inset on every side and the badge text a 10 dp size, both read as
        // pixels from dimension resources.
        Resources r = getResources();
        biv.setIconBitmap(R.mipmap.ic_chat);
        int margin = r.getDimensionPixelSize(R.dimen.dp12);
        IconMargin iconMargin = new IconMargin(margin, margin, margin, margin);
        biv.setIconMargin(iconMargin);
        biv.setBadgeFontSize(r.getDimensionPixelSize(R.dimen.dp10));
        arrow = findViewById(R.id.chat_arrow);
        chatArrowRef = new WeakReference<>(arrow);

        // The spacers are optional in the layout, so their references are only created when the
        // view is found.
        View v = findViewById(R.id.space1);
        if (v != null) {
            space1Ref = new WeakReference<>(v);
        }
        v = findViewById(R.id.space2);
        if (v != null) {
            space2Ref = new WeakReference<>(v);
        }

        // Phones drop the share and setting buttons and keep the menu button; pads do the reverse
        // and also add spacing.
        if (!getActivity().isPad) {
            shareBtnRef.get().setVisibility(View.GONE);
            settingBtnRef.get().setVisibility(View.GONE);

        } else {
            menuBtnRef.get().setVisibility(View.GONE);

            // On pads, share and setting get an 8 dp left margin, and each pane and spacer gets an
            // 8 dp right margin, spreading the controls apart.
            margin = r.getDimensionPixelSize(R.dimen.dp8);
            IconMargin leftMargin = new IconMargin(margin, 0, 0, 0);
            IconMargin rightMargin = new IconMargin(0, 0, margin, 0);

            Utils.applyMargins(shareBtnRef.get(), leftMargin);
            Utils.applyMargins(settingBtnRef.get(), leftMargin);

            Utils.applyMargins(layerPaneRef.get(), rightMargin);
            Utils.applyMargins(materialPaneRef.get(), rightMargin);
            Utils.applyMargins(chatPaneRef.get(), rightMargin);
            if (space1Ref != null) {
                Utils.applyMargins(space1Ref.get(), rightMargin);
            }
            if (space2Ref != null) {
                Utils.applyMargins(space2Ref.get(), rightMargin);
            }
        }

        // Outside live drawing mode, the chat pane and both spacers are removed with GONE, so the
        // remaining controls close up.
        if (getCanvas2().canvasMode != CanvasView.CanvasMode.DrawLive) {
            chatPaneRef.get().setVisibility(View.GONE);
            if (space1Ref != null) {
                space1Ref.get().setVisibility(View.GONE);
            }
            if (space2Ref != null) {
                space2Ref.get().setVisibility(View.GONE);
            }
        }

        visible = true;
    }

    @Override
    public void onDestroy() {
        // The badge icon is released before the base class tears the panel down.
        chatBadgeRef.get().clearIcon();

        super.onDestroy();
    }

    /**
     * Required by View.OnClickListener; taps on the bar background end here with no effect.
     */
    @Override
    public void onClick(View v) {
    }
}
