/*
 * Adapts a native TLS descriptor to InputStream by passing each read to CTlsFactory.Recv, using
 * the timeout last set through SetRecvTimeout. A Recv result of 0 is treated as a closed
 * connection and raised as an IOException.
 */
package com.prinelio.aria;

import java.io.IOException;
import java.io.InputStream;

public class CTlsInputStream extends InputStream
{
	private int m_iFd = -1;//Native Tls descriptor
	private int m_iRecvTimeout = 0;//Receive timeout
	public CTlsInputStream(int fd)
	{
		this.m_iFd = fd;
	};

	public void SetRecvTimeout(int timeout)
	{
		this.m_iRecvTimeout = timeout;
	}

	@Override
	public int read(byte[] buffer)throws IOException
	{
		int recvLen = CTlsFactory.Recv(m_iFd, buffer, m_iRecvTimeout);
		if(recvLen == 0)
		{
			throw new IOException("socket(" + m_iFd + ") is closed");
		}
		return recvLen;
	}
	@Override
	public int read() throws IOException
	{
		byte[] buffer = new byte[1];
		if(buffer == null)
		{
			throw new IOException("byte array new error");
		}
		int recvLen = CTlsFactory.Recv(m_iFd, buffer, m_iRecvTimeout);
		if(recvLen == 0)
		{
			throw new IOException("socket(" + m_iFd + ") is closed");
		}
		if(recvLen < 0)
		{
			throw new IOException("socket(" + m_iFd + ") receive failed: " + recvLen);
		}
		// Masking gives 0..255, so a received 0xFF returns 255 rather than -1, which InputStream
		// reserves for end of stream.
		return buffer[0] & 0xFF;
	}
}
