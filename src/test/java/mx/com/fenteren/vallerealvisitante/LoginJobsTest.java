package mx.com.fenteren.vallerealvisitante;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import mx.com.fenteren.vallerealvisitante.activities.AskNIPActivity;
import mx.com.fenteren.vallerealvisitante.activities.HelpActivity;
import mx.com.fenteren.vallerealvisitante.activities.LoginActivity;
import mx.com.fenteren.vallerealvisitante.activities.SplashActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 7: start, login by phone, NIP and SMS code, help. */
public class LoginJobsTest extends AppTestBase {

    @Test
    public void splashOpensLoginAfterFourSecondsOrTheNipScreenWithASession() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertStarts(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        preferences.setLogin(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertStarts(splash, AskNIPActivity.class);
    }

    @Test
    public void helpEntryOpensTheHelpText() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login.getWindow().getDecorView(), R.id.relativeLoginHelp);
        HelpActivity help = (HelpActivity) start(started(login));
        View content = help.findViewById(android.R.id.content);
        String text = ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) content).getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("NIP") && text.contains("SMS"));
    }
}
