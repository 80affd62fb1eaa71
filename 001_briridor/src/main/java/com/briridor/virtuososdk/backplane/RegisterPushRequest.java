/*
 * Registers the device's push token with the "client/registerPush" endpoint in the "Subscriptions"
 * context. getHeader cancels the request when the push token manager has no registration id.
 * handleComplete logs the response at debug level on success, hands failures to logFailure, and
 * returns true in both cases.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register the device's push token with the Virtuoso server.
 */
public class RegisterPushRequest extends Request
{
    @Override
    protected String getUrl()
    {
        return "client/registerPush";
    }

    @Override
    protected String getWebContext()
    {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context context, Bundle extras)
    {
        // Bitwise OR sets both the plain request flag and the push-registration flag in the header
        // mask.
        mHeader = HEADER_REQUEST | HEADER_PUSH_REGISTRATION;
        return super.execute(context, extras);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle b)
    {
        final JSONObject json = super.getHeader(context, b);
        // TextUtils.isEmpty is true for both null and "", so either a missing or a blank
        // registration id cancels.
        if(TextUtils.isEmpty(mPushTokenManager.getRegistrationId(context)))
        {
            mCancelRequest = true;
        }
        return json;
    }

    @Override
    protected boolean handleComplete(final Context context, JSONObject rsp)
    {
        Bundle extras = new Bundle();
        extras.putBoolean( "did_fail", !isSuccess(rsp) );

        if(isSuccess(rsp))
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try
                {
                    CnCLogger.Log.d("backplane regpush Response: " + rsp.toString(1));
                }
                catch(JSONException e)
                {
                    CnCLogger.Log.e("json issue in request response", e);
                }
            }
        }
        else
        {
            logFailure(rsp, true);
        }

        return true;
    }
}
