// Stand-in for React Native's ReactHostImpl: one ReactApplicationContext, every package's modules,
// and no JS engine.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactHostImpl implements ReactHost {
    private final Context mContext;
    private final List<ReactPackage> mPackages;
    private final List<NativeModule> mModules = new ArrayList<>();
    private ReactApplicationContext mReactContext;
    private Activity mActivity;

    public ReactHostImpl(Context context, List<ReactPackage> packages) {
        mContext = context;
        mPackages = packages;
    }

    /**
     * Builds the context and every module synchronously and returns nothing to wait on, while
     * React Native's start returns a task and loads a JS bundle in the background; repeat calls do
     * nothing.
     */
    @Override
    public synchronized void start() {
        if (mReactContext != null) {
            return;
        }
        mReactContext = new ReactApplicationContext(mContext);
        for (ReactPackage reactPackage : mPackages) {
            mModules.addAll(reactPackage.createNativeModules(mReactContext));
        }
        if (mActivity != null) {
            mReactContext.onHostResume(mActivity);
        }
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    @Override
    public List<NativeModule> getNativeModules() {
        return mModules;
    }

    @Override
    public void onHostResume(Activity activity) {
        mActivity = activity;
        if (mReactContext != null) {
            mReactContext.onHostResume(activity);
        }
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (mActivity == activity) {
            mActivity = null;
            if (mReactContext != null) {
                mReactContext.onHostDestroy();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mReactContext != null) {
            mReactContext.onNewIntent(mActivity, intent);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mReactContext != null) {
            mReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
