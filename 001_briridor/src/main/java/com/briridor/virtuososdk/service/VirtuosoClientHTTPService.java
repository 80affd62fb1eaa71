/*
 * Android bound service that runs a local HTTP web server on a background thread and hands its
 * base URL to clients through an AIDL binder. Start commands go through startHttpServers, which
 * spawns a ServerThread. Under a shared lock, that thread binds the local server to a saved port
 * or to one the OS assigns, passes the port and address to the injected request dispatcher, and
 * saves a changed port. For one fixed authority it also binds a second server on the first IPv4
 * address of an active non-loopback interface. The binder's getServer polls the fields the thread
 * sets, so a caller may wait until binding completes.
 */
package com.briridor.virtuososdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.interfaces.IClientHTTPService;
import com.briridor.virtuososdk.proxy.VirtuosoWebServer;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.inject.Inject;
import javax.inject.Named;

public class VirtuosoClientHTTPService extends Service {

    /**
     * Injected application context; ServerThread.run later replaces it with
     * getApplicationContext() before reading preferences.
     */
    @Inject @Named("ApplicationContext")
	Context appContext;
    /**
     * Dispatcher for the local server; ServerThread gives it the bound port and address after
     * binding.
     */
    @Inject
    ProxyRequestDispatcher requestHandler;

    /**
     * Dispatcher for the public-interface server, filled from the same provider as requestHandler
     * but through its own get() call.
     */
    @Inject
    ProxyRequestDispatcher publicRequestHandler;
	/**
	 * Port of the local server, 0 until ServerThread binds; getServer and getPort read it, and the
	 * public server first tries port + 2.
	 */
	int port = 0;
    /**
     * Port the public server actually obtained, which differs from port + 2 when the OS assigned
     * one.
     */
    private int boundPort = 0;
    private VirtuosoContextComponent diComponent;
	/**
	 * Monitor held for the whole of ServerThread.run, so two threads started before server is set
	 * cannot both build servers.
	 */
	private final Object lock = new Object();

	InetAddress localAddress = null;
    /**
     * First IPv4 address found on an up, non-loopback, non-virtual interface; null when none is
     * found or the search throws.
     */
    InetAddress publicAddress = null;

    private VirtuosoWebServer server;
    private VirtuosoWebServer publicServer;

	/**
	 * Binder returned from onBind; its getServer gives the local server's base URL.
	 */
	private final IClientHTTPService.Stub binder = new IClientHTTPService.Stub () {
		@Override
		public String getServer () throws RemoteException {
			
			// Skips polling once the thread has already published server, address and port.
			if (server == null || localAddress == null || port <= 0) {

				int i = 0;
				// 5 secs (approximate)
				while (server == null || localAddress == null || port <= 0) {
					// Caps the wait at 50 polls of 100 ms, about 5 seconds; after that it falls
					// through with whatever state exists.
					if (i++ >= 50) {
						break;
					}
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
						CnCLogger.Log.d("WAITING FOR SERVICE THREAD TO START");
					}
					// An interrupt only ends the current sleep; the loop keeps polling until the
					// cap.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						//do nothing
					}
				}
			}
			
