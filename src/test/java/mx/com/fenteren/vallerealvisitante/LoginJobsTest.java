/*
 * Drives the splash and login screens through Robolectric against the backend that AppTestBase
 * starts, checking which screen each step opens, what it sends and which toast it shows.
 * submitPhone and dialogFor type a number into the login screen and wait for the dialog fragment
 * tagged "showDialog". smsScreen chains phone, NIP and the started intent to reach the SMS screen.
 * Several tests close a dialog before its reply arrives and check that the late reply starts
 * nothing. The numbers used must match backend records: 5512345678 with NIP 1234 is visitor "1",
 * and 5587654321 is visitor "2", who starts without a NIP.
 */
package mx.com.fenteren.vallerealvisitante;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mx.com.fenteren.vallerealvisitante.activities.AskNIPActivity;
import mx.com.fenteren.vallerealvisitante.activities.HelpActivity;
import mx.com.fenteren.vallerealvisitante.activities.LoginActivity;
import mx.com.fenteren.vallerealvisitante.activities.SMSActivity;
import mx.com.fenteren.vallerealvisitante.activities.SplashActivity;
import mx.com.fenteren.vallerealvisitante.dialogs.InsertNIPDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.InsertNewNIPDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.VerificationCodeDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login by phone, NIP and SMS code, help. */
public class LoginJobsTest extends AppTestBase {

    /**
     * Three runs: with no session the splash opens login and finishes; with setLogin(true) it
     * opens AskNIPActivity; a splash destroyed before the delay starts nothing.
     */
    @Test
    public void splashOpensLoginAfterFourSecondsOrTheNipScreenWithASession() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idleFor moves the main looper's clock ahead by four seconds, so the splash's delayed
        // work runs without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertStarts(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        preferences.setLogin(true);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertStarts(splash, AskNIPActivity.class);

        // This splash is paused, stopped and destroyed before the four seconds pass, so its
        // delayed work must find the activity gone and start no screen.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        left.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void phoneLoginChecksTheNumberAndSendsTheDeviceIdReadOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set on the telephony shadow. The permission is denied first, so the
        // login screen must request READ_PHONE_STATE when it starts. Granting it and calling
        // onRequestPermissionsResult by hand then mimics the visitor accepting, which is when the
        // id gets read.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});

        submitPhone(login, "");
        assertEquals("Ingresa tu número de celular", toast());
        submitPhone(login, "551234567");
        assertEquals("El número de celular no es válido", toast());
        // Both refusals above happen in the app before any request is sent, because the backend's
        // request list is still empty here.
        assertTrue(backend.requests().isEmpty());
        submitPhone(login, "5500000000");
        assertEquals("El número de celular no está registrado", toast());
        // The request for the unregistered number is the first one sent, so index 0 shows that the
        // device id read after the grant travels as VIS_DISPOSITIVO_ID.
        assertTrue(backend.requests().get(0).contains("\"VIS_DISPOSITIVO_ID\":\"356938035643809\""));

