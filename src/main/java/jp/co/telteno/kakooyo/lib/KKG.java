/*
 * Bitmap helpers for the drawing code: decoding and PNG encoding, flipping, masked cropping,
 * rounded corners, and filling, clearing and path drawing on a Canvas, plus plain-Java pixel
 * routines behind the jni-named methods. Decoding tries BitmapFactory first and falls back to
 * jniLoadPng through decodePng. The Argb4444 and Argb8888 modes redraw the decoded image into a
 * new bitmap of that config and recycle the intermediate one. Compositing passes BlendMode
 * ordinals to jniDrawBitmap and jniCopyBitmap, which read pixels with getPixels, mix each pair in
 * blendPixel and write them back with setPixels. Blur, binarize and selection adjustment rewrite
 * the given bitmap in place.
 */
package jp.co.telteno.kakooyo.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;

public class KKG
{
	/**
	 * The ordinal of each constant is passed to the jni* functions as an int, which they switch on,
	 * so reordering or inserting constants changes the mode that is applied.
	 */
	public enum BlendMode
	{
		Blend,
		Clear,
		Add,
		Copy,
		DstOut,
		Multiple,
		Screen,
		Overlay,
	}

	public enum PaintStyle
	{
		Fill,
		Stroke,
		FillAndStroke
	}

