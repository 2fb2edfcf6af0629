/*
 * Runs a long-lived foreground service that hosts the "DFServiceJS" headless JS task, owns the
 * Bluetooth and audio-manager helpers, and posts every notification the app shows. onStartCommand
 * registers the notification channels, goes to the foreground with the status notification and
 * reports SERVICE_STARTED through the caller's ResultReceiver. onDestroy reports SERVICE_STOPPED
 * on that same receiver, attaching any start exception. Other code reaches the running service
 * through the static instance, then uses it to post and clear notifications, play short vibration
 * and sound feedback, and schedule or cancel exact lone-worker and emergency alarms that fire at
 * VigilanceNotificationReceiver.
 */
package com.dratatro.dragonforce;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dratatro.dragonforce.audiomanager.AudioManagerService;
import com.dratatro.dragonforce.bluetooth.BluetoothService;
import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.io.IOException;
import java.util.GregorianCalendar;

/**
 * Only one live instance is expected: onCreate overwrites the static reference each time, and the
 * per-start state below is shared by every caller that goes through getInstance.
 */
public class DFService extends HeadlessJsTaskService {
    /**
     * Null until the first onCreate and not cleared in onDestroy, so callers of getInstance can
     * get a stopped service.
     */
    private static DFService instance;

    //Notification channels
    public static final String statusChannelId = "statusChannel";
    /**
     * The channel ids are public so notifications built elsewhere can target the same channels;
     * names and descriptions are what the user sees in system settings.
     */
    private static final String statusChannelName = "Status Notification";
    private static final String statusChannelDescription = "Status Bar Notification indicating that DForce is running in the background.";

    public static final String defaultChannelId = "defaultChannel";
    private static final String defaultChannelName = "Activity Notification";
    private static final String defaultChannelDescription = "Notifications for new groups, messages, and files.";

    public static final String soundChannelId = "soundChannel";
    private static final String soundChannelName = "Activity Notification (Sound Only)";
    private static final String soundChannelDescription = "Notifications for new groups, messages, and files.";

    public static final String vibrationChannelId = "vibrationChannel";
    private static final String vibrationChannelName = "Activity Notification (Vibrate Only)";
    private static final String vibrationChannelDescription = "Notifications for new groups, messages, and files.";

    public static final String vigilanceChannelId = "vigilanceChannel";
    private static final String vigilanceChannelName = "Vigilance Notification";
    private static final String vigilanceChannelDescription = "Vigilance Status Update.";

    public static final String vigilanceAlarmChannelId = "vigilanceAlarmChannel";
    private static final String vigilanceAlarmChannelName = "Vigilance Notification (Alarm)";
    private static final String vigilanceAlarmChannelDescription = "Vigilance Status Alarm.";

    public static final String emergencyChannelId = "emergencyChannel";
    private static final String emergencyChannelName = "Emergency Notification";
    private static final String emergencyChannelDescription = "Notifications for emergency broadcasts.";

    // Vibration patterns
    private static final long[] VIBRATE_PATTERN_IMPACT_LIGHT = new long[]{0L, 20L};
    /**
     * Pattern arrays use the Vibrator layout: the first value is a delay, then values alternate
     * between on and off times in milliseconds; the three impact patterns are one buzz of 20, 40
     * or 60 ms.
     */
    private static final long[] VIBRATE_PATTERN_IMPACT_MEDIUM = new long[]{0L, 40L};
    private static final long[] VIBRATE_PATTERN_IMPACT_HEAVY = new long[]{0L, 60L};
    private static final long[] VIBRATE_PATTERN_SINGLE = new long[]{0L, 250L};
    private static final long[] VIBRATE_PATTERN_LONG = new long[]{0L, 500L};
    /**
     * No delay, then three 250 ms buzzes split by 150 ms gaps, 1050 ms in all.
     */
    private static final long[] VIBRATE_PATTERN_TRIPLE = new long[]{0L, 250L, 150L, 250L, 150L, 250L};
    /**
     * Waits 500 ms, buzzes 1000 ms, pauses 250 ms and buzzes 1000 ms again, 2750 ms in all.
     */
    private static final long[] VIBRATE_PATTERN_DOUBLE = new long[]{500L, 1000L, 250L, 1000L};

