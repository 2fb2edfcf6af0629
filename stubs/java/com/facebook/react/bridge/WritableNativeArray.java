// Stand-in for React Native's WritableNativeArray: a plain list-backed WritableArray (no native side here).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> mList = new ArrayList<>();

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public String getString(int index) {
        return (String) mList.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mList.get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> result = new ArrayList<>();
        for (Object value : mList) {
            result.add(toJava(value));
        }
        return result;
    }

    @Override
    public void pushNull() {
        mList.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mList.add(value);
    }

    @Override
    public void pushInt(int value) {
        mList.add(value);
    }

    @Override
    public void pushString(String value) {
        mList.add(value);
    }

    @Override
    public void pushArray(ReadableArray array) {
        // The given array is kept by reference, and any ReadableArray is accepted; React Native's
        // version takes only its own native arrays here.
        mList.add(array);
    }

    @Override
    public void pushMap(ReadableMap map) {
        mList.add(map);
    }

    @Override
    public String toString() {
        return new org.json.JSONArray(toArrayList()).toString();
    }
}
