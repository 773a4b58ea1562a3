/*
 * Computes the chat panel's frame for phone and pad layouts and keeps its header, buttons and two
 * lists in step with panel visibility. attach must run first: it records the child views and wires
 * the close and input buttons to the canvas. computeLayout returns a single rectangle, which
 * slides the panel off screen when it is hidden. onShown and onHidden fill or empty the lists, and
 * onLayoutChanged refreshes the title, the input button state and both lists.
 */
package jp.co.telteno.kakooyo.canvas.panel.chat;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.panel.PanelBase;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ViewStateList;

/**
 * Chat panel holding the player list, the chat list and the input button. Its placement depends on
 * the wide (pad) layout.
 */
public class PanelChat extends PanelBase implements View.OnClickListener {
	private WeakReference<LinearLayout> headerTabRef;
	private WeakReference<View> spacerRef;
	private WeakReference<TextView> titleTextRef;
	private WeakReference<ImageButton> closeBtnRef;
	private WeakReference<View> separatorRef;
	public WeakReference<PanelChatPlayer> playerListRef;
	public WeakReference<PanelChatChat> chatListRef;
	private WeakReference<Button> inputBtnRef;

	public PanelChat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private PanelChat getChatPanel() {
		return this;
	}

	@Override
	public ViewStateList computeLayout(FloatSize viewSize) {
		ViewStateList list = new ViewStateList();
		CanvasView.EditMode editMode = getCanvas2().editMode;
		boolean sideSide = getActivity().isPad;
		boolean panelFlip = Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl");

		Resources res = getResources();
		int tabH = res.getDimensionPixelSize(R.dimen.tab_h);
		int footerH = res.getDimensionPixelSize(R.dimen.footer_h);
		int panelWH = res.getDimensionPixelSize(R.dimen.panel_wh);

		int y = 0;
		int w = 0;
		int h = 0;
		int x = 0;

		if(!sideSide) {
			// full width; moved below the view while hidden
			w = (int)viewSize.width;
			h = (int)viewSize.height;
			// On a phone the panel always covers the whole view; when hidden it is placed one full
			// height lower, just below the bottom edge.
			y = (visible ? 0 : (int)viewSize.height);
		} else {
			// docked at the right edge
			w = res.getDimensionPixelSize(R.dimen.panel_chat_w);
			x = (int)viewSize.width - w;

			// On a pad a non-draw canvas also leaves room for the footer. Example: view height
			// 1000, tab 100, footer 80 gives a visible frame at y = 100 with h = 820.
			if(!getCanvas2().isDrawCanvas()) {
				h = (int)layoutState.height;
				// A height of 0 means no layout yet, so a default height is used that the hidden
				// and edit-mode offsets can rely on.
				if(h == 0) h = (int)viewSize.height - tabH - footerH;

				// Any edit mode other than None moves the whole panel above the top edge.
				if (editMode != CanvasView.EditMode.None) {
					y = -h;
				} else if(visible) {
					y = tabH;
					h = (int)viewSize.height - tabH - footerH;
				} else {
					// When hidden, the bottom edge sits at the bottom of the tab bar. With the
					// previous height of 820 and tab height 100, y = 100 - 820 = -720.
					y = tabH - h;
				}
			} else {
				h = (int)layoutState.height;
				if(h == 0) h = (int)viewSize.height - tabH;

				if (editMode != CanvasView.EditMode.None) {
					y = -h;
				} else if(visible) {
					y = tabH;
					h = (int)viewSize.height - tabH;

					// leave room for the panels shown below the chat
					if (panelFlip) {
						PanelBase panel = getPanelCtrl().findPanel(PanelCtrl.PanelType.Tool);
						if (panel.visible || getPanelCtrl().findPanel(PanelCtrl.PanelType.Palette).visible)
							h -= panelWH;
					} else {
						PanelBase panel = getPanelCtrl().findPanel(PanelCtrl.PanelType.Color);
						if (panel.visible || getPanelCtrl().findPanel(PanelCtrl.PanelType.Brush).visible)
							h -= panelWH;
					}
				} else {
					y = tabH - h;
				}
			}
		}

		list.addView(this, new FloatRect(x, y, w, h), 0.0f, 1);

		return list;
	}

