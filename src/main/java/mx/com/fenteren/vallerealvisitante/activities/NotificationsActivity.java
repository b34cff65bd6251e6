/*
 * Lists the signed-in visitor's access permissions. onCreate wires the four menu controls and
 * reads the visitor id from AppPreferencesManager, then getNotifications posts that id to the
 * backend. Each entry in the response's VISITANTES array is copied into four parallel lists that
 * share one index: id, name, active flag and end date. NotificationsAdapter renders these lists,
 * and the item click listener reads them to report whether a permission is permanent, expiring or
 * inactive. The menu handlers either restart this activity or start another screen and finish this
 * one.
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
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu clicks land in onClick, which dispatches by view id.
 */
public class NotificationsActivity extends BaseUtility implements View.OnClickListener {

    private BackendMethods backendMethods;

    /**
     * active is a shared scratch value. getView and the item click listener each overwrite it with
     * the flag of the row they are handling.
     */
    private String visitorId = "", DATA = "", active;

    private boolean success;

    private ProgressDialog progressDialog;

    private RelativeLayout relativeTitles, relativeNoNotificationsMessage;

    private NotificationsAdapter notificationsAdapter;

    private AlphaInAnimationAdapter animationAdapter;

    private NetworkConnection networkConnection;

    private ListView listView;

    private AppPreferencesManager appPreferencesManager;

    private ViewGroup viewGroup;

    /**
     * These are raw lists of strings filled in response order, so index i in every list refers to
     * the same permission. They are cleared together and appended together so the rows stay
     * aligned.
     */
    ArrayList arrayNotificationId = new ArrayList(), arraySettler = new ArrayList(), arrayActive = new ArrayList(), arrayEndDate = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkConnection = new NetworkConnection(this.getApplicationContext());

