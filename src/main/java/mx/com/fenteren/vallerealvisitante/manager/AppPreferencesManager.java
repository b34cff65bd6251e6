/*
 * Stores login state, device identifiers and the signed-in visitor's id, name and phone in one
 * private SharedPreferences file named by APPNAME. Each getter reads with a fixed default and each
 * setter writes through a single Editor created in the constructor and commits at once, so a value
 * is on disk when the setter returns.
 */
package mx.com.fenteren.vallerealvisitante.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferencesManager {
    private static final String APPNAME = "ValleReal";
    private static final String isLogued = "isLogued";
    private static final String isInactive = "isInactive";
    private static final String gotDeviceToken = "gotDeviceToken";
    private static final String gotDeviceImei = "gotDeviceImei";
    private static final String gotVisitorId = "gotVisitorId";
    private static final String gotVisitorName = "gotVisitorName";
    private static final String gotVisitorPhone = "gotVisitorPhone";

    private Context context;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public AppPreferencesManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app; every instance opens the same file, so values
        // set through one instance are visible to others.
        sharedPreferences = context.getSharedPreferences(APPNAME, Context.MODE_PRIVATE);
        // One Editor is reused by all setters; commit is called after each put, so no change waits
        // for a later call.
        editor = sharedPreferences.edit();
    }

    public boolean isLogin() {
        // Defaults to false, so a fresh install reads as logged out.
        return sharedPreferences.getBoolean(isLogued, false);
    }

    public void setLogin(boolean login) {
        editor.putBoolean(isLogued, login);
        editor.commit();
    }

    public boolean isInactive() {
        // Unlike login, the default is true: until setInactive(false) is called the app reads as
        // inactive.
        return sharedPreferences.getBoolean(isInactive, true);
    }

    public void setInactive(boolean inactive) {
        editor.putBoolean(isInactive, inactive);
        editor.commit();
    }

    public String getDeviceToken() {
        // Empty string until a token has been stored.
        return sharedPreferences.getString(gotDeviceToken, "");
    }

    public void setDeviceToken(String deviceToken) {
        editor.putString(gotDeviceToken, deviceToken);
        editor.commit();
    }

    public String getDeviceImei() {
        return sharedPreferences.getString(gotDeviceImei, "");
    }

    public void setDeviceImei(String deviceImei) {
        editor.putString(gotDeviceImei, deviceImei);
        editor.commit();
    }

    public String getVisitorId() {
        return sharedPreferences.getString(gotVisitorId, "");
    }

    public String getVisitorName() {
        return sharedPreferences.getString(gotVisitorName, "");
    }

    public long getVisitorPhone() {
        // Zero means no phone has been stored yet.
        return sharedPreferences.getLong(gotVisitorPhone, 0L);
    }

    public void setVisitorId(String visitorId) {
        editor.putString(gotVisitorId, visitorId);
        editor.commit();
    }

    public void setVisitorName(String visitorName) {
        editor.putString(gotVisitorName, visitorName);
        editor.commit();
    }

    public void setVisitorPhone(long visitorPhone) {
        editor.putLong(gotVisitorPhone, visitorPhone);
        editor.commit();
    }
}
