/*
 * Loads the current visitor's vehicles from the backend and lists them, so that tapping one opens
 * QRMessageActivity with that vehicle's id. It also forwards the invitation id and QR type that
 * this screen itself was started with. The response fills four parallel lists in the same order,
 * and the inner adapter reads them by row position. The click handler uses that same position to
 * pick the vehicle id. A bottom bar of four buttons leads to other screens, and three of them also
 * close this one.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import mx.com.fenteren.vallerealvisitante.R;
import mx.com.fenteren.vallerealvisitante.dialogs.NoVehiclesDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowVehicleToGetQRActivity extends BaseUtility implements View.OnClickListener{

    private NetworkConnection networkConnection;
    private AppPreferencesManager appPreferencesManager;
    private BackendMethods backendMethods;
    private ProgressDialog progressDialog;
    private Intent intent;

    private ListView listView;
    private RelativeLayout relativeTitles;

    private ViewGroup viewGroup;
    private AlphaInAnimationAdapter animationAdapter;
    private VehiclesAdapter vehiclesAdapter;

    /**
     * Holds the JSON text sent as the "DATA" form field; it is rebuilt on each getVehicles call.
     */
    private String DATA = "";

    private String visitorId = "";
    private String invitationId = "";

    /**
     * Set from the response's "success" field; it decides whether the list or the no-vehicles
     * dialog is shown.
     */
    private boolean success;
    /**
     * Filled only when a row is tapped, from the extra of the intent that started this activity;
     * it is 0 when that extra is absent.
     */
    private int qrType = 0;
    /**
     * These three keys are used both to read this activity's own intent and to pass the values on
     * to QRMessageActivity.
     */
    public static final String GENERATEQR = "generatingQrType";
    public static final String VEHICLEID = "gettingVehicleId";
    public static final String INVITATIONID = "gettingInvitationId";


    /**
     * Parallel lists: index i of each one describes the same vehicle, and that index is also the
     * ListView row position.
     */
    ArrayList arrayVehicleId = new ArrayList();
    ArrayList arrayLates = new ArrayList();
    ArrayList arrayModel = new ArrayList();
    ArrayList arrayColor = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_vehicle_to_get_qr);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkConnection = new NetworkConnection(getApplicationContext());
        // Only warns; the vehicle request below is still made.
        if(!networkConnection.isNetworkAvailable()){
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }
        Typeface valleRealFont  =Typeface.createFromAsset(getAssets(),"HelveticaNeue-Roman_0.otf");

        TextView textVisitorTitle = findViewById(R.id.textGetVehicleQRTitle);
        textVisitorTitle.setTypeface(valleRealFont);

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR = findViewById(R.id.relativeQR);

        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);

        relativeTitles = findViewById(R.id.relativeTitles);
        listView = findViewById(R.id.listVehicles);

        appPreferencesManager = new AppPreferencesManager(this.getApplicationContext());

        // This visitor id comes from stored preferences and is the only value sent in the request.
        visitorId = appPreferencesManager.getVisitorId();

        getVehicles();
    }

    /**
     * Clears the lists, shows a progress dialog and posts the visitor id; the response handler
     * then fills the lists and either attaches the adapter or shows the no-vehicles dialog.
     */
    private void getVehicles(){
        // Clearing first keeps a repeated call from appending the same vehicles a second time.
        arrayVehicleId.clear();
        arrayLates.clear();
        arrayModel.clear();
        arrayColor.clear();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // For a visitor id of 57, this yields {"VEH_VISITANTE_ID":"57"}.
        DATA = "{" +
                "\"VEH_VISITANTE_ID\":\""+ visitorId +"\"" +
                "}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(this.getApplicationContext());
        // The loopj handler delivers its callbacks to the thread that created it, here the main
        // thread, so the views and dialogs can be touched directly.
        client.post(backendMethods.VisitorGetVehicles(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode == HttpURLConnection.HTTP_OK){
                    String response = new String(responseBody);

                    try {
                        // Made visible before parsing; both the no-success branch and the
                        // parse-error branch hide it again.
                        relativeTitles.setVisibility(View.VISIBLE);

                        JSONObject objects = new JSONObject(response);
                        success = objects.getBoolean("success");
                        // Expects a top-level "success" flag and a RETURN object holding a
                        // VEHICULOS array; if either key is missing, a JSONException is thrown and
                        // the no-vehicles dialog is shown.
                        JSONArray arrayVehicles = objects.getJSONObject("RETURN").getJSONArray("VEHICULOS");

                        // Every vehicle object must carry all four keys; a missing one throws and
                        // ends in the catch block.
                        for(int i = 0; i<arrayVehicles.length(); i++){
                            arrayVehicleId.add(arrayVehicles.getJSONObject(i).getString("VEH_ID"));
                            arrayLates.add(arrayVehicles.getJSONObject(i).getString("VEH_PLACAS"));
                            arrayModel.add(arrayVehicles.getJSONObject(i).getString("VEH_MODELO"));
                            arrayColor.add(arrayVehicles.getJSONObject(i).getString("VEH_COLOR"));
                        }
                        progressDialog.dismiss();

                        // When success is false, any vehicles already parsed stay in the lists but
                        // are never attached to the view.
                        if(success){
                            vehiclesAdapter = new VehiclesAdapter(getApplicationContext());
                            animationAdapter = new AlphaInAnimationAdapter(vehiclesAdapter);
                            animationAdapter.setAbsListView(listView);
                            listView.setAdapter(animationAdapter);

                            // Network availability is checked again here: if it is down, the rows
                            // are shown but no click listener is set, so tapping a row does
                            // nothing.
                            networkConnection = new NetworkConnection(getApplicationContext());
                            if(!networkConnection.isNetworkAvailable()){
                                Toast.makeText(ShowVehicleToGetQRActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                            }else{
                                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The position maps straight to the vehicle id because the
                                        // adapter builds row N from index N of the parallel lists.
                                        String vehicleId = arrayVehicleId.get(position).toString();
                                        // Read at tap time; invitationId becomes null if the
                                        // starting intent had no INVITATIONID extra.
                                        intent = getIntent();
                                        qrType = intent.getIntExtra(GENERATEQR, 0);
                                        invitationId = intent.getStringExtra(INVITATIONID);

                                        // This local intent hides the field of the same name for
                                        // the rest of this method.
                                        Intent intent = new Intent(ShowVehicleToGetQRActivity.this, QRMessageActivity.class);
                                        intent.putExtra(VEHICLEID, vehicleId);
                                        intent.putExtra(INVITATIONID, invitationId);
                                        intent.putExtra(GENERATEQR, qrType);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }else{
                            progressDialog.dismiss();
                            relativeTitles.setVisibility(View.INVISIBLE);
                            NoVehiclesDialog noVehiclesDialog = new NoVehiclesDialog();
                            noVehiclesDialog.show(getSupportFragmentManager(), "showDialog");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        relativeTitles.setVisibility(View.INVISIBLE);
                        NoVehiclesDialog noVehiclesDialog = new NoVehiclesDialog();
                        noVehiclesDialog.show(getSupportFragmentManager(), "showDialog");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // loopj routes both connection errors and responses of status 300 or higher here,
                // so the progress dialog is closed on those paths as well.
                progressDialog.dismiss();
                Toast.makeText(ShowVehicleToGetQRActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The notifications, vehicles and invitations buttons start their screen and finish this one;
     * the link button opens a dialog only when online and keeps this screen open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.relativeNotifications:
                Intent intentNotifications = new Intent(ShowVehicleToGetQRActivity.this, NotificationsActivity.class);
                startActivity(intentNotifications);
                finish();
                break;
            case R.id.relativeVehicles:
                Intent intentVehicles = new Intent(ShowVehicleToGetQRActivity.this, VehiclesActivity.class);
                startActivity(intentVehicles);
                finish();
                break;
            case R.id.relativeLink:
                networkConnection = new NetworkConnection(this.getApplicationContext());
                if(!networkConnection.isNetworkAvailable()){
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                }else{
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;
            case R.id.relativeQR:
                Intent intentQR = new Intent(ShowVehicleToGetQRActivity.this, InvitationsActivity.class);
                startActivity(intentQR);
                finish();
                break;
        }
    }

    /**
     * Reads the outer activity's lists directly, so it shows whatever they hold whenever the list
     * redraws.
     */
    private class VehiclesAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;
        TextView textLates;
        TextView textModel;
        TextView textColor;

        public VehiclesAdapter(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count is taken from arrayLates; the other three lists must have the same
            // size for getView to stay within bounds.
            return arrayLates.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than a vehicle; the click handler looks the data up by
            // position itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, and overwrites the
            // shared view fields each time.
            viewGroup = (ViewGroup)layoutInflater.inflate(R.layout.item_list_vehicle_access, null);
            textLates = viewGroup.findViewById(R.id.textVehiclesLates);
            textModel = viewGroup.findViewById(R.id.textVehiclesModel);
            textColor = viewGroup.findViewById(R.id.textVehiclesColor);

            textLates.setText(arrayLates.get(position).toString());
            textModel.setText(arrayModel.get(position).toString());
            textColor.setText(arrayColor.get(position).toString());

            return viewGroup;
        }
    }
}