	/**
	 * Bit 0 of direction mirrors left to right and bit 1 top to bottom, so 3 turns the image half
	 * a turn. The result comes from createBitmap with filtering on, and src is left as it is.
	 */
	public static Bitmap flip(Bitmap src, int direction)
	{
		if (src == null) return null;

		Matrix matrix = new Matrix();
		matrix.preScale((direction & 1) != 0 ? -1 : 1, (direction & 2) == 0 ? 1 : -1);

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Returns a new ARGB_8888 bitmap of src_rect's snapped size, truncated to int, with that
	 * region of src_bitmap drawn at (0, 0). A zero width or height gives null. The crop is made
	 * before masking, so the mask is placed in crop coordinates.
	 */
	public static Bitmap cropWithMask(Bitmap src_bitmap, FloatRect src_rect, Bitmap mask_bitmap, FloatPoint mask_offset)
	{
		int width, height;
		FloatRect rect;
		Bitmap bitmap;
		Paint paint;
		Canvas canvas;
		int ox, oy;

		rect = src_rect;
		rect.snapToPixels(true);
		width = (int)rect.width;
		height = (int)rect.height;

		if (width == 0 || height == 0)
		{
			return null;
		}

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		// マスクされる画像側を描画

		canvas.drawBitmap(src_bitmap, rect.toAndroidRect(), new Rect(0, 0, width, height), null);

		// マスク画像で切り抜く

		if (mask_bitmap != null)
		{
			paint = new Paint();
			// DST_IN scales each crop pixel by the mask's alpha at that spot. Crop pixels outside
			// the area the mask bitmap covers are not touched, so they stay visible.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			ox = 0;
			oy = 0;

			// Offsets are truncated toward zero, so (-2.7, 3.9) places the mask at (-2, 3).
			if (mask_offset != null)
			{
				ox = (int)mask_offset.x;
				oy = (int)mask_offset.y;
			}

			canvas.drawBitmap(mask_bitmap, ox, oy, paint);
		}

		return bitmap;
	}

	/**
	 * Rounds size to whole pixels, so 99.5 x 40.2 gives 100 x 40. It then stretches layer_bitmap
	 * over that transparent bitmap at full alpha with Blend. A size that rounds to 0 makes
	 * createBitmap throw.
	 */
	public static Bitmap composite(Bitmap layer_bitmap, FloatSize size)
	{
		int width, height;
		Bitmap bitmap;

		width = Math.round(size.width);
		height = Math.round(size.height);

		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawBitmap(bitmap, layer_bitmap, 0, 0, width, height, 255, BlendMode.Blend);

		return bitmap;
	}

	/**
	 * A null size keeps the source size, and an empty one returns null. When size differs, the
	 * source is first stretched with filtering into a temporary bitmap of the truncated size,
	 * which is recycled at the end. The caller's bitmap is not recycled.
	 */
	public static Bitmap roundCorners(Bitmap src_bitmap, FloatSize size, float radius)
	{
		BitmapShader shader;
		Paint paint;
		Canvas canvas;
		Bitmap canvas_bitmap;
		Bitmap scaled_bitmap;
		boolean scaled;

		if (src_bitmap == null) return null;
		if (size != null && size.isEmpty()) return null;

		scaled = false;

		if (size != null && !size.equalsSize(new FloatSize(src_bitmap.getWidth(), src_bitmap.getHeight())))
		{
			scaled_bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(scaled_bitmap);
			paint = new Paint();
			paint.setFilterBitmap(true);

			canvas.drawBitmap(src_bitmap, new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight()), new Rect(0, 0, scaled_bitmap.getWidth(), scaled_bitmap.getHeight()), paint);
			src_bitmap = scaled_bitmap;
			scaled = true;
		}

		canvas_bitmap = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(canvas_bitmap);
		// The clamped shader fills the rounded rectangle with the source's own pixels and leaves
		// the cut corners transparent.
		shader = new BitmapShader(src_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		canvas.drawRoundRect(new RectF(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight()), radius, radius, paint);

		if (scaled)
		{
			src_bitmap.recycle();
		}

		return canvas_bitmap;
	}

	public static Bitmap copyBitmap(Bitmap bitmap, boolean mutable)
	{
		return bitmap.copy(bitmap.getConfig(), mutable);
	}

	/**
	 * Reads as many bytes as available() reports, looping because read can return fewer than
	 * asked, then decodes them with decodePng. Any exception sets bytes to null, so null is
	 * returned.
	 */
	public static Bitmap readBytesToBitmap(InputStream stream)
	{
		byte[] bytes = null;

		try
		{
			int siz = stream.available();
			int read = 0;
			bytes = new byte[siz];

			while (read < siz)
			{
				read += stream.read(bytes, read, siz - read);
			}
		}
		catch (Exception e)
		{
			bytes = null;
		}

		return KKG.decodePng(bytes);
	}

	/**
	 * If the platform decoder fails, reset() rewinds the stream for the decodePng fallback. A
	 * stream without mark support throws there, which is caught and yields null, as any other
	 * exception or a null mode does.
	 */
	public static Bitmap decodeStream(InputStream stream, DecodeMode mode)
	{
		Bitmap bitmap = null;
		Bitmap.Config config;

		if (stream == null) return null;

		try
		{
			switch (mode)
			{
				case Argb4444:
				case Argb8888:
				{
					Bitmap src;

					src = BitmapFactory.decodeStream(stream);

					if (src == null)
					{
						Utils.logDebug("KKG", "********* PNG DECODE ERROR!! *********");

						stream.reset();
						src = KKG.readBytesToBitmap(stream);
					}

					if (src == null)
					{
						return null;
					}

					switch (mode)
					{
						case Argb4444:
							config = Bitmap.Config.ARGB_4444;
							break;
						case Argb8888:
						default:
							config = Bitmap.Config.ARGB_8888;
							break;
					}

					// Drawing into a bitmap created with config converts the pixels, so ARGB_4444
					// keeps 4 bits per channel. A bitmap made by createBitmap with a size is
					// mutable. src is recycled once it has been copied.
					bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
					(new Canvas(bitmap)).drawBitmap(src, 0, 0, null);
					src.recycle();

					break;
				}

				case Mutable:
				case Immutable:
				{
					BitmapFactory.Options options;

					options = new BitmapFactory.Options();
					// Only Mutable asks for a mutable result. The readBytesToBitmap fallback,
					// however, ends in jniLoadPng, which always decodes mutable, so Immutable can
					// also return a mutable bitmap.
					options.inMutable = (mode == DecodeMode.Mutable);

					bitmap = BitmapFactory.decodeStream(stream, null, options);

					if (bitmap == null)
					{
						Utils.logDebug("KKG", "********* PNG DECODE ERROR!! *********");
						stream.reset();
						bitmap = KKG.readBytesToBitmap(stream);
					}

					break;
				}
			}
		}
		catch (Exception e)
		{
			bitmap = null;
		}

		return bitmap;
	}

	public static Bitmap decodePng(byte[] bytes)
	{
		if (bytes == null) return null;
		return jniLoadPng(bytes);
	}

	/**
	 * Same flow as decodeStream but on a byte array, so the fallback hands the same bytes to
	 * decodePng with nothing to rewind. A null mode throws in the switch; the exception is caught
	 * and null is returned.
	 */
	public static Bitmap decodeBytes(byte[] bytes, DecodeMode mode)
	{
		Bitmap bitmap = null, src;
		Bitmap.Config config;

		if (bytes == null) return null;

		try
		{
			switch (mode)
			{
				case Argb4444:
				case Argb8888:
				{
					src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

					if (src == null)
					{
						Utils.logDebug("KKG", "********* PNG DECODE ERROR!! *********");
						src = KKG.decodePng(bytes);
					}

					if (src == null)
					{
						return null;
					}

					switch (mode)
					{
						case Argb4444:
							config = Bitmap.Config.ARGB_4444;
							break;
						case Argb8888:
						default:
							config = Bitmap.Config.ARGB_8888;
							break;
					}

					bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
					(new Canvas(bitmap)).drawBitmap(src, 0, 0, null);
					src.recycle();

					break;
				}

				case Mutable:
				case Immutable:
				{
					BitmapFactory.Options options;

					options = new BitmapFactory.Options();
					options.inMutable = (mode == DecodeMode.Mutable);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

					if (bitmap == null)
					{
						Utils.logDebug("KKG", "********* PNG DECODE ERROR!! *********");
						bitmap = KKG.decodePng(bytes);
					}

					break;
				}
			}
		}
		catch (Exception e)
		{
			bitmap = null;
		}

		return bitmap;
	}

	public enum DecodeMode
	{
		Mutable,
		Immutable,
		Argb4444,
		Argb8888
	}

	/**
	 * Decodes the rest of src as mutable, flips it as flip does, and re-encodes it as PNG in a new
	 * SerialBuffer, recycling both intermediate bitmaps. A null src, null bytes or a failed decode
	 * all give null.
	 */
	public static SerialBuffer flipEncoded(SerialBuffer src, int direction)
	{
		byte[] bytes;

		if (src == null) return null;

		bytes = src.readRemaining();

		if (bytes != null)
		{
			Bitmap bitmap, bitmap2;

			bitmap = decodeBytes(bytes, DecodeMode.Mutable);

			if (bitmap != null)
			{
				bitmap2 = flip(bitmap, direction);
				bitmap.recycle();
				bytes = toPng(bitmap2);
				bitmap2.recycle();

				return new SerialBuffer(bytes);
			}
		}

		return null;
	}

	/**
	 * Blurs the rectangle (x, y, width, height) of bitmap in place; with a mask, only where the
	 * mask is set (the blur brush passes the selection, or null).
	 */
	public static void blur(Bitmap bitmap, int x, int y, int width, int height, Bitmap mask)
	{
		jniGaussianBitmap(bitmap, x, y, width, height, mask);
	}

	/**
	 * A null blend_mode throws, since its ordinal is taken before jniDrawBitmap is called.
	 */
	public static void drawBitmap(Bitmap dst_bitmap, Bitmap src_bitmap, float x, float y, float width, float height, int alpha, BlendMode blend_mode)
	{
		jniDrawBitmap(dst_bitmap, src_bitmap, x, y, width, height, alpha, blend_mode.ordinal());
	}

	/**
	 * jniCopyBitmap takes src first, so the two bitmaps are passed in swapped order. srf_intrect
	 * is passed in its toIntArray form, which jniCopyBitmap reads as {left, top, width, height}. A
	 * null blend_mode throws.
	 */
	public static void copyRegion(Bitmap dst_bitmap, Bitmap src_bitmap, int dx, int dy, int alpha, FloatRect srf_intrect, BlendMode blend_mode)
	{
		jniCopyBitmap(src_bitmap, dst_bitmap, dx, dy, alpha, srf_intrect != null ? srf_intrect.toIntArray() : null, blend_mode.ordinal());
	}

	/**
	 * Nodes are joined in list order, the first with moveTo and the rest with lineTo, so an empty
	 * list draws nothing. A passed-in paint is changed and keeps the new style, width,
	 * anti-aliasing and colour; Fill leaves its stroke width unchanged. Anti-aliasing is on
	 * exactly when draw_at_pixel_mode is true.
	 */
	public static void drawPath(Canvas canvas, List<FloatPoint> nodes, int argb_color, boolean is_close_path, PaintStyle style, boolean draw_at_pixel_mode, float stroke_size, Paint paint)
	{
		Path path;

		path = new Path();

		for (int i = 0; i < nodes.size(); i++)
		{
			FloatPoint pt = nodes.get(i);

			if (i == 0)
			{
				path.moveTo(pt.x, pt.y);
			}
			else
			{
				path.lineTo(pt.x, pt.y);
			}
		}

		if (is_close_path)
		{
			path.close();
		}

		if (paint == null)
		{
			paint = new Paint();
		}

		switch (style)
		{
			case Fill:
			{
				paint.setStyle(Paint.Style.FILL);
				break;
			}
			case Stroke:
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(stroke_size);
				break;
			}
			case FillAndStroke:
			{
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(stroke_size);
				break;
			}
		}

		paint.setAntiAlias(draw_at_pixel_mode);
		paint.setColor(argb_color);
		canvas.drawPath(path, paint);
	}

