/*
 * Checks the screens a signed-in visitor uses to get a gate QR: the permission list, the
 * invitation list, the QR menu, vehicle choice, the access-code request and the QR image. Each
 * test first calls session(id), since these screens take the visitor id from preferences. Visitor
 * "1" has permissions and a vehicle in the backend, and visitor "2" has none, which brings up the
 * empty-state views and dialogs. loaded waits for a list's adapter and checks its row count.
 * qrMessage opens QRMessageActivity with a permission id, a QR type and vehicle "1", then presses
 * accept.
 */
package mx.com.fenteren.vallerealvisitante;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mx.com.fenteren.vallerealvisitante.activities.GetQRActivity;
import mx.com.fenteren.vallerealvisitante.activities.InvitationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.NotificationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.QRActivity;
import mx.com.fenteren.vallerealvisitante.activities.QRMessageActivity;
import mx.com.fenteren.vallerealvisitante.activities.ShowVehicleToGetQRActivity;
import mx.com.fenteren.vallerealvisitante.activities.VehiclesActivity;
import mx.com.fenteren.vallerealvisitante.dialogs.NoInvitationsDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.NoVehiclesDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, invitations, QR menu, vehicle choice, access code, QR image. */
public class QRJobsTest extends AppTestBase {

    /**
     * Application context used to build the intents that start screens directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionsListTheirStateAndTellItOnATap() {
        session("1");
        NotificationsActivity permissions = start(NotificationsActivity.class);
        ListView list = loaded(permissions, R.id.listNotifications, 5);
        assertEquals("Carlos Ruiz", rowText(list, 0, R.id.textNotificationsSettler));
        assertEquals("Activo", rowText(list, 0, R.id.textNotificationsActive));
        assertEquals("Inactivo", rowText(list, 3, R.id.textNotificationsActive));
        assertEquals("Borrado", rowText(list, 4, R.id.textNotificationsActive));

        // Row 0 is permanent, row 1 has an expiry, and row 3 is inactive; each tap must show the
        // toast matching that state.
        shadowOf(list).performItemClick(0);
        assertEquals("Tu permiso es permanente", toast());
        shadowOf(list).performItemClick(1);
        assertEquals("Tu permiso vence el 2099-12-31 23:59:59", toast());
        shadowOf(list).performItemClick(3);
        assertEquals("Tu permiso se encuentra vencido o inactivo", toast());

        session("2");
        NotificationsActivity none = start(NotificationsActivity.class);
        // Visitor "2" has no permissions, so the screen shows its empty message. The wait polls
        // the view's visibility because the reply arrives asynchronously.
        waitUntil(() -> none.findViewById(R.id.relativeNoNotificationsMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void invitationsListTheActivePermissionsAndOpenTheQrMenu() {
        session("1");
        InvitationsActivity invitations = start(InvitationsActivity.class);
        // Three rows here, where the permission screen listed five for the same visitor.
        ListView list = loaded(invitations, R.id.listNotifications, 3);
        assertEquals("Permanente", rowText(list, 0, R.id.textInvitationsDate));
        assertEquals("2099-12-31 23:59:59", rowText(list, 1, R.id.textInvitationsDate));
        shadowOf(list).performItemClick(1);
        Intent menu = started(invitations);
        assertEquals(QRActivity.class.getName(), menu.getComponent().getClassName());
        // Tapping row 1 passes that permission's id, "2", to the QR menu as INVITATIONID.
        assertEquals("2", menu.getStringExtra(InvitationsActivity.INVITATIONID));

        session("2");
        InvitationsActivity none = start(InvitationsActivity.class);
        NoInvitationsDialog dialog = dialog(none, "showDialog", NoInvitationsDialog.class);
        click(dialog.getView(), R.id.relativeDialogAccept);
        // With no invitations, accepting NoInvitationsDialog also finishes the invitation screen.
        assertTrue(none.isFinishing());
    }

    @Test
    public void qrMenuOpensTheVehicleOrTheWalkerQr() {
        session("1");
        QRActivity menu = start(QRActivity.class, new Intent(app, QRActivity.class).putExtra(QRActivity.INVITATIONID, "1"));
        click(menu.getWindow().getDecorView(), R.id.linearGetCarQR);
        Intent vehicle = started(menu);
        assertEquals(ShowVehicleToGetQRActivity.class.getName(), vehicle.getComponent().getClassName());
        // The car tile passes GENERATEQR 1 and the walker tile passes 2, and the invitation id
        // goes along to the next screen.
        assertEquals(1, vehicle.getIntExtra(QRActivity.GENERATEQR, 0));
        assertEquals("1", vehicle.getStringExtra(QRActivity.INVITATIONID));
        click(menu.getWindow().getDecorView(), R.id.linearGetWalkerQR);
        Intent walker = started(menu);
        assertEquals(QRMessageActivity.class.getName(), walker.getComponent().getClassName());
        assertEquals(2, walker.getIntExtra(QRActivity.GENERATEQR, 0));
    }

    @Test
    public void vehicleChoiceListsTheVehiclesAndPassesTheChosenOne() {
        session("1");
        Intent intent = new Intent(app, ShowVehicleToGetQRActivity.class).putExtra(QRActivity.INVITATIONID, "1").putExtra(QRActivity.GENERATEQR, 1);
        ShowVehicleToGetQRActivity choice = start(ShowVehicleToGetQRActivity.class, intent);
        ListView list = loaded(choice, R.id.listVehicles, 1);
        assertEquals("ABC1234", rowText(list, 0, R.id.textVehiclesLates));
        assertEquals("Blanco", rowText(list, 0, R.id.textVehiclesColor));
        shadowOf(list).performItemClick(0);
        Intent message = started(choice);
        assertEquals(QRMessageActivity.class.getName(), message.getComponent().getClassName());
        // The chosen vehicle's id, the invitation id and the QR type all travel on to
        // QRMessageActivity.
        assertEquals("1", message.getStringExtra(QRMessageActivity.VEHICLEID));
        assertEquals("1", message.getStringExtra(QRMessageActivity.INVITATIONID));
        assertEquals(1, message.getIntExtra(QRMessageActivity.GENERATEQR, 0));

        session("2");
        // Same intent, but visitor "2" has no vehicles, so NoVehiclesDialog must show.
        dialog(start(ShowVehicleToGetQRActivity.class, intent), "showDialog", NoVehiclesDialog.class);
    }

    @Test
    public void accessCodeOpensTheQrScreen() {
        session("1");
        QRMessageActivity message = qrMessage("1", 1);
        Intent qr = started(message);
        assertEquals(GetQRActivity.class.getName(), qr.getComponent().getClassName());
        assertTrue(qr.getStringExtra(QRMessageActivity.VISITORQR).length() > 0);
        // The last request sent carries the chosen vehicle id, and the reply's code becomes
        // VISITORQR for GetQRActivity.
        assertTrue(backend.requests().get(backend.requests().size() - 1).contains("\"VIS_COD_VEHICULO_ID\":\"1\""));
    }

    @Test
    public void accessCodeRefusalsForAnExpiredOrUsedPermissionAndCancel() {
        session("1");
        // Permission "3" is refused: the screen returns to the invitation list and shows the
        // permission toast.
        QRMessageActivity expired = qrMessage("3", 2);
        assertStarts(expired, InvitationsActivity.class);
        assertEquals("No está permitido tu acceso debido a las características del permiso", toast());

        assertStarts(qrMessage("2", 2), GetQRActivity.class);
        // The order matters here: the first request for permission "2" as a walker yields a QR,
        // and the second is refused and sent home with the already-used toast.
        assertStarts(qrMessage("2", 2), MainActivity.class);
        assertEquals("Ya haz usado tu permiso por ocasión, vuelve a pedir otro permiso para accesar", toast());

        QRMessageActivity cancelled = start(QRMessageActivity.class);
        // Cancel finishes the screen without any accept step.
        click(cancelled.getWindow().getDecorView(), R.id.relativeCancel);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void qrImageDecodesToTheAccessCode() throws Exception {
        session("1");
        GetQRActivity qr = start(GetQRActivity.class, new Intent(app, GetQRActivity.class).putExtra(QRMessageActivity.VISITORQR, "5F3A9C21B7"));
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageQR)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // Decoding the shown bitmap with ZXing's reader must give back the exact text passed in,
        // so the pixel copy in GetQRActivity keeps the matrix readable.
        assertEquals("5F3A9C21B7", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void bottomBarSwitchesScreens() {
        session("1");
        NotificationsActivity permissions = start(NotificationsActivity.class);
        View root = permissions.getWindow().getDecorView();
        click(root, R.id.relativeVehicles);
        assertStarts(permissions, VehiclesActivity.class);
        click(root, R.id.relativeQR);
        assertStarts(permissions, InvitationsActivity.class);
        click(root, R.id.relativeNotifications);
        assertStarts(permissions, NotificationsActivity.class);
        click(root, R.id.relativeLink);
        // The link tile shows PCLinkDialog under the "startDialog" tag, not "showDialog".
        dialog(permissions, "startDialog", PCLinkDialog.class);
    }

    private QRMessageActivity qrMessage(String permission, int type) {
        Intent intent = new Intent(app, QRMessageActivity.class).putExtra(QRMessageActivity.INVITATIONID, permission)
                .putExtra(QRMessageActivity.GENERATEQR, type).putExtra(QRMessageActivity.VEHICLEID, "1");
        QRMessageActivity message = start(QRMessageActivity.class, intent);
        click(message.getWindow().getDecorView(), R.id.relativeAccept);
        return message;
    }

    /**
     * Polls until the activity's reply sets an adapter, then requires the exact number of rows.
     */
    private static ListView loaded(Activity activity, int id, int rows) {
        ListView list = activity.findViewById(id);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }
}
