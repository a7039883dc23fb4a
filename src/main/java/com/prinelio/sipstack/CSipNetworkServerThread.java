package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLServerSocket;

/**
 * Listens on the local TCP (or TLS) port for connections the far end opens, and reads each one
 * with the framing of CSipNetworkThread, handing every message to the stack. The server socket is
 * kept in the stack, which closes it on Stop. Stopping is cooperative, as in CSipNetworkThread.
 */
class CSipNetworkServerThread extends Thread
{
	private CSipStack		m_clsSipStack;
	private ESipProtocol	m_eProtocol;
	private volatile boolean	m_bStop = false;

	CSipNetworkServerThread(CSipStack clsSipStack, ESipProtocol eProtocol)
	{
		m_clsSipStack = clsSipStack;
		m_eProtocol = eProtocol;
		setName("SipNetworkServerThread(" + eProtocol + ")");
	}

	void SetStop()
	{
		m_bStop = true;
	}

	@Override
	public void run()
	{
		ServerSocket clsServerSocket;

		try
		{
			if (m_eProtocol == ESipProtocol.E_TLS)
			{
				m_clsSipStack.m_clsTlsServerSocket = (SSLServerSocket) m_clsSipStack.m_clsSslServerSocketFactory.createServerSocket(m_clsSipStack.m_clsSetup.m_iLocalTlsPort);
				clsServerSocket = m_clsSipStack.m_clsTlsServerSocket;
			}
			else
			{
				m_clsSipStack.m_clsTcpServerSocket = new ServerSocket(m_clsSipStack.m_clsSetup.m_iLocalTcpPort);
				clsServerSocket = m_clsSipStack.m_clsTcpServerSocket;
			}
			clsServerSocket.setSoTimeout(1000);
		}
		catch (Exception e)
		{
			System.out.println("CSipNetworkServerThread " + m_eProtocol + " listen failed: " + e);
			return;
		}

		while (m_bStop == false)
		{
			try
			{
				final Socket clsSocket = clsServerSocket.accept();

				Thread clsThread = new Thread() {
					@Override
					public void run() {
						Process(clsSocket);
					}
				};
				clsThread.setName(getName() + " " + clsSocket.getRemoteSocketAddress());
				clsThread.start();
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
				break;
			}
		}
	}

	/**
	 * Reads one accepted connection until it closes, fails or the thread is stopped.
	 */
	private void Process(Socket clsSocket)
	{
		try
		{
			InputStream clsStream = clsSocket.getInputStream();
			InputStreamReader clsReader = new InputStreamReader(clsStream, m_clsSipStack.m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSipStack.m_clsSetup.m_strCharSet);
			char arrBuf[] = new char[4096];
			StringBuffer clsBuffer = new StringBuffer();

			clsSocket.setSoTimeout(1000);
			while (m_bStop == false)
			{
				int iLen;
				try
				{
					iLen = clsReader.read(arrBuf);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				if (iLen < 0) break;

				clsBuffer.append(arrBuf, 0, iLen);

				String strMessage;
				while ((strMessage = CSipNetworkThread.GetMessage(clsBuffer)) != null)
				{
					CSipMessage clsMessage = new CSipMessage();
					if (clsMessage.Parse(strMessage) != -1)
					{
						m_clsSipStack.RecvMessage(clsMessage);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("CSipNetworkServerThread " + m_eProtocol + " connection: " + e);
		}
		finally
		{
			try
			{
				clsSocket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
