/*
 * Builds an Apache HttpClient whose pooled connection manager picks a socket factory by URL
 * scheme: plain sockets for "http" and the nested factory below for "https". For HTTPS, the nested
 * factory first opens an ordinary TCP connection. It then wraps that connection in TLS, runs the
 * handshake and checks the host name before the pool gets the socket. A failed name check closes
 * the connection and reaches the request as an SSLException.
 */
package com.welsaza.nv.enventa.mobile.shop.components.async.imageloading.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HTTP client shared by the image loader's threads.
 */
public final class HttpClientFactory {

    private HttpClientFactory() {
    }

    /**
     * The client keeps a pool of connections and is safe to use from several threads;
     * getConnectionManager().shutdown() closes the pool. HTTPS goes through the platform's
     * default SSL socket factory and host name verifier, as the app's other connections do.
     */
    public static HttpClient createNewInstance(String userAgent) {
        // Only the two registered schemes have a socket factory in the registry. A null userAgent
        // falls back to the http.agent system property, which may itself be unset.
        return HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new PlatformSslSocketFactory())
                        .build()))
                .setUserAgent(userAgent != null ? userAgent : System.getProperty("http.agent"))
                .build();
    }

    private static final class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            // Returns an unconnected plain socket; TLS is added only after connectSocket has
            // reached the server.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            final Socket plain = socket != null ? socket : createSocket(context);
            // Binding has to happen before connect. A connectTimeout of zero waits without limit,
            // as Socket.connect does.
            if (localAddress != null) plain.bind(localAddress);
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes to the TLS layer, because
            // createLayeredSocket checks the certificate against that name.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // under it. So the close after a failed name check releases both.
            final SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The explicit handshake makes certificate and protocol failures throw here, before
            // the session is read for the name check.
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLException("Host name " + target + " not verified");
            }
            return ssl;
        }
    }
}
