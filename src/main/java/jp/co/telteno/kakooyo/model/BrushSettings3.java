/*
 * Holds one brush's label, size, color, alpha, opacity and image path, with the tool stored as an
 * index into ToolType that getTool resolves. copyFrom overwrites every field with the values of
 * another instance.
 */
package jp.co.telteno.kakooyo.model;

/**
 * ブラシ設定情報
 */
public class BrushSettings3 {

    /**
     * ブラシのツールの種類
     */
    public enum ToolType { // インデックスで参照されるため順番を変更しないこと
        Pen,
        Stamp,
        Eraser,
        Marker,
        Pencil,
        Fill,
        Shape,
        Brush1,
        Brush2,
        Brush3,
        Brush4,
        Brush5,
        AirBrush,
        MagicWand,
        AirEraser,
        PenIn,
        PenOut,
        Blur,
        /**
         * Max is an ordinary constant with index 18, so getTool accepts toolIndex 0 to 18 and
         * throws ArrayIndexOutOfBoundsException for anything else.
         */
        Max
        ;
    }

    /** ラベル */
    public String label;

    /** サイズ */
    public int size;

    /** 色 */
    public int color;

    /** 透明度 */
    public int alpha;

    /** ペンイメージ */
    public String imagePath;

    /** ツールの種類 */
    public int toolIndex;

    /** ブラシの部位 */
    public enum BrushPart {
        Head,
        Thumb
    }

    /** 不透明度 */
    public int opacity;

    /** ツール種別の取得 */
    public ToolType getTool() { return ToolType.values()[toolIndex]; }

    /**
     * 他のブラシ設定を反映します。
     * @param other - コピー元ブラシ設定
     */
    public void copyFrom(BrushSettings3 other) {
        // other must not be null; the label and imagePath String references are shared, which is
        // harmless because Strings are immutable.
        this.label = other.label;
        this.size = other.size;
        this.color = other.color;
        this.alpha = other.alpha;
        this.imagePath = other.imagePath;
        this.toolIndex = other.toolIndex;
        this.opacity = other.opacity;
    }

}
