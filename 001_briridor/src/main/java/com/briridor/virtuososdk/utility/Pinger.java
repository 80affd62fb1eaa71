package com.briridor.virtuososdk.utility;

import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * This class pings www.google.com and determines the provider.
 * 
 * Use in a different thread.
 */
public class Pinger {
    /**
     * Set by pingHost and read by providerfromPing, which skips any "from" address equal to the
     * pinged host.
     */
    private String host;
    
    /**
     * Passed to ping as -t (time to live) and -c (number of echo requests).
     */
    private int ttl = 5;
    private int count = 4;
    
    /**
     * Case-insensitive and used with find, so it also matches "from" inside longer words, not only
     * as a separate word.
     */
    final Pattern fromPattern = Pattern.compile("from", Pattern.CASE_INSENSITIVE);

    /**
     * Ping the default host (www.google.com)
     * @return The output of the ping process, or empty string if the process fails.
     */
    String pingDefaultHost() {
        return pingHost("www.google.com");
    }

    /**
     * Ping the supplied hostname discarding responses that do not include "from"
     * @param hostname e.g "www.google.com"
     * @return The output of the ping process, or empty string if the process fails
     */
    String pingHost(String hostname) {
        this.host = hostname;
        // A null or empty hostname returns before any process starts; host is set to "" so
        // providerfromPing never compares against null.
        if (TextUtils.isEmpty(host)) {
            host = "";
            return "";
        }
        String result = "";
        StringBuilder sb = new StringBuilder();
        Process p = null;
        InputStream in = null;
        try {
            ProcessBuilder pb = new ProcessBuilder()
                       .command("/system/bin/ping", "-t", ttl + "", "-c", count + "", host)
                       .redirectErrorStream(true);
            p = pb.start();
            in = p.getInputStream();
            if (in != null){
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = null;
                while( (line = reader.readLine()) != null)
                {
                	//We are looking for responses that include "from"
                    if (fromPattern.matcher(line).find()) {
                        // Lines are joined with CRLF because providerfromPing splits on exactly
                        // that separator.
                        sb.append(line).append("\r\n");
                    }
                }
                result = sb.toString();
            }
        } catch (IOException ex){
        	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
        		CnCLogger.Log.d("This exception was handled gracefully.  It is logged for tracking purposes.", ex);
        	}
            // Any output already collected before the failure is discarded.
            result = "";
        } finally {
            try {
                if (in != null){
                    in.close();
                }
            } catch (IOException ex){
            	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            		CnCLogger.Log.d("This exception was handled gracefully and is logged for tracking purposes.", ex);
            	}
            }
            try {
                if (p != null){
                    // The process is destroyed on every path, so a ping that is still running is
                    // not left behind.
                    p.destroy();
                }
            } catch (Exception ex){
            	CnCLogger.Log.w(Pinger.class.getName(),"exception on destroy", ex);
            }
        }
        return result;
    }

    /**
     * Parses the result of the ping and looks for the provider details
     * @return the first address following "from" in the ping output that differs from the pinged host,
     * 	or empty string if none is found
     */
    public String providerfromPing(){
        String provider = "";
        String pingResult = pingDefaultHost();
        final String fromString = "from";
        final String whiteSpace = " ";
        // An empty ping result gives a single empty line, so the method returns "".
        String[] lines = pingResult.split("\r\n");
        for(int i = 0; i < lines.length; i++) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            	CnCLogger.Log.d(Pinger.class.getName(),"examining ping result " +lines[i]);
            }
            String[] tokens = lines[i].split(whiteSpace);
            for(int j = 0; j < tokens.length; j++) {
                if(fromString.equalsIgnoreCase(tokens[j])) {
                    if(((j+1)<tokens.length)) {
                        provider = tokens[j+1];
                        break;
                    }
                }
            }
            // The loop stops at the first line whose candidate differs from host. A line with no
            // standalone "from" leaves provider empty, which also stops the loop and returns "".
            if(!host.equalsIgnoreCase(provider))
                break;
            else
                provider = "";
        }
        return provider;
    }
}
