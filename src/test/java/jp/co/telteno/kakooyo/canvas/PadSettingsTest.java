/*
 * Opens a new local canvas on a tablet-sized screen under a set device name and walks its settings
 * popup: the rotation-lock switch must request portrait and release it, the tilt switch must
 * enable the angle bar, and a drag to the bar's end must store 75. It then checks that closing the
 * popup keeps the lock, that a stylus stroke picks up the tilt values, and that a canvas rebuilt
 * from the same Intent starts locked.
 */
package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.DrawingTest.openNewLocalCanvas;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.line;
import static jp.co.telteno.kakooyo.canvas.ToolsTest.path;
import static jp.co.telteno.kakooyo.canvas.CanvasSettingsTest.closeSettings;
import static jp.co.telteno.kakooyo.canvas.CanvasSettingsTest.openSettings;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import jp.co.telteno.kakooyo.CanvasActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.start.StandIn;

/** The canvas settings only a tablet shows (rotation lock) and only the pen display it names shows (tilt). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class PadSettingsTest {
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void rotationLockAndTiltAreKeptAndApplied() throws Exception {
		// Set before the canvas opens, so the name is in place when the canvas and its settings
		// are built.
		ShadowBuild.setDevice("CintiqCompanionHybrid13HD");
		DrawCanvasView view = openNewLocalCanvas();
		Activity canvas = view.getActivity();
		Context app = canvas.getApplicationContext();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, canvas.getRequestedOrientation());

		openSettings(view);
		Switch lock = (Switch) canvas.findViewById(R.id.lock_rot_sw), tilt = (Switch) canvas.findViewById(R.id.use_tilt_sw);
		SeekBar angle = (SeekBar) canvas.findViewById(R.id.tilt_angle_seek);
		assertTrue(lock.isShown() && tilt.isShown());
		assertFalse(lock.isChecked() || tilt.isChecked() || angle.isEnabled());
		// Progress counts from 15 degrees, so a 45-degree default reads as 30.
		assertEquals(45 - 15, angle.getProgress());
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, canvas.getRequestedOrientation());
		// Each click flips the request, so the third click below leaves the lock on for the rest
		// of the test.
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, canvas.getRequestedOrientation());
		lock.performClick();
		tilt.performClick();
		assertTrue(angle.isEnabled());
		long t = SystemClock.uptimeMillis();
		// Pressing and releasing at the bar's last pixel moves it to its top, which the preference
		// stores as 75 degrees.
		angle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, angle.getWidth() - 1, angle.getHeight() / 2f, 0));
		angle.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, angle.getWidth() - 1, angle.getHeight() / 2f, 0));
		assertEquals(75, Preferences.getInt(app, "StylusTiltAngle"));
		closeSettings(view);
		assertEquals("the lock outlasts the popup", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, canvas.getRequestedOrientation());
		// A stylus stroke reads the tilt settings.
		path(view, MotionEvent.TOOL_TYPE_STYLUS, 0, 1, line(300, 400, 500, 400));
		assertTrue(view.stylusTilt);
		assertEquals(75, view.stylusTiltAngle);

		// The canvas opened again (with the Intent the main screen built) opens locked.
		canvas.finish();
		// Rebuilding from the finished activity's own Intent acts as a fresh launch, and the wait
		// lets the canvas finish loading before its orientation is read.
		DrawCanvasView again = (DrawCanvasView) Robolectric.buildActivity(CanvasActivity.class, canvas.getIntent()).setup().get().findViewById(R.id.canvas_view);
		assertTrue(idleUntil(() -> again.findViewById(R.id.panel_ctrl).isShown() && !again.hasPendingWork()));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getActivity().getRequestedOrientation());
	}
}
