/*
 * Holds one paint colour both as an RGB setting and as HSV parameters and keeps the two in step:
 * applySettings derives HSV from RGB and applyParams derives RGB from HSV.
 */
package jp.co.telteno.kakooyo.model;

public class PaintState {

    public int index;

    public String name;

    // RGBでの色設定
    private RgbColor settings = new RgbColor();

    // HSVでの色パラメータ
    private HsvColor params = new HsvColor();

    // RgbColor
    public RgbColor getSettings() {
        return settings;
    }

    // RgbColor数値を設定
    public void applySettings(RgbColor settings) {
        this.settings.set(settings);

        HsvColor hsv = settings.toHsv();
        // Black carries no usable hue or saturation, so the previous ones are kept; e.g. a red hue
        // at full saturation survives, and raising value later brings back that red.
        if (hsv.value == 0) {
            // 黒では色相・彩度を保持する
            params.setHsv(params.hue, params.saturation, 0);    // valueのみ更新
        } else {
            params.copyFrom(hsv);
        }
    }

    // HsvColor
    public HsvColor getParams() {
        return params;
    }

    // HsvColorパラメータを適用
    public void applyParams(HsvColor param) {
        this.params.copyFrom(param);

        // Rgb側も同期更新
        settings.set(param.toRgb());
    }

    // 基本パラメータのみコピー
    public void copyBasicFrom(PaintState param) {
        this.name = param.name;
        this.index = param.index;
        applySettings(param.settings);
    }

    // 詳細パラメータを含む全コピー
    public void copyFrom(PaintState param) {
        // Copies RGB and HSV verbatim, whereas copyBasicFrom re-derives HSV through applySettings
        // and so keeps this object's hue and saturation for black.
        this.name = param.name;
        this.index = param.index;
        settings.set(param.getSettings());
        params.copyFrom(param.getParams());
    }
}
