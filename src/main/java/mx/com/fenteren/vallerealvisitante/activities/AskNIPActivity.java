/*
 * Holds the app in an inactive state until the visitor re-enters their NIP, after first confirming
 * with the backend that the stored visitor may still sign in on this device. onCreate sets the
 * inactive flag, reads the stored visitor id and device id, and starts the visitor-detail request.
 * That reply either keeps the visitor on this screen or clears login and sends them to
 * LoginActivity. A tap on the login area, or the keyboard Done action, validates the typed NIP
 * locally and posts it with the visitor id; a correct NIP clears the inactive flag and opens
 * MainActivity. Both requests share the visitorId, DATA, success and progressDialog fields, and
 * each request replaces the dialog.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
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

import mx.com.fenteren.vallerealvisitante.MainActivity;
import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.dialogs.RestoreNIPDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AskNIPActivity extends BaseUtility implements View.OnClickListener {

    private RelativeLayout relativeLoginLogin;
    private EditText editLoginInsertNIP;
    private NetworkConnection networkConnection;
    private BackendMethods backendMethods;
    /**
     * visitorId starts from preferences and is replaced by VIS_ID from the detail reply, so the
     * NIP request sends whichever value it holds at that moment; visitorActive keeps VIS_ACTIVO as
     * a string and is compared with "1" and "2".
     */
    private String visitorId = "",visitorActive = "";
    private ProgressDialog progressDialog;
    /**
     * DATA is the JSON text sent as the single form parameter "DATA" by both requests; oldImei is
     * the device id stored locally and imei is the one the backend returns for the visitor.
     */
    private String DATA,nip = "",oldImei = "",imei = "";
    private AppPreferencesManager appPreferencesManager;
    /**
     * Filled only by the parse in onClick, whose exception is the empty or non-numeric check; the
     * parsed number itself is not sent.
     */
    private int digitsNip = 0;
    private Intent intent;
    /**
     * Overwritten by each reply, so it only reflects the most recent response.
     */
    private boolean success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_nip);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        // Set before any request; only a correct NIP in checkingVisitorNIP clears it again.
        appPreferencesManager.setInactive(true);

        visitorId = appPreferencesManager.getVisitorId();
        oldImei = appPreferencesManager.getDeviceImei();

        // Called before the views are bound; the response handlers run after onCreate has
        // returned, so the views exist by then.
        gettingVisitorSession();

        Typeface valleRealFont = Typeface.createFromAsset(getAssets(),
                "HelveticaNeue-Roman_0.otf");

        editLoginInsertNIP = findViewById(R.id.editLoginInsertNIP);
        editLoginInsertNIP.setTypeface(valleRealFont);
        relativeLoginLogin = findViewById(R.id.relativeLoginLogin);
        relativeLoginLogin.setOnClickListener(this);
        findViewById(R.id.textRestoreNIP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RestoreNIPDialog().show(getSupportFragmentManager(), "showDialog");
            }
        });
        // Done is routed through performClick so the keyboard and a tap share the same validation
        // in onClick; other editor actions return false and keep their default handling.
        editLoginInsertNIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    relativeLoginLogin.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void gettingVisitorSession(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient visitorDetail = new AsyncHttpClient();
        // Built by string concatenation, e.g. visitorId "15" gives {"VIS_ID":"15"}.
        DATA = "{\"VIS_ID\":\""+visitorId+"\"}";
        RequestParams params = new RequestParams();
        params.put("DATA",DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        visitorDetail.post(backendMethods.VisitorDetail(),params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is handled; any other success status leaves the dialog showing
                // and the state unchanged.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        // A missing RETURN or VISITANTE key throws JSONException and lands in the
                        // catch branch, which behaves like the error case.
                        JSONObject jsonANSWER = jsonObject.getJSONObject("RETURN");
                        JSONObject confirmingVisitor = jsonANSWER.getJSONObject("VISITANTE");

                        visitorId = confirmingVisitor.getString("VIS_ID");
                        imei = confirmingVisitor.getString("VIS_DISPOSITIVO_ID");
                        visitorActive = confirmingVisitor.getString("VIS_ACTIVO");

                        if (progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }

                        // success with VIS_ACTIVO "1" keeps the visitor here only if the device
                        // ids match; "2" reports an inactive number; any other value, or success
                        // false, reports a load error; every case except a match clears login and
                        // returns to LoginActivity.
                        if (success && visitorActive.equals("1")){
                            // For example, a stored id "A" against a returned "B" means the
                            // account is bound to another device, so login is refused.
                            if (oldImei.equals(imei)){
                                appPreferencesManager.setLogin(true);
                                appPreferencesManager.setVisitorId(visitorId);
                                // Reads the id back from preferences after saving it, so the field
                                // matches what is stored.
                                visitorId = appPreferencesManager.getVisitorId();
                            }else {
                                Toast.makeText(AskNIPActivity.this,"No puedes iniciar sesión con este dispositivo",Toast.LENGTH_LONG).show();
                                appPreferencesManager.setLogin(false);
                                intent = new Intent(AskNIPActivity.this,LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }else if (success && visitorActive.equals("2")){
                            Toast.makeText(AskNIPActivity.this,"Tu número se encuentra inactivo",Toast.LENGTH_LONG).show();
                            appPreferencesManager.setLogin(false);
                            intent = new Intent(AskNIPActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }else {
                            Toast.makeText(AskNIPActivity.this,"Ocurrió un error al cargar los datos. Inicia sesión nuevamente",Toast.LENGTH_LONG).show();
                            appPreferencesManager.setLogin(false);
                            intent = new Intent(AskNIPActivity.this,LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AskNIPActivity.this,"Ocurrió un error al cargar los datos. Inicia sesión nuevamente",Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);
                        intent = new Intent(AskNIPActivity.this,LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a connection failure the visitor stays logged in with the stored id, so the
                // NIP can still be entered.
                Toast.makeText(AskNIPActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                appPreferencesManager.setLogin(true);
                visitorId = appPreferencesManager.getVisitorId();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The network check comes first, so an offline tap shows a toast and never reaches the NIP
        // parsing.
        networkConnection = new NetworkConnection(getApplicationContext());
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        } else {
            try {
                // Parsing rejects empty or non-numeric input via NumberFormatException
                digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                // The raw text, not digitsNip, is what gets sent, so leading zeros survive: "0123"
                // parses to 123 but nip stays "0123".
                nip = editLoginInsertNIP.getText().toString();
                // Only a lower bound is checked: "123" is rejected here, while "12345" is passed
                // on for the server to judge.
                if (nip.length() < 4){
                    Toast.makeText(this, "El NIP debe ser de cuatro dígitos", Toast.LENGTH_SHORT).show();
                }else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // A 50 ms vibration confirms the tap before the request starts.
                    vibrator.vibrate(50);
                    checkingVisitorNIP();
                }
            }catch (NumberFormatException e){
                Toast.makeText(this, "Ingresa tu NIP", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkingVisitorNIP(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient visitorValidateNip = new AsyncHttpClient();
        // For example visitorId "15" and NIP "0123" give {"VIS_ID":"15","VIS_NIP":"0123"}.
        DATA = "{\"VIS_ID\":\""+visitorId+"\",\"VIS_NIP\":\""+nip+"\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        visitorValidateNip.post(backendMethods.VisitorValidateNip(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        progressDialog.dismiss();

                        // On success the screen finishes after starting MainActivity, so back does
                        // not return to the NIP prompt.
                        if (success){
                            appPreferencesManager.setInactive(false);
                            intent = new Intent(AskNIPActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                            appPreferencesManager.setInactive(false);
                        }else {
                            // A wrong NIP leaves the screen and the typed text as they are, so the
                            // visitor can retry.
                            Toast.makeText(AskNIPActivity.this, "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed is reported to the user the same way as a
                        // wrong NIP.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AskNIPActivity.this, "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(AskNIPActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }
}
