// Stand-in for React Native's Arguments: makes the map- and list-backed maps and arrays.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Collection;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** Copies a Bundle as React Native does: nested bundles become maps, lists and arrays arrays. */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = createMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Bundle) {
                map.putMap(key, fromBundle((Bundle) value));
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Collection || value.getClass().isArray()) {
                WritableArray array = createArray();
                Iterable<?> items = value instanceof Collection ? (Collection<?>) value : toList(value);
                for (Object item : items) {
                    if (item instanceof Bundle) array.pushMap(fromBundle((Bundle) item));
                    else if (item instanceof Number) array.pushDouble(((Number) item).doubleValue());
                    else if (item instanceof Boolean) array.pushBoolean((Boolean) item);
                    else if (item == null) array.pushNull();
                    else array.pushString(item.toString());
                }
                map.putArray(key, array);
            } else {
                // Any other value type is stored as its toString text here, where React Native
                // throws IllegalArgumentException for a value it cannot convert.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static java.util.List<Object> toList(Object array) {
        java.util.List<Object> list = new java.util.ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }
}
