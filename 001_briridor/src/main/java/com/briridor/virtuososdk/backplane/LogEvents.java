/*
 * Sends stored events to the "client/logevents" endpoint in the "Analytics" context and drops them
 * once the server accepts them. getHeader adds the JSON array built by buildEventsArray under
 * "events". That array covers all events from eventInstance, and building it records the highest
 * event id in maxEventId. On success, handleComplete passes that id to deleteEventsTo, so the
 * header must be built before completion.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the mechanism to log events back to the Virtuoso server.
 */
public class LogEvents extends Request
{
    private final IEventInstance eventInstance;
    /**
     * Reset to -1 on each build; with no events it stays -1 when passed to deleteEventsTo.
     */
    private int maxEventId;

    public LogEvents(IEventInstance eventInstance)
    {
        this.eventInstance = eventInstance;
    }

    private JSONArray buildEventsArray(Context context, String clientAuthority)
    {
        JSONArray eventsArr = new JSONArray();

        List<IVirtuosoEvent> events = eventInstance.getEvents();
        maxEventId = -1;
        // An empty list cancels the request, and the loop below then adds nothing, so "events" is
        // an empty array.
        if(events.size() == 0)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Skipping logevents backplane call, no events to send");
            }
            mCancelRequest = true;
        }

        for(IVirtuosoEvent event : events)
        {
            // Each event must be a VirtuosoEvent for this cast, and its eventid must parse as an
            // int; either failure throws an unchecked exception that getHeader's JSONException
            // catch does not handle.
            eventsArr.put(((VirtuosoEvent) event).toJson());
            int id = Integer.parseInt(event.eventid());
            // Ids are compared as numbers, so "10" beats "9" even though "9" sorts higher as text.
            if(id>maxEventId)
            {
                maxEventId = id;
            }
        }

        return eventsArr;
    }

    @Override
    protected String getUrl()
    {
        return "client/logevents";
    }

    @Override
    protected String getWebContext()
    {
        return "Analytics";
    }

    @Override
    public Response execute(Context context, Bundle extras)
    {
        mHeader = HEADER_REQUEST;
        return super.execute(context, extras);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle b)
    {
        final JSONObject json = super.getHeader(context, b);
        try
        {
            json.put("events", buildEventsArray(context, mClientAuthority));
        } catch (JSONException e)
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

        if(isSuccess(rsp))
        {
            // the server has the events up to the highest id sent: drop them so they are not sent again
            eventInstance.deleteEventsTo(maxEventId);
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try
                {
                    CnCLogger.Log.d("backplane event Response: " + rsp.toString(1));
                }
                catch(JSONException e)
                {
                    CnCLogger.Log.e("json issue in request response", e);
                }
            }
        }
        else
        {
            int errorCode = getResponseCode(rsp);

            // only these failure codes are logged
            switch (errorCode)
            {
                // Case -8 falls through into the -9 branch, so both codes call logFailure; any
                // other failure code passes without logging.
                case -8:
                case -9: logFailure(rsp, true);
            }
        }

        // Returns true whether the events were accepted or not; unaccepted events stay stored.
        return true;
    }
}
