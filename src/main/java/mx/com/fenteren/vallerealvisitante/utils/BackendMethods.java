/*
 * Builds the endpoint URLs for visitor and vehicle actions without making any request itself. Each
 * method returns the base URL followed by a colon and a fixed action name. The base URL comes from
 * the "backend.url" system property, with a built-in default. Callers send their request to
 * whatever string they get back.
 */
package mx.com.fenteren.vallerealvisitante.utils;

import android.content.Context;

public class BackendMethods {

    // The setting "backend.url" points the app at another backend, such as the stand-in on this machine.
    private String urlBackend = System.getProperty("backend.url", "http://backend.neighborhood.example/index.php?ACTION=VALLE_REAL_BACKEND");

    private Context context;

    public BackendMethods (Context context) {
        this.context = context;
    }


    //1
    public String VisitorValidatePhone() {
        // With any base value, this returns the base followed directly by
        // ":C1.ACTION.VISITANTE.VALIDAR_CELULAR"; no separator or encoding is added.
        return urlBackend + ":C1.ACTION.VISITANTE.VALIDAR_CELULAR";
    }

    //2
    public String VisitorValidateNip() {
        return urlBackend + ":C1.ACTION.VISITANTE.VALIDAR_NIP";
    }

    //3
    public String VisitorNipSmsRequest() {
        return urlBackend + ":C1.ACTION.VISITANTE.SOLICITAR_SMS";
    }


    //4
    public String VisitorLogin() {
        return urlBackend + ":C1.ACTION.VISITANTE.LOGIN";
    }

    //5
    public String VisitorDetail() {
        return urlBackend + ":C1.ACTION.VISITANTE.CONSULTAR_DETALLE";
    }

    //6
    public String VisitorEditVisitor() {
        return urlBackend + ":C1.ACTION.VISITANTE.GUARDAR";
    }

    //7
    public String VisitorGetNotifications() {
        return urlBackend + ":C1.ACTION.VISITANTE_PERMISOS.CONSULTAR";
    }

    //8
    public String VisitorPcCode() {
        return urlBackend + ":C1.ACTION.VISITANTE.GENERAR_CODIGO_PC";
    }

    //9
    public String VisitorUpdateNip() {
        return urlBackend + ":C1.ACTION.VISITANTE.ACTUALIZAR_NIP";
    }

    //10
    public String VisitorRestoreNip() {
        return urlBackend + ":C1.ACTION.VISITANTE.RESTABLECER_NIP";
    }

    //11
    public String VisitorGetQr() {
        return urlBackend + ":C1.ACTION.VISITANTE.GENERAR_QR";
    }

    //12
    public String VisitorGetVehicles() {
        // From here on, the action names use the VEHICULO group instead of VISITANTE, while the
        // URL is built the same way.
        return urlBackend + ":C1.ACTION.VEHICULO.CONSULTAR";
    }

    //13
    public String VisitorAddVehicle() {
        return urlBackend + ":C1.ACTION.VEHICULO.GUARDAR";
    }

    //14
    public String VisitorGetVehicle() {
        return urlBackend + ":C1.ACTION.VEHICULO.CONSULTAR_DETALLE";
    }

    //15
    public String VisitorDeleteVehicle() {
        return urlBackend + ":C1.ACTION.VEHICULO.ELIMINAR";
    }

    //16
    public String VisitorChooseMarkAndColor() {
        return urlBackend + ":C1.ACTION.VEHICULO.CONCEPTOS";
    }
}
