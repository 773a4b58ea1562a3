/*
 * Builds and tracks the canvas's tools. initialize picks a layout of tool groups by whether the
 * canvas draws and whether the activity runs on a pad. It then creates and attaches one tool per
 * slot and records each ToolId's slot and group in axis. select and getTool resolve ids through
 * axis, and currentGroup together with each group's selectedIndex gives the current tool.
 * saveState and restoreState keep those selections in preferences. The constructor only sizes
 * axis, so initialize must run before any lookup.
 */
package jp.co.telteno.kakooyo.canvas.tool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.lib.Preferences;
import jp.co.telteno.kakooyo.lib.Utils;

public class ToolManager {

    /**
     * Max only serves as a count to size axis; createTool has no case for it.
     */
    public static enum ToolId {
        Pen,
        Marker,
        Pencil,
        Stamp,
        Eraser,
        Brush1,
        Brush2,
        Brush3,
        Brush4,
        Brush5,
        SelectRect,
        SelectCircle,
        SelectLasso,
        Dropper,
        Hand,
        LayerCopy,
        ShapeRect,
        ShapeCircle,
        ShapeFillRect,
        ShapeFillCircle,
        ShapeFillEnclose,
        ShapeLine,
        ShapeCurve,
        AirBrush,
        Fill,
        SelectMagicWand,
        AirEraser,
        Dummy,
        PenIn,
        PenOut,
        Blur,

        Max,
    }

    /**
     * An ordered list of tools with one selected slot. select ignores out-of-range indexes, and
     * the getters return null for them.
     */
    public class ToolGroup {
        /**
         * restoreState writes this directly after its own bounds check.
         */
        public int selectedIndex = 0;
        private List<BaseTool> tools = new ArrayList<>();

        public int size() { return tools.size(); }

        public void select(int index) {
            if (index >= 0 && index < tools.size()) {
                selectedIndex = index;
            }
        }

        public void addTool(BaseTool tool) { tools.add(tool); }

        public BaseTool getCurrentTool() {
            if (selectedIndex >= 0 && selectedIndex < tools.size()) {
                return tools.get(selectedIndex);
            }
            return null;
        }

        public BaseTool getTool(int index) {
            if (index >= 0 && index < tools.size()) {
                return tools.get(index);
            }
            return null;
        }
    }

    /**
     * Maps each id to a new tool instance and attaches it to the canvas. An id with no case, such
     * as Max, gives null.
     */
    private BaseTool createTool(ToolId id) {
        BaseTool tool = null;
        switch (id) {
            case Pen:
                tool = new PenTool();
                break;
            case Marker:
                tool = new MarkerTool();
                break;
            case Pencil:
                tool = new PencilTool();
                break;
            case Stamp:
                tool = new StampTool();
                break;
            case Eraser:
                tool = new EraserTool();
                break;
            case Brush1:
                tool = new Brush1Tool();
                break;
            case Brush2:
                tool = new Brush2Tool();
                break;
            case Brush3:
                tool = new Brush3Tool();
                break;
            case Brush4:
                tool = new Brush4Tool();
                break;
            case Brush5:
                tool = new Brush5Tool();
                break;
            case SelectRect:
                tool = new SelectRectTool();
                break;
            case SelectCircle:
                tool = new SelectCircleTool();
                break;
            case SelectLasso:
                tool = new SelectLassoTool();
                break;
            case Dropper:
                tool = new DropperTool();
                break;
            case Hand:
                tool = new HandTool();
                break;
            case LayerCopy:
                tool = new RectResizeTool();
                break;
            case ShapeRect:
                tool = new ShapeRectTool();
                break;
            case ShapeCircle:
                tool = new ShapeCircleTool();
                break;
            case ShapeFillRect:
                tool = new ShapeFillRectTool();
                break;
            case ShapeFillCircle:
                tool = new ShapeFillCircleTool();
                break;
            case ShapeFillEnclose:
                tool = new ShapeFillEncloseTool();
                break;
            case ShapeLine:
                tool = new ShapeLineTool();
                break;
            case ShapeCurve:
                tool = new ShapeCurveTool();
                break;
            case AirBrush:
                tool = new AirBrushTool();
                break;
            case Fill:
                tool = new FillTool();
                break;
            case SelectMagicWand:
                tool = new SelectMagicWandTool();
                break;
            case AirEraser:
                tool = new AirEraserTool();
                break;
            case Dummy:
                tool = new DummyTool();
                break;
            case PenIn:
                tool = new PenInTool();
                break;
            case PenOut:
                tool = new PenOutTool();
                break;
            case Blur:
                tool = new BlurTool();
                break;
        }
        if (tool != null) {
            // attach stores the view reference and, in these tool classes, sets toolId, so each
            // tool needs it before use.
            tool.attach(getCanvas());
        }
        return tool;
    }

