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
        String visitorValidatePhone = ":C1.ACTION.VISITANTE.VALIDAR_CELULAR";

        String VisitorValidatePhone = urlBackend+visitorValidatePhone;

        return VisitorValidatePhone;
    }

    //2
    public String VisitorValidateNip() {
        String visitorValidateNip = ":C1.ACTION.VISITANTE.VALIDAR_NIP";

        String VisitorValidateNip = urlBackend+visitorValidateNip;

        return VisitorValidateNip;
    }

    //3
    public String VisitorNipSmsRequest() {
        String visitorNipSmsRequest = ":C1.ACTION.VISITANTE.SOLICITAR_SMS";

        String VisitorNipSmsRequest = urlBackend+visitorNipSmsRequest;

        return VisitorNipSmsRequest;
    }


    //4
    public String VisitorLogin() {
        String visitorLogin = ":C1.ACTION.VISITANTE.LOGIN";

        String VisitorLogin = urlBackend+visitorLogin;

        return VisitorLogin;
    }

    //5
    public String VisitorDetail() {
        String visitorDetail = ":C1.ACTION.VISITANTE.CONSULTAR_DETALLE";

        String VisitorDetail = urlBackend+visitorDetail;

        return VisitorDetail;
    }

    //6
    public String VisitorEditVisitor() {
        String visitorEditVisitor = ":C1.ACTION.VISITANTE.GUARDAR";

        String VisitorEditVisitor = urlBackend+visitorEditVisitor;

        return VisitorEditVisitor;
    }

    //7
    public String VisitorGetNotifications() {
        String visitorGetNotifications = ":C1.ACTION.VISITANTE_PERMISOS.CONSULTAR";

        String VisitorGetNotifications = urlBackend+visitorGetNotifications;

        return VisitorGetNotifications;
    }

    //8
    public String VisitorPcCode() {
        String visitorPcCode = ":C1.ACTION.VISITANTE.GENERAR_CODIGO_PC";

        String VisitorPcCode = urlBackend+visitorPcCode;

        return VisitorPcCode;
    }

    //9
    public String VisitorUpdateNip() {
        String visitorUpdateNip = ":C1.ACTION.VISITANTE.ACTUALIZAR_NIP";

        String VisitorUpdateNip = urlBackend+visitorUpdateNip;

        return VisitorUpdateNip;
    }

    //10
    public String VisitorRestoreNip() {
        String visitorRestoreNip = ":C1.ACTION.VISITANTE.RESTABLECER_NIP";

        String VisitorRestoreNip = urlBackend+visitorRestoreNip;

        return VisitorRestoreNip;
    }

    //11
    public String VisitorGetQr() {
        String visitorGetQr = ":C1.ACTION.VISITANTE.GENERAR_QR";

        String VisitorGetQr = urlBackend+visitorGetQr;

        return VisitorGetQr;
    }

    //12
    public String VisitorGetVehicles() {
        String visitorGetVehicles = ":C1.ACTION.VEHICULO.CONSULTAR";

        String VisitorGetVehicles = urlBackend+visitorGetVehicles;

        return VisitorGetVehicles;
    }

    //13
    public String VisitorAddVehicle() {
        String visitorAddVehicle = ":C1.ACTION.VEHICULO.GUARDAR";

        String VisitorAddVehicle = urlBackend+visitorAddVehicle;

        return VisitorAddVehicle;
    }

    //14
    public String VisitorGetVehicle() {
        String visitorGetVehicle = ":C1.ACTION.VEHICULO.CONSULTAR_DETALLE";

        String VisitorGetVehicle = urlBackend+visitorGetVehicle;

        return VisitorGetVehicle;
    }

    //15
    public String VisitorDeleteVehicle() {
        String visitorDeleteVehicle = ":C1.ACTION.VEHICULO.ELIMINAR";

        String VisitorDeleteVehicle = urlBackend+visitorDeleteVehicle;

        return VisitorDeleteVehicle;
    }

    //16
    public String VisitorChooseMarkAndColor() {
        String visitorChooseMarkAndColor = ":C1.ACTION.VEHICULO.CONCEPTOS";

        String VisitorChooseMarkAndColor = urlBackend+visitorChooseMarkAndColor;

        return VisitorChooseMarkAndColor;
    }
}
