/*
 * Covers the home screen, the stored session, NIP unlock, restore and change, logout, automatic
 * lock and push messages. Session state lives in AppPreferencesManager: session(id) marks the
 * visitor as logged in and active, and tests then start activities and check preferences, backend
 * records and toasts. unlock, changeNip and submitNip type into the NIP screens. offline clears
 * the active network so the app sees no connection. timerTask reads AutoLogoutActivity's private
 * timer tasks by reflection, so a test can run them at once instead of waiting for their delays.
 */
package mx.com.fenteren.vallerealvisitante;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

import com.google.firebase.iid.FirebaseInstanceId;

import mx.com.fenteren.vallerealvisitante.activities.AskNIPActivity;
import mx.com.fenteren.vallerealvisitante.activities.InvitationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.LoginActivity;
import mx.com.fenteren.vallerealvisitante.activities.NotificationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.QRActivity;
import mx.com.fenteren.vallerealvisitante.activities.VehiclesActivity;
import mx.com.fenteren.vallerealvisitante.dialogs.ChangeNIPDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.RestoreNIPDialog;
import mx.com.fenteren.vallerealvisitante.services.FirebaseMessagingServices;
import mx.com.fenteren.vallerealvisitante.services.FirebaseRegistrationTokenService;
import mx.com.fenteren.vallerealvisitante.utils.AutoLogoutActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, session, NIP, auto-lock and push. */
public class SessionJobsTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Home opened with visitor extras, as the SMS screen opens it, stores the session in
     * preferences and registers the stored token and device id on the backend record.
     */
    @Test
    public void firstHomeAfterLoginStoresTheSessionAndRegistersTheDevice() {
        preferences.setDeviceImei("356938035643809");
        preferences.setDeviceToken("token-1");
        Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.VISITORID, "1")
                .putExtra(MainActivity.VISITORNAME, "Ana López").putExtra(MainActivity.VISITORPHONE, 5512345678L);
        MainActivity home = start(MainActivity.class, intent);

        assertEquals("Ana López", visitorName(home));
        assertTrue(preferences.isLogin());
        assertEquals("1", preferences.getVisitorId());
        assertEquals(5512345678L, preferences.getVisitorPhone());
        // Registration replies asynchronously, so the test polls for the token; the device id is
        // checked once the token has arrived.
        waitUntil(() -> "token-1".equals(backend.find("VISITANTES", "VIS_ID", "1").optString("VIS_TOKEN")));
        assertEquals("356938035643809", backend.find("VISITANTES", "VIS_ID", "1").optString("VIS_DISPOSITIVO_ID"));
    }

    /**
     * Home opened without extras reloads the visitor by the stored id. An unknown id logs out with
     * a toast, and offline the name cached by the first load is shown along with a connection
     * toast.
     */
    @Test
    public void laterHomeReloadsTheVisitorLogsOutOnABadReplyAndShowsTheCachedNameOffline() {
        session("1");
        MainActivity home = start(MainActivity.class);
        waitUntil(() -> "Ana López".equals(visitorName(home)));
        assertEquals("Ana López", preferences.getVisitorName());

        // No backend record matches "99", so the reload fails, home sends the visitor to login,
        // and preferences lose the login flag.
        session("99");
        MainActivity unknown = start(MainActivity.class);
        assertStarts(unknown, LoginActivity.class);
        assertEquals("Ocurrió un error al cargar los datos. Inicia sesión nuevamente", toast());
        assertFalse(preferences.isLogin());

        session("1");
        // The name cached by the successful load above is what the offline home must show.
        offline();
        assertEquals("Ana López", visitorName(start(MainActivity.class)));
        assertEquals(app.getString(R.string.impossible_connect_with_db), toast());
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        session("1");
        MainActivity home = start(MainActivity.class);
        View root = home.getWindow().getDecorView();
        click(root, R.id.relativeNotifications);
        assertStarts(home, NotificationsActivity.class);
        click(root, R.id.relativeVehicles);
        assertStarts(home, VehiclesActivity.class);
        click(root, R.id.relativeQR);
        assertStarts(home, InvitationsActivity.class);
        click(root, R.id.relativeLink);
        dialog(home, "startDialog", PCLinkDialog.class).dismiss();
        offline();
        // Offline, the link tile shows the no-internet toast instead of the dialog.
        click(root, R.id.relativeLink);
        assertEquals(app.getString(R.string.without_internet_connection), toast());
    }

    /**
     * A wrong NIP gives a toast and the right one opens home. The screen also sends the visitor to
     * login when the backend's device id differs or when the visitor is inactive.
     */
    @Test
    public void unlockChecksTheNipTheDeviceAndTheVisitorState() throws Exception {
        session("1");
        AskNIPActivity ask = start(AskNIPActivity.class);
        unlock(ask, "9999");
        assertEquals("El NIP es incorrecto", toast());
        unlock(ask, "1234");
        assertStarts(ask, MainActivity.class);

        backend.find("VISITANTES", "VIS_ID", "1").put("VIS_DISPOSITIVO_ID", "otro");
        // The device check runs when AskNIPActivity starts, before any NIP is typed, because no
        // unlock call is made here.
        assertStarts(start(AskNIPActivity.class), LoginActivity.class);
        assertEquals("No puedes iniciar sesión con este dispositivo", toast());

        // Visitor "3" is inactive in the backend, so the same start-up check refuses them.
        session("3");
        assertStarts(start(AskNIPActivity.class), LoginActivity.class);
        assertEquals("Tu número se encuentra inactivo", toast());
    }

    @Test
    public void restoredNipArrivesBySmsAndUnlocks() {
        session("1");
        AskNIPActivity ask = start(AskNIPActivity.class);
        click(ask.getWindow().getDecorView(), R.id.textRestoreNIP);
        RestoreNIPDialog restore = dialog(ask, "showDialog", RestoreNIPDialog.class);
        // The first accept comes before any phone is typed; the phone is then sent with the second
        // accept button.
        click(restore.getView(), R.id.relativeDialogAccept);
        type(restore.getView(), R.id.restorePutPhone, "551234");
        click(restore.getView(), R.id.relativeDialogAccept2);
        assertEquals("El número de celular no es válido", toast());
        type(restore.getView(), R.id.restorePutPhone, "5512345678");
        click(restore.getView(), R.id.relativeDialogAccept2);
        assertEquals("El NIP ha sido restablecido. En breve recibirá un SMS con su nuevo NIP", toast());

        // The restored NIP is the trailing digits of the last SMS logged for the phone, and it
        // must unlock.
        unlock(ask, lastSms("5512345678"));
        assertStarts(ask, MainActivity.class);

        click(ask.getWindow().getDecorView(), R.id.textRestoreNIP);
        RestoreNIPDialog closed = dialog(ask, "showDialog", RestoreNIPDialog.class);
        click(closed.getView(), R.id.relativeDialogAccept);
        type(closed.getView(), R.id.restorePutPhone, "5512345678");
        click(closed.getView(), R.id.relativeDialogAccept2);
        closeBeforeReply(closed);
        // Unlike the login dialogs, the success toast still appears after this dialog is closed
        // before the reply.
        assertEquals("El NIP ha sido restablecido. En breve recibirá un SMS con su nuevo NIP", toast());
    }

    @Test
    public void changedNipUnlocksAfterTheFieldsAreChecked() {
        session("1");
        MainActivity home = start(MainActivity.class);
        click(home.getWindow().getDecorView(), R.id.navChangeNIP);
        ChangeNIPDialog change = dialog(home, "startDialog", ChangeNIPDialog.class);
        // Checks run in this order: current NIP, four-digit length, matching repeat, then success.
        // toast() resets after reading, so each assertion sees only its own attempt's toast.
        assertEquals("El NIP actual es incorrecto", changeNip(change, "9999", "5555", "5555"));
        assertEquals("El nuevo NIP debe de tener cuatro dígitos", changeNip(change, "1234", "55", "55"));
        assertEquals("El nuevo NIP no coincide", changeNip(change, "1234", "5555", "5556"));
        assertEquals("Su NIP ha sido cambiado", changeNip(change, "1234", "5555", "5555"));

        AskNIPActivity ask = start(AskNIPActivity.class);
        // The changed NIP is the one the backend now accepts for unlocking.
        unlock(ask, "5555");
        assertStarts(ask, MainActivity.class);

        click(home.getWindow().getDecorView(), R.id.navChangeNIP);
        ChangeNIPDialog closed = dialog(home, "startDialog", ChangeNIPDialog.class);
        submitNip(closed, "5555", "6666", "6666");
        // The second change, from 5555 to 6666, is closed early and must still show its success
        // toast.
        closeBeforeReply(closed);
        assertEquals("Su NIP ha sido cambiado", toast());
    }

    @Test
    public void logoutOpensLoginAndTheNextStartGoesThere() {
        session("1");
        MainActivity home = start(MainActivity.class);
        click(home.getWindow().getDecorView(), R.id.navLogout);
        assertStarts(home, LoginActivity.class);
        assertTrue(home.isFinishing());
        // Logout must both open login and clear the login flag, so the next start goes to login.
        assertFalse(preferences.isLogin());
    }

    @Test
    public void autoLockOpensTheNipScreenAfterInactivityBackgroundOrScreenOff() throws Exception {
        session("1");
        AutoLogoutActivity application = (AutoLogoutActivity) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Running the inactivity task directly starts AskNIPActivity from the application context,
        // not from the activity.
        timerTask("inactivityTransitionTimerTask").run();
        assertEquals(AskNIPActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());

        home.pause();
        // While home is paused, the background task posts the security notification; resuming then
        // opens the NIP screen.
        timerTask("activityTransitionTimerTask").run();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Por tu seguridad, hemos cerrado la sesión", shadowOf(notifications.get(0)).getContentText());
        home.resume();
        assertStarts(home.get(), AskNIPActivity.class);

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // If the screen is not interactive when the activity pauses, the lock happens at once,
        // with no timer run.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        second.pause();
        assertStarts(second.get(), AskNIPActivity.class);

        preferences.setLogin(false);
        ActivityController<QRActivity> signedOut = Robolectric.buildActivity(QRActivity.class).setup();
        signedOut.pause();
        // With the login flag cleared, pausing must start no NIP screen.
        assertNull(shadowOf(signedOut.get()).getNextStartedActivity());
    }

    @Test
    public void pcLinkShowsTheCodeMadeForTheVisitor() throws Exception {
        session("1");
        MainActivity home = start(MainActivity.class);
        click(home.getWindow().getDecorView(), R.id.relativeLink);
        PCLinkDialog link = dialog(home, "startDialog", PCLinkDialog.class);
        TextView code = link.getView().findViewById(R.id.textPCLinkedDialogTextCode);
        waitUntil(() -> code.getText().length() > 0);
        // The code shown must equal the VIS_COD_PC that the backend stored for visitor "1".
        assertEquals(backend.find("VISITANTES", "VIS_ID", "1").getString("VIS_COD_PC"), code.getText().toString());

        link.dismiss();
        preferences.setVisitorId("99");
        click(home.getWindow().getDecorView(), R.id.relativeLink);
        home.getSupportFragmentManager().executePendingTransactions();
        // Visitor "99" makes code generation fail; the error toast must show even though the
        // dialog closed before the reply.
        closeBeforeReply((PCLinkDialog) home.getSupportFragmentManager().findFragmentByTag("startDialog"));
        assertEquals("Ocurrió un error al generar el código. Inténtalo de nuevo", toast());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensHome() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Tu visita fue autorizada");
        Robolectric.buildService(FirebaseMessagingServices.class, event).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tu visita fue autorizada", shadowOf(notification).getContentText());
        // The notification's pending intent must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message in a later second gets its own notification, and each one opens home.
        long second = System.currentTimeMillis() / 1000;
        waitUntil(() -> System.currentTimeMillis() / 1000 > second);
        Robolectric.buildService(FirebaseMessagingServices.class, event).create().startCommand(0, 1);
        // Two notifications must now exist. Sending each content intent checks that both are still
        // valid and open home.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        for (Notification each : shadowOf(notifications).getAllNotifications()) {
            each.contentIntent.send();
        }
    }

    @Test
    public void refreshedPushTokenIsSentByTheNextHome() {
        Robolectric.buildService(FirebaseRegistrationTokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // The refresh service must store the current instance token in preferences.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, preferences.getDeviceToken());

        session("1");
        start(MainActivity.class);
        // The next home sends that stored token to the backend record for visitor "1".
        waitUntil(() -> token.equals(backend.find("VISITANTES", "VIS_ID", "1").optString("VIS_TOKEN")));
    }

    private static String visitorName(MainActivity home) {
        return ((TextView) home.findViewById(R.id.textVisitorName)).getText().toString();
    }

    private void offline() {
        // Without an active network, NetworkConnection.isNetworkAvailable returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void unlock(Activity ask, String nip) {
        // The NIP screen reuses the login screen's field and button ids.
        type(ask.getWindow().getDecorView(), R.id.editLoginInsertNIP, nip);
        click(ask.getWindow().getDecorView(), R.id.relativeLoginLogin);
    }

    private static String changeNip(ChangeNIPDialog change, String nip, String newNip, String repeated) {
        submitNip(change, nip, newNip, repeated);
        // Returns the toast produced by this single attempt.
        return toast();
    }

    private static void submitNip(ChangeNIPDialog change, String nip, String newNip, String repeated) {
        type(change.getView(), R.id.editMenuInsertNIP, nip);
        type(change.getView(), R.id.editMenuInsertNewNIP, newNip);
        type(change.getView(), R.id.editMenuInsertRepeatNewNIP, repeated);
        click(change.getView(), R.id.relativeDialogAccept);
    }

    private static TimerTask timerTask(String name) throws Exception {
        // The field names must match AutoLogoutActivity's private fields, and the tasks are read
        // from the application instance.
        Field field = AutoLogoutActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (TimerTask) field.get(RuntimeEnvironment.getApplication());
    }
}
