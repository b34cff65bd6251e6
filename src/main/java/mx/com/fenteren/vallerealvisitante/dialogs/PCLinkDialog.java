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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a PC link code for the stored visitor id as soon as its view exists, then shows the
 * code. When the code is generated it also marks the visitor as logged in.
 */
public class PCLinkDialog extends DialogFragment {

    private TextView textPCLinkedDialogText, textPCLinkedDialogTextCode, textDialogAccept;
    private ProgressDialog progressDialog;
    private boolean success;
    private String DATA;
    private String visitorId = "";
    private String linkPcCode = "";
    private AppPreferencesManager appPreferencesManager;
    private View rootView;
    private BackendMethods backendMethods;

    /**
     * Creates a new instance of the dialog
     *
     * @return
     */
    public PCLinkDialog newInstance() {
        PCLinkDialog pcLinkDialog = new PCLinkDialog();
        return pcLinkDialog;
    }

    /**
     * Set the fonts for the dialog screen texts and instance the views
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the dialog attaches the returned view itself.
        rootView = inflater.inflate(R.layout.dialog_pc_link, container, false);
        //Fonts
        final Typeface valleRealFont = Typeface.createFromAsset(rootView.getContext().getAssets(), "HelveticaNeue-Roman_0.otf");
        final Typeface robotFont = Typeface.createFromAsset(rootView.getContext().getAssets(), "Roboto-Medium.ttf");
        //TextViews
        textPCLinkedDialogText = rootView.findViewById(R.id.textPCLinkedDialogText);
        textPCLinkedDialogTextCode = rootView.findViewById(R.id.textPCLinkedDialogTextCode);
        textDialogAccept = rootView.findViewById(R.id.textDialogAccept);
        //Set typefaces
        textPCLinkedDialogText.setTypeface(valleRealFont);
        textPCLinkedDialogTextCode.setTypeface(valleRealFont);
        textDialogAccept.setTypeface(robotFont);

        return rootView;
    }//end of onCreateView

    /**
     * Get the visitor id from SharedPreferences and it sends it to getPcLink()
     * Assign the actions that will perform when the accept button is selected
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preferences are read here rather than in a constructor because a Context is only
        // available once the fragment is attached.
        appPreferencesManager = new AppPreferencesManager(getContext());
        //Getting data from SharedPreferences
        visitorId = appPreferencesManager.getVisitorId();

        // visitorId must already be loaded, since getPcLink builds the request body from it. The
        // request is sent again each time this view is created.
        getPcLink();

        //Accept button
        final RelativeLayout relativeAccept = rootView.findViewById(R.id.relativeDialogAccept);
        relativeAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // Only the dialog closes; the host activity stays open.
                dismiss();
            }
        });    
    }//end of onViewCreated

    /**
     * It makes a request to the Rest service that receives the visitor id to generate the link code and telling the visitor
     * that he has generated the code
     */
    private void getPcLink() {
        // Shown before the request is sent and dismissed in the callbacks below.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getResources().getString(R.string.loading));
        progressDialog.show();
        //Asynchronous HTTP requests
        final AsyncHttpClient client = new AsyncHttpClient();
        //Variable that receives the data that is sent to the Rest service
        DATA = "{\"VIS_ID\":\"" + visitorId + "\"}";
        final RequestParams params = new RequestParams();
        //key + value
        params.put("DATA", DATA);
        //Rest service url
        backendMethods = new BackendMethods(getContext());
        // The handler is created on the main thread, so the library delivers its callbacks there
        // and they can touch the views directly.
        client.post(backendMethods.VisitorPcCode(), params, new AsyncHttpResponseHandler() {
            /**
             * It receives a response of success or error when the method is ended
             * @param statusCode
             * @param headers
             * @param responseBody
             */
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response is parsed.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    final String response = new String(responseBody);
                    JSONObject jsonObject;
                    try {
                        //Gets the JSONObject
                        jsonObject = new JSONObject(response);
                        //Gets the values on the JSONObject
                        success = jsonObject.getBoolean("success");
                        //Gets the second JSONObject
                        final JSONObject jsonData = jsonObject.getJSONObject("RETURN").getJSONObject("DATA");
                        // Replaces the stored id with the one the server returns.
                        visitorId = jsonData.getString("VIS_ID");
                        linkPcCode = jsonData.getString("VIS_COD_PC");
                        progressDialog.dismiss();
                        //If the code was generated
                        if (success) {
                            // Login is only marked after the server reports the code was
                            // generated.
                            appPreferencesManager.setLogin(true);
                            textPCLinkedDialogTextCode.setText(linkPcCode);
                        } else {
                            Toast.makeText(rootView.getContext(), "Ocurrió un error al generar el código. Inténtalo de nuevo", Toast.LENGTH_LONG).show();
                            dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(rootView.getContext(), "Ocurrió un error al generar el código. Inténtalo de nuevo", Toast.LENGTH_LONG).show();
                        dismiss();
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
                // The library calls this for connection errors and for responses with status 300
                // or higher.
                Toast.makeText(rootView.getContext(), R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                dismiss();
                progressDialog.dismiss();
            }//end of onFailure
        });
    }//end of getPcLink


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
        dialog.setContentView(R.layout.dialog_pc_link);
        return dialog;
    }//end of onCreateDialog

}//end of PCLinkDialog
