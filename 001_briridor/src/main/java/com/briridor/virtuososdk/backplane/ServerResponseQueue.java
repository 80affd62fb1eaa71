package com.briridor.virtuososdk.backplane;

import com.briridor.common.comms.internal.ServerResponse;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Provides static access to the list of responses received from the server.
 */
class ServerResponseQueue 
{
    /**
     * Initializes the response list
     */
    protected static void initResponseList()
    {
    	// Replaces the shared list, dropping any responses already queued. The synchronized
    	// wrapper lets several threads add at once.
    	ScheduledRequestWorker.responseList = Collections.synchronizedList(new ArrayList<ServerResponse>());
    }
    
    /**
     * Add a response to the list. 
     * @param sr the {@link ServerResponse}
     */
	protected static void addResponse(ServerResponse sr)
    {
        // Assumes initResponseList() has already run.
        ScheduledRequestWorker.responseList.add(sr);
    }
}
