/*
 * Decorates a delegate SSLSocketFactory: every createSocket overload forwards its arguments
 * unchanged, then passes the new socket through applyProtocols before returning it. The cipher
 * suite queries are forwarded untouched, so this wrapper only changes which protocol versions a
 * socket may negotiate. Sockets that are not SSLSockets come back as the delegate made them.
 */
package com.briridor.virtuoso.net.security;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and enables TLS v1.1 and v1.2 on created sockets where the
 * platform supports them, falling back to TLS v1 otherwise.
 */
public class VirtuosoTls2SocketFactory extends SSLSocketFactory {
    /**
     * Shared static arrays handed to setEnabledProtocols; they replace the socket's enabled list
     * rather than adding to it.
     */
    private static final String [] tlsV1Protocols = {"TLSv1"};
    private static final String [] tlsV11V12Protocols = { "TLSv1.1", "TLSv1.2" };

    final SSLSocketFactory delegate;

    VirtuosoTls2SocketFactory(SSLSocketFactory ssf) {
        delegate = ssf;
    }

    /**
     * Example: on API 21 a socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends with only TLSv1.1 and
     * TLSv1.2 enabled, so TLSv1 is switched off; on API 15 the same socket gets only TLSv1.
     */
    private Socket applyProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sock = (SSLSocket) socket;
            // below version 16, JellyBean, everything is at best set at TLS v1
            if ((Build.VERSION.SDK_INT < 16)
                    || (sock == null)
                    || !hasModernTls( sock )) {
                sock.setEnabledProtocols(tlsV1Protocols);
            } else {
                sock.setEnabledProtocols(tlsV11V12Protocols);
            }
        }
        return socket;
    }

    /**
     * True if either TLSv1.1 or TLSv1.2 appears among the supported protocols; for example a list
     * of SSLv3 and TLSv1 gives false and the caller falls back to TLSv1.
     */
    private boolean hasModernTls(SSLSocket sock) {
        String [] protocols = sock.getSupportedProtocols();
        for (String protocol : protocols) {
            if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cipher suites come straight from the delegate; only protocol versions are changed.
     */
    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the already connected termSocket; autoClose decides whether closing the
     * returned socket also closes termSocket.
     */
    @Override
    public final Socket createSocket(Socket termSocket, String host, int port,
            boolean autoClose) throws IOException {
        return applyProtocols( delegate.createSocket(termSocket, host, port, autoClose) );
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return applyProtocols( delegate.createSocket(host, port) );
    }

    @Override
    public final Socket createSocket(String host, int port,
            InetAddress clientHost, int clientPort) throws IOException {
        return applyProtocols( delegate.createSocket(host, port, clientHost, clientPort) );
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return applyProtocols( delegate.createSocket(host, port) );
    }

    @Override
    public final Socket createSocket(InetAddress address, int port,
            InetAddress clientAddress, int clientPort) throws IOException {
        // Like the others, the local bind address and port go to the delegate unchanged before the
        // protocols are applied.
        return applyProtocols( delegate.createSocket(address, port, clientAddress, clientPort) );
    }
}
