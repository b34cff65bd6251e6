/*
 * Shows the stored visitor's registered vehicles in a list and links to screens for adding and
 * editing them and to the other sections. onCreate wires the toolbar, the four navigation areas
 * and the add button, reads the visitor id from AppPreferencesManager, then calls getVehicles.
 * getVehicles posts that id to the backend and fills four parallel lists from the JSON reply. The
 * inner VehiclesAdapter renders rows from those lists inside a fade-in adapter, and a row tap
 * sends the matching vehicle id to EditVehicleActivity. An unsuccessful or unparsable reply swaps
 * the titles header for a no-vehicles message.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesActivity extends BaseUtility implements View.OnClickListener{

    private ListView listView;
    private AppPreferencesManager appPreferencesManager;
    private AlphaInAnimationAdapter animationAdapter;
    private ViewGroup viewGroup;
    private ProgressDialog progressDialog;
    private BackendMethods backendMethods;
    /**
     * Parallel lists filled in the same loop pass, so index i in each refers to the same vehicle;
     * for example index 0 holds the first vehicle's id, plates, model and colour. The adapter and
     * the row click handler both index into them by list position.
     */
    ArrayList arrayVehicleId = new ArrayList();
    ArrayList arrayLates = new ArrayList();
    ArrayList arrayModel = new ArrayList();
    ArrayList arrayColor = new ArrayList();
    private VehiclesAdapter vehiclesAdapter;
    private NetworkConnection networkConnection;
    private boolean success;
    private RelativeLayout relativeTitles;
    private RelativeLayout relativeNoVehiclesMessage;
    /**
     * Intent extra key under which the tapped vehicle's id is passed to EditVehicleActivity.
     */
    public static final String VEHICLEID = "gettingVehicleId";

    /**
     * Holds the last JSON request body built by getVehicles.
     */
    private String DATA = "";
    private String visitorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkConnection = new NetworkConnection(getApplicationContext());

        // Only warns; onCreate carries on and getVehicles still sends its request, whose failure
        // is then reported by onFailure.
        if(!networkConnection.isNetworkAvailable() ) {
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }


        FloatingActionButton fab = findViewById(R.id.fab);
        // Opens AddVehicleActivity on top of this screen, which stays on the back stack.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VehiclesActivity.this, AddVehicleActivity.class);
                startActivity(intent);
            }
        });

        //FONTS

        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");


        TextView textVisitorTitle = findViewById(R.id.textVehiclesTitle);

        textVisitorTitle.setTypeface(valleRealFont);

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR = findViewById(R.id.relativeQR);

        // All four navigation areas share onClick, which branches on the view id.
        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);

        relativeTitles = findViewById(R.id.relativeTitles);
        relativeNoVehiclesMessage = findViewById(R.id.relativeNoVehiclesMessage);

        listView = findViewById(R.id.listVehicles);

        appPreferencesManager =  new AppPreferencesManager(getApplicationContext());
        // The visitor id must be read before getVehicles, because it is spliced into the request
        // body.
        visitorId = appPreferencesManager.getVisitorId();

        getVehicles();
    }

    /**
     * Posts the visitor id to the vehicles endpoint and rebuilds the list from the reply. The four
     * lists are cleared first so a repeat call replaces rows instead of appending to them. A
     * progress dialog stays up until the reply is handled.
     */
    private void getVehicles(){
        arrayVehicleId.clear();
        arrayLates.clear();
        arrayModel.clear();
        arrayColor.clear();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // Built by concatenation; for example visitor id 17 gives {"VEH_VISITANTE_ID":"17"}, sent
        // as the form field DATA.
        DATA = "{" +
                "\"VEH_VISITANTE_ID\":\"" + visitorId +
                "\"}";
        RequestParams params = new RequestParams();

        params.put("DATA",DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        asyncHttpClient.post(backendMethods.VisitorGetVehicles(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                // Only HTTP 200 is processed here.
                if (statusCode == HttpURLConnection.HTTP_OK) {


                    String response = new String(responseBody);

                    try {
                        // The header is shown before parsing and hidden again by the no-vehicles
                        // branches below.
                        relativeTitles.setVisibility(View.VISIBLE);
                        relativeNoVehiclesMessage.setVisibility(View.GONE);
                        JSONObject myJson = new JSONObject(response);
                        // Expected shape: a success flag plus RETURN.VEHICULOS, an array of
                        // objects with VEH_ID, VEH_PLACAS, VEH_MODELO and VEH_COLOR; any missing
                        // key throws JSONException and lands in the catch block.
                        success = myJson.getBoolean("success");

                        JSONObject object = myJson.getJSONObject("RETURN");

                        JSONArray jsonArray = object.getJSONArray("VEHICULOS");

                        // The lists are filled before success is checked; when success is false
                        // they hold data but no adapter is attached.
                        for (int i = 0; i < jsonArray.length(); i++){
                            arrayVehicleId.add(jsonArray.getJSONObject(i).getString("VEH_ID"));
                            arrayLates.add(jsonArray.getJSONObject(i).getString("VEH_PLACAS"));
                            arrayModel.add(jsonArray.getJSONObject(i).getString("VEH_MODELO"));
                            arrayColor.add(jsonArray.getJSONObject(i).getString("VEH_COLOR"));
                        }
                        progressDialog.dismiss();
                        if(success){

                            // A fresh adapter per reply; the fade-in wrapper is given the list
                            // view before it is set as the adapter, because the animation adapter
                            // needs that list view.
                            vehiclesAdapter = new VehiclesAdapter(getApplicationContext());
                            animationAdapter = new AlphaInAnimationAdapter(vehiclesAdapter);
                            animationAdapter.setAbsListView(listView);
                            listView.setAdapter(animationAdapter);

                            networkConnection = new NetworkConnection(getApplicationContext());

                            // The row click handler is attached only when the network is available
                            // at this moment; otherwise rows display but taps do nothing.
                            if(!networkConnection.isNetworkAvailable()) {
                                Toast.makeText(VehiclesActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                            }
                            else{
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Position i maps straight to arrayVehicleId because getCount
                                    // uses the size of the parallel plates list.
                                    String vehicleId = arrayVehicleId.get(i).toString();

                                    Intent intent = new Intent(VehiclesActivity.this, EditVehicleActivity.class);
                                    intent.putExtra(VEHICLEID,vehicleId);
                                    startActivity(intent);
                                }
                            });
                            }
                        }
                        else{
                            progressDialog.dismiss();
                            relativeTitles.setVisibility(View.INVISIBLE);
                            relativeNoVehiclesMessage.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException e) {
                        // A malformed reply is handled like an unsuccessful one: the dialog closes
                        // and the no-vehicles message is shown.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        relativeTitles.setVisibility(View.INVISIBLE);
                        relativeNoVehiclesMessage.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,Throwable error) {
                // Network or HTTP error: closes the dialog and reports that the backend could not
                // be reached; the header and message views keep their current states.
                progressDialog.dismiss();
                Toast.makeText(VehiclesActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Navigation handler. Notifications and QR open their screens and finish this one, so back
     * does not return here. The vehicles area restarts this activity with its own intent, which
     * reruns onCreate and reloads the list. The link area opens PCLinkDialog only when a network
     * is available.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.relativeLink:
                networkConnection = new NetworkConnection(getApplicationContext());

                if(!networkConnection.isNetworkAvailable() ) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                    break;
                }

                PCLinkDialog pcLinkDialog = new PCLinkDialog();
                pcLinkDialog.show(getSupportFragmentManager(),"startDialog");
                break;

            case R.id.relativeNotifications:
                intent = new Intent(this,NotificationsActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.relativeVehicles:
                // Calling finish before startActivity still launches the new instance; together
                // they reload this screen.
                intent = getIntent();
                finish();
                startActivity(intent);
                break;

            case R.id.relativeQR:
                intent = new Intent(this,InvitationsActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Row adapter over the activity's parallel lists; each item and its id are just the row
     * position.
     */
    private class VehiclesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;

        public VehiclesAdapter(Context applicationContext) {
            this.context = applicationContext;
            layoutInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() { return arrayLates.size(); }

        @Override
        public Object getItem(int i) { return i; }

        @Override
        public long getItemId(int i) {
            return i;
        }

        TextView textLates,textModel,textColor;

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call without reusing view, and stores it in the activity
            // field viewGroup, which therefore always points at the last row built.
            VehiclesActivity.this.viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_vehicles, null);

            textLates = VehiclesActivity.this.viewGroup.findViewById(R.id.textVehiclesLates);
            textModel = VehiclesActivity.this.viewGroup.findViewById(R.id.textVehiclesModel);
            textColor = VehiclesActivity.this.viewGroup.findViewById(R.id.textVehiclesColor);

            textLates.setText(arrayLates.get(i).toString());
            textModel.setText(arrayModel.get(i).toString());
            textColor.setText(arrayColor.get(i).toString());

            return VehiclesActivity.this.viewGroup;
        }

    }
}
