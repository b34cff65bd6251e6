/*
 * Handles the SMS verification step: onCreate reads the phone number and NIP type from the intent.
 * One button opens VerificationCodeDialog with the phone number as its argument, and the other
 * asks the server to send another code. The resend path reads the visitor id and NIP from the
 * launching intent at click time. It then builds one JSON string with the phone and type, posts it
 * through checkingVisitorSMSCode, and reports the result with a toast while keeping the screen
 * open.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.dialogs.VerificationCodeDialog;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Stays 0 when the launching intent has no phone extra, because getLongExtra falls back to the
     * field's current value.
     */
    private long writtenAccessPhone = 0;
    private Intent intent;
    private BackendMethods backendMethods;
    private ProgressDialog progressDialog;
    private boolean success;
    private String nip = "";
    private String visitorId = "";
    private String visitorName = "";
    /**
     * Follows the same fallback rule: it stays 0 unless VISITORTYPE was supplied.
     */
    private int typeNip = 0;
    private String DATA;
    public static final String VISITORID = "sendingVisitorId";
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String VISITORTYPE = "sendingVisitorNipType";
    public static final String VISITORNAME = "sendingVisitorName";
    public static final String VISITORNIP = "sendingVisitorNip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Typeface helveticaNeueFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");

        TextView textSMS = findViewById(R.id.textSMS);
        TextView textGetCode = findViewById(R.id.textGetCode);
        TextView textGetAnotherCode = findViewById(R.id.textGetAnotherCode);

        textSMS.setTypeface(helveticaNeueFont);
        textGetCode.setTypeface(helveticaNeueFont);
        textGetAnotherCode.setTypeface(helveticaNeueFont);

        intent = getIntent();
        writtenAccessPhone = intent.getLongExtra(VISITORPHONE, writtenAccessPhone);
        typeNip = intent.getIntExtra(VISITORTYPE, typeNip);


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.relativeGetCode:
                VerificationCodeDialog newFragment = new VerificationCodeDialog();

                Bundle arguments = new Bundle();
                // The dialog gets the phone under the same VISITORPHONE key this activity reads,
                // so the dialog must look it up with that key.
                arguments.putLong(VISITORPHONE, writtenAccessPhone);
                newFragment.setArguments(arguments);

                newFragment.show(getSupportFragmentManager(), "showDialog"); //Show the dialogFragment.
                break;
            case R.id.relativeGetAnotherCode:

                NetworkConnection networkConnection = new NetworkConnection(getApplicationContext());

                // Extras are read and the post is sent only with a network; otherwise a short
                // toast appears and nothing is sent.
                if (networkConnection.isNetworkAvailable()) {

                    intent = getIntent();
                    // Visitor id and NIP are read here rather than in onCreate, and missing extras
                    // give null; typeNip is reread with its current value as fallback.
                    visitorId = intent.getStringExtra(VISITORID);
                    nip = intent.getStringExtra(VISITORNIP);
                    typeNip = intent.getIntExtra(VISITORTYPE, typeNip);

                    checkingVisitorSMSCode();
                } else {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void checkingVisitorSMSCode() {

        // A new dialog is created for each request, and the callbacks below dismiss this instance.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(); //Createing an object of AsyncHttpClient.

        // Example: visitorId "7", phone 123, nip "4321", type 1 gives
        // {"VIS_ID":"7","VIS_CELULAR":"123","VIS_NIP":"4321","TIPO":"1"}; concatenation turns the
        // long and the int into text.
        DATA = "{\"VIS_ID\":\"" + visitorId + "\",\"VIS_CELULAR\":\"" + writtenAccessPhone + "\",\"VIS_NIP\":\"" + nip + "\",\"TIPO\":\"" + typeNip + "\"}";

        RequestParams parameters = new RequestParams(); //Creating an object of RequestParams.
        parameters.put("DATA", DATA); //This is to add the visitor credentials into the request parameters.

        backendMethods = new BackendMethods(getApplicationContext()); //Creating an object of BackendMethods class to get methods.

        asyncHttpClient.post(backendMethods.VisitorNipSmsRequest(), parameters, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response body is read.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response); //Creating a jsonObject.
                        success = jsonObject.getBoolean("success");

                        // Dismissed before branching so both outcomes clear it; a JSONException
                        // from getBoolean skips this line, which is why the catch dismisses too.
                        progressDialog.dismiss(); //To dismiss the progressDialog.

                        // In both outcomes the user stays on this screen and can ask for another
                        // code or open the dialog.
                        if (success) { //Success
                            Toast.makeText(SMSActivity.this, "Se ha enviado otro código", Toast.LENGTH_SHORT).show();
                        } else { //No success
                            Toast.makeText(SMSActivity.this, "Ocurrió un error al enviar de nuevo el código de verificación. Inténtalo de nuevo", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) { //The connection is OK with the DB.
                        // Reached when the body is not JSON or lacks a boolean "success", and it
                        // shows the same message as a false result.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(SMSActivity.this, "Ocurrió un error al enviar de nuevo el código de verificación. Inténtalo de nuevo", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) { //There was a problem with the DB's connection.
                // Reached on connection problems or error statuses; the toast is shown first, then
                // the dialog is dismissed.
                Toast.makeText(SMSActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

}
