package mx.com.fenteren.vallerealvisitante;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the backend stand-in and the app from its
 * launcher entry, then prints the screen that the app reaches.
 */
public class StartApp extends AppTestBase {

    @Test
    public void startFromLauncher() throws Exception {
        System.out.println("Backend stand-in: " + backend.url());
        // The intent comes from the package manager, so the activity started is whichever one the
        // manifest marks as the launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(launcher);
        System.out.println("Aplicación: " + screen.getApplication().getClass().getName());
        System.out.println("Pantalla de inicio: " + screen.getClass().getSimpleName());
        // Runs the main-looper tasks that fall due within four seconds of simulated time, so a
        // first screen that moves on after a delay has already started its next activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The intent that the first screen started is launched here, giving the screen the app
        // reaches.
        screen = start(started(screen));
        System.out.println("Pantalla alcanzada: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. A TextView, including subclasses such as buttons and edit fields, prints its text,
     * or its hint in brackets when the text is empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