    private WeakReference<CanvasView> canvasRef;
    private CanvasView getCanvas() { return canvasRef.get(); }
    private ActivityBase getActivity() { return getCanvas().getActivity(); }

    private List<ToolGroup> groups = new ArrayList<>();

    public int getGroupCount() { return groups.size(); }

    public ToolGroup getGroup(int index) {
        if (index >= 0 && index < groups.size()) {
            return groups.get(index);
        }
        return null;
    }

    public ToolManager() {
        // Holds one {slot, group} pair per ToolId. Ids absent from the chosen layout keep {0, 0}.
        axis = new int[ToolId.Max.ordinal()][2];
    }

    // indexed by [drawing][pad][group][slot]
    final static ToolId [][][][] layout = new ToolId[][][][] {{{{ToolId.Hand}}, {{ToolId.Hand}}},
                    {
                            {{ToolId.Marker, ToolId.Pen, ToolId.PenIn, ToolId.PenOut, ToolId.Pencil, ToolId.Brush1, ToolId.Brush2, ToolId.Brush3, ToolId.Brush4, ToolId.Brush5, ToolId.Dummy, ToolId.Dummy, ToolId.ShapeLine, ToolId.ShapeRect, ToolId.ShapeCircle, ToolId.Stamp, ToolId.ShapeCurve, ToolId.ShapeFillRect, ToolId.ShapeFillCircle, ToolId.ShapeFillEnclose, ToolId.AirBrush, ToolId.Fill, ToolId.Blur},
                                    {ToolId.Eraser, ToolId.AirEraser},
                                    {ToolId.SelectRect, ToolId.SelectCircle, ToolId.SelectLasso, ToolId.SelectMagicWand},
                                     {ToolId.Dropper, ToolId.Hand}
                            },
                            {{ToolId.Marker, ToolId.Pen, ToolId.PenIn, ToolId.PenOut, ToolId.Pencil, ToolId.Brush1, ToolId.Brush2, ToolId.Brush3, ToolId.Brush4, ToolId.Brush5, ToolId.Dummy, ToolId.Dummy, ToolId.ShapeLine, ToolId.ShapeRect, ToolId.ShapeCircle, ToolId.Stamp, ToolId.ShapeCurve, ToolId.ShapeFillRect, ToolId.ShapeFillCircle, ToolId.ShapeFillEnclose, ToolId.AirBrush, ToolId.Fill, ToolId.Blur},
                                    {ToolId.Eraser, ToolId.AirEraser},
                                    {ToolId.SelectRect, ToolId.SelectCircle, ToolId.SelectLasso, ToolId.SelectMagicWand},
                                    {ToolId.Dropper}, {ToolId.Hand}
                            }
                    }
            };

    /**
     * Index into groups; getCurrentTool returns null when it is out of range.
     */
    public int currentGroup = 0;

