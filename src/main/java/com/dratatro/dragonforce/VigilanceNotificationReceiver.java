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
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            
            // The "clear" extra takes precedence: it cancels the emergency alerts and posts
            // nothing.
            if (intent.getBooleanExtra("clear", false)) {
                DFService.getInstance().cancelAllEmergencyAlerts();
                return;
            }
            
            notificationManager.notify(id, notification);
            // Ids 2, 3 and 99 post and then schedule themselves again with the same id, so they
            // repeat until cleared. Any other id is posted once.
            if (id == 2) {
                // reschedule the lone worker alarm
                DFService.getInstance().scheduleLoneWorkerAlarm(8L, 2);
            } else if(id == 3){
                // reschedule the lone worker notification
                DFService.getInstance().scheduleLoneWorkerNotification(8L, 3);
            } else if(id == 99){
				// reschedule the emergency alarm
				DFService.getInstance().scheduleEmergencyAlarm(8L, 99);
			} 
    }
}
