package com.dynatrace.android.agent.comm.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class is a factory class for creating socket for it to work with a HTTP delegate and SSL.
 * <p>
 * The TLS context is initialized with the configured {@link #keyMgrs} and a trust manager
 * created from the configured keystore.
 */
@SuppressWarnings("deprecation")
class SimpleSSLSocketFactory implements LayeredSocketFactory
{
    /** Contains SSL configured TLS context */
    private SSLContext context = null;

    /** Stores configured keystore */
    private KeyStore keyStore = null;

    /** Specifies whether any certificate is accepted */
    private boolean allowAnyCert = false;

    /** Stores configured key managers. */
    private KeyManager[] keyMgrs = null;

    /**
     * Creates a factory instance
     *
     * @param keyMgrs configured key managers for the communications channel.
     * @param ks configured key store for the trust manager.
     * @param allowSelfSignedCert whether any certificate is accepted.
     */
    SimpleSSLSocketFactory(KeyManager[] keyMgrs, KeyStore ks, boolean allowSelfSignedCert)
    {
        super();
        this.keyMgrs = keyMgrs;
        this.keyStore = ks;
        this.allowAnyCert = allowSelfSignedCert;
    }

    /**
     * Creates and initializes TLS context with key mgr and trust mgr.
     *
     * @return a TLS context to be used for creating socket.
     * @throws IOException if the context cannot be created or initialized
     */
    private SSLContext createSimpleSSLContext() throws IOException
    {
        try {
        	SSLContext ctx = SSLContext.getInstance("TLS");

        	// Create one and only trust manager.
        	TrustManager[] tMgrs = new TrustManager[] { new LocalX509TrustManager(this.keyStore, this.allowAnyCert) };

        	// Initialize SSL context with the configured key/trust managers
			ctx.init(this.keyMgrs, tMgrs, null);

        	return ctx;
        } catch (Exception ex) {
        	throw new IOException(ex.getMessage());
        }
    }

    /**
     * Retrieves initialized TLS context.
     *
     * @return the lazily created TLS context
     * @throws IOException if the context cannot be created
     */
    private SSLContext getContext() throws IOException
    {
    	if (this.context == null) {
    		this.context = createSimpleSSLContext();
    	}
    	return this.context;
    }

    /**
     * Creates and configures socket.
     */
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {

        SSLSocket sslsock;
        if (sock != null) {
            sslsock = (SSLSocket) sock;
        } else {
            sslsock = (SSLSocket) createSocket();
        }

        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
            	localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        int timeout = HttpConnectionParams.getConnectionTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        try {
            sslsock.connect(remoteAddress, timeout);
        } catch (IOException iox) {
            if (sock == null) {
                try {
                    sslsock.close();
                } catch (Exception x) {
                    // ignore
                }
            }
            throw iox;
        }

        sslsock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));

        try {
            BrowserCompatHostnameVerifier v = new BrowserCompatHostnameVerifier();
            v.verify(host, sslsock);
        } catch (IOException iox) {
            try {
                sslsock.close();
            } catch (Exception x) {
                // ignore
            }
            throw iox;
        }

		return sslsock;
	}

    /**
     * Utilizes TLS context to create a socket with protocol.
     */
	public Socket createSocket() throws IOException {
		return getContext().getSocketFactory().createSocket();
	}

	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {

		Socket s = getContext().getSocketFactory().createSocket(socket, host,
				port, autoClose);

		if (s instanceof SSLSocket) {
            BrowserCompatHostnameVerifier v = new BrowserCompatHostnameVerifier();
            v.verify(host, ((SSLSocket)s));
		}

		return s;
	}

	@Override
	public boolean equals(Object otherObj) {
		return (otherObj == null) ? false
				: otherObj.getClass().equals(SimpleSSLSocketFactory.class);
	}

	@Override
	public int hashCode() {
		return SimpleSSLSocketFactory.class.hashCode();
	}

}
