/*
 * Checks the service manager bridge module. Starting the foreground service posts the running
 * status notification and starts one headless JS task. A second start runs no new task and
 * releases the earlier media player. Stopping ends the service and its notifications. The install
 * referrer is returned once and marked consumed in dfconfig.
 */
package com.dratatro.dragonforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.MediaPlayer;

import com.dratatro.host.AppHost;
import com.dratatro.host.HostSystem;
import com.facebook.react.HeadlessJsTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    @Test
    public void startPostsStatusAndRunsTaskThenStopEndsService() {
        AppHost host = AppHost.start();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Started tasks are counted before and after, because the list can already hold tasks from
        // the app start.
        int tasks = HeadlessJsTaskService.getStartedTasks().size();
        assertEquals(true, host.call("ServiceManager", "startService").value);
        assertEquals(tasks + 1, HeadlessJsTaskService.getStartedTasks().size());
        // The new task is the one appended at the old size.
        assertEquals("DFServiceJS", HeadlessJsTaskService.getStartedTasks().get(tasks).getTaskKey());
        DFService service = DFService.getInstance();
        assertEquals(host.app.getString(R.string.dragon_force_running),
                shadowOf(notifications).getNotification(1).extras.getString("android.text"));

        // stopService answers through a callback whose first argument is "success".
        assertEquals("success", host.call("ServiceManager", "stopService", (Object) null).callbacks.get(0)[0]);
        // Gives the stop time to run before the shadow service is checked.
        host.runFor(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
        // A stopped service posts no status notification again.
        host.call("NotifyModule", "clearNewContentNotification");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aSecondStartRunsNoSecondTaskAndReleasesTheEarlierPlayer() {
        AppHost host = AppHost.start();
        host.call("ServiceManager", "startService");
        // Read by reflection before the second start, so its state can be checked afterward.
        MediaPlayer first = ReflectionHelpers.getField(DFService.getInstance(), "mMediaPlayer");
        int tasks = HeadlessJsTaskService.getStartedTasks().size();
        assertEquals(true, host.call("ServiceManager", "startService").value);
        assertEquals(tasks, HeadlessJsTaskService.getStartedTasks().size());
        // END is the state a MediaPlayer reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void referrerResolvesNullWithoutPlayStore() {
        AppHost host = AppHost.start();
        AppHost.Result first = host.call("ServiceManager", "getReferrerUrl");
        assertTrue(first.resolved);
        assertNull(first.value);
        // Without the Play Store the referrer resolves null, yet REFERRER_CONSUMED is still set.
        assertTrue(host.app.getSharedPreferences("dfconfig", 0).getBoolean("REFERRER_CONSUMED", false));
    }

    @Test
    public void referrerFromThePlayStoreGivesItsContentOnce() {
        AppHost host = AppHost.start();
        // Only utm_content's value comes back; the second call resolves null because the referrer
        // has already been consumed.
        HostSystem.installReferrer(host.app, "utm_source=dragonforce&utm_content=abc");
        assertEquals("abc", host.call("ServiceManager", "getReferrerUrl").value);
        assertNull(host.call("ServiceManager", "getReferrerUrl").value);
    }
}
