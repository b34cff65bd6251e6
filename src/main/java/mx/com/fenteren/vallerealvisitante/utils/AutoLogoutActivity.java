/*
 * Runs two one-shot five-minute timers on the Application object, so that every activity sees the
 * same timer state. The background timer is started when a screen pauses. When it fires, it sets
 * wasInBackground and posts a notification that the session was closed. The inactivity timer is
 * restarted on each user touch. When it fires while logged in, it opens AskNIPActivity on a
 * cleared task. Each stop method cancels the task and timer held in the fields and resets its
 * flag, so callers stop before starting again.
 */
package mx.com.fenteren.vallerealvisitante.utils;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v7.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import mx.com.fenteren.vallerealvisitante.MainActivity;
import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.activities.AskNIPActivity;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;

public class AutoLogoutActivity extends Application {

    public boolean wasInBackground;
    public boolean wasInactive;

    private Intent intent;

    /**
     * 300000 ms is five minutes, and both timers use it.
     */
    private final long timerMilliseconds = 300000;
    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;

    private Timer inactivityTransitionTimer;
    private TimerTask inactivityTransitionTimerTask;

    private AppPreferencesManager appPreferencesManager;

    public void startActivityTransitionTimer() {
        this.activityTransitionTimer = new Timer();
        this.activityTransitionTimerTask = new TimerTask() {
            public void run() {
                // Runs on the Timer's own thread; BaseUtility.onResume reads this flag later to
                // decide whether to ask for the NIP.
                AutoLogoutActivity.this.wasInBackground = true;
                showNotification();
            }
        };

        this.activityTransitionTimer.schedule(activityTransitionTimerTask, timerMilliseconds);
    }

    public void stopActivityTransitionTimer() {
        // The null checks cover a stop that arrives before any start; cancelling the task stops a
        // pending run, and cancelling the timer ends its thread.
        if (this.activityTransitionTimerTask != null) {
            this.activityTransitionTimerTask.cancel();
        }

        if (this.activityTransitionTimer != null) {
            this.activityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    public void startInactivityTransitionTimer(){
        this.inactivityTransitionTimer = new Timer();
        this.inactivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                AutoLogoutActivity.this.wasInactive = true;
                if (AutoLogoutActivity.this.wasInactive) {
                    // Login state is read when the timer fires, so a logout during the five
                    // minutes prevents the launch.
                    appPreferencesManager = new AppPreferencesManager(getApplicationContext());
                    if (appPreferencesManager.isLogin()) {
                        intent = new Intent(getApplicationContext(), AskNIPActivity.class);
                        // NEW_TASK is needed to start an activity from the application context,
                        // and CLEAR_TASK removes the back stack so earlier screens can't be
                        // reached without the NIP.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }
        };

        this.inactivityTransitionTimer.schedule(inactivityTransitionTimerTask, timerMilliseconds);
    }

    public void stopInactivityTransitionTimer(){
        if (this.inactivityTransitionTimerTask != null) {
            this.inactivityTransitionTimerTask.cancel();
        }

        if (this.inactivityTransitionTimer != null) {
            this.inactivityTransitionTimer.cancel();
        }

        this.wasInactive = false;
    }

    private void showNotification() {
        /* Intent que nos sirve para abrir la aplicacion desde la notificacion */
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder builder = (NotificationCompat.Builder)(new NotificationCompat.Builder(this))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_STATUS)
                .setLights(Color.GREEN, 3000, 3000)
                .setVibrate(new long[]{1000, 500}).setContentTitle("Colonia Ejemplo")
                .setContentText("Por tu seguridad, hemos cerrado la sesión")
                .setSmallIcon(R.drawable.ic_notifications)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0 makes a later notice replace an earlier one instead of stacking.
        notificationManager.notify(0, builder.build());
    }
}