    /**
     * Three 2500 ms buzzes with 1000 ms gaps, 9500 ms in all, used by the overdue and emergency
     * alarms.
     */
    private static final long[] VIBRATE_PATTERN_ALERT = new long[]{0L, 2500L, 1000L, 2500L, 1000L, 2500L};

    /**
     * The foreground status notification and the new-content notification share this id, so
     * posting either one replaces the other in place.
     */
    private static final int NOTIFICATION_LAUNCH = 1;

    public static final int DEFAULT_NOTIFICATION = 0;

    /**
     * Kept as distinct numbers because each id doubles as the PendingIntent request code, and
     * alarms with equal request codes replace each other.
     */
    public static final int loneWorkerAlarmId = 2;
    public static final int loneWorkerNotificationId = 3;
    public static final int EMERGENCY_ALARM_ID = 99;
    public static final int CANCEL_EMERGENCY_ALARM_ID = 98;

    // Result codes and keys sent through the ResultReceiver
    public static final int SERVICE_STARTED = 0;
    /**
     * Result codes sent through mResultReceiver; the string below is the Bundle key for the start
     * exception.
     */
    public static final int SERVICE_STOPPED = 1;
    public static final String PROPERTY_EXCEPTION = "exception";

    /**
     * Replaced on each onStartCommand and terminated before replacement and in onDestroy.
     */
    public BluetoothService mBluetoothService = null;
    public AudioManagerService mAudioManagerService = null;
    /**
     * One shared player for all feedback sounds; soundFeedback does nothing until onStartCommand
     * has created it.
     */
    private MediaPlayer mMediaPlayer;

    private Notification mStatus;
    /**
     * Set only when onStartCommand fails; onDestroy forwards it to the receiver, and terminate
     * clears it first so a normal stop reports no error.
     */
    private Exception mException;
    /**
     * Guards against starting the JS task twice and lets clearNotifications skip work while the
     * service is not in the foreground.
     */
    private int mServiceState = SERVICE_STOPPED;

    /**
     * Taken from the "resultReceiver" extra of the latest start intent, so a later start redirects
     * the stop report.
     */
    private ResultReceiver mResultReceiver;

    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper.
     */
    Handler mHandler;

    /**
     * Resource URIs built in onCreate; they must exist before createNotificationChannel, which
     * bakes them into the channels.
     */
    private Uri alarm;
    private Uri alert;
    private Uri notify;
    private Uri pttBonk;
    private Uri pttChirp;
    private Uri pttPing;
    private Uri pttGrant;

    /** Wakelock that keeps the CPU awake for the XMPP keepalive. */
    private PowerManager.WakeLock mKeepaliveWakeLock;

    /**
     * Returns the last created service, or null if none has been created yet.
     */
    public static DFService getInstance() {
        return instance;
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // Any start extras become the JS task's input map; with no extras the task gets null.
        Bundle extras = intent.getExtras();
        WritableMap config = extras != null ? Arguments.fromBundle(extras) : null;
        // Task runs under a 5000 ms timeout and is allowed while the app is in the foreground.
        return new HeadlessJsTaskConfig("DFServiceJS", config, 5000, true);
    }

