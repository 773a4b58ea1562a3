/*
 * Popup that edits drawing and device settings kept in Preferences. init looks up each switch and
 * seek bar, keeps it through a weak reference and attaches a listener that writes one key and
 * commits at once. onResume does the reverse and reads every key back into the controls. Three
 * boolean keys are stored as the negation of their switch, and the tilt seek bar is offset by 15,
 * so the save and load paths must change together. Closing by back key, close button or backdrop
 * calls onStart on the SelectionListener, while the reverse bar calls onEnd.
 */
package jp.co.telteno.kakooyo.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.lib.Preferences;

/**
 * 
 * キャンバス設定ポップアップ
 *
 */
public class CanvasSettingPopup extends PopupBase {
	
	/** 設定の通知先 */
	private WeakReference<SelectionListener> settingsRef;
	
	/** リバースボタン */
	private WeakReference<LinearLayout> reverseBarRef;

	/** 手ブレ補正スイッチ */
	private WeakReference<Switch> handShakeRef;
	
	/** 筆圧スイッチ */
	private WeakReference<Switch> pressRef;
	
	/** 筆圧補正シークバー */
	private WeakReference<SeekBar> pressHardRef;

	/** 傾き設定エリア */
	private WeakReference<LinearLayout> tiltAreaRef;

	/** 傾きスイッチ */
	private WeakReference<Switch> tiltRef;

	/** 傾きシークバー */
	private WeakReference<SeekBar> tiltAngleRef;

	/** サイドボタンスイッチ */
	private WeakReference<Switch> btnRef;
	
	/** ペンのみスイッチ */
	private WeakReference<Switch> onlyStylusRef;

	/** 回転ロックスイッチ */
	private WeakReference<Switch> lockRotRef;

	/** 回転補正スイッチ */
	private WeakReference<Switch> adjRotRef;
	
	/** ストローク表示スイッチ */
	private WeakReference<Switch> strokeToastRef;



	public CanvasSettingPopup(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}
	
	
	/**
	 * Returns null once the SelectionListener is collected; every close path and the isBusy check
	 * go through here.
	 */
	private SelectionListener getSettings() {
		return settingsRef.get();
	}
	
