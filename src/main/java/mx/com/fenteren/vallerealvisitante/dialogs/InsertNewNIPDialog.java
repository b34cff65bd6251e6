/*
 * Registers a new NIP for a visitor: it collects a name and the NIP typed twice, and only when
 * they pass validation does it post them to the backend and move on to the SMS step. The Accept
 * handler parses both NIP fields, then checks the name, the lengths and the match in that order.
 * It copies phone, id and type from the fragment arguments into fields and calls
 * checkingVisitorNIP. That method sends one JSON string with id, phone, name, NIP and type, and
 * its callback reads the same fields back to fill the SMSActivity intent, adding the name. A reply
 * with success false keeps the dialog open with an error.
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
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class InsertNewNIPDialog extends DialogFragment {

    private View rootView;
    private RelativeLayout relativeDialogAccept;
    private String DATA;
    /**
     * There are three inputs: the name, the NIP and its repeat. Only the first NIP field reacts to
     * the keyboard's Done key.
     */
    private EditText editLoginInsertName, editLoginInsertNIP, editLoginReinsertNIP;
    private boolean success;
    private NetworkConnection networkConnection;
    private Intent intent;
    private ProgressDialog progressDialog;
    private long writtenAccessPhone = 0;
    /**
     * Filled by the Accept handler and read later by checkingVisitorNIP and its callback.
     */
    private String nip = "", reNip = "", visitorId = "", visitorName = "";
    private int typeNip = 0, digitsNip = 0, digitsReNip = 0;
    private BackendMethods backendMethods;

    /**
     * Intent and argument keys. VISITORNAME exists only here; the other four match the strings in
     * InsertNIPDialog.
     */
    public static final String VISITORNAME = "sendingVisitorName";
    public static final String VISITORNIP = "sendingVisitorNip";
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String VISITORID = "sendingVisitorId";
    public static final String VISITORTYPE = "sendingVisitorNipType";

    public InsertNewNIPDialog() {
    }

    /**
     * Returns a fragment without arguments; the caller must attach a bundle with VISITORPHONE,
     * VISITORID and VISITORTYPE before Accept is tapped.
     */
    public InsertNewNIPDialog newInstance() {
        InsertNewNIPDialog frag = new InsertNewNIPDialog();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflates this dialog's own three-field layout, which DialogFragment then puts inside the
        // dialog from onCreateDialog.
        rootView = inflater.inflate(R.layout.dialog_insert_new_nip,container, false);
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont  = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        editLoginInsertName = rootView.findViewById(R.id.editLoginInsertName);
        editLoginInsertNIP = rootView.findViewById(R.id.editLoginInsertNIP);
        editLoginReinsertNIP = rootView.findViewById(R.id.editLoginReinsertNIP);
        TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = rootView.findViewById(R.id.textDialogCancel);

        editLoginInsertName.setTypeface(valleRealFont);
        editLoginInsertNIP.setTypeface(valleRealFont);
        editLoginReinsertNIP.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        // The keyboard opens together with the dialog, because the dialog is created before this
        // view.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        relativeDialogAccept = rootView.findViewById(R.id.relativeDialogAccept);

        // Done in the first NIP field submits the form as if Accept were tapped. The name and
        // repeat fields have no such listener.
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
                // Connectivity is checked first on each tap, so offline nothing is parsed or sent.
                networkConnection = new NetworkConnection(getContext());
                if(!networkConnection.isNetworkAvailable()){
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                else {
                    try {

                        visitorName = editLoginInsertName.getText().toString();

                        // Both fields are parsed before any other check. An empty, non-numeric or
                        // out-of-int-range value in either field therefore gives "all fields
                        // required", even when the name is also empty.
                        digitsNip = Integer.valueOf(editLoginInsertNIP.getText().toString());
                        nip = editLoginInsertNIP.getText().toString();

                        digitsReNip = Integer.valueOf((editLoginReinsertNIP.getText().toString()));
                        reNip = editLoginReinsertNIP.getText().toString();

                        // Only the empty string counts as a missing name. The checks run as name,
                        // then lengths, then match: name "Ana", NIP "1234" and repeat "1243" pass
                        // the first two and stop at the mismatch.
                        if(!visitorName.equals("")) {
                            // Either field under four characters is refused, so "1234" against
                            // "123" shows the length message and never reaches the match check.
                            if (nip.length() < 4 || reNip.length() < 4) {
                                Toast.makeText(getContext(), "El NIP debe de tener cuatro dígitos", Toast.LENGTH_SHORT).show();
                            } else {
                                // The texts are compared, as nip, the text of the first field,
                                // is what gets sent.
                                if (!nip.equals(reNip)) {
                                    Toast.makeText(getContext(), "El NIP no coincide", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The 50 ms vibration comes only after every check has passed.
                                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrator.vibrate(50);
                                    // These reads need an arguments bundle. A missing key keeps
                                    // the field's current value, which is 0 or empty on the first
                                    // submit.
                                    writtenAccessPhone = getArguments().getLong(VISITORPHONE, writtenAccessPhone);
                                    visitorId = getArguments().getString(VISITORID, visitorId);
                                    typeNip = getArguments().getInt(VISITORTYPE, typeNip);
                                    checkingVisitorNIP();
                                }
                            }
                        }
                        else{
                            Toast.makeText(getContext(), "Todos los campos son requeridos", Toast.LENGTH_SHORT).show();
                        }
                    }catch (NumberFormatException e){
                        Toast.makeText(getContext(), "Todos los campos son requeridos", Toast.LENGTH_SHORT).show();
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

    private void checkingVisitorNIP(){
        // The progress dialog stays visible until a callback path below dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // The name is free text, so it is quoted and escaped as a JSON string
        DATA  = "{\"VIS_ID\":\""+visitorId+"\"," +
                "\"VIS_CELULAR\":\""+writtenAccessPhone+"\"," +
                "\"VIS_NOMBRE\":"+JSONObject.quote(visitorName)+"," +
                "\"VIS_NIP\":\""+nip+"\"," +
                "\"TIPO\":\""+typeNip+"\"}";
        // The JSON above goes out as a single form field named DATA. For a name typed as Ana "B",
        // quote yields "Ana \"B\"". Id, phone, NIP and type are only wrapped in quotes, so phone
        // 5550001111 and type 2 are sent as "5550001111" and "2".
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getContext());

        // Posts to the same backend address that InsertNIPDialog uses; the DATA content, which
        // here includes VIS_NOMBRE, is what differs. The callbacks run on the UI thread, where the
        // handler was created.
        client.post(backendMethods.VisitorNipSmsRequest(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that arrives after the visitor closed this dialog is dropped: the step was
                // left, and the detached fragment has no context.
                if (!isAdded()) {
                    return;
                }
                // Only a 200 reply is parsed. A body without a boolean "success" raises
                // JSONException and shows the database error.
                if(statusCode == HttpURLConnection.HTTP_OK){
                    String response = new String(responseBody);
                    try{
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        progressDialog.dismiss();
                        // On true, all five values are forwarded, the name among them, under the
                        // same keys used for the arguments, and the dialog is then closed.
                        if(success){
                            intent = new Intent(getContext(), SMSActivity.class);
                            intent.putExtra(VISITORPHONE, writtenAccessPhone);
                            intent.putExtra(VISITORID, visitorId);
                            intent.putExtra(VISITORNAME, visitorName);
                            intent.putExtra(VISITORTYPE, typeNip);
                            intent.putExtra(VISITORNIP, nip);
                            startActivity(intent);
                            dismiss();
                        }
                        else{
                            // The dialog stays open with all three fields still filled, so the
                            // visitor can submit again.
                            Toast.makeText(getContext(), "Ocurrió un error al registrar el nuevo NIP. Inténtalo nuevamente", Toast.LENGTH_SHORT).show();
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
        // The dialog has no title bar and is cancelable; the back key closes it without posting
        // anything.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_insert_new_nip);
        return dialog;
    }
}
