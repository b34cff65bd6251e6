/*
 * Shows a full-screen splash with a fading logo while starting crash reporting and subscribing the
 * device to the "message" push topic. After a fixed delay it opens AskNIPActivity when the stored
 * preferences report a login, or LoginActivity otherwise, and then closes itself.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;

public class SplashActivity extends AppCompatActivity {

    private static final int seconds = 4;
    /**
     * 4 seconds × 1000 = 4000 ms of total delay; the tick interval below is 4000 / 4 = 1000 ms.
     */
    private static final int miliseconds = seconds*1000;

    private AppPreferencesManager appPreferencesManager;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        FirebaseMessaging.getInstance().subscribeToTopic("message");
        // The returned token is not kept; the call only asks Firebase for it.
        FirebaseInstanceId.getInstance().getToken();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // This must come before setContentView, because Android rejects a window feature requested
        // after the content has been set.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        startAnimation();
        //noinspection ResourceType
        YoYo.with(Techniques.FadeIn).duration(2000).playOn(findViewById(R.id.logoSplash));
    }

    public void startAnimation(){
        // Used only as a delay: onTick does nothing and all the work happens in onFinish. It is
        // cancelled when this screen is destroyed (back, rotation), so only a live splash goes on.
        timer = new CountDownTimer(miliseconds, miliseconds/seconds) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                appPreferencesManager = new AppPreferencesManager(getApplicationContext());
                // A fresh preferences manager is created at finish time, so the login state is
                // read after the full delay rather than when the screen opens.
                if(appPreferencesManager.isLogin()){
                    Intent intent = new Intent(SplashActivity.this, AskNIPActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is always set by this point, because onCreate calls startAnimation
        // unconditionally.
        timer.cancel();
    }
}