    public void initialize(CanvasView canvasView) {
        this.canvasRef = new WeakReference<>(canvasView);

        // isDrawCanvas and isPad choose the layout; a canvas that is not drawing gets the single Hand
        // group.
        int d1 = Utils.boolToInt(getCanvas().isDrawCanvas());
        // Example: a drawing canvas on a pad gives d1 = 1 and d2 = 1, which selects five groups
        // with Dropper and Hand in separate groups. With d2 = 0 there are four groups, and Dropper
        // and Hand share the last one.
        int d2 = Utils.boolToInt(getActivity().isPad);
        for (int j=0; j<layout[d1][d2].length; j++) {
            ToolGroup group = new ToolGroup();
            for (int i = 0; i < layout[d1][d2][j].length; i++) {
                ToolId toolId = layout[d1][d2][j][i];
                BaseTool tool = createTool(toolId);
                if (tool != null) {
                    group.addTool(tool);
                }
                // When an id appears more than once, its last occurrence wins. Dummy fills slots
                // 10 and 11 of group 0, so axis for Dummy points at slot 11.
                axis[toolId.ordinal()][0] = i;
                axis[toolId.ordinal()][1] = j;
            }
            groups.add(group);
        }
    }

    private int [][] axis;
    /**
     * Returns a fresh {slot, group} array, so callers cannot change axis through it.
     */
    public int [] getAxis(ToolId id) { return new int[] {axis[id.ordinal()][0], axis[id.ordinal()][1]}; }

    public BaseTool getCurrentTool() {
        if (currentGroup >= 0 && currentGroup < groups.size()) {
            return groups.get(currentGroup).getCurrentTool();
        }
        return null;
    }

    public BaseTool getTool(ToolId id) {
        int [] axis = getAxis(id);
        // An id not in the layout resolves to slot 0 of group 0. On a canvas that does not draw,
        // for example, every such id gives the Hand tool.
        return groups.get(axis[1]).getTool(axis[0]);
    }

    public void saveState() {
        // Written as the current group followed by each group's selection. For example, group 2
        // with selections 5, 0, 1, 0 gives "2,5,0,1,0".
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(currentGroup));
        for (int i=0; i<groups.size(); i++) {
            sb.append(",");
            sb.append(String.valueOf(groups.get(i).selectedIndex));
        }

        Preferences.putString(getActivity().getApplicationContext(), "ToolSelectState", sb.toString());
        Preferences.commit(getActivity().getApplicationContext());
    }

    public void select(ToolId id) {
        int [] pos = getAxis(id);
        currentGroup = pos[1];
        // Sets both the current group and that group's selection. An id absent from the layout
        // selects group 0.
        groups.get(currentGroup).select(pos[0]);
    }

    public void restoreState() {
        String toolState = Preferences.getString(getActivity().getApplicationContext(), "ToolSelectState");
        if (toolState != null) {
            try {
                // Entry 0, the saved group, is not read back, so currentGroup keeps its current
                // value.
                String[] states = toolState.split(",");
                if (states != null) {
                    // the first entry is the current group, followed by each group's selection
                    for (int i = 0; i < groups.size(); i++) {
                        // A shorter saved list leaves the remaining groups at their current
                        // selection.
                        if (states.length <= i + 1) {
                            break;
                        }
                        // Integer.valueOf throws on a non-numeric entry. The catch below then
                        // abandons this group and every later one, keeping the groups already
                        // restored.
                        int index = Integer.valueOf(states[i + 1]);
                        // Out-of-range values are skipped rather than clamped.
                        if (index >= 0 && index < groups.get(i).size()) {
                            groups.get(i).selectedIndex = index;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns {drawing tool, eraser tool} taken from the first two groups, with Pen and Eraser as
     * defaults.
     */
    public ToolId [] getActiveIds() {
        ToolId [] ids = new ToolId[] {ToolId.Pen, ToolId.Eraser};

        ToolGroup group = getGroup(0);
        if (group != null) {
            BaseTool tool = group.getCurrentTool();
            // Only a tool that allows selection while drawing or takes direct touch, such as a
            // shape tool, replaces the Pen default.
            if (tool.isSelectionAllowed(true) || tool.isDirectTouch()) {
                ids[0] = tool.toolId;
            }
        }

        group = getGroup(1);
        if (group != null) {
            BaseTool tool = group.getCurrentTool();
            // Only an eraser-mode tool such as AirEraser replaces the Eraser default. When there
            // is no second group, as on a canvas that does not draw, the default stays.
            if (tool.isEraserMode()) {
                ids[1] = tool.toolId;
            }
        }

        return ids;
    }
}
