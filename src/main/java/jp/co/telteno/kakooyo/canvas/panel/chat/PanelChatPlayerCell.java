/*
 * Shows one player row in the chat player list, with a pane that can slide left by dp70 to reveal
 * a block button. bind stores the panel and a copy of the player data, and looks up child views
 * and wires their clicks for the row, extend, follow and block actions, so it must run before
 * refresh. refresh re-derives the name style and which of the follow, disclosure and extend
 * controls show, from login state, canvas ownership, canvas mode and timing. It then reapplies the
 * swipe offset. PanelChatPlayer drives refresh, createSlideAnimator and the needsAnimation and
 * swiped flags, and stacks rows using getAssumedHeight.
 */
package jp.co.telteno.kakooyo.canvas.panel.chat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ItemInfo;

/**
 * プレイヤーリストのセル
 *
 */
public class PanelChatPlayerCell extends LinearLayout {
	private WeakReference<PanelChat> chatRef;

	// 左スワイプUI
	private WeakReference<LinearLayout> paneRef;	// アニメーション対象
	private WeakReference<TextView> nameTextRef;
	private WeakReference<Button> extendButtonRef;	// 延長ボタン
	private WeakReference<ImageButton> followButtonRef;
	private WeakReference<ImageView>disclosureIconRef;
	private WeakReference<Button> blockButtonRef;
	/**
	 * description is used as the player's user id, both for matching in PanelChatPlayer and for
	 * the follow, block and report actions.
	 */
	public ItemInfo cellData = new ItemInfo();
	/**
	 * PanelChatPlayer sets this flag on new or toggled cells and clears it in the second phase of
	 * its sequences.
	 */
	public boolean needsAnimation;	// このセルはアニメーションすべき
	public boolean swiped;			// スワイプ状態

