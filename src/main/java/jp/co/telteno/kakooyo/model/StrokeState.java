/*
 * Tracks the current pen stroke: whether the pen is down, its integer and 3D positions, its tilt
 * and its pressure.
 */
package jp.co.telteno.kakooyo.model;

public class StrokeState {

    /** 筆が押された */
    public boolean active;

    /** Pen座標X */
    public int penX;

    /** Pen座標Y */
    public int penY;

    /** ペン座標位置 */
    public FloatVector3 position = new FloatVector3();

    /** ペンの傾き */
    public FloatPoint tilt = new FloatPoint();

    /** 筆圧 */
    public float pressure;

    /**
     * ストローク状態をリセットします。
     */
    public void reset() {
        // tilt keeps its value; every other field returns to false or zero.
        this.active = false;
        this.penX = 0;
        this.penY = 0;
        this.position.set(0, 0, 0);
        this.pressure = 0;
    }

}
