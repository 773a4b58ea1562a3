/*
 * Checks KKG's pixel operations on tiny bitmaps and reads single pixels back. It covers copyRegion
 * under each blend mode, with alpha, offset, clipping and a region, then drawBitmap and composite
 * scaling, the PNG round trip, blur bounded by a rectangle and a mask, and the alpha thresholds.
 * Each test builds its own bitmaps, so no test depends on another.
 */
package jp.co.telteno.kakooyo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

/** The pixel functions behind layer blending, brush blur and selection masks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KKGTest {
	private static Bitmap filled(int width, int height, int argb) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(argb);
		return bitmap;
	}

	@Test
	public void eachBlendModeCombinesOpaquePixels() {
		// The expected values are matched by index to the enum's declared order, so reordering or
		// adding a BlendMode breaks this test.
		KKG.BlendMode[] modes = KKG.BlendMode.values();
		int[] expected = {0xFF4080C0, 0, 0xFFC0C0E0, 0xFF4080C0, 0, 0xFF202018, 0xFFA0A0C8, 0xFF414030};
		for (int i = 0; i < modes.length; i++) {
			Bitmap dst = filled(1, 1, 0xFF804020);
			KKG.copyRegion(dst, filled(1, 1, 0xFF4080C0), 0, 0, 255, null, modes[i]);
			assertEquals(modes[i].name(), Integer.toHexString(expected[i]), Integer.toHexString(dst.getPixel(0, 0)));
		}
	}

	@Test
	public void alphaScalesTheSourceAndTheCopyIsClipped() {
		Bitmap dst = filled(4, 4, 0xFFFFFFFF);
		// Blue at alpha 128 over white gives red and green 255 - 255*128/255 = 127 (0x7F). At
		// offset (2,3), only columns 2-3 of row 3 fall inside the destination.
		KKG.copyRegion(dst, filled(4, 4, 0xFF0000FF), 2, 3, 128, null, KKG.BlendMode.Blend);
		assertEquals(0xFF7F7FFF, dst.getPixel(3, 3));
		assertEquals(0xFFFFFFFF, dst.getPixel(1, 3));
		assertEquals(0xFFFFFFFF, dst.getPixel(3, 2));

		// alpha 0 leaves Blend without effect but still replaces with Copy.
		KKG.copyRegion(dst, filled(4, 4, 0xFF0000FF), 0, 0, 0, null, KKG.BlendMode.Blend);
		assertEquals(0xFFFFFFFF, dst.getPixel(0, 0));
		KKG.copyRegion(dst, filled(4, 4, 0xFF0000FF), 0, 0, 0, null, KKG.BlendMode.Copy);
		// Copy at alpha 0 replaces the white with transparent 0 instead of leaving it.
		assertEquals(0, dst.getPixel(0, 0));
	}

	@Test
	public void aRegionLandsAtItsOwnPlace() {
		Bitmap dst = filled(4, 4, 0xFFFFFFFF);
		// The region keeps its own coordinates in the destination rather than moving to the
		// origin.
		KKG.copyRegion(dst, filled(4, 4, 0xFF000000), 0, 0, 255, new FloatRect(1, 1, 2, 2), KKG.BlendMode.Copy);
		assertEquals(0xFF000000, dst.getPixel(1, 1));
		assertEquals(0xFF000000, dst.getPixel(2, 2));
		assertEquals(0xFFFFFFFF, dst.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, dst.getPixel(3, 3));
	}

	@Test
	public void drawBitmapStretchesTheSource() {
		Bitmap src = filled(2, 1, 0xFFFF0000);
		src.setPixel(1, 0, 0xFF00FF00);
		Bitmap dst = filled(6, 2, 0);
		// The 2x1 red|green source stretched to width 4 at x=1 makes columns 1-2 red and columns
		// 3-4 green, while columns 0 and 5 stay 0.
		KKG.drawBitmap(dst, src, 1, 0, 4, 2, 255, KKG.BlendMode.Blend);
		assertEquals(0, dst.getPixel(0, 0));
		assertEquals(0xFFFF0000, dst.getPixel(2, 1));
		assertEquals(0xFF00FF00, dst.getPixel(3, 0));
		assertEquals(0xFF00FF00, dst.getPixel(4, 1));
		assertEquals(0, dst.getPixel(5, 1));

		Bitmap big = KKG.composite(src, new FloatSize(4, 2));
		assertEquals(0xFFFF0000, big.getPixel(1, 1));
		assertEquals(0xFF00FF00, big.getPixel(2, 0));
	}

	@Test
	public void decodePngReadsWhatToPngWrote() {
		Bitmap src = filled(2, 2, 0xFF123456);
		src.setPixel(1, 1, 0x00000000);
		// The decoded bitmap is mutable, so later drawing can write to it.
		Bitmap back = KKG.decodePng(KKG.toPng(src));
		assertTrue(back.isMutable());
		assertEquals(0xFF123456, back.getPixel(0, 0));
		assertEquals(0, back.getPixel(1, 1));
		assertNull(KKG.decodePng(new byte[] {1, 2, 3}));
		assertNull(KKG.decodePng(null));
	}

	@Test
	public void blurSpreadsOnePixelWithinTheRectangleAndTheMask() {
		Bitmap bitmap = filled(9, 9, 0);
		bitmap.setPixel(4, 4, 0xFFFF0000);
		bitmap.setPixel(0, 0, 0xFF00FF00);
		// The red dot spreads two pixels out to (2,2). Pixels outside the rectangle starting at
		// (2,2), such as (0,0) and (4,7), stay as they were.
		KKG.blur(bitmap, 2, 2, 5, 5, null);
		int centre = bitmap.getPixel(4, 4) >>> 24;
		assertTrue(centre > 0 && centre < 255);
		// Blur lowers alpha but keeps colour: the neighbour stays pure red and is not darkened by
		// the transparent pixels around it.
		assertEquals(0xFF0000, bitmap.getPixel(3, 4) & 0xFFFFFF);
		assertTrue((bitmap.getPixel(2, 2) >>> 24) > 0);
		assertEquals(0xFF00FF00, bitmap.getPixel(0, 0));
		assertEquals(0, bitmap.getPixel(4, 7));

		Bitmap masked = filled(9, 9, 0);
		masked.setPixel(4, 4, 0xFFFF0000);
		Bitmap mask = filled(9, 9, 0xFFFFFFFF);
		mask.setPixel(3, 4, 0);
		KKG.blur(masked, 2, 2, 5, 5, mask);
		assertEquals(0, masked.getPixel(3, 4));
		assertTrue((masked.getPixel(5, 4) >>> 24) > 0);
	}

	@Test
	public void binarizeAndAdjustSelectPathWorkOnAlpha() {
		Bitmap bitmap = filled(3, 1, 0);
		bitmap.setPixel(0, 0, 0x0EFFFFFF);
		bitmap.setPixel(1, 0, 0x0FFFFFFF);
		bitmap.setPixel(2, 0, 0x80FFFFFF);
		// Alpha at or above the threshold becomes opaque white and alpha below it becomes 0: 0x0E
		// goes to 0, while 0x0F and 0x80 go to white.
		KKG.binarize(bitmap, 0x0F);
		assertEquals(0, bitmap.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, bitmap.getPixel(1, 0));
		assertEquals(0xFFFFFFFF, bitmap.getPixel(2, 0));

		Bitmap mask = filled(3, 1, 0);
		mask.setPixel(1, 0, 0x40000000);
		mask.setPixel(2, 0, 0xFF00FF00);
		// Any non-zero alpha, whatever its colour, becomes opaque white, and zero alpha stays 0.
		KKG.adjustSelectPath(mask);
		assertEquals(0, mask.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, mask.getPixel(1, 0));
		assertEquals(0xFFFFFFFF, mask.getPixel(2, 0));
	}
}
