/*
 * Shows one chat message as a row in a scrolling list, with a pane that can slide left to reveal a
 * block button. setScrollView looks up the child views once, keeps them in weak references and
 * wires their click handlers, so it must run before setActive, reset or recycle use those
 * references. setActive copies the canvas chat cache entry at this cell's index into cellData,
 * draws the name and body, and decides whether the follow button and disclosure icon show. The
 * click handlers read cellData when tapped, so they always act on whatever message setActive bound
 * last. createSlideAnimator and the swiped flag keep the pane's horizontal offset in step with the
 * swipe state.
 */
package jp.co.telteno.kakooyo.canvas.panel.chat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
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
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.Message;
import jp.co.telteno.kakooyo.view.KKListCellView;
import jp.co.telteno.kakooyo.view.KKScrollView;
import jp.co.telteno.kakooyo.view.KKTextView;
import jp.co.telteno.kakooyo.view.TextListener;
import jp.co.telteno.kakooyo.view.TwIconScrollCellView;

/**
 * チャット一行を保持
 *
 */
public class PanelChatChatCell extends KKListCellView implements TextListener {
	/**
	 * Horizontal translation is applied to this pane, not to the cell, both when restoring the
	 * swipe state in setActive and in createSlideAnimator.
	 */
	private WeakReference<LinearLayout> paneRef;	// アニメーション対象

	// 左フリックUI
	public boolean swiped;	// スワイプ状態
	private WeakReference<TwIconScrollCellView> iconRef;
	private WeakReference<TextView> nameTextRef;
	private WeakReference<ImageButton> followButtonRef;
	private WeakReference<ImageView> disclosureIconRef;
	private WeakReference<Button> blockButtonRef;

	private WeakReference<KKTextView> bodyTextRef;
	public boolean selected;
	/**
	 * setActive copies cache entries into this object with copyFrom, so it is allocated once and
	 * reused for every message the cell shows.
	 */
	public Message cellData = new Message();

	public PanelChatChatCell(Context context, AttributeSet attr) {
		super(context, attr);
	}
	/**
	 * These three helpers cast the owning list view to PanelChatChat, so the cell only works
	 * inside that list.
	 */
	private PanelChat getChatPanel() {
		return ((PanelChatChat)getListView()).asScrollView();
	}
	private CanvasView getCanvasView() {
		return ((PanelChatChat)getListView()).createShowAnimations();
	}
	private AppRoot getChatController() {
		return ((PanelChatChat)getListView()).getActivityHost();
	}

	/**
	 * 解放
	 */
	@Override
	public void recycle() {
		Utils.logMessage("PanelChatListCell", "destroy(" + index + ")");
		// The icon is reset first and then recycled, before the base class releases the cell
		// itself.
		reset();
		iconRef.get().recycle();
		super.recycle();
	}


	/**
	 * 本文選択イベント
	 * @see TextListener
	 */
	@Override
	public void onText(String text) {
		Utils.logMessage("PanelChatListCell", text);
	}

