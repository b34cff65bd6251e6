/*
 * Signs a visitor in by phone number. On creation it clears the stored visitor and device values
 * in AppPreferencesManager, then asks for READ_PHONE_STATE so the device IMEI can be read and
 * saved. When the login control is clicked, or Done is pressed on the keyboard, onClick checks
 * connectivity and the typed number, and checkingVisitorPhone posts the number and the IMEI to the
 * backend. The server's MESSAGE decides the next step: InsertNIPDialog for a visitor who already
 * has a NIP, InsertNewNIPDialog for one without, or a toast. The request sends the imei field as
 * it stands at that moment, which is empty until permission has been granted.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.dialogs.InsertNIPDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.InsertNewNIPDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for both the login and the help controls runs through onClick, which branches on
 * the view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private AppPreferencesManager appPreferencesManager;

    private EditText loginPutPhone;
    private TextView textLoginLogin, textLoginHelp;

    /**
     * Holds the number parsed from loginPutPhone in onClick. It is a long so it can go into the
     * request JSON and into the dialog arguments with putLong; parsing drops any leading zeros the
     * user typed.
     */
    private long writtenAccessPhone = 0;

    private String messageNip;

    /**
     * Set to 1 when the server answers EXISTE CON NIP and to 2 for EXISTE SIN NIP, then passed to
     * the chosen dialog under VISITORTYPE.
     */
    private int typeNip = 0;

    private RelativeLayout relativeLoginLogin;

    private NetworkConnection networkConnection;

    private BackendMethods backendMethods;

    private boolean success;

    /**
     * DATA is the JSON text posted to the backend, and digits is the decimal form of
     * writtenAccessPhone used for the length check. imei stays empty until
     * doPermissionGrantedStuffs reads it.
     */
    private String DATA, visitorId, digits = "", imei = "";

    private ProgressDialog progressDialog;

    private Intent intent;

    /**
     * Keys of the Bundle that checkingVisitorPhone hands to InsertNIPDialog or InsertNewNIPDialog.
     */
    public static final String VISITORID    = "sendingVisitorId";
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String VISITORTYPE  = "sendingVisitorNipType";

    //For READ_PHONE_STATE
    private int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Because these values are cleared here, the id, name, phone, IMEI and token of any
        // earlier session are dropped each time this screen is created.
        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        //Init preferences
        appPreferencesManager.setVisitorId("");
        appPreferencesManager.setVisitorName("");
        appPreferencesManager.setVisitorPhone(0);
        appPreferencesManager.setDeviceImei("");
        appPreferencesManager.setDeviceToken("");

        // This must come after the reset above. When permission is already granted the IMEI is
        // saved immediately, and a later reset would erase it.
        getImei();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Typeface vallerealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");

        loginPutPhone      = findViewById(R.id.loginPutPhone);
        textLoginLogin     = findViewById(R.id.textLoginLogin);
        textLoginHelp      = findViewById(R.id.textLoginHelp);

        loginPutPhone.setTypeface(vallerealFont);
        textLoginLogin.setTypeface(vallerealFont);
        textLoginHelp.setTypeface(vallerealFont);

        relativeLoginLogin = findViewById(R.id.relativeLoginLogin);

        //Listener for click done in softkeyboard
        loginPutPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the soft keyboard is turned into a click on the login container, so the
                // keyboard path and a tap share the same validation.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    relativeLoginLogin.performClick();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * When permission is already granted, the IMEI is read at once. Otherwise the permission
     * request starts, and the IMEI only arrives later through onRequestPermissionsResult.
     */
    public void getImei(){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestReadPhoneStatePermission();
        } else {
            doPermissionGrantedStuffs();
        }
    }


    private void requestReadPhoneStatePermission() {
        // When Android reports that the user refused before, a rationale dialog that cannot be
        // cancelled is shown first. The request is made only after its positive button is pressed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            new AlertDialog.Builder(this, R.style.securityDialog)
                    .setIcon(R.drawable.ic_security)
                    .setTitle(getString(R.string.permissionReadPhoneStateTitle))
                    .setMessage(getString(R.string.permissionReadPhoneStateMessage))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                        }
                    })
                    .show();
        } else {
            // Read phone state permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }


    /**
     * Any refusal, including an empty grantResults from an interrupted request, ends in
     * alertPermissionDenied, which closes this screen.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            // Exactly one granted result is required, matching the single permission requested.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPermissionGrantedStuffs();
            } else {
                alertPermissionDenied(getString(R.string.permissionReadPhoneState));
            }
        }
    }


    /**
     * The dialog cannot be cancelled, so its button is the only way out, and that button finishes
     * the activity. Login cannot go on without the permission.
     */
    private void alertPermissionDenied(String msg) {
        new AlertDialog.Builder(this, R.style.securityDialog)
                .setIcon(R.drawable.ic_security)
                .setTitle(getString(R.string.permissionReadPhoneStateTitle))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }


    /**
     * Reads the device id through TelephonyManager. It is kept in the imei field, which the next
     * login request uses, and is also written to preferences.
     */
    public void doPermissionGrantedStuffs() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        imei = tm.getDeviceId();

        appPreferencesManager     = new AppPreferencesManager(getApplicationContext());
        appPreferencesManager.setDeviceImei(imei);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //main option in menu
            case R.id.relativeLoginLogin:
                // Connectivity is checked on every click, so the result reflects the network at
                // the time of the tap.
                networkConnection = new NetworkConnection(this.getApplicationContext());

                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Long.valueOf throws NumberFormatException for an empty field, for text
                        // that is not digits, or for a number too large for a long. The catch
                        // turns each of these into a prompt to type the number.
                        writtenAccessPhone = Long.valueOf(loginPutPhone.getText().toString());

                        // This string is what the length check measures. For example, 5512345678
                        // gives 10 digits and goes on to checkingVisitorPhone, while 0055123456
                        // parses to 55123456, whose 8 digits fail the check and show the
                        // invalid-number toast.
                        digits = Long.toString(writtenAccessPhone);

                        //Phone must be non-zero and have at least 10 digits
                        if (writtenAccessPhone != 0 && digits.length() >= 10) {
                            checkingVisitorPhone();
                        } else {
                            Toast.makeText(this, "El número de celular no es válido", Toast.LENGTH_SHORT).show();
                        }
                        // This break leaves the switch directly. The outer break below is reached
                        // only when there is no network or the text did not parse.
                        break;

                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Ingresa tu número de celular", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            //secondary option in menu
            case R.id.relativeLoginHelp:
                // Help opens on top of this screen without finishing it, so Back returns here.
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows a progress dialog and posts DATA as the single form parameter to the URL from
     * BackendMethods.VisitorValidatePhone. The answer is handled asynchronously in the callbacks
     * below, which dismiss the dialog.
     */
    private void checkingVisitorPhone() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // The values are joined as plain text. For example, phone 5512345678 with IMEI abc gives
        // {"VIS_CELULAR":"5512345678","VIS_DISPOSITIVO_ID":"abc"}.
        DATA = "{\"VIS_CELULAR\":\""
                + writtenAccessPhone + "\""
                + ",\"VIS_DISPOSITIVO_ID\":\"" + imei + "\"}"
                ;

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        // instancing BackendMethods.class
        backendMethods = new BackendMethods(this.getApplicationContext());

        client.post(backendMethods.VisitorValidatePhone(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response body is parsed.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    try {
                        // getBoolean, getJSONObject and getString throw JSONException when a key
                        // is missing or has the wrong type. That sends control to the catch, which
                        // dismisses the progress dialog and shows the same refusal as success
                        // false.
                        JSONObject jsonObject = new JSONObject(response);

                        success    = jsonObject.getBoolean("success");

                        JSONObject obj = jsonObject.getJSONObject("RETURN");

                        messageNip = obj.getString("MESSAGE");
                        visitorId  = obj.getString("VIS_ID");

                        //Close when finish getting response from webservice
                        progressDialog.dismiss();

                        // success decides between refusal and a MESSAGE check. A MESSAGE other
                        // than the three strings handled below shows nothing after the dialog
                        // closes.
                        if(success) {

                            if(visitorId != null && messageNip.equals("EXISTE CON NIP")) {
                                                         //EXISTE CON NIP
                                typeNip = 1;

                                InsertNIPDialog insertNipDialog = new InsertNIPDialog();

                                // The dialog reads the phone, the visitor id and type 1 from these
                                // arguments.
                                Bundle args = new Bundle();
                                //For sending data
                                args.putLong(VISITORPHONE, writtenAccessPhone);
                                args.putString(VISITORID, visitorId);
                                args.putInt(VISITORTYPE, typeNip);
                                insertNipDialog.setArguments(args);

                                insertNipDialog.show(getSupportFragmentManager(), "showDialog");
                            } else if(visitorId != null && messageNip.equals("EXISTE SIN NIP")) {
                                                         //EXISTE SIN NIP
                                typeNip = 2;

                                InsertNewNIPDialog insertNewNipDialog = new InsertNewNIPDialog();

                                // These are the same three arguments as in the branch above; only
                                // the type, 2, and the dialog class differ.
                                Bundle args = new Bundle();
                                //For sending data
                                args.putLong(VISITORPHONE, writtenAccessPhone);
                                args.putString(VISITORID, visitorId);
                                args.putInt(VISITORTYPE, typeNip);
                                insertNewNipDialog.setArguments(args);

                                insertNewNipDialog.show(getSupportFragmentManager(), "showDialog");
                            } else if (visitorId != null && messageNip.equals("NO EXISTE")){
                                // A registered-number check that finds no record is reported only
                                // as a short toast; no dialog opens.
                                Toast.makeText(LoginActivity.this, "El número de celular no está registrado", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // success false means the server will not accept this number for
                            // login.
                            Toast.makeText(LoginActivity.this, "No puedes iniciar sesión con este número de celular", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();

                        Toast.makeText(LoginActivity.this, "No puedes iniciar sesión con este número de celular", Toast.LENGTH_LONG).show();
                    }

                }
            }


            // Network errors, and responses the library treats as failures such as non-2xx codes,
            // end here. The progress dialog is dismissed so the screen can be used again.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Toast.makeText(LoginActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();

                progressDialog.dismiss();
            }

        });
    }
}
