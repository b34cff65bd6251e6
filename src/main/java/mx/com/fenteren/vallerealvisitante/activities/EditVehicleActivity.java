/*
 * Loads one vehicle by the id in the launching intent and shows it read-only, then lets the user
 * unlock the form and send changes, or open a removal dialog. Loading is a chain of three posts:
 * getVehicleToEdit fetches the vehicle, its success handler calls getVehicleMark, and that one's
 * success handler calls getVehicleColor. The two lists feed the spinners through the inner
 * adapters, which read index-aligned id and name lists held by the activity. The edit button swaps
 * the visible buttons to show save, and save runs updateVehicle, which posts the form and on
 * success restarts the task at MainActivity. Every request reuses the DATA, success and
 * progressDialog fields.
 */
package mx.com.fenteren.vallerealvisitante.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.IntentCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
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
import mx.com.fenteren.vallerealvisitante.dialogs.RemoveVehicleDialog;
import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;
import mx.com.fenteren.vallerealvisitante.utils.BackendMethods;
import mx.com.fenteren.vallerealvisitante.utils.BaseUtility;
import mx.com.fenteren.vallerealvisitante.utils.NetworkConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the four navigation rows, handled in onClick; the three
 * floating buttons use their own anonymous listeners.
 */
public class EditVehicleActivity extends BaseUtility implements View.OnClickListener {
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Holds the launching intent in getVehicleToEdit and is later overwritten with the intent back
     * to VehiclesActivity when a list fails to load.
     */
    private Intent intent;
    private NetworkConnection networkConnection;
    /**
     * The three button layout params are changed in place. Width and height 0 plus GONE hide a
     * button, and WRAP_CONTENT plus VISIBLE show it. Each change is pushed back with
     * setLayoutParams.
     */
    private CoordinatorLayout.LayoutParams layoutParamsEdit;
    private CoordinatorLayout.LayoutParams layoutParamsRemove;
    private CoordinatorLayout.LayoutParams layoutParamsSave;
    private FloatingActionButton fabEdit;
    private FloatingActionButton fabRemove;
    private FloatingActionButton fabSave;
    /**
     * Receives VEH_PLACAS from the loaded vehicle and keeps TYPE_NULL input until the edit button
     * changes it.
     */
    private EditText editVehiclePutLates;
    private EditText editVehiclePutModel;
    private Spinner spinnerMark;
    private SpinnerMarkAdapter spinnerMarkAdapter;
    private Spinner spinnerColor;
    private SpinnerColorAdapter spinnerColorAdapter;
    /**
     * Written by both adapters' getView, so it only holds whichever row was inflated last.
     */
    private ViewGroup viewGroup;
    private BackendMethods backendMethods;
    private ProgressDialog progressDialog;
    private AppPreferencesManager appPreferencesManager;
    /**
     * Each response handler overwrites this from its own reply's "success" field and reads it
     * within the same call.
     */
    private boolean success;

    /**
     * JSON text sent as the single form parameter "DATA"; each request rebuilds it before posting.
     */
    private String DATA = "";
    private String visitorId = "";
    private String vehicleId = "";
    private String errorMessage = "";
    private String lates = "";
    /**
     * actualMark and actualColor hold the ids from the loaded vehicle, not names. They pick the
     * first spinner rows and are sent unchanged when no real row is selected at save.
     */
    private String actualMark = "";
    private String mark = "";
    private String markId = "";
    private String model = "";
    private String actualColor = "";
    private String colorId = "";
    private String color = "";

    /**
     * Key of the vehicle id extra in the launching intent, and also the argument key and fragment
     * tag for RemoveVehicleDialog.
     */
    public static final String VEHICLEID = "gettingVehicleId";

    /**
     * Two pairs of index-aligned lists: entry i of an id list is the id of entry i of its name
     * list. Entry 0 of each pair is a placeholder whose id is the same text as its name. The
     * adapters read these lists directly, so the lists must be complete before an adapter is set.
     */
    ArrayList arrayMarkConceptId = new ArrayList();
    ArrayList arrayMarkConcept = new ArrayList();
    ArrayList arrayColorConceptId = new ArrayList();
    ArrayList arrayColorConcept = new ArrayList();

