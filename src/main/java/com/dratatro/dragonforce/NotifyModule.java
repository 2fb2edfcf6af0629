/*
 * Bridges the JavaScript side to native notifications. JavaScript stores user feedback settings
 * with setConfiguration, posts, checks and clears notifications, and starts or cancels lone worker
 * and emergency alerts by delegating to the DFService singleton. The static configuration is
 * shared with native callers of createPttNotification(PTTSoundEvent), which turn its bit flags
 * into a sound and a vibration choice. Notifications built here reopen MainActivity with an
 * ACTION_NOTIFICATION_EVENT intent. The listener registered in the constructor receives that
 * intent in onNewIntent, clears the notification in DFService when asked, and emits an "event"
 * with type "ended" back to JavaScript.
 */
package com.dratatro.dragonforce;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class NotifyModule extends ReactContextBaseJavaModule {
    /**
     * Static so the static createPttNotification can read it without a module instance. Until
     * setConfiguration runs, everything is off, None or 0, so PTT events make no sound and no
     * vibration.
     */
    private static Configuration sConfiguration = new Configuration();
    private final ReactApplicationContext mReactApplicationContext;

    /**
     * Extras take no part in PendingIntent matching, so the press intent and the timeout intent of
     * one id need different request codes. With the same code, both would resolve to one
     * PendingIntent, and one set of extras would be used for both.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PRESSED = 100;
    private static final int REQUEST_CODE_NOTIFICATION_TIMEOUT = 200;

    /**
     * Both extras are written in createNotification and read back in onNewIntent.
     */
    private static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    private static final String EXTRA_NOTIFICATION_CLEAR = "extra_notification_clear";

    /**
     * Holds the settings parsed from JavaScript; fromHashMap builds a fresh instance instead of
     * changing the current one.
     */
    private static class Configuration {
        /**
         * Bit masks tested against mTxStart, mRxStart and mRxEnd: 1 means sound, 2 means
         * vibration, so 3 means both and 0 means neither.
         */
        static final int FLAG_SOUND = 1 << 0;
        static final int FLAG_VIBRATION = 1 << 1;

        boolean mSound = false;
        boolean mVibrate = false;

        Value mMessages = Value.None;
        Value mFiles = Value.None;
        Value mNewGroups = Value.None;

        /**
         * Per-event flag words combining FLAG_SOUND and FLAG_VIBRATION, decoded in
         * createPttNotification(PTTSoundEvent).
         */
        int mTxStart = 0;
        int mRxStart = 0;
        int mRxEnd = 0;

        public boolean getSound() {
            return mSound;
        }

        public void setSound(boolean sound) {
            mSound = sound;
        }

        public boolean getVibrate() {
            return mVibrate;
        }

        public void setVibrate(boolean vibrate) {
            mVibrate = vibrate;
        }

        public Value getMessages() {
            return mMessages;
        }

        public void setMessages(Value messages) {
            mMessages = messages;
        }

        public Value getFiles() {
            return mFiles;
        }

        public void setFiles(Value files) {
            mFiles = files;
        }

        public Value getNewGroups() {
            return mNewGroups;
        }

        public void setNewGroups(Value newGroups) {
            mNewGroups = newGroups;
        }

        public int getTxStart() {
            return mTxStart;
        }

        public void setTxStart(int txStart) {
            mTxStart = txStart;
        }

        public int getRxStart() {
            return mRxStart;
        }

        public void setRxStart(int rxStart) {
            mRxStart = rxStart;
        }

        public int getRxEnd() {
            return mRxEnd;
        }

        public void setRxEnd(int rxEnd) {
            mRxEnd = rxEnd;
        }

        /**
         * Maps the numeric codes sent from JavaScript, 0.0 to 4.0, to named category settings.
         */
        public enum Value {
            None(0.0), All(1.0), Active(2.0), Private(3.0), PrivateAndActive(4.0);

            private final double value;
            /**
             * Filled once in the static block from values(), keyed by the boxed double of each
             * constant.
             */
            private static final Map<Double, Value> lookup = new HashMap<>();

            static {
                for (Value type : Value.values()) {
                    lookup.put(type.getValue(), type);
                }
            }

            private Value(double value) {
                this.value = value;
            }

            /**
             * Lookup needs an exact double match: 2.0 gives Active, while any number without a
             * constant, such as 2.5 or 7.0, gives null.
             */
            public static Value get(double value) {
                return lookup.get(value);
            }

            public double getValue() {
                return value;
            }
        }

        /**
         * Reads "sound" and "vibrate" at the top level and the other settings from a nested
         * "categories" map. Any category key that is missing keeps the default of a new
         * Configuration.
         */
        static Configuration fromHashMap(HashMap<String, ?> config) {
            Configuration configuration = new Configuration();
            configuration.setSound((Boolean) config.get("sound"));
            configuration.setVibrate((Boolean) config.get("vibrate"));
            Object categoriesObject = config.get("categories");
            // If "categories" is absent or not a HashMap, only sound and vibrate are set and every
            // other field stays at its default.
            if (categoriesObject instanceof HashMap) {
                HashMap<?, ?> readableCategories = (HashMap<?, ?>) categoriesObject;
                HashMap<String, Double> categories = new HashMap<>();

                for (Map.Entry<?, ?> entry : readableCategories.entrySet()) {
                    // Keeps only String keys with Double values, so numeric entries that arrive as
                    // another type are dropped silently.
                    if (entry.getKey() instanceof String && entry.getValue() instanceof Double) {
                        categories.put((String) entry.getKey(), (Double) entry.getValue());
                    }
                }

                Double messages = categories.get("messages");
                if (messages != null) {
                    configuration.setMessages(Value.get(messages));
                }

                Double files = categories.get("files");
                if (files != null) {
                    configuration.setFiles(Value.get(files));
                }

                Double newGroups = categories.get("newGroups");
                if (newGroups != null) {
                    configuration.setNewGroups(Value.get(newGroups));
                }

                Double txStart = categories.get("txStart");
                if (txStart != null) {
                    // intValue truncates toward zero, so 3.0 becomes 3 (sound and vibration) and
                    // 2.9 becomes 2 (vibration only).
                    configuration.setTxStart(txStart.intValue());
                }

                Double rxStart = categories.get("rxStart");
                if (rxStart != null) {
                    configuration.setRxStart(rxStart.intValue());
                }

                Double rxEnd = categories.get("rxEnd");
                if (rxEnd != null) {
                    configuration.setRxEnd(rxEnd.intValue());
                }
            }
            return configuration;
        }
    }

    @Override
    public String getName() {
        return "NotifyModule";
    }

    /**
     * Emits through the device event emitter, so JavaScript gets the payload only if it subscribed
     * to this event name.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * @param reactContext -> we pass here ReactContext of the Application
     */
    public NotifyModule(ReactApplicationContext reactContext) {
        /**
         * Below callback is for when notification is opened
         */
        super(reactContext);
        // Kept for the activity listener and for building intents, resources and the alarm service
        // in createNotification.
        this.mReactApplicationContext = reactContext;

        // Registered once per module instance, so each new intent delivered to the activity passes
        // through this listener.
        reactContext.addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            }

            @Override
            public void onNewIntent(Intent intent) {
                /**
                 * It checks the which notification is opened by NOTIFICATION_ID
                 */
                if (null != intent) {
                    if (null != intent.getAction()) {
                        // Only intents built by createNotification carry this action; any other
                        // new intent is ignored here.
                        if (intent.getAction().equals("ACTION_NOTIFICATION_EVENT")) {
                            // -1 stands for a missing id; it is still passed on to DFService and
                            // JavaScript.
                            int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
                            // Only the timeout alarm, or a press on a notification created with
                            // autoCancel true, carries clear = true.
                            if (intent.getBooleanExtra(EXTRA_NOTIFICATION_CLEAR, false))
                                DFService.getInstance().clearNotification(id);

                            // Sent for both a press and a timeout, with the same payload either
                            // way: {type: "ended", id}.
                            WritableMap map = Arguments.createMap();
                            map.putString("type", "ended");
                            map.putInt("id", id);
                            sendEvent(NotifyModule.this.mReactApplicationContext, "event", map);
                        }
                    }
                }
            }
        });
    }

    /**
     * Set the incoming notification configuration.
     *
     * @param config configuration received from the typescript side
     * @param promise resolved once the configuration is stored
     */
    @ReactMethod
    public void setConfiguration(ReadableMap config, Promise promise) {
        // Replaces the whole configuration. Keys left out of config fall back to defaults, not to
        // the earlier values.
        sConfiguration = Configuration.fromHashMap(config.toHashMap());
        promise.resolve(true);
    }

    /**
     * create a legacy notification from data channel
     *
     * @param notification Notification ID
     * @param sound User wants sound
     * @param vibrate User wants vibration
     * @param autoCancel Notification autocancel
     */
    @ReactMethod
    public void createLegacyNotification(int notification, boolean sound, boolean vibrate, boolean autoCancel) {
        // Passes the arguments straight to the service.
        DFService.getInstance().createLegacyNotification(notification, sound, vibrate, autoCancel);
    }

    /**
     * create Vibration to play custom vibration patterns from react-native
     *
     * @param type name of the vibration
     */
    @ReactMethod
    public void createVibration(String type){
        DFService dfService = DFService.getInstance();
        // Does nothing when the service is not running.
        if (dfService == null)
            return;
        // The vibration pattern is chosen by VibrationType.fromString from the name given by
        // JavaScript.
        dfService.createUserFeedback(null, true, VibrationType.fromString(type));
    }

    /**
     * Stops all emergency alert alarms.
     * {@link DFService}
     */
    public static void cancelAllEmergencyAlerts() {
        // Does nothing when the service is not running. Otherwise it cancels both the lone worker
        // notification and the alarm, just as cancelAllLoneWorkerAlerts does.
        if (DFService.getInstance() == null)
            return;
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerNotificationId);
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerAlarmId);
    }

    public static void createPttNotification(PTTSoundEvent event) {
        // Each event has its own flag word and sound: TX_START uses GRANT, RX_START uses CHIRP and
        // RX_END uses PING. BONK is not chosen here.
        switch (event) {
            case TX_START:
                // For example, txStart = 2 passes sound null with vibrate true, and txStart = 1
                // passes GRANT with vibrate false.
                createPttNotification(
                        (sConfiguration.getTxStart() & Configuration.FLAG_SOUND) == Configuration.FLAG_SOUND ? PTTSound.GRANT : null,
                        (sConfiguration.getTxStart() & Configuration.FLAG_VIBRATION) == Configuration.FLAG_VIBRATION);
                break;
            case RX_START:
                createPttNotification(
                        (sConfiguration.getRxStart() & Configuration.FLAG_SOUND) == Configuration.FLAG_SOUND ? PTTSound.CHIRP : null,
                        (sConfiguration.getRxStart() & Configuration.FLAG_VIBRATION) == Configuration.FLAG_VIBRATION);
                break;
            case RX_END:
                createPttNotification(
                        (sConfiguration.getRxEnd() & Configuration.FLAG_SOUND) == Configuration.FLAG_SOUND ? PTTSound.PING : null,
                        (sConfiguration.getRxEnd() & Configuration.FLAG_VIBRATION) == Configuration.FLAG_VIBRATION);
                break;
            default:
                break;
        }
    }

    /**
     * Create a notification related to an event in the data channel.
     * Plays a sound or vibrates or both depending on user settings
     *
     * @param ptt      {@link PTTSound} sound experienced with ptt
     * @param vibrate ptt vibration experienced with ptt
     */
    public static void createPttNotification(PTTSound ptt, boolean vibrate) {
        DFService.getInstance().createPttNotification(ptt, vibrate);
    }

    /**
     * Allows checking if a notification exists in the service.
     *
     * @param notificationID of the notification to check
     * @param promise        to resolve the result of the asynchronous get operation
     */

    @ReactMethod
    public void hasNotification(int notificationID, Promise promise) {
        // Resolves with whatever DFService reports for that id.
        promise.resolve(DFService.getInstance().hasNotification(notificationID));
    }

    /**
     * Builds a notification that reopens the app when pressed; an auto-cancelled one
     * is cleared again after three seconds.
     */
    public Notification createNotification(int id, String channel, String title, String message, Boolean autoCancel) {
        // The channel id picks the system channel, whose settings apply on Android versions that
        // use channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mReactApplicationContext.getApplicationContext(), channel);
        Intent intent = new Intent(mReactApplicationContext, MainActivity.class);
        intent.setAction("ACTION_NOTIFICATION_EVENT");
        // A data URI unique to each id keeps the intents of different notifications distinct, so
        // the shared request code does not merge their PendingIntents.
        intent.setData(android.net.Uri.fromParts("notification", String.valueOf(id), null));
        intent.putExtra(EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(EXTRA_NOTIFICATION_CLEAR, autoCancel);
        // Immutable, so the id and clear extras cannot be changed after handing it to the system.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                mReactApplicationContext, REQUEST_CODE_NOTIFICATION_PRESSED, intent, PendingIntent.FLAG_IMMUTABLE);

        // The same intent is used for pressing and for dismissing. Either way MainActivity is
        // opened and JavaScript receives an "ended" event.
        builder
                .setSmallIcon(R.drawable.status_notify_alert)
                .setLargeIcon(BitmapFactory.decodeResource(
                        mReactApplicationContext.getResources(), R.drawable.notify_large_red))
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingIntent);

        // A null title or message simply leaves that field unset on the builder.
        if (title != null) {
            builder
                    .setContentTitle(title)
                    .setTicker(title);
        }

        if (message != null) {
            builder.setContentText(message);
        }

        // A null autoCancel leaves the builder default and schedules no timeout.
        if (autoCancel != null) {
            builder.setAutoCancel(autoCancel);
            if (autoCancel) {
                // Mirrors the press intent, but always sets clear = true and uses the timeout
                // request code.
                Intent timeoutIntent = new Intent(mReactApplicationContext, MainActivity.class);
                timeoutIntent.setAction("ACTION_NOTIFICATION_EVENT");
                timeoutIntent.setData(android.net.Uri.fromParts("notification", String.valueOf(id), null));
                timeoutIntent.putExtra(EXTRA_NOTIFICATION_ID, id);
                timeoutIntent.putExtra(EXTRA_NOTIFICATION_CLEAR, true);
                PendingIntent timeoutPendingIntent = PendingIntent.getActivity(
                        mReactApplicationContext, REQUEST_CODE_NOTIFICATION_TIMEOUT, timeoutIntent, PendingIntent.FLAG_IMMUTABLE);
                final GregorianCalendar timeoutTime = new GregorianCalendar();
                // Three seconds from the current wall-clock time, for example 12:00:00 gives
                // 12:00:03.
                timeoutTime.add(Calendar.SECOND, 3);
                AlarmManager am = (AlarmManager) mReactApplicationContext.getSystemService(Context.ALARM_SERVICE);
                // An exact wake-up alarm that may fire in idle mode. It starts MainActivity with
                // the timeout intent, and onNewIntent then clears the notification.
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, timeoutTime.getTimeInMillis(), timeoutPendingIntent);
            }
        }

        // Only the emergency channel gets the raised priority; statusChannel keeps the builder
        // default.
        if (channel.equals("emergencyChannel")) {
            builder.setPriority(NotificationManagerCompat.IMPORTANCE_HIGH);
        }
            return builder.build();
    }

    /**
     * Allows adding a new notification to DragonForce Service
     *
     * @param details details of notification to add
     */
    @ReactMethod
    public void notify(ReadableMap details) {
        // Every field is read without checking whether it exists.
        int id = details.getInt("id");
        String category = details.getString("category");
        String title = details.getString("title");
        String body = details.getString("body");
        Boolean autoCancel = details.getBoolean("autoCancel");
        Notification notification;
        // "alarm" and "emergency" both go to emergencyChannel; every other category goes to
        // statusChannel.
        switch (category) {
            case "alarm":
            case "emergency":
                notification = createNotification(id, "emergencyChannel", title, body, autoCancel);
                break;
            default:
                notification = createNotification(id, "statusChannel", title, body, autoCancel);
                break;
        }
        // The same id is given to the service, so later hasNotification and clear calls match this
        // notification.
        DFService.getInstance().notify(id, notification);
    }

    /**
     * Allows clearing all notifications from service
     */
    @ReactMethod
    private void clearNewContentNotification() {
        DFService dfService = DFService.getInstance();
        // Does nothing when the service is not running.
        if (dfService != null)
            dfService.clearNotifications();
    }
    /**
     * Sends an unacknowledged lone worker vigilance alert.
     * {@link DFService}
     */
    @ReactMethod
    private void sendLoneWorkerAlert() {
        DFService dfService = DFService.getInstance();
        // Does nothing when the service is not running.
        if (dfService != null)
            dfService.scheduleLoneWorkerNotification(1L, DFService.loneWorkerNotificationId);
    }


    /**
     * Sends an unacknowledged lone worker vigilance alarm.
     * {@link DFService}
     */
    @ReactMethod
    private void sendLoneWorkerAlarm() {
        DFService dfService = DFService.getInstance();
        // Does nothing when the service is not running.
        if (dfService != null)
            dfService.scheduleLoneWorkerAlarm(1L, DFService.loneWorkerAlarmId);
    }

    /**
     * Cancels lone worker vigilance alerts and alarms.
     * {@link DFService}
     */
    @ReactMethod
    private void cancelAllLoneWorkerAlerts() {
        // Does nothing when the service is not running. Otherwise it cancels the notification id
        // and then the alarm id.
        if (DFService.getInstance() == null)
            return;
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerNotificationId);
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerAlarmId);
    }

    /**
     * Cancels the lone worker vigilance alert.
     * {@link DFService}
     */
    @ReactMethod
    private void cancelLoneWorkerAlert() {
        if (DFService.getInstance() == null)
            return;
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerNotificationId);

    }

    /**
     * Cancels the lone worker vigilance alarm.
     * {@link DFService}
     */
    @ReactMethod
    private void cancelLoneWorkerAlarm() {
        // Cancels only the alarm; the lone worker notification is left in place.
        if (DFService.getInstance() == null)
            return;
        DFService.getInstance().cancelLoneWorkerNotification(DFService.loneWorkerAlarmId);
    }

    /**
     * Sends an unacknowledged emergency alarm.
     * {@link DFService}
     */
    @ReactMethod
    private void sendEmergencyAlarm() {
        DFService dfService = DFService.getInstance();
        if (dfService == null)
            return;
        // Does nothing when the service is not running. The alarm is scheduled with 0L as its
        // first argument, where the lone worker calls pass 1L.
        dfService.scheduleEmergencyAlarm(0L, DFService.EMERGENCY_ALARM_ID);

    }

    /**
     * Cancels the emergency alarm.
     * {@link DFService}
     */
    @ReactMethod
    private void cancelEmergencyAlarm() {
        DFService dfService = DFService.getInstance();
        if (dfService == null)
            return;
        // Uses the same EMERGENCY_ALARM_ID as sendEmergencyAlarm, so it targets that alarm.
        dfService.cancelEmergencyAlarm(DFService.EMERGENCY_ALARM_ID);
    }

}
