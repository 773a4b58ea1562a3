package jp.co.telteno.kakooyo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.telteno.kakooyo.MainActivity;
import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.StartActivity;
import jp.co.telteno.kakooyo.ViewBase;
import jp.co.telteno.kakooyo.popup.PopupCtrl;
import standin.StandInServer;

/**
 * Starts the program as its host does: the stand-in server, StartActivity under Robolectric, the
 * looper run until MainActivity's main view is up; saves target/start-screen.png and prints the
 * visible views. Not a test (surefire's name patterns skip it), run by
 * mvn -ntp test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	/** Idles the main looper, its clock going on with short sleeps for the app's own threads, until done holds or 20 s pass. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() / 1000000 + 20000; System.nanoTime() / 1000000 < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) return true;
		}
		return false;
	}

	/** StartActivity launched, then the activity it starts, with its Intent, as the host would; back when the consent or a page shows. */
	public static MainActivity startMain() throws InterruptedException {
		// The device: storage mounted (Robolectric's default is "removed") with 1 GB free.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent[] next = new Intent[1];
		if (!idleUntil(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null)) throw new AssertionError("StartActivity started nothing");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		idleUntil(() -> popupsIdle(main) && shown(main, R.id.tuto_pane) || shown(main, R.id.main_page_online) && !main.viewRef.get().hasPendingWork());
		return main;
	}

	/** No popup opening, closing or changing: a popup takes presses. */
	public static boolean popupsIdle(MainActivity main) {
		ViewBase view = main.viewRef.get();
		return !view.getPopupManager().isBusy() && !((PopupCtrl) main.findViewById(R.id.pp_ctrl)).hasPendingTasks();
	}

	public static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	/** A finger's tap on the window, in the middle of v: whatever lies over v takes it first. */
	public static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The activity's visible views, one a line: class, id, text, size. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("SCREEN " + a.getClass().getSimpleName() + "\n");
		dump(a.getWindow().getDecorView(), "", sb);
		return sb.toString();
	}

	private static void dump(View v, String indent, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		sb.append(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0) try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception e) { }
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
		sb.append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
	}

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
		try {
			MainActivity main = startMain();
			View decor = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(screen(main) + "picture: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
