/*
 * Produces sockets whose connect, reads and writes go through native TLS descriptors from
 * CTlsFactory. A socket is made unconnected by createSocket() and gets its descriptor from
 * CTlsFactory.Connect. It then hands out one lazily built input stream and one output stream over
 * that descriptor. The receive time-out is kept on the socket and pushed into the input stream
 * whenever either one is set or built. Closing passes the descriptor to CTlsFactory.Close once and
 * refuses any later stream request.
 */
package com.prinelio.aria;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Client socket factory for SIP over TLS. Its sockets run over the native TLS connections of
 * CTlsFactory, so CTlsFactory.Init must have set the certificate, key and cipher list before a
 * socket connects.
 */
public class CTlsSocketFactory extends SocketFactory
{
	/** Returns an unconnected socket; connect opens the TLS connection. */
	@Override
	public Socket createSocket() throws IOException
	{
		return new CTlsSocket();
	}

	/**
	 * Every form that connects at creation throws, so a caller must use createSocket() and then
	 * connect.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * An SSLSocket over one native TLS descriptor. It has one input stream, which setSoTimeout
	 * reaches also after the stream was handed out.
	 */
	private static class CTlsSocket extends SSLSocket
	{
		private static final int CONNECT_TIMEOUT = -2;	// Connect's result when the time-out passed

		/**
		 * Native descriptor: -1 until connect succeeds. Close leaves it as it is, so m_bClosed is
		 * what marks a closed socket.
		 */
		private int m_iFd = -1;
		/**
		 * Time-out kept for an input stream not yet built; 0 until setSoTimeout is called.
		 */
		private int m_iRecvTimeout = 0;
		private boolean m_bClosed = false;
		/**
		 * Built on first request and then reused, so all callers share one stream per direction.
		 */
		private CTlsInputStream m_clsInputStream = null;
		private CTlsOutputStream m_clsOutputStream = null;

		@Override
		public void connect(SocketAddress clsEndpoint, int iTimeout) throws IOException
		{
			// Only InetSocketAddress endpoints are handled; any other SocketAddress type fails
			// this cast with ClassCastException.
			InetSocketAddress clsAddress = (InetSocketAddress) clsEndpoint;
			String strIp = clsAddress.isUnresolved() ? clsAddress.getHostString() : clsAddress.getAddress().getHostAddress();

			// The time-out is handed over unchanged; Socket.connect(endpoint) without one arrives
			// here with 0.
			int iFd = CTlsFactory.Connect(strIp, clsAddress.getPort(), iTimeout);
			if (iFd == CONNECT_TIMEOUT)
			{
				throw new SocketTimeoutException("TLS connect to " + clsEndpoint + " timed out");
			}
			// Any other negative result is a failure that is not a time-out.
			if (iFd < 0)
			{
				throw new IOException("TLS connect to " + clsEndpoint + " failed");
			}
			// The descriptor is stored only on success, so after a failed connect getInputStream
			// still throws.
			m_iFd = iFd;
		}

		@Override
		public synchronized InputStream getInputStream() throws IOException
		{
			if (m_iFd < 0 || m_bClosed)
			{
				throw new SocketException("socket is not connected");
			}
			if (m_clsInputStream == null)
			{
				m_clsInputStream = new CTlsInputStream(m_iFd);
				// A time-out set before the stream existed is applied now.
				m_clsInputStream.SetRecvTimeout(m_iRecvTimeout);
			}
			return m_clsInputStream;
		}

		@Override
		public synchronized OutputStream getOutputStream() throws IOException
		{
			if (m_iFd < 0 || m_bClosed)
			{
				throw new SocketException("socket is not connected");
			}
			if (m_clsOutputStream == null)
			{
				m_clsOutputStream = new CTlsOutputStream(m_iFd);
			}
			return m_clsOutputStream;
		}

		@Override
		public synchronized void setSoTimeout(int iTimeout) throws SocketException
		{
			// Stored so a stream built later gets it too; a stream already handed out is updated
			// at once.
			m_iRecvTimeout = iTimeout;
			if (m_clsInputStream != null)
			{
				m_clsInputStream.SetRecvTimeout(iTimeout);
			}
		}

		@Override
		public int getLocalPort()
		{
			// Not synchronized; asks the native side on each call.
			return m_iFd < 0 ? -1 : CTlsFactory.GetLocalPort(m_iFd);
		}

		@Override
		public synchronized void close() throws IOException
		{
			// The native close runs once even if close is called again; a socket closed before
			// connect only gets the flag.
			if (m_iFd >= 0 && !m_bClosed)
			{
				CTlsFactory.Close(m_iFd);
			}
			m_bClosed = true;
		}

		// The handshake is part of connect and the cipher list comes from CTlsFactory.Init, so the
		// rest of SSLSocket is not offered here.
		@Override
		public String[] getSupportedCipherSuites() { throw new UnsupportedOperationException(); }
		@Override
		public String[] getEnabledCipherSuites() { throw new UnsupportedOperationException(); }
		@Override
		public void setEnabledCipherSuites(String[] suites) { throw new UnsupportedOperationException(); }
		@Override
		public String[] getSupportedProtocols() { throw new UnsupportedOperationException(); }
		@Override
		public String[] getEnabledProtocols() { throw new UnsupportedOperationException(); }
		@Override
		public void setEnabledProtocols(String[] protocols) { throw new UnsupportedOperationException(); }
		@Override
		public SSLSession getSession() { throw new UnsupportedOperationException(); }
		@Override
		public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException(); }
		@Override
		public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException(); }
		@Override
		public void startHandshake() { throw new UnsupportedOperationException(); }
		@Override
		public void setUseClientMode(boolean mode) { throw new UnsupportedOperationException(); }
		@Override
		public boolean getUseClientMode() { throw new UnsupportedOperationException(); }
		@Override
		public void setNeedClientAuth(boolean need) { throw new UnsupportedOperationException(); }
		@Override
		public boolean getNeedClientAuth() { throw new UnsupportedOperationException(); }
		@Override
		public void setWantClientAuth(boolean want) { throw new UnsupportedOperationException(); }
		@Override
		public boolean getWantClientAuth() { throw new UnsupportedOperationException(); }
		@Override
		public void setEnableSessionCreation(boolean flag) { throw new UnsupportedOperationException(); }
		@Override
		public boolean getEnableSessionCreation() { throw new UnsupportedOperationException(); }
	}
}
