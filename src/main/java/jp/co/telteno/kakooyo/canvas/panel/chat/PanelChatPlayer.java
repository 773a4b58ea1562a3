/*
 * Builds and animates the chat panel's player list as a stack of PanelChatPlayerCell views inside
 * a FrameLayout pane, placing each cell by its translation. attachPanel must run first, because
 * every other method reaches the panel, controller and pane through the references it sets.
 * refreshPlayerList and toggleCellSelection are polled state machines that share the step counter.
 * The caller keeps calling one of them until it returns true: step 0 posts the first phase to the
 * activity handler, and that phase or its animation end moves step to 2. Step 2 posts the second
 * phase, which moves step to 4, and the call at step 4 resets it to 0. Because the counter is
 * shared, one sequence must finish before the other starts. Rebuilding the list reuses cells whose
 * description matches, and only newly created cells slide in.
 */
package jp.co.telteno.kakooyo.canvas.panel.chat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.AppRoot;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.AnimationEndCallback;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.ItemInfo;

/**
 * プレイヤーリスト
 *
 */
public class PanelChatPlayer extends LinearLayout {
	/**
	 * Weak references to the panel and pane; every helper dereferences them, so attachPanel must
	 * be called first.
	 */
	private WeakReference<PanelChat> chatRef;
	private WeakReference<FrameLayout> paneRef;
	/**
	 * Cells in display order. refreshPlayerList stacks them top to bottom in this order, so the
	 * order decides each cell's vertical offset.
	 */
	private List<WeakReference<PanelChatPlayerCell>> cells = new ArrayList<>();	// 列

