/*
 * Builds server sockets that use TLS by handing every overload to the server socket factory of the
 * SSLContext given at construction. The context's factory is fetched again on each call, so every
 * socket follows the context's current settings.
 */
package com.pelrolix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class MyServerSocketFactory extends ServerSocketFactory {

  SSLContext  m_clsSslContext = null;

  /**
   * Package-private, so only classes in this package can create the factory. A null context is not
   * detected here; it fails with NullPointerException when the first socket is created.
   */
  MyServerSocketFactory(SSLContext clsSslContext){
    m_clsSslContext = clsSslContext;
  }
  
  @Override
  public ServerSocket createServerSocket() throws IOException {
      SSLServerSocketFactory clsSslServerSocketFactory = m_clsSslContext.getServerSocketFactory();      
      // The unbound form returns a socket that must be bound before it accepts connections.
      return clsSslServerSocketFactory.createServerSocket();
  }
  
  @Override
  public ServerSocket createServerSocket(int port, int backlog, InetAddress iAddress) throws IOException {
    SSLServerSocketFactory clsSslServerSocketFactory = m_clsSslContext.getServerSocketFactory();      
    return clsSslServerSocketFactory.createServerSocket(port, backlog, iAddress);
  }

  @Override
  public ServerSocket createServerSocket(int port, int backlog) throws IOException {
    SSLServerSocketFactory clsSslServerSocketFactory = m_clsSslContext.getServerSocketFactory();      
    return clsSslServerSocketFactory.createServerSocket(port, backlog);
  }

  @Override
  public ServerSocket createServerSocket(int port) throws IOException {
    SSLServerSocketFactory clsSslServerSocketFactory = m_clsSslContext.getServerSocketFactory();
    return clsSslServerSocketFactory.createServerSocket(port);
  }
  
}
