/*
 * Serializable record pairing a name with an index and an item count.
 */
package jp.co.telteno.kakooyo.model;

import java.io.Serializable;

public class StateRecord implements Serializable {

    /** 名前 */
    public String name;

    /** インデックス */
    public int index;

    /** アイテム数 */
    public int count;

}
