/*
 * Builds the popup that starts a new online canvas: show wires the close, join-mode, tag and start
 * controls, then applies optional arguments from a PropertyBag (title, entry count, a lock on that
 * count, extra tags, tweet flag, hiding the mutual-follow area) and finally seeds the tag table.
 * The chosen join mode lives in joinMode and is mirrored by which join row shows its check mark.
 * The start button gathers the title, joinMode.count, the tag names and both check boxes, and
 * passes them with the stored canvas and user info to the controller's onLaunch. Tag add and
 * remove events go on to the controller, and both the close button and the back key call onSync.
 * Views are held through weak references that show fills, so the click handlers and destroy rely
 * on show having run.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.JsonStore;
import jp.co.telteno.kakooyo.model.StateRecord;
import jp.co.telteno.kakooyo.model.StringPair;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.popup.tagtable.TagTableListener;

public class OnlineCanvasNewPopup extends PopupBase implements TagTableListener {
	
	/**
	 * count is the entry number sent to onLaunch. The declaration order Trio, Combi, Solo must
	 * match the order in which show adds rows to joinLayouts, because setJoinMode and
	 * disableJoinOption index that list by ordinal. For example, Combi has ordinal 1, so it maps
	 * to the combi_join row and sends 2.
	 */
	private enum JoinMode {
		Trio(3), Combi(2), Solo(1);
		public int count;
		JoinMode(int count) {
			this.count = count;
		}
	};
	
	private WeakReference<TagListener> controller;
	private WeakReference<ImageButton> closeButton;
	private WeakReference<EditText> titleEdit;
	private WeakReference<TagTable> tagTable;
	private WeakReference<Button> startButton;
	private WeakReference<CheckBox> tweetCheckBox;
	private WeakReference<CheckBox> mutualFollowCheckBox;
	private JsonStore canvasInfo;
	private StateRecord userInfo;
	private List<WeakReference<LinearLayout>> joinLayouts = new ArrayList<>();
	/**
	 * Starts as Trio, matching show, which makes only the trio row's check visible at first.
	 */
	private JoinMode joinMode = JoinMode.Trio;

	public OnlineCanvasNewPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Shows the check image only on the row at mode.ordinal() and hides it on the others.
	 * INVISIBLE keeps each row's layout space. Nothing happens when mode is already current, so
	 * setting Trio right after show changes nothing.
	 */
	private void setJoinMode(JoinMode mode) {
		if (this.joinMode != mode) {
			for (int i = 0; i < this.joinLayouts.size(); i++) {
				LinearLayout join = this.joinLayouts.get(i).get();
				ImageView joinCheck = (ImageView) join.findViewById(R.id.join_check);
				if (i == mode.ordinal()) {
					joinCheck.setVisibility(VISIBLE);
				} else {
					joinCheck.setVisibility(INVISIBLE);
				}
			}
			this.joinMode = mode;
		}
	}
	
	/**
	 * Dims the row to half opacity and drops its click listener, so that row can no longer call
	 * setJoinMode. It needs joinLayouts to be filled already.
	 */
	private void disableJoinOption(JoinMode mode) {
		LinearLayout join = this.joinLayouts.get(mode.ordinal()).get();
		join.setAlpha(0.5f);
		join.setOnClickListener(null);
		join.setEnabled(false);
	}
	
	private TagListener getController() {
		return this.controller.get();
	}
	
	/**
	 * argsInfo may be null; then the join mode stays Trio and the tag table gets only the device
	 * tag.
	 */
	public void show(ViewBase view, TagListener controller, PropertyBag argsInfo, JsonStore canvasInfo, StateRecord userInfo) {     
		super.attach(view);
		this.popupType = PopupCtrl.PopupType.NewOnlineCanvas;
		this.controller = new WeakReference<>(controller);
		this.canvasInfo = canvasInfo;
		this.userInfo = userInfo;
		
		ImageButton c = (ImageButton) this.findViewById(R.id.close_btn);
		this.closeButton = new WeakReference<ImageButton>(c);
		c.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getController().onSync();
			}
		});
		
		EditText titleEdit = (EditText) this.findViewById(R.id.title_edit);
		this.titleEdit = new WeakReference<EditText>(titleEdit);
		
		LinearLayout joinLayout1 = (LinearLayout) this.findViewById(R.id.torio_join);
		((TextView)joinLayout1.findViewById(R.id.join_text)).setText(R.string.label_join_trio);
		((ImageView)joinLayout1.findViewById(R.id.join_check)).setVisibility(VISIBLE);
		((TextView)joinLayout1.findViewById(R.id.layer_num_text)).setText(String.valueOf(getAppContext().getDrawPriority(CanvasView.CanvasMode.DrawLive, null, 3)));
		joinLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setJoinMode(JoinMode.Trio);
			}
		});
		this.joinLayouts.add(new WeakReference<LinearLayout>(joinLayout1));
		
		LinearLayout joinLayout2 = (LinearLayout) this.findViewById(R.id.combi_join);
		((TextView)joinLayout2.findViewById(R.id.join_text)).setText(R.string.label_join_combi);
		((ImageView)joinLayout2.findViewById(R.id.join_check)).setVisibility(INVISIBLE);
		((TextView)joinLayout2.findViewById(R.id.layer_num_text)).setText(String.valueOf(getAppContext().getDrawPriority(CanvasView.CanvasMode.DrawLive, null, 2)));
		joinLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setJoinMode(JoinMode.Combi);
			}
		});
		this.joinLayouts.add(new WeakReference<LinearLayout>(joinLayout2));
		
		LinearLayout joinLayout3 = (LinearLayout) this.findViewById(R.id.solo_join);
		((TextView)joinLayout3.findViewById(R.id.join_text)).setText(R.string.label_join_solo);
		((ImageView)joinLayout3.findViewById(R.id.join_check)).setVisibility(INVISIBLE);
		((TextView)joinLayout3.findViewById(R.id.layer_num_text)).setText(String.valueOf(getAppContext().getDrawPriority(CanvasView.CanvasMode.DrawLive, null, 1)));
		joinLayout3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setJoinMode(JoinMode.Solo);
			}
		});
		this.joinLayouts.add(new WeakReference<LinearLayout>(joinLayout3));

		TagTable tagTable = (TagTable) this.findViewById(R.id.tag_tbl);
		this.tagTable = new WeakReference<TagTable>(tagTable);
		// The 5 passed here is the same number used below as the cap on initial tags.
		tagTable.init(view, this, 5, true, true, false);
		
		Button startBtn = (Button) this.findViewById(R.id.start_btn);
		this.startButton = new WeakReference<Button>(startBtn);
		startBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg) {
				// Widget state is read at click time, so edits made after show are included. The
				// check boxes are looked up later in show, but that still happens before any click
				// can arrive.
				String title = OnlineCanvasNewPopup.this.titleEdit.get().getText().toString();
				int entryNum = joinMode.count;
				String[] tagList = OnlineCanvasNewPopup.this.tagTable.get().getTagNames();
				boolean withTweet = tweetCheckBox.get().isChecked();
				boolean withMutualFollow = mutualFollowCheckBox.get().isChecked();
				getController().onLaunch(title, entryNum, tagList, withTweet, OnlineCanvasNewPopup.this.canvasInfo, OnlineCanvasNewPopup.this.userInfo, withMutualFollow);
			}
		});

		CheckBox tweetCheckBox = (CheckBox) this.findViewById(R.id.tweet_cb);
		this.tweetCheckBox = new WeakReference<CheckBox>(tweetCheckBox);

		CheckBox followCheckBox = (CheckBox) this.findViewById(R.id.mutual_follow_cb);
		this.mutualFollowCheckBox = new WeakReference<CheckBox>(followCheckBox);

		// The first tag always names the device kind (pad or phone label), paired with the
		// account's twitterId, so it uses one of the five tag slots.
		List<StringPair> initTags = new ArrayList<StringPair>();
		StringPair deviceTag = new StringPair();
		deviceTag.first = (this.getActivity().isPad) ? this.getResources().getString(R.string.label_pad) : this.getResources().getString(R.string.label_phone);
		deviceTag.second = this.getAppContext().accountManager.twitterId;
		initTags.add(deviceTag);
		
		if (argsInfo != null) {
			if (argsInfo.contains("title")) {
				this.titleEdit.get().setText((String)argsInfo.getString("title"));
			}
			if (argsInfo.contains("entry_num")) {
				int num = (int)argsInfo.getInt("entry_num");
				// Values other than 3, 2 and 1 match no case and leave the mode at Trio.
				switch (num) {
				case 3:
					this.setJoinMode(JoinMode.Trio);
					break;
				case 2:
					this.setJoinMode(JoinMode.Combi);
					break;
				case 1:
					this.setJoinMode(JoinMode.Solo);
					break;
				}
				// When the entry count is fixed, the other join options are locked
				if (argsInfo.contains("fix_entry_num")) {
					// Only a value of 1 locks the choice; any other value leaves all three rows
					// clickable.
					if(argsInfo.getInt("fix_entry_num") == 1) {
						switch (num) {
						case 3:
							this.disableJoinOption(JoinMode.Solo);
							this.disableJoinOption(JoinMode.Combi);
							break;
						case 2:
							this.disableJoinOption(JoinMode.Solo);
							this.disableJoinOption(JoinMode.Trio);
							break;
						case 1:
							this.disableJoinOption(JoinMode.Combi);
							this.disableJoinOption(JoinMode.Trio);
							break;
						}
					}
				}
			}
			if (argsInfo.contains("tags")) {
				String[] tags = (String[])argsInfo.get("tags");
				if (tags != null) {
					for (int i = 0; i < tags.length; i++) {
						// The cap counts the device tag, so at most four passed tags are kept.
						// Null entries are skipped and take no slot; with six non-null tags, only
						// the first four are added.
						if (initTags.size() >= 5) {
							break;
						}
						if (tags[i] != null) {
							StringPair tag = new StringPair();
							tag.first = tags[i];
							tag.second = this.getAppContext().accountManager.twitterId;
							initTags.add(tag);
						}
					}
				}
			}
			if (argsInfo.contains("with_tweet")) {
				this.tweetCheckBox.get().setChecked(argsInfo.getBoolean("with_tweet"));
			}
			// Only the area's visibility changes; the check box itself remains and its state is
			// still read when start is pressed.
			if(argsInfo.contains("disable_mutual_follow") && argsInfo.getBoolean("disable_mutual_follow")){
				findViewById(R.id.mutual_follow_area).setVisibility(View.GONE);
			}


		}
		// Tags are added only after all arguments are processed, so the table receives the device
		// tag and the passed tags together.
		tagTable.addTags(initTags);
	}

	/**
	 * The current tag table goes with the tag, so the controller can act on the table itself.
	 */
	@Override
	public void onAddTag(String tag) {
		TagTable tagTable = this.tagTable.get();
		this.getController().onAddTag(tagTable, tag);
	}
	
	@Override
	public void onRemoveTag(String tag) {
		TagTable tagTable = this.tagTable.get();
		this.getController().onRemoveTag(tagTable, tag);
	}
	
	@Override
	public void onSelectTag(String tag) {
	}

	@Override 
	public void destroy() {
		// The tag table is torn down before the base destroy recycles this view tree.
		Utils.logMessage("NewOnlineCanvasPopup", "destroy");
		this.tagTable.get().destroy();
		this.canvasInfo = null;
		super.destroy();
	}

	@Override
	public void onBackKey() {
		this.getController().onSync();
	}
}
