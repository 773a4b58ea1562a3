/*
 * Plain holder for an item's name, icon name, description and sort order, with a field-by-field
 * copy.
 */
package jp.co.telteno.kakooyo.model;

//
// アイテム情報
//

public class ItemInfo {
    public String name;
    public String iconName;
    public String description;
    public int order;

    public void copyFrom(ItemInfo src) {
        order = src.order;
        name = src.name;
        iconName = src.iconName;
        description = src.description;
    }
}