    @Override
    public void onBackKey() {
    	
    	getSettings().onStart();
    }
    
    
    /**
     * Must run before onResume because it sets every view reference that onResume dereferences,
     * and it ends by calling onResume itself to load the saved values.
     */
    public void init(ViewBase activity, SelectionListener settings) {
    	
    	super.attach(activity);
    	
    	popupType = PopupCtrl.PopupType.CanvasSetting;
    	settingsRef = new WeakReference<>(settings);
    	
    	((ImageButton)findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				getSettings().onStart();
			}
		});
    	
    	LinearLayout reverseBar = (LinearLayout)findViewById(R.id.reverse_bar);
    	reverseBarRef = new WeakReference<>(reverseBar);
    	
    	reverseBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The reverse bar is the only control that calls onEnd instead of onStart.
				getSettings().onEnd();
			}
		});
    	
    	Switch handShake = (Switch)findViewById(R.id.hand_shake_sw);
    	handShakeRef = new WeakReference<>(handShake);
    	
    	handShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				// Each listener writes its key and commits immediately, so a change persists
				// without any separate save step when the popup closes.
				Preferences.putBoolean(context, "CorrectHandShake", isChecked);
				Preferences.commit(context);
			}
		});
    	
    	Switch usePress = (Switch)findViewById(R.id.use_press_sw);
    	pressRef = new WeakReference<>(usePress);
    	
    	usePress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				// Stored inverted because the key records that pressure is disabled: an on switch
				// writes false, and onResume negates it back.
				Preferences.putBoolean(context, "DisStylusPress", !isChecked);
				Preferences.commit(context);
				
				SeekBar seek = pressHardRef.get();
				
				// The hardness seek bar is usable only while pressure is on, matching the enabled
				// state that onResume sets.
				seek.setEnabled(isChecked);
			}
		});
    	
    	SeekBar pressHard = (SeekBar)findViewById(R.id.press_hard_seek);
    	pressHardRef = new WeakReference<>(pressHard);

    	// Progress 0 to 100 is stored unchanged as StylusPressHardness, and the +0 below matches
    	// the +0 in onResume.
    	pressHard.setMax(100);
    	
    	pressHard.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				int value = seekBar.getProgress() + 0;
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putInt(context, "StylusPressHardness", value);
				Preferences.commit(context);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});

		// -----------------------------------
    	// 傾き

		LinearLayout tiltArea = (LinearLayout)findViewById(R.id.tilt_area);
    	tiltAreaRef = new WeakReference<>(tiltArea);

    	Switch useTilt = (Switch)findViewById(R.id.use_tilt_sw);
    	tiltRef = new WeakReference<>(useTilt);
    	
    	useTilt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putBoolean(context, "StylusTilt", isChecked);
				Preferences.commit(context);
				
				SeekBar seek = tiltAngleRef.get();
				
				seek.setEnabled(isChecked);
			}
		});

    	SeekBar tiltAngle = (SeekBar)findViewById(R.id.tilt_angle_seek);
    	tiltAngleRef = new WeakReference<>(tiltAngle);

    	// Progress 0 to 60 plus 15 gives a stored StylusTiltAngle of 15 to 75; for example,
    	// progress 30 saves 45.
    	tiltAngle.setMax(60);
    	
    	tiltAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				int value = seekBar.getProgress() + 15;
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putInt(context, "StylusTiltAngle", value);
				Preferences.commit(context);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
		});
    	
		// -----------------------------------
		// スタイラスボタン
    	
    	Switch useBtn = (Switch)findViewById(R.id.use_btn_sw);
    	btnRef = new WeakReference<>(useBtn);
    	
    	useBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				// Inverted like DisStylusPress, so an on switch stores false.
				Preferences.putBoolean(context, "DisStylusBtn", !isChecked);
				Preferences.commit(context);
			}
		});
    	
    	// -----------------------------------

    	Switch onlyStylus = (Switch)findViewById(R.id.only_stylus_sw);
    	onlyStylusRef = new WeakReference<>(onlyStylus);
    	
    	onlyStylus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putBoolean(context, "DrawOnlyStylus", isChecked);
				Preferences.commit(context);
			}
		});

    	// -----------------------------------

    	Switch lockRot = (Switch)findViewById(R.id.lock_rot_sw);
    	lockRotRef = new WeakReference<>(lockRot);
    	
    	lockRot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putBoolean(context, "LockRotate", isChecked);
				Preferences.commit(context);
				
				// Besides saving the value, the orientation lock is applied at once through the
				// app context.
				getAppContext().lockOrientation(isChecked);
			}
		});
    	
    	// -----------------------------------

    	Switch adjRot = (Switch)findViewById(R.id.adj_rot_sw);
    	adjRotRef = new WeakReference<>(adjRot);
    	
    	adjRot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				// Also stored inverted: an on switch writes AdjustRotate as false, and onResume
				// negates it when reading.
				Preferences.putBoolean(context, "AdjustRotate", !isChecked);
				Preferences.commit(context);
			}
		});
    	
    	// -----------------------------------

    	Switch strokeToast = (Switch)findViewById(R.id.show_strk_toast_sw);
    	strokeToastRef = new WeakReference<>(strokeToast);
    	
    	strokeToast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// 設定を保存する
				Context context = getActivity().getApplicationContext();
				Preferences.putBoolean(context, "ShowStrokeToast", isChecked);
				Preferences.commit(context);
			}
		});
    	
    	if (!getActivity().isPad) {
    		
    		// The two rotation rows are removed from layout on non-pad devices, but their switches
    		// are still bound and loaded in onResume.
    		findViewById(R.id.lock_rot_item).setVisibility(View.GONE);
    		findViewById(R.id.adj_rot_item).setVisibility(View.GONE);
    	}
    	
    	if (!getSettings().isBusy()) {
    		
    		// Hidden when isBusy returns false at init time; onResume does not repeat this check.
    		findViewById(R.id.show_strk_toast).setVisibility(View.GONE);
    	}
    	
    	// Listeners are already attached here, so each setChecked in onResume that changes a
    	// switch fires its listener, which writes the same value back and commits.
    	onResume();
    }
    
    @Override
    public void onBackdropTap() {
    	
    	getSettings().onStart();
    }
    
    /**
     * Reads every setting from Preferences into the controls; it is also called at the end of
     * init.
     */
    @Override
    public void onResume() {
    	
    	Context context = getActivity().getApplicationContext();
    	
    	boolean handShak = Preferences.getBoolean(context, "CorrectHandShake");
    	handShakeRef.get().setChecked(handShak);
    	
    	// Negated because the key stores the disabled state; the hardness seek bar's enabled state
    	// then follows the switch.
    	boolean press = !Preferences.getBoolean(context, "DisStylusPress");
    	pressRef.get().setChecked(press);
    	
    	int hard = Preferences.getInt(context, "StylusPressHardness");
    	// setProgress does not call onStopTrackingTouch, so loading the value does not rewrite the
    	// hardness key.
    	pressHardRef.get().setProgress(hard + 0);
    	pressHardRef.get().setEnabled(press);

		// Cintiq 13 HDの場合のみ表示
		if (getActivity().deviceName != null && getActivity().deviceName.equals("CintiqCompanionHybrid13HD")) {

			// Reached only when deviceName equals the single model string above, so tilt values
			// are loaded only for that device.
			boolean tilt = Preferences.getBoolean(context, "StylusTilt");
			tiltRef.get().setChecked(tilt);

			int tiltAngle = Preferences.getInt(context, "StylusTiltAngle");
			// Reverses the +15 offset: a stored angle of 45 shows as progress 30. A stored value
			// below 15 gives negative progress, which SeekBar clamps to 0.
			tiltAngleRef.get().setProgress(tiltAngle - 15);
			tiltAngleRef.get().setEnabled(tilt);
		} else {
			// Any other device, including one with a null deviceName, loses the whole tilt area,
			// and its switch and seek bar are never loaded.
			tiltAreaRef.get().setVisibility(View.GONE);
		}

    	boolean btn = !Preferences.getBoolean(context, "DisStylusBtn");
    	btnRef.get().setChecked(btn);
    	
    	boolean onlyStylus = Preferences.getBoolean(context, "DrawOnlyStylus");
    	onlyStylusRef.get().setChecked(onlyStylus);

    	boolean lockRot = Preferences.getBoolean(context, "LockRotate");
    	lockRotRef.get().setChecked(lockRot);
    	
    	// Negated the same way the listener inverts it on save, so the switch shows the value the
    	// user set.
    	boolean adjRot = !Preferences.getBoolean(context, "AdjustRotate");
    	adjRotRef.get().setChecked(adjRot);
    	
    	boolean strokeToast = Preferences.getBoolean(context, "ShowStrokeToast");
    	strokeToastRef.get().setChecked(strokeToast);
    }
}
