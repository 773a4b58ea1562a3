/*
 * Editable drawing shape holding a type, an edit mode, a list of control points, a stroke width, a
 * fill colour and a rotation. A new shape starts as None/None with an empty point list.
 */
package jp.co.telteno.kakooyo.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 形状を保持するためのクラス
 * 基本形状とカラーだけ
 *
 */
public class Shape {
	public enum ShapeType {
		None,
		Rect,
		Circle,
		FillRect,
		FillCircle,
		Line,
		Curve,
		Stroke,
		FillStroke
	}
	
	public enum EditMode {
		None,
		Temp,			// 一時的に編集
		EditCurve		// 編集中
	}
	
	public EditMode mode;
	public ShapeType shapeType;
	public List<FloatPoint> points;
	public int strokeWidth;
	public int fillColor;
	public float rotation;
	
	
	public Shape() {
		super();
		mode = EditMode.None;
		shapeType = ShapeType.None;
		points = new ArrayList<FloatPoint>();
	}
	
	/**
	 * deep copy
	 * @param dataToCopy
	 */
	public void copyFrom(Shape dataToCopy) {
		mode = dataToCopy.mode;
		shapeType = dataToCopy.shapeType;
		strokeWidth = dataToCopy.strokeWidth;
		rotation = dataToCopy.rotation;
		// The existing list object is kept and refilled with a fresh FloatPoint for each source
		// point, so moving a copied point never moves the original.
		points.clear();
		fillColor = dataToCopy.fillColor;
		
		for (int i = 0; i < dataToCopy.points.size(); i++) {
			points.add(new FloatPoint(dataToCopy.points.get(i)));
		}
	}
}
