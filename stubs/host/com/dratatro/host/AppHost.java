/*
 * Host-side piece, not part of the app: starts the app under Robolectric as a device would
 * (MainApplication, then MainActivity, whose React host builds every package's modules) and plays
 * the JavaScript side: it calls a module's @ReactMethod with JSON arguments, runs the main looper
 * until the promise or callback settles (or a few seconds pass), and reports what came back and
 * every event emitted. The console and the tests use it.
 */
package com.dratatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dratatro.dragonforce.MainActivity;
import com.dratatro.dragonforce.MainApplication;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost {
    /** How long a call may take to settle, in real milliseconds. */
    public static final long SETTLE_MS = 5000;

    /** What one call gave back: a resolved value, a rejection, or callback arguments. */
    public static final class Result {
        public boolean settled;
        public boolean resolved;
        public Object value;
        public String code;
        public String message;
        public Throwable error;
        public final List<Object[]> callbacks = new ArrayList<>();

        @Override
        public String toString() {
            if (resolved) return toJson(value);
            if (code != null || message != null || error != null) {
                return "rejected " + code + ": " + (message != null ? message : String.valueOf(error));
            }
            if (!callbacks.isEmpty()) {
                StringBuilder text = new StringBuilder();
                for (Object[] args : callbacks) {
                    if (text.length() > 0) text.append('\n');
                    JSONArray array = new JSONArray();
                    for (Object arg : args) array.put(toJsonValue(arg));
                    text.append("callback ").append(array);
                }
                return text.toString();
            }
            return "(no answer)";
        }
    }

    public final MainApplication app;
    public final ActivityController<MainActivity> activityController;
    public final ReactContext context;
    private int mEventsSeen;
    private int mTasksSeen;
    private final List<ServiceController<?>> mServices = new ArrayList<>();
    private int mStartIds;

    private AppHost() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        HostSystem.installSounds(app);
        HostSystem.battery(app, 80, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        context = app.getReactHost().getCurrentReactContext();
    }

    /** Starts the app: the host's AndroidKeyStore and microphone first, then the launcher activity. */
    public static AppHost start() {
        AndroidKeyStoreProvider.install();
        HostMicrophone.install();
        return new AppHost();
    }

    public MainActivity activity() {
        return activityController.get();
    }

    public List<String> moduleNames() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : app.getReactHost().getNativeModules()) {
            names.add(module.getName());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        for (NativeModule module : app.getReactHost().getNativeModules()) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new IllegalArgumentException("No module " + name);
    }

    /** Calls Module.method with the given JavaScript-side arguments (JSON values). */
    public Result call(String module, String method, Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) array.put(arg == null ? JSONObject.NULL : arg);
        return call(module, method, array);
    }

    /** Calls a console line: {@code Module.method [json arguments]}. */
    public Result call(String line) throws JSONException {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String target = space < 0 ? trimmed : trimmed.substring(0, space);
        JSONArray args = space < 0 ? new JSONArray() : new JSONArray(trimmed.substring(space + 1).trim());
        int dot = target.indexOf('.');
        return call(target.substring(0, dot), target.substring(dot + 1), args);
    }

    private Result call(String moduleName, String methodName, JSONArray args) {
        NativeModule module = module(moduleName);
        Method method = findMethod(module.getClass(), methodName);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        Result result = new Result();
        int next = 0;
        boolean waitsForAnswer = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Promise.class) {
                values[i] = promise(result);
                waitsForAnswer = true;
            } else if (types[i] == Callback.class) {
                // Each invocation is recorded and appended to the callbacks list. In React Native,
                // a callback throws if native code invokes it a second time.
                values[i] = (Callback) callbackArgs -> {
                    result.callbacks.add(callbackArgs);
                    result.settled = true;
                };
                waitsForAnswer = true;
                next++;
            } else {
                values[i] = convert(args.opt(next++), types[i]);
            }
        }
        try {
            method.setAccessible(true);
            method.invoke(module, values);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new RuntimeException(moduleName + "." + methodName + " threw " + cause, cause);
        }
        if (waitsForAnswer) {
            runUntil(() -> result.settled);
        } else {
            runFor(100);
        }
        return result;
    }

    /**
     * Runs the app until done, or for SETTLE_MS at most. The system runs at least once, even after
     * an answer given at once (a service that stopped itself is destroyed).
     */
    public void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + SETTLE_MS;
        do {
            runFor(10);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** Runs the main looper for about the given real time, moving the clock along with it. */
    public void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            runServicesAndAlarms();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Plays the system's part: hands an intent started for MainActivity (singleTask) to the running
     * activity, creates and starts each service the app asked to start, destroys a service that
     * stopped itself, and fires each alarm whose time has come.
     */
    @SuppressWarnings("unchecked")
    private void runServicesAndAlarms() {
        for (Intent intent; (intent = shadowOf(app).peekNextStartedActivity()) != null
                && intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName()); ) {
            activityController.newIntent(shadowOf(app).getNextStartedActivity());
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bound services here too; another package's service is not the app's.
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<?> running = null;
                for (ServiceController<?> service : mServices) {
                    if (type.isInstance(service.get())) running = service;
                }
                // A running service gets the new start; otherwise it is created first.
                if (running != null) {
                    running.withIntent(intent).startCommand(0, ++mStartIds);
                } else {
                    mServices.add(Robolectric.buildService(type, intent).create().startCommand(0, ++mStartIds));
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<ServiceController<?>> it = mServices.iterator(); it.hasNext(); ) {
            ServiceController<?> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
                // A foreground service's notification goes with it.
                app.getSystemService(NotificationManager.class).cancel(shadowOf(service.get()).getLastForegroundNotificationId());
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long now = alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) alarms.fireAlarm(alarm);
        }
    }

    /** Events emitted since the last call of this method. */
    public List<ReactContext.Event> newEvents() {
        List<ReactContext.Event> events = context.getEmittedEvents();
        List<ReactContext.Event> fresh = new ArrayList<>(events.subList(mEventsSeen, events.size()));
        mEventsSeen = events.size();
        return fresh;
    }

    /** Headless JS tasks started since the last call of this method. */
    public List<HeadlessJsTaskConfig> newTasks() {
        List<HeadlessJsTaskConfig> tasks = HeadlessJsTaskService.getStartedTasks();
        List<HeadlessJsTaskConfig> fresh = new ArrayList<>(tasks.subList(Math.min(mTasksSeen, tasks.size()), tasks.size()));
        mTasksSeen = tasks.size();
        return fresh;
    }

    private static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + type.getSimpleName() + "." + name);
    }

    private static Promise promise(Result result) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                result.resolved = true;
                result.value = value;
                result.settled = true;
            }

            @Override
            public void reject(String code, String message) {
                reject(code, message, null);
            }

            @Override
            public void reject(String code, Throwable throwable) {
                reject(code, throwable != null ? throwable.getMessage() : null, throwable);
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                result.code = code;
                result.message = message;
                result.error = throwable;
                result.settled = true;
            }

            @Override
            public void reject(Throwable throwable) {
                reject("EUNSPECIFIED", throwable.getMessage(), throwable);
            }
        };
    }

    /** Turns a JSON argument into the parameter's type, as React Native's bridge does. */
    private static Object convert(Object json, Class<?> type) {
        if (json == null || json == JSONObject.NULL) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == double.class) return 0d;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            return null;
        }
        if (type == String.class) return json.toString();
        if (type == boolean.class || type == Boolean.class) return (Boolean) json;
        if (type == int.class || type == Integer.class) return ((Number) json).intValue();
        if (type == double.class || type == Double.class) return ((Number) json).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) json).floatValue();
        if (type == long.class || type == Long.class) return ((Number) json).longValue();
        if (type == ReadableMap.class) return toMap((JSONObject) json);
        if (type == ReadableArray.class) return toArray((JSONArray) json);
        throw new IllegalArgumentException("Can't pass " + json + " as " + type.getSimpleName());
    }

    private static WritableMap toMap(JSONObject json) {
        WritableMap map = new WritableNativeMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, toArray((JSONArray) value));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else map.putString(key, value.toString());
        }
        return map;
    }

    private static WritableArray toArray(JSONArray json) {
        WritableArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.opt(i);
            if (value == null || value == JSONObject.NULL) array.pushNull();
            else if (value instanceof JSONObject) array.pushMap(toMap((JSONObject) value));
            else if (value instanceof JSONArray) array.pushArray(toArray((JSONArray) value));
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else array.pushString(value.toString());
        }
        return array;
    }

    /** Strings as they are, maps and arrays as JSON. */
    public static String toJson(Object value) {
        if (value instanceof ReadableMap || value instanceof ReadableArray) return value.toString();
        return String.valueOf(value);
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof ReadableMap) return new JSONObject(((ReadableMap) value).toHashMap());
        if (value instanceof ReadableArray) return new JSONArray(((ReadableArray) value).toArrayList());
        return value == null ? JSONObject.NULL : value;
    }
}
