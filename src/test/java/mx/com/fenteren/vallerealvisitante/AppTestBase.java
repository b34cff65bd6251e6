package mx.com.fenteren.vallerealvisitante;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for each test and waits for the app's answers from it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStandIn backend;
    protected AppPreferencesManager preferences;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn(0);
        System.setProperty("backend.url", backend.url());
        preferences = new AppPreferencesManager(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopBackend() {
        // Lets the answers to the requests that the test left running arrive before the next test.
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
        System.clearProperty("backend.url");
        backend.stop();
    }

    /** Runs the main looper until done holds, as the loopj callbacks arrive there. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that activity starts, once it has started one. */
    protected static Intent started(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void assertStarts(Activity activity, Class<?> next) {
        assertEquals(next.getName(), started(activity).getComponent().getClassName());
    }

    /** The text of the next toast. */
    protected static String toast() {
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the activity that intent names, as the system would. */
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The dialog shown under tag, once it shows. */
    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag, Class<T> type) {
        waitUntil(() -> {
            activity.getSupportFragmentManager().executePendingTransactions();
            return type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag));
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /**
     * Backs out of the progress dialog and closes dialog, as a visitor may before the reply to the
     * request that dialog sent comes, then lets the reply come.
     */
    protected static void closeBeforeReply(DialogFragment dialog) {
        FragmentManager fragments = dialog.getFragmentManager();
        ShadowDialog.getLatestDialog().cancel();
        dialog.dismiss();
        fragments.executePendingTransactions();
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** The text of the view id in the list's row at position. */
    protected static String rowText(AdapterView<?> list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** The last number that the stand-in sent by SMS to phone. */
    protected String lastSms(String phone) {
        List<String> log = backend.log();
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith("SMS a " + phone + ":")) {
                return log.get(i).replaceAll(".*?(\\d+)$", "$1");
            }
        }
        return null;
    }

    /** Stores a session for visitor, as the home screen does after a login. */
    protected void session(String visitorId) {
        preferences.setLogin(true);
        preferences.setInactive(false);
        preferences.setVisitorId(visitorId);
    }
}