    /**
     * Builds the screen in read-only mode, starts the load chain and attaches the button handlers.
     * A missing network only shows a toast here: the load request is still sent and its failure
     * handler reports the error.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_vehicle);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        networkConnection = new NetworkConnection(getApplicationContext());

        if (!networkConnection.isNetworkAvailable()) {
            Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
        }

        // The font comes from the app's assets and is applied to the title and both text fields.
        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");

        TextView textVehiclesTitle = findViewById(R.id.textVehiclesTitle);
        editVehiclePutLates = findViewById(R.id.editVehiclePutLates);
        editVehiclePutModel = findViewById(R.id.editVehiclePutModel);
        spinnerMark = findViewById(R.id.addVehicleChooseMark);
        spinnerColor = findViewById(R.id.addVehicleChooseColor);

        textVehiclesTitle.setTypeface(valleRealFont);
        editVehiclePutLates.setTypeface(valleRealFont);
        editVehiclePutModel.setTypeface(valleRealFont);
        // TYPE_NULL keeps the soft keyboard from opening, so both fields act as labels until the
        // edit button sets a text input type.
        editVehiclePutLates.setInputType(InputType.TYPE_NULL);
        editVehiclePutModel.setInputType(InputType.TYPE_NULL);

        RelativeLayout relativeNotifications = findViewById(R.id.relativeNotifications);
        RelativeLayout relativeVehicles = findViewById(R.id.relativeVehicles);
        RelativeLayout relativeLink = findViewById(R.id.relativeLink);
        RelativeLayout relativeQR = findViewById(R.id.relativeQR);

        // All four rows go to this activity's onClick, which branches on the view id.
        relativeNotifications.setOnClickListener(this);
        relativeVehicles.setOnClickListener(this);
        relativeLink.setOnClickListener(this);
        relativeQR.setOnClickListener(this);

        // Must exist before getVehicleToEdit, which shows it at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));

        // Starts the load chain. spinnerMark and spinnerColor have no rows until their lists
        // arrive, and a save before that keeps the loaded mark and colour.
        getVehicleToEdit();

        fabEdit = findViewById(R.id.fabEdit);
        fabRemove = findViewById(R.id.fabRemove);
        fabSave = findViewById(R.id.fabSave);

        layoutParamsEdit = (CoordinatorLayout.LayoutParams) fabEdit.getLayoutParams();
        layoutParamsRemove = (CoordinatorLayout.LayoutParams) fabRemove.getLayoutParams();
        layoutParamsSave = (CoordinatorLayout.LayoutParams) fabSave.getLayoutParams();

        // Save starts collapsed to 0 by 0 and GONE; only the edit handler shows it.
        layoutParamsSave.width = 0;
        layoutParamsSave.height = 0;

        fabSave.setLayoutParams(layoutParamsSave);
        fabSave.setVisibility(View.GONE);

        // Switches to edit mode. It gives plates an all-caps input type and model a
        // word-capitalising one, hides edit and remove, shows save at the bottom end corner, and
        // enables the fields and both spinners that the load steps left disabled.
        fabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Cambiar el Text a Editext para poder escribir en ellos
                editVehiclePutLates.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                editVehiclePutModel.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                Toast.makeText(EditVehicleActivity.this, "Edición habilitada", Toast.LENGTH_SHORT).show();

                layoutParamsEdit.width = 0;
                layoutParamsEdit.height = 0;

                fabEdit.setLayoutParams(layoutParamsEdit);
                fabEdit.setVisibility(View.GONE);

                layoutParamsRemove.width = 0;
                layoutParamsRemove.height = 0;

                fabRemove.setLayoutParams(layoutParamsRemove);
                fabRemove.setVisibility(View.GONE);


                layoutParamsSave.width = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
                layoutParamsSave.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

                layoutParamsSave.gravity = Gravity.BOTTOM | Gravity.END;

                fabSave.setLayoutParams(layoutParamsSave);
                fabSave.setVisibility(View.VISIBLE);

                editVehiclePutLates.setEnabled(true);
                spinnerMark.setEnabled(true);
                spinnerMark.setClickable(true);
                editVehiclePutModel.setEnabled(true);
                spinnerColor.setEnabled(true);
                spinnerColor.setClickable(true);
            }
        });

        // Checks the network on each tap. vehicleId here is the intent value, replaced by the
        // server's VEH_ID once the vehicle reply has been parsed.
        fabRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkConnection networkConnection = new NetworkConnection(getApplicationContext());

                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(EditVehicleActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    RemoveVehicleDialog removeVehicleDialog = new RemoveVehicleDialog();
                    Bundle args = new Bundle();
                    args.putString(VEHICLEID, vehicleId);
                    removeVehicleDialog.setArguments(args);
                    removeVehicleDialog.show(getSupportFragmentManager(), VEHICLEID);
                }
            }
        });

        // Copies both text fields into lates and model, which updateVehicle sends, so they must be
        // set before that call. The mark and colour are read inside updateVehicle. Only the empty
        // string is refused, so a value of spaces passes this check.
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appPreferencesManager = new AppPreferencesManager(getApplicationContext());

                visitorId = appPreferencesManager.getVisitorId();

                lates = editVehiclePutLates.getText().toString();
                model = editVehiclePutModel.getText().toString();

                if (lates.equals("") || model.equals("")) {
                    Toast.makeText(EditVehicleActivity.this, "Todos los campos son requeridos", Toast.LENGTH_LONG).show();
                } else {
                    networkConnection = new NetworkConnection(getApplicationContext());

                    if (!networkConnection.isNetworkAvailable()) {
                        Toast.makeText(EditVehicleActivity.this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                    } else {
                        updateVehicle();
                    }
                }
            }
        });
    }

    /**
     * First step of the load chain. On a success reply it fills the plates field and calls
     * getVehicleMark. The model text waits until the mark list arrives. Any failure here stops the
     * chain and leaves both spinners without rows.
     */
    private void getVehicleToEdit() {
        intent = getIntent();
        // With no extra, vehicleId is null, and string concatenation below turns it into the text
        // null.
        vehicleId = intent.getStringExtra(VEHICLEID);

        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // For an id of 12 the payload is {"VEH_ID":"12"}.
        DATA = "{\"VEH_ID\":\"" + vehicleId + "\"}";

        RequestParams params = new RequestParams();

        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());

