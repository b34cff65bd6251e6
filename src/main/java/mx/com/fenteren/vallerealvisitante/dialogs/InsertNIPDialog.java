/*
 * Asks a visitor for a numeric NIP of at least four digits and checks it with the backend before
 * the SMS step. The Accept area, also reached by the keyboard's Done key, validates the field,
 * copies phone, visitor id and NIP type from the fragment arguments into fields, and then calls
 * checkingVisitorNIPForSMS to post them with the NIP as one JSON string. Those fields are shared
 * state: the click handler fills them and the response callback reads them back to build the
 * intent. A reply with success true opens SMSActivity with the same four values and closes the
 * dialog; false shows a wrong-NIP message and keeps it open.
 */
package mx.com.fenteren.vallerealvisitante.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.activities.SMSActivity;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class InsertNIPDialog extends DialogFragment {

    private View rootView;
    private RelativeLayout relativeDialogAccept;
    /**
     * JSON text of the latest request, rebuilt on each submit from the fields below.
     */
    private String DATA;
    private EditText editLoginInsertNIP;
    private boolean success;
    private NetworkConnection networkConnection;
    private AppPreferencesManager appPreferencesManager;
    private Intent intent;
    private ProgressDialog progressDialog;
    private long writtenAccessPhone = 0;
    private String nip = "";
    private String visitorId = "";
    private int typeNip = 0;
    private int digitsNip = 0;
    private BackendMethods backendMethods;

    /**
     * Keys shared by the arguments this dialog reads and the extras it puts on the SMSActivity
     * intent; the same strings appear in InsertNewNIPDialog.
     */
    public static final String VISITORNIP = "sendingVisitorNip";
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String VISITORID = "sendingVisitorId";
    public static final String VISITORTYPE = "sendingVisitorNipType";

    public InsertNIPDialog() {
    }

    /**
     * Returns a fresh fragment with no arguments, so the caller still has to attach a bundle
     * holding VISITORPHONE, VISITORID and VISITORTYPE before Accept is tapped.
     */
    public InsertNIPDialog newInstance() {
        InsertNIPDialog frag = new InsertNIPDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // This inflated view is what the visitor sees, because DialogFragment places it into the
        // dialog built in onCreateDialog.
        rootView = inflater.inflate(R.layout.dialog_insert_nip,container, false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont  = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        editLoginInsertNIP = rootView.findViewById(R.id.editLoginInsertNIP);
        TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = rootView.findViewById(R.id.textDialogCancel);


        editLoginInsertNIP.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        // getDialog() is already available here because DialogFragment creates the dialog before
        // this view; the keyboard opens with the dialog so the NIP can be typed at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        relativeDialogAccept = rootView.findViewById(R.id.relativeDialogAccept);

        // Done on the keyboard goes through the same checks as tapping Accept, and returning true
        // consumes the action. The click listener it fires is attached in onViewCreated, which
        // runs before the visitor can type.
        editLoginInsertNIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    relativeDialogAccept.performClick();
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        relativeDialogAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each tap, before any parsing, so nothing is validated
                // or sent while offline.
                networkConnection = new NetworkConnection(getContext());
                if(!networkConnection.isNetworkAvailable()){
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // Parsing serves as the numeric check: empty text, letters or a value
                        // beyond int range throw NumberFormatException and end in the catch below.
                        // The text, not the parsed int, is what gets sent, so "0042" goes out with
                        // its zeros.
                        digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                        nip = editLoginInsertNIP.getText().toString();
                        // Length is counted on the text: "123" is refused, while "0123" and
                        // "12345" pass.
                        if(nip.length() < 4){
                            Toast.makeText(getContext(), "El NIP debe ser de cuatro dígitos", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The 50 ms vibration is given only once the input has passed both
                            // checks.
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            appPreferencesManager = new AppPreferencesManager(getContext());
                            // These reads need an arguments bundle on the fragment. An absent key
                            // falls back to the field's current value: 0 or empty on the first
                            // submit, or the value from an earlier submit.
                            writtenAccessPhone = getArguments().getLong(VISITORPHONE, writtenAccessPhone);
                            visitorId = getArguments().getString(VISITORID, visitorId);
                            typeNip = getArguments().getInt(VISITORTYPE, typeNip);
                            checkingVisitorNIPForSMS();
                        }
                    }catch (NumberFormatException e){
                        Toast.makeText(getContext(), "Ingresa tu NIP", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //Cancelar el dialog
        RelativeLayout relativeCancel = rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                dismiss();
            }
        });
    }

    private void checkingVisitorNIPForSMS(){
        // The progress dialog stays up until one of the callback paths below dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // Built by concatenation. For example, id "7", phone 5550001111, NIP "1234" and type 1
        // give {"VIS_ID":"7","VIS_CELULAR":"5550001111","VIS_NIP":"1234","TIPO":"1"}, so every
        // value, the numbers included, goes out as a JSON string.
        DATA  = "{\"VIS_ID\":\""+visitorId+"\"," +
                "\"VIS_CELULAR\":\""+writtenAccessPhone+"\"," +
                "\"VIS_NIP\":\""+nip+"\"," +
                "\"TIPO\":\""+typeNip+"\"}";
        RequestParams params = new RequestParams();
        // The whole JSON travels as one form field named DATA.
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getContext());

        // The handler is created on the UI thread, so AsyncHttpClient runs its callbacks there,
        // and they may touch dialogs and show toasts.
        client.post(backendMethods.VisitorNipSmsRequest(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that arrives after the visitor closed this dialog is dropped: the step was
                // left, and the detached fragment has no context.
                if (!isAdded()) {
                    return;
                }
                // Only a 200 reply is read. Its body must be a JSON object whose "success" is a
                // boolean; otherwise the JSONException branch reports a database error.
                if(statusCode == HttpURLConnection.HTTP_OK){
                    String response = new String(responseBody);
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        progressDialog.dismiss();
                        // On true, the values that were just sent are forwarded under the argument
                        // keys, and the dialog is dismissed after the activity is started.
                        if(success){
                            intent = new Intent(getContext(), SMSActivity.class);
                            intent.putExtra(VISITORPHONE, writtenAccessPhone);
                            intent.putExtra(VISITORID, visitorId);
                            intent.putExtra(VISITORTYPE, typeNip);
                            intent.putExtra(VISITORNIP, nip);
                            startActivity(intent);
                            dismiss();
                        }
                        else{
                            // The dialog stays open with the typed NIP still in the field, so the
                            // visitor can correct it and retry.
                            Toast.makeText(getContext(), "El NIP es incorrecto", Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Ocurrió un error en la base de datos. Inténtalo más tarde", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded()) {
                    return;
                }
                Toast.makeText(getContext(),R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has no title bar and is cancelable, so the back key closes it without sending
        // anything.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_insert_nip);
        return dialog;
    }
}
