/*
 * Holds a color as integer hue, saturation and value, and converts it to RGB with the six-sector
 * HSV formula. Hue is in degrees, and 360 wraps to the red sector. Saturation is scaled against
 * 255. Value goes directly into the dominant channel, so the RGB components share its range.
 */
package jp.co.telteno.kakooyo.model;

/**
 * HSV色情報
 */
public class HsvColor  {

    /** 色相 */
    public int hue;

    /** 彩度 */
    public int saturation;

    /** 明度 */
    public int value;

    /**
     * All three components start at 0, which toRgb turns into black.
     */
    public HsvColor() {
    }

    /**
     * コンストラクタ（色を直接指定します。）
     * @param hue - 色相
     * @param saturation - 彩度
     * @param value - 明度
     */
    public HsvColor(int hue, int saturation, int value) {
        this.hue = hue;
        this.saturation = saturation;
        this.value = value;
    }

    /**
     * Copies the three components, so the new instance can change independently of hsvColor.
     */
    public HsvColor(HsvColor hsvColor) {
        this.hue = hsvColor.hue;
        this.saturation = hsvColor.saturation;
        this.value = hsvColor.value;
    }

    /**
     * HSVからRGBへの変換を行います。
     * @return RGB色情報
     */
    public RgbColor toRgb() {
        RgbColor result = new RgbColor();
        final float FLoatOne = 1.0f;
        // ir picks the sector from hue/60, and f is the fraction within that sector. For hue 30,
        // saturation 255 and value 200: ir is 0, f is 0.5, p is 0, and q and t are both 100. Case
        // 0 then gives red 200, green 100, blue 0.
        int ir = (int)Math.floor((float)hue / 60.0f) % 6;
        float f = ((float)hue / 60.0f) - (float)(Math.floor((float)hue / 60.0f));
        int p = Math.round(this.value * (FLoatOne - ((float)this.saturation / 255.0f)));
        int q = Math.round(this.value * (FLoatOne - ((float)this.saturation / 255.0f) * f));
        int t = Math.round(this.value * (FLoatOne - ((float)this.saturation / 255.0f) * (FLoatOne - f)));
        // A negative hue makes ir negative, which no case matches, so the RgbColor comes back
        // without any channel assigned here.
        switch(ir) {
            case 0:
                result.red = this.value;
                result.green = t;
                result.blue = p;
                break;
            case 1:
                result.red = q;
                result.green = this.value;
                result.blue = p;
                break;
            case 2:
                result.red = p;
                result.green = this.value;
                result.blue = t;
                break;
            case 3:
                result.red = p;
                result.green = q;
                result.blue = this.value;
                break;
            case 4:
                result.red = t;
                result.green = p;
                result.blue = this.value;
                break;
            case 5:
                result.red = this.value;
                result.green = p;
                result.blue = q;
                break;
        }
        return result;
    }

    /**
     * 色値を設定します。
     * @param hue - 色相
     * @param saturation - 彩度
     * @param value - 明度
     */
    public void setHsv(int hue, int saturation, int value) {
        this.hue = hue;
        this.saturation = saturation;
        this.value = value;
    }

    /**
     * 他の色値を反映します。
     * @param other - コピー元色情報
     */
    public void copyFrom(HsvColor other) {
        this.hue = other.hue;
        this.saturation = other.saturation;
        this.value = other.value;
    }
}
