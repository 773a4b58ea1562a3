/*
 * One square button in the tool panel that stands for the tool group at a fixed index. bind stores
 * the panel, the index and the child views, and it makes the cell its own click listener; refresh
 * must come after bind. refresh shows the icon of the group's current tool and marks the cell
 * selected when it is the current group. It also places a corner marker on groups that hold more
 * than one tool. A click asks the canvas to switch to this group.
 */
package jp.co.telteno.kakooyo.canvas.panel.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.ActivityBase;
import jp.co.telteno.kakooyo.canvas.draw.DrawCanvasView;
import jp.co.telteno.kakooyo.canvas.tool.BaseTool;
import jp.co.telteno.kakooyo.canvas.tool.ToolManager;
import jp.co.telteno.kakooyo.lib.Preferences;

/**
 * ツール選択セル
 *
 *
 */
public class PanelToolCell extends FrameLayout implements View.OnClickListener {
    private WeakReference<PanelTool> tool;
    private WeakReference<ImageView> icon;
    private WeakReference<LinearLayout> edgePane;
    private WeakReference<ImageView> edgeIcon;
    /**
     * Index into the ToolManager groups; it is fixed at bind time.
     */
    private int index;

    public PanelToolCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private PanelTool getTool() {
        return tool.get();
    }

    private DrawCanvasView getCanvas() {
        return (DrawCanvasView) getTool().getCanvas2();
    }

    private ActivityBase getActivity() {
        return getCanvas().getActivity();
    }

    public void refresh() {
        ToolManager manager = getCanvas().toolSet;
        ToolManager.ToolGroup group = manager.getGroup(index);
        // An index with no group leaves the cell unchanged.
        if (group != null) {
            BaseTool tool = group.getCurrentTool();
            if (tool != null) {
                int res = tool.getIcon();
                // An icon resource of 0 keeps whatever icon was shown before.
                if (res != 0) {
                    icon.get().setImageResource(res);
                }
            }
            setSelected(manager.currentGroup == index);

            // マークの配置
            if (group.size() > 1) {
                if (!Preferences.getBoolean(getActivity().getApplicationContext(), "FlipPnl")) {
                    edgePane.get().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    edgeIcon.get().setImageResource(R.mipmap.ic_edge_white_r);
                } else {
                    edgePane.get().setGravity(Gravity.BOTTOM | Gravity.LEFT);
                    edgeIcon.get().setImageResource(R.mipmap.ic_edge_white_l);
                }

                // The marker is hidden only when this cell is selected and the toolbar's tool
                // table is shown; in every other case it is visible.
                if (!isSelected() || !getCanvas().toolBarRef.get().isTableShown()) {
                    edgePane.get().setVisibility(VISIBLE);
                } else {
                    edgePane.get().setVisibility(INVISIBLE);
                }

            } else {
                edgePane.get().setVisibility(INVISIBLE);
            }
        }
    }

    public void bind(PanelTool tool, int index) {
        this.tool = new WeakReference<>(tool);
        this.index = index;

        ImageView img = (ImageView) findViewById(R.id.tool_icon);
        icon = new WeakReference<>(img);
        LinearLayout pane = (LinearLayout) findViewById(R.id.edge_pane);
        edgePane = new WeakReference<>(pane);
        ImageView icon = (ImageView) findViewById(R.id.edge_icon);
        edgeIcon = new WeakReference<>(icon);

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Passes the owning panel and this cell's group index to the canvas.
        getCanvas().onToolIndex(getTool(), index);
    }

}
