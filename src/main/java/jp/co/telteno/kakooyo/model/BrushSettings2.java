package jp.co.telteno.kakooyo.model;

import android.graphics.Bitmap;

/**
 * Parameters of one stroke, from touch down to pen up. The pen tools fill it, the second thread
 * carries it through its stroke commands, and BrushEngine reads it and keeps its progress here,
 * so spacing, fades and the random sequence run on across segments. Stroke and filter actions
 * copy it for replay.
 */
public class BrushSettings2 {

	/** Sheet number */
	public int sheetNo;

	/** Target layer id */
	public int layerId;

	/** Tool type */
	public BrushSettings3.ToolType toolType;

	/** Brush material name */
	public String imagePath;

	/** Brush size */
	public int size;

	/** Alpha the stroke is laid on the layer with, 0 to 255 */
	public int color;

	/** Opacity the brush tip is rendered with */
	public int opacity;

	/** Colour the tip is tinted with */
	public ArgbColor tint = new ArgbColor();

	/** Brush tip, size x size pixels */
	public Bitmap bitmap;

	/** Random seed; BrushEngine advances it as it draws */
	public int seed;

	/** Random seed at the start of the stroke */
	public int initialSeed;

	/** Zoom */
	public float scale;

	/** Rotation */
	public float rotation;

	/** Offset X */
	public float offsetX;

	/** Offset Y */
	public float offsetY;

	/** Offset Z */
	public float offsetZ;

	/** Resolution ratio X */
	public float scaleX;

	/** Resolution ratio Y */
	public float scaleY;

	/** Pressure */
	public float pressure;

	/** Size ratio */
	public float sizeRatio;

	/** Share of the dab opacity that pressure controls when pressOpaque is set, 0 to 1 */
	public float curveAmount;

	/** Material settings, from the stamp's properties */
	public int pressOpaque;
	public int iriNuki;
	public int iri;
	public int nuki;
	public int iriNukiType;
	public int pressSize;
	public int minWidth;
	public int applyFore;
	public int brushInterval;
	public int brushAlong;
	public int brushRandom;
	public int scatterStrength;
	public int particleSize;
	public int particleRandom;
	public int particleOpaque;

	/** Points of the finished stroke */
	public FloatVector3[] points;

	/** Length drawn so far */
	public float strokeLength;

	/** Stroke length at which the next dab is due */
	public float nextDabAt;

	/** Window of the last part of the stroke, where it fades out */
	public float lastDistanceStart;
	public float lastDistanceEnd;

	/**
	 * Sets every field back to 0, false or null. The colour object is kept and emptied.
	 */
	public void clear() {
		sheetNo = 0;
		layerId = 0;
		toolType = null;
		imagePath = null;
		size = 0;
		color = 0;
		opacity = 0;
		tint.set(0, 0, 0, 0);
		bitmap = null;
		seed = 0;
		initialSeed = 0;
		scale = 0;
		rotation = 0;
		offsetX = 0;
		offsetY = 0;
		offsetZ = 0;
		scaleX = 0;
		scaleY = 0;
		pressure = 0;
		sizeRatio = 0;
		pressOpaque = 0;
		curveAmount = 0;
		iriNuki = 0;
		iri = 0;
		nuki = 0;
		iriNukiType = 0;
		pressSize = 0;
		minWidth = 0;
		applyFore = 0;
		brushInterval = 0;
		brushAlong = 0;
		brushRandom = 0;
		scatterStrength = 0;
		particleSize = 0;
		particleRandom = 0;
		particleOpaque = 0;
		points = null;
		strokeLength = 0;
		nextDabAt = 0;
		lastDistanceStart = 0;
		lastDistanceEnd = 0;
	}
}