	/**
	 * CLEAR ignores the paint colour and makes the covered pixels fully transparent. A null rect
	 * clears the whole canvas within its clip.
	 */
	public static void clearArea(Canvas canvas, FloatRect rect)
	{
		if (canvas == null) return;

		if (rect != null)
		{
			Paint paint = new Paint();
			paint.setColor(0xFF000000);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(rect.toRectF(), paint);
		}
		else
		{
			canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
		}
	}

	/**
	 * A null dst_rct means the whole canvas, and a null src_intrect means the whole bitmap. A src
	 * rectangle with fractional edges draws nothing.
	 */
	public static void drawBitmapRegion(Canvas canvas, FloatRect dst_rct, Bitmap src_bitmap, FloatRect src_intrect, Paint paint)
	{
		RectF dst_rectf;
		Rect src_rect;

		if (canvas == null || src_bitmap == null) return;

		if (dst_rct == null)
		{
			dst_rectf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		}
		else
		{
			dst_rectf = dst_rct.toRectF();
		}

		if (src_intrect == null)
		{
			src_rect = new Rect(0, 0, src_bitmap.getWidth(), src_bitmap.getHeight());
		}
		else
		{
			if (!src_intrect.isIntegral()) return;
			src_rect = src_intrect.toAndroidRect();
		}

		// Sizes are compared after truncating dst to int, so a 100.7-wide dst counts as equal to a
		// 100-wide source and is drawn unscaled.
		if ((int)dst_rectf.width() == src_rect.width() && (int)dst_rectf.height() == src_rect.height())
		{
			// 同じサイズなら拡縮せずに位置だけ指定して描画
			canvas.drawBitmap(src_bitmap, dst_rectf.left, dst_rectf.top, paint);
		}
		else
		{
			canvas.drawBitmap(src_bitmap, src_rect, dst_rectf, paint);
		}
	}

