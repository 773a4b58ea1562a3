/*
 * Holds a sheet's current selection (its mode, bounds, polygon strokes and their combined Path)
 * together with the bitmaps derived from it. maskBitmap receives a dashed two-colour outline, and
 * layer receives a mask built from previewBitmap. attach must run first to bind the sheet and size
 * both bitmaps to its render resolution. A selection is made by addStrokes or load, turned into a
 * mask by drawPreview, applied through draw's Porter-Duff modes, and kept moving by animate, which
 * shifts the dash phase and redraws the outline. save writes mode, bounds, two flags, the stroke
 * points for stroke selections and the sample bitmap, and load reads them back per mode.
 */
package jp.co.telteno.kakooyo.canvas.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;

public class Selection {
    /**
     * The ordinal is what save() writes and load() reads, so the order of these constants is part
     * of the stored format.
     */
    public enum SelectMode {
        None,

        Rect,
        Circle,
        Stroke,

        Discard,
    };

    public Bitmap maskBitmap;
    private WeakReference<Sheet> canvasRef;
    public SelectMode mode = SelectMode.None;
    /**
     * An empty bounds means no selection in hasSelection(), whatever the mode.
     */
    public FloatRect bounds = new FloatRect();
    public List<Selection.Stroke> strokes = new ArrayList<>();
    public Path path = new Path();
    public boolean animated = true;
    /**
     * Sample image of the selected area. For Rect and Circle it is bounds-sized, and drawPreview
     * draws it at the bounds' top-left corner into layer.
     */
    public Bitmap previewBitmap;
    /**
     * Full render-resolution mask that draw() composites onto a target canvas; it is null after
     * clear().
     */
    public BitmapCanvas layer = new BitmapCanvas();
    /**
     * Phase, tick and dash length of the marching-ants outline; animate() advances dashPhase, and
     * dashSize is set in attach().
     */
    private float dashPhase;
    private int dashTick;
    private int dashSize;

    private Sheet getCanvas() {
        return canvasRef.get();
    }

    /**
     * Declared as an inner class, so each instance belongs to a Selection; that is why new
     * Selection.Stroke() is called from instance methods.
     */
    public class Stroke {
        public List<FloatPoint> points = new ArrayList<>();

