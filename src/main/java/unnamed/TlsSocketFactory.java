/*
 * Wraps the platform's default TLS socket factory and restricts each socket it creates to TLSv1.2.
 * The constructor builds an SSLContext with default key managers, trust managers and random
 * source. Each createSocket overload delegates to it and passes the result through enableTls12,
 * which leaves non-TLS sockets untouched.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws SSLException {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            delegate = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Setup failures surface as an SSLException that carries only the message, so the
            // original cause is not attached.
            throw new SSLException(e.getMessage());
        }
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
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            List<String> values = new ArrayList<>(Arrays.asList(ssl.getSupportedProtocols()));
            // Only TLSv1.2 survives the intersection: a socket supporting TLSv1, TLSv1.1, TLSv1.2
            // and TLSv1.3 is left with TLSv1.2 alone, so TLSv1.3 is switched off as well, and a
            // socket without TLSv1.2 support gets an empty enabled list.
            values.retainAll(Collections.singletonList("TLSv1.2"));
            ssl.setEnabledProtocols(values.toArray(new String[values.size()]));
        }
        return socket;
    }
}
