/*
 * Collects the SMS verification code a visitor received, checks it against the backend, and on
 * success opens MainActivity with the visitor's data. onCreateView inflates the layout, sets fonts
 * and maps the keyboard Done action to the accept button; onViewCreated wires accept and cancel.
 * Accept checks connectivity and the typed code, reads the phone from the fragment arguments and
 * calls checkingVisitorLogin, which posts code and phone and handles the reply asynchronously. The
 * typed code, the phone and the parsed visitor fields live in instance fields shared by the click
 * handler and the HTTP callbacks.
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

import java.net.HttpURLConnection;

import mx.com.fenteren.vallerealvisitante.MainActivity;
import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeDialog extends DialogFragment {
    /**
     * Keys shared by the fragment arguments and the Intent extras sent to MainActivity:
     * VISITORPHONE travels as a long, VISITORID and VISITORNAME as strings, SHOWLINKEDDIALOG as an
     * int.
     */
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String VISITORNAME = "sendingVisitorName";
    public static final String VISITORID = "sendingVisitorId";
    public static final String SHOWLINKEDDIALOG = "linkedDialog";

    private ProgressDialog progressDialog;
    private TextView textDialogAccept;
    private RelativeLayout relativeDialogAccept;
    private EditText editLoginVerificationCode;

    private String DATA;
    private boolean success;

    /**
     * Holds the code parsed as an int, used only to reject text that is not a whole number;
     * writtenCode keeps the exact text, so leading zeros as in "0123" are sent unchanged.
     */
    private int writtenDigitsCode = 0;
    /**
     * Zero until accept reads it from the arguments; after a successful reply it is overwritten
     * with the phone the server returns.
     */
    private long writtenAccessPhone = 0L;
    private String writtenCode = "";

    private String visitorId = "";
    private String visitorName = "";

    private View rootView;

    private BackendMethods backendMethods;

    NetworkConnection networkConnection;

    public VerificationCodeDialog(){

    }

    /**
     * Returns a dialog with no arguments; a Bundle holding VISITORPHONE must be attached with
     * setArguments before accept is pressed, because the click handler reads getArguments().
     */
    public VerificationCodeDialog newInstance() {
        VerificationCodeDialog verificationCodeDialog = new VerificationCodeDialog();

        return  verificationCodeDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_verification_code, container, false);

        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset( getContext().getAssets(), "Roboto-Medium.ttf");

        editLoginVerificationCode = rootView.findViewById(R.id.editLoginVerificationCode);
        textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = rootView.findViewById(R.id.textDialogCancel);

        editLoginVerificationCode.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        //To get the focus, and put the cursor in the verification code EditText
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        relativeDialogAccept = rootView.findViewById(R.id.relativeDialogAccept);

        //To send the verification code typed on the keyboard
        editLoginVerificationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the keyboard runs the same path as tapping accept; the click listener is
                // attached in onViewCreated, which runs after onCreateView, so it is in place
                // before the user can type. Other actions return false and keep the EditText's
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    relativeDialogAccept.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Inflate the layout for this fragment
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Same view as the relativeDialogAccept field, looked up again from rootView.
        RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Making the phone to vibrate when click on the accept button
                Vibrator vibratorService = ((Vibrator) rootView.getContext().getSystemService( Context.VIBRATOR_SERVICE));
                vibratorService.vibrate(50);

                networkConnection = new NetworkConnection(rootView.getContext().getApplicationContext());

                // Without a network no parsing or request happens; the user only sees a toast and
                // can retry.
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        // Parsing comes first: empty text, non-digits or a value beyond int range
                        // throw NumberFormatException and land in the catch. Only then is the
                        // length checked, so "12" parses but is rejected as short, while "12345"
                        // passes since no upper limit is enforced.
                        writtenDigitsCode = Integer.valueOf(editLoginVerificationCode.getText().toString());
                        writtenCode = editLoginVerificationCode.getText().toString();

                        if (writtenCode.length() < 4) {
                            Toast.makeText(getContext(), "El código debe de tener cuatro dígitos", Toast.LENGTH_SHORT).show();
                        } else {
                            // If VISITORPHONE is missing from the arguments, the current value
                            // (zero on first use) is kept as the default.
                            writtenAccessPhone = getArguments().getLong(VISITORPHONE, writtenAccessPhone);

                            checkingVisitorLogin();
                        }

                    } catch (NumberFormatException nfe) {
                        Toast.makeText(getContext(), "Ingresa el código de verificación", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        RelativeLayout relativeCancel = rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Making the phone to vibrate when click on the cancel button
                Vibrator vibratorService = ((Vibrator) getContext().getSystemService( Context.VIBRATOR_SERVICE));
                // Cancel only vibrates and dismisses; no request is sent.
                vibratorService.vibrate(50);
                dismiss();
            }
        });
    }

    private void checkingVisitorLogin() {
        // Shown before the request; it is dismissed when a 200 reply is parsed or fails to parse,
        // and in onFailure.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // For code "1234" and phone 42 this yields
        // {"VIS_COD_SMS":"1234","VIS_CELULAR":"42","TIPO":"APP"}; the phone is written in decimal
        // inside quotes.
        DATA = "{\"VIS_COD_SMS\":\"" + writtenCode + "\",\"VIS_CELULAR\":\"" + writtenAccessPhone + "\",\"TIPO\":\"APP\"}";

        RequestParams params = new RequestParams();
        // The JSON travels as a single form field named DATA, not as a JSON request body.
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getContext());

        client.post(backendMethods.VisitorLogin(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that arrives after the visitor closed this dialog is dropped: the step was
                // left, and the detached fragment has no context.
                if (!isAdded()) {
                    return;
                }
                // Only an HTTP 200 reply is read, and its bytes are decoded with the platform
                // default charset.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        // Although success was read first, RETURN.VISITANTE and its three fields
                        // are still required: if any is missing, the JSONException branch shows
                        // the same incorrect-code toast as a false success.
                        JSONObject visitorObject = jsonObject.getJSONObject("RETURN").getJSONObject("VISITANTE");
                        visitorId = visitorObject.getString("VIS_ID");
                        visitorName = visitorObject.getString("VIS_NOMBRE");
                        writtenAccessPhone = visitorObject.getLong("VIS_CELULAR");

                        progressDialog.dismiss();

                        // On success a new MainActivity receives the flag 1 plus the visitor's id,
                        // name and the phone as returned by the server; the hosting activity is
                        // then finished and this dialog dismissed.
                        if (success) {
                            int showLinkedDialog = 1;
                            Intent intent = new Intent(rootView.getContext(), MainActivity.class);
                            intent.putExtra(SHOWLINKEDDIALOG, showLinkedDialog);
                            intent.putExtra(VISITORID, visitorId);
                            intent.putExtra(VISITORNAME, visitorName);
                            intent.putExtra(VISITORPHONE, writtenAccessPhone);
                            // The new activity is started before getActivity().finish(), while
                            // this fragment still has its host.
                            startActivity(intent);
                            getActivity().finish();
                            dismiss();
                        } else {
                            Toast.makeText(getContext(), "El código es incorrecto o ha caducado. Inténtalo de nuevo", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "El código es incorrecto o ha caducado. Inténtalo de nuevo", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded()) {
                    return;
                }
                // Network errors and non-2xx statuses reported by the client arrive here.
                Toast.makeText(getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with no title bar; setCancelable(true) lets the back key close it
        // just as the cancel button does.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_verification_code);
        return dialog;
    }
}