	/**
	 * 初期設定
	 */
	@Override
	public void setScrollView(KKScrollView scrollView) {
		super.setScrollView(scrollView);
		{
			LinearLayout pane = (LinearLayout)findViewById(R.id.pane);
			paneRef = new WeakReference<LinearLayout>(pane);

			// メインボタン
			pane.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the row forwards the message number only while the disclosure icon
					// is visible. setActive shows that icon only for another logged-in user's
					// non-system message on the viewer's own canvas.
					if(disclosureIconRef.get().getVisibility() == View.VISIBLE) {
						getCanvasView().onChatIndex(getChatPanel(), cellData.number);
					}
				}
			});

			// セルサイズ
			int w = (int) scrollView.cellSize.width + getResources().getDimensionPixelSize(R.dimen.dp70);
			// The pane is dp70 wider than the visible cell, so the block button sits past the
			// right edge. A translationX of -dp70 reveals it. For example, a cellSize.width of 320
			// with dp70 at 140px gives a 460px pane.
			int h = getResources().getDimensionPixelSize(R.dimen.dp44);
			Utils.applyLayout(paneRef.get(), new FloatSize(w, h), null);
		}

		// アイコン
		{
			TwIconScrollCellView icon = (TwIconScrollCellView)findViewById(R.id.tw_icon);
			iconRef = new WeakReference<TwIconScrollCellView>(icon);
			Resources res = getResources();
			// The icon is bound once here at dp28 size with the tw_icon_round corner value;
			// setActive later only changes its URL and active state.
			icon.bind(getCanvasView(), res.getDimensionPixelSize(R.dimen.dp28), res.getDimensionPixelSize(R.dimen.tw_icon_round));
			icon.setHighLightEnable(false);
		}

		// 名前
		{
			TextView name = (TextView)findViewById(R.id.tw_name_text);
			nameTextRef = new WeakReference<TextView>(name);
		}

		// フォローボタン
		{
			ImageButton follow = (ImageButton)findViewById(R.id.follow_btn);
			followButtonRef = new WeakReference<ImageButton>(follow);

			// フォローボタン
			follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getCanvasView().onChatFollow(getChatPanel(), cellData.uuid, cellData.handle, cellData.icon);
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
					getCanvasView().onChatBlock(getChatPanel(), cellData.uuid, cellData.handle);
				}
			});
		}

		// 本文
		{
			KKTextView body = (KKTextView)findViewById(R.id.chat_body_text);
			bodyTextRef = new WeakReference<KKTextView>(body);
			// Registering this cell as the body's listener routes text selection from the body
			// view to onText.
			body.setIF(this);
		}
	}

	/**
	 * 表示内容の更新
	 */
	@Override
	public void setActive(boolean active) {
		// キャッシュを取得
		Message cache = getCanvasView().chatCache.getItem(index);
		// When the cache has no entry for this index, cellData and the visible texts keep their
		// previous contents, and only the swipe offset below is reapplied.
		if(cache != null) {
			cellData.copyFrom(cache);

			//アイコン設定
			iconRef.get().iconUrl = cellData.icon;
			iconRef.get().setActive(active);

			// 名前
			TextView name = nameTextRef.get();
			name.setText(cellData.handle);

			// 本文
			{
				// 文字サイズと幅を指定して左寄せで描画する
				int size = getResources().getDimensionPixelSize(R.dimen.dp14);
				// The body is wrapped to the width limit supplied by the list, so every row breaks
				// its text at the same width.
				float w = ((PanelChatChat)getListView()).getBodyLimitW();
				bodyTextRef.get().setText(cellData.body, size, w, -1, KKTextView.Alignment.Left, true);
			}

			// System messages (any nonzero systemFlag) and a logged-out viewer get neither the
			// follow button nor the disclosure icon.
			if(cellData.systemFlag != 0 || !getChatController().accountManager.isLoggedIn()) {
				followButtonRef.get().setVisibility(GONE);
				disclosureIconRef.get().setVisibility(GONE);

			} else {
				// twitterIdがログイン中のユーザ＝自分のキャンバス
				boolean myPlayer = getCanvasView().canvasInfo.twitterId.equals(getChatController().accountManager.twitterId);

				// ボタンとアイコン
				if(!getChatController().accountManager.matchesId(cellData.uuid)) {
					// This branch covers messages from users other than the logged-in one; the
					// viewer's own messages fall through to the else branch and hide both
					// controls.
					followButtonRef.get().setVisibility(VISIBLE);
					// The follow list is keyed by user uuid, so a matching key switches the button
					// to the already-following image.
					if(getChatController().followList.containsKey(cellData.uuid)) {
						followButtonRef.get().setImageResource(R.mipmap.ic_follower);
					} else {
						followButtonRef.get().setImageResource(R.mipmap.ic_follow);
					}

					// 通報マークは自分のキャンバスの場合のみ出す
					if(myPlayer){
						disclosureIconRef.get().setVisibility(VISIBLE);
					}else {
						disclosureIconRef.get().setVisibility(GONE);
					}

				} else {
					followButtonRef.get().setVisibility(GONE);	// フォローボタン非表示
					disclosureIconRef.get().setVisibility(GONE);	// 通報ボタン非表示
				}
			}
		}

		// スワイプ状態を復元
		if(swiped) {
			// Cells are reused for different rows, so the offset is set from the flag every time.
			// With dp70 at 140px, a swiped cell sits at -140 and any other cell at 0.
			int w = getResources().getDimensionPixelSize(R.dimen.dp70);
			paneRef.get().setTranslationX(-w);
		} else {
			paneRef.get().setTranslationX(0);
		}
	}

	/**
	 * スライドアニメーション作成
	 */
	public ObjectAnimator createSlideAnimator(boolean swiped) {
		// swiped true animates the pane from 0 to -dp70 and false animates it from -dp70 back to
		// 0, over 200 ms. The swiped field itself is not changed here, so the caller must update
		// it to match.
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
	 * リセット
	 */
	@Override
	public void reset() {
		// Only the icon holds per-row state that needs clearing; the texts are overwritten on the
		// next setActive.
		iconRef.get().reset();
	}
}
