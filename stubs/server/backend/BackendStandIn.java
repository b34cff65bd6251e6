/*
 * Stand-in for the app's backend, which can't be had here. An HTTP server on loopback that answers
 * the actions of utils/BackendMethods (a form POST whose field DATA holds JSON; the answer is
 * {"success":...,"RETURN":{...}}) on its own data, loaded from backend-data.json beside it and
 * changed by the requests. The SMS that the real server would send go to this server's log.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackendStandIn {

    private static final String ACTION = "VALLE_REAL_BACKEND:C1.ACTION.";
    private static final String PERMANENT = "0000-00-00 00:00:00";

    private final HttpServer server;
    private final JSONArray visitors, permissions, vehicles, concepts;
    private final JSONObject smsCodes = new JSONObject();
    private final List<String> log = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int lastVehicleId;

    public BackendStandIn(int port) throws IOException, JSONException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("backend-data.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            visitors = data.getJSONArray("VISITANTES");
            permissions = data.getJSONArray("PERMISOS");
            vehicles = data.getJSONArray("VEHICULOS");
            concepts = data.getJSONArray("CONCEPTOS");
        }
        for (int i = 0; i < vehicles.length(); i++) {
            lastVehicleId = Math.max(lastVehicleId, vehicles.getJSONObject(i).getInt("VEH_ID"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** The base URL that BackendMethods takes from the setting "backend.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php?ACTION=VALLE_REAL_BACKEND";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS that were sent, oldest first, each as "SMS a <phone>: <text>". */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The requests that were answered, oldest first, each as "<action> <DATA>". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The row of a table (VISITANTES, PERMISOS, VEHICULOS, CONCEPTOS) whose key holds value. */
    public synchronized JSONObject find(String table, String key, String value) {
        try {
            return find(table(table), key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8.name());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = "";
        for (String field : body.split("&")) {
            if (field.startsWith("DATA=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8.name());
            }
        }
        byte[] reply;
        int status = 200;
        try {
            String action = query.substring(query.indexOf(ACTION) + ACTION.length());
            JSONObject answer;
            synchronized (this) {
                requests.add(action + " " + data);
                answer = answer(action, new JSONObject(data));
            }
            reply = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            status = answer == null ? 404 : 200;
        } catch (JSONException | IndexOutOfBoundsException e) {
            reply = refuse("Solicitud inválida").toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private JSONObject answer(String action, JSONObject in) throws JSONException {
        JSONObject visitor = find(visitors, "VIS_ID", in.optString("VIS_ID"));
        String nip = in.optString("VIS_NIP");
        switch (action) {
            case "VISITANTE.VALIDAR_CELULAR":
                visitor = find(visitors, "VIS_CELULAR", in.optString("VIS_CELULAR"));
                if (visitor == null) {
                    return ok(new JSONObject().put("MESSAGE", "NO EXISTE").put("VIS_ID", ""));
                }
                if (!visitor.getString("VIS_ACTIVO").equals("1")) {
                    return refuse("El visitante está inactivo");
                }
                return ok(new JSONObject().put("VIS_ID", visitor.getString("VIS_ID"))
                        .put("MESSAGE", visitor.getString("VIS_NIP").isEmpty() ? "EXISTE SIN NIP" : "EXISTE CON NIP"));
            case "VISITANTE.VALIDAR_NIP":
                return rightNip(visitor, nip) ? ok(new JSONObject()) : refuse("El NIP es incorrecto");
            case "VISITANTE.SOLICITAR_SMS":
                if (visitor == null || !visitor.getString("VIS_CELULAR").equals(in.optString("VIS_CELULAR"))) {
                    return refuse("El visitante no existe");
                }
                if (in.optString("TIPO").equals("2")) {
                    if (nip.length() < 4 || !visitor.getString("VIS_NIP").isEmpty() && !rightNip(visitor, nip)) {
                        return refuse("No es posible registrar el NIP");
                    }
                    visitor.put("VIS_NIP", nip).put("VIS_NOMBRE", in.optString("VIS_NOMBRE", visitor.getString("VIS_NOMBRE")));
                } else if (!rightNip(visitor, nip)) {
                    return refuse("El NIP es incorrecto");
                }
                String code = digits(4);
                smsCodes.put(visitor.getString("VIS_CELULAR"), code);
                sms(visitor, "Tu código de verificación es " + code);
                return ok(new JSONObject());
            case "VISITANTE.LOGIN":
                String phone = in.optString("VIS_CELULAR");
                if (!smsCodes.has(phone) || !smsCodes.getString(phone).equals(in.optString("VIS_COD_SMS"))) {
                    return refuse("El código es incorrecto o ha caducado");
                }
                smsCodes.remove(phone);
                return ok(new JSONObject().put("VISITANTE", shown(find(visitors, "VIS_CELULAR", phone))));
            case "VISITANTE.CONSULTAR_DETALLE":
                return visitor == null ? refuse("El visitante no existe") : ok(new JSONObject().put("VISITANTE", shown(visitor)));
            case "VISITANTE.GUARDAR":
                if (visitor == null) {
                    return refuse("El visitante no existe");
                }
                visitor.put("VIS_TOKEN", in.optString("VIS_TOKEN")).put("VIS_DISPOSITIVO_ID", in.optString("VIS_DISPOSITIVO_ID"));
                return ok(new JSONObject().put("VIS_ID", visitor.getString("VIS_ID")));
            case "VISITANTE_PERMISOS.CONSULTAR":
                return list("VISITANTES", rows(permissions, "VIS_PER_VISITANTE_ID", in.optString("VIS_PER_VISITANTE_ID")));
            case "VISITANTE.GENERAR_CODIGO_PC":
                if (visitor == null) {
                    return refuse("El visitante no existe");
                }
                visitor.put("VIS_COD_PC", digits(6));
                return ok(new JSONObject().put("DATA", new JSONObject().put("VIS_ID", visitor.getString("VIS_ID"))
                        .put("VIS_COD_PC", visitor.getString("VIS_COD_PC"))));
            case "VISITANTE.ACTUALIZAR_NIP":
                if (!rightNip(visitor, in.optString("OLD_VIS_NIP")) || nip.length() < 4) {
                    return refuse("El NIP actual es incorrecto");
                }
                visitor.put("VIS_NIP", nip);
                return ok(new JSONObject().put("VIS_ID", visitor.getString("VIS_ID")));
            case "VISITANTE.RESTABLECER_NIP":
                if (visitor == null || !visitor.getString("VIS_CELULAR").equals(in.optString("VIS_CELULAR"))) {
                    return refuse("El número de celular no corresponde al visitante");
                }
                visitor.put("VIS_NIP", digits(4));
                sms(visitor, "Tu nuevo NIP es " + visitor.getString("VIS_NIP"));
                return ok(new JSONObject());
            case "VISITANTE.GENERAR_QR":
                return accessCode(visitor, in);
            case "VEHICULO.CONSULTAR":
                JSONArray owned = rows(vehicles, "VEH_VISITANTE_ID", in.optString("VEH_VISITANTE_ID"));
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject vehicle = owned.getJSONObject(i);
                    vehicle.put("VEH_COLOR", find(concepts, "Id_Concept", vehicle.getString("VEH_COLOR")).getString("Concepto"));
                }
                return list("VEHICULOS", owned);
            case "VEHICULO.GUARDAR":
                return saveVehicle(in);
            case "VEHICULO.CONSULTAR_DETALLE":
                JSONObject vehicle = find(vehicles, "VEH_ID", in.optString("VEH_ID"));
                return vehicle == null ? refuse("El vehículo no existe") : ok(new JSONObject().put("VEHICULO", vehicle));
            case "VEHICULO.ELIMINAR":
                for (int i = 0; i < vehicles.length(); i++) {
                    if (vehicles.getJSONObject(i).getString("VEH_ID").equals(in.optString("VEH_ID"))) {
                        vehicles.remove(i);
                        return ok(new JSONObject());
                    }
                }
                return refuse("El vehículo no existe");
            case "VEHICULO.CONCEPTOS":
                return ok(new JSONObject().put("CONCEPTOS", rows(concepts, "Tipo_Concepto", in.optString("Tipo_Concepto"))));
            default:
                return null;
        }
    }

    private JSONObject accessCode(JSONObject visitor, JSONObject in) throws JSONException {
        JSONObject permission = find(permissions, "VIS_PER_ID", in.optString("VIS_PER_ID"));
        if (visitor == null || permission == null || !permission.getString("VIS_PER_VISITANTE_ID").equals(visitor.getString("VIS_ID"))) {
            return refuse("El permiso no existe");
        }
        String end = permission.getString("VIS_PER_FECHA_FIN");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (!permission.getString("VIS_PER_ACTIVO").equals("1") || !end.equals(PERMANENT) && end.compareTo(now) < 0) {
            return refuse("El permiso no tiene vigencia");
        }
        if (permission.getString("VIS_PER_OCASION").equals("1") && permission.getString("VIS_PER_USADO").equals("1")) {
            return refuse("El visitante ya uso su permiso por ocasión");
        }
        if (in.has("VIS_COD_VEHICULO_ID")) {
            JSONObject vehicle = find(vehicles, "VEH_ID", in.getString("VIS_COD_VEHICULO_ID"));
            if (vehicle == null || !vehicle.getString("VEH_VISITANTE_ID").equals(visitor.getString("VIS_ID"))) {
                return refuse("El vehículo no existe");
            }
        }
        if (permission.getString("VIS_PER_OCASION").equals("1")) {
            permission.put("VIS_PER_USADO", "1");
        }
        return ok(new JSONObject().put("DATA", new JSONObject().put("VIS_ID", visitor.getString("VIS_ID"))
                .put("VIS_COD_ACCESO", Long.toHexString(random.nextLong()).toUpperCase())));
    }

    private JSONObject saveVehicle(JSONObject in) throws JSONException {
        JSONObject vehicle = in.has("VEH_ID") ? find(vehicles, "VEH_ID", in.getString("VEH_ID")) : new JSONObject()
                .put("VEH_ID", String.valueOf(lastVehicleId + 1)).put("VEH_VISITANTE_ID", in.optString("VEH_VISITANTE_ID"));
        String plates = in.optString("VEH_PLACAS");
        JSONObject mark = find(concepts, "Id_Concept", in.optString("VEH_MARCA"));
        JSONObject color = find(concepts, "Id_Concept", in.optString("VEH_COLOR"));
        if (vehicle == null || find(visitors, "VIS_ID", vehicle.getString("VEH_VISITANTE_ID")) == null) {
            return refuse("El vehículo no existe");
        }
        if (plates.isEmpty() || in.optString("VEH_MODELO").isEmpty() || mark == null || !mark.getString("Tipo_Concepto").equals("3")
                || color == null || !color.getString("Tipo_Concepto").equals("2")) {
            return refuse("Todos los campos son requeridos");
        }
        JSONObject same = find(vehicles, "VEH_PLACAS", plates);
        if (same != null && same != vehicle) {
            return refuse("Las placas ya existen");
        }
        vehicle.put("VEH_PLACAS", plates).put("VEH_MARCA", in.getString("VEH_MARCA"))
                .put("VEH_MODELO", in.getString("VEH_MODELO")).put("VEH_COLOR", in.getString("VEH_COLOR"));
        if (!in.has("VEH_ID")) {
            vehicles.put(vehicle);
            lastVehicleId++;
        }
        return ok(new JSONObject().put("VEH_ID", vehicle.getString("VEH_ID")));
    }

    private boolean rightNip(JSONObject visitor, String nip) throws JSONException {
        return visitor != null && !nip.isEmpty() && visitor.getString("VIS_NIP").equals(nip);
    }

    private void sms(JSONObject visitor, String text) throws JSONException {
        String line = "SMS a " + visitor.getString("VIS_CELULAR") + ": " + text;
        log.add(line);
        System.out.println("[backend] " + line);
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private JSONArray table(String name) {
        switch (name) {
            case "VISITANTES": return visitors;
            case "PERMISOS": return permissions;
            case "VEHICULOS": return vehicles;
            default: return concepts;
        }
    }

    private static JSONObject find(JSONArray table, String key, String value) throws JSONException {
        for (int i = 0; i < table.length(); i++) {
            if (table.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return table.getJSONObject(i);
            }
        }
        return null;
    }

    /** Copies of the rows whose key holds value. */
    private static JSONArray rows(JSONArray table, String key, String value) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < table.length(); i++) {
            if (table.getJSONObject(i).getString(key).equals(value)) {
                rows.put(new JSONObject(table.getJSONObject(i).toString()));
            }
        }
        return rows;
    }

    /** A visitor as the app reads it, without the NIP. */
    private static JSONObject shown(JSONObject visitor) throws JSONException {
        return new JSONObject(visitor, new String[]{"VIS_ID", "VIS_NOMBRE", "VIS_CELULAR", "VIS_ACTIVO", "VIS_DISPOSITIVO_ID"});
    }

    /** A list answer: success only when it holds rows. */
    private static JSONObject list(String name, JSONArray rows) throws JSONException {
        return new JSONObject().put("success", rows.length() > 0).put("RETURN", new JSONObject().put(name, rows));
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("success", true).put("RETURN", result);
    }

    private static JSONObject refuse(String message) {
        try {
            return new JSONObject().put("success", false)
                    .put("RETURN", new JSONObject().put("NOTIFICACIONES", new JSONObject().put("ERROR", new JSONArray().put(message))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
