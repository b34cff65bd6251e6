/*
 * Lists the visitor's active invitations and opens QRActivity for the one the user taps.
 * getInvitations posts the visitor id to the backend and keeps only entries marked active, copying
 * their id, name and end date into parallel lists. InvitationsAdapter, wrapped in a fade-in
 * animation adapter, then shows those lists. The four bottom tabs either switch to the
 * notifications or vehicles screen and finish this one, open the link dialog when online, or
 * restart this screen to reload it.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import mx.com.fenteren.vallerealvisitante.dialogs.NoInvitationsDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationsActivity extends BaseUtility implements View.OnClickListener {

    private BackendMethods backendMethods;
    private String DATA = "",visitorId = "";
    private ProgressDialog progressDialog;
    private boolean success;
    private NetworkConnection networkConnection;
    private AppPreferencesManager appPreferencesManager;
    private RelativeLayout relativeTitles;
    private ListView listView;
    private InvitationsAdapter invitationsAdapter;
    private AlphaInAnimationAdapter animationAdapter;
    private ViewGroup viewGroup;
    private Intent intent;
    /**
     * Extra key under which the tapped invitation's id is put into the QRActivity intent.
     */
    public static final String INVITATIONID = "gettingInvitationId";

    /**
     * Parallel lists indexed by list position: index i in arrayNotificationId, arraySettler and
     * arrayEndDate describes the same active invitation, because one loop fills all three
     * together; the raw ArrayList values are read back with toString.
     */
    ArrayList arrayNotificationId = new ArrayList();
    ArrayList arraySettler = new ArrayList();
    ArrayList arrayActive = new ArrayList();
    ArrayList arrayEndDate = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        networkConnection = new NetworkConnection(getApplicationContext());
        // Being offline only shows a warning; the request below is still attempted.
        if (!networkConnection.isNetworkAvailable()){
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR = findViewById(R.id.relativeQR);
        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);
        relativeTitles = findViewById(R.id.relativeTitles);
        listView = findViewById(R.id.listNotifications);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        visitorId = appPreferencesManager.getVisitorId();

        getInvitations();
    }

    private void getInvitations(){
        // Cleared first so a reload replaces the entries instead of appending duplicates after the
        // old rows.
        arrayNotificationId.clear();
        arraySettler.clear();
        arrayActive.clear();
        arrayEndDate.clear();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient visitorGetNotifications = new AsyncHttpClient();
        // For example visitorId "15" gives {"VIS_PER_VISITANTE_ID":"15"}.
        DATA = "{\"VIS_PER_VISITANTE_ID\":\""+visitorId+"\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        visitorGetNotifications.post(backendMethods.VisitorGetNotifications(),params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        // The column titles are shown before parsing and hidden again by the
                        // no-invitations branches.
                        relativeTitles.setVisibility(View.VISIBLE);
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        JSONObject jsonRETURN = jsonObject.getJSONObject("RETURN");
                        JSONArray jsonInvitations = jsonRETURN.getJSONArray("VISITANTES");

                        // Only entries whose VIS_PER_ACTIVO is "1" are kept; entries marked
                        // "1","0","1" yield two rows, positions 0 and 1 mapping to entries 0 and
                        // 2.
                        for (int i = 0; i < jsonInvitations.length(); i++) {
                            if (jsonInvitations.getJSONObject(i).getString("VIS_PER_ACTIVO").toString().equals("1")) {
                                arrayNotificationId.add(jsonInvitations.getJSONObject(i).getString("VIS_PER_ID"));
                                arraySettler.add(jsonInvitations.getJSONObject(i).getString("VIS_PER_NOMBRE_PERMISO"));
                                arrayEndDate.add(jsonInvitations.getJSONObject(i).getString("VIS_PER_FECHA_FIN"));
                            }
                        }
                        progressDialog.dismiss();
                        // success false shows NoInvitationsDialog, while success true with no
                        // active entries shows an empty list because getCount returns 0.
                        if (success){
                            invitationsAdapter = new InvitationsAdapter(getApplicationContext());
                            animationAdapter = new AlphaInAnimationAdapter(invitationsAdapter);
                            // The animation adapter is given its list view before it becomes the
                            // list's adapter.
                            animationAdapter.setAbsListView(listView);
                            listView.setAdapter(animationAdapter);

                            networkConnection = new NetworkConnection(getApplicationContext());
                            // The item click listener is attached only if the network is up at
                            // this moment; otherwise rows stay unclickable until the list is
                            // reloaded.
                            if (!networkConnection.isNetworkAvailable()){
                                Toast.makeText(InvitationsActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                            }else{
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The list position indexes arrayNotificationId directly,
                                        // which holds because the adapter's rows come from the
                                        // same filtered loop in the same order.
                                        String invitationId = arrayNotificationId.get(position).toString();
                                        intent = new Intent(InvitationsActivity.this, QRActivity.class);
                                        intent.putExtra(INVITATIONID, invitationId);
                                        startActivity(intent);

                                    }
                                });
                            }
                        }else {
                            progressDialog.dismiss();
                            relativeTitles.setVisibility(View.INVISIBLE);
                            NoInvitationsDialog noInvitationsDialog = new NoInvitationsDialog();
                            noInvitationsDialog.show(getSupportFragmentManager(),"showDialog");
                        }
                    } catch (JSONException e) {
                        // Missing keys or a malformed reply are shown to the user as having no
                        // invitations.
                        e.printStackTrace();
                        progressDialog.dismiss();
                        relativeTitles.setVisibility(View.INVISIBLE);
                        NoInvitationsDialog noInvitationsDialog = new NoInvitationsDialog();
                        noInvitationsDialog.show(getSupportFragmentManager(),"showDialog");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Connection failures keep the title state and any rows already shown, and only
                // report the error.
                progressDialog.dismiss();
                Toast.makeText(InvitationsActivity.this,R.string.impossible_connect_with_db,Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.relativeNotifications:
                Intent intentNotifications = new Intent(this, NotificationsActivity.class);
                startActivity(intentNotifications);
                finish();
                break;
            case R.id.relativeVehicles:
                Intent intentVehicles = new Intent(this, VehiclesActivity.class);
                startActivity(intentVehicles);
                finish();
                break;
            case R.id.relativeLink:
                networkConnection = new NetworkConnection(getApplicationContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;
            case R.id.relativeQR:
                // Finishing and then relaunching this activity's own intent reruns onCreate and
                // fetches the list anew.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
        }
    }

    /**
     * Reads the activity's parallel lists directly rather than holding its own copy; arraySettler
     * sets the row count.
     */
    private class InvitationsAdapter extends BaseAdapter{

        Context context;
        LayoutInflater layoutInflater;
        TextView textSettler,textEndDate;

        public InvitationsAdapter(Context applicationContext) {
            this.context = applicationContext;
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arraySettler.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the invitation data; callers get data from the
            // activity's lists.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call inflates a new row; the row is also stored in
            // the activity's viewGroup field, which ends up holding the last row built.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_invitations, null);

            textSettler = viewGroup.findViewById(R.id.textInvitationsSettler);
            textEndDate = viewGroup.findViewById(R.id.textInvitationsDate);

            textSettler.setText(arraySettler.get(position).toString());

            // An all-zero end date is shown as "Permanente"; any other value is shown exactly as
            // the backend sent it.
            if (arrayEndDate.get(position).toString().equals("0000-00-00 00:00:00")){
                textEndDate.setText("Permanente");
            }else {
                textEndDate.setText(arrayEndDate.get(position).toString());
            }
            return viewGroup;
        }
    }
}
