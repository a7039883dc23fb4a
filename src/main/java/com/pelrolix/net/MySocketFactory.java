/*
 * Builds client sockets that use TLS by passing each of the five SocketFactory overloads to the
 * socket factory of the SSLContext given at construction. No state is kept beyond that context,
 * and its factory is fetched again on every call.
 */
package com.pelrolix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MySocketFactory extends SocketFactory {
    
  SSLContext  m_clsSslContext = null;

  /**
   * Package-private; the context passed in decides which keys and trust material every socket
   * uses. A null context fails only on the first createSocket call.
   */
  MySocketFactory(SSLContext clsSslContext){
    m_clsSslContext = clsSslContext;
  }
  
  @Override
  public Socket createSocket() throws IOException {
    SSLSocketFactory clsSslSocketFactory = m_clsSslContext.getSocketFactory();      
    // The unconnected form must be connected by the caller before any handshake can take place.
    return clsSslSocketFactory.createSocket();
  }

  @Override
  public Socket createSocket(InetAddress host, int port, InetAddress localHost,
      int localPort) throws IOException {
    SSLSocketFactory sslSocketFactory =  m_clsSslContext.getSocketFactory();
    return sslSocketFactory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
  
    SSLSocketFactory clsSslSocketFactory = m_clsSslContext.getSocketFactory();      
    return clsSslSocketFactory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost,
      int localPort) throws IOException, UnknownHostException {
    SSLSocketFactory sslSocketFactory =  m_clsSslContext.getSocketFactory();
    // The local address and port bind the socket's own end before it connects to the host.
    return sslSocketFactory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException,
      UnknownHostException {
    SSLSocketFactory clsSslSocketFactory = m_clsSslContext.getSocketFactory();      
    // Host names are resolved by the underlying factory, which can throw UnknownHostException.
    return clsSslSocketFactory.createSocket(host, port);
  }
}
