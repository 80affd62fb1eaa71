package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.interfaces.IVirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Implementation of the IService interface
 *
 */
class ServiceImpl implements IService {

    /**
     * Application context, so the binding does not keep any Activity passed in alive.
     */
    final private Context mContext;
    
    /**
     * Not synchronized; the callbacks copy it to a local before the null check, so a concurrent
     * change cannot null it between check and call.
     */
    private IConnectionObserver mObserver;
    
    /**
     * Virtuoso Service Connection provides instructions for when 
     * we bind and unbind to the Virtuoso Service
     */
    final private ServiceConnection mServiceConnection;
    
    /**
     * Caches the state of the Bound connection
     */
    private boolean mBound;

    /**
     * True while a bindService request is registered and not yet released by unbind
     */
    private boolean mBindRequested;
    

    
    /**
     * Virtuoso Service provides access to IVirtuoso 
     * interfaces and proxies. 
     */
    protected IVirtuosoService mService = null;

    

    ServiceImpl(Context context){
    	if (context == null) {
    		throw new IllegalArgumentException ( "Context is invalid");
    	}
        mContext = context.getApplicationContext();
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    CnCLogger.Log.d("Service Connected: " + className.getClassName());
                }
                // Only connections to VirtuosoService are accepted; callbacks for other components
                // are ignored.
                if(VirtuosoService.class.getName().equals(className.getClassName())) {
                    // This is called when the connection with the service has been
                    // established, giving us the service object we can use to
                    // interact with the service.  We are communicating with our
                    // service through an IDL interface, so get a client-side
                    // representation of that from the raw service object.
                    mService = IVirtuosoService.Stub.asInterface(service);

                    //make certain that we can access the service.
                    if(mService == null) {
                        //something has gone terribly wrong.
                        //most likely we shouldn't see this unless there's a bug in our 
                        //service code.
                        CnCLogger.Log.e("service null");
                    } else {
                        // Set only once a non-null service interface exists, so the observer is
                        // told connected only when calls can be made.
                        mBound = true;
                        IConnectionObserver mOb = mObserver;
                        if (mOb != null) {
                            mOb.connected();
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
        		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
                    CnCLogger.Log.d("Service Disconnected: " + className.getClassName());
                }
                mService = null;
                mBound = false;
                IConnectionObserver mOb = mObserver;
                if (mOb != null) {
                    mOb.disconnected();
                }
            }
        };
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public boolean bind(){
    	// Rebinds when either flag shows no usable connection. bindService returning true means a
    	// request is in progress, not that onServiceConnected has run, so mService can still be
    	// null after this returns true.
    	if(!mBound || mService == null){
        	Intent intent = new Intent(mContext, VirtuosoService.class);
            intent.setAction(Common.START_VIRTUOSO_SERVICE);
            mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (mBound) {
                mBindRequested = true;
            }
    	}
        return mBound;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public void unbind(){
    	// Keyed on the registered bind request, so a pending or disconnected binding is
    	// also released.
    	if(mBindRequested){
    		mContext.unbindService(mServiceConnection);
    		mBindRequested = false;
    		mService = null;
    		mBound = false;
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBound() {
    	// Not synchronized; reflects the last value written by bind, unbind or the connection
    	// callbacks.
    	return mBound;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	synchronized public int getStatus() throws ServiceException {

        try{
        	// Returns 1 without any remote call when not bound.
        	if (!mBound) {
        		return 1;
        	}
            // mBound can be true before mService is set; the resulting NullPointerException is
            // turned into a ServiceException.
            return mService.state();
        }catch(RemoteException e){
        	CnCLogger.Log.e("rpc failure", e);
            throw new ServiceException(e.getMessage(), e);
        }catch(NullPointerException e){
        	CnCLogger.Log.e("service null", e);
            throw new ServiceException("Service is not connected", e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void pauseDownloads() throws ServiceException {
        try{
            // No bound check; a missing service shows up as a NullPointerException and is rethrown
            // as "Service is not connected". The same pattern repeats in the methods below.
            mService.pauseDownloads();
        }catch(RemoteException e){
        	CnCLogger.Log.e("rpc failure", e);
            throw new ServiceException(e.getMessage(), e);
        }catch(NullPointerException e){
        	CnCLogger.Log.e("service null", e);
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resumeDownloads() throws ServiceException {
		try{
			mService.resumeDownloads();
		}catch(RemoteException e){
			CnCLogger.Log.e("rpc failure", e);
			throw new ServiceException(e.getMessage(), e);
		}catch(NullPointerException e){
			CnCLogger.Log.e("service null", e);
			throw new ServiceException("Service is not connected", e);
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getOverallThroughput() throws ServiceException {
        try {
            return mService.getOverallThroughput();
        } catch(RemoteException e){
        	CnCLogger.Log.e("rpc failure", e);
            throw new ServiceException(e.getMessage(), e);
        }catch(NullPointerException e){
        	CnCLogger.Log.e("service null", e);
            throw new ServiceException("Service is not connected", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getWindowedThroughput() throws ServiceException {
        try{
            return mService.getWindowedThroughput();
        }catch(RemoteException ex){
        	CnCLogger.Log.e("rpc failure", ex);
            throw new ServiceException(ex.getMessage(), ex);
        }catch(NullPointerException ex){
        	CnCLogger.Log.e("service null", ex);
            throw new ServiceException("Service is not connected", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getCurrentThroughput() throws ServiceException {
        try{
            return mService.getCurrentThroughput();
        }catch(RemoteException ex){
        	CnCLogger.Log.e("rpc failure", ex);
            throw new ServiceException(ex.getMessage(), ex);
        }catch(NullPointerException ex){
        	CnCLogger.Log.e("service null", ex);
            throw new ServiceException("Service is not connected", ex);
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnectionObserver(IConnectionObserver observer) {
		// A null observer stops notifications; it is read only inside the connection callbacks.
		mObserver = observer;
	}


}
