/*
 * Runs the visitor's home screen, choosing in onCreate where the visitor's identity comes from by
 * combining the saved login flag with current network availability: intent extras on a fresh
 * login, a backend refresh for a saved session, or preferences when offline. Both online branches
 * first post the device token through sendTokenDevice, and the saved-session branch then calls
 * gettingVisitorSession, whose asynchronous callbacks overwrite the visitor fields, persist them
 * and update the name label. The shared fields visitorId, deviceToken and imei must be assigned
 * before either request builds its DATA payload. Click handlers open the other screens and
 * dialogs, and logout clears the login flag before returning to the login screen.
 */
package mx.com.fenteren.vallerealvisitante;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;

import mx.com.fenteren.vallerealvisitante.activities.InvitationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.LoginActivity;
import mx.com.fenteren.vallerealvisitante.activities.NotificationsActivity;
import mx.com.fenteren.vallerealvisitante.activities.VehiclesActivity;
import mx.com.fenteren.vallerealvisitante.dialogs.ChangeNIPDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.LinkedDialog;
import mx.com.fenteren.vallerealvisitante.dialogs.PCLinkDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both drawer item selection and view clicks; onClick dispatches only on view id, and
 * onCreate registers this activity solely as the navigation listener, not as a click listener.
 */
public class MainActivity extends BaseUtility
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private NetworkConnection networkConnection;
    private AppPreferencesManager appPreferencesManager;
    private Intent intent;
    private TextView textVisitorName;
    private BackendMethods backendMethods;
    private ProgressDialog progressDialog;
    /**
     * Written by both response handlers from the JSON success field; only gettingVisitorSession
     * branches on it, while sendTokenDevice just stores it here.
     */
    private boolean success;

    /**
     * Each request rebuilds this payload immediately before posting, so it only reflects the
     * request that last assigned it.
     */
    private String DATA = "";
    /**
     * Visitor identity used in request payloads and in the header label; depending on the onCreate
     * branch it is filled from intent extras, preferences or the backend response.
     */
    private long visitorPhone = 0;
    private String visitorId = "", visitorName = "", deviceToken = "", imei = "";
    /**
     * Intent extra keys for handing the visitor identity to this screen; SHOWLINKEDDIALOG carries
     * an int where only 1 opens the linked dialog.
     */
    public static final String VISITORNAME = "sendingVisitorName";
    public static final String VISITORID = "sendingVisitorId";
    public static final String VISITORPHONE = "sendingVisitorPhone";
    public static final String SHOWLINKEDDIALOG = "linkedDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        textVisitorName = findViewById(R.id.textVisitorName);

        appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        networkConnection = new NetworkConnection(getApplicationContext());

        // Fresh login with network: identity is taken from the intent and saved with the login
        // flag set, so later launches take the saved-session branch below.
        if (!appPreferencesManager.isLogin() && networkConnection.isNetworkAvailable()) {
            intent = getIntent();
            visitorId = intent.getStringExtra(VISITORID);
            visitorName = intent.getStringExtra(VISITORNAME);
            // getLongExtra falls back to the current visitorPhone, which is still 0, when the
            // extra is absent.
            visitorPhone = intent.getLongExtra(VISITORPHONE, visitorPhone);
            imei = appPreferencesManager.getDeviceImei();
            deviceToken = appPreferencesManager.getDeviceToken();
            // sendTokenDevice reads visitorId, deviceToken and imei from the fields, so they are
            // assigned first; the post is asynchronous and onCreate continues without waiting.
            sendTokenDevice();

            textVisitorName.setText(visitorName);

            appPreferencesManager.setLogin(true);
            appPreferencesManager.setVisitorId(visitorId);
            appPreferencesManager.setVisitorName(visitorName);
            appPreferencesManager.setVisitorPhone(visitorPhone);
        } else if (appPreferencesManager.isLogin() && networkConnection.isNetworkAvailable()) {
            visitorId = appPreferencesManager.getVisitorId();
            deviceToken = appPreferencesManager.getDeviceToken();
            imei = appPreferencesManager.getDeviceImei();
            sendTokenDevice();
            gettingVisitorSession();
        } else if (appPreferencesManager.isLogin() && !networkConnection.isNetworkAvailable()) {
            Toast.makeText(this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            appPreferencesManager.setLogin(true);

            visitorId = appPreferencesManager.getVisitorId();
            visitorName = appPreferencesManager.getVisitorName();
            visitorPhone = appPreferencesManager.getVisitorPhone();
            deviceToken = appPreferencesManager.getDeviceToken();
            imei = appPreferencesManager.getDeviceImei();

            textVisitorName.setText(visitorName);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The linked-dialog flag is read whichever branch ran above; a missing extra defaults to 0
        // and skips the dialog.
        intent = getIntent();
        int showLinkedDialog = intent.getIntExtra(SHOWLINKEDDIALOG, 0);
        if (showLinkedDialog == 1)
        {
            LinkedDialog linkedDialog = new LinkedDialog();
            linkedDialog.showDialog(this);

            // Showing the linked dialog also clears the inactive flag in preferences.
            appPreferencesManager.setInactive(false);
        }
    }

    /**
     * Registers this device for notifications by posting visitor id, platform, token and device id
     * as one JSON string in the DATA form field. The values are concatenated as is, e.g. id "12",
     * token "abc", imei "99" gives
     * {"VIS_ID":"12","VIS_TIPO_DISPOSITIVO":"ANDROID","VIS_TOKEN":"abc","VIS_DISPOSITIVO_ID":"99"}.
     */
    private void sendTokenDevice()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        DATA = "{\"VIS_ID\":\"" + visitorId + "\",\"VIS_TIPO_DISPOSITIVO\":\"ANDROID\",\"VIS_TOKEN\":\"" + deviceToken + "\",\"VIS_DISPOSITIVO_ID\":\"" + imei +"\"}";

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.VisitorEditVisitor(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only a 200 body is parsed; other codes reaching onSuccess are ignored. A body
                // that is not JSON or lacks success shows the notification-setup toast.
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        success = jsonObject.getBoolean("success");

                    } catch (JSONException e) {
                        e.printStackTrace();

                        Toast.makeText(MainActivity.this, "Error al configurar las notificaciones", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A transport failure only shows a toast; login state and fields are left
                // unchanged.
                Toast.makeText(MainActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the visitor record for visitorId while a progress dialog covers the screen, and on
     * success replaces both the in-memory and stored identity with the server's values. A parse
     * failure or success=false logs the visitor out and opens LoginActivity, while a network
     * failure keeps the saved session.
     */
    private void gettingVisitorSession()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // For visitorId "12" the payload is {"VIS_ID":"12"}.
        DATA = "{\"VIS_ID\":\"" + visitorId + "\"}";

        RequestParams params = new RequestParams();
        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.VisitorDetail(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        // The nested RETURN.VISITANTE object is read before success is checked, so
                        // a response with success=false and no visitor object ends in the
                        // JSONException handler, which logs out in the same way.
                        JSONObject objectVisitor = jsonObject.getJSONObject("RETURN").getJSONObject("VISITANTE");
                        visitorId = objectVisitor.getString("VIS_ID");
                        visitorName = objectVisitor.getString("VIS_NOMBRE");
                        // getLong accepts a number or a numeric string and throws JSONException
                        // for anything else.
                        visitorPhone = objectVisitor.getLong("VIS_CELULAR");

                        progressDialog.dismiss();

                        if (success) {
                            appPreferencesManager.setLogin(true);
                            appPreferencesManager.setVisitorId(visitorId);
                            appPreferencesManager.setVisitorName(visitorName);
                            appPreferencesManager.setVisitorPhone(visitorPhone);

                            // Reading the values back from preferences makes the fields and label
                            // match exactly what was persisted.
                            visitorId = appPreferencesManager.getVisitorId();
                            visitorName = appPreferencesManager.getVisitorName();
                            visitorPhone = appPreferencesManager.getVisitorPhone();

                            textVisitorName.setText(visitorName);
                        } else {
                            // The login flag is cleared before finishing, so the stored session is
                            // not reused on the next launch.
                            Toast.makeText(MainActivity.this, "Ocurri\u00f3 un error al cargar los datos. Inicia sesi\u00f3n nuevamente", Toast.LENGTH_LONG).show();
                            appPreferencesManager.setLogin(false);
                            intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();

                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Ocurri\u00f3 un error al cargar los datos. Inicia sesi\u00f3n nuevamente", Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();

                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Ocurri\u00f3 un error al cargar los datos. Inicia sesi\u00f3n nuevamente", Toast.LENGTH_LONG).show();
                        appPreferencesManager.setLogin(false);
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                Toast.makeText(MainActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();

                appPreferencesManager.setLogin(true);
                visitorId = appPreferencesManager.getVisitorId();
                visitorName = appPreferencesManager.getVisitorName();
                visitorPhone = appPreferencesManager.getVisitorPhone();

                textVisitorName.setText(visitorName);

                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any navigation item only closes the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled, so the navigation view shows it as selected.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here fall through the switch with no effect.
        switch (view.getId())
        {
            case R.id.relativeNotifications:
                intent = new Intent(this, NotificationsActivity.class);
                startActivity(intent);
                break;

            case R.id.relativeVehicles:
                intent = new Intent(this, VehiclesActivity.class);
                startActivity(intent);
                break;

            case R.id.relativeLink:
                // Availability is checked again at click time, since it may have changed after
                // onCreate; when offline the toast is shown and no dialog opens.
                networkConnection = new NetworkConnection(getApplicationContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                    break;
                }
                else {
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;

            case R.id.relativeQR:
                intent = new Intent(this, InvitationsActivity.class);
                startActivity(intent);
                break;

            case R.id.navChangeNIP:
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                drawerLayout.closeDrawer(GravityCompat.START);

                ChangeNIPDialog changeNIPDialog = new ChangeNIPDialog();
                // Uses the same fragment tag as the link dialog; only one of the two is opened per
                // click.
                changeNIPDialog.show(getSupportFragmentManager(), "startDialog");
                break;

            case R.id.navLogout:
                DrawerLayout drawerLayoutLogout = findViewById(R.id.drawer_layout);
                drawerLayoutLogout.closeDrawer(GravityCompat.START);

                // Only the login flag is cleared; id, name, phone and tokens remain in
                // preferences, and finish removes this screen so Back from login does not return
                // here.
                appPreferencesManager.setLogin(false);

                intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