        // The missing connection is only reported here; getNotifications still runs, and its
        // onFailure gives its own message.
        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles      = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink          = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR            = findViewById(R.id.relativeQR);

        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);

        //Show or not show titles
        relativeTitles             = findViewById(R.id.relativeTitles);
        relativeNoNotificationsMessage = findViewById(R.id.relativeNoNotificationsMessage);

        listView = findViewById(R.id.listNotifications);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());

        // The id is read once per creation, and the request is sent even when the value is empty.
        visitorId = appPreferencesManager.getVisitorId();

        //Method get notifications
        getNotifications();
    }

    //method that gets all notifications of visitor
    private void getNotifications() {

        // The lists are cleared first so that a reload does not add a second copy of every row.
        arrayNotificationId.clear();
        arraySettler.clear();
        arrayActive.clear();
        arrayEndDate.clear();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // For example, a visitor id of 42 gives {"VIS_PER_VISITANTE_ID":"42"}.
        DATA = "{\"VIS_PER_VISITANTE_ID\":" + "\"" + visitorId + "\"}";

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        // instancing BackendMethods.class
        backendMethods = new BackendMethods(this.getApplicationContext());

        client.post(backendMethods.VisitorGetNotifications(), params,  new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if(statusCode == HttpURLConnection.HTTP_OK) {

                    String response = new String(responseBody);

                    try {

                        // The titles are shown before parsing; the catch and the success-false
                        // branch hide them again and show the empty message instead.
                        relativeTitles.setVisibility(View.VISIBLE);
                        relativeNoNotificationsMessage.setVisibility(View.GONE);

                        JSONObject jsonObject = new JSONObject(response);

                        success = jsonObject.getBoolean("success");

                        JSONObject obj = jsonObject.getJSONObject("RETURN");

                        JSONArray array = obj.getJSONArray("VISITANTES");

                        // Android's getString converts numbers to text, so a numeric active flag
                        // of 1 is stored as "1". If an entry lacks one of the four keys, a
                        // JSONException stops the loop with the lists only partly filled, and the
                        // catch shows the empty message.
                        for(int i = 0; i < array.length(); i++) {
                            arrayNotificationId.add(array.getJSONObject(i).getString("VIS_PER_ID"));
                            arraySettler.add(array.getJSONObject(i).getString("VIS_PER_NOMBRE_PERMISO"));
                            arrayActive.add(array.getJSONObject(i).getString("VIS_PER_ACTIVO"));
                            arrayEndDate.add(array.getJSONObject(i).getString("VIS_PER_FECHA_FIN"));
                        }

                        //Close when finish getting response from webservice
                        progressDialog.dismiss();

                        // The lists are filled before success is read. When success is false they
                        // keep whatever arrived, but no new adapter is installed to show them.
                        if(success) {
                            notificationsAdapter = new NotificationsAdapter(getApplicationContext());

                            //using animation adapter
                            animationAdapter = new AlphaInAnimationAdapter(notificationsAdapter);
                            // The animation wrapper has to know its ListView before it is
                            // installed as the adapter; it fades rows in as they appear.
                            animationAdapter.setAbsListView(listView);
                            listView.setAdapter(animationAdapter);

                            networkConnection = new NetworkConnection(getApplicationContext());
                            // The item click listener is attached only if the network is up at
                            // this moment. Otherwise rows are shown, but tapping them does
                            // nothing.
                            if(!networkConnection.isNetworkAvailable()){
                                Toast.makeText(NotificationsActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                            } else {
                                //Listener for click on a list item
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        String permissionEndDate = arrayEndDate.get(position).toString();

                                        active = arrayActive.get(position).toString();

                                        // The zero date marks a permanent permission. Active "1"
                                        // with the zero date is reported as permanent, active "1"
                                        // with any other end value quotes that value, and any
                                        // other flag is reported as expired or inactive.
                                        if(active.equals("1") && permissionEndDate.equals("0000-00-00 00:00:00")){
                                            Toast.makeText(NotificationsActivity.this, "Tu permiso es permanente", Toast.LENGTH_LONG).show();
                                        } else if(active.equals("1")){
                                            Toast.makeText(NotificationsActivity.this, "Tu permiso vence el " + permissionEndDate, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(NotificationsActivity.this, "Tu permiso se encuentra vencido o inactivo", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                        } else {

                            progressDialog.dismiss();
                            //To show "There are no notifications yet."
                            relativeTitles.setVisibility(View.INVISIBLE);
                            relativeNoNotificationsMessage.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();

                        //To show "There are no notifications yet."
                        relativeTitles.setVisibility(View.INVISIBLE);
                        relativeNoNotificationsMessage.setVisibility(View.VISIBLE);
                    }

                }
            }

            // Any failed request ends here, with the dialog closed and the lists left empty from
            // the clear above.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                //Close when finish getting response from webservice
                progressDialog.dismiss();
                //ERROR
                Toast.makeText(NotificationsActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.relativeNotifications:
                // A reload finishes this activity and starts it again with the same intent, so
                // onCreate runs again and fetches fresh data.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
                break;
            case R.id.relativeVehicles:
                // The target screen is started and this one is finished, so moving through the
                // menu does not pile up activities.
                Intent startActivityVehicles = new Intent(this, VehiclesActivity.class);
                startActivity(startActivityVehicles);
                finish();
                break;
            case R.id.relativeLink:
                networkConnection = new NetworkConnection(getApplicationContext());

                // The PC link dialog opens only when a connection is available.
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;
            case R.id.relativeQR:
                // The QR control opens InvitationsActivity and finishes this screen, just like the
                // vehicles option.
                Intent startActivityInvitations = new Intent(this, InvitationsActivity.class);
                startActivity(startActivityInvitations);
                finish();
                break;

        }
    }

    /**
     * Reads the outer lists directly instead of holding its own data. getCount follows
     * arraySettler, so arrayActive must have at least as many entries for getView to work.
     */
    private class NotificationsAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;
        TextView textSettler, textActive;
        Context context;

        public NotificationsAdapter(Context applicationContext) {
            context = applicationContext;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arraySettler.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a row object; callers get row data from the
            // outer lists by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call rather than reusing convertView, and it is kept
            // in the outer viewGroup field.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_notifications, null);
            textSettler = viewGroup.findViewById(R.id.textNotificationsSettler);
            textActive = viewGroup.findViewById(R.id.textNotificationsActive);

            // The outer active field is reused here as scratch; the item click listener reassigns
            // it before reading, so rendering does not change what a tap reports.
            active = arrayActive.get(position).toString();

            // For example, "0" becomes Borrado, "1" becomes Activo, and any other value such as
            // "2" becomes Inactivo.
            if(active.equals("0")){
                active = "Borrado";
            } else if(active.equals("1")){
                active = "Activo";
            } else {
                active = "Inactivo";
            }

            //picking the correct values according to its position on the list
            textSettler.setText(arraySettler.get(position).toString());
            // The raw flag written here is replaced by the label two lines below, so only the
            // label is shown.
            textActive.setText(arrayActive.get(position).toString());

            //Show "Activo" when the value from database is 1, "Borrado" when it is 0, otherwise "Inactivo"
            textActive.setText(active);

            return viewGroup;
        }
    }

}
