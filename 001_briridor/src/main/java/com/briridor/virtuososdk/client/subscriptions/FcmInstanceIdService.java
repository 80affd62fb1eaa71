package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.briridor.virtuososdk.subscriptions.PushTokenManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Use this task to provide FCM push capabilities to Virtuoso.
 *
 * On token refresh the new device token is stored and registered with the server.
 */

public class FcmInstanceIdService extends FirebaseInstanceIdService{

    /**
     * Firebase calls this whenever the instance token changes, so each refresh stores and
     * registers the new token again.
     */
    @Override
    public void onTokenRefresh() {
        registerDeviceToken();
    }

    private void registerDeviceToken(){
        String regId = FirebaseInstanceId.getInstance().getToken();
        CnCLogger.Log.d("Received device token: "+regId);
        PushTokenManager ptm = PushTokenManager.getInstance();
        Context context = getApplicationContext();
        String authority = CommonUtil.getAuthority(context);
        // The token is saved before registration because registerTokenWithServer receives only the
        // context and authority, not the token.
        ptm.storeRegistrationId(context,authority,regId);
        ptm.registerTokenWithServer(context, authority);
    }
}