        client.post(backendMethods.VisitorGetVehicle(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is parsed; for any other status this handler skips everything
                // below, the dismiss included.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        // RETURN.VEHICULO is read before success is checked, so a failure reply
                        // without it lands in the catch and shows the same load error toast.
                        JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");
                        JSONObject jsonVehicle = jsonReturn.getJSONObject("VEHICULO");

                        // The server's id replaces the intent value and is the one later sent by
                        // updateVehicle and passed to the remove dialog.
                        vehicleId = jsonVehicle.getString("VEH_ID");
                        lates = jsonVehicle.getString("VEH_PLACAS");
                        // Mark and colour arrive as ids; the later steps match them against the id
                        // lists, not the names.
                        actualMark = jsonVehicle.getString("VEH_MARCA");
                        model = jsonVehicle.getString("VEH_MODELO");
                        actualColor = jsonVehicle.getString("VEH_COLOR");

                        // Dismissed before the next step, and neither later load step shows it
                        // again, so they run with no progress dialog.
                        progressDialog.dismiss();

                        if (success) {
                            editVehiclePutLates.setText(lates);
                            getVehicleMark(); //Proceso de llenado de Spinner
                        } else {
                            Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar los datos. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar los datos. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reports and dismisses only: the screen stays with empty fields and the chain
                // ends here.
                Toast.makeText(EditVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Second step of the chain, for concept type 3. It sorts the names, realigns the ids to that
     * order and adds the Marca placeholder. Then it sets the adapter and the model text, selects
     * the loaded mark and starts getVehicleColor. A false success or a malformed reply returns to
     * VehiclesActivity and finishes this screen.
     */
    private void getVehicleMark() {
        // Cleared first so that running the method again rebuilds the lists instead of appending
        // to them.
        arrayMarkConceptId.clear();
        arrayMarkConcept.clear();

        AsyncHttpClient client = new AsyncHttpClient();

        DATA = "{\"Tipo_Concepto\":\"3\"}";

        RequestParams params = new RequestParams();

        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());

        // Same endpoint as getVehicleColor; only Tipo_Concepto in the payload differs.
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

                        int i;

                        for (i = 0; i < jsonArray.length(); i++) {
                            arrayMarkConcept.add(jsonArray.getJSONObject(i).getString("Concepto"));
                        }

                        // Natural String order is case-sensitive: every uppercase letter sorts
                        // before lowercase, so Zeta comes before audi.
                        Collections.sort(arrayMarkConcept);

                        // Ordenar los ids en el mismo orden alfabético que los conceptos
                        for (i = 0; i < arrayMarkConcept.size(); i++) {
                            // Example: names [B, A] with ids [7, 3] sort to [A, B], giving ids [3,
                            // 7]. Each copy of a name that appears twice takes the first of its ids
                            // not yet taken, so both lists keep the same length.
                            for (int j = 0; j < jsonArray.length(); j++) {
                                if (arrayMarkConcept.get(i).equals(jsonArray.getJSONObject(j).getString("Concepto"))
                                        && !arrayMarkConceptId.contains(jsonArray.getJSONObject(j).getString("Id_Concept"))) {
                                    arrayMarkConceptId.add(jsonArray.getJSONObject(j).getString("Id_Concept"));
                                    break;
                                }
                            }
                        }

                        // Inserting at 0 shifts the real entries up by one, so spinner position p
                        // reads index p of both lists. Ids [3, 7] become [Marca, 3, 7].
                        arrayMarkConceptId.add(0, "Marca");
                        arrayMarkConcept.add(0, "Marca");

                        progressDialog.dismiss();

                        if (success) {
                            spinnerMarkAdapter = new SpinnerMarkAdapter(getApplicationContext());
                            // Starts disabled to match the read-only fields; the edit button
                            // enables it.
                            spinnerMark.setEnabled(false);
                            spinnerMark.setClickable(false);
                            spinnerMark.setAdapter(spinnerMarkAdapter);
                            // The model text is set here rather than in getVehicleToEdit, so it
                            // only appears once the mark list loads.
                            editVehiclePutModel.setText(model);

                            // Selects the row whose id equals actualMark; with no break, the last
                            // match wins. If none matches, the spinner stays on position 0, the
                            // placeholder, and updateVehicle then sends actualMark.
                            for (i = 0; i < arrayMarkConcept.size(); i++) {
                                if (arrayMarkConceptId.get(i).toString().equals(actualMark)) {
                                    spinnerMark.setSelection(i);
                                }
                            }

                            getVehicleColor(); //Proceso de llenado del spinner de color
                        } else {
                            Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar las marcas. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            // A false success or malformed list leaves this screen for the vehicle
                            // list, unlike a connection failure, which stays.
                            intent = new Intent(EditVehicleActivity.this, VehiclesActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar las marcas. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        intent = new Intent(EditVehicleActivity.this, VehiclesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors stop the chain here without leaving the screen, so the
                // colour list is never requested.
                progressDialog.dismiss();
                Toast.makeText(EditVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Feeds spinnerMark directly from the outer mark lists. The row count comes from the id list
     * and the text from the name list, so both lists must be the same length. getItem returns the
     * position, not the name.
     */
    private class SpinnerMarkAdapter extends BaseAdapter {
        TextView textMarkColorId;
        TextView textMarkColor;
        Context context;
        LayoutInflater layoutInflater;

        public SpinnerMarkAdapter(Context applicationContext) {
            this.context = applicationContext;
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayMarkConceptId.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Inflates a new row on each call and ignores the recycled view. BaseAdapter's default
         * getDropDownView calls this method, so the open dropdown shows these same rows.
         */
        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Inflated with a null parent, so layout params declared on the row's root element are
            // not applied.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_mark_color, null);
            textMarkColorId = viewGroup.findViewById(R.id.textMarkColorId);
            textMarkColor = viewGroup.findViewById(R.id.textMarkColor);
            textMarkColor.setText(arrayMarkConcept.get(i).toString());
            return viewGroup;
        }
    }

    /**
     * Same as SpinnerMarkAdapter but for colors.
     */
    private class SpinnerColorAdapter extends BaseAdapter {
        TextView textMarkColorId;
        TextView textMarkColor;
        Context context;
        LayoutInflater layoutInflater;

        public SpinnerColorAdapter(Context applicationContext) {
            this.context = applicationContext;
            layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return arrayColorConceptId.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Writes the same shared viewGroup field that the mark adapter writes.
            viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.item_list_mark_color, null);
            textMarkColorId = viewGroup.findViewById(R.id.textMarkColorId);
            textMarkColor = viewGroup.findViewById(R.id.textMarkColor);
            textMarkColor.setText(arrayColorConcept.get(i).toString());
            return viewGroup;
        }
    }

    /**
     * Last step of the chain, for concept type 2 with the Color placeholder. It follows
     * getVehicleMark's steps, but it sets no text field, stops at the first id that matches
     * actualColor and calls nothing further.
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

                        int i;

                        for (i = 0; i < jsonArray.length(); i++) {
                            arrayColorConcept.add(jsonArray.getJSONObject(i).getString("Concepto"));
                        }

                        Collections.sort(arrayColorConcept);

                        // Ordenar los ids en el mismo orden alfabético que los conceptos
                        for (i = 0; i < arrayColorConcept.size(); i++) {
                            // Each sorted name takes the id of the first reply entry with that
                            // name whose id is not used yet, as traced in getVehicleMark.
                            for (int j = 0; j < jsonArray.length(); j++) {
                                if (arrayColorConcept.get(i).equals(jsonArray.getJSONObject(j).getString("Concepto"))
                                        && !arrayColorConceptId.contains(jsonArray.getJSONObject(j).getString("Id_Concept"))) {
                                    arrayColorConceptId.add(jsonArray.getJSONObject(j).getString("Id_Concept"));
                                    break;
                                }
                            }
                        }

                        // Placeholder at 0, so spinner positions match list indexes, as with the
                        // mark lists.
                        arrayColorConceptId.add(0, "Color");
                        arrayColorConcept.add(0, "Color");

                        progressDialog.dismiss();

                        if (success) {
                            spinnerColorAdapter = new SpinnerColorAdapter(getApplicationContext());
                            // Disabled until the edit button enables it, like spinnerMark.
                            spinnerColor.setEnabled(false);
                            spinnerColor.setClickable(false);
                            spinnerColor.setAdapter(spinnerColorAdapter);

                            // If no id matches actualColor, the placeholder stays selected and
                            // updateVehicle keeps actualColor.
                            for (i = 0; i < arrayColorConcept.size(); i++) {
                                if (arrayColorConceptId.get(i).toString().equals(actualColor)) {
                                    spinnerColor.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar los colores. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            intent = new Intent(EditVehicleActivity.this, VehiclesActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al cargar los colores. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                        intent = new Intent(EditVehicleActivity.this, VehiclesActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                Toast.makeText(EditVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the whole form in one request, using the lates and model values copied by the save
     * handler. On success it restarts the task at MainActivity and returns the form to read-only.
     * On a refused save it shows the plates-exist message or a general error.
     */
    private void updateVehicle() {
        // Position 0 is the placeholder, and no row is selected while a list has not loaded. In
        // both cases the loaded id is sent instead of the selected row's id.
        if (spinnerMark.getSelectedItemPosition() <= 0) {
            markId = actualMark;
        } else {
            markId = arrayMarkConceptId.get(spinnerMark.getSelectedItemPosition()).toString();
        }
        if (spinnerColor.getSelectedItemPosition() <= 0) {
            colorId = actualColor;
        } else {
            colorId = arrayColorConceptId.get(spinnerColor.getSelectedItemPosition()).toString();
        }

        // A new dialog replaces the field, so the dismiss calls in this request's handler close
        // this one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading));

        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();

        // JSONObject.quote wraps each value in double quotes and escapes quotes and backslashes,
        // so plates typed as AB"C go out as "AB\"C" and the payload stays valid JSON.
        DATA = "{\"VEH_ID\":" + JSONObject.quote(vehicleId) + ",\"VEH_MARCA\":" + JSONObject.quote(markId) + ",\"VEH_MODELO\":" + JSONObject.quote(model) +
                ",\"VEH_COLOR\":" + JSONObject.quote(colorId) + ",\"VEH_PLACAS\":" + JSONObject.quote(lates) + "}";

        RequestParams params = new RequestParams();

        params.put("DATA", DATA);

        backendMethods = new BackendMethods(getApplicationContext());

        // Posts to the endpoint from VisitorAddVehicle; the payload carries VEH_ID along with the
        // edited values.
        client.post(backendMethods.VisitorAddVehicle(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    String response = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.getBoolean("success");

                        // Dismissed before branching, so each path below runs with the dialog
                        // closed. The outer catch dismisses again for replies that fail before
                        // this line.
                        progressDialog.dismiss();

                        if (success) {
                            JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");

                            // A success reply without RETURN.VEH_ID throws here and reaches the
                            // outer catch, which shows the update error toast even though the
                            // server reported success.
                            vehicleId = jsonReturn.getString("VEH_ID");
                            Toast.makeText(EditVehicleActivity.this, "Tu vehículo ha sido actualizado", Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            ComponentName componentName = intent.getComponent();
                            // makeRestartActivityTask builds an intent that clears the current
                            // task and starts MainActivity as its root, so this screen and those
                            // beneath it are removed.
                            Intent mainIntent = IntentCompat.makeRestartActivityTask(componentName);
                            startActivity(mainIntent);

                            // The form then returns to read-only, with all three buttons
                            // collapsed, edit and remove included.
                            editVehiclePutLates.setInputType(InputType.TYPE_NULL);
                            editVehiclePutModel.setInputType(InputType.TYPE_NULL);

                            layoutParamsEdit.width = 0;
                            layoutParamsEdit.height = 0;

                            fabEdit.setLayoutParams(layoutParamsEdit);
                            fabEdit.setVisibility(View.GONE);

                            layoutParamsRemove.width = 0;
                            layoutParamsRemove.height = 0;

                            fabRemove.setLayoutParams(layoutParamsRemove);
                            fabRemove.setVisibility(View.GONE);

                            layoutParamsSave.width = 0;
                            layoutParamsSave.height = 0;

                            fabSave.setLayoutParams(layoutParamsSave);
                            fabSave.setVisibility(View.GONE);

                            editVehiclePutLates.setEnabled(false);
                            spinnerMark.setEnabled(false);
                            spinnerMark.setClickable(false);
                            editVehiclePutModel.setEnabled(false);
                            spinnerColor.setEnabled(false);
                            spinnerColor.setClickable(false);
                        } else {
                            if (!success) {
                                try {
                                    JSONObject jsonReturn = jsonObject.getJSONObject("RETURN");

                                    JSONObject jsonNotifications = jsonReturn.getJSONObject("NOTIFICACIONES");

                                    // getString accepts a value of any JSON type and returns its
                                    // text form.
                                    errorMessage = jsonNotifications.getString("ERROR");

                                    // getString on an array value returns its JSON text, so this
                                    // must match the bracketed, quoted form exactly. Any other
                                    // error text shows the general message.
                                    if (errorMessage.equals("[\"Las placas ya existen\"]")) {
                                        Toast.makeText(EditVehicleActivity.this, "Las placas ya existen", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al actualizar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    // Reached when a refused reply lacks RETURN, NOTIFICACIONES or
                                    // ERROR.
                                    e.printStackTrace();
                                    Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al guardar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al actualizar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(EditVehicleActivity.this, "Ocurrió un error al actualizar tu vehículo. Inténtalo nuevamente", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Nothing is reset, so the form stays in edit mode with the entered values and
                // save can be tapped again.
                Toast.makeText(EditVehicleActivity.this, R.string.impossible_connect_with_db, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Handles the four navigation rows. Notifications, vehicles and QR start their activity and
     * finish this one, dropping unsaved edits. The link row stays on this screen and opens
     * PCLinkDialog only when the network is available.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.relativeNotifications: {
                Intent intent = new Intent(this, NotificationsActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.relativeVehicles: {
                Intent intent = new Intent(this, VehiclesActivity.class);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.relativeLink:
                networkConnection = new NetworkConnection(getApplicationContext());

                if (!networkConnection.isNetworkAvailable()) {
                    Toast.makeText(this, R.string.without_internet_connection, Toast.LENGTH_LONG).show();
                } else {
                    PCLinkDialog pcLinkDialog = new PCLinkDialog();
                    pcLinkDialog.show(getSupportFragmentManager(), "startDialog");
                }
                break;
            case R.id.relativeQR: {
                Intent intent = new Intent(this, InvitationsActivity.class);
                startActivity(intent);
                finish();
                break;
            }
        }
    }
}
