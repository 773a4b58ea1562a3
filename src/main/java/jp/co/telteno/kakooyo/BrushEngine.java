package jp.co.telteno.kakooyo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings2;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.FloatVector3;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.RgbColor;
import jp.co.telteno.kakooyo.model.Shape;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.LcgRandom;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.Utils;

// Renders brush strokes and shapes, flood-fills areas and traces outlines of opaque regions.
public class BrushEngine
{
	public enum ColorMode
	{
		alpha,
		rgba
	}

	private WeakReference<AppRoot> host;

	/**
	 * Counts up to the first integer whose square reaches the input, then refines it with five
	 * Newton steps. For 50 the count stops at 8, then the steps give 7.125, 7.071 and so on. The
	 * counting costs one pass per unit of the root, about 510 for the largest colour distance.
	 */
	private float sqrtApprox(float number)
	{
		float r = 0f;

		do
		{
			r += 1f;
		} while (r * r < number);

		// Refine the estimate with Newton's iterations.
		for (int i = 0; i < 5; i++)
		{
			r = (r + number / r) / 2f;
		}

		return r;
	}

	/**
	 * An amount of 0 yields value0 and 1 yields value1; amounts outside that range extrapolate.
	 */
	private float lerp(float value0, float value1, float amount)
	{
		return (((value1 - value0) * amount) + value0);
	}

	// Samples the quadratic Bezier curve start-end-extra (end being the control point)
	// at t + 1 points and returns its approximate length.
	private float curveLength(int t, FloatVector3 start, FloatVector3 end, FloatVector3 extra, List<FloatVector3> outPointsList)
	{
		float length = 0f;
		float prevX = 0f;
		float prevY = 0f;

		// t must be positive, since i / t is 0 / 0 at t = 0. With t = 10, eleven points are
		// produced.
		for (int i = 0; i <= t; i++)
		{
			float f0 = ((float)i / (float)t);
			float f1 = (f0 * f0);
			float f2 = (2f * f0 * (1f - f0));
			float f3 = ((1f - f0) * (1f - f0));

			// f3, f2 and f1 weight start, end and extra and always sum to 1. At the midpoint they
			// are 0.25, 0.5 and 0.25, so the curve passes near end but not through it.
			float x = (f3 * start.x) + ((f1 * extra.x) + (f2 * end.x));
			float y = (f1 * extra.y) + (f2 * end.y) + (f3 * start.y);
			float z = (f1 * extra.z) + (f2 * end.z) + (f3 * start.z);

			// The first point has no predecessor to measure from.
			if (i != 0)
			{
				float dx = x - prevX;
				float dy = y - prevY;
				// Only x and y count towards the length; z is interpolated and carried along as
				// pressure.
				length += (float)Math.sqrt((dx * dx) + (dy * dy));
			}

			if (outPointsList != null)
			{
				outPointsList.add(new FloatVector3(x, y, z));
			}

			prevX = x;
			prevY = y;
		}

		return length;
	}

	/// <summary>Computes opacity of the current dab.</summary>
	///
	/// <param name="b">Brush settings.</param>
	/// <param name="strokeBeginZ">Z coordinate of the path segment begin point.</param>
	/// <param name="strokeEndZ">Z coordinate of the path segment end point.</param>
	/// <param name="alpha">Relative position of the dab within the segment, from 0 to 1.</param>
	/// <param name="stroke_position_alpha_for_cull">Fade factor applied to the result.</param>
	private float computeOpacity(BrushSettings2 b, float strokeBeginZ, float strokeEndZ, float alpha, float stroke_position_alpha_for_cull)
	{
		float mul = 1f;

		if (b.pressOpaque != 0)
		{
			float pressure = lerp(strokeBeginZ, strokeEndZ, alpha);
			// With curveAmount 0.6 and pressure 0.5 this gives 0.3 + 0.4 = 0.7. Full pressure
			// always gives 1.
			mul *= ((b.curveAmount * pressure) + (1f - b.curveAmount));
		}

		return (mul * stroke_position_alpha_for_cull);
	}

