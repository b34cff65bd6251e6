/*
 * Turns each incoming data message into a high-priority notification whose text is the message's
 * "title" data field. Tapping it opens MainActivity through a one-shot PendingIntent, and a value
 * derived from the current time serves as both the notification id and the request code.
 */
package mx.com.fenteren.vallerealvisitante.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v7.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import mx.com.fenteren.vallerealvisitante.MainActivity;
import mx.com.fenteren.vallerealvisitante.R;

public class FirebaseMessagingServices extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a "title" key passes null, leaving the notification with no content
        // text.
        showNotification(remoteMessage.getData().get("title"));
    }

    private void showNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes activities above an existing MainActivity in the task instead of
        // stacking another copy on them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Whole seconds since the epoch, reduced modulo Integer.MAX_VALUE to fit an int:
        // 5,000,000,000 ms gives 5,000,000. Two messages in the same second get the same id, so
        // the second notification replaces the first.
        int uniqueIntNumber = (int) ((new Date().getTime()/ 1000L) % Integer.MAX_VALUE);

        // The notification id is the request code, so each notification has its own PendingIntent.
        // FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueIntNumber, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setLights(Color.GREEN, 3000, 3000)
                .setVibrate(new long[]{1000, 500})
                .setContentTitle("Valle Real")
                .setContentText(messageBody)
                .setSmallIcon(R.drawable.ic_notifications)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(uniqueIntNumber, builder.build());
    }
}
