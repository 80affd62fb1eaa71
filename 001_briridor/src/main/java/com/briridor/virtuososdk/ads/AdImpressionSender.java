package com.briridor.virtuososdk.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCThreadPoolExecutor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class is responsible for sending a VirtuosoAdImpression to the server.
 * The class uses a task loop for delivering impressions on a seperate thread.
 * If the device is offline, the impression is saved in the database and
 * a WorkManager worker is created to deliver the impressions when connected.
 * 
 */
public class AdImpressionSender {
    
    private ExecutorService executor;
    private Context context;
    private ConnectivityManager connectivityManager;
    private final OkHttpClient httpClient;
    /**
     * Cached connectivity state. It is refreshed at construction, by onConnectivityUpdate, by
     * sendImpression while it is false, and after an IOException in sendToServer. Tasks read this
     * cached value rather than querying the system.
     */
    private boolean connected;
    
    /**
     * 
     * @param coreContext the Virtuoso SDK context object
     */
    public AdImpressionSender(Context coreContext) {
        context = coreContext;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        connected = (i != null && i.isAvailable());
        httpClient = new OkHttpClient();
        
        // One core thread and one maximum thread: impressions passed to sendImpression are sent
        // one at a time, in the order they were submitted.
        executor = new CnCThreadPoolExecutor(1, 1, new CnCThreadFactory("adsender", 4));
        ((CnCThreadPoolExecutor)executor).setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // A rejected task is only logged. Its run() never executes, so that impression is
                // neither sent nor saved to the database.
                CnCLogger.Log.w("Rejected a ad impression task: " + r);
            }
        });
        
    }
    
    private boolean isConnected() {
        return connected;
    }
    
    /**
     * Returns true when the impression should leave the queue: it was delivered, it has no url, or
     * the server gave a 4xx. Returns false to keep it for a retry: any other non-2xx code, an I/O
     * error, or an illegal state.
     */
    private boolean sendToServer(VirtuosoAdImpression impression) {
        String url = impression.getUrl();
        
        if (TextUtils.isEmpty(url)) {
            // something really screwy if this has happened
            CnCLogger.Log.e("Failed to deliver ad impression, missing details, type: " + impression.getImpressionType() + 
                    ", id: " + impression.getImpressionId());
            // Returning true makes the caller delete an impression with no url instead of retrying
            // it.
            return true;
        }
        
        boolean ret = false;
        
        Request request = new Request.Builder().url(url).build();
        
        try {
            Response response = httpClient.newCall(request).execute();
            ret = response.isSuccessful();
            
            // If it worked, we are done
            if (ret) {
                if (response.body() != null) {
                    response.close();
                }
                return true;
            }
            
            int code = response.code();
            if (response.body() != null) {
                response.close();
            }
            // Client errors may be benign so they are considered delivered
            if (code >= 400 && code < 500) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("Ad impression failed with code: " + code + " - not retrying");

                // If it was a client error - lets not try again
                return true;
            }
            
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Ad impression failed with code : " + code + " , " + url);
        } catch (IOException e) {
            // An I/O failure refreshes the flag. If the network is gone, later tasks save instead
            // of sending. The failure is only logged while still connected.
            try {
                NetworkInfo i = connectivityManager.getActiveNetworkInfo();
                connected = (i != null && i.isAvailable());
                if (connected && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Ad impression failed with IO Exception " + e.getMessage());
            } catch (Exception ex) {
                CnCLogger.Log.w("Error checking connectivity");
            }
        } catch (IllegalStateException e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Ad impression failed with illegal state " + e.getMessage());
        }
        
        // Only failure paths reach here, so ret is false at this point.
        return ret;
    }
    
    /**
     * Notifies the sending class of a connectivity update.
     */
    public void onConnectivityUpdate() {
        NetworkInfo i = connectivityManager.getActiveNetworkInfo();
        connected = (i != null && i.isAvailable());
    }
    
    /**
     * Called to issue a check for a pending impression queue.
     * If other impression worker object exists and are active,
     * the check will not be issued.
     */
    public void batchCheckForUpdates() {
        // Any failure while querying or enqueuing is logged. The stored impressions remain for a
        // later check.
        try {
            // see if we have objects in the database to send
            if (!VirtuosoAdImpression.loadAll().isEmpty()) {
                // see if the worker is running
                List<WorkInfo> jobs = WorkManager.getInstance().getWorkInfosByTag("ad_impression_worker").get();
                // A new worker is enqueued only when no worker with this tag exists or all of them
                // are finished; null entries are ignored. This avoids adding a second worker while
                // one is pending or running.
                if (jobs!=null && jobs.size() > 0) {
                    boolean finished = true;
                    for (WorkInfo j : jobs) {
                        if (j == null)
                            continue;
                        if (!j.getState().isFinished()){
                            finished = false;
                            break;
                        }
                    }
                    if (!finished)
                        return;
                }
                // otherwise we need to create a new job
                Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build();

                OneTimeWorkRequest workRequest =
                        new OneTimeWorkRequest.Builder(AdImpressionWorker.class)
                            .setConstraints(constraints)
                            .addTag("ad_impression_worker")
                            .build();
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Creating new impressions worker: " + workRequest.getId().toString());

                WorkManager.getInstance().enqueue(workRequest);
            }
            
        } catch (Exception e) {
            CnCLogger.Log.w("Caught exception while queueing impressions worker", e);
        }
    }
    
    /**
     * @param impression that has been viewed and should be delivered
     */
    public void sendImpression(VirtuosoAdImpression impression) {
        // Only an offline flag is refreshed here. A stale online flag is left until a send fails.
        if (!connected) {
            NetworkInfo i = connectivityManager.getActiveNetworkInfo();
            connected = (i != null && i.isAvailable());
        }
        
        // The send happens on the executor, so this method returns without waiting on the network.
        ImpressionTask t = new ImpressionTask(this,impression);
        executor.submit(t);
    }
    
    /**
     * Sends every stored impression, deleting the ones that leave the queue and saving the rest.
     * Returns false if any impression remains for a retry. Returns true when all were removed,
     * when none are stored, or when offline, in which case nothing is sent.
     */
    protected boolean batchProcessImpressions() {
        boolean ret = true;

        List<VirtuosoAdImpression> impressions = VirtuosoAdImpression.loadAll();
        // A new sender takes its connected value at construction, so in the worker this reflects
        // the state when the sender was built.
        if (impressions.size() > 0 && isConnected()) {
            for (VirtuosoAdImpression impression : impressions) {
                boolean added = sendToServer(impression);
                if (added) {
                    impression.delete();;
                } else {
                    // delivery failed (e.g. a 5xx), keep it in the db to try again
                    impression.save();
                    ret = false;
                }
            }
        }
        
        return ret;

    }

    static class ImpressionTask implements Runnable {
        private final VirtuosoAdImpression impression;
        private AdImpressionSender sender;
        
        public ImpressionTask (AdImpressionSender sender, VirtuosoAdImpression impression) {
            this.sender = sender;
            this.impression = impression;
        }
        
        @Override
        public void run() {
            // When offline, the impression is persisted and a worker is queued to deliver it once
            // a network is available.
            if (sender.isConnected()) {
                if (sender.sendToServer(impression)) {
                    impression.delete();
                } else {
                    impression.save();
                }
            } else {
                impression.save();
                sender.batchCheckForUpdates();
            }
            sender = null; // clean up
        }
        

    }

}
