package jp.co.telteno.kakooyo.model;

/**
 * カンバスフィルター
 */
public class CanvasFilter {

    /**
     * フィルタータイプ
     */
    public enum FilterType {
        None,
        CanvasId,
        CanvasName,
        TwName,
        JoinToken,
        Search,
        TwId
        ;
    }

    /** フィルターの種類 */
    public FilterType filterType;

    /** 値 */
    public String value;

    /**
     * 未入力かどうかを判定します。
     * @param value - 判定対象の文字列
     * @return true=未入力
     */
    private boolean isBlank(String value) {
        // Null and the empty string both count as blank.
        if (value == null) return true;
        return value.length() == 0;
    }

    /**
     * Returns value only while the filter is of the given type, and null otherwise.
     */
    public String valueFor(FilterType type) {
        if(filterType != type) return null;
        return this.value;
    }

    /**
     * フィルター値を設定します。
     * @param value - 値
     * @param type - フィルタータイプ
     */
    public void setFilter(String value, FilterType type) {
        this.value = value;
        this.filterType = type;
    }

    /**
     * 未入力判定を行います。
     * @return true=未入力
     */
    public boolean isEmpty() {
        return isBlank(value);
    }

    /**
     * 値とのマッチングを行います。
     * @param target - マッチング値
     * @return true=マッチング成功
     */
    public boolean matches(String target) {
        // A non-null value needs an exact equals match, so "" does not match null. A null value
        // matches only null or "".
        if (value != null) {
            return value.equals(target);
        }
        return isBlank(value) && isBlank(target);
    }

}
