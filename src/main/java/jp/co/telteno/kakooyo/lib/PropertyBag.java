/*
 * String-keyed store for mixed values held in a HashMap, with typed put and get helpers. On a
 * missing key or a value of another type, getters fall back to 0, false, null or a fresh empty
 * FloatRect or FloatSize instead of throwing. getInt is the one getter that converts, accepting a
 * numeric String as well as an Integer.
 */
package jp.co.telteno.kakooyo.lib;

import java.util.HashMap;
import java.util.Map;

import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.FloatRect;

public class PropertyBag {
    private Map<String, Object> values;

    public PropertyBag() {
        this.values = new HashMap<String, Object>();
    }

    public void clear() {
        this.values.clear();
    }

    public void putFloat(String key, float value) {
        this.values.put(key, new Float(value));
    }

    public void putInt(String key, int value) {
        this.values.put(key, new Integer(value));
    }

    public void putLong(String key, long value) {
        this.values.put(key, new Long(value));
    }

    public void putObject(String key, Object value) {
        this.values.put(key, value);
    }

    public void putString(String key, String value) {
        this.values.put(key, value);
    }

    public void putRectF(String key, FloatRect rect) {
        this.values.put(key, rect);
    }

    public void putPointF(String key, FloatSize point) {
        this.values.put(key, point);
    }

    public void putBoolean(String key, boolean value) {
        this.values.put(key, new Boolean(value));
    }

    public boolean contains(String key) {
        return this.values.containsKey(key);
    }

    public void remove(String key) {
        this.values.remove(key);
    }

    public String[] keys() {
        String[] array = new String[0];
        // toArray with a zero-length array allocates a new array of the right size; key order
        // follows HashMap iteration and is not defined.
        return this.values.keySet().toArray(array);
    }

    public int size() {
        return this.values.size();
    }

    public Object get(String key) {
        return this.values.get(key);
    }

    public int getInt(String key) {
        int value = 0;
        Object obj = this.values.get(key);
        if (null != obj) {
            if (obj instanceof Integer) {
                value = (Integer) obj;
            } else if (obj instanceof String) {
                // A String value is parsed, so "42" gives 42; non-numeric text makes
                // Integer.valueOf throw NumberFormatException to the caller.
                value = Integer.valueOf((String) obj);
            }
        }
        return value;
    }

    public int incrementInt(String key) {
        // Returns the value before the increment and stores value + 1: a missing key returns 0 and
        // leaves 1 stored. A numeric String value is replaced by an Integer.
        int value = this.getInt(key);
        this.putInt(key, value + 1);
        return value;
    }

    public long getLong(String key) {
        long value = 0;
        Object obj = this.values.get(key);
        // Only a Long is returned; a number stored with putInt reads back as 0 here, just as
        // getInt gives 0 for a Long.
        if (null != obj && obj instanceof Long) {
            value = (Long) obj;
        }
        return value;
    }

    public String getString(String key) {
        String value = null;
        Object obj = this.values.get(key);
        if (null != obj && obj instanceof String) {
            value = (String) obj;
        }
        return value;
    }

    public boolean getBoolean(String key) {
        boolean value = false;
        Object obj = this.values.get(key);
        if (null != obj && obj instanceof Boolean) {
            value = (Boolean) obj;
        }
        return value;
    }

    public float getFloat(String key) {
        float value = 0;
        Object obj = this.values.get(key);
        if (null != obj && obj instanceof Float) {
            value = (Float) obj;
        }
        return value;
    }

    public FloatRect getRectF(String key) {
        FloatRect value = new FloatRect();
        Object obj = this.values.get(key);
        if (null != obj && obj instanceof FloatRect) {
            // The stored FloatRect itself is returned, so changing it changes the value in the
            // bag. The fallback is a new object on each call and is not stored.
            value = (FloatRect) obj;
        }
        return value;
    }

    public FloatSize getPointF(String key) {
        FloatSize value = new FloatSize();
        Object obj = this.values.get(key);
        // Same rule as getRectF; values stored by putPointF are FloatSize objects.
        if (null != obj && obj instanceof FloatSize) {
            value = (FloatSize) obj;
        }
        return value;
    }
}