	/// <summary>
	/// Outlines contours of the specified area in an image.
	/// </summary>
	///
	/// <param name="bmp">A bitmap to process.</param>
	/// <param name="startx">Start X.</param>
	/// <param name="starty">Start Y.</param>
	/// <param name="usedPoints">Per-pixel flags of the directions already tried.</param>
	/// <param name="outline_final_substract_vector">When set to TRUE, reverses the outline direction,
	/// so it can be used to select empty space rather than image.</param>
	/// <param name="dest">Receives the bounds of the outline, if not null.</param>
	/// <returns>A set of points that form the outline, or null if it has less than three points.</returns>
	private List<FloatPoint> traceOutline(final Bitmap bmp, final int startx, final int starty, final byte[] usedPoints, final boolean outline_final_substract_vector, /*out*/ FloatRect dest)
	{
		// usedPoints must hold width * height entries, and the start point must lie inside the
		// bitmap.
		final int width = bmp.getWidth();
		final int height = bmp.getHeight();

		int baseAngle = 0;
		int currX = 0;
		int currY = 0;

		FloatRect bounds = new FloatRect(startx, starty, 1, 1);

		List<FloatPoint> outline = new ArrayList<FloatPoint>();
		outline.add(new FloatPoint(startx, starty));

		currX = startx;
		currY = starty;

		// Direction codes: 0 up-left, 1 left, 2 down-left, 3 down, 4 down-right, 5 right, 6
		// up-right, 7 up.
		if (outline_final_substract_vector == true)
		{
			baseAngle = 0;
		}
		else
		{
			baseAngle = 2;
		}

		int newAngle = 0;
		boolean successfulStepFound = false;

		do
		{
			newAngle = -1;
			successfulStepFound = false;

			// Try the eight directions in turn, starting from the base angle.
			for (int i = 0; i < 8; i++)
			{
				int bnv = 0;
				if (outline_final_substract_vector == true)
				{
					bnv = 8;
				}

				// In normal mode directions are tried in rising order; in reversed mode 8 - i
				// makes them fall. Masking with 7 wraps both ends.
				int nextAngle = (((outline_final_substract_vector == true) ? bnv - i : i) + baseAngle) & 7;

				// A direction already tried from this point ends the search.
				if ((usedPoints[currX + (currY * width)] & (1 << nextAngle)) != 0)
				{
					break;
				}

				// The bit is set before the pixel test, so each direction is tried at most once
				// per pixel. This bounds the trace to eight attempts per pixel and stops it when
				// it comes back round.
				usedPoints[currX + (currY * width)] |= 1 << nextAngle;

				switch (nextAngle)
				{
				// Any non-zero pixel value counts as filled.
				case 0:
					if (currX > 0 && currY > 0 && bmp.getPixel(currX - 1, currY - 1) != 0)
					{
						currX--;
						currY--;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 1:
					if (currX > 0 && bmp.getPixel(currX - 1, currY) != 0)
					{
						currX--;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 2:
					if (currX > 0 && currY < (height - 1) && bmp.getPixel(currX - 1, currY + 1) != 0)
					{
						currX--;
						currY++;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 3:
					if (currY < (height - 1) && bmp.getPixel(currX, currY + 1) != 0)
					{
						currY++;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 4:
					if (currX < (width - 1) && currY < (height - 1) && bmp.getPixel(currX + 1, currY + 1) != 0)
					{
						currX++;
						currY++;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 5:
					if (currX < (width - 1) && bmp.getPixel(currX + 1, currY) != 0)
					{
						currX++;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 6:
					if (currX < (width - 1) && currY > 0 && bmp.getPixel(currX + 1, currY - 1) != 0)
					{
						currX++;
						currY--;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				case 7:
					if (currY > 0 && bmp.getPixel(currX, currY - 1) != 0)
					{
						currY--;
						newAngle = nextAngle;
						successfulStepFound = true;
					}
					break;
				}

				if (successfulStepFound == true)
				{
					break;
				}
			}

			// End the outline if no way on was found.
			if (newAngle == -1)
			{
				break;
			}
			else
			{
				// Add a point to the outline.
				baseAngle = newAngle;

				FloatPoint point = new FloatPoint(currX, currY);
				outline.add(point);
				bounds.extendTo(point);

				if (outline_final_substract_vector == false)
				{
					// newAngle + 4 points back to the previous pixel. Counting up from + 5 tries
					// it last; after a step right (5), the next search starts at 2.
					baseAngle = (baseAngle + 5) & 7;
				}
				else
				{
					// Counting down from + 3 likewise reaches the way back (+ 4) last.
					baseAngle = (baseAngle + 3) & 7;
				}
			}
		} while (true);

		// Drops middle points of straight runs: (0,0), (1,0), (2,0) becomes (0,0), (2,0).
		for (int i = 2; i < outline.size(); i++)
		{
			FloatPoint prevPoint = outline.get(i - 2);
			FloatPoint currPoint = outline.get(i - 1);
			FloatPoint nextPoint = outline.get(i);

			int vx1 = Utils.signum((int)(currPoint.x - prevPoint.x));
			int vy1 = Utils.signum((int)(currPoint.y - prevPoint.y));
			int vx2 = Utils.signum((int)(nextPoint.x - currPoint.x));
			int vy2 = Utils.signum((int)(nextPoint.y - currPoint.y));

			if (vx1 == vx2 && vy1 == vy2)
			{
				// Vectors are the same, remove the intermediate point [curr].
				outline.remove(i - 1);
				// Undoes the loop increment so the new triple at the same index is tested.
				i -= 1;
			}
		}

		// A null outline also hands dest the reset bounds.
		if (outline.size() < 3)
		{
			bounds.reset();
			outline = null;
		}

		if (dest != null)
		{
			dest.set(bounds);
		}

		return outline;
	}

	/// <summary>
	/// Stamps a brush dab at the given position using specified brush tip shape.
	/// </summary>
	///
	/// <param name="drawing">Target image.</param>
	/// <param name="b">Brush settings.</param>
	/// <param name="p">Centre of the dab.</param>
	/// <param name="size">Dab diameter.</param>
	/// <param name="alpha">Dab opacity.</param>
	/// <param name="angle">Dab rotation, in radians.</param>
	///
	/// <returns>Rectangle where the dab is located.</returns>
	private FloatRect stampDab(BitmapCanvas drawing, BrushSettings2 b, FloatPoint p, float size, float alpha, float angle)
	{
		FloatRect ret = new FloatRect();

		Canvas drawingSurf = drawing.getCanvas();
		// Every save must be matched by the restore below, or the rotation would carry over to
		// later draws on this canvas.
		drawingSurf.save();
		Paint drawingCanvas = new Paint();
		drawingCanvas.setFilterBitmap(true);

		// Converts radians to the degrees Canvas.rotate takes; the rotation pivots on the dab
		// centre.
		drawingSurf.rotate((float)((360.0f * angle) / (Math.PI * 2.0d)), p.x, p.y);

		FloatPoint coordStart = new FloatPoint(p.x - (size / 2.0f), p.y - (size / 2.0f));
		// This reduces to (size, size), which set() below takes as width and height. A centre of
		// (10, 10) with size 4 gives 8, 8, 4, 4.
		FloatPoint coordEnd = new FloatPoint(coordStart.x + size - coordStart.x, coordStart.y + size - coordStart.y);

		ret.set(coordStart.x, coordStart.y,
				coordEnd.x,
				coordEnd.y);

		if (b.applyFore != 0 ||
				b.toolType == BrushSettings3.ToolType.Eraser)
		{
			// cc, cr and cg hold red, green and blue, and are passed to argb in that order.
			int cc = b.tint.red;
			int cr = b.tint.green;
			int cg = b.tint.blue;
			int ca = b.tint.alpha;

			// Draw the tip.
			switch (b.toolType)
			{
			case Pen:
			case Marker:
			case Eraser:

			case PenIn:
			case PenOut:
				// The Pen to Eraser cases fall through to here. Opacity is squared, so 0.5 at tint
				// alpha 255 gives 63.
				int ea = (int)(ca * alpha * alpha);

				// Quantize the colour to the precision the resulting alpha allows.
				if (ea != 0)
				{
					// At ea 63 the step is about 0.247, so red 200 becomes 49 / 0.247, which is
					// 198. A zero ea is skipped to avoid dividing by zero.
					float step = ea / 255.0f;
					cc = (int)((int)(cc * step) / step);
					cr = (int)((int)(cr * step) / step);
					cg = (int)((int)(cg * step) / step);
				}

				drawingCanvas.setColor(Color.argb(ea, cc, cr, cg));
				drawingCanvas.setStyle(Paint.Style.FILL);
				drawingCanvas.setAntiAlias(true);
				drawingSurf.drawCircle(p.x, p.y, (size / 2.0f), drawingCanvas);
				break;
			default:
				Bitmap bitmap = b.bitmap;
				// SRC_IN keeps the tip bitmap's shape and replaces its colour with the tint.
				drawingCanvas.setColorFilter(new PorterDuffColorFilter(Color.argb(ca, cc, cr, cg), PorterDuff.Mode.SRC_IN));
				drawingCanvas.setAlpha((int)((alpha * alpha) * 255.0f));
				drawingSurf.drawBitmap(bitmap, new Rect(0, 0, b.size, b.size), ret.toRectF(), drawingCanvas);
				break;
			}
		}
		else
		{
			// Plain tips use the opacity as is, with no squaring and no tint.
			drawingCanvas.setAlpha((int)(alpha * 255f));
			// Simple bitmap stretch.
			Bitmap bitmap = b.bitmap;
			drawingSurf.drawBitmap(bitmap, new Rect(0, 0, b.size, b.size), ret.toRectF(), drawingCanvas);
		}

		drawingSurf.restore();

		// A rotated dab may reach beyond its unrotated bounds.
		float half = size / 2.0f;
		if (angle != 0f)
		{
			if (half < 1)
			{
				half = 1;
			}

			// Growing by half the size on each side doubles the box, which covers the rotated
			// diagonal (size * 1.41) at any angle.
			ret.inflate(half, half);
		}

		// Extra margin for interpolation errors.
		ret.snapToPixels(true);
		ret.inflate(2, 2);

		// The rectangle is in scaled canvas coordinates; callers divide by the scale.
		return ret;
	}

	/// <summary>
	/// Strokes from one point to another.
	/// </summary>
	///
	/// <param name="drawing">Target image.</param>
	/// <param name="b">Brush settings.</param>
	/// <param name="start">Stroke start.</param>
	/// <param name="end">Stroke end.</param>
	///
	/// <returns>Changed rectangle.</returns>
	private FloatRect strokeSegment(BitmapCanvas drawing, BrushSettings2 b, FloatVector3 start, FloatVector3 end)
	{
		FloatRect ret = new FloatRect();
		float dist;

		// Get path segment length.
		{
			float x2 = (end.x - start.x);
			float y2 = (end.y - start.y);

			dist = (float)Math.sqrt((double)((x2 * x2) + (y2 * y2)));
		}

		float rotation = (float)Math.atan2(end.y - start.y, end.x - start.x);
		float size_scale = ((b.scaleX + b.scaleY) / 2f);

		// Create a fresh instance of the random number generator.
		LcgRandom rnd = new LcgRandom(b.seed);

		// Walks the segment in half-pixel steps and places at most one dab per step, when the
		// total distance reaches nextDabAt. A zero-length segment draws nothing.
		for (float i = 0; i < dist; i += 0.5f)
		{
			if (b.nextDabAt > (b.strokeLength + i))
			{
				continue;
			}

			float stroke_position_alpha_for_cull = 1f;

			// Fading.
			if (
					b.iriNuki != 0 ||
							b.iri != 0 ||
							b.nuki != 0
			)
			{
				double fade_pos_mod = 0.0d;
				double fade_length;
				float fadeInLength = 0f;
				float fadeOutLength = 0f;

				if (b.iriNukiType != 1)
				{
					fade_pos_mod = 0.0d;
					fade_length = Math.PI / 2.0d;
				}
				else
				{
					// The sine then starts at sin(PI / 16), about 0.195, instead of 0, and still
					// ends at 1 because PI / 16 + 7 * PI / 16 = PI / 2.
					fade_pos_mod = Math.PI / 16.0d;
					fade_length = 1.3744467859455345d; // 7 * PI / 16
				}

				// A shared fade length sets both ends; each override then replaces one of them.
				if (b.iriNuki != 0)
				{
					fadeInLength = b.iriNuki;
					fadeOutLength = b.iriNuki;
				}

				if (b.iri != 0)
				{
					fadeInLength = b.iri;
				}

				if (b.nuki != 0)
				{
					fadeOutLength = b.nuki;
				}

				float distanceTravelled_var = b.strokeLength + i;

				if (distanceTravelled_var < fadeInLength)
				{
					stroke_position_alpha_for_cull = (float)Math.sin(fade_length * distanceTravelled_var / fadeInLength + fade_pos_mod);
				}
				else
				{
					// Fade-out applies only when lastDistanceStart is non-zero and the position is
					// past both lastDistanceStart and lastDistanceEnd minus the fade length.
					if (b.lastDistanceStart != 0f &&
							(b.lastDistanceStart <= distanceTravelled_var) &&
							(b.lastDistanceEnd - fadeOutLength) < distanceTravelled_var)
					{
						if ((b.lastDistanceEnd - b.lastDistanceStart) < fadeOutLength)
						{
							// When the fade window is shorter than fadeOutLength, the factor is
							// measured from lastDistanceStart and equals 1 there.
							stroke_position_alpha_for_cull = (float)Math.sin((1.0f - (distanceTravelled_var - b.lastDistanceStart) / fadeOutLength) * (Math.PI / 2.0d));
						}
						else
						{
							// Otherwise the factor reaches 0 at lastDistanceEnd. With end 100 and
							// length 20, at 90 it is sin(PI / 4), about 0.71.
							stroke_position_alpha_for_cull = (float)Math.sin((double)((Math.PI / 2.0d) * (b.lastDistanceEnd - distanceTravelled_var) / ((double)fadeOutLength)));
						}
					}
				}
			}

			float nt = (i / dist);

			// Get size of current dab.
			float dabSize = computeDabRadius(b, start.z, end.z, nt, stroke_position_alpha_for_cull);

			float alpha = computeOpacity(b, start.z, end.z, nt, stroke_position_alpha_for_cull);

			float x = ((nt * (end.x - start.x)) + start.x);
			float y = ((nt * (end.y - start.y)) + start.y);

			float dotAngle = 0f;

			// Rotation.
			if (b.brushAlong != 0)
			{
				dotAngle = rotation;
			}
			else
			{
				dotAngle = 0;
			}

			// Random angle.
			if (b.brushRandom != 0)
			{
				dotAngle = (float)(dotAngle + rnd.nextFloat() * 2.0f * Math.PI);
			}

			// Positions are computed unscaled and then scaled; the dab size is scaled by the mean
			// of both factors.
			x *= b.scaleX;
			y *= b.scaleY;

			FloatRect dotRect = this.stampDab(drawing, b, new FloatPoint(x, y), (dabSize * size_scale), alpha, dotAngle);

			if (dotRect.isEmpty() == false)
			{
				// The changed area is reported back in unscaled coordinates.
				dotRect.divide(b.scaleX, b.scaleY);
				ret.union(dotRect);
			}

			// Count the distance to the next dab.
			if (b.brushInterval != 0)
			{
				// For example, a 20 px dab at 50 % spacing advances 20 * 0.7808 * 0.5, about 7.8
				// px.
				dabSize *= 0.78081834f;
				dabSize *= (float)b.brushInterval / 100.0f;
			}
			else
			{
				// Without a spacing percentage the advance is fixed: 0.5 px under size 2, 1 px
				// under 8, and 2 px otherwise.
				if (dabSize < 2.0f)
				{
					dabSize = 0.5f;
				}
				else
				{
					if (dabSize < 8.0f)
					{
						dabSize = 1.0f;
					}
					else
					{
						dabSize = 2.0f;
					}
				}
			}

			// nextDabAt only advances when a dab is stamped. Advances below 0.5 therefore still
			// give one dab per step.
			b.nextDabAt += dabSize;
		}

		// strokeLength, nextDabAt and seed live in b, so spacing and fades run on
		// across segments.
		b.strokeLength += dist;
		b.seed = rnd.seed;
		return ret;
	}

	/// <summary>
	/// Computes approximate point coordinates at the specified distance from path start.
	/// </summary>
	///
	/// <param name="strokePoints">Path points, a dotted line already.</param>
	/// <param name="distance">Distance from the path start. If it exceeds the path length, the position of the last point of the path will be returned.</param>
	///
	/// <returns>The approximate position of a point on the path.</returns>
	private FloatVector3 pointAtDistance(List<FloatVector3> strokePoints, float distance)
	{
		// strokePoints must not be empty.
		float _distanceFromStart = 0f;

		FloatVector3 start = new FloatVector3();
		FloatVector3 end = new FloatVector3();
		FloatVector3 current = new FloatVector3();

		start.set(strokePoints.get(0));

		for (int j = 1; j < strokePoints.size(); j++)
		{
			end.set(strokePoints.get(j));
			current.set(end);
			float dx = (end.x - start.x);
			float dy = (end.y - start.y);
			float dz = (end.z - start.z);
			float dl = (float)Math.sqrt((double)((dx * dx) + (dy * dy)));

			// Skip zero-length segments.
			if (dl == 0)
			{
				continue;
			}

			// The interval is half-open, so a distance equal to the full length falls through to
			// the last point.
			if (_distanceFromStart <= distance &&
					distance < (_distanceFromStart + dl))
			{
				// We found that part of the path in which the specified distance lies. Compute the approximate location.
				float _nx = ((distance - _distanceFromStart) / dl);

				current.x = (((dx) * _nx) + (start.x));
				current.y = (((dy) * _nx) + (start.y));
				current.z = (((dz) * _nx) + (start.z));

				return current;
			}

			_distanceFromStart += dl;
			start.set(end);
		}

		// current holds the last point here whenever the list has two or more entries.
		return current;
	}

	/**
	 * Creates a round dab.
	 * @param size Dab diameter.
	 * @param spread Alpha of the dab colour.
	 * @param color Dab colour.
	 * @param antialias Not used.
	 * @return Image of the dab.
	 */
	private BitmapCanvas createDotBitmap(float size, int spread, RgbColor color, int antialias)
	{
		int size_round = Utils.ceilToInt(size);
		BitmapCanvas render = new BitmapCanvas();
		render.createBlank(new FloatSize(size_round, size_round), Bitmap.Config.ARGB_8888);

		Paint LastPaint = new Paint();
		LastPaint.setAntiAlias(true);
		LastPaint.setColor(color.toArgb(spread));

		// The canvas side is rounded up and the circle is centred in it. Size 5.5 gives a 6 x 6
		// canvas, centre 3 and radius 2.75.
		float first = (size_round / 2f);
		render.getCanvas().drawCircle(first, first, size / 2f, LastPaint);

		return render;
	}

	/**
	 * Returns a blank canvas of the rounded size if the material, its stream or its image cannot
	 * be had. getHost() must not be null here.
	 */
	private BitmapCanvas loadBrushTexture( String new_name, float size, int spread, BrushSettings3.BrushPart cm )
	{
		int size_round = Utils.ceilToInt(size);
		BitmapCanvas render = new BitmapCanvas();
		render.createBlank(new FloatSize(size_round, size_round), Bitmap.Config.ARGB_8888);

		MaterialLoader item = this.getHost().materialLoader.findItem(new_name, MaterialLoader.Category.Stamp, LayerManager.FilterMode.None);

		if( item != null )
		{
			String filename;

			switch( cm )
			{
			case Thumb:
				filename = "thumb.png";
				break;
			default:
				filename = "material.png";
				break;
			}

			InputStream is = item.openStream(this.getHost().getActivity().getApplicationContext(), filename);

			if( is != null )
			{
				BitmapCanvas canvas = new BitmapCanvas();
				canvas.loadFromStream(is);

				try
				{
					is.close();
				}
				catch( Exception exc )
				{
					// Closing failures are ignored.
				}

				if( canvas.hasBitmap() == true )
				{
					Rect source_size = new Rect( 0, 0, canvas.getWidth(), canvas.getHeight() );
					// Centres the image in the rounded canvas; size 5.5 gives an offset of 0.25.
					float offset = (size_round - size) / 2f;
					RectF image_rect = new RectF(offset, offset, size + offset, size + offset);

					Paint LastPaint = new Paint();
					LastPaint.setAntiAlias( true );
					LastPaint.setAlpha( spread );
					render.getCanvas().drawBitmap( canvas.getBitmap(), source_size, image_rect, LastPaint);
					canvas.release();
				}
			}
		}

		return render;
	}

    private boolean isColorWithin(ArgbColor a, ArgbColor b, ColorMode colourMode, float brightMargin)
    {
		if (colourMode == BrushEngine.ColorMode.rgba)  // Opaque images.
		{
			int a_diff = a.alpha - b.alpha;
			int r_diff = a.red - b.red;
			int g_diff = a.green - b.green;
			int b_diff = a.blue - b.blue;

			// Euclidean distance over all four channels, up to 510 for opposite colours.
			float r = sqrtApprox((a_diff * a_diff) + (r_diff * r_diff) + (g_diff * g_diff) + (b_diff * b_diff));

			if (r > brightMargin)
			{
                return false;
			}
		}
		else
		{
			// In alpha mode only the alpha difference counts; colour is ignored.
			int a_diff = a.alpha - b.alpha;

			if (a_diff < 0)
			{
				a_diff *= -1;
			}

			if (a_diff > brightMargin)
			{
                return false;
			}
		}

        return true;
	}

	/// <summary>
	/// Computes size of current dab.
	/// </summary>
	///
	/// <param name="b">Brush settings.</param>
	/// <param name="strokeBeginZ">Z coordinate of the path segment begin point.</param>
	/// <param name="strokeEndZ">Z coordinate of the path segment end point.</param>
	/// <param name="alpha">Relative position of the dab within the segment, from 0 to 1.</param>
	/// <param name="stroke_position_alpha_for_cull">Fade factor applied to the result.</param>
	private float computeDabRadius(BrushSettings2 b, float strokeBeginZ, float strokeEndZ, float alpha, float stroke_position_alpha_for_cull)
	{
		float val = b.size;

		// Apply scatter size.
		if (b.scatterStrength != 0)
		{
			// The result is the tip size, not half of it.
			val *= (float)b.particleSize / 100.0d;
		}

		// Pressure size.
		if (b.pressSize != 0)
		{
			float addlPressure = (lerp(strokeBeginZ, strokeEndZ, alpha));
			// At zero pressure the size drops to minWidth % of val: 20 at 30 % gives 20
			// - 0.7 * 20 = 6. Full pressure leaves it unchanged.
			val -= (((1.0f - ((float)b.minWidth / 100.0f)) * val) * (1.0f - addlPressure));

			if( val < 1 )
			{
				val = 1;
			}
		}

		// The floor of 1 comes before the fade factor, so a faded dab can still end up smaller
		// than 1.
		return (val * stroke_position_alpha_for_cull);
	}

    private FloatRect strokePath(BitmapCanvas target, BrushSettings2 brush, List<FloatVector3> points)
    {
		FloatRect ret = new FloatRect();

		// Two points make a straight stroke; otherwise only the first three are used, as a
		// quadratic curve.
		if (points.size() == 2)
		{
			return this.strokeSegment(target, brush, points.get(0), points.get(1));
		}

		FloatVector3 c1 = points.get(0);
		FloatVector3 c2 = points.get(1);
		FloatVector3 c3 = points.get(2);
		int tlen = 10;
		float vint = 0.25f;
		List<FloatVector3> fragment = new ArrayList<FloatVector3>();

		float cLen = this.curveLength(tlen, c1, c2, c3, fragment);

		// About one sub-segment per 4 px of curve length.
		int vrange = (int)(cLen * vint);
		float a1x = (c1.x - c2.x);
		float a1y = (c1.y - c2.y);
		float a2x = (c3.x - c2.x);
		float a2y = (c3.y - c2.y);

		// atan2(cross, dot) gives the signed angle between the arms c2-c1 and c2-c3, in (-PI, PI].
		double rad = Math.atan2((a2x * a1y) - (a2y * a1x), (a2x * a1x) + (a2y * a1y));

		// Sharper corners need more segments.
		int vrange2 = 1;

		if (rad != 0)
		{
			if (rad < 0)
			{
				rad *= -1d;
			}

			// A straight pass (PI) maps to 1, a right angle to 4, and a hairpin (near 0) to 7
			// sub-segments. An angle of exactly 0 leaves the count at 1.
			rad = (Math.PI - rad);
			rad = 6.0d * rad / Math.PI;
			rad++;
			vrange2 = (int)rad;
		}

		if (vrange2 > vrange)
		{
			vrange = vrange2;
		}

		// Neighbouring sub-segments share their end points, so dab spacing and fade carry on
		// without gaps.
		for (int i1 = 1; i1 <= vrange; i1++)
		{
			FloatVector3 d1 = this.pointAtDistance(fragment, (i1 - 1) * cLen / (float)vrange);
			FloatVector3 d2 = this.pointAtDistance(fragment, i1 * cLen / (float)vrange);

			ret.union(this.strokeSegment(target, brush, d1, d2));
		}

		return ret;
	}

	/// <summary>
	/// Draws a scattered brush stroke segment between two points.
	/// </summary>
	///
	/// <param name="drawing">Target image.</param>
	/// <param name="b">Brush settings.</param>
	/// <param name="start">Path segment begin point.</param>
	/// <param name="end">Path segment end point.</param>
	///
	/// <returns>Changed rectangle.</returns>
	private FloatRect strokeScatteredSegment(BitmapCanvas drawing, BrushSettings2 b, FloatVector3 start, FloatVector3 end)
	{
		FloatRect ret = new FloatRect();

		// Get path segment length.
		float dist;

		{
			float xt3 = (end.x - start.x);
			float xt4 = (end.y - start.y);
			dist = (float)Math.sqrt((xt3 * xt3) + (xt4 * xt4));
		}

		// Create a fresh instance of the random number generator.
		LcgRandom rnd = new LcgRandom(b.seed);

		// Scattered strokes step by whole pixels, unlike the half-pixel steps of plain strokes.
		for (float xt = 0; xt < dist; xt += 1.0f)
		{
			// Do not draw a dab if it's too early to do it.
			if (b.nextDabAt > (b.strokeLength + xt))
			{
				continue;
			}

			float xt2 = xt / dist;

			// Compute dab parameters.
			float dabSize = this.computeDabRadius(b, start.z, end.z, xt2, 1.0f);
			float alpha = this.computeOpacity(b, start.z, end.z, xt2, 1.0f);

			// Get center point of the dab.
			FloatPoint centerPoint = new FloatPoint((end.x - start.x) * xt2 + start.x, (end.y - start.y) * xt2 + start.y);

			for (int i = 0; i < b.scatterStrength; i++)
			{
				// Five random draws are taken per dab, in this order. Reordering them changes the
				// output for a given seed.
				float dotAngle = (float)(rnd.nextFloat() * (Math.PI * 2.0d));

				float dotDistance = rnd.nextFloat() * dabSize;
				float dotAngle2 = (float)(Math.PI * 2.0d * rnd.nextFloat());

				// The zero terms rotate the vector (dotDistance, 0), leaving cos and sin times the
				// distance.
				float dotOffsetX = (float)((Math.cos(dotAngle2) * dotDistance) - (Math.sin(dotAngle2) * 0.0d));
				float dotOffsetY = (float)((dotDistance * Math.sin(dotAngle2)) + (0.0d * Math.cos(dotAngle2)));

				// Apply random dab size.
				float particleSize = dabSize - (b.particleRandom / 100.0f) * dabSize * rnd.nextFloat();

				// Apply random opacity.
				float particleAlpha = alpha - (b.particleOpaque / 100.0f) * alpha * rnd.nextFloat();

				// Stamp a dab.
				dotOffsetX = ((centerPoint.x) + (dotOffsetX));
				dotOffsetY = ((centerPoint.y) + (dotOffsetY));

				dotOffsetX *= b.scaleX;
				dotOffsetY *= b.scaleY;

				FloatRect stampRect = stampDab(drawing, b, new FloatPoint(dotOffsetX, dotOffsetY), (b.scaleX + b.scaleY) * particleSize / 2.0f, particleAlpha, dotAngle);

				if (stampRect.isEmpty() == false)
				{
					stampRect.divide(b.scaleX, b.scaleY);
					ret.union(stampRect);
				}
			}

			// The advance is the dab size itself; brushInterval is not applied here.
			b.nextDabAt += dabSize;
		}

		b.strokeLength += dist;
		b.seed = rnd.seed;

		return ret;
	}

	private FloatRect strokeScatteredPath(BitmapCanvas drawing, BrushSettings2 b, List<FloatVector3> pathPoints)
	{
		FloatRect ret = new FloatRect();

		if (pathPoints.size() == 2)
		{
			return this.strokeScatteredSegment(drawing, b, pathPoints.get(0), pathPoints.get(1));
		}

		FloatVector3 c1 = pathPoints.get(0);
		FloatVector3 c2 = pathPoints.get(1);
		FloatVector3 c3 = pathPoints.get(2);
		int tlen = 10;
		float vint = 0.25f;
		List<FloatVector3> scatter_dots_list = new ArrayList<FloatVector3>();

		float cLen = this.curveLength(tlen, c1, c2, c3, scatter_dots_list);
		int i;

		// About one sub-segment per 4 px, at least one, with no corner term.
		int vrange = (int)(cLen * vint);

		if (vrange == 0)
		{
			vrange = 1;
		}

		for (i = 1; i <= vrange; i++)
		{
			FloatVector3 d1 = this.pointAtDistance(scatter_dots_list, ((i - 1) * cLen / (float)vrange));
			FloatVector3 d2 = this.pointAtDistance(scatter_dots_list, (i * cLen / (float)vrange));

			ret.union(this.strokeScatteredSegment(drawing, b, d1, d2));
		}

		return ret;
	}

	/**
	 * Returns 0 for null or fewer than two points; curves use only their first three points.
	 */
	public float polylineLength(List<FloatVector3> points)
	{
		if (points != null)
		{
			if( points.size() == 2 )
			{
				FloatVector3 o = points.get(0);
				FloatVector3 p = points.get(1);
				float vx = (p.x - o.x);
				float vy = (p.y - o.y);
				return (float)(Math.sqrt(vx * vx + vy * vy));
			}
			else if (points.size() >= 3)
			{
				// Compute curve length.
				return this.curveLength(10, points.get(0), points.get(1), points.get(2), null);
			}
		}

		return 0;
	}

    /**
	 * Searches for closed regions in an image.
	 * @param data Input bitmap.
	 * @return Found regions (list of list of points).
	 */
	public List<List<FloatPoint>> findRegions(final Bitmap data)
	{
		if( data == null )
		{
			return null;
		}

		final int width = data.getWidth();
		final int height = data.getHeight();

		int startx = -1;
		int starty = -1;

		int y = 0, x = 0;

		List<List<FloatPoint>> regions = new ArrayList<List<FloatPoint>>();

		FloatRect _tmpRect;
		List<FloatPoint> newOutline;

		// Each byte holds the eight direction bits traceOutline sets for that pixel.
		final byte[] usedPoints = new byte[width * height];

		// Find a starting point for the first region to be traced.
		for (y = 0; y < height; y++)
		{
			for (x = 0; x < width; x++)
			{
				boolean isEmpty;

				if (data.getPixel(x, y) != 0)
				{
					// Detect if the current point has connected points on right and bottom.

					isEmpty = false;
					// A pixel with no filled neighbour to the right or below is skipped, since
					// tracing from it could not give three points.
					if
					(
							(
									x + 1 < width &&
									data.getPixel(x + 1, y) != 0
							) ||
							// Test for diagonal.
							(
									x + 1 < width &&
									y + 1 < height &&
									data.getPixel(x + 1, y + 1) != 0
							) ||
							// Test for below.
							(
									y + 1 < height &&
									data.getPixel(x, y + 1) != 0
							) ||
							// Test for a diagonal again (potentially a line, like "\").
							(
									x > 0 &&
									y + 1 < height &&
									data.getPixel(x - 1, y + 1) != 0
							)
					   )
					{
						isEmpty = true;
					}

					// If connected to at least one neighbour, it's an outline point.
					if (isEmpty == true)
					{
						startx = x;
						starty = y;
						break;
					}
				}
			}

			// Current [x, y] is the point we're looking for.
			if (startx != -1)
			{
				break;
			}
		}

		// Returns null when nothing can be traced; each call reports one outer region plus its
		// holes.
		if (startx == -1)
		{
			return null;
		}

		_tmpRect = new FloatRect();
		newOutline = this.traceOutline(data, startx, starty, usedPoints, false, _tmpRect);

		if (newOutline == null)
		{
			return null;
		}

		regions.add(newOutline);

		// The hole scan covers only the outer outline's bounds.
		final int left = (int)_tmpRect.left;
		final int right = (int)(_tmpRect.left + _tmpRect.width);
		final int top = (int)_tmpRect.top;
		final int bottom = (int)(_tmpRect.top + _tmpRect.height);

		// Scan the bounds row by row for holes inside the region.
		for (int j = top; j < bottom; j++)
		{
			for (int i = left; i < right; i++)
			{
				boolean found;

				if( data.getPixel(i, j) == 0 )
				{
					continue;
				}

				// Skip to the end of the opaque run.
				found = false;
				while( i < right )
				{
					if( data.getPixel(i, j) == 0 )
					{
						found = true;
						break;
					}

					i++;
				}

				// The i-- cancels the loop increment so the pixel where the scan stopped is read
				// again.
				if( found == false )
				{
					i--;
					continue;
				}

				// Find the next opaque pixel, which borders the hole.
				found = false;
				while( i < right )
				{
					if( data.getPixel(i, j) != 0 )
					{
						found = true;
						break;
					}

					i++;
				}

				// A border pixel already touched by an earlier trace is skipped, so each hole is
				// traced once.
				if( found == false || usedPoints[ i + (j * width) ] != 0 )
				{
					i--;
					continue;
				}

				// A fresh array keeps the outer trace's bits from stopping the hole trace at once.
				// Each hole costs another width * height bytes.
				byte[] usedPoints2 = new byte[width * height];

				// Trace the hole in the reversed direction.
				newOutline = this.traceOutline(data, i, j, usedPoints2, true, null);

				if (newOutline != null)
				{
					regions.add(newOutline);
				}

				// Register the touched points so the same hole is not traced again.
				for (int k = 0; k < width * height; k++)
				{
					usedPoints[k] = (byte)(usedPoints[k] | usedPoints2[k]);
				}

				i--;
			}
		}

		return regions;
	}

    /**
	 * Draws a shape on the specified canvas OR computes its dirty area.
	 * @param dest Target drawing surface. If no surface is specified, this function will only compute the shape's bounding box.
	 * @param shape Shape to draw.
	 * @param width Border width, in pixels.
	 * @param color Color.
	 * @param points Points to draw shape with.
	 * @param antialiased Whether to apply anti-aliasing.
	 * @return Area occupied by the shape.
	 */
	public FloatRect drawShape(Canvas dest, Shape.ShapeType shape, float width, int color, List<FloatPoint> points, boolean antialiased)
	{
		FloatRect points_area = Utils.createPath(points);
		Paint brush = new Paint();
		brush.setAntiAlias(antialiased);
		brush.setColor(color);

		FloatRect ret = new FloatRect();

		switch (shape)
		{
		case Rect:
			// When the box is thinner than the border, a stroke would overlap itself. A filled
			// rectangle grown by half the width is drawn instead: width 10 on 6 x 40 gives 16 x
			// 50.
			if (points_area.width < width || points_area.height < width)
			{
				points_area.inflate(width / 2.0f, width / 2.0f);

				if (dest != null)
				{
					brush.setStyle(Paint.Style.FILL);
					dest.drawRect(points_area.toRectF(), brush);
				}

				ret.set(points_area);
			}
			else
			{
				if (dest != null)
				{
					brush.setStyle(Paint.Style.STROKE);
					brush.setStrokeWidth(width);

					Path rectPath = new Path();
					rectPath.moveTo(points_area.left, points_area.top);
					rectPath.lineTo(points_area.left + points_area.width, points_area.top);
					rectPath.lineTo(points_area.left + points_area.width, points_area.top + points_area.height);
					rectPath.lineTo(points_area.left, points_area.top + points_area.height);
					rectPath.close();

					dest.drawPath(rectPath, brush);
				}

				ret.set(points_area);
				ret.inflate(width / 2.0f, width / 2.0f);
			}
			break;

		case FillRect:
			if (points_area.isEmpty() == false)
			{
				if (dest != null)
				{
					brush.setStyle(Paint.Style.FILL);
					dest.drawRect(points_area.toRectF(), brush);
				}

				ret.set(points_area);
			}
			break;

		case Circle:
			if (points_area.width != 0 || points_area.height != 0)
			{
				brush.setStyle(Paint.Style.STROKE);
				brush.setStrokeWidth(width);
				brush.setStrokeCap(Paint.Cap.ROUND);

				// NORMAL SHAPE
				if( points_area.width != 0 && points_area.height != 0 )
				{
					if (dest != null)
					{
						float rx = points_area.width / 2;
						float ry = points_area.height / 2;
						float x = points_area.left + rx;
						float y = points_area.top + ry;

						// Give the ellipse a proper amount of sides, based on Ramanujan's circumference approximation.
						float pixelsPerSide = 8.0f;
						// For a circle of radius 50 the ratio is 0 and the circumference PI * 100,
						// about 314, giving 39 sides. Fewer than 16 sides are never used.
						float ratio = (rx - ry) / (rx + ry);
						float h3 = 3.0f * ratio * ratio;
						float circum = (float)(Math.PI * (rx + ry) * (1.0d + h3 / (10.0d + Math.sqrt(4.0f - h3))));

						int optimalSideCount = (int)(circum / pixelsPerSide);

						if (optimalSideCount < 16)
						{
							optimalSideCount = 16;
						}

						Path circlePath = new Path();

						float lx2 = 0;
						float ly2 = 0;

						for (int i = 0; i <= optimalSideCount; i++)
						{
							double ai = Math.PI * 2 * i / optimalSideCount;
							float lx = (float)(Math.cos(ai) * rx) + x;
							float ly = (float)(Math.sin(ai) * ry) + y;

							if (i != 0)
							{
								// Each side is its own subpath, so the only joins between sides
								// come from the round caps.
								circlePath.moveTo(lx2, ly2);
								circlePath.lineTo(lx, ly);
							}

							lx2 = lx;
							ly2 = ly;
						}

						dest.drawPath(circlePath, brush);
					}

					ret.set(points_area);
					ret.inflate(width / 2.0f, width / 2.0f);
				}
				else
				{
					// Degenerated shape -> line
					Path path;

					// With one side of zero size the ellipse collapses to a line through its
					// middle; with both zero it is a dot of diameter width.
					if( points_area.width == 0 )
					{
						if( dest == null )
						{
							ret.set(points_area);
							ret.inflate(width / 2.0f, width / 2.0f);
							break;
						}

						float iy = points_area.top;
						float ix = points_area.left + ( points_area.width / 2.0f );
						path = new Path();
						path.moveTo(ix, iy);
						iy += points_area.height;
						path.lineTo(ix, iy);
					}
					else // It has height
					{
						if( dest == null )
						{
							ret.set(points_area);
							ret.inflate(width / 2.0f, width / 2.0f);
							break;
						}

						float iy = ( points_area.top ) + ( points_area.height / 2.0f );
						float ix = points_area.left;
						path = new Path();
						path.moveTo(ix, iy);
						ix += points_area.width;
						path.lineTo(ix, iy);
					}

					dest.drawPath(path, brush);

					ret.set(points_area);
					ret.inflate(width / 2.0f, width / 2.0f);
				}
			}
			else
			{
				// Draw a circular, filled shape.
				points_area.inflate(width / 2.0f, width / 2.0f);

				if (dest != null)
				{
					brush.setStyle(Paint.Style.FILL);
					dest.drawOval(points_area.toRectF(), brush);
				}

				ret.set(points_area);
			}
			break;
		case FillCircle:
			if (points_area.isEmpty() == false)
			{
				if (dest != null)
				{
					brush.setStyle(Paint.Style.FILL);
					dest.drawOval(points_area.toRectF(), brush);
				}

				ret.set(points_area);
			}
			break;

		case Line:
		case Curve:
		{
			brush.setStyle(Paint.Style.STROKE);
			brush.setStrokeWidth(width);
			brush.setStrokeCap(Paint.Cap.ROUND);

			if( points.size() == 2 )
			{
				if( dest != null )
				{
					FloatPoint o = points.get(0);
					FloatPoint p = points.get(1);

					// Coincident end points are drawn as a filled dot of diameter width. The break
					// leaves the switch.
					if( o.equalsPoint(p) == true )
					{
						brush.setStyle(Paint.Style.FILL);
						brush.setStrokeWidth(0);
						dest.drawCircle(o.x, o.y, (float)(width / 2d), brush);
						ret.set(points_area);
						ret.inflate(width / 2.0f, width / 2.0f);
						break;
					}

					Path path = new Path();
					path.moveTo(o.x, o.y);
					path.lineTo(p.x, p.y);
					dest.drawPath(path, brush);
				}

				ret.set(points_area);
				ret.inflate(width / 2.0f, width / 2.0f);
				break;
			}

			FloatPoint t1 = points.get(0);
			FloatPoint t2 = points.get(1);
			FloatPoint t3 = points.get(2);
			FloatVector3 c1 = new FloatVector3(t1, 1);
			FloatVector3 c2 = new FloatVector3(t2, 1);
			FloatVector3 c3 = new FloatVector3(t3, 1);
			int tlen = 10;

			// Sample the curve with about one point per 8 pixels of its rough length.
			final int delta_only = (int)(this.curveLength(tlen, c1, c2, c3, null) / 8.0f);
			int vint = delta_only;

			if( vint == 0 )
			{
				vint = 1;
			}

			List<FloatVector3> delta_list = new ArrayList<FloatVector3>();
			final float cLen = this.curveLength(vint, c1, c2, c3, delta_list);

			// About one path piece per 4 px, at least 1 and at most 256: 400 px gives 100 and 2000
			// px gives 256.
			int vrange = (int)(cLen / 4.0f);

			if (vrange == 0)
			{
				vrange = 1;
			}

			if( vrange > 256 )
			{
				vrange = 256;
			}

			Path path = new Path();

			for( int i = 1; i <= vrange; i++ )
			{
				FloatVector3 _tmpVec;
				FloatVector3 _tmpVec2;

				_tmpVec = this.pointAtDistance(delta_list, ((i - 1) * cLen / (float)vrange));
				_tmpVec2 = this.pointAtDistance(delta_list, (i * cLen / (float)vrange));
				FloatRect tmp = new FloatRect(_tmpVec.toFloatPoint(), _tmpVec2.toFloatPoint());
				tmp.inflate(width / 2.0f, width / 2.0f);
				path.moveTo(_tmpVec.x, _tmpVec.y);
				path.lineTo(_tmpVec2.x, _tmpVec2.y);
				ret.union(tmp);
			}

			if( dest != null )
			{
				dest.drawPath(path, brush);
			}

			break;
		}
		case Stroke:
		{
			int size = points.size();

			// Fewer than two points draw nothing and return an empty rectangle.
			if( size < 2 )
			{
				break;
			}

			if( dest != null )
			{
				brush.setStyle(Paint.Style.STROKE);
				brush.setStrokeWidth(width);
				brush.setStrokeCap(Paint.Cap.ROUND);

				Path path = new Path();

				for( int x = 0; x < size; x++ )
				{
					FloatPoint point = points.get(x);
					if( x == 0 )
					{
						path.moveTo(point.x, point.y);
					}
					else
					{
						path.lineTo(point.x, point.y);
					}
				}

				dest.drawPath(path, brush);
			}

			ret.set(points_area);
			ret.inflate(width / 2.0f, width / 2.0f);
			break;
		}
		case FillStroke:
			if( points_area.isEmpty() == false )
			{
				if( dest != null )
				{
					brush.setStyle(Paint.Style.FILL);
					Path fpath = new Path();

					for( int x2 = 0; x2 < points.size(); x2++ )
					{
						FloatPoint point = points.get(x2);
						if( x2 == 0 )
						{
							fpath.moveTo(point.x, point.y);
						}
						else
						{
							fpath.lineTo(point.x, point.y);
						}
					}
					// Closing joins the last point back to the first, so the fill is a polygon.
					fpath.close();
					dest.drawPath(fpath, brush);
				}

				ret.set(points_area);
			}
			break;
		default:
			break;
		}

		// An empty result stays empty; otherwise it is snapped and gets a 2 px margin.
		if (ret.isEmpty() == false)
		{
			ret.snapToPixels(true);
			ret.inflate(2, 2);
		}

		return ret;
	}

    public FloatRect floodFill(FloatPoint pos,
        Bitmap pattern, ArgbColor fillColor,
        Bitmap targetTexture,
        Canvas texture,
        ColorMode colourMode, float brightMargin,
        Bitmap clipMask)
    {
        // Flood-fill a given area with a pattern (or a solid colour), one scanline at a time.
        FloatRect ret = new FloatRect();

        int bmpWidth = targetTexture.getWidth();
        int bmpHeight = targetTexture.getHeight();
        FloatRect imageCanvas = new FloatRect(0, 0, bmpWidth, bmpHeight);

        // A start outside the image, or on a masked-out pixel, fills nothing and returns an empty
        // rectangle.
        if (imageCanvas.contains(pos) == false)
        {
            return ret;
        }

        if(clipMask != null && clipMask.getPixel((int)pos.x, (int)pos.y) == 0)
        {
            return ret;
        }

        Paint textureGdi = new Paint();

        int pattOfst2X = 0;
        int pattOfst2Y = 0;
        int tex_x = 1;
        int tex_y = 1;

        if (pattern == null)
        {
            // Use a solid brush if there is no pattern.
            textureGdi.setStyle(Paint.Style.FILL);
            textureGdi.setColor(fillColor.toArgb());
            textureGdi.setAntiAlias(false);
        }
        else
        {
            // Tint the pattern with the fill colour.
            textureGdi.setColorFilter(new PorterDuffColorFilter(fillColor.toArgb(), PorterDuff.Mode.SRC_IN));
            textureGdi.setFilterBitmap(true);
            tex_x = pattern.getWidth();
            tex_y = pattern.getHeight();
            pattOfst2X = tex_x / 2;
            pattOfst2Y = tex_y / 2;
        }

        // Filled pixels are recorded here. The colour test always reads targetTexture, never what
        // was drawn.
        byte[] pageData = new byte[bmpWidth * bmpHeight];

        List<FloatPoint> toBeChecked = new ArrayList<FloatPoint>();

        toBeChecked.add(pos);

        // Get the colour of the start pixel.
        int __tempCol = targetTexture.getPixel((int)pos.x, (int)pos.y);
        // Every pixel is compared with this start colour, not with its neighbour, so the tolerance
        // cannot drift along the fill.
        ArgbColor orig_col = new ArgbColor(__tempCol);

        ArgbColor col;
        int i, j, x, y, k, k2, x1;

        // Scan through the image and add eligible pixels to the list.
        while (toBeChecked.size() != 0)
        {
            FloatPoint tempPos = toBeChecked.get(0);
            i = (int)tempPos.x;
            j = (int)tempPos.y;
            k = i + (j * bmpWidth);
            x1 = i;

            // Fill to the left of the start point.
            for (x = i; x >= 0; x--, k--)
            {
                if (pageData[k] != 0)
                {
                    break;
                }

                // Test if the clip mask (if present) allows drawing to this point.
                if(clipMask != null && clipMask.getPixel(x, j) == 0)
                {
                    break;
                }

                col = new ArgbColor(targetTexture.getPixel(x, j));

                if (isColorWithin(col, orig_col, colourMode, brightMargin) == true)
                {
                    // With a pattern, the dirty area is the whole pattern size centred on the
                    // pixel. Without one, it is the 1 x 1 pixel.
                    FloatRect tempRect = new FloatRect(x - pattOfst2X, j - pattOfst2Y, tex_x, tex_y);

                    if (pattern == null)
                    {
                        texture.drawRect(x, j, x + 1, j + 1, textureGdi);
                    }
                    else
                    {
                        KKG.drawBitmapRegion(texture, tempRect, pattern, null, textureGdi);
                    }

                    ret.union(tempRect);
                    pageData[k] = 1;
                    // x1 ends as the leftmost pixel filled on this row.
                    x1 = x;
                }
                else
                {
                    break;
                }
            }

            // Fill to the right of the start point.
            k = (i + 1) + (j * bmpWidth);

            for (x = i + 1; x < bmpWidth; x++, k++)
            {
                if (pageData[k] != 0)
                {
                    break;
                }

                // Test if the clip mask (if present) allows drawing to this point.
                if(clipMask != null && clipMask.getPixel(x, j) == 0)
                {
                    break;
                }

                col = new ArgbColor(targetTexture.getPixel(x, j));

                if (isColorWithin(col, orig_col, colourMode, brightMargin) == true)
                {
                    FloatRect tempRect = new FloatRect(x - pattOfst2X, j - pattOfst2Y, tex_x, tex_y);

                    if (pattern == null)
                    {
                        texture.drawRect(x, j, x + 1, j + 1, textureGdi);
                    }
                    else
                    {
                        KKG.drawBitmapRegion(texture, tempRect, pattern, null, textureGdi);
                    }

                    ret.union(tempRect);
                    pageData[k] = 1;
                }
                else
                {
                    break;
                }
            }
            // k2 is the rightmost pixel filled; the rows above and below are scanned over x1..k2.
            k2 = x - 1;

            // Scan the lines above and below for eligible pixels.
            for (y = j - 1; y < j + 2; y += 2)
            {
                boolean haveCandidatePoint = false;
                if (y < 0 || y >= bmpHeight)
                {
                    continue;
                }

                for (x = x1, k = x + (y * bmpWidth); x <= k2; x++, k++)
                {
                    if (pageData[k] != 0)
                    {
                        haveCandidatePoint = false;
                        continue;
                    }

                    // Test if the clip mask (if present) allows drawing to this point.
                    if(clipMask != null && clipMask.getPixel(x, y) == 0)
                    {
                        haveCandidatePoint = false;
                        continue;
                    }

                    col = new ArgbColor(targetTexture.getPixel(x, y));

                    if (isColorWithin(col, orig_col, colourMode, brightMargin) == true)
                    {
                        // Ignore consequent successful pixels since they're already on the scan list.
                        if (haveCandidatePoint == false)
                        {
                            // One seed per run of matching pixels. The flag is cleared at every
                            // break, so each separate run gets its own seed.
                            toBeChecked.add(new FloatPoint(x, y));
                            haveCandidatePoint = true;
                        }
                    }
                    else
                    {
                        haveCandidatePoint = false;
                    }
                }
            }

            toBeChecked.remove(0);
        }

        // Unlike drawShape, the margin comes before snapping, and the result is clipped to the
        // image.
        if (ret.isEmpty() == false)
        {
            ret.inflate(2, 2);
            ret.snapToPixels(true);
            ret = imageCanvas.intersection(ret);
        }

        return ret;
    }

    public FloatRect blurPoints(BitmapCanvas texture, BrushSettings2 b1, List<FloatVector3> outline_points, BitmapCanvas temp)
    {
		FloatRect ret = new FloatRect();

		float size = b1.size;

		for( int i = 0; i < outline_points.size(); i++ )
		{
			float x = outline_points.get(i).x;
			float y = outline_points.get(i).y;

			// Blurs a square of size around each point, in scaled bitmap coordinates.
			FloatRect rect = new FloatRect(x - (size / 2f), y - (size / 2f), size, size);
			rect.scale(b1.scaleX, b1.scaleY);
			rect.snapToPixels(true);

			// A square that snaps to nothing is blurred as a single pixel.
			if( rect.isEmpty() == true)
			{
				rect.set( rect.left, rect.top, 1, 1);
			}

			Bitmap mask =  (temp == null) ? null : (temp.getBitmap());
			KKG.blur( texture.getBitmap(), (int)rect.left, (int)rect.top, (int)rect.width, (int)rect.height, mask );

			FloatRect unscaledRect = new FloatRect(rect);
			// The reported area is converted back to unscaled coordinates.
			unscaledRect.divide(b1.scaleX, b1.scaleY);
			ret.union(unscaledRect);
		}

		return ret;
	}

    /// <summary>
	/// Strokes along a given path.
	/// </summary>
	/// <param name="drawing">Target drawing surface.</param>
	/// <param name="b1">Brush settings.</param>
	/// <param name="strokePoints">Two points forming a line, or three points forming a quadratic curve.</param>
	///
	/// <returns>Area that has been modified.</returns>
    public FloatRect stroke(BitmapCanvas drawing, BrushSettings2 b1, List<FloatVector3> strokePoints)
    {
        FloatRect scatterBounds = new FloatRect();

        // Any non-zero scatterStrength selects the scattered path.
        if (b1.scatterStrength != 0)
        {
            return strokeScatteredPath(drawing, b1, strokePoints);
        }
		else
		{
			return strokePath(drawing, b1, strokePoints);
		}
    }

	public BitmapCanvas createBrush(BrushSettings3.ToolType _type, String _texture, int _transp, int _spread, int _sx, int _sy, int _key, BrushSettings3.BrushPart _part)
	{
		// Maps _transp from 1..100 linearly onto _key.._sy: with _key 2, _sy 50 and _transp 50 the
		// size is 48 * 49 / 99 + 2, about 25.8.
		float spread = (_sy - _key) * (_transp - 1) / 99.0F + _key;

		BitmapCanvas tex = null;

		switch( _type )
		{
		// Round tips.
		case Pen:
		case Marker:
		case Eraser:

		case Shape:

		case PenIn:
		case PenOut:
		case Blur:
			tex = createDotBitmap(spread, _spread, new RgbColor(0, 0, 0), _sx);
			break;

		// Material-based tips.
		case Pencil:
		case Stamp:
		case Brush1:
		case Brush2:
		case Brush3:
		case Brush4:
		case Brush5:
		case AirBrush:
		case AirEraser:
			tex = this.loadBrushTexture( _texture, spread, _spread, _part );
			break;
		// Other tool types get no tip and null is returned.
		default:
			break;
		}

		return tex;
	}

	private AppRoot getHost()
	{
		return this.host.get();
	}

	public void reset()
	{
	}

	public void setHost(AppRoot parent)
	{
		this.host = new WeakReference<AppRoot>(parent);
	}

	public List<List<FloatPoint>> extractOutlines(Bitmap mask)
	{
		Bitmap temp = KKG.copyBitmap(mask, true);
		// At most 16 passes; each finds one outer region and its holes.
		final int limit = 16;

		List<List<FloatPoint>> ret = new ArrayList<List<FloatPoint>>();
		Canvas eraser_cache_bitmap_g = new Canvas(temp);
		Paint erasingGdi = new Paint();

		int i, x;

		for( i = 0; i < limit; i++ )
		{
			List<List<FloatPoint>> regions = this.findRegions(temp);

			// Stops as soon as a pass finds nothing left to trace.
			if( regions == null )
			{
				break;
			}

			for( x = 0; x < regions.size(); x++ )
			{
				ret.add( regions.get(x) );
			}

			// Erase the outer region so the next pass finds the remaining ones.
			List<FloatPoint> ixy2 = regions.get(0);
			erasingGdi.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			// Erases the outer region, filled and stroked 2 px wide, so the next pass finds the
			// remaining ones.
			KKG.drawPath(eraser_cache_bitmap_g, ixy2, -1, true, KKG.PaintStyle.FillAndStroke, true, 2.0f, erasingGdi);

			KKG.binarize(temp, 0x0F);
		}

		temp.recycle();

		if( ret.size() == 0 )
		{
			// Returns null rather than an empty list when nothing was found.
			return null;
		}

		return ret;
	}
}
