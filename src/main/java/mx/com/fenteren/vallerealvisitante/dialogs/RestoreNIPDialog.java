/*
 * Runs a two-step dialog that asks the backend to reset the visitor's NIP. The first accept hides
 * the intro text and reveals a phone field and a second accept button. The second accept checks
 * the network, parses and validates the phone number, then calls restoreNip. restoreNip posts the
 * stored visitor id and the phone as a JSON string under the "DATA" parameter, and the reply's
 * "success" flag decides the toast and whether the dialog closes. The views are found in
 * onCreateView and onViewCreated and kept in fields, so the click listeners and the async
 * callbacks can reach them later.
 */
package mx.com.fenteren.vallerealvisitante.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreNIPDialog extends DialogFragment {

    private TextView textRestoreText, textRestoreText2, textDialogAccept, textDialogCancel, textDialogAccept2;
    private EditText restorePutPhone;
    private ProgressDialog progressDialog;
    private boolean success;
    private String DATA = "";
    private String visitorId = "";
    private String digits = "";
    /**
     * Holds the parsed phone between the second accept click and restoreNip, which reads it when
     * building the request, so it must be set before restoreNip runs.
     */
    private long writtenAccessPhone = 0;
    private AppPreferencesManager appPreferencesManager;
    private NetworkConnection networkConnection;
    /**
     * The second accept button is assigned in onViewCreated after the first button's listener is
     * registered, but before any click can happen, so that listener always finds it set.
     */
    private RelativeLayout relativeAccept, relativeAccept2;
    private RelativeLayout relativeRestoreText2, relativePutPhone, relativeCancel;
    private View rootView;
    private BackendMethods backendMethods;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    public RestoreNIPDialog newInstance() {
        // Returns a fresh dialog with no arguments, because nothing in this class reads
        // getArguments.
        RestoreNIPDialog restoreNIPDialog = new RestoreNIPDialog();
        return restoreNIPDialog;
    }

    /**
     * Sets the fonts for the dialog screen texts and instance the views
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with the container and without attaching to it; this view, not the layout set
        // in onCreateDialog, is the one the listeners and fields refer to.
        rootView = inflater.inflate(R.layout.dialog_restore_nip, container, false);
        //Fonts
        final Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        final Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        //TextViews
        textRestoreText = rootView.findViewById(R.id.textRestoreText);
        textRestoreText2 = rootView.findViewById(R.id.textRestoreText2);
        textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        textDialogCancel = rootView.findViewById(R.id.textDialogCancel);
        textDialogAccept2 = rootView.findViewById(R.id.textDialogAccept2);
        //Set Typefaces
        textRestoreText.setTypeface(valleRealFont);
        textRestoreText2.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogAccept2.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);
        //Edit texts
        restorePutPhone = rootView.findViewById(R.id.restorePutPhone);
        //Relative layouts
        relativePutPhone = rootView.findViewById(R.id.relativePutPhone);
        // The phone field and the second text block are only looked up here; the first accept
        // click is what makes them visible.
        relativeRestoreText2 = rootView.findViewById(R.id.relativeRestoreText2);
        return rootView;
    }//end of onCreateView

    /**
     * Assigns the actions that will happen when the accept buttons are selected
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Uses rootView rather than the view passed in; both are the view returned by
        // onCreateView.
        super.onViewCreated(view, savedInstanceState);
        //Accept button
        relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Swaps the screens in place: the intro text and first accept are hidden, and the
                // second text, phone field and second accept are shown. Nothing switches them
                // back, so a later visit to this step stays on the phone screen.
                relativeAccept.setVisibility(View.GONE);
                textRestoreText.setVisibility(View.GONE);
                relativeAccept2.setVisibility(View.VISIBLE);
                relativeRestoreText2.setVisibility(View.VISIBLE);
                relativePutPhone.setVisibility(View.VISIBLE);
            }
        });
        //Second accept button
        relativeAccept2 = rootView.findViewById(R.id.relativeDialogAccept2);
        relativeAccept2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Checks the network here so the visitor is told at once, before the number is
                // parsed; restoreNip checks it again before sending.
                networkConnection = new NetworkConnection(getContext());
                //Connection verification
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Long.valueOf throws NumberFormatException for empty text or any
                        // non-digit input, which the catch turns into the "enter your phone"
                        // toast. It also drops leading zeros: "0012345678" becomes 12345678, whose
                        // 8 digits then fail the length check.
                        writtenAccessPhone = Long.valueOf(restorePutPhone.getText().toString());
                        digits = Long.toString(writtenAccessPhone);
                        //Verification if the phone is correct
                        if (writtenAccessPhone == 0 || digits.length() < 10) {
                            Toast.makeText(getContext(), "El número de celular no es válido", Toast.LENGTH_SHORT).show();
                        } else {
                            restoreNip();
                        }//end of phone verification
                    } catch (NumberFormatException e) {
                        Toast.makeText(getContext(), "Ingresa tu número de celular", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        //Cancel button
        relativeCancel = rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Closes without any request, so the stored NIP is left as it is.
                Toast.makeText(getContext(), "NIP no restablecido", Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }//end of onViewCreated

    /**
     * Restore the NIP in case the visitor has forgotten it
     */
    private void restoreNip() {
        // The visitor id comes from preferences at send time, so it reflects whatever was stored
        // when the request is made.
        appPreferencesManager = new AppPreferencesManager(getContext());
        visitorId = appPreferencesManager.getVisitorId();
        networkConnection = new NetworkConnection(getContext());
        //Connection verification
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(getContext(),R.string.without_internet_connection,Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
            // The progress dialog stays up until onSuccess or onFailure dismisses it, and each
            // branch below dismisses it before showing a toast.
            progressDialog.show();
            //Asynchronous HTTP requests
            final AsyncHttpClient client = new AsyncHttpClient();
            //Variable that receives the data that is sent to the Rest service
            DATA = "{\"VIS_ID\":\"" + visitorId + "\",\"VIS_CELULAR\":\"" + writtenAccessPhone + "\"}";
            final RequestParams params = new RequestParams();
            //key + value
            params.put("DATA", DATA);
            //Rest service url
            backendMethods = new BackendMethods(getContext());
            // The request runs asynchronously and returns at once; the handlers below run later,
            // which is why they reach the views through fields and rootView.
            client.post(backendMethods.VisitorRestoreNip(), params, new AsyncHttpResponseHandler() {
                /**
                 * It receives a response of success or error when the method is ended
                 * @param statusCode
                 * @param headers
                 * @param responseBody
                 */
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only an HTTP 200 reply is parsed; the JSON must contain a boolean "success",
                    // or getBoolean throws JSONException.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        final String response = new String(responseBody);
                        JSONObject jsonObject;
                        try {
                            //Gets the JSONObject
                            jsonObject = new JSONObject(response);
                            //Gets the values on the JSONObject
                            success = jsonObject.getBoolean("success");
                            progressDialog.dismiss();
                            // The dialog closes only on success. When the server reports a
                            // failure, the dialog stays on the phone screen so the visitor can
                            // correct the number and press accept again.
                            if (success) {
                                Toast.makeText(rootView.getContext(), "El NIP ha sido restablecido. En breve recibirá un SMS con su nuevo NIP", Toast.LENGTH_LONG).show();
                                dismiss();
                            } else {
                                Toast.makeText(rootView.getContext(), "Ocurrió un error al restablecer el NIP. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is treated like a server failure: the progress
                            // dialog is closed, the same error toast is shown, and the dialog
                            // stays open.
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(rootView.getContext(), "Ocurrió un error al restablecer el NIP. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    }
                }//end of onSuccess

                /**
                 * It receives a response of success or error when the method is ended
                 * @param statusCode
                 * @param headers
                 * @param responseBody
                 * @param error
                 */
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network or HTTP errors close only the progress dialog, so the visitor can
                    // retry from the same screen.
                    progressDialog.dismiss();
                    Toast.makeText(rootView.getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                }//end of onFailure

            });
        }
    }//end of restoreNip

    /**
     * Creates the dialog without a title
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The dialog is built on the hosting activity, without a title, and can be cancelled by
        // back or an outside touch.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // The framework later sets the view returned by onCreateView as this dialog's content,
        // replacing this layout, so the views found in onCreateView are the ones shown.
        dialog.setContentView(R.layout.dialog_restore_nip);
        return dialog;
    }//end of onCreateDialog

}//end of RestoreNIPDialog
