/*
 * Exposes device utilities to React Native JavaScript: host-to-address lookup, an HTTPS
 * reachability probe, battery-optimization exemption, a save-as file picker, app and OS info,
 * keep-screen-on modes, and a small string config store. The constructor registers the module as
 * an activity event listener, so the picker result comes back through onActivityResult, which
 * settles the promise stored by createFile. The battery exemption request adds its own one-shot
 * listener, keyed on a separate request code. Screen-awake state lives only in the window's
 * FLAG_KEEP_SCREEN_ON bit; the while-charging mode registers a PowerConnectionReceiver that
 * toggles it on power events, and the other modes remove that receiver.
 */
package com.dratatro.dragonforce;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class UtilsModule extends ReactContextBaseJavaModule implements ActivityEventListener {

	/**
	 * Kept for resources, preferences, system services, receiver registration and the current
	 * activity.
	 */
	private ReactApplicationContext mReactContext;



	public UtilsModule(ReactApplicationContext reactContext) {
		super(reactContext);
		mReactContext = reactContext;
		// From here on, every activity result reaches onActivityResult below, including the
		// battery settings result, which that method ignores by request code.
		reactContext.addActivityEventListener(this);
	}

	@Override
	public String getName() {
		// JavaScript finds this module in NativeModules under this name.
		return "UtilsModule";
	}


	@Override
	public Map<String, Object> getConstants() {
		// Both values come from app resources, so they are fixed per build rather than set at run
		// time.
		final Map<String, Object> constants = new HashMap<>();
		constants.put("BUGSNAG_DISABLED", mReactContext.getResources().getBoolean(R.bool.bugsnagDisabled));
		constants.put("DEEPLINK_HOST", mReactContext.getResources().getString(R.string.deeplink_host));
		return constants;
	}

	@ReactMethod
	public void getServerAddress (final String url, final Callback callback) {
		// DNS lookup blocks, so it runs off the caller's thread. onPostExecute hands the callback
		// the address, or an empty string when the lookup fails or the argument is empty.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... nothing) {
				return lookUpAddress(url);
			}

			@Override
			protected void onPostExecute(String ip) {
				callback.invoke(ip);
			}

		};
		task.execute();
	}

	@ReactMethod
	public void checkIgnoreBatteryOptimizations (Promise promise) {
		// Resolves with the exemption state and never rejects.
		String packageName = mReactContext.getPackageName();
		PowerManager pm = (PowerManager)mReactContext.getSystemService(Context.POWER_SERVICE);
		if (pm.isIgnoringBatteryOptimizations(packageName)){
			promise.resolve(true);
		} else {
			promise.resolve(false);
		}
	}

	@ReactMethod
	public void requestIgnoreBatteryOptimizations (Promise promise) {
		String packageName = mReactContext.getPackageName();
		PowerManager pm = (PowerManager)mReactContext.getSystemService(Context.POWER_SERVICE);
		if (!pm.isIgnoringBatteryOptimizations(packageName)) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			// The system dialog needs the package URI to know which app is asking.
			intent.setData(Uri.parse("package:" + packageName));

			// Re-check the status once the settings screen returns
			mReactContext.addActivityEventListener(new ActivityEventListener() {
				@Override
				public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
					// Matching the request code keeps the file picker result from triggering this
					// re-check. The promise gets the fresh status whatever the result code is, and
					// the listener goes with its one answer.
					if (requestCode == REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION) {
						mReactContext.removeActivityEventListener(this);
						checkIgnoreBatteryOptimizations(promise);
					}
				}

				@Override
				public void onNewIntent(Intent intent) {

				}
			});
			// The promise stays pending until the settings screen returns and the one-shot
			// listener above re-checks the state.
			mReactContext.startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION, null);
		} else {
			// Already exempt: nothing to ask.
			promise.resolve(true);
		}
	}

	@ReactMethod
	public void openBatteryOptimizationSettings () {
		// Opens the system-wide list rather than the per-app prompt. NEW_TASK is set because the
		// activity is started from a context that is not an activity.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mReactContext.startActivity(intent);
	}

	@ReactMethod
	public void getServerError(final String url, final Promise promise) {
		try {
			URL urlServer = new URL(url);
			final HttpsURLConnection con = (HttpsURLConnection)urlServer.openConnection();
			con.setRequestMethod("GET");
			con.connect();
			con.disconnect();
			// Connected without an error: there is none to report.
			promise.resolve(null);
		} catch (IOException e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			WritableMap params = Arguments.createMap();
			params.putString("error", sw.toString());
			params.putString("message", e.getLocalizedMessage());
			promise.resolve(params);
		} catch (Exception e) {
			promise.reject("getServerError", e);
		}
	}

	public static String lookUpAddress(String hostname) {
		String ipAddress = "";

		// no host name, no address
		if (hostname == null || hostname.isEmpty()) {
			return "";
		}

		try {
			InetAddress inetAddress = Inet4Address.getByName(hostname);
			ipAddress = inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			Log.e("UtilsModule", "cannot get server address");
		}
		return ipAddress;
	}

	/**
	 * Holds the promise between createFile and onActivityResult. There is one slot, so a new
	 * createFile call replaces the stored promise.
	 */
	private Promise createFilePromise;
	/**
	 * Must differ from the battery request code (1001) so each result goes to its own handler.
	 */
	private static final int CREATE_FILE_REQUEST_CODE = 100;

	@ReactMethod
	public void createFile(String filename, String mimeType, Promise promise) {
		// Stored before anything else so both reject branches below and the later activity result
		// use the same promise.
		createFilePromise = promise;
		Activity currentActivity = getCurrentActivity();

		try {
			if (currentActivity != null) {
				// Intent.ACTION_CREATE_DOCUMENT handles the "save as" functionality.
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(mimeType);
				intent.putExtra(Intent.EXTRA_TITLE, filename);

				// Check if there's an app to handle file creation
				if (intent.resolveActivity(currentActivity.getPackageManager()) == null) {
					// Fallback to generic mime type if we can't resolve a specific one
					intent.setType("*/*");
				}

				// The outcome arrives later in onActivityResult through the listener registered in
				// the constructor.
				currentActivity.startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
			} else {
				createFilePromise.reject("NO_ACTIVITY", "Error downloading "+filename+" : No active activity found");
			}
		} catch (ActivityNotFoundException e) {
			createFilePromise.reject("ACTIVITY_NOT_FOUND", "Error downloading "+filename+" : No Activity found to handle Intent");
		}
	}

	// Function to get the real filename when overwriting an existing file
	public String getRealFilenameFromUri(Uri uri) {
		// Asks the provider for the display name only. The result is null when the cursor is null,
		// has no rows, or lacks the column; the finally block closes the cursor on every path.
		Cursor cursor = mReactContext.getContentResolver().query(uri,
			new String[]{ MediaStore.MediaColumns.DISPLAY_NAME },
			null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
					if (nameIndex != -1) {
						return cursor.getString(nameIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
		// Only save-file results are handled here; other request codes are ignored. A picker closed
		// without RESULT_OK (cancelled) returns no URI.
		if (requestCode == CREATE_FILE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				Uri uri = data.getData();
				WritableMap result = Arguments.createMap();
				result.putString("uri", uri.toString());
				// The user may rename the file in the picker, so this name can differ from the one
				// requested, and it is null when the provider gives none.
				result.putString("filename", getRealFilenameFromUri(uri));
				createFilePromise.resolve(result);
			} else {
				createFilePromise.reject("NO_URI", "No URI returned from file picker");
			}
		}
	}

	@ReactMethod
	public void getApplicationInfo(Callback callback) {
						// Each field falls back to an empty string. The callback receives the JSON
						// text first and null second.
						String os = "";
						String product = "";
						try {
										os = Build.VERSION.RELEASE;
						} catch (Exception e) { }
						try {
										product = Build.PRODUCT;
						} catch (Exception e) { }

						// Stays null if the package manager cannot find this app's own package.
						PackageInfo pinfo = null;
						try {
										pinfo = mReactContext.getPackageManager().getPackageInfo(mReactContext.getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) { }

						if (pinfo != null) {
										final String appVersion = pinfo.versionName;

										JSONObject body = new JSONObject();
										try {
														body.put("osVer", os);
														body.put("platform", product);
														body.put("appVersionName", appVersion);

										} catch (Exception e) { }
										callback.invoke(body.toString(), null);
						}
	}

	/** screenAwake modes */
	public static final String DISABLED = "0";
	/**
	 * Mode strings that JavaScript passes to screenAwake; any other string resolves false.
	 */
	public static final String ALWAYS_ON_WHILE_CHARGING = "1";
	public static final String ALWAYS_ON = "2";

	/** battery optimization request code */
	private static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION = 1001;

	@ReactMethod
	public void screenAwake(String mode, Promise promise) {
		Activity currentActivity = getCurrentActivity();
		if (currentActivity == null) {
			promise.resolve(false);
			return;
		}

		// Read once; every branch below compares against this snapshot to avoid needless flag
		// changes.
		final boolean isScreenAwakeSet = isScreenAwakeSet(currentActivity);

		switch (mode) {
			case DISABLED: {
				// Leaving charging mode drops the receiver so a later plug-in cannot turn the
				// screen flag back on.
				unregisterBatteryStateReceiver();
				if (isScreenAwakeSet) {
					currentActivity.runOnUiThread(() -> {
						currentActivity.getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
						promise.resolve(true);
					});
				} else {
					promise.resolve(true);
				}
				break;
			}
			// keep screen on if it is charging
			case ALWAYS_ON_WHILE_CHARGING: {
				// The receiver covers future power changes; the current state is read next.
				registerBatteryStateReceiver();
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Passing a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
				// the last broadcast without subscribing. For example, on AC power with the flag
				// clear the flag is added; unplugged with the flag set it is cleared; otherwise
				// the state already matches.
				Intent batteryStatus = mReactContext.registerReceiver(null, ifilter);
				boolean isPluggedIn = isPluggedInPower(batteryStatus);

				if (isPluggedIn && !isScreenAwakeSet) {
					currentActivity.runOnUiThread(() -> {
						currentActivity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
						promise.resolve(true);
					});
				} else if (!isPluggedIn && isScreenAwakeSet) {
					currentActivity.runOnUiThread(() -> {
						currentActivity.getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
						promise.resolve(true);
					});
				} else {
					promise.resolve(true);
				}
				break;
			}
			case ALWAYS_ON: {
				// The always-on mode ignores power, so the receiver is removed to stop an unplug
				// event from clearing the flag.
				unregisterBatteryStateReceiver();
				if (isScreenAwakeSet) {
					promise.resolve(true);
				} else {
					currentActivity.runOnUiThread(() -> {
						currentActivity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
						promise.resolve(true);
					});
				}

				break;
			}
			default: {
				promise.resolve(false);
				break;
			}
		}
	}

	@Nullable
	private PowerConnectionReceiver batteryStateReceiver;

	private void registerBatteryStateReceiver() {
		// Keeps at most one receiver registered when charging mode is requested repeatedly.
		if (batteryStateReceiver != null) {
			return;
		}
		batteryStateReceiver = new PowerConnectionReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		mReactContext.registerReceiver(batteryStateReceiver, filter);
	}

	private void unregisterBatteryStateReceiver() {
		// unregisterReceiver throws for a receiver that is not registered, hence the guard.
		// Nulling the field lets a later register create a fresh receiver.
		if (batteryStateReceiver == null) {
			return;
		}
		mReactContext.unregisterReceiver(batteryStateReceiver);
		batteryStateReceiver = null;
	}

	private boolean isScreenAwakeSet(Activity activity) {
		int flags = activity.getWindow().getAttributes().flags;
		return (flags & FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static boolean isPluggedInPower(Intent intent) {
		// A missing extra (-1) and running on battery (0) both count as not plugged in; only AC,
		// USB and wireless sources count.
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return (
			plugged == BatteryManager.BATTERY_PLUGGED_AC ||
			plugged == BatteryManager.BATTERY_PLUGGED_USB ||
			plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
		);
	}

	@ReactMethod
	public void saveConfig(String key, String value, Promise promise) {
		// commit writes synchronously before resolving, so a following getConfig sees the value.
		mReactContext.getSharedPreferences("dfconfig", Context.MODE_PRIVATE).edit().putString(key, value).commit();
		promise.resolve(true);
	}

	@ReactMethod
	public void getConfig(String key, Promise promise) {
		// A key never saved resolves with an empty string, not null.
		promise.resolve(mReactContext.getSharedPreferences("dfconfig", Context.MODE_PRIVATE).getString(key, ""));
	}

	/**
	 * Inner and non-static, so it can reach the module's current activity and window-flag check.
	 * It is registered only in while-charging mode.
	 */
	class PowerConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// With no activity there is no window to change, and the event is dropped.
			Activity currentActivity = getCurrentActivity();
			if (currentActivity == null) {
				return;
			}

			boolean isScreenAwakeSet = isScreenAwakeSet(currentActivity);

			switch (action) {
				case Intent.ACTION_POWER_DISCONNECTED: {
					if (isScreenAwakeSet) {
						currentActivity.runOnUiThread(() -> currentActivity.getWindow().clearFlags(FLAG_KEEP_SCREEN_ON));
					}
					break;
				}
				case Intent.ACTION_POWER_CONNECTED: {
					if (!isScreenAwakeSet) {
						currentActivity.runOnUiThread(() -> currentActivity.getWindow().addFlags(FLAG_KEEP_SCREEN_ON));
					}
					break;
				}
			}
		}
	}

	@ReactMethod
	public void recreateUI() {
		final Activity currentActivity = mReactContext.getCurrentActivity();

		// The recreate call is posted to the activity's UI thread.
		currentActivity.runOnUiThread(() -> currentActivity.recreate());
	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@ReactMethod
	public void setKeepAwake (boolean awake) {
			// The call does nothing when no service instance exists.
			final DFService service = DFService.getInstance();
			if (service == null) {
					return;
			}

			if (awake) {
				service.acquireKeepaliveWakeLock();
			} else {
				service.releaseKeepaliveWakeLock();
			}
	}

}
