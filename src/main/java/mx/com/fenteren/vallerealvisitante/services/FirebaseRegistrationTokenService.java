/*
 * Saves each refreshed Firebase registration token into AppPreferencesManager, overwriting the
 * previous one; readers get an empty string until the first refresh arrives.
 */
package mx.com.fenteren.vallerealvisitante.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mx.com.fenteren.vallerealvisitante.manager.AppPreferencesManager;

public class FirebaseRegistrationTokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppPreferencesManager appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        appPreferencesManager.setDeviceToken(refreshedToken);
    }
}