	public PanelChatPlayer(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public PanelChat getChatPanel() {
		return chatRef.get();
	}

	/**
	 * 追加
	 * @param cells 再利用可能リスト
	 * @param data セルのデータ
	 */
	private void addOrReuseCell(List<WeakReference<PanelChatPlayerCell>> cells, ItemInfo data) {
		// 100件まで
		if(this.cells.size() >= 100) {
			// Once 100 cells are shown, further players are dropped silently. Any matching reuse
			// cell then stays in the pool and is removed from the pane later.
			return;
		}
		// 再利用可能なセルを探す
		int index = -1;
		// The parameter cells is the reuse pool, which shadows the field, while this.cells is the
		// list being rebuilt. The first pooled cell with the same description (user id) is taken.
		for(int ii=0;ii<cells.size(); ii++) {
			if(cells.get(ii).get().cellData.description.equals(data.description)) {
				index = ii;
				break;
			}
		}
		if(index == -1) {
			// 足りないので追加
			PanelChatPlayerCell cell = (PanelChatPlayerCell)getChatController().getActivity().getLayoutInflater().inflate(R.layout.panel_chat_player_cell, null);
			cell.bind(chatRef.get(), data);
			cell.needsAnimation = true;		// 新規追加された場合はアニメーションする
			this.cells.add(new WeakReference<>(cell));
			paneRef.get().addView(cell);
			cell.refresh();
		} else {
			// 存在
			PanelChatPlayerCell cell = cells.get(index).get();
			// A reused cell keeps its view and its swipe state but takes the new data. Removing it
			// from the pool keeps it from being deleted at the end of refreshPlayerList.
			cell.cellData.copyFrom(data);
			cell.refresh();
			this.cells.add(new WeakReference<>(cell));
			cells.remove(index);
		}
	}

	/**
	 * 初期化
	 */
	public void attachPanel(PanelChat panel) {
		chatRef = new WeakReference<>(panel);

		{
			FrameLayout pane = (FrameLayout)findViewById(R.id.pane);
			paneRef = new WeakReference<FrameLayout>(pane);
		}
	}


	/**
	 * Phase counter shared by toggleCellSelection and refreshPlayerList. Values 1 and 3 mean
	 * posted work or animations are still running, and 4 means the sequence is done.
	 */
	private int step = 0;

	/**
	 * プレイヤーリストセレクト
	 * @param uuid 開閉するセルのユーザID
	 */
	public boolean toggleCellSelection(String uuid) {
		// Calls at steps 1 and 3 do nothing and return false, so polling while an animation runs
		// is harmless.
		switch(step) {
		case 0:
			step++;
			new PostedCallback().postCallback(getChatController().getActivity().handler, new CallbackHolder(uuid) {
				@Override
				public void handle(Object arg) {
					String uuid = (String)arg;
					List<Animator> anims = new ArrayList<>();
					// The cell whose description equals uuid flips its swipe state, and every
					// other open cell is closed, so all the panes animate together.
					for(int ii = 0; ii< cells.size(); ii++) {
						PanelChatPlayerCell cell = cells.get(ii).get();
						ObjectAnimator anim = null;
						if(cell.cellData.description.equals(uuid)) {
							cell.swiped = !cell.swiped;
							anim = cell.createSlideAnimator(cell.swiped);
							cell.needsAnimation = true;
						} else if(cell.swiped) {
							cell.swiped = false;
							anim = cell.createSlideAnimator(cell.swiped);
							cell.needsAnimation = true;
						}
						if(anim != null) {
							anims.add(anim);
						}
					}
					// With nothing to animate, the step advances at once so the next poll can run
					// phase two.
					if(anims.size() == 0) {
						step++;
						return;
					}
					// All the animators last 200 ms and are played together, so the end of the
					// first one marks the end of the whole set.
					anims.get(0).addListener(new AnimationEndCallback(null) {
						@Override
						public void onAnimationFinished(Animator animator, Object arg) {
							step++;
						}
					});
					AnimatorSet animSet = new AnimatorSet();
					animSet.playTogether(anims);
					animSet.start();
				}
			});
			break;
		case 1:
			break;
		case 2:
			step++;
			new PostedCallback().postCallback(getChatController().getActivity().handler, new CallbackHolder(uuid) {
				@Override
				public void handle(Object arg) {
					// Phase two reapplies refresh to every cell touched in phase one, which
					// re-derives its buttons and snaps the pane to the offset its swiped flag
					// implies, then clears the flag.
					for(int ii = 0; ii< cells.size(); ii++) {
						PanelChatPlayerCell cell = cells.get(ii).get();
						if(cell.needsAnimation) {
							cell.refresh();
							cell.needsAnimation = false;
						}
					}
					step++;
				}
			});
			break;
		case 3:
			break;
		case 4:
			// Resetting to 0 here lets the next call start a new sequence.
			step = 0;
			return true;
		}
		return false;
	}

	public CanvasView getCanvasView() {
		return getChatPanel().getCanvas2();
	}
	public AppRoot getChatController() {
		return getCanvasView().getBaseManager();
	}

	public void reset() {
		clearCells();
	}

	/**
	 * The pane's child views are recycled and the list emptied; step is left unchanged.
	 */
	public void clearCells() {
		// 子要素を削除
		Utils.recycleView(paneRef.get());
		cells.clear();
	}

	/**
	 * 更新
	 */
	public void refreshCells() {
		for(int ii=0; ii<cells.size(); ii++) {
			PanelChatPlayerCell cell = cells.get(ii).get();
			cell.refresh();
		}
	}

	/**
	 * プレイヤーリスト更新
	 */
	public boolean refreshPlayerList() {
		switch(step) {
		case 0:
			step++;
			new PostedCallback().postCallback(getChatController().getActivity().handler, new CallbackHolder(null) {
				@Override
				public void handle(Object arg) {
					CanvasInfo info = getCanvasView().canvasInfo;

					// セルの再利用用リスト
					List<WeakReference<PanelChatPlayerCell>> reuseCells = new ArrayList<>(cells);
					// The current cells are first copied into the reuse pool and the list is
					// cleared, so it can be rebuilt from the canvas players in the new order.
					cells.clear();

					// まずキャンバスの作成者を追加
					{
						// The canvas creator, when found among the players, is always the first
						// row.
						ItemInfo myCharactor = info.findPlayer(info.twitterId);
						if(myCharactor != null) {
							addOrReuseCell(reuseCells, myCharactor);
						}
					}

					for(int ii=0; ii<info.players.size(); ++ii) {
						// Players with order 1 come next, in list order, with the creator skipped
						// so it is not added twice.
						ItemInfo cellData = info.players.get(ii);
						// order が 1 かつ作成者ではない場合追加
						if( cellData.order == 1 && !cellData.description.equals(info.twitterId) ) {
							addOrReuseCell(reuseCells, cellData);
						}
					}

					// Only when the logged-in user owns the canvas are order 0 players added too,
					// walking the list from the end so the last entry comes first.
					if(getChatController().accountManager.matchesId(getCanvasView().canvasInfo.twitterId)) {
						// 自分のキャンバスの場合は order が 0 のプレイヤーも逆順で追加
						for(int ii=info.players.size()-1; ii>=0; --ii) {
							ItemInfo cellData = info.players.get(ii);
							if( cellData.order == 0 && !cellData.description.equals(info.twitterId)) {
								addOrReuseCell(reuseCells, cellData);
							}
						}
					}

					// 再利用されなかったセルを削除
					for(int ii=0; ii< reuseCells.size(); ++ii){
						// Cells still in the pool matched no current player, so their views leave
						// the pane.
						PanelChatPlayerCell cell = reuseCells.get(ii).get();
						paneRef.get().removeView(cell);
					}
					reuseCells.clear();

					// レイアウトを再調整する
					List<Animator> anims = new ArrayList<>();
					// Rows are stacked by adding each assumed height to offset. For example, with
					// dp44 at 88px and dp1 at 2px each row is 90px, so the third row sits at 180.
					// New cells are laid out at (pane width, offset) and slide in later. Existing
					// cells animate their translationY from the old offset to the new one only
					// when it changed.
					int w = paneRef.get().getWidth();
					int offset = 0;
					for(int ii=0; ii<cells.size(); ii++) {
						PanelChatPlayerCell cell = cells.get(ii).get();
						int h = cell.getAssumedHeight();
						if(cell.needsAnimation) {
							Utils.applyLayout(cell, new FloatSize(w, h), new FloatPoint(w, offset));
						} else {
							float oldY = cell.getTranslationY();
							if(oldY != offset) {
								ObjectAnimator anim = ObjectAnimator.ofFloat(cell, "translationY", oldY, offset);
								anim.setDuration(200);
								anims.add(anim);
							}
						}
						offset += h;
					}

					if(anims.size() == 0) {
						step++;
					} else {
						anims.get(0).addListener(new AnimationEndCallback(null) {
							@Override
							public void onAnimationFinished(Animator animator, Object arg) {
								step++;
							}
						});
						AnimatorSet animSet = new AnimatorSet();
						animSet.playTogether(anims);
						animSet.start();
					}

					// サイズ調整
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset);
					// The pane is resized to the summed row height so the parent LinearLayout
					// gives it exactly the stack's height.
					paneRef.get().setLayoutParams(params);
				}
			});
			break;
		case 1:
			break;
		case 2:
			step++;
			new PostedCallback().postCallback(getChatController().getActivity().handler, new CallbackHolder(null) {
				@Override
				public void handle(Object arg) {
					List<Animator> anims = new ArrayList<>();
					for(int ii=0; ii< cells.size(); ii++) {
						PanelChatPlayerCell cell = cells.get(ii).get();
						if(cell.needsAnimation) {
							// Phase two slides every newly added cell from its current
							// translationX to 0 and clears its flag, so later refreshes don't
							// animate it again.
							ObjectAnimator anim = ObjectAnimator.ofFloat(cell, "translationX", cell.getTranslationX(), 0);
							anim.setDuration(200);
							anims.add(anim);
							cell.needsAnimation = false;
						}
					}
					if(anims.size() == 0) {
						step++;
						return;
					}
					anims.get(0).addListener(new AnimationEndCallback(null) {
						@Override
						public void onAnimationFinished(Animator animator, Object arg) {
							step++;
						}
					});
					AnimatorSet animSet = new AnimatorSet();
					animSet.playTogether(anims);
					animSet.start();
				}
			});
			break;
		case 3:
			break;
		case 4:
			step = 0;
			return true;
		}
		return false;
	}
}
