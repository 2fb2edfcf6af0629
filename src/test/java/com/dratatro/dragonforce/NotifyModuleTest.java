/*
 * Runs the notification module with the foreground service started, then checks the notifications
 * posted, the alarms set, the vibration pattern and the PTT sound. Each test starts the host and
 * calls ServiceManager.startService. It keeps shadows of NotificationManager and AlarmManager to
 * inspect what the module posted or scheduled.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostSystem;
import com.facebook.react.bridge.ReactContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyModuleTest {
    private AppHost host;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void startService() {
        host = AppHost.start();
        // The service must be running before any notification call in these tests.
        assertEquals(true, host.call("ServiceManager", "startService").value);
        notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    /**
     * Body text of the notification with this id, read from its extras.
     */
    private String text(int id) {
        return notifications.getNotification(id).extras.getString("android.text");
    }

    @Test
    public void notifyPostsAndTapSendsEndedEvent() throws Exception {
        // Posted first, so the tap below must name its own notification, not this one.
        host.call("NotifyModule", "notify", new JSONObject("{id:6,category:'alarm',title:'Smoke',body:'Check',autoCancel:false}"));
        host.call("NotifyModule", "notify", new JSONObject("{id:7,category:'alarm',title:'Fire',body:'Leave now',autoCancel:false}"));
        assertEquals("Leave now", text(7));
        // The alarm category posts on the emergency channel.
        assertEquals(DFService.emergencyChannelId, notifications.getNotification(7).getChannelId());
        // Drains earlier events so only those caused by the tap are read.
        host.newEvents();
        HostSystem.tap(host.app, 7);
        host.runFor(50);
        List<ReactContext.Event> events = host.newEvents();
        assertEquals("event", events.get(0).name);
        // Spaces are stripped so the check doesn't depend on how toJson spaces its output.
        assertEquals("{\"id\":7,\"type\":\"ended\"}", AppHost.toJson(events.get(0).data).replace(" ", ""));
    }

    @Test
    public void twoAutoCancelNotificationsEachTimeOut() throws Exception {
        host.call("NotifyModule", "notify", new JSONObject("{id:6,category:'alarm',title:'Smoke',body:'Check',autoCancel:true}"));
        host.call("NotifyModule", "notify", new JSONObject("{id:7,category:'status',title:'Fire',body:'Leave',autoCancel:true}"));
        // Each autoCancel notification schedules its own alarm, so two are pending.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // After 3.5 s both alarms have fired and removed their notifications.
        host.runFor(3500);
        assertNull(notifications.getNotification(6));
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void newContentReplacesStatusUntilCleared() {
        host.call("NotifyModule", "createLegacyNotification", 5, true, true, true);
        // The new-content notification takes id 1 on the default channel.
        assertEquals(DFService.defaultChannelId, notifications.getNotification(1).getChannelId());
        assertEquals(true, host.call("NotifyModule", "hasNotification", 0).value);
        host.call("NotifyModule", "clearNewContentNotification");
        // Clearing moves id 1 back to the status channel instead of removing it.
        assertEquals(DFService.statusChannelId, notifications.getNotification(1).getChannelId());
    }

    @Test
    public void loneWorkerAlertsPostWhenFiredRearmAndCancel() {
        host.call("NotifyModule", "sendLoneWorkerAlert");
        host.call("NotifyModule", "sendLoneWorkerAlarm");
        // Each call arms one alarm instead of posting at once.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // After 1.6 s both have fired: id 3 carries the required text, id 2 the overdue text.
        host.runFor(1600);
        assertEquals(host.app.getString(R.string.vigilance_required), text(3));
        assertEquals(host.app.getString(R.string.vigilance_overdue), text(2));
        // Both re-armed, 8 s on.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The next trigger lies more than 6 s out, which leaves slack under the 8 s re-arm for
        // time already spent running.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 6000);

        host.call("NotifyModule", "cancelAllLoneWorkerAlerts");
        // Cancelling removes both alarms and both notifications.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void emergencyAlarmPostsAtOnceAndCancels() {
        host.call("NotifyModule", "sendEmergencyAlarm");
        assertEquals(host.app.getString(R.string.emergency_alert_body), text(DFService.EMERGENCY_ALARM_ID));
        // The emergency notification is posted at once, yet one alarm stays scheduled until
        // cancelled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        host.call("NotifyModule", "cancelEmergencyAlarm");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(notifications.getNotification(DFService.EMERGENCY_ALARM_ID));
    }

    @Test
    public void createVibrationVibratesItsPattern() {
        host.call("NotifyModule", "createVibration", "impactHeavy");
        // impactHeavy vibrates with no delay, then for 60 ms.
        assertArrayEquals(new long[]{0L, 60L}, shadowOf(host.app.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void pttTransmitPlaysGrantSoundPerConfiguration() throws Exception {
        // txStart set to 1 turns on the transmit-start sound; the receive cues are 0.
        host.call("NotifyModule", "setConfiguration", new JSONObject("{sound:true,vibrate:true,categories:{txStart:1,rxStart:0,rxEnd:0}}"));
        assertEquals(true, host.call("ZelloModule", "connect", "net", "iss", "anna", "pw", "ch").value);
        host.call("ZelloModule", "pttDown");
        // The service's player is read by reflection; its source URI ends in the raw resource id
        // of the grant sound.
        MediaPlayer player = ReflectionHelpers.getField(DFService.getInstance(), "mMediaPlayer");
        assertEquals(String.valueOf(R.raw.ptt_grant), shadowOf(player).getSourceUri().getLastPathSegment());
        // Releases PTT so the session is not left transmitting.
        host.call("ZelloModule", "pttUp");
    }
}
