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

	/** Sheet looked up by the second thread */
	public int sheetId;

	/** Target layer id */
	public int layerId;

	/** Layer id set by the pen tools */
	public int layerIndex;

	/** Layer that a filter works on */
	public int activeLayerId;

	/** Layer that a replayed stroke was drawn on */
	public int sourceLayerId;

	/** Layer of a replayed stroke */
	public int layer;

	/** Tool type */
	public BrushSettings3.ToolType toolType;

	/** Stamp material name */
	public String imagePath;

	/** Brush material name of a replayed stroke */
	public String brushName;

	/** Material checked for tile caching */
	public String materialId;

	/** Brush size */
	public int size;

	/** Brush width */
	public int width;

	/** Colour */
	public int color;

	/** Alpha */
	public int alpha;

	/** Opacity */
	public int opacity;

	/** Filter strength */
	public int strength;

	/** Colour the tip is tinted with */
	public ArgbColor tint = new ArgbColor();

	/** Drawing colour of a replayed stroke */
	public ArgbColor settings = new ArgbColor();

	/** Brush tip, size x size pixels */
	public Bitmap bitmap;

	/** Brush tip of a replayed stroke */
	public Bitmap tip;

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

	/** Base scale of a replayed stroke */
	public float baseScale;

	/** Resolution ratio X */
	public float scaleX;

	/** Resolution ratio Y */
	public float scaleY;

	/** Resolution ratio X of a filter */
	public float originX;

	/** Resolution ratio Y of a filter */
	public float originY;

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

	/** Points of the finished blur stroke */
	public FloatVector3[] samples;

	/** Points a blur filter works on */
	public FloatVector3[] tiles;

	/** Length drawn so far */
	public float strokeLength;

	/** Stroke length at which the next dab is due */
	public float nextDabAt;

	/** Window of the last part of the stroke, where it fades out */
	public float lastDistanceStart;
	public float lastDistanceEnd;

	/** Area and flag handed to the layer when the stroke begins */
	public FloatRect startParam = new FloatRect();
	public boolean startOption;

	/**
	 * Sets every field back to 0, false or null. The colour and rectangle objects are kept and
	 * emptied.
	 */
	public void clear() {
		sheetNo = 0;
		sheetId = 0;
		layerId = 0;
		layerIndex = 0;
		activeLayerId = 0;
		sourceLayerId = 0;
		layer = 0;
		toolType = null;
		imagePath = null;
		brushName = null;
		materialId = null;
		size = 0;
		width = 0;
		color = 0;
		alpha = 0;
		opacity = 0;
		strength = 0;
		tint.set(0, 0, 0, 0);
		settings.set(0, 0, 0, 0);
		bitmap = null;
		tip = null;
		seed = 0;
		initialSeed = 0;
		scale = 0;
		rotation = 0;
		offsetX = 0;
		offsetY = 0;
		offsetZ = 0;
		baseScale = 0;
		scaleX = 0;
		scaleY = 0;
		originX = 0;
		originY = 0;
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
		samples = null;
		tiles = null;
		strokeLength = 0;
		nextDabAt = 0;
		lastDistanceStart = 0;
		lastDistanceEnd = 0;
		startParam.reset();
		startOption = false;
	}
}
