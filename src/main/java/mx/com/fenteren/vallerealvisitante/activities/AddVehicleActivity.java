/*
 * Builds a form for adding a vehicle to the signed-in visitor, with plate and model text fields
 * and two spinners whose rows come from the backend. On create, if the network is up,
 * getVehicleMark posts a concept request, fills the name and id lists, and only on success chains
 * into getVehicleColor, which fills the second pair of lists the same way. Each spinner's adapter
 * reads the outer lists directly, so a spinner position indexes straight into the matching id
 * list. The save click checks the fields, turns the two positions into ids, and addVehicle posts
 * them as one JSON string. The bottom bar entries open other screens and finish this one.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import mx.com.fenteren.vallerealvisitante.MainActivity;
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
 * Acts as its own click listener for every bar entry; onClick dispatches on the view id.
 */
public class AddVehicleActivity extends BaseUtility implements View.OnClickListener {

    private RelativeLayout relativeSave;
    private EditText addVehiclePutLates, addVehiclePutModel;
    /**
     * DATA is rebuilt before every request and sent as the single DATA form field; the other
     * strings are form values that onClick sets and addVehicle reads.
     */
    private String DATA = "", visitorId = "", vehicleId = "", errorMessage = "", lates = "", model = "", markId = "", colorId = "";
    private BackendMethods backendMethods;
    private Intent intent;
    /**
     * Shared by all three response handlers; each overwrites it with its own response's success
     * flag before acting on it.
     */
    private boolean success;
    private ProgressDialog progressDialog;
    private NetworkConnection networkConnection;
    private AppPreferencesManager appPreferencesManager;
    private Spinner spinnerMark, spinnerColor;
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Two pairs of lists, one pair per spinner. Within a pair the same index is the same row; each
     * adapter takes its count from the id list and its label from the name list.
     */
    ArrayList arrayMarkConceptId = new ArrayList();
    ArrayList arrayMarkConcept = new ArrayList();
    ArrayList arrayColorConceptId = new ArrayList();
    ArrayList arrayColorConcept = new ArrayList();
    private SpinnerMarkAdapter spinnerMarkAdapter;
    private SpinnerColorAdapter spinnerColorAdapter;
    private ViewGroup viewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");
        TextView textVehiclesTitle = findViewById(R.id.textVehiclesTitle);
        addVehiclePutLates = findViewById(R.id.addVehiclePutLates);
        addVehiclePutModel = findViewById(R.id.addVehiclePutModel);
        spinnerMark = findViewById(R.id.addVehicleChooseMark);
        spinnerColor = findViewById(R.id.addVehicleChooseColor);
        textVehiclesTitle.setTypeface(valleRealFont);
        addVehiclePutLates.setTypeface(valleRealFont);
        addVehiclePutModel.setTypeface(valleRealFont);

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR = findViewById(R.id.relativeQR);

        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);

        // Created once here and shown by getVehicleMark; addVehicle replaces it with a new dialog
        // for the save request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));

        // Without a connection no request is made, so neither spinner gets an adapter and the save
        // check rejects the form.
        networkConnection = new NetworkConnection(getApplicationContext());
        if (!networkConnection.isNetworkAvailable())
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        else
            getVehicleMark();
    }

    /**
     * Loads the first spinner's rows and, only on a successful response, starts getVehicleColor,
     * so the second spinner is never filled before the first.
     */
    private void getVehicleMark() {
        // Cleared first so a second load does not append to rows left from an earlier one.
        arrayMarkConceptId.clear();
        arrayMarkConcept.clear();
        progressDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // The only difference from getVehicleColor's request body is the type value sent here.
        DATA = "{\"Tipo_Concepto\":\"3\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.VisitorChooseMarkAndColor(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // success is read before RETURN and CONCEPTOS are parsed; a response
                        // lacking either key goes to the catch block and leaves the screen,
                        // whatever success says.
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        JSONArray jsonArray = jsonReturn.getJSONArray("CONCEPTOS");
                        for (int j = 0; j < jsonArray.length(); j++)
                            arrayMarkConcept.add(jsonArray.getJSONObject(j).getString("Concepto"));
                        // Natural String order, which is case-sensitive: for example "Nissan"
                        // sorts before "audi" because uppercase letters come first.
                        Collections.sort(arrayMarkConcept);
                        // Rebuild the id list in the sorted order of the names
                        for (int k = 0; k < arrayMarkConcept.size(); k++) {
                            for (int l = 0; l < jsonArray.length(); l++) {
                                if (arrayMarkConcept.get(k) == jsonArray.getJSONObject(l).getString("Concepto")) {
                                    arrayMarkConceptId.add(jsonArray.getJSONObject(l).getString("Id_Concept"));
                                }
                            }
                        }
                        // Inserted after sorting so the placeholder stays at index 0 in both
                        // lists; real rows then start at spinner position 1.
                        arrayMarkConceptId.add(0, "Marca");
                        arrayMarkConcept.add(0, "Marca");

                        // Dismissed before the color request starts; getVehicleColor does not show
                        // the dialog again.
                        progressDialog.dismiss();

                        if (success) {
                            spinnerMarkAdapter = new SpinnerMarkAdapter(getApplicationContext());
                            spinnerMark.setAdapter(spinnerMarkAdapter);
                            getVehicleColor();
                        } else {
                            // On a false success the user is sent back to VehiclesActivity and
                            // this screen is finished, so no half-filled form remains.
                            Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al cargar las marcas. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            intent = new Intent(AddVehicleActivity.this, VehiclesActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al cargar las marcas. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        intent = new Intent(AddVehicleActivity.this, VehiclesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            // The client library calls this for connection errors and for non-2xx statuses; the
            // user stays on the form with whatever spinners were already filled.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(AddVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Mirrors getVehicleMark for the second spinner and ends the load chain; it is only started
     * from getVehicleMark's success branch.
     */
    private void getVehicleColor() {
        arrayColorConceptId.clear();
        arrayColorConcept.clear();
        AsyncHttpClient client = new AsyncHttpClient();
        DATA = "{\"Tipo_Concepto\":\"2\"}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        client.post(backendMethods.VisitorChooseMarkAndColor(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        JSONArray jsonArray = jsonReturn.getJSONArray("CONCEPTOS");
                        for (int j = 0; j < jsonArray.length(); j++)
                            arrayColorConcept.add(jsonArray.getJSONObject(j).getString("Concepto"));
                        Collections.sort(arrayColorConcept);
                        // Rebuild the id list in the sorted order of the names
                        for (int k = 0; k < arrayColorConcept.size(); k++) {
                            for (int l = 0; l < jsonArray.length(); l++) {
                                if (arrayColorConcept.get(k) == jsonArray.getJSONObject(l).getString("Concepto")) {
                                    arrayColorConceptId.add(jsonArray.getJSONObject(l).getString("Id_Concept"));
                                }
                            }
                        }
                        // Same index-0 placeholder rule as the mark lists, so positions and ids
                        // stay aligned.
                        arrayColorConceptId.add(0, "Color");
                        arrayColorConcept.add(0, "Color");

                        progressDialog.dismiss();

                        // A false success here leaves the screen even though the mark spinner
                        // already loaded.
                        if (success) {
                            spinnerColorAdapter = new SpinnerColorAdapter(getApplicationContext());
                            spinnerColor.setAdapter(spinnerColorAdapter);
                        } else {
                            Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al cargar los colores. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            intent = new Intent(AddVehicleActivity.this, VehiclesActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al cargar los colores. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        intent = new Intent(AddVehicleActivity.this, VehiclesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(AddVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Three of the bar entries start another screen and finish this one; the link entry opens
        // a dialog and keeps this screen.
        switch (view.getId()) {
            case R.id.relativeNotifications:
                Intent intent = new Intent(this, NotificationsActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.relativeVehicles:
                intent = new Intent(this, VehiclesActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.relativeLink:
                // Connectivity is checked again at click time, since it may have changed since
                // onCreate.
                networkConnection = new NetworkConnection(getApplicationContext());
                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;
            case R.id.relativeQR:
                intent = new Intent(this, InvitationsActivity.class);
                startActivity(intent);
                finish();
                break;
            // Save path: reads the form, validates it, and only then hands off to addVehicle.
            case R.id.relativeSave:
                // The visitor id comes from stored preferences rather than from this screen.
                appPreferencesManager = new AppPreferencesManager(getApplicationContext());
                visitorId = appPreferencesManager.getVisitorId();
                lates = addVehiclePutLates.getText().toString();
                model = addVehiclePutModel.getText().toString();

                // Position 0 is the placeholder entry of each spinner; no row is selected while its
                // list has not loaded
                if (lates.equals("") || spinnerMark.getSelectedItemPosition() <= 0 || model.equals("") || spinnerColor.getSelectedItemPosition() <= 0) {
                    Toast.makeText(this, "Todos los campos son requeridos", Toast.LENGTH_LONG).show();
                } else {
                    // A spinner position maps directly to the id list because both carry the
                    // placeholder at 0; for example, with names sorted as Marca, Audi, Ford,
                    // picking position 2 reads arrayMarkConceptId.get(2).
                    markId = arrayMarkConceptId.get(spinnerMark.getSelectedItemPosition()).toString();
                    colorId = arrayColorConceptId.get(spinnerColor.getSelectedItemPosition()).toString();
                    addVehicle();
                }
                break;
        }
    }

    /**
     * Posts the new vehicle. It expects visitorId, lates, model, markId and colorId to be set by
     * onClick beforehand, the ids from the selected spinner rows.
     */
    private void addVehicle() {
        // A new dialog per save, so repeated saves each get their own dialog to dismiss.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));
        progressDialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // Each value passes through JSONObject.quote, which wraps it in double quotes and escapes
        // quotes and backslashes, so a model typed as 5" is sent as "5\"" and the body stays valid
        // JSON.
        DATA = "{\"VEH_VISITANTE_ID\":" + JSONObject.quote(visitorId) + "," + "\"VEH_MARCA\":" + JSONObject.quote(markId) + "," + "\"VEH_MODELO\":" + JSONObject.quote(model) + "," + "\"VEH_COLOR\":" + JSONObject.quote(colorId) + "," + "\"VEH_PLACAS\":" + JSONObject.quote(lates) + "}";
        RequestParams params = new RequestParams();
        params.put("DATA", DATA);
        backendMethods = new BackendMethods(getApplicationContext());
        // The request is only sent once onClick has set all five values; every outcome below
        // dismisses the dialog.
        client.post(backendMethods.VisitorAddVehicle(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");
                        progressDialog.dismiss();
                        if (success) {
                            Toast.makeText(AddVehicleActivity.this, "Tu vehículo ha sido guardado", Toast.LENGTH_LONG).show();
                            // makeRestartActivityTask builds an intent that clears the current
                            // task and starts MainActivity as its new root, so this screen is
                            // removed without an explicit finish.
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            ComponentName componentName = intent.getComponent();
                            intent = IntentCompat.makeRestartActivityTask(componentName);
                            startActivity(intent);
                        } else if (!success) {
                            JSONObject jsonNotifications;
                            try {
                                // The error text is read from RETURN.NOTIFICACIONES.ERROR; if any
                                // of those keys is missing the inner catch shows the general save
                                // error instead.
                                jsonNotifications = jsonObject.getJSONObject("RETURN").getJSONObject("NOTIFICACIONES");
                                errorMessage = jsonNotifications.getString("ERROR");
                                // Only this exact JSON-array text shows its own message. Any other
                                // ERROR text shows the general one.
                                if (errorMessage.equals("[\"Las placas ya existen\"]")) {
                                    Toast.makeText(AddVehicleActivity.this, "Las placas ya existen", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al guardar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al guardar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al guardar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(AddVehicleActivity.this, "Ocurrió un error al guardar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A 2xx status other than 200 only closes the dialog; no message is shown and
                    // the form stays as typed.
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the form keeps its values, so the user can tap save again.
                Toast.makeText(AddVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Feeds the color spinner from the outer color lists; it holds no copy, so its rows are
     * whatever those lists contain when the spinner asks.
     */
    private class SpinnerColorAdapter extends BaseAdapter {

        Context context;
        LayoutInflater layoutInflater;
        TextView textMarkColorId, textMarkColor;

        public SpinnerColorAdapter(Context applicationContext) {
            context = applicationContext;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count comes from the id list, so every label lookup in getView relies on the
            // name list having at least as many entries.
            return arrayColorConceptId.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the row's name; onClick resolves ids by position
            // instead of through getItem.
            return i;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A fresh row is inflated on each call without attaching a parent, and only the name
            // text is set. BaseAdapter's default drop-down view calls getView, so the open list
            // uses these rows as well.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_mark_color, null);
            textMarkColorId = viewGroup.findViewById(R.id.textMarkColorId);
            textMarkColor = viewGroup.findViewById(R.id.textMarkColor);
            textMarkColor.setText(arrayColorConcept.get(i).toString());
            return viewGroup;
        }
    }

    /**
     * Same row logic as SpinnerColorAdapter, but reading the mark lists built by getVehicleMark.
     */
    private class SpinnerMarkAdapter extends BaseAdapter{

        Context context;
        LayoutInflater layoutInflater;
        TextView textMarkColorId, textMarkColor;

        public SpinnerMarkAdapter(Context applicationContext) {
            context = applicationContext;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Count comes from the mark id list, which includes the placeholder at position 0.
            return arrayMarkConceptId.size();
        }

        @Override
        public Object getItem(int i) {
            // Position again, not the mark name; lookups go through arrayMarkConceptId by
            // position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Inflates a new row per call, like the color adapter; the label is the sorted mark
            // name at the same index.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_mark_color, null);
            textMarkColorId = viewGroup.findViewById(R.id.textMarkColorId);
            textMarkColor = viewGroup.findViewById(R.id.textMarkColor);
            textMarkColor.setText(arrayMarkConcept.get(i).toString());
            return viewGroup;
        }
    }
}