        submitPhone(login, "5512345678");
        // Dismissing frees the "showDialog" tag, so the next lookup waits for the new-NIP dialog
        // instead of finding this one.
        dialog(login, "showDialog", InsertNIPDialog.class).dismiss();
        submitPhone(login, "5587654321");
        InsertNewNIPDialog newNip = dialog(login, "showDialog", InsertNewNIPDialog.class);
        // A visitor without a NIP gets the new-NIP dialog, which carries their id ("2") in its
        // arguments.
        assertEquals("2", newNip.getArguments().getString(LoginActivity.VISITORID));
    }

    @Test
    public void existingNipOpensTheSmsScreenAndAWrongOneIsRefused() {
        InsertNIPDialog nipDialog = dialogFor(start(LoginActivity.class), "5512345678", InsertNIPDialog.class);
        // A wrong NIP leaves the same dialog open, so the correct NIP is typed into it next.
        accept(nipDialog, "9999");
        assertEquals("El NIP es incorrecto", toast());

        accept(nipDialog, "1234");
        Intent sms = started(nipDialog.getActivity());
        assertEquals(SMSActivity.class.getName(), sms.getComponent().getClassName());
        // The extras keep their types: the phone as a long, the id and NIP as strings, and the
        // visitor type as an int. SMSActivity must read them with the matching getters.
        assertEquals(5512345678L, sms.getLongExtra(SMSActivity.VISITORPHONE, 0));
        assertEquals("1", sms.getStringExtra(SMSActivity.VISITORID));
        assertEquals(1, sms.getIntExtra(SMSActivity.VISITORTYPE, 0));
        assertEquals("1234", sms.getStringExtra(SMSActivity.VISITORNIP));
        // Accepting the NIP also makes the backend send an SMS code, which lastSms finds in the
        // backend log.
        assertNotNull(lastSms("5512345678"));

        LoginActivity login = start(LoginActivity.class);
        InsertNIPDialog closed = dialogFor(login, "5512345678", InsertNIPDialog.class);
        accept(closed, "1234");
        // The progress dialog is cancelled and the NIP dialog dismissed before the reply arrives;
        // the late reply must then start no SMS screen.
        closeBeforeReply(closed);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newNipIsStoredWithTheNameAndChecked() throws Exception {
        InsertNewNIPDialog newNip = dialogFor(start(LoginActivity.class), "5587654321", InsertNewNIPDialog.class);
        View root = newNip.getView();
        type(root, R.id.editLoginInsertNIP, "2468");
        type(root, R.id.editLoginReinsertNIP, "2468");
        // The name is still empty here, so the required-fields toast comes first. Then the name is
        // filled and the repeated NIP is made different, to reach the mismatch check.
        click(root, R.id.relativeDialogAccept);
        assertEquals("Todos los campos son requeridos", toast());
        type(root, R.id.editLoginInsertName, "Eva Ruiz");
        type(root, R.id.editLoginReinsertNIP, "2469");
        click(root, R.id.relativeDialogAccept);
        assertEquals("El NIP no coincide", toast());

        type(root, R.id.editLoginReinsertNIP, "2468");
        click(root, R.id.relativeDialogAccept);
        assertEquals(SMSActivity.class.getName(), started(newNip.getActivity()).getComponent().getClassName());
        // After the new-NIP request, the backend record for visitor "2" holds both the typed name
        // and the NIP.
        assertEquals("Eva Ruiz", backend.find("VISITANTES", "VIS_ID", "2").getString("VIS_NOMBRE"));
        assertEquals("2468", backend.find("VISITANTES", "VIS_ID", "2").getString("VIS_NIP"));

        // Clearing VIS_NIP makes visitor "2" look new again, so the next login shows the new-NIP
        // dialog once more.
        backend.find("VISITANTES", "VIS_ID", "2").put("VIS_NIP", "");
        LoginActivity login = start(LoginActivity.class);
        InsertNewNIPDialog closed = dialogFor(login, "5587654321", InsertNewNIPDialog.class);
        type(closed.getView(), R.id.editLoginInsertName, "Eva Ruiz");
        type(closed.getView(), R.id.editLoginInsertNIP, "1357");
        type(closed.getView(), R.id.editLoginReinsertNIP, "1357");
        click(closed.getView(), R.id.relativeDialogAccept);
        closeBeforeReply(closed);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Covers a wrong code in a dialog closed early, a wrong code with a toast, the right code
     * opening home with the visitor's extras, and home showing the linked dialog.
     */
    @Test
    public void smsCodeOpensTheHomeScreenWithTheVisitorAndTheLinkedDialog() throws Exception {
        SMSActivity sms = smsScreen();
        String code = lastSms("5512345678");
        // Chooses a code that cannot be the one sent: if the SMS held "1111" it uses "2222",
        // otherwise "1111".
        String wrongCode = code.equals("1111") ? "2222" : "1111";
        click(sms.getWindow().getDecorView(), R.id.relativeGetCode);
        VerificationCodeDialog closed = dialog(sms, "showDialog", VerificationCodeDialog.class);
        type(closed.getView(), R.id.editLoginVerificationCode, wrongCode);
        click(closed.getView(), R.id.relativeDialogAccept);
        closeBeforeReply(closed);
        // Because the dialog was closed before the reply, the refusal toast must not appear
        // afterwards.
        assertNull(ShadowToast.getLatestToast());

        click(sms.getWindow().getDecorView(), R.id.relativeGetCode);
        VerificationCodeDialog codeDialog = dialog(sms, "showDialog", VerificationCodeDialog.class);
        type(codeDialog.getView(), R.id.editLoginVerificationCode, wrongCode);
        click(codeDialog.getView(), R.id.relativeDialogAccept);
        assertEquals("El código es incorrecto o ha caducado. Inténtalo de nuevo", toast());

        type(codeDialog.getView(), R.id.editLoginVerificationCode, code);
        click(codeDialog.getView(), R.id.relativeDialogAccept);
        Intent home = started(sms);
        assertEquals("1", home.getStringExtra(MainActivity.VISITORID));
        assertEquals("Ana López", home.getStringExtra(MainActivity.VISITORNAME));
        assertEquals(5512345678L, home.getLongExtra(MainActivity.VISITORPHONE, 0));
        // The right code starts MainActivity with the visitor's id, name and phone, and finishes
        // the SMS screen so it cannot be reached by going back.
        assertTrue(sms.isFinishing());

        // Starting home from the intent the SMS screen sent makes it show the linked dialog, and
        // that dialog's accept button dismisses it.
        start(home);
        Dialog linked = ShadowDialog.getLatestDialog();
        assertTrue(linked.isShowing());
        linked.findViewById(R.id.relativeDialogAccept).performClick();
        assertFalse(linked.isShowing());
    }

    @Test
    public void resendMakesANewCode() {
        SMSActivity sms = smsScreen();
        // Counts the log entries first, so the assertion below requires exactly one new SMS entry
        // for the resend.
        int sent = backend.log().size();
        click(sms.getWindow().getDecorView(), R.id.relativeGetAnotherCode);
        assertEquals("Se ha enviado otro código", toast());
        assertEquals(sent + 1, backend.log().size());
        // The resend request is the last one sent and carries TIPO "1".
        assertTrue(backend.requests().get(backend.requests().size() - 1).contains("\"TIPO\":\"1\""));
    }

    @Test
    public void helpEntryOpensTheHelpText() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        click(login.getWindow().getDecorView(), R.id.relativeLoginHelp);
        HelpActivity help = (HelpActivity) start(started(login));
        ViewGroup content = help.findViewById(android.R.id.content);
        // Reads the first child of the content view's first child, so this depends on the help
        // layout keeping its text view in that position; the text must mention both NIP and SMS.
        String text = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("NIP") && text.contains("SMS"));
    }

    private static void submitPhone(LoginActivity login, String phone) {
        type(login.getWindow().getDecorView(), R.id.loginPutPhone, phone);
        click(login.getWindow().getDecorView(), R.id.relativeLoginLogin);
    }

    /**
     * Submits the phone and waits until a fragment of the given type shows under "showDialog".
     */
    private static <T extends DialogFragment> T dialogFor(LoginActivity login, String phone, Class<T> type) {
        submitPhone(login, phone);
        return dialog(login, "showDialog", type);
    }

    private static void accept(InsertNIPDialog nipDialog, String nip) {
        type(nipDialog.getView(), R.id.editLoginInsertNIP, nip);
        click(nipDialog.getView(), R.id.relativeDialogAccept);
    }

    /** The SMS screen, reached by phone and NIP. */
    private SMSActivity smsScreen() {
        InsertNIPDialog nipDialog = dialogFor(start(LoginActivity.class), "5512345678", InsertNIPDialog.class);
        accept(nipDialog, "1234");
        try {
            // start(Intent) resolves the activity class by name; the checked
            // ClassNotFoundException is wrapped so callers need not declare it.
            return (SMSActivity) start(started(nipDialog.getActivity()));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
