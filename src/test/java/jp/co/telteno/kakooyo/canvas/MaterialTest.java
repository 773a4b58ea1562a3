package jp.co.telteno.kakooyo.canvas;

import static jp.co.telteno.kakooyo.canvas.BrushTest.idle;
import static jp.co.telteno.kakooyo.canvas.BrushTest.onScreen;
import static jp.co.telteno.kakooyo.canvas.BrushTest.slide;
import static jp.co.telteno.kakooyo.canvas.BrushTest.touch;
import static jp.co.telteno.kakooyo.start.StartProgram.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.canvas.CanvasView.EditTarget;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl.PanelType;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterialList;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.model.MaterialLoader.Category;
import jp.co.telteno.kakooyo.model.StampItem;
import jp.co.telteno.kakooyo.start.StandIn;

/** The material panel of a new local canvas: its categories, a material dragged onto the canvas and set with the place modal and handles, a gallery picture placed, and materials added from the gallery and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialTest {
	/** The document the picker hands back (its media-documents form, which the app resolves for the picture's orientation). */
	private static final Uri PICKED = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
	@Rule public final StandIn standIn = new StandIn();

	@Test
	public void aMaterialIsDraggedOnMovedTurnedFadedAndCommittedAndAPictureIsPlaced() throws Exception {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		PanelMaterial panel = (PanelMaterial) view.getPanelCtrl().findPanel(PanelType.Material);
		Layer layer = view.sheets.getActiveSheet().getCurrentLayer();
		DrawingTest.press(view, R.id.material_btn);
		idle(view);
		// Each category lists its preset; the back button returns to the categories.
		int[] cells = { R.id.effect_cell, R.id.bg_cell, R.id.item_cell };
		Category[] categories = { Category.Effect, Category.Background, Category.Accessory };
		PanelMaterialList list = null;
		for (int i = 0; i < cells.length; i++) {
			list = open(view, cells[i], categories[i]);
			assertEquals(1, list.materials.size());
			if (i < cells.length - 1) {
				assertTrue(list.findViewById(R.id.back_btn).performClick());
				idle(view);
			}
		}

		// A material pulled left out of the list but dropped over the panel is not placed; one dragged onto the canvas is.
		View cell = list.getGrid().cells.get(0).get();
		for (float x : new float[] { panel.getTranslationX() + 4, 40 }) {
			int[] at = onScreen(cell);
			touch(cell, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
			for (int i = 1; i <= 5; i++) {
				touch(cell, MotionEvent.ACTION_MOVE, at[0] + 10 + (x - at[0] - 10) * i / 5, at[1] + 10 + i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			assertTrue(panel.materialOpen);
			touch(cell, MotionEvent.ACTION_UP, x, at[1] + 15);
			idle(view);
			if (x > 40) assertEquals(EditTarget.None, view.editTarget);
		}
		assertEquals(EditTarget.TranscriptionMaterial, view.editTarget);
		StampItem stamp = view.selectionHandles.selection;
		assertTrue(view.findViewById(R.id.done_btn).isShown());

		// The place modal turns it by 45 degrees and sets its alpha; a drag on its body moves it.
		assertTrue(view.findViewById(R.id.rot_plus_btn).performClick());
		assertEquals(45, stamp.left);
		slide(view.findViewById(R.id.alpha_sldr), 0.5f, 0.5f);
		int alpha = stamp.alpha;
		assertTrue(alpha > 64 && alpha < 192);
		FloatRect before = new FloatRect(stamp.bounds);
		FloatRect onView = new FloatRect(stamp.bounds);
		view.canvasToViewRect(onView);
		float x = onView.left + onView.width / 2, y = onView.top + onView.height / 2;
		// The handles follow the stamp as the screen draws it.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			touch(view, MotionEvent.ACTION_MOVE, x + 8 * i, y + 6 * i);
		}
		touch(view, MotionEvent.ACTION_UP, x + 40, y + 30);
		idle(view);
		assertTrue(stamp.bounds.left > before.left && stamp.bounds.top > before.top);
		assertEquals(before.width, stamp.bounds.width, 0.01);

		// Done draws it into the layer where it now lies, at its alpha.
		assertTrue(view.findViewById(R.id.done_btn).performClick());
		idle(view);
		assertEquals(EditTarget.None, view.editTarget);
		assertEquals(alpha, Color.alpha(pixelAt(layer, stamp.bounds)), 2);

		// The picture cell opens the gallery; a cancelled pick places nothing, a picture is placed as it is.
		assertTrue(panel.findViewById(R.id.back_btn).performClick());
		idle(view);
		assertTrue(panel.findViewById(R.id.picture_cell).performClick());
		idle(view);
		pick(view, Activity.RESULT_CANCELED, 0);
		assertEquals(EditTarget.None, view.editTarget);
		assertTrue(panel.findViewById(R.id.picture_cell).performClick());
		idle(view);
		pick(view, Activity.RESULT_OK, 0xff3366cc);
		assertEquals(EditTarget.TranscriptionImage, view.editTarget);
		FloatRect placed = new FloatRect(view.selectionHandles.selection.bounds);
		assertTrue(view.findViewById(R.id.done_btn).performClick());
		idle(view);
		assertEquals(EditTarget.None, view.editTarget);
		assertEquals(0xff3366cc, pixelAt(layer, placed));

		// A picture from Downloads, named by its path there, too big for the canvas: it is read at a size that fits.
		assertTrue(panel.findViewById(R.id.picture_cell).performClick());
		idle(view);
		FloatSize most = view.sheets.getActiveSheet().renderReso;
		pick(view, Activity.RESULT_OK, 0xff3366cc, Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fbig.png"),
				(int) (most.width * 3.5f), (int) (most.height * 3.5f));
		assertEquals(EditTarget.TranscriptionImage, view.editTarget);
		Bitmap read = view.selectionHandles.selection.bitmap;
		assertTrue(read.getWidth() + "x" + read.getHeight(), read.getWidth() <= most.width && read.getHeight() <= most.height);
	}

	@Test
	public void aGalleryPictureBecomesAMaterialThatCanBeDeletedUnlikeAPreset() throws Exception {
		DrawCanvasView view = DrawingTest.openNewLocalCanvas();
		PanelMaterial panel = (PanelMaterial) view.getPanelCtrl().findPanel(PanelType.Material);
		DrawingTest.press(view, R.id.material_btn);
		idle(view);
		PanelMaterialList list = open(view, R.id.bg_cell, Category.Background);
		List<String> presets = names(list);
		View delete = list.findViewById(R.id.delete_btn);
		assertFalse(delete.isEnabled());

		// Its camera-roll button adds a gallery picture to the category, chosen, as a camera-roll material.
		assertTrue(list.findViewById(R.id.cameraroll_btn).performClick());
		idle(view);
		pick(view, Activity.RESULT_OK, 0xff20a040);
		List<String> added = names(list);
		assertEquals(presets.size() + 1, added.size());
		added.removeAll(presets);
		String mine = added.get(0);
		assertEquals(mine, panel.getPath(Category.Background));
		MaterialLoader material = view.getBaseManager().materialLoader.findItem(mine, Category.Background, LayerManager.FilterMode.None);
		assertEquals(MaterialLoader.Source.CameraRoll.ordinal(), material.sourceIndex);
		assertTrue(delete.isEnabled());

		// A preset chosen cannot be deleted; the added one is, from the list and the store.
		BrushTest.tap(view, list.getGrid().cells.get(0).get());
		assertEquals(presets.get(0), panel.getPath(Category.Background));
		assertFalse(delete.isEnabled());
		BrushTest.tap(view, list.getGrid().cells.get(1).get());
		assertTrue(delete.isEnabled());
		assertTrue(delete.performClick());
		idle(view);
		assertEquals(presets, names(list));
		assertNull(view.getBaseManager().materialLoader.findItem(mine, Category.Background, LayerManager.FilterMode.None));
	}

	@Test
	public void aDownloadedMaterialWithADamagedSettingsFileLoadsNoSettings() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MaterialLoader material = new MaterialLoader();
		material.sourceIndex = MaterialLoader.Source.Download.ordinal();
		material.folder = "cut";
		File folder = new File(FileUtil.getExternalFilesDirPath(context), MaterialLoader.Source.Download.folder + File.separator + "cut");
		assertTrue(folder.mkdirs());
		// Cut off part way, as by a broken download.
		Files.write(new File(folder, "material.js").toPath(), "{\"root\":{\"Name\":\"pe".getBytes(StandardCharsets.UTF_8));
		material.loadMaterial(context);
		assertEquals(0, material.properties.size());
	}

	/** The gallery the app asked for answers with a picture of one colour, as the documents provider serves it. */
	static void pick(DrawCanvasView view, int resultCode, int colour) throws Exception {
		pick(view, resultCode, colour, PICKED, 60, 40);
	}

	static void pick(DrawCanvasView view, int resultCode, int colour, Uri picked, int width, int height) throws Exception {
		ShadowActivity host = shadowOf(view.getActivity());
		ShadowActivity.IntentForResult asked = host.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
		assertEquals("image/*", asked.intent.getType());
		File file = new File(view.getActivity().getCacheDir(), "picked.png");
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(view.getActivity().getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		host.receiveResult(asked.intent, resultCode, new Intent().setData(picked));
		idle(view);
	}

	static int pixelAt(Layer layer, FloatRect bounds) {
		return layer.surface.getBitmap().getPixel((int) (bounds.left + bounds.width / 2), (int) (bounds.top + bounds.height / 2));
	}

	static List<String> names(PanelMaterialList list) {
		List<String> names = new ArrayList<>();
		for (MaterialLoader material : list.materials) names.add(material.name);
		return names;
	}

	/** The material panel's category cell opens its list. */
	static PanelMaterialList open(DrawCanvasView view, int cell, Category category) throws InterruptedException {
		PanelMaterial panel = (PanelMaterial) view.getPanelCtrl().findPanel(PanelType.Material);
		assertTrue(panel.findViewById(cell).performClick());
		idle(view);
		PanelMaterialList list = panel.getList();
		assertEquals(category, list.materialType);
		// The list fills its cells once it has slid in.
		assertTrue(idleUntil(() -> list.getGrid().cells.size() == list.materials.size()));
		return list;
	}
}
