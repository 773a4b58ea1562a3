/*
 * Wraps an org.json JSONObject so that reads and writes do not throw for missing or mistyped keys:
 * put methods swallow exceptions and get methods fall back to 0, false or null. Rectangles and
 * sizes are stored as flat number arrays, so getRect and getPoint read back what putRect and
 * putPoint wrote. A failed parse leaves the inner object null. The guarded methods then do nothing
 * or return defaults, but has and toString are not guarded.
 */
package jp.co.telteno.kakooyo.model;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.telteno.kakooyo.lib.SerialBuffer;

//
// 内部的には単なるJSONObjectのラッパー
//
// getXxxは、指定したキーを持たない場合はNULL(か、0)を返す
//

public class JsonStore {
    /**
     * Null after a failed parse in the String, byte[] or SerialBuffer constructors; getJson lets
     * callers detect this.
     */
    private JSONObject json;

    public JsonStore() {
        json = new JSONObject();
    }

    public JsonStore(JSONObject obj) {
        json = obj;
    }

    public JsonStore(String str) {
        try {
            json = new JSONObject(str);
        } catch (Exception e) {
            json = null;
        }
    }

    public JsonStore(byte[] data) {
        try {
            // Decodes with the platform default charset.
            String str = new String(data);
            json = new JSONObject(str);
        } catch (Exception e) {
            json = null;
        }
    }

    /**
     * Switches the buffer to reading and parses everything left in it; if readRemaining gives null
     * the field stays null, as after a parse failure.
     */
    public JsonStore(SerialBuffer buffer) {
        try {
            buffer.switchMode(SerialBuffer.Mode.Read);
            byte[] data = buffer.readRemaining();
            if (data != null) {
                String str = new String(data);
                json = new JSONObject(str);
            }
        } catch (Exception e) {
            json = null;
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public void putFloat(String key, float value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public void putInt(String key, int value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public void putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Stored as [left, top, width, height], the order getRect reads back; a null rect throws
     * inside the try and nothing is stored.
     */
    public void putRect(String key, FloatRect rect) {
        try {
            JSONArray ary = new JSONArray();
            ary.put(rect.left);
            ary.put(rect.top);
            ary.put(rect.width);
            ary.put(rect.height);
            json.put(key, ary);
        } catch (Exception e) {
        }
    }

    /**
     * Stored as [width, height]; getPoint returns them as a FloatSize in the same order.
     */
    public void putPoint(String key, FloatSize pt) {
        try {
            JSONArray ary = new JSONArray();
            ary.put(pt.width);
            ary.put(pt.height);
            json.put(key, ary);
        } catch (Exception e) {
        }
    }

    /**
     * A null value throws inside the try and nothing is stored.
     */
    public void putObject(String key, JsonStore value) {
        try {
            json.put(key, value.getJson());
        } catch (Exception e) {
        }
    }

    public void putArray(String key, JSONArray value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    /**
     * Not wrapped in a try, so on a store whose parse failed the NullPointerException reaches the
     * caller; loadMaterial checks getJson first.
     */
    public boolean has(String key) {
        return json.has(key);
    }

    /**
     * Returns 0 both for a missing key and for a value org.json cannot read as an int, so a real 0
     * looks like absence; use has to tell them apart.
     */
    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public float getFloat(String key) {
        try {
            return (float)json.getDouble(key);
        } catch (Exception e) {
            return 0f;
        }
    }

    public boolean getBoolean(String key) {
        try {
            return json.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing key, a non-array value or fewer than two elements all end in the zero result,
     * never null.
     */
    public FloatSize getPoint(String key) {
        float x = 0;
        float y = 0;

        try {
            JSONArray ary = json.getJSONArray(key);
            x = (float)ary.getDouble(0);
            y = (float)ary.getDouble(1);
        } catch (Exception e) {
            // 読み込みに失敗した場合はすべて0
            x = 0;
            y = 0;
        }

        return new FloatSize(x, y);
    }

    /**
     * Expects at least four numbers in putRect's order; e.g. [10, 20, 30, 40] gives left 10, top
     * 20, width 30, height 40.
     */
    public FloatRect getRect(String key) {
        float x = 0;
        float y = 0;
        float w = 0;
        float h = 0;

        try {
            JSONArray ary = json.getJSONArray(key);
            x = (float)ary.getDouble(0);
            y = (float)ary.getDouble(1);
            w = (float)ary.getDouble(2);
            h = (float)ary.getDouble(3);
        } catch (Exception e) {
            // 読み込みに失敗した場合はすべて0
            x = 0;
            y = 0;
            w = 0;
            h = 0;
        }

        return new FloatRect(x, y, w, h);
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getArray(String key) {
        try {
            return json.getJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the key is missing or its value is not a JSON object, since the cast then
     * throws and is caught.
     */
    public JsonStore getObject(String key) {
        try {
            return new JsonStore((JSONObject)json.get(key));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
