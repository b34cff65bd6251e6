/*
 * Dialog that lets the visitor change a numeric NIP by entering the current one and the new one
 * twice. onCreateView inflates the form and reads the visitor id from AppPreferencesManager, and
 * onViewCreated wires Accept and Cancel. Accept checks the network and validates the three fields,
 * then getUpdateNip posts the visitor id with the new and old NIP and acts on the success flag in
 * the reply. Cancel vibrates briefly, reports that nothing changed and closes.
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

public class ChangeNIPDialog extends DialogFragment{

    private View rootView;
    private EditText editMenuInsertNIP;
    private EditText editMenuInsertNewNIP;
    private EditText editMenuInsertRepeatNewNIP;
    private AppPreferencesManager appPreferencesManager;
    private ProgressDialog progressDialog;
    private boolean success;
    private BackendMethods backendMethods;
    private NetworkConnection networkConnection;

    private String DATA = "";
    private String visitorId = "";
    private String actualnip = "";
    private String newNip = "";
    private String repeatNewNip = "";
    /**
     * Parsed integer values of the three fields; they are only written, and the parse serves to
     * reject empty or non-numeric input.
     */
    private int digitsActualNip = 0;
    private int digitsNewNip = 0;
    private int digitsRepeatNewNip = 0;


    /**
     * An instance method, so a caller needs an existing ChangeNIPDialog to get a new one; it
     * passes no arguments.
     */
    public ChangeNIPDialog newInstance() {
        ChangeNIPDialog changeNIPDialog = new ChangeNIPDialog();
        return changeNIPDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; DialogFragment later places this view into the Dialog from
        // onCreateDialog, in place of the layout set there.
        rootView = inflater.inflate(R.layout.dialog_change_nip, null);

        //FONTS
        Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");

        editMenuInsertNIP = rootView.findViewById(R.id.editMenuInsertNIP);
        editMenuInsertNewNIP = rootView.findViewById(R.id.editMenuInsertNewNIP);
        editMenuInsertRepeatNewNIP = rootView.findViewById(R.id.editMenuInsertRepeatNewNIP);

        TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        TextView textDialogCancel = rootView.findViewById(R.id.textDialogCancel);

        editMenuInsertNIP.setTypeface(valleRealFont);
        editMenuInsertNewNIP.setTypeface(valleRealFont);
        editMenuInsertRepeatNewNIP.setTypeface(valleRealFont);

        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        appPreferencesManager =  new AppPreferencesManager(getContext());
        // Read here so that getUpdateNip already has the id at the first Accept tap.
        visitorId = appPreferencesManager.getVisitorId();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkConnection = new NetworkConnection(getContext());

                if(!networkConnection.isNetworkAvailable() ) {
                    Toast.makeText(getContext(), R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }
                else{

                try{
                    // Integer.valueOf throws NumberFormatException on empty or non-digit text,
                    // such as "" or "12a4", which the catch below reports as missing fields. The
                    // raw strings, not these ints, are what get sent, so "0123" keeps its leading
                    // zero.
                    digitsActualNip = Integer.valueOf(editMenuInsertNIP.getText().toString());
                    digitsNewNip = Integer.valueOf(editMenuInsertNewNIP.getText().toString());
                    digitsRepeatNewNip =  Integer.valueOf(editMenuInsertRepeatNewNIP.getText().toString());

                    actualnip =  editMenuInsertNIP.getText().toString();
                    newNip = editMenuInsertNewNIP.getText().toString();
                    repeatNewNip = editMenuInsertRepeatNewNIP.getText().toString();

                    // The checks run in order: the current NIP's length, then both new entries'
                    // lengths, then equality. Only fewer than four characters fails a length
                    // check, so "123" is rejected and "12345" passes.
                    if(actualnip.length()<4){
                        Toast.makeText(getContext(),"El NIP actual debe de tener cuatro dígitos",Toast.LENGTH_SHORT).show();
                    }
                    else if(newNip.length()<4 || repeatNewNip.length()<4) {
                        Toast.makeText(getContext(),"El nuevo NIP debe de tener cuatro dígitos",Toast.LENGTH_SHORT).show();
                    }
                    else if(newNip.equals(repeatNewNip)) {
                        getUpdateNip();
                    }
                    else Toast.makeText(getContext(),"El nuevo NIP no coincide",Toast.LENGTH_SHORT).show();
                }
                catch (NumberFormatException ex){
                    Toast.makeText(getContext(),"Todos los campos son requeridos",Toast.LENGTH_SHORT).show();
                }
                }
            }
        });

        RelativeLayout relativeCancel = rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator =  (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                Toast.makeText(getContext(),"Sin cambios en el NIP",Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

    }

    /**
     * Sends the change request; the JSON body carries VIS_ID, the new NIP as VIS_NIP and the
     * current one as OLD_VIS_NIP, posted as form field DATA.
     */
    private void getUpdateNip(){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            DATA = "{" +
                    "\"VIS_ID\":\"" + visitorId +
                    "\",\"VIS_NIP\":\"" + newNip +
                    "\",\"OLD_VIS_NIP\":\"" + actualnip +
                    "\"}";

        RequestParams params= new RequestParams();

        params.put("DATA",DATA);
        backendMethods = new BackendMethods(getContext());
        asyncHttpClient.post(backendMethods.VisitorUpdateNip(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject myJson = new JSONObject(response);
                        // The reply must contain success and RETURN.VIS_ID; a missing key throws
                        // and is reported as a wrong current NIP, the same message as success
                        // false.
                        success = myJson.getBoolean("success");

                        JSONObject object = myJson.getJSONObject("RETURN");
                        // Replaces the field with the id echoed by the server; it is not written
                        // back to preferences here.
                        visitorId = object.getString("VIS_ID");


                        progressDialog.dismiss();

                        if(success) {
                            // The callback uses rootView's context for vibration and toasts.
                            Vibrator vibrator =  (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            Toast.makeText(rootView.getContext(), "Su NIP ha sido cambiado", Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                        else
                            Toast.makeText(rootView.getContext(), "El NIP actual es incorrecto",Toast.LENGTH_SHORT).show();


                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(rootView.getContext(), "El NIP actual es incorrecto",Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On connection failure the dialog closes along with the progress dialog, so the
                // entered values are discarded.
                Toast.makeText(rootView.getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                dismiss();
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Builds a cancelable Dialog with no title; its content layout is the same one that
     * onCreateView inflates.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialogChangeNIP = new Dialog(getActivity());
        dialogChangeNIP.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogChangeNIP.setCancelable(true);
        dialogChangeNIP.setContentView(R.layout.dialog_change_nip);

        return dialogChangeNIP;
    }
}
