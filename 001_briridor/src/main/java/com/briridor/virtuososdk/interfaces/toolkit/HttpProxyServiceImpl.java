package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.service.VirtuosoClientHTTPService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Bind and manage the HTTP proxy service.
 */
class HttpProxyServiceImpl
{
    private boolean mBound;
    private IClientHTTPService mService;
    
    
    HttpProxyServiceImpl()
    {
        mService = null;
    }
    
    /**
     * Checks if server proxy is running and starts it if necessary. Must be called in onResume()
     */
    synchronized void checkService(Context context)
    {
        // Actual proxy address is held in CommonUtil.
        // Note proxy data is cleared in onServiceDisconnected()

        if (TextUtils.isEmpty(CommonUtil.getProxy()) || (!mBound) || (null == mService))
        {
            try {
                // The service is started as well as bound, and the component returned by
                // startService becomes the explicit bind target.
                Intent intent = new Intent(context, VirtuosoClientHTTPService.class);
                intent.setAction("virtuoso.intent.action.START_VIRTUOSO_CLIENT_HTTP_SERVICE");
                ComponentName name = context.startService(intent);
                intent.setComponent(name);
                mBound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                // A false result leaves mBound false, so the next checkService call tries again.
                if (!mBound)
                {
                    CnCLogger.Log.w("Could not bind proxy service");
                }
            } catch (IllegalStateException ise) {
                // Not in foreground Proxy cannot be started.
                CnCLogger.Log.e("Attempt to start HTTP proxy while app is not in foreground. Is onResume() being called in the wrong place?");
            }
        }
    }

    /**
     * Releases reference to the HTTP proxy service.
     */
    synchronized void release(Context context)
    {
        // Unbinding is keyed on mService, so it happens only after onServiceConnected has
        // delivered the service.
        if (mService != null)
        {
            context.unbindService(mServiceConnection);
            mService = null;
            mBound = false;
        }
    }
    

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public synchronized void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDLInterface, interpreting the interface
            // to get back to the implementation in the service.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Proxy Service Connected: " + className.getClassName());
            }
            
            // Connections reporting any other component are ignored.
            if (VirtuosoClientHTTPService.class.getName().equals(className.getClassName())) {
                mService = IClientHTTPService.Stub.asInterface(service);
                if (null != mService)
                {
                    mBound = true;
                    // The address is fetched on a separate thread because getServer() is a remote
                    // call and this callback runs on the main thread.
                    new GetLocalServerAddressThread().start();

                } else {
                    CnCLogger.Log.e("Proxy service null");
                    mBound=false;
                }
            }
        }

        public synchronized void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Proxy Service Disconnected: " + className.getClassName());
            }
            mService = null;
            mBound = false;
            // Clear proxy data since it is no longer valid.
            CommonUtil.setProxy(null);
        }

        // Clears the same state as a disconnect. With mBound false and the proxy empty, the next
        // checkService rebinds.
        public synchronized void onBindingDied(ComponentName name) {
            CnCLogger.Log.w("Proxy binding dead");
            mService = null;
            mBound = false;
            // Clear proxy data since it is no longer valid.
            CommonUtil.setProxy(null);
        }
    };
    
    /**
     * Spawn a thread to fetch the proxy address from the background service.
     */
    private class GetLocalServerAddressThread extends Thread {
        @Override
        public void run() {
            try
            {
                // The binding is checked again because it may have been dropped between the
                // thread's start and this point.
                if (mBound && (null != mService))
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("setting proxy url");
                    }
                    // The address is stored globally. While it stays empty, checkService keeps
                    // treating the proxy as not running.
                    CommonUtil.setProxy(mService.getServer());
                }
                else
                {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("Cannot set proxy url, service not bound");
                    }
                }
            }
            catch (RemoteException re)
            {
                CnCLogger.Log.w("Remote exception on fetching proxy address ",re);
            }
            catch (Exception e)
            {
                // Other failures are logged at debug level only. The address stays empty, so the
                // next checkService call retries.
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("Exception in getting proxy url on http service binding " + e.getMessage());
                }
            }
        }
    }
}
