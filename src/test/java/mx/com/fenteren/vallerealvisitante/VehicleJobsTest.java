package mx.com.fenteren.vallerealvisitante;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mx.com.fenteren.vallerealvisitante.activities.AddVehicleActivity;
import mx.com.fenteren.vallerealvisitante.activities.EditVehicleActivity;
import mx.com.fenteren.vallerealvisitante.activities.VehiclesActivity;
import mx.com.fenteren.vallerealvisitante.dialogs.RemoveVehicleDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List, add, edit and remove vehicles. */
public class VehicleJobsTest extends AppTestBase {

    /**
     * Application context from Robolectric, used to build explicit intents and to reach the
     * connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void vehiclesListOpensTheEditorAndTheAddButtonOpensTheForm() {
        session("1");
        VehiclesActivity vehicles = start(VehiclesActivity.class);
        ListView list = vehicles.findViewById(R.id.listVehicles);
        // The list is filled asynchronously, so rows are read only after an adapter appears.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals("ABC1234", rowText(list, 0, R.id.textVehiclesLates));
        assertEquals("Versa", rowText(list, 0, R.id.textVehiclesModel));
        assertEquals("Blanco", rowText(list, 0, R.id.textVehiclesColor));
        shadowOf(list).performItemClick(0);
        Intent edit = started(vehicles);
        assertEquals(EditVehicleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra(VehiclesActivity.VEHICLEID));
        click(vehicles.getWindow().getDecorView(), R.id.fab);
        assertStarts(vehicles, AddVehicleActivity.class);

        session("2");
        VehiclesActivity none = start(VehiclesActivity.class);
        waitUntil(() -> none.findViewById(R.id.relativeNoVehiclesMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addedVehicleIsStoredWithTheChosenMarkAndColour() {
        session("1");
        AddVehicleActivity add = start(AddVehicleActivity.class);
        Spinner marks = add.findViewById(R.id.addVehicleChooseMark);
        Spinner colors = add.findViewById(R.id.addVehicleChooseColor);
        waitUntil(() -> colors.getAdapter() != null);
        // Position 0 of each spinner holds a placeholder title, so real marks and colours start at
        // position 1.
        assertEquals("Marca", spinnerText(marks, 0));
        assertEquals("Chevrolet", spinnerText(marks, 1));
        assertEquals("Volkswagen", spinnerText(marks, 3));
        assertEquals("Rojo", spinnerText(colors, 3));

        View root = add.getWindow().getDecorView();
        type(root, R.id.addVehiclePutLates, "XYZ9876");
        type(root, R.id.addVehiclePutModel, "Jetta");
        marks.setSelection(2);
        click(root, R.id.relativeSave);
        assertEquals("Todos los campos son requeridos", toast());

        colors.setSelection(1);
        click(root, R.id.relativeSave);
        assertEquals("Tu vehículo ha sido guardado", toast());
        assertStarts(add, MainActivity.class);
        JSONObject stored = backend.find("VEHICULOS", "VEH_PLACAS", "XYZ9876");
        assertEquals("1", stored.optString("VEH_VISITANTE_ID"));
        assertEquals("31", stored.optString("VEH_MARCA"));
        assertEquals("Jetta", stored.optString("VEH_MODELO"));
        assertEquals("22", stored.optString("VEH_COLOR"));

        type(root, R.id.addVehiclePutLates, "ABC1234");
        click(root, R.id.relativeSave);
        assertEquals("Las placas ya existen", toast());

        // The removed network stays removed for the rest of this test. No mark or colour is picked
        // on the fresh form, and the required-fields message is still expected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View offline = start(AddVehicleActivity.class).getWindow().getDecorView();
        type(offline, R.id.addVehiclePutLates, "XYZ5555");
        type(offline, R.id.addVehiclePutModel, "Jetta");
        click(offline, R.id.relativeSave);
        assertEquals("Todos los campos son requeridos", toast());
    }

    @Test
    public void editedVehicleIsStoredUnderItsId() {
        session("1");
        EditVehicleActivity edit = editor();
        View root = edit.getWindow().getDecorView();
        Spinner marks = edit.findViewById(R.id.addVehicleChooseMark);
        Spinner colors = edit.findViewById(R.id.addVehicleChooseColor);
        // The editor fills the fields and selects the spinner rows that match the loaded vehicle.
        assertEquals("ABC1234", ((TextView) edit.findViewById(R.id.editVehiclePutLates)).getText().toString());
        assertEquals("Versa", ((TextView) edit.findViewById(R.id.editVehiclePutModel)).getText().toString());
        assertEquals("Nissan", spinnerText(marks, marks.getSelectedItemPosition()));
        assertEquals("Blanco", spinnerText(colors, colors.getSelectedItemPosition()));

        click(root, R.id.fabEdit);
        assertTrue(marks.isEnabled());
        assertEquals("Edición habilitada", toast());
        // Blank plates are refused even with a mark and colour already loaded.
        type(root, R.id.editVehiclePutLates, "");
        click(root, R.id.fabSave);
        assertEquals("Todos los campos son requeridos", toast());

        // Placeholders keep the loaded mark and colour.
        type(root, R.id.editVehiclePutLates, "ABC1235");
        marks.setSelection(0);
        colors.setSelection(0);
        click(root, R.id.fabSave);
        assertEquals("Tu vehículo ha sido actualizado", toast());
        assertStarts(edit, MainActivity.class);
        // Both reads check that the placeholder save sent the loaded ids, 31 and 22, unchanged.
        assertEquals("31", backend.find("VEHICULOS", "VEH_ID", "1").optString("VEH_MARCA"));
        assertEquals("22", backend.find("VEHICULOS", "VEH_ID", "1").optString("VEH_COLOR"));

        type(root, R.id.editVehiclePutModel, "Sentra");
        marks.setSelection(1);
        colors.setSelection(2);
        click(root, R.id.fabSave);
        assertEquals("Tu vehículo ha sido actualizado", toast());
        assertStarts(edit, MainActivity.class);
        JSONObject stored = backend.find("VEHICULOS", "VEH_ID", "1");
        assertEquals("ABC1235", stored.optString("VEH_PLACAS"));
        assertEquals("32", stored.optString("VEH_MARCA"));
        assertEquals("Sentra", stored.optString("VEH_MODELO"));
        assertEquals("23", stored.optString("VEH_COLOR"));

        // After a failed load, with no marks or colours, edit and save still run and a refusal is told.
        EditVehicleActivity failed = start(EditVehicleActivity.class, new Intent(app, EditVehicleActivity.class).putExtra(EditVehicleActivity.VEHICLEID, "99"));
        assertEquals("Ocurrió un error al cargar los datos. Inténtalo nuevamente", toast());
        View failedRoot = failed.getWindow().getDecorView();
        click(failedRoot, R.id.fabEdit);
        assertEquals("Edición habilitada", toast());
        type(failedRoot, R.id.editVehiclePutLates, "XYZ1111");
        type(failedRoot, R.id.editVehiclePutModel, "Tsuru");
        click(failedRoot, R.id.fabSave);
        assertEquals("Ocurrió un error al actualizar tu vehículo. Inténtalo nuevamente", toast());
    }

    @Test
    public void removeDialogDeletesTheVehicleOnAcceptOnly() {
        session("1");
        EditVehicleActivity edit = editor();
        click(edit.getWindow().getDecorView(), R.id.fabRemove);
        RemoveVehicleDialog remove = dialog(edit, EditVehicleActivity.VEHICLEID, RemoveVehicleDialog.class);
        // Cancel must leave vehicle 1 in place.
        click(remove.getView(), R.id.relativeDialogCancel);
        assertNotNull(backend.find("VEHICULOS", "VEH_ID", "1"));

        click(edit.getWindow().getDecorView(), R.id.fabRemove);
        remove = dialog(edit, EditVehicleActivity.VEHICLEID, RemoveVehicleDialog.class);
        click(remove.getView(), R.id.relativeDialogAccept);
        assertEquals("Vehículo eliminado", toast());
        assertStarts(edit, MainActivity.class);
        assertNull(backend.find("VEHICULOS", "VEH_ID", "1"));

        click(edit.getWindow().getDecorView(), R.id.fabRemove);
        remove = dialog(edit, EditVehicleActivity.VEHICLEID, RemoveVehicleDialog.class);
        click(remove.getView(), R.id.relativeDialogAccept);
        closeBeforeReply(remove);
        assertEquals("Ocurrió un error al eliminar tu vehículo. Inténtalo nuevamente", toast());
    }

    /**
     * Opens the editor for vehicle 1 and returns once its colour spinner has an adapter, so
     * callers can read the loaded fields at once.
     */
    private EditVehicleActivity editor() {
        EditVehicleActivity edit = start(EditVehicleActivity.class, new Intent(app, EditVehicleActivity.class).putExtra(EditVehicleActivity.VEHICLEID, "1"));
        Spinner colors = edit.findViewById(R.id.addVehicleChooseColor);
        waitUntil(() -> colors.getAdapter() != null);
        return edit;
    }

    /**
     * Mark and colour rows share the textMarkColor label, so one helper reads either spinner.
     */
    private static String spinnerText(Spinner spinner, int position) {
        return rowText(spinner, position, R.id.textMarkColor);
    }
}
