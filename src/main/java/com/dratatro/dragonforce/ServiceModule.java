/*
 * Exposes the foreground DFService and the install referrer to JavaScript. startService keeps the
 * caller's promise and passes a result receiver to the service. The service reports back through
 * onReceiveResult, which settles that promise once. getReferrerUrl reads the install referrer a
 * single time per install, using a SharedPreferences flag. stopService asks a running service to
 * terminate.
 */
package com.dratatro.dragonforce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ServiceModule extends ReactContextBaseJavaModule implements ServiceResultReceiver.Receiver{
    private static final String TAG = "ServiceManager";

    Context mContext;
    ServiceResultReceiver mResultReceiver;
    /**
     * Holds only the most recent startService promise. It is cleared after the first result, so
     * later results are ignored.
     */
    Promise mStartPromise;

    private static final String E_SERVICE_START = "Start service exception";
    private static final String REFERRER_CONSUMED_KEY = "REFERRER_CONSUMED";

    /**
     * ServiceModule extends {@link ReactContextBaseJavaModule} and receives its react context from main application.
     *
     * @param reactContext ReactApplicationContext passed by main app at startup
     */
    public ServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.e(TAG,"creating service module");
        this.mContext = reactContext;
    }

    /**
     * Get module name to be passed on by reactlib
     *
     * @return service module name
     */
    @Override
    public String getName() {
        return "ServiceManager";
    }

    /**
     * Begin service {@link DFService} from this module.
     */
    @ReactMethod
    public void startService(Promise promise){
        mStartPromise = promise;
        // The Handler is bound to the calling thread's looper, so onReceiveResult runs on that
        // thread.
        mResultReceiver  = new ServiceResultReceiver(new Handler());
        mResultReceiver.setReceiver(this);

        Intent intent = new Intent(mContext, DFService.class);
        intent.putExtra("resultReceiver", mResultReceiver);

        // From Android O, a background start must use startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mContext.startForegroundService(intent);
        else
            mContext.startService(intent);
    }

    @ReactMethod
    public void getReferrerUrl(Promise promise) {
        final SharedPreferences prefs = mContext.getSharedPreferences("dfconfig", Context.MODE_PRIVATE);
        // Once a referrer answer has been handled, later calls resolve null without contacting the
        // Play Store.
        if (prefs.getBoolean(REFERRER_CONSUMED_KEY, false)) {
            promise.resolve(null);
            return;
        }
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(mContext).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String referrer = null;
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        final ReferrerDetails response = referrerClient.getInstallReferrer();
                        final String referrerUrl = response.getInstallReferrer();
                        // The "?" prefix lets Uri parse the raw referrer as a query string. For
                        // example, "utm_source=dragonforce&utm_content=abc" yields "abc".
                        Uri referrerUri = Uri.parse("?" + referrerUrl);
                        String utmSource = referrerUri.getQueryParameter("utm_source");
                        // Any other or missing utm_source leaves referrer null.
                        if (utmSource != null && utmSource.equals("dragonforce")) {
                            referrer = referrerUri.getQueryParameter("utm_content");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        promise.resolve(null);
                    }
                }
                // Ended on every answer, so the binding to the Play Store's service goes.
                referrerClient.endConnection();
                promise.resolve(referrer);
                // The flag is set after any setup response, including failures, so the referrer is
                // requested only once.
                prefs.edit().putBoolean(REFERRER_CONSUMED_KEY, true).apply();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Stop service {@link DFService} from this module.
     */
    @ReactMethod
    public void stopService(Callback callback) {
        Log.e("ServiceManager", "received stop service");
        DFService service = DFService.getInstance();
        if (service != null) {
            service.terminate();
        }
        // Always reports "success", whether or not a service was running.
        callback.invoke("success");
    }

    /**
     * Callback to receive the service's response to being started.
     * {@link DFService}
     *
     * @param resultCode success or failure code
     * @param resultData bundle with the exception, if any
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        if (mStartPromise == null)
            return;

        /* Indicates successful start */
        if (resultCode == DFService.SERVICE_STARTED) {
            mStartPromise.resolve(true);
        } else {
            /* Needs to retrieve result properly depending on version */
            if (resultData != null && resultData.containsKey("exception")) {
                Exception e;
                // The class-typed getSerializable exists only from Android 13; older versions use
                // the untyped form and a cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    e = resultData.getSerializable("exception", Exception.class);
                } else {
                    e = (Exception) resultData.getSerializable("exception");
                }
                mStartPromise.reject(E_SERVICE_START, e);
            } else {
                mStartPromise.reject(E_SERVICE_START, "Failed to start service");
            }
        }
        // Cleared so a repeated result cannot settle the same promise twice.
        mStartPromise = null;
    }
}
