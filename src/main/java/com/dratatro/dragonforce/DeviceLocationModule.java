/*
 * Bridges device location to JavaScript as a React Native module: startLocationTracking picks a
 * mode from the requested interval, the location provider feeds fixes into onLocation, and
 * onLocation filters them by accuracy, distance and time before sendLocation emits a
 * deviceLocationReceived event. Intervals of 30 seconds or more use periodic mode, where
 * PeriodicTimer wakes the provider once per interval for at most 15 seconds. In that window it
 * sends the first fix meeting the preferred accuracy, or at timeout the last one that met the
 * threshold. Shorter intervals keep the provider running continuously. lastSentLocation and
 * lastSentNanoTime are shared by the filters, the provider-change check and stopLocationTracking,
 * which clears them and unregisters the provider-change receiver.
 */
package com.dratatro.dragonforce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dratatro.dragonforce.locationprovider.LocationProvider;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DeviceLocationModule extends ReactContextBaseJavaModule {
  private static final String TAG = "DeviceLocationModule";

  private ReactApplicationContext context;

  private LocationProvider locationProviderClient;

  /**
   * Holds the active interval in milliseconds; -1 means tracking is stopped, and
   * startLocationTracking ignores a request whose interval equals this value.
   */
  private int updateInterval = -1;
  /**
   * Minimum distance in metres, as measured by Location.distanceTo, that a new fix must move from
   * the last sent fix before it is reported.
   */
  private float reportDistanceDelta = DEFAULT_REPORT_DISTANCE_DELTA;
  /**
   * Fixes whose accuracy radius exceeds this are dropped in both modes; startLocationTracking
   * replaces it with worstAcceptableAccuracy when given.
   */
  private double locationAccuracyThreshold = DEFAULT_ACCURACY_THRESHOLD;
  /**
   * In periodic mode, a fix at or under this accuracy ends the current wake-up at once and is
   * sent.
   */
  private double preferredAccuracy = DEFAULT_PREFERRED_ACCURACY;
  private static final float DEFAULT_REPORT_DISTANCE_DELTA = 3.0f;
  private static final float DEFAULT_ACCURACY_THRESHOLD = 200;
  private static final float DEFAULT_PREFERRED_ACCURACY = 5;
  private static final int DEFAULT_UPDATE_INTERVAL_IN_MILLISECONDS = 60*1000;

  private Location lastSentLocation = null; // track location sent to other code
  /**
   * System.nanoTime of the last send, or -1 before any; continuous mode uses it to space out
   * reports.
   */
  private long lastSentNanoTime = -1;

  private final GpsMonitor gpsMonitor = new GpsMonitor();
  private boolean gpsMonitorRegistered = false;

  /**
   * Last seen state of the GPS or network provider; it starts false, so the first check that finds
   * one enabled counts as a change.
   */
  private boolean locationServicesEnabled;

  private boolean listenerStarted = false;

  private enum UpdateMode {none, periodic, continuous, singular  }
  private PeriodicTimer periodicTimer = new PeriodicTimer();
  private UpdateMode updateMode = UpdateMode.none;

  /**
   * Latest periodic-mode fix that met the threshold but not the preferred accuracy; each such fix
   * replaces it regardless of which is more accurate, and the 15-second timeout sends it.
   */
  private Location tempLocation = null;

  private boolean logToFile = false;

  public DeviceLocationModule(@NonNull ReactApplicationContext reactContext, LocationProvider locationProviderClient) {
    super(reactContext);
    this.context = reactContext;
    this.locationProviderClient = locationProviderClient;
  }

  /**
   * Only logs; emission in sendLocation does not depend on this or removeListeners being called.
   */
  @ReactMethod
  public void addListener(String eventName) {
    Log.d(getName(), String.format("Added listener for \"%s\"", eventName));
  }

  @ReactMethod
  public void removeListeners(double count) {
    Log.d(getName(), String.valueOf(count));
  }

  @NonNull
  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Drops or forwards each provider fix according to updateMode; in none or singular mode fixes
   * are ignored. Example in continuous mode with interval 10000: a fix 4000 ms after the last send
   * is dropped by the time check before accuracy is considered.
   */
  private void onLocation(Location newLocation) {
    if (updateMode == UpdateMode.periodic) {
      appendLog(String.format("%f, %f, %f ",
          newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy()));
      if (newLocation.getAccuracy() > locationAccuracyThreshold) {
        appendLog( "Discarding location due to accuracy threshold");
        return;
      }
      // A last sent fix with negative accuracy is the invalid marker from checkGpsEnabled, so it
      // never suppresses a new fix by distance.
      if (lastSentLocation != null && lastSentLocation.getAccuracy() >= 0 &&
          lastSentLocation.distanceTo(newLocation) < reportDistanceDelta) {
        appendLog( "Discarding location due to distance threshold");
        // Clearing the saved fix means the timeout sends nothing unless a later fix in the same
        // wake-up qualifies.
        tempLocation  = null;
        return;
      } else if (newLocation.getAccuracy() <= preferredAccuracy) {
        // have acceptable location, cancel update timer and send
        periodicTimer.cancelUpdateTimeout();
        stopListening(null);
        sendLocation(newLocation);
        tempLocation = null;
        return;
      } else {
        // have acceptable accuracy but not preferred, save location
        tempLocation = newLocation;
      }
    } else if (updateMode == UpdateMode.continuous) {
      appendLog(String.format("%f, %f, %f ",
          newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy()));
      long nowNano = System.nanoTime();
      if (lastSentNanoTime > 0) {
        long elapsedNanos = nowNano - lastSentNanoTime;
        long elapsedMillis = TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS);
        if (elapsedMillis < updateInterval) {
          appendLog( "Discarding location due to elapsed time since last update");
          return;
        }
      }
      if (newLocation.getAccuracy() > locationAccuracyThreshold) {
        appendLog( "Discarding location due to accuracy threshold");
        return;
      }
      // Example with a delta of 3: a fix 2 m from the last sent one is reported only if its
      // accuracy radius is smaller, such as 8 after 12.
      if (lastSentLocation != null && lastSentLocation.getAccuracy() >= 0 &&
          lastSentLocation.distanceTo(newLocation) < reportDistanceDelta) {
        if (newLocation.getAccuracy() < lastSentLocation.getAccuracy()) {
          // if we are within threshold but more accurate, send anyway
          appendLog( "Within distance threshold but sending improved accuracy");
          sendLocation(newLocation);
        } else {
          appendLog( "Discarding location due to distance threshold");
        }
        return;
      }
      sendLocation(newLocation);
    }
  }

  /**
   * Acts only when params has an interval key. The accuracy settings are then updated every time,
   * but the mode changes only when the interval differs from updateInterval. Example: 45000
   * selects periodic mode (at least 30000), 10000 selects continuous, and 0 or less stops
   * tracking.
   */
  @ReactMethod
  public void startLocationTracking (
      ReadableMap params,
      Callback callback) {
    if (params.hasKey("interval")) {
      if (params.hasKey("preferredAccuracy")) {
        preferredAccuracy = params.getDouble("preferredAccuracy");
      }
      if (params.hasKey("worstAcceptableAccuracy")) {
        locationAccuracyThreshold = params.getDouble("worstAcceptableAccuracy");
      }
      int interval = params.getInt("interval");
      if (updateInterval != interval) {
        updateInterval = interval;
        appendLog("received start location" + String.valueOf(interval));
        if (interval <= 0) {
          stopLocationTracking(callback);
        } else {
          // The receiver is registered once per tracking session, and the provider state is
          // checked right away so locationServicesEnabled starts in sync.
          if (!gpsMonitorRegistered) {
            gpsMonitorRegistered = true;
            context.registerReceiver(gpsMonitor, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            checkGpsEnabled(this.context);
          }
          // when interval is >= 30 seconds use periodic updates
          if (interval >= DEFAULT_UPDATE_INTERVAL_IN_MILLISECONDS / 2) {
            updateMode = UpdateMode.periodic;
            startPeriodicUpdates(updateInterval);
          } else {
            // when interval is < 30 seconds make sure location services are continuous
            if (updateMode == UpdateMode.periodic) {
              stopPeriodicUpdates();
            }
            updateMode = UpdateMode.continuous;
            startListening(callback);
          }
        }
      }
    }
  }

  /**
   * Restarts periodic updates only when the timer is not already running at updateInterval, since
   * setInterval ignores an unchanged interval; outside periodic mode it does nothing.
   */
  @ReactMethod
  public void checkInLocation() {
    if (updateMode != UpdateMode.periodic) {
      return;
    }
    startPeriodicUpdates(updateInterval);
  }

  @ReactMethod
  public void stopLocationTracking (Callback callback) {
    stopPeriodicUpdates();
    updateInterval = -1;
    try {
      if (gpsMonitorRegistered) {
        gpsMonitorRegistered = false;
        context.unregisterReceiver(gpsMonitor);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception unregistering gps monitor: " + e.getMessage());
    }
    // Clearing these lets the next session send its first fix without time or distance filtering.
    lastSentNanoTime = -1;
    lastSentLocation = null;
    stopListening(callback);
  }

  /**
   * Owns the two timers of periodic mode; its methods are synchronized on the instance so cancel
   * and reschedule calls from the module methods and the timer threads do not interleave.
   */
  private class PeriodicTimer {
    /**
     * Interval the periodic timer runs at; it is reset to -1 on cancel so the next setInterval
     * always reschedules.
     */
    private int _interval;
    private Timer _updateTimeoutTimer;
    private Timer _periodicUpdateTimer;
    public synchronized void cancelAll() {
      cancelUpdateTimeout();
      cancelPeriodicTimer();
    }
    public synchronized void cancelPeriodicTimer() {
      if (_periodicUpdateTimer != null) {
        _periodicUpdateTimer.cancel();
        _periodicUpdateTimer = null;
        _interval = -1;
      }
    }
    public synchronized void cancelUpdateTimeout() {
      if (_updateTimeoutTimer != null) {
        _updateTimeoutTimer.cancel();
        _updateTimeoutTimer = null;
      }
    }

    /**
     * Replaces any running schedule. The periodic timer fires immediately and then every interval
     * ms, and each firing starts the provider with a 15000 ms timeout that stops it and sends the
     * saved fix if one exists.
     */
    public synchronized void setInterval (final int interval) {
      if (interval == _interval) {
        return;
      }
      cancelAll();
      _interval = interval;
      // The periodic timer uses a daemon thread, so it does not keep the process alive.
      _periodicUpdateTimer = new Timer(true);
      TimerTask timerTask = new TimerTask() {
          @Override
          public void run() {
            _updateTimeoutTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
              @Override
              public void run() {
                // The timeout has fired, so its timer and thread go.
                cancelUpdateTimeout();
                stopListening(null);
                if (tempLocation == null) {
                  return;
                }
                sendLocation(tempLocation);
                tempLocation = null;
              }
            };
            _updateTimeoutTimer.schedule(timerTask, 15000); // set timeout for 15 seconds
            startListening(null);
          }
      };
      _periodicUpdateTimer.schedule(timerTask, 0, interval);
    }
  }

  private void startPeriodicUpdates (int interval) {
    periodicTimer.setInterval(interval);
  }
  private void stopPeriodicUpdates () {
    periodicTimer.cancelAll();
  }

  private void startListening (Callback callback) {
      synchronized (locationProviderClient) {
          locationProviderClient.startListening(location -> onLocation(location));
          if (callback != null) {
              callback.invoke();
          }
      }
  }

  private void stopListening (Callback callback) {
      this.locationProviderClient.stopListening();
      if (callback != null) {
          callback.invoke();
      }
  }

  /**
   * Records the fix as the last sent one before emitting, so later filtering compares against it;
   * the event map carries lat, lon, accuracy, altitude, speed and bearing.
   */
  public void sendLocation(Location location) {
    if (location != null) {
      appendLog(String.format("Sending: %f, %f, %f ", location.getLatitude(), location.getLongitude(), location.getAccuracy()));
      lastSentLocation = location;
      lastSentNanoTime = System.nanoTime();
      WritableMap params = Arguments.createMap();
      params.putDouble("lat", location.getLatitude());
      params.putDouble("lon", location.getLongitude());
      params.putDouble("accuracy", location.getAccuracy());
      params.putDouble("altitude", location.getAltitude());
      params.putDouble("speed", location.getSpeed());
      params.putDouble("bearing", location.getBearing());
      context
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("deviceLocationReceived", params);
    } else {
      Log.e(TAG, "received null location");
    }
  }

  private class GpsMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkGpsEnabled(context);
    }
  }

  /**
   * Compares the GPS and network providers against locationServicesEnabled and acts only on a
   * change. When both turn off after having been on, a copy of the last valid fix with accuracy -1
   * is sent. When one turns back on, periodic updates are restarted.
   */
  public final void checkGpsEnabled (Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    if (!gps_enabled && !network_enabled) {
      if (locationServicesEnabled) {
        locationServicesEnabled = false;
        if (lastSentLocation == null || lastSentLocation.getAccuracy() < 0) {
          return;
        }
        // there are no valid locations, send an invalid one to force UI to sync state
        Location invalidLocation = new Location(lastSentLocation);
        invalidLocation.setAccuracy(-1);
        sendLocation(invalidLocation);
      }
    } else {
      if (!locationServicesEnabled) {
        locationServicesEnabled = true;
        if (updateMode == UpdateMode.periodic) {
          // Stopping first resets the timer interval to -1, so the restart is not skipped as an
          // unchanged interval.
          stopPeriodicUpdates();
          startPeriodicUpdates(updateInterval);
        }
      }
    }
  }

  /**
   * Returns at once unless logToFile is set. Otherwise it appends a timestamped line to log.txt in
   * the cache directory, opens and closes the file on every call, and logs any failure instead of
   * throwing.
   */
  public void appendLog(String text)
  {
    if (!logToFile) { return; }
    File logFile = new File(context.getCacheDir(),"log.txt");
    if (!logFile.exists()) {
      try {
        logFile.createNewFile();
        Log.e(TAG, "created log file");
      } catch (Exception e) {
        Log.e(TAG, "exception creating log file: " + e.getMessage());
      }
    }
    try {
      //BufferedWriter for performance, true to set append to file flag
      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
      buf.append(new Date().toString() + " " + text);
      buf.newLine();
      buf.close();
    }
    catch (Exception e) {
      Log.e(TAG, "exception writing to log file: " + e.getMessage());
    }
  }
}
