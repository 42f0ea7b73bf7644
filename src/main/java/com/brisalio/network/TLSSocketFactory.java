/*
 * Produces SSL sockets from the platform's default factory and, before returning each one, adds
 * TLSv1.1 and TLSv1.2 to its enabled protocols wherever the socket supports them. Each
 * createSocket overload forwards its arguments unchanged to the wrapped factory and passes the
 * result through enableTLS, while the cipher-suite queries are answered by the wrapped factory
 * alone.
 */
package com.brisalio.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default SSLSocketFactory and enables TLSv1.1 and TLSv1.2 on its sockets, which old Android
 * versions support but leave off.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static TLSSocketFactory instance;

    private SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * Created lazily on the first call; synchronized so that concurrent first calls still yield a
     * single instance.
     */
    public static synchronized TLSSocketFactory getInstance() {
        if(instance == null) {
            instance = new TLSSocketFactory();
        }
        return instance;
    }

    private Socket enableTLS(Socket socket) {
        // Plain sockets pass through untouched.
        if(socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // A LinkedHashSet keeps the currently enabled protocols in their order and ignores an
            // addition already present: enabled TLSv1 and TLSv1.1 with TLSv1.2 supported become
            // TLSv1, TLSv1.1, TLSv1.2.
            Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(ssl.getEnabledProtocols()));
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            for(String p : new String[] {"TLSv1.1", "TLSv1.2"}) {
                // Only supported protocols are added, since enabling an unsupported one makes
                // setEnabledProtocols throw.
                if(supported.contains(p)) {
                    protocols.add(p);
                }
            }
            ssl.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }
}
