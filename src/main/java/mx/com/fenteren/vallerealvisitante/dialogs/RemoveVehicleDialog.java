package mx.com.fenteren.vallerealvisitante.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.IntentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

/**
 * Asks the visitor to confirm, then deletes the vehicle whose id was passed under VEHICLEID. On
 * success it restarts MainActivity as a new task.
 */
public class RemoveVehicleDialog extends DialogFragment {

    /**
     * Argument key the caller must fill through setArguments before accept is tapped;
     * removeVehicle reads the arguments without a null check.
     */
    public static final String VEHICLEID = "gettingVehicleId";
    private boolean success;
    private String DATA = "";
    private String vehicleId = "";
    private ProgressDialog progressDialog;
    private BackendMethods backendMethods;
    private View rootView;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    public static RemoveVehicleDialog newInstance() {
        // Returns a dialog without arguments, so the caller still has to attach the vehicle id.
        RemoveVehicleDialog removeVehicleDialog = new RemoveVehicleDialog();
        return removeVehicleDialog;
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
        // Inflated with a null parent, so the layout_ attributes of the layout's root element are
        // not applied.
        rootView = inflater.inflate(R.layout.dialog_remove_vehicle, null);
        //Fonts
        final Typeface valleRealFont = Typeface.createFromAsset(getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        final Typeface robotFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        //TextViews
        final TextView textRemoveVehicleDialogText = rootView.findViewById(R.id.textRemoveVehicleDialogText);
        final TextView textRemoveVehicleDialogTextName = rootView.findViewById(R.id.textRemoveVehicleDialogTextName);
        final TextView textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        final TextView textDialogCancel = rootView.findViewById(R.id.textDialogCancel);
        //Set typefaces
        textRemoveVehicleDialogText.setTypeface(valleRealFont);
        textRemoveVehicleDialogTextName.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);
        textDialogCancel.setTypeface(robotFont);

        return rootView;
    }//end of onCreateView

    /**
     * Assign the actions for each button contained in the dialog Screen
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Accept button
        final RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // The dialog stays open while deleting and only closes after a successful reply.
                removeVehicle();
            }
        });
        //Cancel button
        final RelativeLayout relativeCancel = rootView.findViewById(R.id.relativeDialogCancel);
        relativeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                dismiss();
            }
        });
    }//end of onViewCreated

    /**
     * Creates the dialog without a title
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_remove_vehicle);
        return dialog;
    }//end of onCreateDialog

    /**
     * It makes a request to the Rest service that receives the vehicle id by delete the vehicle from the database
     */
    public void removeVehicle() {
        //Gets the vehicle id
        final Bundle extras = getArguments();
        // The default is the current field value, initially "". A missing key therefore sends an
        // empty id: {"VEH_ID":""}.
        vehicleId = extras.getString(VEHICLEID, vehicleId);
        final NetworkConnection networkConnection = new NetworkConnection(getContext());
        //Connection verification
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(getContext(),R.string.without_internet_connection,Toast.LENGTH_LONG).show();
        } else {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
            progressDialog.show();
            //Asynchronous HTTP requests
            final AsyncHttpClient client = new AsyncHttpClient();
            //Variable that receives the data that is sent to the Rest service
            DATA = "{\"VEH_ID\":\"" + vehicleId + "\"}";

            final RequestParams params = new RequestParams();
            //key + value
            params.put("DATA", DATA);
            //Rest service url
            backendMethods = new BackendMethods(getContext());
            client.post(backendMethods.VisitorDeleteVehicle(), params, new AsyncHttpResponseHandler() {
                /**
                 * It receives a response of success or error when the method is ended
                 * @param statusCode
                 * @param headers
                 * @param responseBody
                 */
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        final String response = new String(responseBody);
                        JSONObject jsonObject;
                        try {
                            //Gets the JSONObject
                            jsonObject = new JSONObject(response);
                            //Gets the values on the JSONObject
                            success = jsonObject.getBoolean("success");
                            progressDialog.dismiss();
                            if (success) {
                                Toast.makeText(rootView.getContext(), "Vehículo eliminado", Toast.LENGTH_LONG).show();
                                //Restart MainActivity as a new task
                                final Intent intent = new Intent(rootView.getContext(), MainActivity.class);
                                final ComponentName cn = intent.getComponent();
                                // The restart intent carries NEW_TASK and CLEAR_TASK, so the
                                // existing back stack is dropped and MainActivity starts fresh.
                                final Intent mainIntent = IntentCompat.makeRestartActivityTask(cn);
                                // Started through the view's context, which stays valid if the
                                // visitor closed this dialog before the reply: the vehicle is gone.
                                rootView.getContext().startActivity(mainIntent);
                                dismiss();
                            } else {
                                // On a refused delete the dialog stays open so accept can be
                                // tapped again.
                                Toast.makeText(rootView.getContext(), "Ocurrió un error al eliminar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            Toast.makeText(rootView.getContext(), "Ocurrió un error al eliminar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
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
                    // Called for connection errors and for statuses 300 or higher.
                    progressDialog.dismiss();
                    Toast.makeText(rootView.getContext(),R.string.impossible_connect_with_db,Toast.LENGTH_LONG).show();
                }//end of onFailure

            });
        }
    }//end of removeVehicle

}//end of RemoveVehicleDialog
