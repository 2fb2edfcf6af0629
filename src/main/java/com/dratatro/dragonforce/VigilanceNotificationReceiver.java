/*
 * Receives scheduled broadcasts and either posts the Notification carried in the intent under its
 * id, or, when the "clear" extra is true, cancels all emergency alerts instead. After posting, the
 * lone worker alarm, the lone worker notification and the emergency alarm ids each schedule their
 * next occurrence, so those repeat for as long as the broadcasts keep arriving. Any other id is
 * posted once.
 */
package com.dratatro.dragonforce;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VigilanceNotificationReceiver extends BroadcastReceiver {
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra(NOTIFICATION);
            // Defaults to 0 when the extra is missing.
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            
            // Checked before posting, so a clear intent shows no notification.
            if (intent.getBooleanExtra("clear", false)) {
                DFService.getInstance().cancelAllEmergencyAlerts();
                return;
            }
            
            notificationManager.notify(id, notification);
            // Each of the three known ids reschedules itself with the same 8L argument and its own
            // id.
            if (id == DFService.loneWorkerAlarmId) {
                // reschedule the lone worker alarm
                DFService.getInstance().scheduleLoneWorkerAlarm(8L, DFService.loneWorkerAlarmId);
            } else if(id == DFService.loneWorkerNotificationId){
                // reschedule the lone worker notification
                DFService.getInstance().scheduleLoneWorkerNotification(8L, DFService.loneWorkerNotificationId);
            } else if(id == DFService.EMERGENCY_ALARM_ID){
				// reschedule the emergency alarm
				DFService.getInstance().scheduleEmergencyAlarm(8L, DFService.EMERGENCY_ALARM_ID);
			} 
    }
}
