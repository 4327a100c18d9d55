/*
 * Builds and posts one auto-cancelling notification for each broadcast it gets, titled with the
 * app name. The intent's message extra becomes the notification text and its id extra becomes the
 * notification id.
 */
package jp.selmetia.app.Selmetia0145;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that MainActivity.setLocalNotifications sets and posts their message.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posting under an id that is already showing replaces that notification rather than
        // adding a second one. An intent without the id extra posts under 0, so all such alarms
        // share one slot.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(intent.getIntExtra("id", 0), notification);
    }
}