	/**
	 * A null rect fills the whole canvas with drawColor, which blends the colour over the existing
	 * pixels just as drawRect does.
	 */
	public static void fillArea(Canvas canvas, FloatRect rect, ArgbColor color)
	{
		Paint paint;

		if (canvas == null) return;

		if (rect != null)
		{
			paint = new Paint();
			paint.setColor(color.toArgb());
			canvas.drawRect(rect.toRectF(), paint);
		}
		else
		{
			canvas.drawColor(color.toArgb());
		}
	}

	/**
	 * PNG is lossless, so the quality of 100 has no effect. A null bitmap or any exception during
	 * compress gives null, and the stream is closed either way.
	 */
	public static byte[] toPng(Bitmap bitmap)
	{
		if (bitmap == null) return null;

		ByteArrayOutputStream output = null;
		byte[] bytes;

		try
		{
			output = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

			output.flush();
			bytes = output.toByteArray();
		}
		catch (Exception e)
		{
			bytes = null;
		}
		finally
		{
			try
			{
				if (output != null)
				{
					output.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return bytes;
	}

	/**
	 * threshold is on the 0 to 255 alpha scale. The bitmap must be mutable, because it is
	 * rewritten with setPixels.
	 */
	public static void binarize(Bitmap bitmap, int threshold)
	{
		jniBinarizeBitmap(bitmap, threshold);
	}

	/**
	 * The paint alpha multiplies each source pixel's alpha, so alpha 128 over an opaque pixel
	 * gives about half opacity in the new ARGB_8888 bitmap.
	 */
	public static Bitmap copyWithAlpha(Bitmap src_bitmap, int alpha)
	{
		Bitmap bitmap;
		Canvas canvas;

		bitmap = Bitmap.createBitmap(src_bitmap.getWidth(), src_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(src_bitmap, 0, 0, paint);

		return bitmap;
	}

	public static void adjustSelectPath(Bitmap bitmap)
	{
		jniAdjustSelectPathBitmap(bitmap);
	}

	/**
	 * A null rect draws the oval inscribed in the whole canvas.
	 */
	public static void fillOval(Canvas canvas, FloatRect rect, ArgbColor color)
	{
		Paint paint;
		FloatRect rf;

		if (canvas == null) return;

		paint = new Paint();
		paint.setColor(color.toArgb());
		paint.setAntiAlias(true);
		rf = rect == null ? new FloatRect(0, 0, canvas.getWidth(), canvas.getHeight()) : rect;

		canvas.drawOval(rf.toRectF(), paint);
	}

	/**
	 * Pixel functions in plain Java. Pixels are handled as getPixels hands them out, ARGB not
	 * premultiplied.
	 */
	public static Bitmap jniLoadPng(byte[] png_bytes)
	{
		// The result is always mutable ARGB_8888, so the pixel routines here can call setPixels on
		// it. Any format BitmapFactory reads is decoded. Null png_bytes would throw, which
		// decodePng guards against.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapFactory.decodeByteArray(png_bytes, 0, png_bytes.length, options);
	}

	/**
	 * srf_intrect is {left, top, width, height} in src, null for the whole of src. src's origin is
	 * placed at (dx, dy) on dst, so the region lands at (dx + left, dy + top), clipped to both
	 * bitmaps.
	 */
	public static void jniCopyBitmap(Bitmap src_bitmap, Bitmap dst_bitmap, int dx, int dy, int alpha, int[] srf_intrect, int blend_mode)
	{
		// An ordinal outside BlendMode throws ArrayIndexOutOfBoundsException.
		BlendMode mode = BlendMode.values()[blend_mode];
		int left = 0, top = 0, right = src_bitmap.getWidth(), bottom = src_bitmap.getHeight();
		int w, h;
		int[] src, dst;

		if (srf_intrect != null)
		{
			left = Math.max(left, srf_intrect[0]);
			top = Math.max(top, srf_intrect[1]);
			right = Math.min(right, srf_intrect[0] + srf_intrect[2]);
			bottom = Math.min(bottom, srf_intrect[1] + srf_intrect[3]);
		}

		// Clipping against dst is done in src coordinates. With src 100 wide, srf_intrect {10, 10,
		// 50, 50}, dx = -20 and dst 60 wide: left = max(10, 20) = 20 and right = min(60, 80) = 60.
		// The resulting 40 columns land at dst x 0 to 39.
		left = Math.max(left, -dx);
		top = Math.max(top, -dy);
		right = Math.min(right, dst_bitmap.getWidth() - dx);
		bottom = Math.min(bottom, dst_bitmap.getHeight() - dy);
		w = right - left;
		h = bottom - top;

		if (w <= 0 || h <= 0) return;

		src = new int[w * h];
		dst = new int[w * h];
		src_bitmap.getPixels(src, 0, w, left, top, w, h);
		// dst is read at the same offset the result is written to, so index i pairs each src pixel
		// with the dst pixel it lands on.
		dst_bitmap.getPixels(dst, 0, w, left + dx, top + dy, w, h);

		for (int i = 0; i < dst.length; i++)
		{
			dst[i] = blendPixel(src[i], dst[i], alpha, mode);
		}

		dst_bitmap.setPixels(dst, 0, w, left + dx, top + dy, w, h);
	}

	/**
	 * src is stretched over the rectangle, whose edges are rounded to whole pixels, sampling the
	 * nearest src pixel to each dst pixel centre.
	 */
	public static void jniDrawBitmap(Bitmap dst_bitmap, Bitmap src_bitmap, float x, float y, float width, float height, int alpha, int blend_mode)
	{
		BlendMode mode = BlendMode.values()[blend_mode];
		int sw = src_bitmap.getWidth(), sh = src_bitmap.getHeight();
		int left = Math.max(0, Math.round(x)), top = Math.max(0, Math.round(y));
		int w = Math.min(dst_bitmap.getWidth(), Math.round(x + width)) - left;
		int h = Math.min(dst_bitmap.getHeight(), Math.round(y + height)) - top;
		int sx, sy;
		int[] src, dst;

		// A zero or negative width or height leaves w or h at 0 or below, so the method returns
		// before the divisions below.
		if (w <= 0 || h <= 0) return;

		// All of src is read, even when only part of it is visible.
		src = new int[sw * sh];
		dst = new int[w * h];
		src_bitmap.getPixels(src, 0, sw, 0, 0, sw, sh);
		dst_bitmap.getPixels(dst, 0, w, left, top, w, h);

		for (int j = 0; j < h; j++)
		{
			// Maps each dst row centre back into src. With y = 10, height = 20 and sh = 10, row 10
			// gives 0.5 * 10 / 20 = 0.25, so 0, and row 29 gives 9.75, so 9. clamp catches any
			// rounding past the edges.
			sy = clamp((int)Math.floor((top + j + 0.5f - y) * sh / height), sh);

			for (int i = 0; i < w; i++)
			{
				sx = clamp((int)Math.floor((left + i + 0.5f - x) * sw / width), sw);
				dst[j * w + i] = blendPixel(src[sy * sw + sx], dst[j * w + i], alpha, mode);
			}
		}

		dst_bitmap.setPixels(dst, 0, w, left, top, w, h);
	}

	/**
	 * The rectangle, cut to the bitmap, gets three box passes of radius 1 across and down (close to
	 * a small Gaussian), colours blurred premultiplied, pixels past its edges repeating its edge
	 * pixels. Where the mask's alpha is 0 the pixels are kept.
	 */
	public static void jniGaussianBitmap(Bitmap bitmap, int x, int y, int width, int height, Bitmap mask)
	{
		int left = Math.max(0, x), top = Math.max(0, y);
		int w = Math.min(bitmap.getWidth(), x + width) - left, h = Math.min(bitmap.getHeight(), y + height) - top;
		int[][] ch;
		int[] px, old, m = null;
		int c, a;

		if (w <= 0 || h <= 0) return;

		ch = new int[4][w * h];
		px = new int[w * h];
		bitmap.getPixels(px, 0, w, left, top, w, h);
		old = px.clone();

		// Channels are premultiplied to a shared scale, with alpha stored as a * 255. Alpha 128
		// with red 200 gives 32640 and 25600, so fully transparent pixels add no colour to their
		// neighbours.
		for (int i = 0; i < px.length; i++)
		{
			c = px[i];
			a = c >>> 24;
			ch[0][i] = a * 255;

			for (int k = 1; k < 4; k++)
			{
				// k = 1, 2 and 3 take red, green and blue from bits 16, 8 and 0.
				ch[k][i] = ((c >> (24 - k * 8)) & 0xFF) * a;
			}
		}

		for (int r = 0; r < 3; r++)
		{
			for (int k = 0; k < 4; k++)
			{
				// Each round blurs every channel along rows and then down columns.
				ch[k] = boxPass(boxPass(ch[k], w, h, 1, true), w, h, 1, false);
			}
		}

		if (mask != null)
		{
			m = new int[w * h];
			// The mask is read over the same rectangle as the bitmap, so it must cover that area
			// or getPixels throws.
			mask.getPixels(m, 0, w, left, top, w, h);
		}

		for (int i = 0; i < px.length; i++)
		{
			a = ch[0][i];
			// Un-premultiplies the result: 32640 gives alpha 128, and red becomes round(25600 *
			// 255 / 32640) = 200. When a is 0 the colour loop is skipped, leaving transparent
			// black. min caps any rounding above 255.
			px[i] = Math.round(a / 255f) << 24;

			for (int k = 1; a > 0 && k < 4; k++)
			{
				px[i] |= Math.min(255, Math.round(ch[k][i] * 255f / a)) << (24 - k * 8);
			}

			if (m != null && (m[i] >>> 24) == 0) px[i] = old[i];
		}

		bitmap.setPixels(px, 0, w, left, top, w, h);
	}

	/**
	 * Works on alpha, as selection and outline masks are alpha masks: a pixel whose alpha is at
	 * least threshold becomes opaque with its colour kept, any other becomes fully transparent.
	 */
	public static void jniBinarizeBitmap(Bitmap bitmap, int threshold)
	{
		setByAlpha(bitmap, threshold, 0xFF000000);
	}

	/**
	 * Brings a reloaded selection mask back to the form the selection tools draw it in: opaque
	 * white wherever any alpha is left, transparent elsewhere.
	 */
	public static void jniAdjustSelectPathBitmap(Bitmap bitmap)
	{
		setByAlpha(bitmap, 1, 0xFFFFFFFF);
	}

	/**
	 * Pixels whose alpha is at least threshold are ORed with bits, the others cleared.
	 */
	private static void setByAlpha(Bitmap bitmap, int threshold, int bits)
	{
		// getPixels gives unpremultiplied ARGB, so a pixel that passes keeps its full colour, not
		// a colour darkened by its alpha. The bitmap must be mutable for setPixels.
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];

		bitmap.getPixels(px, 0, w, 0, 0, w, h);

		for (int i = 0; i < px.length; i++)
		{
			// With threshold 64 and bits 0xFF000000, 0x80336699 becomes 0xFF336699 and 0x3F336699
			// becomes 0.
			px[i] = (px[i] >>> 24) >= threshold ? px[i] | bits : 0;
		}

		bitmap.setPixels(px, 0, w, 0, 0, w, h);
	}

	/**
	 * Combines one src pixel into one dst pixel, src's alpha scaled by alpha (0 to 255). Blend,
	 * Add, Multiple, Screen and Overlay use the separable compositing formula with their colour
	 * function; Copy replaces dst, and Clear and DstOut take src's alpha away from dst's.
	 */
	private static int blendPixel(int s, int d, int alpha, BlendMode mode)
	{
		// Dividing by 65025 gives (src alpha / 255) * (alpha / 255), so src alpha 255 with alpha
		// 128 gives sa of about 0.502. oa is the source-over alpha of the result.
		float sa = (s >>> 24) * alpha / 65025f;
		float da = (d >>> 24) / 255f;
		float oa = sa + da * (1 - sa);
		float cs, cd, b;
		int out;

		// Copy writes src's colour with the scaled alpha and ignores dst. Clear and DstOut scale
		// dst's alpha by 1 - sa, so an opaque src at alpha 255 empties the pixel.
		switch (mode)
		{
			case Copy:
				return (Math.round(sa * 255) << 24) | (s & 0xFFFFFF);
			case Clear:
			case DstOut:
				return (Math.round(da * (1 - sa) * 255) << 24) | (d & 0xFFFFFF);
			default:
				break;
		}

		// When both pixels are transparent, 0 is returned before any division by oa.
		if (oa <= 0) return 0;

		out = Math.round(oa * 255) << 24;

		for (int shift = 0; shift < 24; shift += 8)
		{
			cs = ((s >> shift) & 0xFF) / 255f;
			cd = ((d >> shift) & 0xFF) / 255f;

			switch (mode)
			{
				case Add:
					b = Math.min(1, cs + cd);
					break;
				case Multiple:
					b = cs * cd;
					break;
				case Screen:
					b = cs + cd - cs * cd;
					break;
				case Overlay:
					// Overlay picks its formula by the dst channel: multiply where dst is at most
					// 0.5, screen above that.
					b = cd <= 0.5f ? 2 * cs * cd : 1 - 2 * (1 - cs) * (1 - cd);
					break;
				default:
					b = cs;
					break;
			}

			// For each channel (blue at shift 0, green at 8, red at 16), the areas covered by only
			// src, by both, and by only dst are weighted, then divided by oa to give back an
			// unpremultiplied colour. In Blend, an opaque src at alpha 255 gives sa = 1, so the
			// result is cs whatever dst is.
			out |= Math.round((sa * (1 - da) * cs + sa * da * b + (1 - sa) * da * cd) / oa * 255) << shift;
		}

		return out;
	}

	/**
	 * Each output is the mean of 2 * radius + 1 neighbours along one direction, with indices past
	 * the edge clamped to the edge pixel. Adding n / 2 rounds the mean, so a sum of 11 over 3
	 * gives 12 / 3 = 4.
	 */
	private static int[] boxPass(int[] v, int w, int h, int radius, boolean horizontal)
	{
		int[] out = new int[v.length];
		int n = 2 * radius + 1;
		long sum;

		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				sum = 0;

				for (int k = -radius; k <= radius; k++)
				{
					sum += horizontal ? v[y * w + clamp(x + k, w)] : v[clamp(y + k, h) * w + x];
				}

				out[y * w + x] = (int)((sum + n / 2) / n);
			}
		}

		return out;
	}

	/**
	 * Keeps v within 0 to size - 1, so -1 gives 0 and size gives size - 1.
	 */
	private static int clamp(int v, int size)
	{
		return Math.max(0, Math.min(size - 1, v));
	}
}
