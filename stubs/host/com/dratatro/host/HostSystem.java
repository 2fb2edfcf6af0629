/*
 * Host-side piece, not part of the app: the device's side of the background service's jobs. It
 * keeps the sticky battery state, tells the media player the length of each of the app's raw sounds
 * (read from the WAV file in the resource apk, as a decoder would), lets the user tap a
 * notification, plays the Play Store's install referrer service, and lists for the console what the
 * app posted, scheduled, vibrated and played.
 */
package com.dratatro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.exifinterface.media.ExifInterface;

import com.dratatro.dragonforce.DFService;
import com.dratatro.dragonforce.R;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class HostSystem {
    private HostSystem() {
    }

    /** The battery's new state, broadcast sticky as the system does. */
    public static void battery(Application app, int level, int scale, int status, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, scale);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        app.sendStickyBroadcast(intent);
    }

    /**
     * The screen the activity started for a result returns resultCode, with uri as data if given. A
     * battery optimisation request that is allowed exempts the app first, as the system does.
     */
    public static void result(Activity activity, int resultCode, String uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (resultCode == Activity.RESULT_OK && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(request.getAction())) {
            shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        }
        shadowOf(activity).receiveResult(request, resultCode, uri == null ? null : new Intent().setData(Uri.parse(uri)));
    }

    /**
     * The Play Store is installed, at a version the install referrer library accepts, and its
     * referrer service answers referrer to the app that binds it.
     */
    public static void installReferrer(Application app, String referrer) {
        ComponentName component = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = component.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = component.getPackageName();
        resolved.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                // The key the library's ReferrerDetails reads.
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }

    /** The camera takes a small photo into file, with the tags a camera writes. */
    public static void photo(File file) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 12; y++) image.setRGB(x, y, 0x3366cc);
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file);
        exif.setAttribute(ExifInterface.TAG_MAKE, "HostCamera");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Loopback 1");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 12:00:00");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        exif.saveAttributes();
    }

    /** Registers each raw WAV sound with its real length, so the media player can play it. */
    public static void installSounds(Application app) {
        for (Field field : R.raw.class.getFields()) {
            int id = ReflectionHelpers.getStaticField(field);
            try (InputStream in = app.getResources().openRawResource(id)) {
                byte[] header = new byte[44];
                new DataInputStream(in).readFully(header);
                int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
                int dataSize = (header[40] & 0xff) | (header[41] & 0xff) << 8 | (header[42] & 0xff) << 16 | (header[43] & 0xff) << 24;
                Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                        new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000L / byteRate), 0));
            } catch (IOException | RuntimeException e) {
                // Not a sound the app ships (R lists it, the apk has none): nothing to register.
            }
        }
    }

    public static String notifications(Application app) {
        StringBuilder text = new StringBuilder();
        for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            text.append("notification ").append(posted.getId()).append(' ').append(n.getChannelId()).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return text.length() == 0 ? "no notifications" : text.toString().trim();
    }

    /** The user taps notification id: its content intent is sent, and an auto-cancel one goes. */
    public static void tap(Application app, int id) throws PendingIntent.CanceledException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(manager).getNotification(id);
        n.contentIntent.send();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(id);
    }

    public static String alarms(Application app) {
        StringBuilder text = new StringBuilder();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
            text.append("alarm in ").append(Math.max(0, in)).append(" ms: ")
                    .append(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName())
                    .append(" request ").append(shadowOf(alarm.operation).getRequestCode()).append('\n');
        }
        return text.length() == 0 ? "no alarms" : text.toString().trim();
    }

    /** The last vibration pattern and the sound the service's player holds. */
    public static String feedback(Application app) {
        long[] pattern = shadowOf(app.getSystemService(Vibrator.class)).getPattern();
        String text = "vibration " + (pattern == null ? "none" : Arrays.toString(pattern));
        DFService service = DFService.getInstance();
        MediaPlayer player = service == null ? null : ReflectionHelpers.getField(service, "mMediaPlayer");
        Uri sound = player == null ? null : shadowOf(player).getSourceUri();
        return text + "\nsound " + (sound == null ? "none"
                : app.getResources().getResourceEntryName(Integer.parseInt(sound.getLastPathSegment()))
                + " " + shadowOf(player).getState());
    }
}
