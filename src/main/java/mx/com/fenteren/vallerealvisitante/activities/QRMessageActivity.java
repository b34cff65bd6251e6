/*
 * Confirms and requests a visitor access code: onCreate reads the QR type, vehicle id and
 * invitation id from the intent. Pressing accept while a network is available runs gettingQR,
 * which adds the stored visitor id, posts everything as one JSON string and handles the reply. On
 * success the returned access code goes to GetQRActivity and this screen closes. On a reported
 * failure, two known server messages redirect to other screens, and parse errors or connection
 * failures show a toast. The progress dialog is shown before the post and dismissed on each
 * handled outcome.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;

import mx.com.fenteren.vallerealvisitante.MainActivity;
import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class QRMessageActivity extends BaseUtility implements View.OnClickListener {

    /**
     * Holds the JSON text sent under the "DATA" parameter; it is rebuilt on each request according
     * to qrType.
     */
    private String DATA = "";
    private Intent intent;
    private BackendMethods backendMethods;
    private AppPreferencesManager appPreferencesManager;
    private ProgressDialog progressDialog;
    private NetworkConnection networkConnection;
    private boolean success;
    private int qrType = 0;
    private String invitationId = "";
    private String visitorId = "";
    private String vehicleId = "";
    private String accessCode = "";
    private String errorMessage = "";
    public static final String GENERATEQR = "generatingQrType";
    public static final String INVITATIONID = "gettingInvitationId";
    public static final String VEHICLEID = "gettingVehicleId";
    public static final String VISITORQR = "sendingVisitorQr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_message);

        Toolbar toolbarMessage = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarMessage);

        Typeface helveticaNeueFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");

        TextView textQR = findViewById(R.id.textQR);
        TextView textAccept = findViewById(R.id.textAccept);
        TextView textCancel = findViewById(R.id.textCancel);

        textQR.setTypeface(helveticaNeueFont);
        textAccept.setTypeface(helveticaNeueFont);
        textCancel.setTypeface(helveticaNeueFont);

        intent = getIntent();

        // qrType defaults to 0 when the extra is absent, and gettingQR only builds a body for
        // types 1 and 2; vehicleId is null when its extra is missing.
        qrType = intent.getIntExtra(GENERATEQR, 0);
        vehicleId = intent.getStringExtra(VEHICLEID);
        invitationId = intent.getStringExtra(INVITATIONID);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.relativeAccept:

                // Checked on each accept press so that a request is only started while connected.
                networkConnection = new NetworkConnection(this);

                if (networkConnection.isNetworkAvailable()) {
                    gettingQR();
                } else {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.relativeCancel:
                finish();
                break;
        }
    }

    private void gettingQR() {

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());

        // The visitor id comes from stored preferences, not from the intent, so it must have been
        // saved there earlier.
        visitorId = appPreferencesManager.getVisitorId();

        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(); //Createing an object of AsyncHttpClient.

        // Example: visitorId "7", invitationId "15", vehicleId "3" with type 1 gives
        // {"VIS_ID":"7","VIS_PER_ID":"15","VIS_COD_VEHICULO_ID":"3"}; type 2 drops the vehicle
        // field. For any other type, DATA is left as it was.
        if (qrType == 1) { //Passing credentials of the visitor that uses app to check who is that visitor.
            DATA = "{\"VIS_ID\":\"" + visitorId + "\",\"VIS_PER_ID\":\"" + invitationId + "\",\"VIS_COD_VEHICULO_ID\":\"" + vehicleId + "\"}";
        } else if (qrType == 2) {
            DATA = "{\"VIS_ID\":\"" + visitorId + "\",\"VIS_PER_ID\":\"" + invitationId + "\"}";
        }

        RequestParams parameters = new RequestParams(); //Creating an object of RequestParams.
        parameters.put("DATA", DATA); //This is to add the visitor credentials into the request parameters.
        Log.e("QR_REQUEST", parameters.toString());

        backendMethods = new BackendMethods(getApplicationContext()); //Creating an object of BackendMethods class to get methods.

        // The handler methods run when the post completes, so they refer to the activity through
        // QRMessageActivity.this and reuse its fields.
        asyncHttpClient.post(backendMethods.VisitorGetQr(), parameters, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response body is parsed.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    Log.e("QR_RESPONSE", response);

                    try {
                        JSONObject jsonObject = new JSONObject(response); //Creating an object of JSONObject.
                        // getBoolean and getJSONObject throw JSONException if "success" or
                        // "RETURN" is missing, which lands in the outer catch and shows the
                        // generic retry toast.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");

                        if (success) {

                            // The success payload sits at RETURN.DATA; only VIS_COD_ACCESO is
                            // passed on to GetQRActivity, while the VIS_ID read here just
                            // overwrites the field.
                            JSONObject jsonData = jsonReturn.getJSONObject("DATA");

                            visitorId = jsonData.getString("VIS_ID");
                            accessCode = jsonData.getString("VIS_COD_ACCESO");

                            intent = new Intent(QRMessageActivity.this, GetQRActivity.class);
                            intent.putExtra(VISITORQR, accessCode);
                            // The dialog is dismissed before finish() so it does not outlive the
                            // activity window.
                            progressDialog.dismiss();
                            startActivity(intent);
                            finish();

                        } else if (!success) {
                            progressDialog.dismiss();
                            try {
                                // On failure the server text sits at RETURN.NOTIFICACIONES.ERROR;
                                // getString returns a JSON array as its text form, brackets and
                                // quotes included.
                                JSONObject jsonNotifications = jsonReturn.getJSONObject("NOTIFICACIONES");
                                errorMessage = jsonNotifications.getString("ERROR");

                                // Both checks are exact string matches against that bracketed
                                // form. The first message sends the user back to
                                // InvitationsActivity, and the second sends them to MainActivity.
                                // Any other message leaves the screen open with the dialog already
                                // dismissed.
                                if (errorMessage.equals("[\"El permiso no tiene vigencia\"]")) {
                                    intent = new Intent(QRMessageActivity.this, InvitationsActivity.class);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(QRMessageActivity.this, "No está permitido tu acceso debido a las características del permiso", Toast.LENGTH_LONG).show();
                                } else if (errorMessage.equals("[\"El visitante ya uso su permiso por ocasión\"]")) {
                                    intent = new Intent(QRMessageActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(QRMessageActivity.this, "Ya haz usado tu permiso por ocasión, vuelve a pedir otro permiso para accesar", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException jsonException) {
                                // Missing NOTIFICACIONES or ERROR keys end here with the generic
                                // retry toast.
                                jsonException.printStackTrace();
                                Toast.makeText(QRMessageActivity.this, "Ocurrió un error al generar el QR. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(QRMessageActivity.this, "Ocurrió un error al generar el QR. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(QRMessageActivity.this, "Ocurrió un error al generar el QR. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Connection problems and error statuses show the database-connection toast and
                // clear the dialog.
                Toast.makeText(QRMessageActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}