	@Override
	public void onLayoutChanged(int flags) {
		// Only phones show the title header. The spacer is hidden when the title, measured at the
		// dp16 size, is wider than the frame minus a dp44 margin on each side.
		if(!getActivity().isPad) {
			int margin = getResources().getDimensionPixelSize(R.dimen.dp44);
			int fontSize = getResources().getDimensionPixelSize(R.dimen.dp16);
			int width = (int)Utils.measureTextWidth(getCanvas2().canvasInfo.title, (float)fontSize);

			// hide the spacer when the title does not fit
			if(width > getCanvas2().frame.width-(margin*2))
				spacerRef.get().setVisibility(View.GONE);
			else
				spacerRef.get().setVisibility(View.VISIBLE);

			titleTextRef.get().setText(getCanvas2().canvasInfo.title);
		}

		// Chat input is enabled only while an account is logged in.
		inputBtnRef.get().setEnabled(getDocument().accountManager.isLoggedIn());
		playerListRef.get().refreshCells();
		chatListRef.get().updateCellCount(null);
	}

	@Override
	public void attach(CanvasView canvas) {
		super.attach(canvas);

		// The panel type is set here; other panels find this one through findPanel with that type.
		type = PanelCtrl.PanelType.Chat;
		setOnClickListener(this);

		LinearLayout headerTab = (LinearLayout)findViewById(R.id.header_tab);
		headerTabRef = new WeakReference<>(headerTab);

		View spacer = findViewById(R.id.spacer);
		spacerRef = new WeakReference<>(spacer);

		TextView titleText = (TextView)findViewById(R.id.title_text);
		titleTextRef = new WeakReference<>(titleText);

		ImageButton closeBtn = (ImageButton)findViewById(R.id.close_btn);
		closeBtnRef = new WeakReference<>(closeBtn);
		// The close button toggles the chat panel through the canvas.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCanvas2().onChatToggle(getChatPanel());
			}
		});

		View separator = findViewById(R.id.separator);
		separatorRef = new WeakReference<>(separator);

		PanelChatPlayer playerList = (PanelChatPlayer)findViewById(R.id.player_list);
		playerListRef = new WeakReference<>(playerList);
		playerList.attachPanel(this);

		PanelChatChat chatList = (PanelChatChat)findViewById(R.id.chat_list);
		chatListRef = new WeakReference<>(chatList);
		chatList.setPanel(this);

		Button inputBtn = (Button)findViewById(R.id.input_btn);
		inputBtnRef = new WeakReference<>(inputBtn);
		// The input button hands chat entry to the canvas.
		inputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getCanvas2().onTouchChat(getChatPanel());
			}
		});

		// Phones drop the separator and use a half-transparent black background; pads hide the
		// header tab instead.
		if(!getActivity().isPad) {
			separatorRef.get().setVisibility(View.GONE);
			setBackgroundColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.black_half));
		} else {
			headerTabRef.get().setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		// Both child lists are torn down before the base panel's own cleanup.
		playerListRef.get().reset();
		chatListRef.get().destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
	}

	@Override
	public void onShown() {
		// The value -1 is passed as the flags to this panel's layout refresh and to the TabMid
		// panel's refresh, when that panel exists.
		onLayoutChanged(-1);

		PanelBase panel = getPanelCtrl().findPanel(PanelCtrl.PanelType.TabMid);
		if(panel != null) panel.onLayoutChanged(-1);

		// Opening the chat scrolls to the first cell, requests a watcher-count update and resets
		// the unread badge to 0.
		if(visible) {
			chatListRef.get().scrollToCell(0);
			getCanvas2().postUpdateWatcherNum();
			getCanvas2().badgeNumber = 0;
			getCanvas2().updateBadge();
		}
	}

	@Override
	public void onHidden() {
		// Cells are released only when the panel has really ended up hidden.
		if(!visible) {
			playerListRef.get().clearCells();
			chatListRef.get().reset(false);
		}
	}
}