    @Override
    public void onCreate() {
        alarm = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alarm);
        alert = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.alert);
        notify = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify);
        pttBonk = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ptt_bonk);
        pttChirp = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ptt_chirp);
        pttPing = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ptt_ping);
        pttGrant = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ptt_grant);
        // Publishes this service for getInstance before any start command arrives.
        instance = this;
        mHandler = new Handler();
        Log.d("Notification", "DFService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final WritableMap data = new WritableNativeMap();
        // A timeout of 0 leaves this task without a time limit, so the JS side runs for as long as
        // the service lives, and a repeated start does not start another one.
        final HeadlessJsTaskConfig config = new HeadlessJsTaskConfig("DFServiceJS", data, 0, true);

        // Only the first start after a stop launches the JS task, since mServiceState is set to
        // SERVICE_STARTED below once startup succeeds.
        if (mServiceState != SERVICE_STARTED) startTask(config);

        // Channels must exist before the status notification is shown, because on Android 8 and
        // later a notification whose channel does not exist is not displayed.
        createNotificationChannel();
        mStatus = createStatusNotification();
        // The receiver is read before the try so that both success and the later onDestroy report
        // go to the same caller.
        mResultReceiver = intent.getParcelableExtra("resultReceiver");

        try {
            // Foreground start comes first so the service keeps running while the helpers below
            // are built.
            startForeground(NOTIFICATION_LAUNCH, mStatus);
            if (mMediaPlayer != null) mMediaPlayer.release();
            mMediaPlayer = new MediaPlayer();
            // A repeated start replaces the services, so the earlier ones are let go first.
            if (mAudioManagerService != null) mAudioManagerService.terminate();
            if (mBluetoothService != null) mBluetoothService.terminate();
            mBluetoothService = new BluetoothService(this);
            mAudioManagerService = new AudioManagerService(this);
            // State flips only after both helpers are built, so a failing constructor leaves the
            // service marked stopped.
            mServiceState = SERVICE_STARTED;
            mResultReceiver.send(SERVICE_STARTED, null);
        } catch (Exception e) {
            // Failure path: stopSelf leads to onDestroy, which sends SERVICE_STOPPED with this
            // exception in the Bundle.
            mServiceState = SERVICE_STOPPED;
            mException = e;
            stopSelf();
        }
        // The system will not recreate the service after it is killed; a new explicit start is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here keeps the CPU lock from outliving the service.
        releaseKeepaliveWakeLock(); // Always release wakelock when service is destroyed
        mServiceState = SERVICE_STOPPED;
        if (mAudioManagerService != null){
            mAudioManagerService.terminate();
        }
        if (mBluetoothService != null){
            mBluetoothService.terminate();
        }
        // Helpers and player are released in the reverse of their use, after the state is marked
        // stopped so clearNotifications stops reposting.
        if (mMediaPlayer != null) {
        mMediaPlayer.release();
        }

        Bundle data = null;
        // The Bundle is sent only when a start failed; a normal stop sends null data.
        if (mException != null) {
            data = new Bundle();
            data.putSerializable(PROPERTY_EXCEPTION, mException);
        }

        // Let the receiver know the service stopped so that it can stop listening.
        mResultReceiver.send(SERVICE_STOPPED, data);
        Log.e("Service", "service done");
    }

    /**
     * Clears any stored failure first so the resulting onDestroy reports a clean stop, then
     * releases the wakelock and stops the service.
     */
    public void terminate() {
        releaseKeepaliveWakeLock();
        mException = null;
        stopSelf();
    }

    /**
     * Acquires a PARTIAL_WAKE_LOCK so the CPU stays on for the XMPP keepalive.
     */
    public void acquireKeepaliveWakeLock() {
        // The lock object is created once and reused for later acquire and release calls.
        if (mKeepaliveWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mKeepaliveWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "dforce:xmpp-keepalive");
            // Not reference counted, so one release frees the lock however many times acquire ran.
            mKeepaliveWakeLock.setReferenceCounted(false);
        }
        // Acquired without a timeout, so it stays held until releaseKeepaliveWakeLock, terminate
        // or onDestroy.
        if (!mKeepaliveWakeLock.isHeld()) {
            mKeepaliveWakeLock.acquire();
            Log.d("DFService", "Keepalive wakelock acquired");
        }
    }

    /**
     * Releases the keepalive wakelock so the CPU can sleep.
     */
    public void releaseKeepaliveWakeLock() {
        // Safe to call repeatedly or before any acquire: it acts only when a lock exists and is
        // held.
        if (mKeepaliveWakeLock != null && mKeepaliveWakeLock.isHeld()) {
            mKeepaliveWakeLock.release();
            Log.d("DFService", "Keepalive wakelock released");
        }
    }

    /**
     * Public method for posting a notification
     * @param id notification id
     * @param note notification to post
     */
    public void notify(int id, Notification note) {
        // Posting again with the same id replaces the earlier notification.
        getNotificationManager().notify(id, note);
    }

    /**
     * Gets the notification manager object
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns true only when an activity PendingIntent for MainActivity with this id as request
     * code already exists; FLAG_NO_CREATE makes the lookup return null instead of creating one.
     */
    public Boolean hasNotification(int id) {
        Context context = this;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent != null;
    }

    /**
     * Removes a posted notification with this id; an id with nothing posted has no effect.
     */
    public void clearNotification(int id) {
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);

        notificationManager.cancel(id);
    }

    /**
     * Creates NotificationChannels for SDK 26+
     */
    private void createNotificationChannel() {
        // Channels exist only from Android 8; on older versions sound and vibration come from each
        // notification builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            NotificationChannel statusChannel =
                    new NotificationChannel(statusChannelId, statusChannelName, NotificationManager.IMPORTANCE_LOW);
            statusChannel.setDescription(statusChannelDescription);

            // Silent and low importance so the permanent status notification never alerts.
            statusChannel.setSound(null, null);

            NotificationChannel defaultChannel =
                    new NotificationChannel(defaultChannelId, defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setDescription(defaultChannelDescription);
            defaultChannel.setSound(notify, null);
            defaultChannel.setVibrationPattern(VIBRATE_PATTERN_SINGLE);

            NotificationChannel soundChannel =
                    new NotificationChannel(soundChannelId, soundChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            soundChannel.setDescription(soundChannelDescription);
            soundChannel.setSound(notify, null);

            NotificationChannel vibrationChannel =
                    new NotificationChannel(vibrationChannelId, vibrationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            vibrationChannel.setSound(null, null);
            vibrationChannel.setDescription(vibrationChannelDescription);
            vibrationChannel.setVibrationPattern(VIBRATE_PATTERN_SINGLE);

            NotificationChannel vigilanceChannel =
                    new NotificationChannel(vigilanceChannelId, vigilanceChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            vigilanceChannel.setDescription(vigilanceChannelDescription);
            vigilanceChannel.setSound(alert, null);
            vigilanceChannel.setVibrationPattern(VIBRATE_PATTERN_DOUBLE);
            // Importance is raised before registration, so this channel is created at high
            // importance.
            vigilanceChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel vigilanceAlarmChannel =
                    new NotificationChannel(vigilanceAlarmChannelId, vigilanceAlarmChannelName, NotificationManager.IMPORTANCE_HIGH);
            vigilanceAlarmChannel.setDescription(vigilanceAlarmChannelDescription);
            vigilanceAlarmChannel.setSound(alarm, null);
            vigilanceAlarmChannel.setVibrationPattern(VIBRATE_PATTERN_TRIPLE);
            vigilanceAlarmChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel emergencyChannel =
                    new NotificationChannel(emergencyChannelId, emergencyChannelName, NotificationManager.IMPORTANCE_HIGH);
            emergencyChannel.setDescription(emergencyChannelDescription);
            emergencyChannel.setSound(alarm, null);
            emergencyChannel.setVibrationPattern(VIBRATE_PATTERN_TRIPLE);
            emergencyChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            // Registering an id that already exists does not change its sound or vibration, so
            // changing those settings needs a new channel id.
            notificationManager.createNotificationChannel(statusChannel);
            notificationManager.createNotificationChannel(defaultChannel);
            notificationManager.createNotificationChannel(soundChannel);
            notificationManager.createNotificationChannel(vibrationChannel);
            notificationManager.createNotificationChannel(vigilanceChannel);
            notificationManager.createNotificationChannel(vigilanceAlarmChannel);
            notificationManager.createNotificationChannel(emergencyChannel);
        }
    }

    /**
     * The id argument is not used; when notification is true the vibrate flag is passed on as
     * count 1 or 0, otherwise only a throttled vibration runs.
     */
    public void createLegacyNotification(int id, boolean sound, boolean vibrate, boolean notification) {
        if (notification) {
            sendNewContentNotification(sound, vibrate ? 1 : 0);
        } else {
            //Here sound is false, because we don't use in-app ringtone
            throttleUserFeedback(vibrate);
        }
    }

    /**
     * Static, so the five-second throttle holds across every caller and across service instances
     * in one process.
     */
    private static long lastAlertTime = 0L;

    public void throttleUserFeedback(boolean vibrate) {
        // The first call only records the time and always goes on to give feedback.
        if (lastAlertTime == 0) {
            lastAlertTime = new GregorianCalendar().getTimeInMillis();
        } else {
            long now = new GregorianCalendar().getTimeInMillis();
            long elapsedTime = now - lastAlertTime;

            // Whole seconds by integer division: 4999 ms gives 4 and returns without feedback,
            // while 5000 ms gives 5, resets the timer and gives feedback.
            if (elapsedTime/1000 >= 5) {
                lastAlertTime = new GregorianCalendar().getTimeInMillis();
            } else {
                return;
            }
        }

        // A null sound means vibration only; the vibrate flag still decides whether anything
        // happens.
        createUserFeedback(null, vibrate, VibrationType.CONTINUOUS_SHORT);
    }


    /**
     * Creates a tap/impact sensation on the device and optionally plays a sound, bypassing all notification channels
     * @param type The type of vibration impact that will be generated
     */
    public void createUserFeedback(Uri sound, boolean vibrate, VibrationType type) {
        // If vibration is enabled, go ahead and vibrate the phone in whatever way was requested
        if (vibrate) {
            // Vibration and sound are independent, so either, both or neither can run.
            vibrationFeedback(type);
        }
        if (sound != null) {
            soundFeedback(sound);
        }
    }

    /**
     * Generates the vibration/impact feedback for the device
     * @param type The type of vibration impact that will be generated
     */
    private void vibrationFeedback(VibrationType type) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Devices without a vibrator skip feedback without error.
        if (vibrator != null && vibrator.hasVibrator()) {
            switch (type) {
                case IMPACT_LIGHT:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_IMPACT_LIGHT);
                    break;
                case IMPACT_MEDIUM:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_IMPACT_MEDIUM);
                    break;
                case IMPACT_HEAVY:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_IMPACT_HEAVY);
                    break;
                case CONTINUOUS_SHORT:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_SINGLE);
                    break;
                case CONTINUOUS_LONG:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_LONG);
                    break;
                case CONTINUOUS_DOUBLE:
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_DOUBLE);
                    break;
                default:
                    // Types without a case of their own fall back to the single 250 ms buzz.
                    vibrateWaveform(vibrator, VIBRATE_PATTERN_SINGLE);
                    break;
            }
        }
    }

    private void vibrateWaveform(Vibrator vibrator, long[] pattern) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once; the older call below keeps the same
            // meaning below Android 8.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            // noinspection deprecation - required for API < 26
            vibrator.vibrate(pattern, -1);
        }
    }

    private void soundFeedback(Uri soundUri) {
        if (mMediaPlayer != null){
            // Reset returns a reused player to the idle state, which setDataSource requires.
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(getApplicationContext(), soundUri);
                // Attributes are set before prepare so playback is routed as voice communication.
                mMediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH )
                                .build()
                );
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    
                        // Playback is pointed at the device the audio helper reports: the
                        // communication device from Android 12, otherwise its output device.
                        mMediaPlayer.setPreferredDevice(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                ? mAudioManagerService.getCommunicationDevice()
                                : mAudioManagerService.getOutputDevice());
                                }
                // Prepare is synchronous, so the calling thread waits until the sound is loaded.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException exception) {
                // A sound that cannot be loaded is skipped without feedback or error.
                return;
            }
    }
    }

    public void createPttNotification(PTTSound pttSound, boolean vibrate){
        Uri uri = null;
        // A null sound, or one with no case below, leaves the URI null, so only the vibration can
        // happen.
        if (pttSound != null) {
            switch (pttSound) {
                case BONK:
                    uri = pttBonk;
                    break;
                case CHIRP:
                    uri = pttChirp;
                    break;
                case GRANT:
                    uri = pttGrant;
                    break;
                case PING:
                    uri = pttPing;
                    break;
            }
        }
        // Each push-to-talk cue uses the same short 250 ms vibration.
        createUserFeedback(uri, vibrate, VibrationType.CONTINUOUS_SHORT);
    }

    /**
     * Builds an ongoing notification on the given channel that opens MainActivity as the launcher
     * would; sound and vibration set here take effect only below Android 8, where the channel does
     * not decide them.
     */
    private Notification buildNotification(String CHANNEL_ID, boolean sound, boolean vibrate) {
        Context context = this;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.status_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large));

        // The builder sound is used only when the flag asks for it; otherwise the notification
        // carries none of its own.
        if (sound) {
            builder.setSound(notify);
        }
        if (vibrate) {
            builder.setVibrate(VIBRATE_PATTERN_SINGLE);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // Ongoing, so the user cannot swipe it away.
        builder.setOngoing(true);

        return builder.build();
    }

    /**
     * Constructs the status bar notification that lets users know we're running, and also used to launch the app from Android
     * @return status bar notification
     */
    private Notification createStatusNotification() {
        // Builds the permanent foreground notification on the silent status channel, opening
        // MainActivity with the launcher action and category.
        Context context = this;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), statusChannelId);
        builder.setSmallIcon(R.drawable.status_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large));
        // No sound, matching the silent status channel on older versions as well.
        builder.setSound(null);

        // Request code 0 is shared with the other launch intents here, so they resolve to the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        builder.setContentText(getString(R.string.dragon_force_running));
        builder.setTicker(getString(R.string.dragon_force_running));
        return builder.build();
    }

    private final void sendNewContentNotification(boolean sound, int vibrate) {
        String channelId = null;

        // The channel follows the flags: sound and vibrate give defaultChannel, vibrate alone
        // vibrationChannel, sound alone soundChannel, and neither falls back to the silent status
        // channel.
        if (sound && vibrate > 0) {
            channelId = defaultChannelId;
        } else if (vibrate > 0) {
            channelId = vibrationChannelId;
        } else if (sound) {
            channelId = soundChannelId;
        } else {
            // In the event that you're receiving a notification, but are not supposed to alerted about it, fall back to a basic Status Notification
            channelId = statusChannelId;
        }
        Context context = this;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setSmallIcon(R.drawable.status_notify_star);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large_orange));
        builder.setContentTitle(getString(R.string.new_content_notification));
        builder.setTicker(getString(R.string.new_content_notification));

        if (sound) {
            // The same notify sound URI built in onCreate, applied through the builder for
            // versions before channels.
            Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notify);
            builder.setSound(soundUri);
        }

        // A count of 3 gives the triple pattern and 1 the single one; any other value sets no
        // vibration on the builder.
        if (vibrate == 3) {
            builder.setVibrate(VIBRATE_PATTERN_TRIPLE);
        } else if (vibrate == 1) {
            builder.setVibrate(VIBRATE_PATTERN_SINGLE);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        // Posted under NOTIFICATION_LAUNCH, so it replaces the foreground status notification
        // until clearNotifications puts the status one back.
        notify(NOTIFICATION_LAUNCH, builder.build());
    }

    /**
     * Replaces the launch notification with the status notification, which clears a heads-up pop-up.
     */
    public void clearNotifications() {
        if (mServiceState == SERVICE_STARTED) {
            // Reposting under the same id swaps the new-content notification back for the quiet
            // status one.
            notify(NOTIFICATION_LAUNCH, createStatusNotification());
        }
    }

    public void scheduleLoneWorkerNotification(long inSeconds, int id) {
        Context context = this;
        Intent notificationIntent = new Intent(context, MainActivity.class);

        // The notification is built now but posted later by VigilanceNotificationReceiver, which
        // gets it and the id as extras.
        Notification notification =
                new NotificationCompat.Builder(this, vigilanceChannelId)
                        .setContentTitle(getString(R.string.vigilance))
                        .setContentText(getString(R.string.vigilance_required))
                        .setTicker(getString(R.string.vigilance_required))
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.status_notify_star)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large_yellow))
                        .setSound(alert)
                        .setVibrate(VIBRATE_PATTERN_DOUBLE)
                        .setPriority(NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setContentIntent(PendingIntent.getActivity(context, id,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .build();

        // Extras are ignored when PendingIntents are matched, so only this receiver and the id
        // request code identify the scheduled alarm.
        Intent notificationReceiverIntent = new Intent(context, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, id);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION, notification);

        // FLAG_CANCEL_CURRENT drops any earlier alarm intent with the same id, so rescheduling
        // moves the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Wall-clock target time: inSeconds 90 gives now plus 90000 ms.
        long futureInMillis = new GregorianCalendar().getTimeInMillis() + inSeconds*1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // An exact wall-clock alarm that wakes the device and fires even in idle mode.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public void scheduleLoneWorkerAlarm(long inSeconds, int id) {
        Context context = this;
        Intent notificationIntent = new Intent(context, MainActivity.class);

        // Same flow as the lone-worker notification but on the alarm channel with the long alert
        // pattern; with the same id it would replace that notification's pending alarm.
        Notification notification =
                new NotificationCompat.Builder(this, vigilanceAlarmChannelId)
                        .setContentTitle(getString(R.string.vigilance))
                        .setContentText(getString(R.string.vigilance_overdue))
                        .setTicker(getString(R.string.vigilance_overdue))
                        .setAutoCancel(false)
                        .setSmallIcon(R.drawable.status_notify_alert)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large_red))
                        .setSound(alarm)
                        .setVibrate(VIBRATE_PATTERN_ALERT)
                        .setPriority(NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setContentIntent(PendingIntent.getActivity(context, id,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .build();

        Intent notificationReceiverIntent = new Intent(context, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, id);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long futureInMillis = new GregorianCalendar().getTimeInMillis() + inSeconds*1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
    * Cancels a scheduled lone worker notification.
    * @param id - The notification ID to cancel
    */
    public void cancelLoneWorkerNotification(int id){
        Context context = this;

        Intent notificationReceiverIntent = new Intent(context, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, id);

        // Rebuilt with the same receiver and request code as the scheduling methods so it matches
        // the scheduled alarm for this id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The alarm is cancelled first, then any notification already posted under the same id is
        // removed.
        alarmManager.cancel(pendingIntent);

        getNotificationManager().cancel(id);
    }

    /**
     * The request code comes from id, but the receiver is always told to post under
     * EMERGENCY_ALARM_ID, so the shown alert is always notification 99.
     */
    public void scheduleEmergencyAlarm(long inSeconds, int id) {
        Context context = this;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Notification notification =
                new NotificationCompat.Builder(this, emergencyChannelId)
                        .setContentTitle(getString(R.string.emergency_alert_title))
                        .setContentText(getString(R.string.emergency_alert_body))
                        .setTicker(getString(R.string.emergency_alert_body))
                        .setAutoCancel(false)
                        .setContentIntent(PendingIntent.getActivity(context, id,
                                notificationIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setSmallIcon(R.drawable.status_notify_alert)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notify_large_red))
                        .setSound(alarm)
                        .setVibrate(VIBRATE_PATTERN_ALERT)
                        .setPriority(NotificationManagerCompat.IMPORTANCE_HIGH)
                        .build();
        Intent notificationReceiverIntent = new Intent(context, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, EMERGENCY_ALARM_ID);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION, notification);

        // Rescheduling with the same id replaces the pending emergency alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long futureInMillis = new GregorianCalendar().getTimeInMillis() + (inSeconds * 1000);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
    }

    public void cancelEmergencyAlarm(int id) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent notificationReceiverIntent = new Intent(this, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, id);

        // Matching ignores the extras and flags, so this finds the alarm scheduled under the same
        // id and cancels it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, notificationReceiverIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        alarmManager.cancel(pendingIntent);

        // Also dismiss the posted notification
        getNotificationManager().cancel(EMERGENCY_ALARM_ID);
    }

    public void cancelEmergencyNotification() {
        // Cancel any scheduled alarm via PendingIntent
        Intent notificationReceiverIntent = new Intent(this, VigilanceNotificationReceiver.class);
        notificationReceiverIntent.putExtra(VigilanceNotificationReceiver.NOTIFICATION_ID, EMERGENCY_ALARM_ID);

        // Uses EMERGENCY_ALARM_ID as the request code, so it cancels only an emergency alarm
        // scheduled with id 99.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, EMERGENCY_ALARM_ID, notificationReceiverIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        // Dismiss posted notification
        getNotificationManager().cancel(EMERGENCY_ALARM_ID);
    }

    /**
     * Cancels any scheduled or posted emergency alert notifications
     */
    public void cancelAllEmergencyAlerts() {
        // Cancels the alarm scheduled under EMERGENCY_ALARM_ID and removes the posted emergency
        // notification; an alarm scheduled under any other id is left pending.
        cancelEmergencyNotification();
    }
}