	public PanelChatPlayerCell(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Both helpers resolve through the panel given to bind, so they fail before bind has run.
	 */
	private AppRoot getChatController() {
		return chatRef.get().getDocument();
	}
	private CanvasView getCanvasView() {
		return chatRef.get().getCanvas2();
	}

	/**
	 * スワイプアニメーション
	 */
	public ObjectAnimator createSlideAnimator(boolean swiped) {
		// Same motion as the chat row: swiped true animates 0 to -dp70, false animates back, over
		// 200 ms. The caller keeps the swiped field in step with it.
		int w = getResources().getDimensionPixelSize(R.dimen.dp70);
		float to = 0;
		float from;
		if(swiped) {
			to = -w;
			from = 0;
		} else {
			from = -w;
		}
		ObjectAnimator anim = ObjectAnimator.ofFloat(paneRef.get(), "translationX", from, to);
		anim.setDuration(200);
		return anim;
	}

	/**
	 * 更新
	 */
	public void refresh() {
		Resources res = getResources();
		Context ctx = getChatController().getActivity().getApplicationContext();
		nameTextRef.get().setText(cellData.name);
		// Order 1 players get larger white text (dp16), and all others get dp14 text in the
		// chat_exit_player colour.
		if(cellData.order == 1) {
			nameTextRef.get().setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.dp16));
			nameTextRef.get().setTextColor(ContextCompat.getColor(ctx, R.color.white));
		} else {
			nameTextRef.get().setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.dp14));
			nameTextRef.get().setTextColor(ContextCompat.getColor(ctx, R.color.chat_exit_player));
		}
		if(getChatController().accountManager.isLoggedIn()) {
			CanvasInfo canvasInfo = getCanvasView().canvasInfo;
			boolean myPlayer = canvasInfo.twitterId.equals(getChatController().accountManager.twitterId);
			// Rows for users other than the logged-in one can be followed, and can never show the
			// extend button.
			if(!getChatController().accountManager.matchesId(cellData.description)) {
				followButtonRef.get().setVisibility(VISIBLE);

				if(getChatController().followList.containsKey(cellData.description)) {
					followButtonRef.get().setImageResource(R.mipmap.ic_follower);
				} else {
					followButtonRef.get().setImageResource(R.mipmap.ic_follow);
				}

				// 通報マークは自分のキャンバスかつ DrawLive 中のみ出す
				if(myPlayer && getCanvasView().canvasMode == CanvasView.CanvasMode.DrawLive){
					// The report mark shows only when the viewer owns the canvas and the canvas is
					// in DrawLive mode.
					disclosureIconRef.get().setVisibility(VISIBLE);
				}else {
					disclosureIconRef.get().setVisibility(GONE);
				}

				// 時間延長ボタンは非表示
				extendButtonRef.get().setVisibility(GONE);
			} else {
				followButtonRef.get().setVisibility(GONE);	// フォローボタン非表示
				disclosureIconRef.get().setVisibility(GONE);// 通報ボタン非表示

				// The viewer's own row can offer extending time, again only on their own canvas
				// while in DrawLive.
				if(myPlayer && getCanvasView().canvasMode == CanvasView.CanvasMode.DrawLive){

					// 経過時間が制限時間内なら延長可能
					boolean canExpandTime = false;
					// Time can be extended while the span from createdAt to finishedAt is under
					// timeLimit minutes. For example, with timeLimit 60 the limit is 3,600,000 ms,
					// and a finish 30 minutes after creation (1,800,000 ms) shows the button. If
					// either date is null, the button stays hidden.
					if(canvasInfo.createdAt != null && canvasInfo.finishedAt != null){
						long defDateMs = getCanvasView().canvasInfo.createdAt.getTime();
						long laDateMs = getCanvasView().canvasInfo.finishedAt.getTime();
						long timeLimitMs = getCanvasView().canvasInfo.timeLimit*60*1000;//制限時間[ms]

						canExpandTime = ((laDateMs - defDateMs) < timeLimitMs);
					}

					if(canExpandTime) {
						extendButtonRef.get().setVisibility(VISIBLE);

						// 延長時間（30分）を表示
						String formatted = getResources().getString(R.string.label_expand_min_form);
						// The label resource is formatted with a fixed 30.
						String str = String.format(formatted, 30);
						extendButtonRef.get().setText(str);
						extendButtonRef.get().setEnabled(true);
					}else{
						// 時間延長ボタンは非表示
						extendButtonRef.get().setVisibility(GONE);
					}
				}else{
					// 時間延長ボタンは非表示
					extendButtonRef.get().setVisibility(GONE);
				}
			}
		} else {
			// 未ログインなので非表示
			extendButtonRef.get().setVisibility(GONE);
			// A logged-out viewer sees none of the three controls, whatever the canvas state.
			followButtonRef.get().setVisibility(GONE);
			disclosureIconRef.get().setVisibility(GONE);
		}

		// スワイプ状態を復元
		if(swiped) {
			// Cells are reused across list rebuilds, so the offset is always set from the swiped
			// flag.
			int w = getResources().getDimensionPixelSize(R.dimen.dp70);
			paneRef.get().setTranslationX(-w);
		} else {
			paneRef.get().setTranslationX(0);
		}
	}

	/**
	 * 初回設定
	 */
	public void bind(PanelChat panel, ItemInfo data) {
		chatRef = new WeakReference<>(panel);
		// The data is copied rather than kept, so the source ItemInfo can change without touching
		// this row.
		this.cellData.copyFrom(data);

		{
			LinearLayout pane = (LinearLayout)findViewById(R.id.pane);
			paneRef = new WeakReference<LinearLayout>(pane);

			// メインボタン
			pane.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(disclosureIconRef.get().getVisibility() == View.VISIBLE) {
						// The row reports the player only while the disclosure icon is visible,
						// which refresh decides.
						getCanvasView().onChatPlayer(chatRef.get(), cellData.description);
					}
				}
			});

			// セルサイズ
			int w = panel.getWidth() + getResources().getDimensionPixelSize(R.dimen.dp70);
			int h = getAssumedHeight();
			Utils.applyLayout(pane, new FloatSize(w, h), null);
		}

		// 名前
		{
			TextView name = (TextView)findViewById(R.id.tw_name_text);
			nameTextRef = new WeakReference<TextView>(name);
		}

		// 時間延長
		{
			Button extend = (Button)findViewById(R.id.extend_btn);
			extendButtonRef = new WeakReference<Button>(extend);

			extend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Extending passes only the panel; the click does not read this row's player
					// data.
					getCanvasView().onChatExtend(chatRef.get());
				}
			});
		}

		// フォローボタン
		{
			ImageButton follow = (ImageButton)findViewById(R.id.follow_btn);
			followButtonRef = new WeakReference<ImageButton>(follow);

			// フォローボタン
			follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Follow passes the user id, display name and icon name of this row.
					getCanvasView().onChatFollow(chatRef.get(), cellData.description, cellData.name, cellData.iconName);
				}
			});
		}
		{
			ImageView disclosure = (ImageView)findViewById(R.id.disclosure_icon);
			disclosureIconRef = new WeakReference<ImageView>(disclosure);
		}

		// 除外ボタン
		{
			Button block = (Button)findViewById(R.id.block_btn);
			blockButtonRef = new WeakReference<Button>(block);

			block.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getCanvasView().onChatBlock(chatRef.get(), cellData.description, cellData.name);
				}
			});
		}
	}

	/**
	 * The fixed row height is dp44 plus a dp1 border, for example 88 + 2 = 90px. PanelChatPlayer
	 * sums these heights for row offsets and the pane height, so changing this moves every row.
	 */
	public int getAssumedHeight() {
		Resources res = getResources();
		int line = res.getDimensionPixelSize(R.dimen.dp1);
		int height = res.getDimensionPixelSize(R.dimen.dp44);
		// ボーダ分を加える
		return height + line;
	}
}
