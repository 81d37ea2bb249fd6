/*
 * Wraps an SSLSocketFactory so that every SSL socket it creates is limited to TLS 1.1 and 1.2;
 * PaymentClient's HTTP stack uses it on API 19 and below. Each createSocket overload calls the
 * platform's default TLS factory and passes the result through enableTls. The cipher suite lists
 * are passed through unchanged.
 */
package com.obsaria.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source select the platform defaults.
        context.init(null, null, null);
        delegate = context.getSocketFactory();

    }

    /**
     * Null or non-SSL sockets come back untouched. For SSL sockets the enabled protocol list is
     * replaced, so TLS 1.0 and older are switched off even where the platform enables them by
     * default.
     */
    private Socket enableTls(Socket sock) {
        if (sock != null && sock instanceof SSLSocket) {
            ((SSLSocket) sock).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return sock;

    }


    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }
}
