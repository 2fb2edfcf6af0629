/*
 * Turns nested Java maps and sets into React Native WritableMap and WritableArray values that
 * promises and events can carry. convertToArguments is the entry point. The two converters call
 * each other recursively for nested HashMap and Set values. Leaf values go through addValueToMap
 * or addValueToArray, which write only the types they recognise.
 */
package com.dratatro.dragonforce;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Converters {
    public static <T> Object convertToArguments(T arg) {
        // Only HashMap and its subclasses count as maps, and only Set as arrays. Anything else,
        // including a List or a TreeMap, is returned unchanged.
        if (arg instanceof HashMap)
            return convertMapToWritableMap((HashMap<?,T>)arg);
        else if(arg instanceof Set)
            return convertSetToWritableArray((Set<?>) arg);
        else
            return arg;
    }

    private static <T>WritableMap convertMapToWritableMap(HashMap<?, T> map) {
        WritableMap writableMap = Arguments.createMap();
        // Keys are stringified, so an Integer key 5 becomes "5".
        for (Map.Entry<?,T> entry : map.entrySet()) {
            var key = entry.getKey();
            var value = entry.getValue();

            if(value instanceof HashMap) {
                var mapValue = convertMapToWritableMap((HashMap<?,T>) value);
                writableMap.putMap(key.toString(), mapValue);
            }
            else if(value instanceof Set<?>) {
                var arrayValue = convertSetToWritableArray((Set<?>) value);
                writableMap.putArray(key.toString(), arrayValue);
            }
            else
                addValueToMap(writableMap, key.toString(), value);
        }
        return writableMap;
    }

    /**
     * Float is widened to double. Byte arrays become Base64 text, so bytes 1, 2, 3 become AQID. A
     * value of any other type, null included, writes no key at all.
     */
    private static <T> void addValueToMap(WritableMap map, String key, T value) {
        if(value instanceof String)
            map.putString(key, (String)value);
        else if(value instanceof Integer)
            map.putInt(key, (Integer)value);
        else if(value instanceof Float)
            map.putDouble(key, (Float)value);
        else if(value instanceof Double)
            map.putDouble(key, (Double)value);
        else if(value instanceof Boolean)
            map.putBoolean(key, (Boolean)value);
        else if(value instanceof byte[]) {
            String encodedValue = Base64.getEncoder().encodeToString((byte[])value);
            map.putString(key, encodedValue);
        }
    }

    /**
     * Items are added in the set's own iteration order.
     */
    private static <T>WritableArray convertSetToWritableArray(Set<?> set) {
        WritableArray writableArray = Arguments.createArray();

        for (Object item : set) {
            if(item instanceof HashMap) {
                var map = convertMapToWritableMap((HashMap<?,T>) item);
                writableArray.pushMap(map);
            }
            else if(item instanceof Set<?>) {
                var array = convertSetToWritableArray((Set<?>) item);
                writableArray.pushArray(array);
            }
            else
                addValueToArray(writableArray, item);
        }

        return writableArray;
    }

    /**
     * Only String, Integer, Double and byte[] items are pushed. Float, Boolean, null and any other
     * type are left out, so the array can be shorter than the set.
     */
    private static void addValueToArray(WritableArray array, Object value) {
        if(value instanceof String)
            array.pushString((String)value);
        else if(value instanceof Integer)
            array.pushInt((Integer)value);
        else if(value instanceof Double)
            array.pushDouble((Double)value);
        else if(value instanceof byte[]) {
            String encodedValue = Base64.getEncoder().encodeToString((byte[])value);
            array.pushString(encodedValue);
        }
    }
}