			if (localAddress != null && port > 0) {
				return "http://" + localAddress.getHostAddress() + ":" + port + "/";
			} else {
				return null;
			}
		}
	};

	/**
	 * Starts the server thread if no server has been created yet.
	 * @param intent the start intent
	 */
	private void startHttpServers (final Intent intent) {
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("onStart(): Entering the onStart method");
		}
		//only create the server if it has not yet been created.
		if (server == null) {
			// The server == null check here is made without the lock, so several threads may be
			// started; run rechecks under the lock and the extra threads do nothing.
			try {
				new ServerThread().start();
			} catch (IllegalThreadStateException e1) {
				CnCLogger.Log.e("Exception starting http service start thread");
			}
		}
	}

	/**
	 * Method to return the active port number for the client http service.
	 * @return The port being used by the client http service.
	 */
	public int getPort () {
		// Returns 0 until ServerThread has bound the local server.
		return port;
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Every client gets the same binder object.
		return binder;
	}

    @Override
    public void onCreate () {
        super.onCreate();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
            CnCLogger.Log.v("Entering the onCreate method");
        }
        // Registers this service's application context with CommonUtil only when none is set,
        // before the DI component is fetched.
        if(CommonUtil.getApplicationContext() == null) {
            CommonUtil.setApplicationContext(getApplicationContext());
        }
        diComponent = CommonUtil.getDIContextComponent();
        // Fills appContext, requestHandler and publicRequestHandler; Android runs onCreate before
        // any start command, so the dispatchers are set before ServerThread uses them.
        diComponent.inject(this);
    }


	@Override
	public void onDestroy () {
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Entering the onDestroy method");
		}
		//stop the servers if they have been created.
		if (server != null) {
			// Close failures are ignored, so the public server is still closed and super.onDestroy
			// still runs.
			try {
                server.close();
			} catch (IOException ignore) {
			}
        }
		if (publicServer != null) {
			try {
                publicServer.close();
			} catch (IOException ignore) {
			}
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory () {
		CnCLogger.Log.w("Service: OnLowMemory()");
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind (final Intent intent) {
		// Returning false means Android will not call onRebind for later binds.
		return false;
	}

	@Override
	public void onRebind (final Intent intent) {
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("onRebind");
		}
		super.onRebind(intent);
	}

    /**
     * @return START_STICKY as we want this service to remain started after an action is performed.
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands are harmless: a thread is only spawned while server is null, and
        // run rechecks under the lock.
        startHttpServers(intent);
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The older onStart callback also routes to startHttpServers.
        startHttpServers(intent);
    }

	/**
	 * Background thread that builds and binds the servers; one is started by each startHttpServers
	 * call that found server null.
	 */
	private class ServerThread extends Thread {

		final VirtuosoClientHTTPService service;

		private ServerThread()
		{
			super();
			service = VirtuosoClientHTTPService.this;
		}
        /**
         * Called only from run while the lock is held and after the local port is known, because
         * the first public port tried is port + 2.
         */
        private void bindPublicInterface() {
            Exception failureException = null;
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while(ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    // Takes the first IPv4 address of the first interface that is up, not loopback
                    // and not virtual; IPv6 addresses are skipped.
                    if(iface.isUp() && !iface.isLoopback() && !iface.isVirtual()) {
                        Enumeration<InetAddress> addresses = iface.getInetAddresses();
                        while(addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            if (address instanceof Inet4Address) {
                                publicAddress = address;
                                // This break leaves only the address loop; the check below then
                                // leaves the interface loop.
                                break;
                            }
                        }
                    }
                    //only want to break out of here if a valid interface is found
                    if(publicAddress != null) {
                        break;
                    }
                }
                if (publicAddress != null) {
                    publicServer = new VirtuosoWebServer();
                    publicServer.setDispatcher(publicRequestHandler);
                    try {
                        try {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("Trying to bind on public");
                            }
                            // Tries two above the local port first; for example, local 8080 gives
                            // 8082.
                            publicServer.start(publicAddress, port + 2);
                        } catch (IOException cause) {
                            try {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Connection on public port " + (port + 2) + " failed, trying OS assigned");
                                }
                                // A fresh server is built for the retry, and port 0 lets the OS
                                // choose a free port.
                                publicServer = new VirtuosoWebServer();
                                publicServer.setDispatcher(publicRequestHandler);
                                publicServer.start(publicAddress, 0);
                            } catch (IOException anotherCause) {
                                // Rethrowing passes the second failure to the outer catch, which
                                // records it for logging.
                                throw anotherCause;
                            }
                        }
                        // Read back from the server, so after the fallback it holds the
                        // OS-assigned port.
                        boundPort = publicServer.getPort();
                        publicRequestHandler.setPort(boundPort);
                        publicRequestHandler.setHostAddress(publicAddress);

                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("port " + boundPort + " obtained on " + publicAddress.getHostAddress());
                        }

                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Ready, Waiting for requests...");
                        }
                    } catch (IOException bindException) {
                        failureException = bindException;
                    }
                }
            } catch (Exception e) {
                // Any other exception, such as one from interface enumeration, is recorded and
                // resets publicAddress to null.
                failureException = e;
                publicAddress = null;
            }

            if (failureException != null) {
                //Log the failure to start the public server.
                CnCLogger.Log.e("Exception starting VirtuosoClientHttpService public interface: " + failureException.toString());
            }
        }

		@Override
		public void run ()
		{
			// The lock plus the recheck of server ensure that only the first of several racing
			// threads binds; the others exit at once.
			synchronized (lock) {
				if (server == null) {
					Exception failureException = null;

					// Once http thread is started for server, account for its TX and RX bytes
					TrafficStats.setThreadStatsTag(-301989886);

					// server is assigned before binding, but getServer's polling also waits for
					// localAddress and port, so it does not return early.
					server = new VirtuosoWebServer();
                    // Overwrites the injected appContext with this service's application context.
                    appContext = getApplicationContext();
					SharedPreferences p = appContext.getSharedPreferences("VirtuosoProxy", Context.MODE_PRIVATE);
					// Last port saved by an earlier run, or 0 when none is saved, which asks the
					// OS to assign one.
					int start_port = p.getInt("port", 0);
                    String authority = CommonUtil.getAuthority(appContext);
					server.setDispatcher(requestHandler);

                    try {
                        localAddress = InetAddress.getLocalHost();
                    } catch (UnknownHostException e) {
                        try {
                            localAddress = InetAddress.getByAddress(new byte[]{127,0,0,1});
                        } catch (UnknownHostException e1) {
                            localAddress = null;
                        }
                    }

                    if(localAddress != null) {
                        try {
                            try {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Trying to bind");
                                }
                                // Tries the saved port first, so a restart reuses the previous
                                // port when it is free.
                                server.start(localAddress, start_port);
                            } catch (IOException cause) {
                                try {
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("Connection on port " + start_port + " failed, trying OS assigned");
                                    }
                                    // The first server object is replaced rather than restarted,
                                    // and the retry uses port 0 so the OS picks any free port.
                                    server = new VirtuosoWebServer();
                                    server.setDispatcher(requestHandler);
                                    server.start(localAddress, 0);
                                } catch (IOException anotherCause) {
                                    throw anotherCause;
                                }
                            }

                            // Read back from the server, so with start_port 0 this is the port the
                            // OS chose.
                            port = server.getPort();
                            requestHandler.setPort(port);
                            requestHandler.setHostAddress(localAddress);
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("port " + port + " obtained on " + localAddress.getHostAddress());
                            }

                            // Saves the port whenever it differs from the stored value, including
                            // the first run, where start_port is 0.
                            if (start_port != port) {
                                p.edit().putInt("port", port).
                                        apply();
                            }

                            // Broadcasts only when a previously saved port changed, for example
                            // saved 8080 but bound 43211; a first run with start_port 0 saves the
                            // port without broadcasting.
                            if(start_port != 0 && start_port != port) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Sending broadcast for changed port");
                                }
                                CommonUtil.Broadcasts.sendLocalBroadcast(authority + ".PROXY_PORT_UPDATE");
                            }


                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                CnCLogger.Log.d("Ready, Waiting for requests...");
                            }
                        } catch (IOException bindException) {
                            failureException = bindException;
                        }
                    }
					// A failed bind is only logged; port stays 0, so getServer returns null after
					// its wait.
					if (failureException != null) {
						//Log the failure to start the server.
						CnCLogger.Log.e("Exception starting VirtuosoClientHttpService: " + failureException.toString());
					}

                    // The public interface is bound only for this one authority, and only after
                    // the local attempt, whether or not that attempt succeeded.
                    if(authority.equals("com.briridor.virtuososdk.provider.reference")) {
                        bindPublicInterface();
                    }
				}
			}
		}
	}
}
