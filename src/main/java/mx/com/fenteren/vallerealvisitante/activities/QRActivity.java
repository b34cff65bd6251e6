/*
 * Acts as a menu screen: onCreate reads the invitation id from the launching intent and wires four
 * layouts to the shared onClick. A click either replaces this screen with another activity, opens
 * a link dialog when a network is available, or forwards the invitation id and a QR type to the
 * next screen. The intent and qrType fields are reused across clicks, so each click overwrites
 * whatever the previous one left there.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

public class QRActivity extends BaseUtility implements View.OnClickListener {

    private String invitationId = "";
    private Intent intent;
    private NetworkConnection networkConnection;
    private int qrType = 0;
    /**
     * Extra keys; QRMessageActivity declares the same string values, so the receiving screen reads
     * what is put here.
     */
    public static final String GENERATEQR = "generatingQrType";
    public static final String INVITATIONID = "gettingInvitationId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        Toolbar toolbarMessage = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarMessage);

        intent = getIntent();

        // getStringExtra returns null when the launcher sent no id, and that null is passed on
        // unchanged by the QR cases below.
        invitationId = intent.getStringExtra(INVITATIONID);

        RelativeLayout layoutNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout layoutVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout layoutLink = findViewById(R.id.relativeLink);
        RelativeLayout layoutScanQr = findViewById(R.id.relativeQR);

        layoutNotifications.setOnClickListener(this);
        layoutVehicles.setOnClickListener(this);
        layoutLink.setOnClickListener(this);
        layoutScanQr.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // The navigation cases call finish() after startActivity so this screen leaves the back
        // stack, while the two QR cases keep it so the user can come back here.
        switch (v.getId()) {
            case R.id.relativeNotifications:
                intent = new Intent(this, NotificationsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.relativeVehicles:
                intent = new Intent(this, VehiclesActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.relativeLink:

                // Connectivity is checked at click time rather than in onCreate, so the dialog is
                // offered only if a network is up at that moment.
                networkConnection = new NetworkConnection(getApplicationContext());

                if (networkConnection.isNetworkAvailable()) {

                    PCLinkDialog newFragment = new PCLinkDialog();
                    // Once shown, the dialog is held by the fragment manager under the
                    // "startDialog" tag.
                    newFragment.show(getSupportFragmentManager(), "startDialog");

                } else {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.relativeQR:
                intent = new Intent(this, InvitationsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.linearGetCarQR:
                // Type 1 goes to the vehicle chooser and type 2 goes straight to
                // QRMessageActivity, which uses this number to decide whether the request carries
                // a vehicle id.
                qrType = 1;

                intent = new Intent(this, ShowVehicleToGetQRActivity.class);
                intent.putExtra(INVITATIONID, invitationId);
                intent.putExtra(GENERATEQR, qrType);
                startActivity(intent);
                break;
            case R.id.linearGetWalkerQR:
                qrType = 2;

                intent = new Intent(this, QRMessageActivity.class);
                intent.putExtra(INVITATIONID, invitationId);
                intent.putExtra(GENERATEQR, qrType);
                startActivity(intent);
                break;
        }
    }
}
