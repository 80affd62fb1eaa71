/*
 * Registers or deregisters the device at the "client/register" endpoint in the "Analytics"
 * context, chosen by the constructor's register flag. getHeader adds the matching "action" value.
 * handleComplete deletes all stored events only after a successful deregistration. On success and
 * on failure alike, it then sends a completion intent to VirtuosoService.ServiceMessageReceiver.
 * The intent's extras carry the failure flag, the response code, the remote flag and the callback
 * type.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterRequest registers or deregisters the device with the backplane.
 */
public class RegisterRequest extends Request
{
    private boolean register = true;
    private boolean remote = true;
    /**
     * Taken from the DI asset helper at construction and used only to clear events after
     * deregistering.
     */
    private final IEventInstance eventInstance;

    public RegisterRequest(boolean register, boolean remote)
    {
        this.register = register;
        this.remote = remote;
        this.mEnforceTrustedClock = false;
        eventInstance = CommonUtil.getDIAssetHelper().getEventInstance();
    }

    @Override
    protected String getUrl()
    {
        return "client/register";
    }

    @Override
    protected String getWebContext()
    {
        return "Analytics";
    }

    @Override
    public Response execute(Context context, Bundle extras)
    {
        // Combines four header flags, so this request asks for nickname, download settings and
        // push registration data besides the basic request fields.
        mHeader = HEADER_REQUEST | HEADER_NICKNAME | HEADER_DOWNLOAD_SETTINGS | HEADER_PUSH_REGISTRATION;
        return super.execute(context, extras);
    }

    /**
     * Get the query header data for the request
     * @param context the context
     * @param b the request arguments
     * @return the header with the register or deregister action
     */
    @Override
    public JSONObject getHeader(Context context, Bundle b)
    {
        final JSONObject json = super.getHeader(context, b);
        try
        {
            // register true sends "register"; false sends "deregister".
            if(register)
            {
                json.put("action", "register");
            }
            else
            {
                json.put("action", "deregister");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected boolean handleComplete(final Context context, JSONObject rsp)
    {
        Bundle extras = new Bundle();
        extras.putBoolean( "did_fail", !isSuccess(rsp) );
        extras.putInt( "failure_reason_code", getResponseCode(rsp) );
        extras.putBoolean( "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", remote );
        // Callback type 2 for registration and 4 for deregistration.
        extras.putInt("backplane_callback_type", register ? 2 : 4);

        // The intent action follows the same register flag as the callback type, so the two always
        // agree.
        String action =  register ? "virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE" : "virtuoso.intent.action.BACKPLANE_UNREGISTRATION_COMPLETE";



        if(isSuccess(rsp))
        {
            // Clear stored events once deregistered
            if (!register) {
                eventInstance.deleteAllEvents();
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try
                {
                    CnCLogger.Log.d("backplane reg Response: " + rsp.toString(1));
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

        // Sent after both branches, so listeners hear about failures as well as successes and read
        // the outcome from "did_fail".
        sendCompleteIntent(context, action, extras, VirtuosoService.ServiceMessageReceiver.class);

        return true;
    }
}
