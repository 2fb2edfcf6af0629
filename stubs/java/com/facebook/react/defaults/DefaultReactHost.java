// Stand-in for React Native's DefaultReactHost.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.List;

public class DefaultReactHost {
    public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
        // New host per call; React Native caches one.
        return new ReactHostImpl(context, packageList);
    }
}