        /**
         * Builds a closed polygon: the first point is a moveTo, each later point a lineTo, and
         * close() joins the last point back to the first.
         */
        public Path toPath() {
            Path path = new Path();
            for(int g = 0; g < points.size(); g++) {
                FloatPoint p = points.get(g);
                if(g == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            return path;
        }
    }

    /**
     * Unlike reset(), this also frees both bitmaps; the null checks in reset() allow it to run
     * after layer has been released here.
     */
    public synchronized void clear() {
        reset();

        if(maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }

        if(layer != null) {
            layer.release();
            layer = null;
        }
    }

    /**
     * Shifts only the stored stroke points; path and bounds are left as they are.
     */
    public void translate(final float x, final float y) {
        for(int g = 0; g < strokes.size(); g++) {
            Stroke s = strokes.get(g);

            for (int i = 0; i < s.points.size(); i++) {
                s.points.get(i).offset(x, y);
            }
        }
    }

    /**
     * With clear false, DST_IN keeps target pixels only where the mask has alpha, which keeps the
     * inside of the selection; with clear true, DST_OUT erases that inside instead. A non-null
     * extent limits the copy to that rectangle, using the same source and destination rectangle.
     */
    public void draw(final Canvas c, final boolean clear, final FloatRect extent) {
        if (hasSelection()) {
            Paint p = new Paint();
            PorterDuffXfermode xferMode = (clear == false) ?
                    new PorterDuffXfermode(PorterDuff.Mode.DST_IN) :
                    new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
            p.setXfermode(xferMode);

            if (extent != null) {
                c.drawBitmap(layer.getBitmap(), extent.toAndroidRect(), extent.toAndroidRect(), p);
            } else {
                c.drawBitmap(layer.getBitmap(), 0, 0, p);
            }
        }
    }

    /**
     * The mask is always wiped first, so an empty path leaves it blank. Two passes use the same
     * dash intervals, with the second phase shifted by dashSize, so dark dashes fill the gaps
     * between the white ones.
     */
    public synchronized void drawOutline(Path np) {

        if(maskBitmap == null) {
            return;
        }

        Canvas c = new Canvas(maskBitmap);

        if(np == null) {
            np = path;
        }

        KKG.clearArea(c, null);

        if(np.isEmpty()) {
            return;
        }

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setAntiAlias(true);

        float[] intervals = new float[] {dashSize, dashSize };
        DashPathEffect effect = new DashPathEffect(intervals, dashPhase);
        p.setPathEffect(effect);
        p.setColor(Color.WHITE);
        c.drawPath(np, p);

        effect = new DashPathEffect(intervals, dashPhase + dashSize);
        p.setPathEffect(effect);
        // The dark half of the outline turns grey when this selection's sheet is not the active
        // one.
        p.setColor((getCanvas().isActiveSheet())? Color.BLACK : Color.GRAY);
        c.drawPath(np, p);
    }

    /**
     * The mode and bounds parameters shadow the fields and only choose what to draw; neither field
     * is changed. Any previous preview is recycled first.
     */
    public void buildPreview(SelectMode mode, FloatRect bounds, Bitmap selectionSample) {
        if(previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }

        switch(mode) {
            case Rect:
            case Circle:
                Utils.logMessage("SelectArea", "PATH EXTENT(x=" + bounds.left + "/y=" + bounds.top + "/w=" + bounds.width + "/h=" + bounds.height + ")");

                // The preview size is bounds.width and bounds.height truncated to int, e.g. 120.7
                // by 80.2 gives 120 by 80.
                previewBitmap = Bitmap.createBitmap((int)bounds.width, (int)bounds.height, Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(previewBitmap);
                switch(mode) {
                    case Rect:
                        KKG.fillArea(c, null, new ArgbColor(255, 255, 255, 255));
                        break;
                    case Circle:
                        KKG.fillOval(c, null, new ArgbColor(255, 255, 255, 255));
                        KKG.binarize(previewBitmap, 1);
                        break;
                }
                break;

            default:
                // For other modes the preview is a copy of the given sample; with a null sample
                // previewBitmap stays null.
                if(selectionSample != null) {
                    previewBitmap = Bitmap.createBitmap(selectionSample.getWidth(), selectionSample.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas c2 = new Canvas(previewBitmap);
                    c2.drawBitmap(selectionSample, 0, 0, null);
                }
                break;
        }
    }

    /**
     * Both bitmaps take the sheet's render resolution, and dashSize is the dp4 dimension converted
     * to pixels.
     */
    public void attach(Sheet targetCanvas) {
        canvasRef = new WeakReference<Sheet>(targetCanvas);
        maskBitmap = Bitmap.createBitmap((int)targetCanvas.renderReso.width, (int)targetCanvas.renderReso.height, Bitmap.Config.ARGB_4444);
        layer.createBlank(targetCanvas.renderReso, Bitmap.Config.ARGB_4444);
        dashSize = targetCanvas.getView().getResources().getDimensionPixelSize(R.dimen.dp4);
    }

    public void load(SerialBuffer buffer) {
        reset();
        // An index outside the enum's range falls back to None, and then nothing more is read from
        // the buffer.
        final int modeIndex = buffer.readInt();
        final SelectMode[] modes = SelectMode.values();
        mode = (modeIndex >= 0 && modeIndex < modes.length) ? modes[modeIndex] : SelectMode.None;

        Bitmap selection = null;

        switch(mode) {
            case Rect:
                bounds.set(buffer.readRectF());
                {
                    final boolean hasPath = buffer.readBoolean();
                    final boolean hasSample = buffer.readBoolean();

                    // The path is rebuilt only for a non-empty bounds with the path flag set, but
                    // the sample flag is still honoured either way.
                    if(!bounds.isEmpty()) {
                        if(hasPath) {
                            path.reset();
                            path.addRect(bounds.toRectF(), Path.Direction.CW);
                        }
                    }

                    if(hasSample) {
                        selection = buffer.readBitmap(KKG.DecodeMode.Argb4444);
                    }
                }
                break;

            case Circle:
                bounds.set(buffer.readRectF());
                {
                    final boolean hasPath = buffer.readBoolean();
                    final boolean hasSample = buffer.readBoolean();

                    if(!bounds.isEmpty()) {
                        if(hasPath) {
                            path.reset();
                            path.addOval(bounds.toRectF(), Path.Direction.CW);
                        }
                    }

                    if(hasSample) {
                        selection = buffer.readBitmap(KKG.DecodeMode.Argb4444);
                    }
                }
                break;

            case Stroke:
                bounds.set(buffer.readRectF());
                {
                    final boolean hasPath = buffer.readBoolean();
                    final boolean hasSample = buffer.readBoolean();

                    if(!bounds.isEmpty()) {
                        if(hasPath) {
                            // The stroke count is present only when bounds is non-empty and the
                            // path flag is set; save() writes that flag as !bounds.isEmpty(), so
                            // the two sides stay aligned.
                            int strokeCount = buffer.readInt();
                            for (int i = 0; i < strokeCount; i++) {
                                Selection.Stroke s = new Selection.Stroke();

                                SerialBuffer strokeBuffer = buffer.readBuffer();
                                // A null sub-buffer still adds a stroke, one with no points.
                                if (strokeBuffer != null) {
                                    // the stroke's own bounds are skipped
                                    strokeBuffer.readRectF();
                                    int pointCount = strokeBuffer.readInt();
                                    for (int g = 0; g < pointCount; g++) {
                                        FloatPoint point = new FloatPoint();
                                        point.x = strokeBuffer.readFloat();
                                        point.y = strokeBuffer.readFloat();
                                        s.points.add(point);
                                    }
                                }
                                strokes.add(s);
                                path.addPath(s.toPath());
                            }
                        }
                    }

                    if(hasSample) {
                        selection = buffer.readBitmap(KKG.DecodeMode.Argb4444);
                    }
                }
                break;
        }

        // The decoded sample is flipped into previewBitmap, the original is recycled, and
        // KKG.adjustSelectPath is applied to the result.
        if(selection != null) {
            previewBitmap = KKG.flip(selection, 2);
            selection.recycle();

            KKG.adjustSelectPath(previewBitmap);
        }
    }

    /**
     * The path is rasterised into a Region clipped from (-w,-h) to (3w,3h) of the view resolution,
     * so parts of the path lying up to one view size outside the view still count. For a 1000x800
     * view the clip runs from (-1000,-800) to (3000,2400). The hit point is truncated to int.
     */
    public boolean contains(FloatPoint hit) {
        if(!hasSelection()) {
            return false;
        }

        Region r1 = new Region(-(int)getCanvas().viewReso.width,
                -(int)getCanvas().viewReso.height,
                (int)getCanvas().viewReso.width * 3,
                (int)getCanvas().viewReso.height * 3);
        Region r2 = new Region();
        r2.setPath(path, r1);

        return r2.contains((int)hit.x, (int)hit.y);
    }

    /**
     * Each point is copied and shifted by (shiftX, shiftY), so the caller's lists are left
     * untouched; the bounds are stored unshifted. The method always returns true.
     */
    public synchronized boolean addStrokes(final FloatRect bounds, List<List<FloatPoint>> strokeSet, float shiftX, float shiftY) {
        reset();

        mode = SelectMode.Stroke;
        this.bounds.set(bounds);

        for (int r = 0; r < strokeSet.size(); r++) {
            List<FloatPoint> points = strokeSet.get(r);
            Selection.Stroke subStroke = new Selection.Stroke();
            for (int g = 0; g < points.size(); g++) {
                FloatPoint old = points.get(g);
                FloatPoint copy = new FloatPoint(old);

                copy.offset(shiftX, shiftY);
                subStroke.points.add(copy);
            }
            strokes.add(subStroke);

            Path strokePath = subStroke.toPath();
            path.addPath(strokePath);
        }

        return true;
    }

    public boolean hasSelection() {
        switch(mode) {
            case Rect:
            case Circle:
            case Stroke:
                if (!bounds.isEmpty()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Clears the layer's pixels but keeps the bitmap itself; only the preview bitmap is recycled.
     */
    public synchronized void reset() {
        mode = Selection.SelectMode.None;

        for(int g = 0; g < strokes.size(); g++) {
            Selection.Stroke i = strokes.get(g);
            i.points.clear();
        }
        strokes.clear();
        path.reset();
        bounds.reset();

        if(layer != null) {
            KKG.clearArea(layer.getCanvas(), null);
        }

        if(previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    /**
     * With a selection but no preview, the layer is left cleared, which gives an empty mask.
     */
    public void drawPreview() {
        if(hasSelection()) {
            Canvas c = layer.getCanvas();
            KKG.clearArea(c, null);
            if(previewBitmap != null) {
                c.drawBitmap(previewBitmap, (int) bounds.left, (int) bounds.top, null);
            }

        }
    }

    /**
     * dashTick starts at 0, so the first call redraws. After that the phase advances once every
     * second call and wraps to 0 once it exceeds twice dashSize: with dashSize 8 it runs 0 to 16,
     * and 17 resets it to 0. The clip rect is the bounds grown by 8 on each side.
     */
    public void animate() {
        if (getCanvas().isActiveSheet()) {
            if(animated) {
                if (hasSelection()) {
                    dashTick--;
                    if (dashTick <= 0) {
                        dashTick = 2;
                        dashPhase += 1;
                        if(dashPhase > (dashSize * 2)) {
                            dashPhase = 0;
                        }

                        drawOutline(path);

                        FloatRect area = new FloatRect(bounds);
                        area.inflate(8, 8);
                        getCanvas().setClipRect(area);
                    }
                }
            }
        }
    }

    /**
     * The preview is flipped into a temporary bitmap for writing and recycled at the end; the path
     * flag is !bounds.isEmpty(), and the sample flag is true for every mode that has a selection.
     */
    public SerialBuffer save() {

        SerialBuffer buffer = new SerialBuffer();

        Bitmap selection = null;

        if(previewBitmap != null) {
            selection = KKG.flip(previewBitmap, 2);
        }

        switch(mode) {
            case Rect:
            case Circle:
                buffer.writeInt(mode.ordinal());
                buffer.writeRectF(bounds);

                buffer.writeBoolean(!bounds.isEmpty());
                buffer.writeBoolean(true);

                buffer.writeBitmap(selection);
                break;

            case Stroke:
                buffer.writeInt(SelectMode.Stroke.ordinal());
                buffer.writeRectF(bounds);

                buffer.writeBoolean(!bounds.isEmpty());
                buffer.writeBoolean(true);

                buffer.writeInt(strokes.size());

                for(int regionIndex = 0; regionIndex < strokes.size(); regionIndex++) {
                    List<FloatPoint> points = strokes.get(regionIndex).points;

                    SerialBuffer strokeBuffer = new SerialBuffer();

                    // Each stroke starts with the rectangle returned by Utils.createPath for its
                    // points, followed by the point count and x,y float pairs.
                    strokeBuffer.writeRectF(Utils.createPath(points));

                    strokeBuffer.writeInt(points.size());

                    for (int pointIndex = 0; pointIndex < points.size(); pointIndex++) {
                        FloatPoint point = points.get(pointIndex);
                        strokeBuffer.writeFloat(point.x);
                        strokeBuffer.writeFloat(point.y);
                    }

                    buffer.writeBuffer(strokeBuffer);
                }

                buffer.writeBitmap(selection);
                break;

            default:
                // without a selection no sample bitmap is written
                buffer.writeInt(SelectMode.None.ordinal());
                buffer.writeRectF(new FloatRect());

                buffer.writeBoolean(false);
                buffer.writeBoolean(false);
                break;
        }

        if(selection != null) {
            selection.recycle();
        }

        return buffer;
    }
}
