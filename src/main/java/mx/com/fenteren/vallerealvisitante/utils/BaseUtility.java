/*
 * Base activity whose lifecycle callbacks drive the shared timers in AutoLogoutActivity. A screen
 * start or touch while logged in restarts the inactivity countdown. A pause with the screen off
 * sends the user to AskNIPActivity at once. A pause otherwise starts the background countdown, and
 * a resume after that countdown fired asks for the NIP. The application class must be
 * AutoLogoutActivity, or the casts throw ClassCastException.
 */
package mx.com.fenteren.vallerealvisitante.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

import mx.com.fenteren.vallerealvisitante.activities.AskNIPActivity;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;

public class BaseUtility extends AppCompatActivity{

    AutoLogoutActivity autoLogoutActivity;
    private Intent intent;
    private AppPreferencesManager appPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()) {
            ((AutoLogoutActivity) getApplication()).startInactivityTransitionTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assigned here; onPause and onUserInteraction use the field and depend on onResume having
        // run first.
        autoLogoutActivity = (AutoLogoutActivity)getApplication();

        if (autoLogoutActivity.wasInBackground) {
            if (appPreferencesManager.isLogin()) {
                intent = new Intent(getApplicationContext(), AskNIPActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Ends this screen after opening AskNIPActivity.
                finish();
            }
        }
        // Stopping comes after the flag check, because the stop resets wasInBackground, and
        // reversing the order would skip the NIP prompt.
        autoLogoutActivity.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A screen that is off during the pause means the device was locked, so the app locks now
        // instead of waiting five minutes.
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn && appPreferencesManager.isLogin()) {
            intent = new Intent(getApplicationContext(), AskNIPActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        autoLogoutActivity.stopInactivityTransitionTimer();

        if (appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()) {
            ((AutoLogoutActivity) getApplication()).startActivityTransitionTimer();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Stopping before starting makes each touch restart the full five-minute countdown instead
        // of leaving an older timer running.
        autoLogoutActivity.stopInactivityTransitionTimer();

        if (appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()) {
            ((AutoLogoutActivity) getApplication()).startInactivityTransitionTimer();
        }
    }

}
